/*
 * Rebuilds byte payloads sent as numbered chunks, keyed by owner and transfer UUID, with limits on
 * total size, chunk size and chunk count. It also caps the number of concurrent transfers overall
 * and per owner, and the pending bytes per owner. Each synchronized appendForOwner call first
 * drops expired transfers, validates the chunk, and creates or reuses a PendingTransfer while
 * charging that owner's OwnerBudget. It then stores the chunk and returns INCOMPLETE, or REJECTED
 * with a reason, or COMPLETE with the joined bytes. Every path that ends a transfer goes through
 * releaseAndRemoveTransfer, so budgets stay matched to the transfers still held.
 */
package net.beldavel.chimerify.core.network.payload;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LargePayloadAssembler {
    /**
     * Default limits: 2 MiB per transfer, 30,000 bytes per chunk, 512 chunks, 128 transfers
     * overall, 8 per owner, 8 MiB pending per owner, and 15 seconds without a chunk before a
     * transfer expires.
     */
    public static final int DEFAULT_MAX_TRANSFER_BYTES = 2 * 1024 * 1024;
    public static final int DEFAULT_MAX_CHUNK_BYTES = 30_000;
    public static final int DEFAULT_MAX_CHUNK_COUNT = 512;
    public static final int DEFAULT_MAX_ACTIVE_TRANSFERS = 128;
    public static final int DEFAULT_MAX_ACTIVE_TRANSFERS_PER_OWNER = 8;
    public static final long DEFAULT_MAX_PENDING_BYTES_PER_OWNER = 8L * 1024L * 1024L;
    public static final long DEFAULT_TTL_MILLIS = 15_000L;

    private final int maxTransferBytes;
    private final int maxChunkBytes;
    private final int maxChunkCount;
    private final int maxActiveTransfers;
    private final int maxActiveTransfersPerOwner;
    private final long maxPendingBytesPerOwner;
    private final long ttlMillis;
    /**
     * Holds the chunks received so far; a transfer id is scoped to its owner through TransferKey.
     */
    private final Map<TransferKey, PendingTransfer> pendingTransfers = new ConcurrentHashMap<>();
    /**
     * Per-owner counters. An entry exists only while that owner has at least one transfer, because
     * releaseOwnerBudget and cleanupExpired remove budgets that reach zero.
     */
    private final Map<String, OwnerBudget> ownerBudgets = new ConcurrentHashMap<>();

    public LargePayloadAssembler() {
        this(
                DEFAULT_MAX_TRANSFER_BYTES,
                DEFAULT_MAX_CHUNK_BYTES,
                DEFAULT_MAX_CHUNK_COUNT,
                DEFAULT_MAX_ACTIVE_TRANSFERS,
                DEFAULT_MAX_ACTIVE_TRANSFERS_PER_OWNER,
                DEFAULT_MAX_PENDING_BYTES_PER_OWNER,
                DEFAULT_TTL_MILLIS
        );
    }

    /**
     * Takes the per-owner limits from the defaults.
     */
    public LargePayloadAssembler(int maxTransferBytes,
                                 int maxChunkBytes,
                                 int maxChunkCount,
                                 int maxActiveTransfers,
                                 long ttlMillis) {
        this(
                maxTransferBytes,
                maxChunkBytes,
                maxChunkCount,
                maxActiveTransfers,
                DEFAULT_MAX_ACTIVE_TRANSFERS_PER_OWNER,
                DEFAULT_MAX_PENDING_BYTES_PER_OWNER,
                ttlMillis
        );
    }

    public LargePayloadAssembler(int maxTransferBytes,
                                 int maxChunkBytes,
                                 int maxChunkCount,
                                 int maxActiveTransfers,
                                 int maxActiveTransfersPerOwner,
                                 long maxPendingBytesPerOwner,
                                 long ttlMillis) {
        // Every limit is raised to at least 1, so zero or negative arguments cannot block all
        // transfers.
        this.maxTransferBytes = Math.max(1, maxTransferBytes);
        this.maxChunkBytes = Math.max(1, maxChunkBytes);
        this.maxChunkCount = Math.max(1, maxChunkCount);
        this.maxActiveTransfers = Math.max(1, maxActiveTransfers);
        this.maxActiveTransfersPerOwner = Math.max(1, maxActiveTransfersPerOwner);
        // The per-owner byte cap is never below one full transfer. Example: maxTransferBytes 2 MiB
        // with maxPendingBytesPerOwner 1 MiB gives 2 MiB.
        this.maxPendingBytesPerOwner = Math.max(this.maxTransferBytes, maxPendingBytesPerOwner);
        // The expiry is at least one second.
        this.ttlMillis = Math.max(1000L, ttlMillis);
    }

    /**
     * Every caller of this method shares the single "global" owner and its per-owner limits.
     */
    public synchronized AppendResult append(UUID transferId,
                                            LargePayloadType type,
                                            int chunkIndex,
                                            int chunkCount,
                                            int totalBytes,
                                            byte[] chunk) {
        return appendForOwner("global", transferId, type, chunkIndex, chunkCount, totalBytes, chunk);
    }

    public synchronized AppendResult appendForOwner(String ownerKey,
                                                    UUID transferId,
                                                    LargePayloadType type,
                                                    int chunkIndex,
                                                    int chunkCount,
                                                    int totalBytes,
                                                    byte[] chunk) {
        long now = System.currentTimeMillis();
        // Expired transfers are dropped before any check, so stale transfers do not count against
        // the limits below.
        cleanupExpired(now);

        if (transferId == null) {
            return AppendResult.rejected("missing_transfer_id");
        }
        if (type == null) {
            return AppendResult.rejected("missing_payload_type");
        }
        if (chunk == null) {
            return AppendResult.rejected("missing_chunk_data");
        }
        // Each check here rejects without touching stored state, so a bad chunk of an unknown
        // transfer leaves nothing behind.
        if (chunkCount <= 0 || chunkCount > maxChunkCount) {
            return AppendResult.rejected("invalid_chunk_count");
        }
        if (chunkIndex < 0 || chunkIndex >= chunkCount) {
            return AppendResult.rejected("invalid_chunk_index");
        }
        if (totalBytes <= 0 || totalBytes > maxTransferBytes) {
            return AppendResult.rejected("invalid_total_size");
        }
        if (chunk.length > maxChunkBytes) {
            return AppendResult.rejected("chunk_too_large");
        }
        // With one chunk its length must equal totalBytes. Longer transfers are size-checked as
        // chunks arrive and again at completion.
        if (chunkCount == 1 && chunk.length != totalBytes) {
            return AppendResult.rejected("single_chunk_size_mismatch");
        }

        // A null or blank owner shares the "global" budget with append.
        String normalizedOwnerKey = normalizeOwnerKey(ownerKey);
        TransferKey transferKey = new TransferKey(normalizedOwnerKey, transferId);
        PendingTransfer pending = pendingTransfers.get(transferKey);
        if (pending == null) {
            // When full, expiry is run a second time before refusing, though it already ran at the
            // top of this call.
            if (pendingTransfers.size() >= maxActiveTransfers) {
                cleanupExpired(now);
            }
            if (pendingTransfers.size() >= maxActiveTransfers) {
                return AppendResult.rejected("too_many_active_transfers");
            }
            OwnerBudget budget = ownerBudgets.computeIfAbsent(normalizedOwnerKey, ignored -> new OwnerBudget());
            if (budget.activeTransfers >= maxActiveTransfersPerOwner) {
                return AppendResult.rejected("too_many_active_transfers_for_owner");
            }
            // Example: an owner with 7 MiB pending starting a 2 MiB transfer reaches 9 MiB > 8 MiB
            // and is refused.
            if (budget.pendingBytes + totalBytes > maxPendingBytesPerOwner) {
                return AppendResult.rejected("owner_pending_bytes_limit");
            }

            // Budget is charged for the declared totalBytes when the transfer starts, not as bytes
            // arrive.
            pending = new PendingTransfer(normalizedOwnerKey, type, chunkCount, totalBytes, now);
            pendingTransfers.put(transferKey, pending);
            budget.activeTransfers++;
            budget.pendingBytes += totalBytes;
        }

        // Later chunks must repeat the first chunk's type, count and size; any difference discards
        // the whole transfer and its budget.
        if (pending.type != type || pending.chunkCount != chunkCount || pending.totalBytes != totalBytes) {
            releaseAndRemoveTransfer(transferKey);
            return AppendResult.rejected("transfer_metadata_mismatch");
        }

        pending.lastUpdateTime = now;
        byte[] existing = pending.chunks[chunkIndex];
        // A resent identical chunk is accepted without counting twice; different bytes for a
        // filled index discard the transfer.
        if (existing != null) {
            if (Arrays.equals(existing, chunk)) {
                return AppendResult.incomplete();
            }
            releaseAndRemoveTransfer(transferKey);
            return AppendResult.rejected("chunk_collision");
        }

        pending.chunks[chunkIndex] = chunk;
        pending.receivedChunks++;
        pending.receivedBytes += chunk.length;

        // Fails early as soon as stored bytes exceed the declared size, before all chunks are in.
        if (pending.receivedBytes > pending.totalBytes) {
            releaseAndRemoveTransfer(transferKey);
            return AppendResult.rejected("transfer_size_overflow");
        }
        if (pending.receivedChunks < pending.chunkCount) {
            return AppendResult.incomplete();
        }
        // All chunks are present here, so a short total can never be completed and the transfer is
        // discarded.
        if (pending.receivedBytes != pending.totalBytes) {
            releaseAndRemoveTransfer(transferKey);
            return AppendResult.rejected("transfer_size_mismatch");
        }

        // Chunks are copied in index order, whatever order they arrived in.
        byte[] assembled = new byte[pending.totalBytes];
        int writeOffset = 0;
        for (int i = 0; i < pending.chunkCount; i++) {
            byte[] piece = pending.chunks[i];
            if (piece == null) {
                releaseAndRemoveTransfer(transferKey);
                return AppendResult.rejected("missing_chunk");
            }
            System.arraycopy(piece, 0, assembled, writeOffset, piece.length);
            writeOffset += piece.length;
        }
        // The transfer and its budget are released before the final size check, so both outcomes
        // below leave no state.
        releaseAndRemoveTransfer(transferKey);
        if (writeOffset != pending.totalBytes) {
            return AppendResult.rejected("assembled_size_mismatch");
        }
        return AppendResult.completed(assembled);
    }

    /**
     * Drops every transfer of the owner and deletes its budget outright instead of decrementing it
     * per transfer.
     */
    public synchronized void clearOwner(String ownerKey) {
        String normalizedOwnerKey = normalizeOwnerKey(ownerKey);
        Iterator<Map.Entry<TransferKey, PendingTransfer>> iterator = pendingTransfers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TransferKey, PendingTransfer> entry = iterator.next();
            PendingTransfer pending = entry.getValue();
            if (pending == null) {
                iterator.remove();
                continue;
            }
            if (normalizedOwnerKey.equals(pending.ownerKey)) {
                iterator.remove();
            }
        }
        ownerBudgets.remove(normalizedOwnerKey);
    }

    /**
     * A transfer expires when more than ttlMillis pass since its last accepted chunk; releasing
     * its budget keeps the owner counts in step.
     */
    private void cleanupExpired(long now) {
        Iterator<Map.Entry<TransferKey, PendingTransfer>> iterator = pendingTransfers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TransferKey, PendingTransfer> entry = iterator.next();
            PendingTransfer pending = entry.getValue();
            if (pending == null || now - pending.lastUpdateTime > ttlMillis) {
                if (pending != null) {
                    releaseOwnerBudget(pending.ownerKey, pending.totalBytes);
                }
                iterator.remove();
            }
        }
        // Also drops budgets left at zero transfers.
        ownerBudgets.entrySet().removeIf(
                e -> e.getValue() == null || e.getValue().activeTransfers <= 0
        );
    }

    private void releaseAndRemoveTransfer(TransferKey transferKey) {
        PendingTransfer removed = pendingTransfers.remove(transferKey);
        if (removed == null) {
            return;
        }
        releaseOwnerBudget(removed.ownerKey, removed.totalBytes);
    }

    /**
     * Undoes one transfer's charge, clamped at zero; when the count reaches zero the budget entry
     * is removed.
     */
    private void releaseOwnerBudget(String ownerKey, int totalBytes) {
        OwnerBudget budget = ownerBudgets.get(ownerKey);
        if (budget == null) {
            return;
        }
        budget.activeTransfers = Math.max(0, budget.activeTransfers - 1);
        budget.pendingBytes = Math.max(0L, budget.pendingBytes - totalBytes);
        if (budget.activeTransfers <= 0) {
            ownerBudgets.remove(ownerKey);
        }
    }

    private static String normalizeOwnerKey(String ownerKey) {
        if (ownerKey == null || ownerKey.isBlank()) {
            return "global";
        }
        return ownerKey;
    }

    public enum AppendStatus {
        INCOMPLETE,
        COMPLETE,
        REJECTED
    }

    /**
     * Only COMPLETE carries a payload and only REJECTED carries a reason; the other field is null.
     */
    public static final class AppendResult {
        private final AppendStatus status;
        private final byte[] payload;
        private final String reason;

        private AppendResult(AppendStatus status, byte[] payload, String reason) {
            this.status = status;
            this.payload = payload;
            this.reason = reason;
        }

        public static AppendResult incomplete() {
            return new AppendResult(AppendStatus.INCOMPLETE, null, null);
        }

        public static AppendResult completed(byte[] payload) {
            return new AppendResult(AppendStatus.COMPLETE, payload, null);
        }

        public static AppendResult rejected(String reason) {
            return new AppendResult(AppendStatus.REJECTED, null, reason);
        }

        public AppendStatus status() {
            return status;
        }

        public byte[] payload() {
            return payload;
        }

        public String reason() {
            return reason;
        }
    }

    /**
     * Chunk slots are fixed at chunkCount; a null slot means that index has not arrived yet.
     */
    private static final class PendingTransfer {
        private final String ownerKey;
        private final LargePayloadType type;
        private final int chunkCount;
        private final int totalBytes;
        private final byte[][] chunks;
        private int receivedChunks;
        private int receivedBytes;
        private long lastUpdateTime;

        private PendingTransfer(String ownerKey, LargePayloadType type, int chunkCount, int totalBytes, long now) {
            this.ownerKey = ownerKey;
            this.type = type;
            this.chunkCount = chunkCount;
            this.totalBytes = totalBytes;
            this.chunks = new byte[chunkCount][];
            this.receivedChunks = 0;
            this.receivedBytes = 0;
            this.lastUpdateTime = now;
        }
    }

    /**
     * Record equality lets the same transfer UUID from two owners be tracked as separate
     * transfers.
     */
    private record TransferKey(String ownerKey, UUID transferId) {
    }

    private static final class OwnerBudget {
        private int activeTransfers;
        private long pendingBytes;
    }
}
