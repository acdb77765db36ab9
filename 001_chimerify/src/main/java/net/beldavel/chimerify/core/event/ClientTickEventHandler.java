/*
 * Advances BiomassHudOverlay once per client tick. Only the END phase is handled, because
 * ClientTickEvent fires at both START and END, and acting on both would call tick twice per tick.
 */
package net.beldavel.chimerify.core.event;

import net.beldavel.chimerify.core.client.render.BiomassHudOverlay;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "chimerify_core", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class ClientTickEventHandler {

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            BiomassHudOverlay.tick();
        }
    }
}
