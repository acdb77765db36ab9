/*
 * Handles a client request, with no payload, to move the selected camera head to the next one. The
 * server rate-limits each player through a shared map of the last tick per player UUID. Then it
 * advances the head index in the player's capability data, wrapping around the head count, and
 * sends the active chimera with the new index to tracking players and the sender. clearRateLimit
 * removes a player's entry from that map.
 */
package net.beldavel.chimerify.core.network.c2s;

import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService;
import net.beldavel.chimerify.core.network.s2c.SyncActiveChimeraS2CPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class SwitchCameraHeadC2SPacket {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The minimum gap, in ticks, between two accepted switches by the same player.
     */
    private static final long SWITCH_COOLDOWN_TICKS = 2L;
    /**
     * Shared across threads and kept until clearRateLimit removes the entry.
     */
    private static final Map<UUID, Long> LAST_SWITCH_TICK = new ConcurrentHashMap<>();

    public SwitchCameraHeadC2SPacket() {}

    /**
     * There is nothing to write; decode likewise reads nothing and builds a fresh instance.
     */
    public static void encode(SwitchCameraHeadC2SPacket msg, FriendlyByteBuf buf) {}

    public static SwitchCameraHeadC2SPacket decode(FriendlyByteBuf buf) {
        return new SwitchCameraHeadC2SPacket();
    }

    public static void handle(SwitchCameraHeadC2SPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            if (!allowSwitch(player)) return;

            player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> {
                // Example: with 3 heads and index 2, floorMod(3, 3) gives 0; with 0 or 1 heads the
                // index is forced to 0; floorMod also keeps a negative stored index in range.
                int headCount = ChimeraPartStatService.countHeads(data.getActiveChimera());
                int oldIndex = data.getSelectedHeadIndex();
                int nextIndex = headCount >= 2 ? Math.floorMod(oldIndex + 1, headCount) : 0;
                data.setSelectedHeadIndex(nextIndex);
                LOGGER.debug("[Chimerify] Server: switch camera head index {} -> {} (heads={})", oldIndex, nextIndex, headCount);

                // The sync goes out after the index is stored, so the packet carries the new
                // index.
                SyncActiveChimeraS2CPacket.sendToTrackingAndSelfLarge(player, player.m_20148_(), nextIndex, data.getActiveChimera());
                player.m_6210_();
            });
        });
    }

    /**
     * The current tick is stored even when the switch is refused. Example: last tick 100, request
     * at 101 is refused (gap 1 < 2) and records 101, so the next request must come at 103 or
     * later.
     */
    private static boolean allowSwitch(ServerPlayer player) {
        long nowTick = player.m_284548_().m_46467_();
        UUID playerId = player.m_20148_();
        Long previousTick = LAST_SWITCH_TICK.put(playerId, nowTick);
        return previousTick == null || nowTick - previousTick >= SWITCH_COOLDOWN_TICKS;
    }

    public static void clearRateLimit(UUID playerId) {
        if (playerId == null) return;
        LAST_SWITCH_TICK.remove(playerId);
    }
}
