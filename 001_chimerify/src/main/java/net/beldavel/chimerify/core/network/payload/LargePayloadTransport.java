/*
 * Moves NBT payloads too large for one packet between client and server. A compound tag is
 * compressed by LargePayloadCodec, split into chunks that share a random transfer id, and sent as
 * a series of chunk packets. Incoming chunks go to one of two static assemblers: one on the
 * server, keyed by sender, and one on the client. When an assembler reports a finished transfer,
 * the bytes are decompressed and routed by LargePayloadType to the matching packet class.
 * Server-bound chunks first pass a per-player, per-second limit on chunks and on distinct
 * transfers, which clearRateLimit resets together with that player's unfinished transfers.
 */
package net.beldavel.chimerify.core.network.payload;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.network.ModMessages;
import net.beldavel.chimerify.core.network.c2s.ApplyChimeraC2SPacket;
import net.beldavel.chimerify.core.network.c2s.LargePayloadChunkC2SPacket;
import net.beldavel.chimerify.core.network.c2s.SpawnFleshChunkC2SPacket;
import net.beldavel.chimerify.core.network.s2c.LargePayloadChunkS2CPacket;
import net.beldavel.chimerify.core.network.s2c.SyncActiveChimeraS2CPacket;
import net.beldavel.chimerify.core.network.s2c.SyncInventoryS2CPacket;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class LargePayloadTransport {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Server-side reassembly state. appendForOwner keys it by the sender's UUID string, so
     * clearRateLimit can drop one player's partial transfers.
     */
    private static final LargePayloadAssembler SERVER_ASSEMBLER = new LargePayloadAssembler();
    /**
     * Client-side reassembly state, filled through append with no owner key.
     */
    private static final LargePayloadAssembler CLIENT_ASSEMBLER = new LargePayloadAssembler();
    /**
     * If chunks are at most the 30000 size passed to splitIntoChunks, this caps one player at 256
     * × 30000 = 7,680,000 compressed bytes per second.
     */
    private static final int MAX_C2S_CHUNKS_PER_SECOND_PER_PLAYER = 256;
    /**
     * Counts distinct transfer ids seen in the current second, so the 13th new id within one
     * second is refused.
     */
    private static final int MAX_C2S_NEW_TRANSFERS_PER_SECOND_PER_PLAYER = 12;
    /**
     * One window per player UUID. The map itself is concurrent, but each window's fields change
     * only while that window's monitor is held.
     */
    private static final ConcurrentMap<UUID, PlayerPayloadRateWindow> SERVER_RATE_WINDOWS = new ConcurrentHashMap<>();

    private LargePayloadTransport() {
    }

    /**
     * Client-side entry with no null checks of its own. If encoding fails, it is logged in
     * encodeForWire and no chunk is sent.
     */
    public static void sendToServer(LargePayloadType type, CompoundTag payload) {
        byte[] compressed = encodeForWire(type, payload);
        if (compressed == null) {
            return;
        }
        dispatchToServer(type, compressed);
    }

    public static void sendToPlayer(ServerPlayer player, LargePayloadType type, CompoundTag payload) {
        if (player == null) {
            return;
        }
        byte[] compressed = encodeForWire(type, payload);
        if (compressed == null) {
            return;
        }

        dispatchToPlayer(player, type, compressed);
    }

    /**
     * Sends one chunk sequence, under a single transfer id, to the owner and to every client
     * tracking the owner entity.
     */
    public static void sendToTrackingAndSelf(ServerPlayer owner, LargePayloadType type, CompoundTag payload) {
        if (owner == null) {
            return;
        }

        byte[] compressed = encodeForWire(type, payload);
        if (compressed == null) {
            return;
        }

        dispatchToTrackingAndSelf(owner, type, compressed);
    }

    /**
     * Chunks refused by the rate limit are dropped here, and only the limiter logs them, so the
     * assembler never sees them.
     */
    public static void handleIncomingServerChunk(ServerPlayer sender, LargePayloadChunkC2SPacket msg) {
        if (sender == null || msg == null) {
            return;
        }
        if (!allowIncomingServerChunk(sender, msg)) {
            return;
        }

        // This is the same UUID string form that clearRateLimit passes to clearOwner; if only one
        // of them changed, clearing would miss the player's stale transfers.
        String ownerKey = sender.m_20148_().toString();
        LargePayloadAssembler.AppendResult result = SERVER_ASSEMBLER.appendForOwner(
                ownerKey,
                msg.transferId(),
                msg.type(),
                msg.chunkIndex(),
                msg.chunkCount(),
                msg.totalBytes(),
                msg.chunk()
        );
        handleServerAssemblerResult(sender, msg.type(), result);
    }

    /**
     * Reached on the client's main thread through LargePayloadChunkS2CPacket.handle. No rate limit
     * applies in this direction.
     */
    public static void handleIncomingClientChunk(LargePayloadChunkS2CPacket msg) {
        if (msg == null) {
            return;
        }

        LargePayloadAssembler.AppendResult result = CLIENT_ASSEMBLER.append(
                msg.transferId(),
                msg.type(),
                msg.chunkIndex(),
                msg.chunkCount(),
                msg.totalBytes(),
                msg.chunk()
        );
        handleClientAssemblerResult(msg.type(), result);
    }

    /**
     * Returns null instead of throwing, so every send method can stop before any chunk leaves.
     */
    private static byte[] encodeForWire(LargePayloadType type, CompoundTag payload) {
        try {
            return LargePayloadCodec.encodeCompressedNbt(payload);
        } catch (Exception e) {
            LOGGER.warn("[Chimerify] Failed to encode large payload type {}", type, e);
            return null;
        }
    }

    private static void dispatchToServer(LargePayloadType type, byte[] compressed) {
        // A fresh random id per call keeps the chunks of two payloads sent close together from
        // sharing a transfer id in the assembler.
        UUID transferId = UUID.randomUUID();
        List<byte[]> chunks = LargePayloadCodec.splitIntoChunks(compressed, 30000);
        int totalBytes = compressed.length;
        int chunkCount = chunks.size();

        // Every chunk repeats the transfer id, type, count and full compressed length; only the
        // index and the bytes differ between packets.
        for (int i = 0; i < chunkCount; i++) {
            ModMessages.CHANNEL.sendToServer(new LargePayloadChunkC2SPacket(
                    transferId,
                    type,
                    i,
                    chunkCount,
                    totalBytes,
                    chunks.get(i)
            ));
        }
    }

    private static void dispatchToPlayer(ServerPlayer player, LargePayloadType type, byte[] compressed) {
        UUID transferId = UUID.randomUUID();
        List<byte[]> chunks = LargePayloadCodec.splitIntoChunks(compressed, 30000);
        int totalBytes = compressed.length;
        int chunkCount = chunks.size();

        for (int i = 0; i < chunkCount; i++) {
            ModMessages.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new LargePayloadChunkS2CPacket(
                            transferId,
                            type,
                            i,
                            chunkCount,
                            totalBytes,
                            chunks.get(i)
                    )
            );
        }
    }

    private static void dispatchToTrackingAndSelf(ServerPlayer owner, LargePayloadType type, byte[] compressed) {
        UUID transferId = UUID.randomUUID();
        List<byte[]> chunks = LargePayloadCodec.splitIntoChunks(compressed, 30000);
        int totalBytes = compressed.length;
        int chunkCount = chunks.size();

        for (int i = 0; i < chunkCount; i++) {
            ModMessages.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> owner),
                    new LargePayloadChunkS2CPacket(
                            transferId,
                            type,
                            i,
                            chunkCount,
                            totalBytes,
                            chunks.get(i)
                    )
            );
        }
    }

    /**
     * INCOMPLETE means more chunks are still awaited, so nothing happens yet. REJECTED is logged
     * as an audit line and reported to the sender. Any other status is treated as complete, and
     * its bytes are decoded.
     */
    private static void handleServerAssemblerResult(
            ServerPlayer sender,
            LargePayloadType type,
            LargePayloadAssembler.AppendResult result
    ) {
        if (result == null || result.status() == LargePayloadAssembler.AppendStatus.INCOMPLETE) {
            return;
        }

        if (result.status() == LargePayloadAssembler.AppendStatus.REJECTED) {
            LOGGER.warn("[Chimerify][Audit] Rejected C2S large payload from {} type={} reason={}",
                    sender != null ? sender.m_36316_().getName() : "<unknown>",
                    type,
                    safeReason(result.reason()));
            if (sender != null) {
                sender.m_213846_(ChimerifyLang.tr(
                        "message.network.payload_rejected",
                        safeReason(result.reason())
                ));
            }
            return;
        }

        // Exceptions from both decoding and the type handler are caught here. A bad payload from
        // one player therefore ends in a log line and a message to that player instead of
        // propagating.
        try {
            CompoundTag payload = LargePayloadCodec.decodeCompressedNbt(result.payload());
            dispatchServerPayload(sender, type, payload);
        } catch (Exception e) {
            LOGGER.warn("[Chimerify] Failed to decode assembled C2S payload type {}", type, e);
            if (sender != null) {
                sender.m_213846_(ChimerifyLang.tr("message.network.payload_decode_failed"));
            }
        }
    }

    /**
     * Follows the server path but notifies no one, because there is no sender object on this side.
     */
    private static void handleClientAssemblerResult(
            LargePayloadType type,
            LargePayloadAssembler.AppendResult result
    ) {
        if (result == null || result.status() == LargePayloadAssembler.AppendStatus.INCOMPLETE) {
            return;
        }

        if (result.status() == LargePayloadAssembler.AppendStatus.REJECTED) {
            LOGGER.warn("[Chimerify] Rejected assembled S2C payload type {} reason={}", type, safeReason(result.reason()));
            return;
        }

        try {
            CompoundTag payload = LargePayloadCodec.decodeCompressedNbt(result.payload());
            dispatchClientPayload(type, payload);
        } catch (Exception e) {
            LOGGER.warn("[Chimerify] Failed to decode assembled S2C payload type {}", type, e);
        }
    }

    /**
     * Only SPAWN_FLESH and APPLY_CHIMERA are accepted from clients. The two sync types, handled in
     * dispatchClientPayload, fall to the default and are logged.
     */
    private static void dispatchServerPayload(ServerPlayer sender, LargePayloadType type, CompoundTag payload) {
        // Switching on a null enum throws, so a null type is dropped before the switch.
        if (type == null) {
            return;
        }

        switch (type) {
            case SPAWN_FLESH -> SpawnFleshChunkC2SPacket.handleLargePayload(sender, payload);
            case APPLY_CHIMERA -> ApplyChimeraC2SPacket.handleLargePayload(sender, payload);
            default -> LOGGER.warn("[Chimerify] Unexpected C2S large payload type {}", type);
        }
    }

    /**
     * Accepts only the two sync types; client-bound delivery of SPAWN_FLESH or APPLY_CHIMERA is
     * logged and ignored.
     */
    private static void dispatchClientPayload(LargePayloadType type, CompoundTag payload) {
        if (type == null) {
            return;
        }

        switch (type) {
            case SYNC_INVENTORY -> SyncInventoryS2CPacket.handleLargePayload(payload);
            case SYNC_ACTIVE_CHIMERA -> SyncActiveChimeraS2CPacket.handleLargePayload(payload);
            default -> LOGGER.warn("[Chimerify] Unexpected S2C large payload type {}", type);
        }
    }

    private static String safeReason(String reason) {
        return reason != null ? reason : "unknown";
    }

    /**
     * The chunk budget is tested before the transfer id is recorded, so a chunk refused for volume
     * never counts as a new transfer.
     */
    private static boolean allowIncomingServerChunk(ServerPlayer sender, LargePayloadChunkC2SPacket msg) {
        if (sender == null || msg == null || msg.transferId() == null) {
            return false;
        }

        // Windows are whole wall-clock seconds. A burst straddling a boundary can get 256 chunks
        // at the end of second 10 and another 256 at the start of second 11.
        long nowSecond = System.currentTimeMillis() / 1000L;
        UUID playerId = sender.m_20148_();

        PlayerPayloadRateWindow window = SERVER_RATE_WINDOWS.computeIfAbsent(
                playerId,
                ignored -> new PlayerPayloadRateWindow(nowSecond)
        );

        // computeIfAbsent only makes window creation atomic. The check-and-update below needs the
        // window's lock so that two concurrent callers for one player cannot both take the last
        // slot.
        synchronized (window) {
            // The first chunk of a new second resets both counters; the window object is reused
            // rather than replaced.
            if (window.epochSecond != nowSecond) {
                window.epochSecond = nowSecond;
                window.chunkCount = 0;
                window.transferIds.clear();
            }

            if (window.chunkCount >= MAX_C2S_CHUNKS_PER_SECOND_PER_PLAYER) {
                LOGGER.warn("[Chimerify][Audit] Large payload chunk rate limit exceeded: player={} chunksPerSecond={}",
                        sender.m_36316_().getName(),
                        window.chunkCount);
                return false;
            }

            // add returns false for an id already in the set, so further chunks of a transfer seen
            // this second never count against the transfer limit.
            boolean isNewTransfer = window.transferIds.add(msg.transferId());
            // Example: with 12 ids recorded, a 13th new id makes the size 13, which exceeds 12, so
            // that chunk is refused.
            if (isNewTransfer && window.transferIds.size() > MAX_C2S_NEW_TRANSFERS_PER_SECOND_PER_PLAYER) {
                LOGGER.warn("[Chimerify][Audit] Large payload transfer rate limit exceeded: player={} transfersPerSecond={}",
                        sender.m_36316_().getName(),
                        window.transferIds.size());
                // The refused id is removed again. A later chunk of it in the same second is then
                // judged as new once more, instead of passing because add returns false.
                window.transferIds.remove(msg.transferId());
                return false;
            }

            // Only accepted chunks count toward the 256 budget.
            window.chunkCount++;
            return true;
        }
    }

    /**
     * Drops both the rate window and any half-assembled transfers for the player; their next chunk
     * starts a fresh window.
     */
    public static void clearRateLimit(UUID playerId) {
        if (playerId == null) {
            return;
        }
        SERVER_RATE_WINDOWS.remove(playerId);
        SERVER_ASSEMBLER.clearOwner(playerId.toString());
    }

    /**
     * Mutable counters for one player and one second. After construction, every read and write
     * happens inside the synchronized block in allowIncomingServerChunk.
     */
    private static final class PlayerPayloadRateWindow {
        private long epochSecond;
        private int chunkCount;
        private final Set<UUID> transferIds = new HashSet<>();

        private PlayerPayloadRateWindow(long epochSecond) {
            this.epochSecond = epochSecond;
        }
    }
}
