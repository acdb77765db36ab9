/*
 * Closes fog in tightly around the local player while HeadVisionOverlay reports them headless. The
 * fog color becomes almost black and the fog runs from the camera to 5 blocks. Both handlers
 * return early otherwise and leave the game's fog untouched.
 */
package net.beldavel.chimerify.core.event;

import net.beldavel.chimerify.core.client.render.HeadVisionOverlay;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "chimerify_core", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class HeadVisionFogEvents {
    /**
     * Far fog distance in blocks while headless; the near distance of 0 starts the fog right at
     * the camera.
     */
    private static final float HEADLESS_FOG_RADIUS_BLOCKS = 5.0f;
    private static final float HEADLESS_FOG_NEAR_BLOCKS = 0.0f;

    private static final float HEADLESS_FOG_RED = 0.01f;
    private static final float HEADLESS_FOG_GREEN = 0.01f;
    private static final float HEADLESS_FOG_BLUE = 0.01f;

    private HeadVisionFogEvents() {
    }

    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        if (!HeadVisionOverlay.isHeadlessLocalPlayer()) {
            return;
        }

        event.setRed(HEADLESS_FOG_RED);
        event.setGreen(HEADLESS_FOG_GREEN);
        event.setBlue(HEADLESS_FOG_BLUE);
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        if (!HeadVisionOverlay.isHeadlessLocalPlayer()) {
            return;
        }

        event.setNearPlaneDistance(HEADLESS_FOG_NEAR_BLOCKS);
        event.setFarPlaneDistance(HEADLESS_FOG_RADIUS_BLOCKS);
        // Forge applies changed near and far distances from RenderFog only when the event is
        // cancelled, so this line is what makes the 5-block limit take effect.
        event.setCanceled(true);
    }
}
