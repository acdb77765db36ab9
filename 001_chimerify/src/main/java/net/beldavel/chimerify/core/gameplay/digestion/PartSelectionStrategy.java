/*
 * Picks one reward part from a digesting entry's stored part trees by weighted random choice.
 * pickPartFromDigest decodes each root in sorted key order and walks every tree depth-first
 * through collectCandidates, scoring each node with computeSelectionWeight. That score combines
 * slot or category multipliers, plug and socket counts, and a size factor taken from
 * estimatePartSize's bounding box. Candidates whose identity key is already unlocked are dropped
 * unless that would leave nothing, and buildCanonicalPool then keeps the best candidate per
 * canonical identity whenever any exist. The chosen node is handed back through clonePart, rebuilt
 * from its own NBT.
 */
package net.beldavel.chimerify.core.gameplay.digestion;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.data.DigestingEntry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.slf4j.Logger;

public final class PartSelectionStrategy {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Roots are depth 0, so nodes down to depth 10 (eleven levels) are scored, and anything deeper
     * is skipped without notice.
     */
    private static final int MAX_PICK_DEPTH = 10;

    private PartSelectionStrategy() {
    }

    /**
     * Returns null for a null entry, a missing or empty parts tag, or when no node earns a
     * positive weight. A null unlockedParts is treated as an empty set.
     */
    public static ChimerifyPart pickPartFromDigest(DigestingEntry digestingEntry, RandomSource random, Set<String> unlockedParts) {
        if (digestingEntry == null || digestingEntry.partsNBT == null || digestingEntry.partsNBT.m_128456_()) {
            return null;
        }

        // Sorting fixes the candidate order, so a given random sample always lands on the same
        // part for the same stored data.
        List<String> rootKeys = sortedRootKeys(digestingEntry.partsNBT);
        List<WeightedCandidate> allCandidates = new ArrayList<>();

        for (String key : rootKeys) {
            ChimerifyPart root;
            try {
                root = ChimerifyPart.fromNBT(digestingEntry.partsNBT.m_128469_(key));
            } catch (Exception ignored) {
                continue;
            }

            collectCandidates(root, 0, allCandidates);
        }

        LOGGER.debug(
                "[Chimerify][RewardFlow] part_pick_start entityType={} rootCount={} rootKeys={}",
                digestingEntry.entityType,
                rootKeys.size(),
                rootKeys
        );

        if (allCandidates.isEmpty()) {
            LOGGER.debug("[Chimerify][RewardFlow] part_pick_empty_candidates entityType={}", digestingEntry.entityType);
            return null;
        }

        Set<String> unlocked = unlockedParts != null ? unlockedParts : Collections.emptySet();

        List<WeightedCandidate> lockedCandidates = new ArrayList<>();
        for (WeightedCandidate candidate : allCandidates) {
            String identity = resolveIdentityKey(candidate.part());

            // A candidate with an empty identity key can never match the unlocked set, so it
            // always stays in the locked list.
            if (!identity.isEmpty() && unlocked.contains(identity)) {
                continue;
            }

            lockedCandidates.add(candidate);
        }

        // If every candidate is already unlocked, the pick falls back to all candidates so a
        // reward is still returned, possibly a duplicate.
        List<WeightedCandidate> finalPool = lockedCandidates.isEmpty() ? allCandidates : lockedCandidates;

        // buildCanonicalPool applies the unlock filter again, so for the all-unlocked fallback it
        // comes back empty and selection uses finalPool instead.
        List<WeightedCandidate> canonicalPool = buildCanonicalPool(finalPool, unlocked);
        List<WeightedCandidate> selectionPool = canonicalPool.isEmpty() ? finalPool : canonicalPool;

        LOGGER.debug(
                "[Chimerify][RewardFlow] part_pick_pool entityType={} allCandidates={} poolCanonicalSlots={}",
                digestingEntry.entityType,
                allCandidates.size(),
                collectCanonicalSlots(selectionPool)
        );

        float totalWeight = 0.0F;
        for (WeightedCandidate candidate : selectionPool) {
            // Each weight counts as at least 0.01, so even a very small weight keeps some chance
            // of being drawn.
            totalWeight += Math.max(0.01F, candidate.weight());
        }

        if (totalWeight <= 0.0F) {
            LOGGER.debug("[Chimerify][RewardFlow] part_pick_zero_weight entityType={}", digestingEntry.entityType);
            return null;
        }

        // Cumulative walk example: with pool weights 1.0 and 3.0 the total is 4.0, and a sample of
        // 2.5 passes the first cumulative 1.0 and stops at 4.0, picking the second candidate.
        float sample = random.m_188501_() * totalWeight;
        float cumulative = 0.0F;
        ChimerifyPart selected = null;

        for (WeightedCandidate candidate : selectionPool) {
            cumulative += Math.max(0.01F, candidate.weight());
            if (sample <= cumulative) {
                selected = normalizePickedPart(candidate.part());
                break;
            }
        }

        // If no cumulative sum reaches the sample, for example when float rounding leaves the
        // sample just above the final sum, the last candidate is taken.
        if (selected == null) {
            selected = normalizePickedPart(selectionPool.get(selectionPool.size() - 1).part());
        }

        LOGGER.debug(
                "[Chimerify][RewardFlow] part_pick_selected entityType={} selectedSlot={} selectedIdentity={}",
                digestingEntry.entityType,
                selected != null ? selected.getCanonicalSlot() : null,
                resolveIdentityKey(selected)
        );

        return selected;
    }

    /**
     * Pre-order traversal: a parent is added before its children, and children are visited in key
     * order through sortedChildren.
     */
    private static void collectCandidates(ChimerifyPart part, int depth, List<WeightedCandidate> out) {
        if (part == null || depth > MAX_PICK_DEPTH) {
            return;
        }

        float weight = computeSelectionWeight(part, depth);
        if (weight > 0.0F) {
            out.add(new WeightedCandidate(part, weight));
        }

        if (part.children == null || part.children.isEmpty()) {
            return;
        }

        for (Map.Entry<String, ChimerifyPart> child : sortedChildren(part.children)) {
            collectCandidates(child.getValue(), depth + 1, out);
        }
    }

    /**
     * Worked example: a canonical HEAD with confidence 1.0, one plug, depth 1 and size 16 gives
     * 2.7 × 1.25 = 3.375, then × 1.2 = 4.05, then × 2.0 (16 / 8, inside the 0.45–2.60 bounds) =
     * 8.1.
     */
    private static float computeSelectionWeight(ChimerifyPart part, int depth) {
        if (part == null) {
            return 0.0F;
        }

        boolean hasCubes = part.cubes != null && !part.cubes.isEmpty();
        boolean hasChildren = part.children != null && !part.children.isEmpty();
        // A node with neither cubes nor children gets weight 0 and is never added as a candidate.
        if (!hasCubes && !hasChildren) {
            return 0.0F;
        }

        float weight = 1.0F;

        // A canonical slot takes precedence, and the category multipliers below apply only when no
        // canonical slot is set.
        if (part.getCanonicalSlot() != null) {
            weight *= 2.1F + part.getCanonicalConfidence() * 0.6F;

            switch (part.getCanonicalSlot()) {
                case HEAD -> weight *= 1.25F;
                case LIMB -> weight *= 1.16F;
                case LEG -> weight *= 1.28F;
                case BODY -> weight *= 0.45F;
                default -> {
                }
            }
        } else {
            ChimerifyPart.PartCategory category = part.getPartCategory();

            if (category == ChimerifyPart.PartCategory.HEAD) {
                weight *= 1.65F;
            } else if (category == ChimerifyPart.PartCategory.LIMB) {
                weight *= 1.45F;
            } else if (category == ChimerifyPart.PartCategory.BODY) {
                weight *= 0.70F;
            }
        }

        int plugCount = 0;
        int socketCount = 0;
        if (part.sockets != null) {
            for (ChimerifyPart.Socket socket : part.sockets) {
                if (socket == null) {
                    continue;
                }

                if (socket.isPlug) {
                    plugCount++;
                } else {
                    socketCount++;
                }
            }
        }

        if (plugCount > 0) {
            weight *= 1.20F;
        }

        if (socketCount > 2) {
            weight *= 0.90F;
        }

        // This stacks with the 0.45 BODY factor, so a root canonical body ends at 0.045 of its
        // base weight.
        if (depth == 0 && part.getCanonicalSlot() == CanonicalPartSlot.BODY) {
            weight *= 0.10F;
        }

        // A part without cubes has size 1.0, which gives 1 / 8 = 0.125 before the 0.45 lower bound
        // is applied.
        float size = estimatePartSize(part);
        float sizeFactor = Mth.m_14036_(size / 8.0F, 0.45F, 2.60F);
        weight *= sizeFactor;

        return Math.max(0.0F, weight);
    }

    /**
     * Returns the diagonal of the axis-aligned box spanning every cube from origin to origin plus
     * size. For example, one cube at (0,0,0) with size 4×4×2 gives sqrt(16 + 16 + 4) = 6. Each
     * axis is held to at least 0.001, and 1.0 is returned when no non-null cube exists.
     */
    private static float estimatePartSize(ChimerifyPart part) {
        if (part == null || part.cubes == null || part.cubes.isEmpty()) {
            return 1.0F;
        }

        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        for (ChimerifyPart.CubeDefinition cube : part.cubes) {
            if (cube == null) {
                continue;
            }

            minX = Math.min(minX, cube.originX);
            minY = Math.min(minY, cube.originY);
            minZ = Math.min(minZ, cube.originZ);

            maxX = Math.max(maxX, cube.originX + cube.sizeX);
            maxY = Math.max(maxY, cube.originY + cube.sizeY);
            maxZ = Math.max(maxZ, cube.originZ + cube.sizeZ);
        }

        if (!Float.isFinite(minX) || !Float.isFinite(maxX)) {
            return 1.0F;
        }

        float sizeX = Math.max(0.001F, maxX - minX);
        float sizeY = Math.max(0.001F, maxY - minY);
        float sizeZ = Math.max(0.001F, maxZ - minZ);
        float diagonal = (float) Math.sqrt(sizeX * sizeX + sizeY * sizeY + sizeZ * sizeZ);

        return Math.max(0.001F, diagonal);
    }

    /**
     * Keeps only candidates that have a canonical slot and are not unlocked, one per gameplay
     * identity key, choosing the highest weight. On a tie the earlier candidate stays, and
     * LinkedHashMap keeps first-seen order so the draw remains deterministic.
     */
    private static List<WeightedCandidate> buildCanonicalPool(List<WeightedCandidate> candidates, Set<String> unlocked) {
        if (candidates == null || candidates.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, WeightedCandidate> bestByIdentity = new LinkedHashMap<>();

        for (WeightedCandidate candidate : candidates) {
            ChimerifyPart part = candidate.part();
            if (part == null || part.getCanonicalSlot() == null) {
                continue;
            }

            String unlockIdentity = resolveIdentityKey(part);
            if (!unlockIdentity.isEmpty() && unlocked.contains(unlockIdentity)) {
                continue;
            }

            String canonicalIdentity = part.getGameplayIdentityKey();
            WeightedCandidate existing = bestByIdentity.get(canonicalIdentity);
            if (existing == null || candidate.weight() > existing.weight()) {
                bestByIdentity.put(canonicalIdentity, candidate);
            }
        }

        return new ArrayList<>(bestByIdentity.values());
    }

    /**
     * Prefers the gameplay identity key, falls back to "legacy:" plus partName, and otherwise
     * returns an empty string, which never matches the unlocked set.
     */
    private static String resolveIdentityKey(ChimerifyPart part) {
        if (part == null) {
            return "";
        }

        String identity = part.getGameplayIdentityKey();
        if (identity != null && !identity.isEmpty()) {
            return identity;
        }

        if (part.partName != null && !part.partName.isEmpty()) {
            return "legacy:" + part.partName;
        }

        return "";
    }

    /**
     * Used only to report which canonical slots the selection pool covers in the debug log.
     */
    private static Set<CanonicalPartSlot> collectCanonicalSlots(List<WeightedCandidate> pool) {
        if (pool == null || pool.isEmpty()) {
            return Collections.emptySet();
        }

        EnumSet<CanonicalPartSlot> slots = EnumSet.noneOf(CanonicalPartSlot.class);
        for (WeightedCandidate candidate : pool) {
            if (candidate == null || candidate.part() == null || candidate.part().getCanonicalSlot() == null) {
                continue;
            }

            slots.add(candidate.part().getCanonicalSlot());
        }

        return slots;
    }

    private static ChimerifyPart clonePart(ChimerifyPart source) {
        if (source == null) {
            return null;
        }

        // Rebuilds the part from its serialized NBT, so callers receive an object that is separate
        // from the tree node that was scored.
        return ChimerifyPart.fromNBT(source.toNBT());
    }

    private static ChimerifyPart normalizePickedPart(ChimerifyPart source) {
        return clonePart(source);
    }

    private static List<String> sortedRootKeys(CompoundTag partsNBT) {
        if (partsNBT == null || partsNBT.m_128456_()) {
            return Collections.emptyList();
        }

        List<String> keys = new ArrayList<>(partsNBT.m_128431_());
        keys.sort(String::compareTo);
        return keys;
    }

    /**
     * Orders children by key and puts null keys last, so traversal order does not depend on the
     * map's own iteration order.
     */
    private static List<Map.Entry<String, ChimerifyPart>> sortedChildren(Map<String, ChimerifyPart> children) {
        if (children == null || children.isEmpty()) {
            return Collections.emptyList();
        }

        List<Map.Entry<String, ChimerifyPart>> entries = new ArrayList<>(children.entrySet());
        entries.sort((first, second) -> {
            String firstKey = first.getKey();
            String secondKey = second.getKey();
            if (firstKey == null && secondKey == null) {
                return 0;
            }

            if (firstKey == null) {
                return 1;
            }

            if (secondKey == null) {
                return -1;
            }

            return firstKey.compareTo(secondKey);
        });

        return entries;
    }

    private record WeightedCandidate(ChimerifyPart part, float weight) {
    }
}
