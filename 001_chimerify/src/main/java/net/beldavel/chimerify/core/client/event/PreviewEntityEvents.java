/*
 * Resets all client-side Chimerify state by clearing the client cache, the chimera runtime
 * manager, the pending extractions and the preview entity pool. This happens when a level for
 * which m_5776_ holds unloads and when the client player logs out, so state from one world or
 * session does not carry into the next.
 */
package net.beldavel.chimerify.core.client.event;

import net.beldavel.chimerify.core.client.ClientChimerifyCache;
import net.beldavel.chimerify.core.client.render.PreviewEntityPool;
import net.beldavel.chimerify.core.common.chimera.runtime.ChimeraRuntimeManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(Dist.CLIENT)
public class PreviewEntityEvents {

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Unload events for levels where m_5776_ is false leave every cache untouched.
        if (!event.getLevel().m_5776_()) {
            return;
        }

        ClientChimerifyCache.clear();
        ChimeraRuntimeManager.clearAll();
        ClientExtractionEvents.clearPendingExtractions();
        PreviewEntityPool.clear();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientChimerifyCache.clear();
        ChimeraRuntimeManager.clearAll();
        ClientExtractionEvents.clearPendingExtractions();
        PreviewEntityPool.clear();
    }
}
