/*
 * Wipes client-side Chimerify state when the local player connects to or leaves a server, so
 * values from one session do not carry into the next. Login and logout run the same five clears in
 * the same order: server-provided config values, pending extractions, the client cache, all
 * Chimera runtimes and pooled preview entities. Clearing at both ends means a new session does not
 * depend on the previous logout handler having run.
 */
package net.beldavel.chimerify.core.event;

import net.beldavel.chimerify.core.client.ClientChimerifyCache;
import net.beldavel.chimerify.core.client.event.ClientExtractionEvents;
import net.beldavel.chimerify.core.client.render.PreviewEntityPool;
import net.beldavel.chimerify.core.common.chimera.runtime.ChimeraRuntimeManager;
import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "chimerify_core",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class ClientNetworkEvents {

    private ClientNetworkEvents() {
    }

    @SubscribeEvent
    public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        ChimerifyConfig.clearServerRuntimeValues();
        ClientExtractionEvents.clearPendingExtractions();
        ClientChimerifyCache.clear();
        ChimeraRuntimeManager.clearAll();
        PreviewEntityPool.clear();
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ChimerifyConfig.clearServerRuntimeValues();
        ClientExtractionEvents.clearPendingExtractions();
        ClientChimerifyCache.clear();
        ChimeraRuntimeManager.clearAll();
        PreviewEntityPool.clear();
    }
}
