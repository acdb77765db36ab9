/*
 * Runs a two-step reward handshake for flesh taken from a killed entity. registerPendingExtraction
 * stores a pending entry keyed by the victim's entity id, holding the killer's UUID, a random
 * token and an expiry tick, and sends the id, token and expiry to the killer. A later
 * consumePendingExtraction call must come from that same player with the same token before expiry.
 * The entry is then removed, and the client's part snapshot is parsed, forced onto the recorded
 * entity type and clamped, or replaced by a one-part fallback body. The result is added to the
 * player's flesh storage and synced back, and both entry points purge expired entries from the
 * shared static map first.
 */
package net.beldavel.chimerify.core.gameplay.digestion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.network.s2c.RegisterPendingExtractionS2CPacket;
import net.beldavel.chimerify.core.network.s2c.SyncInventoryS2CPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.beldavel.chimerify.core.util.ChimerifyUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Applies extracted flesh rewards to the authenticated killer.
 */
public class GetFleshService {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Lifetime added to the registration tick: an entry registered at 1000 expires at 1300 and is
     * still accepted at 1300, since isExpired needs a strictly greater tick.
     */
    private static final long PENDING_EXTRACTION_TTL_TICKS = 300L;
    /**
     * Bounds used by sanitizePartRecursive: pivots are clamped to plus or minus MAX_ABS_PIVOT,
     * rotations to plus or minus MAX_ABS_ROT, and scales to the MIN_SCALE to MAX_SCALE range.
     */
    private static final float MAX_ABS_PIVOT = 256f;
    private static final float MAX_ABS_ROT = 25.132742f;
    private static final float MIN_SCALE = 0.05f;
    private static final float MAX_SCALE = 6.0f;
    /**
     * Shared by every instance and keyed by victim entity id, so each victim has at most one
     * pending entry, and a second registration for the same id replaces the first, token included.
     */
    private static final Map<Integer, PendingExtraction> PENDING_EXTRACTIONS = new ConcurrentHashMap<>();

    private static final class PendingExtraction {
        private final int victimEntityId;
        private final UUID killerUuid;
        private final long token;
        private final long expiresAtTick;
        private final ResourceLocation entityType;
        private final String displayName;
        /**
         * Set just before the entry is removed in consumePendingExtraction; volatile, so a thread
         * that fetched the same entry sees the write and returns without a second reward.
         */
        private volatile boolean consumed;

        private PendingExtraction(int victimEntityId, UUID killerUuid, long token, long expiresAtTick,
                                  ResourceLocation entityType, String displayName) {
            this.victimEntityId = victimEntityId;
            this.killerUuid = killerUuid;
            this.token = token;
            this.expiresAtTick = expiresAtTick;
            this.entityType = entityType;
            // A null display name is stored as an empty string, so addFlesh and the fallback body
            // never receive null from here.
            this.displayName = displayName != null ? displayName : "";
            this.consumed = false;
        }

        /**
         * Strictly-after comparison, so an entry is still usable on its expiry tick itself.
         */
        private boolean isExpired(long nowTick) {
            return nowTick > expiresAtTick;
        }
    }

    /**
     * Any null argument makes the call a no-op; the purge runs before the new entry is added so
     * stale entries don't pile up between kills.
     */
    public static void registerPendingExtraction(ServerLevel level, LivingEntity victim, ServerPlayer killer) {
        if (level == null || victim == null || killer == null) return;
        purgeExpired(level.m_46467_());

        ResourceLocation entityType = EntityType.m_20613_(victim.m_6095_());
        // With no ResourceLocation for the victim's type there is nothing to key the reward on, so
        // neither an entry nor a packet is created.
        if (entityType == null) return;

        long expiresAtTick = level.m_46467_() + PENDING_EXTRACTION_TTL_TICKS;
        long token = nextToken();
        PendingExtraction pending = new PendingExtraction(
                victim.m_19879_(),
                killer.m_20148_(),
                token,
                expiresAtTick,
                entityType,
                victim.m_5446_().getString()
        );
        // put overwrites any earlier entry for this victim id, so only the newest token stays
        // valid.
        PENDING_EXTRACTIONS.put(victim.m_19879_(), pending);

        // The token sent here must come back unchanged in consumePendingExtraction, together with
        // the same victim id.
        RegisterPendingExtractionS2CPacket.sendToPlayer(
                killer,
                victim.m_19879_(),
                token,
                expiresAtTick
        );
    }

    /**
     * A missing entry, an already-consumed entry, a sender other than the recorded killer, or a
     * wrong token each return without changing the map, and an expired entry is only removed. A
     * rejected request therefore leaves the entry in place for its owner until expiry.
     */
    public void consumePendingExtraction(
            ServerPlayer sender,
            int entityId,
            long extractionToken,
            CompoundTag clientPartsSnapshot
    ) {
        if (sender == null) return;

        long now = sender.m_284548_().m_46467_();
        purgeExpired(now);

        PendingExtraction pending = PENDING_EXTRACTIONS.get(entityId);
        if (pending == null) return;

        if (pending.isExpired(now)) {
            PENDING_EXTRACTIONS.remove(entityId);
            return;
        }
        if (pending.consumed) return;
        if (pending.victimEntityId != entityId) return;
        if (!pending.killerUuid.equals(sender.m_20148_())) {
            LOGGER.debug("[Chimerify] Rejecting extraction: sender {} is not owner for victim {}", sender.m_20148_(), entityId);
            return;
        }
        if (pending.token != extractionToken) {
            LOGGER.debug("[Chimerify] Rejecting extraction: invalid token for victim {}", entityId);
            return;
        }

        // Marking and removal happen before the snapshot is parsed or the capability is looked up,
        // so the entry is gone even if the later steps give nothing, and it can't be consumed
        // twice.
        pending.consumed = true;
        PENDING_EXTRACTIONS.remove(entityId);

        // Used only in the debug log; a null snapshot counts as zero roots.
        int snapshotRoots = (clientPartsSnapshot != null) ? clientPartsSnapshot.m_128431_().size() : 0;
        Map<String, ChimerifyPart> serverAuthoritativeParts =
                sanitizeSnapshotOrFallback(clientPartsSnapshot, pending.entityType, pending.displayName);

        LOGGER.debug(
                "[Chimerify][RewardFlow] extraction_consume entityType={} snapshotRoots={} sanitizedRoots={}",
                pending.entityType,
                snapshotRoots,
                serverAuthoritativeParts.size()
        );
        // Forced to at least 1, so a computed time of 0 or below becomes 1.
        long requiredMs = Math.max(1L, ChimerifyUtil.computeRequiredDigestTime(serverAuthoritativeParts));
        CompoundTag partsNBT = serializeParts(serverAuthoritativeParts);

        // If the sender has no such capability, ifPresent skips both the storage update and the
        // sync packet.
        sender.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(capability -> {
            ChimerifyData data = capability;
            data.getFleshStorage().addFlesh(
                    pending.entityType,
                    pending.displayName,
                    requiredMs,
                    partsNBT,
                    false,
                    1
            );
            SyncInventoryS2CPacket.sendToPlayerLarge(sender, data);
        });
    }

    /**
     * Never returns an empty map: a null, empty or wholly unparseable snapshot, or one where every
     * root fails passesLimits, yields the fallback body. Surviving roots keep candidate order and
     * are keyed again through ensureUniqueRootKey, so clashing preferred keys become "key#2",
     * "key#3" and so on.
     */
    private static Map<String, ChimerifyPart> sanitizeSnapshotOrFallback(
            CompoundTag snapshot,
            ResourceLocation entityType,
            String displayName
    ) {
        Map<String, ChimerifyPart> candidateRoots = deserializeAndSanitizeRoots(snapshot, entityType);
        Map<String, ChimerifyPart> sanitized = new LinkedHashMap<>();
        if (candidateRoots.isEmpty()) {
            LOGGER.debug("[Chimerify][RewardFlow] extraction_sanitize entityType={} roots=0 -> fallback", entityType);
            return createFallbackParts(entityType, displayName);
        }
        int droppedByLimits = 0;

        for (Map.Entry<String, ChimerifyPart> entry : candidateRoots.entrySet()) {
            if (entry == null) continue;
            ChimerifyPart root = entry.getValue();
            if (root == null) continue;
            if (!root.passesLimits()) {
                droppedByLimits++;
                continue;
            }
            // Keys are resolved against the new map rather than reused, so the suffixes reflect
            // only roots that passed the limits.
            String rootKey = ensureUniqueRootKey(sanitized, resolvePreferredRootKey(entry.getKey(), root));
            sanitized.put(rootKey, root);
        }

        LOGGER.debug(
                "[Chimerify][RewardFlow] extraction_sanitize entityType={} rootsIn={} rootsOut={} droppedByLimits={}",
                entityType,
                candidateRoots.size(),
                sanitized.size(),
                droppedByLimits
        );

        if (sanitized.isEmpty()) {
            LOGGER.debug("[Chimerify][RewardFlow] extraction_sanitize entityType={} no valid roots -> fallback", entityType);
            return createFallbackParts(entityType, displayName);
        }
        return sanitized;
    }

    /**
     * Keys are sorted first, so root order and any duplicate suffixes don't depend on the tag's
     * own key iteration order. A root that throws while being read or sanitized, such as one
     * nested too deeply, is logged and skipped alone while the others are kept.
     */
    private static Map<String, ChimerifyPart> deserializeAndSanitizeRoots(
            CompoundTag snapshot,
            ResourceLocation entityType
    ) {
        Map<String, ChimerifyPart> roots = new LinkedHashMap<>();
        if (snapshot == null || snapshot.m_128456_()) return roots;

        List<String> snapshotKeys = new ArrayList<>(snapshot.m_128431_());
        snapshotKeys.sort(String::compareTo);

        for (String key : snapshotKeys) {
            try {
                CompoundTag partTag = snapshot.m_128469_(key);
                ChimerifyPart part = ChimerifyPart.fromNBT(partTag);
                sanitizePartRecursive(part, entityType, 0);
                String rootKey = ensureUniqueRootKey(roots, resolvePreferredRootKey(key, part));
                roots.put(rootKey, part);
            } catch (Exception ex) {
                LOGGER.debug("[Chimerify] Ignoring malformed extraction root '{}'", key, ex);
            }
        }
        return roots;
    }

    /**
     * Mutates the part in place and then each child. The root is depth 0, so trees up to 11 levels
     * deep pass, while a part at depth 11 throws and the caller discards that whole root.
     */
    private static void sanitizePartRecursive(ChimerifyPart part, ResourceLocation entityType, int depth) {
        if (part == null) return;
        if (depth > 10) {
            throw new IllegalArgumentException("Part tree depth exceeds limit");
        }

        // Whatever entity type the client sent is replaced with the one recorded at registration.
        part.entityType = entityType;
        // A part with an empty source path takes its part name, so later key resolution sees it as
        // the source path.
        if (part.getSourcePath().isEmpty() && part.partName != null) {
            part.setSourcePath(part.partName);
        }
        // Non-finite pivots and rotations fall back to 0; finite ones are clamped to their bounds.
        part.basePivotX = clampFinite(part.basePivotX, -MAX_ABS_PIVOT, MAX_ABS_PIVOT, 0f);
        part.basePivotY = clampFinite(part.basePivotY, -MAX_ABS_PIVOT, MAX_ABS_PIVOT, 0f);
        part.basePivotZ = clampFinite(part.basePivotZ, -MAX_ABS_PIVOT, MAX_ABS_PIVOT, 0f);
        part.baseRotX = clampFinite(part.baseRotX, -MAX_ABS_ROT, MAX_ABS_ROT, 0f);
        part.baseRotY = clampFinite(part.baseRotY, -MAX_ABS_ROT, MAX_ABS_ROT, 0f);
        part.baseRotZ = clampFinite(part.baseRotZ, -MAX_ABS_ROT, MAX_ABS_ROT, 0f);
        // Non-finite scales fall back to 1; finite ones are clamped, so 10 becomes 6.0 and 0
        // becomes 0.05.
        part.scaleX = clampFinite(part.scaleX, MIN_SCALE, MAX_SCALE, 1f);
        part.scaleY = clampFinite(part.scaleY, MIN_SCALE, MAX_SCALE, 1f);
        part.scaleZ = clampFinite(part.scaleZ, MIN_SCALE, MAX_SCALE, 1f);
        part.resetPose();

        // The children map is rebuilt, dropping entries with a null key or value and keeping the
        // rest in their original order.
        Map<String, ChimerifyPart> sanitizedChildren = new LinkedHashMap<>();
        if (part.children != null && !part.children.isEmpty()) {
            for (Map.Entry<String, ChimerifyPart> childEntry : part.children.entrySet()) {
                if (childEntry == null || childEntry.getKey() == null || childEntry.getValue() == null) continue;
                sanitizePartRecursive(childEntry.getValue(), entityType, depth + 1);
                sanitizedChildren.put(childEntry.getKey(), childEntry.getValue());
            }
        }
        part.children = sanitizedChildren;
    }

    /**
     * NaN and infinities give the fallback; finite values are clamped to the range, so
     * clampFinite(-300, -256, 256, 0) gives -256.
     */
    private static float clampFinite(float value, float min, float max, float fallback) {
        if (!Float.isFinite(value)) return fallback;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A null or empty map gives an empty tag; entries with a null key or part are skipped, and the
     * rest keep the map's order.
     */
    private static CompoundTag serializeParts(Map<String, ChimerifyPart> parts) {
        CompoundTag tag = new CompoundTag();
        if (parts == null || parts.isEmpty()) return tag;
        for (Map.Entry<String, ChimerifyPart> entry : parts.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
            tag.m_128365_(entry.getKey(), entry.getValue().toNBT());
        }
        return tag;
    }

    /**
     * Builds a single primary BODY part named from the entity type's m_135815_ value, carrying the
     * recorded display name, one cube and one socket. Its map key comes from resolveStableRootKey,
     * the same rule applied to client roots.
     */
    private static Map<String, ChimerifyPart> createFallbackParts(ResourceLocation entityType, String displayName) {
        ChimerifyPart body = new ChimerifyPart(
                "server:" + entityType.m_135815_() + "/body",
                entityType,
                new ResourceLocation("minecraft", "textures/misc/unknown_server.png")
        );
        body.setCanonicalSlot(CanonicalPartSlot.BODY);
        body.setCanonicalIndex(1);
        body.setPartCategory(ChimerifyPart.PartCategory.BODY);
        body.isPrimaryBody = true;
        body.setDisplayName(displayName);
        body.cubes.add(new ChimerifyPart.CubeDefinition(
                -4.0f, 0.0f, -2.0f,
                8.0f, 12.0f, 4.0f,
                0.0f, 0.0f
        ));
        body.sockets.add(new ChimerifyPart.Socket(
                0.0f, 12.0f, 0.0f,
                0.0f, 1.0f, 0.0f,
                1.1f,
                false
        ));

        Map<String, ChimerifyPart> fallback = new LinkedHashMap<>();
        fallback.put(resolveStableRootKey(body), body);
        return fallback;
    }

    /**
     * Prefers the source path, then the part name, and returns "body" when the part is null or
     * both are empty.
     */
    private static String resolveStableRootKey(ChimerifyPart rootBody) {
        if (rootBody == null) return "body";
        String sourcePath = rootBody.getSourcePath();
        if (sourcePath != null && !sourcePath.isEmpty()) {
            return sourcePath;
        }
        if (rootBody.partName != null && !rootBody.partName.isEmpty()) {
            return rootBody.partName;
        }
        return "body";
    }

    /**
     * A stable key of "body" or blank counts as uninformative, so the snapshot key wins; a part
     * with no source path or name under snapshot key "arm" is keyed "arm". The stable key is
     * returned only when the snapshot key is also blank.
     */
    private static String resolvePreferredRootKey(String snapshotKey, ChimerifyPart rootPart) {
        String stableKey = resolveStableRootKey(rootPart);
        if (stableKey != null && !stableKey.isBlank() && !"body".equals(stableKey)) {
            return stableKey;
        }
        if (snapshotKey != null && !snapshotKey.isBlank()) {
            return snapshotKey;
        }
        return stableKey;
    }

    /**
     * A null or blank key becomes "root"; a taken key gets the lowest free suffix from 2 up, so
     * with "leg" and "leg#2" present the result is "leg#3".
     */
    private static String ensureUniqueRootKey(Map<String, ChimerifyPart> existing, String preferredKey) {
        String base = (preferredKey == null || preferredKey.isBlank()) ? "root" : preferredKey;
        if (!existing.containsKey(base)) {
            return base;
        }

        int suffix = 2;
        while (existing.containsKey(base + "#" + suffix)) {
            suffix++;
        }
        return base + "#" + suffix;
    }

    /**
     * nextLong(Long.MAX_VALUE) returns 0 up to Long.MAX_VALUE minus 1, and the loop redraws on 0,
     * so every token is positive.
     */
    private static long nextToken() {
        long token;
        do {
            token = ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
        } while (token == 0L);
        return token;
    }

    /**
     * Called at the start of both public methods, so expired entries leave the map only when one
     * of them runs; null values are removed as well.
     */
    private static void purgeExpired(long nowTick) {
        PENDING_EXTRACTIONS.entrySet().removeIf(entry -> {
            PendingExtraction pending = entry.getValue();
            return pending == null || pending.isExpired(nowTick);
        });
    }
}
