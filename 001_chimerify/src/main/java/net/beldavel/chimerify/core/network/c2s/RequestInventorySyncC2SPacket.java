/*
 * Answers a payload-free client request with a full inventory sync built from the sender's
 * capability, copying the queue and part lists before sending. The throttle state is a static map
 * from player UUID to the tick of that player's latest request. It is shared by all requests on
 * the server and kept until clearRateLimit removes the entry.
 */
package net.beldavel.chimerify.core.network.c2s;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.beldavel.chimerify.core.network.s2c.SyncInventoryS2CPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent from client -> server to request an inventory sync.
 * Server responds with SyncInventoryS2CPacket, rate-limited per player.
 */
public class RequestInventorySyncC2SPacket {
    /**
     * Minimum gap, in ticks, between a player's previous request and the next one that is
     * answered.
     */
    private static final long SYNC_COOLDOWN_TICKS = 4L;
    /**
     * A ConcurrentHashMap, so the map can be read and written from more than one thread.
     */
    private static final Map<UUID, Long> LAST_SYNC_TICK = new ConcurrentHashMap<>();

    public static void encode(RequestInventorySyncC2SPacket msg, FriendlyByteBuf buf) {
        // No payload needed
    }

    public static RequestInventorySyncC2SPacket decode(FriendlyByteBuf buf) {
        return new RequestInventorySyncC2SPacket();
    }

    public static void handle(RequestInventorySyncC2SPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);

        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) return;
            if (!allowSyncRequest(sender)) return;

            sender.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(cap ->
                    SyncInventoryS2CPacket.sendToPlayerLarge(sender,
                            new ArrayList<>(cap.getDigestingQueue()),
                            new ArrayList<>(cap.getAbsorbedParts()),
                            cap.getIncubatingSlot(),
                            cap.getFleshStorage().serializeNBT())
            );
        });
    }

    /**
     * The current tick is stored on every call, refused ones included. With a previous mark at
     * 100, a request at 103 (gap 3) is refused and moves the mark to 103, so one at 106 is refused
     * too. A client asking every 3 ticks is therefore never answered, while one at 104 after 100
     * (gap 4) is.
     */
    private static boolean allowSyncRequest(ServerPlayer player) {
        long nowTick = player.m_284548_().m_46467_();
        UUID playerId = player.m_20148_();
        Long previousTick = LAST_SYNC_TICK.put(playerId, nowTick);
        // The first request from a player has no stored tick and is always answered.
        return previousTick == null || (nowTick - previousTick) >= SYNC_COOLDOWN_TICKS;
    }

    public static void clearRateLimit(UUID playerId) {
        // The null check is needed because ConcurrentHashMap.remove throws on a null key.
        if (playerId == null) return;
        // Removing the entry lets that player's next request through at once.
        LAST_SYNC_TICK.remove(playerId);
    }
}
