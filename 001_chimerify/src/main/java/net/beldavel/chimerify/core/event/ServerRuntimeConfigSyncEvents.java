/*
 * Pushes the server's reloaded common config out to clients. When the mod-bus reload event fires
 * for the COMMON_SPEC config while a server is running, it builds one SyncRuntimeConfigS2CPacket
 * from a snapshot of the local config. It then sends that same packet to each ServerPlayer listed
 * by m_6846_().m_11314_().
 */
package net.beldavel.chimerify.core.event;

import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.beldavel.chimerify.core.network.ModMessages;
import net.beldavel.chimerify.core.network.s2c.SyncRuntimeConfigS2CPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "chimerify_core", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ServerRuntimeConfigSyncEvents {

    private ServerRuntimeConfigSyncEvents() {}

    @SubscribeEvent
    public static void onConfigReload(ModConfigEvent.Reloading event) {
        // Both checks are needed: the type check alone would also let through any other COMMON
        // config that reloads, so the spec identity check narrows it to this mod's common spec.
        if (event.getConfig().getType() != ModConfig.Type.COMMON) return;
        if (event.getConfig().getSpec() != ChimerifyConfig.COMMON_SPEC) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Reloads can fire when no server is running, and then there is no one to send to.
        if (server == null) return;

        // The snapshot is taken once, before the loop, so every player receives identical values
        // even if the config changes while sending.
        SyncRuntimeConfigS2CPacket packet = new SyncRuntimeConfigS2CPacket(
                ChimerifyConfig.snapshotFromLocalConfig()
        );

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            ModMessages.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        }
    }
}
