/*
 * Turns part trees received as NBT into bounded ChimerifyPart trees. The root snapshot, list and
 * keyed-map entry points share one Counter across all their parts, so a single node budget covers
 * the whole input, and each calls sanitizePartTag to decode a part and run sanitizePartRecursive.
 * The recursion forces the entity type when one is given and clamps pivots, rotations and scales
 * to finite ranges. It also resets the pose, filters children by key order, count cap and socket
 * validity, and throws when depth, node count or passesLimits fail. sanitizePartTag turns any
 * throw into null, which drops that whole part.
 */
package net.beldavel.chimerify.core.gameplay.digestion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraStructureValidator;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public final class ServerPartSanitizer {
    public static final int MAX_ROOTS = 64;
    /**
     * Every visited node counts toward this budget, including nodes whose subtree is later
     * rejected.
     */
    public static final int MAX_TOTAL_NODES = 384;
    public static final int MAX_CHILDREN_PER_NODE = 64;

    private static final float MAX_ABS_PIVOT = 256.0F;
    private static final float MAX_ABS_ROT = 25.132742F;
    private static final float MIN_SCALE = 0.05F;
    private static final float MAX_SCALE = 6.0F;

    private ServerPartSanitizer() {
    }

    public static CompoundTag sanitizeRootSnapshotToTag(
            CompoundTag rawSnapshot,
            ResourceLocation forcedEntityType
    ) {
        // Uses the class-wide caps and serializes the surviving roots back into a tag through
        // toSnapshotTag.
        Map<String, ChimerifyPart> roots = sanitizeRootSnapshot(rawSnapshot, forcedEntityType, MAX_ROOTS, MAX_TOTAL_NODES);
        return toSnapshotTag(roots);
    }

    /**
     * Returns an empty map for null or empty input or non-positive caps. Unlike the list and map
     * variants, the loop does not stop when the node budget runs out, so every later root fails
     * inside sanitizePartTag and is skipped.
     */
    public static Map<String, ChimerifyPart> sanitizeRootSnapshot(
            CompoundTag rawSnapshot,
            ResourceLocation forcedEntityType,
            int maxRoots,
            int maxNodes
    ) {
        Map<String, ChimerifyPart> sanitizedRoots = new LinkedHashMap<>();
        if (rawSnapshot == null || rawSnapshot.m_128456_() || maxRoots <= 0 || maxNodes <= 0) {
            return sanitizedRoots;
        }

        Counter counter = new Counter();
        List<String> keys = new ArrayList<>(rawSnapshot.m_128431_());
        keys.sort(String::compareTo);

        for (String key : keys) {
            if (sanitizedRoots.size() >= maxRoots) {
                break;
            }

            ChimerifyPart part = sanitizePartTag(rawSnapshot.m_128469_(key), forcedEntityType, counter, maxNodes);
            if (part == null || !part.passesLimits()) {
                continue;
            }

            // The root key prefers sourcePath, then the original key, then partName, then "root".
            // Collisions get a suffix, so two roots with sourcePath "head" are stored as "head"
            // and "head#2".
            String preferredKey = resolvePreferredRootKey(key, part);
            String uniqueKey = ensureUniqueRootKey(sanitizedRoots, preferredKey);
            sanitizedRoots.put(uniqueKey, part);
        }

        return sanitizedRoots;
    }

    public static List<ChimerifyPart> sanitizePartList(
            ListTag raw,
            ResourceLocation forcedEntityType,
            int maxParts,
            int maxNodes
    ) {
        List<ChimerifyPart> out = new ArrayList<>();
        if (raw == null || raw.isEmpty() || maxParts <= 0 || maxNodes <= 0) {
            return out;
        }

        Counter counter = new Counter();
        // Stops once maxParts parts are accepted or the shared counter has reached maxNodes.
        for (int i = 0; i < raw.size() && out.size() < maxParts && counter.value < maxNodes; i++) {
            ChimerifyPart part = sanitizePartTag(raw.m_128728_(i), forcedEntityType, counter, maxNodes);
            if (part != null && part.passesLimits()) {
                out.add(part);
            }
        }

        return out;
    }

    public static Map<String, ChimerifyPart> sanitizePartMap(
            CompoundTag raw,
            ResourceLocation forcedEntityType,
            int maxParts,
            int maxNodes
    ) {
        Map<String, ChimerifyPart> out = new LinkedHashMap<>();
        if (raw == null || raw.m_128456_() || maxParts <= 0 || maxNodes <= 0) {
            return out;
        }

        Counter counter = new Counter();
        List<String> keys = new ArrayList<>(raw.m_128431_());
        keys.sort(String::compareTo);

        for (String key : keys) {
            if (out.size() >= maxParts || counter.value >= maxNodes) {
                break;
            }

            ChimerifyPart part = sanitizePartTag(raw.m_128469_(key), forcedEntityType, counter, maxNodes);
            if (part != null && part.passesLimits()) {
                // Unlike the snapshot variant, this keeps the original tag key and does not
                // deduplicate.
                out.put(key, part);
            }
        }

        return out;
    }

    /**
     * The caller's counter is advanced even when the part is rejected, so failed parts still use
     * up the budget for later parts.
     */
    public static ChimerifyPart sanitizePartTag(
            CompoundTag raw,
            ResourceLocation forcedEntityType,
            Counter counter,
            int maxNodes
    ) {
        if (raw == null || raw.m_128456_() || counter == null || maxNodes <= 0) {
            return null;
        }

        try {
            ChimerifyPart part = ChimerifyPart.fromNBT(raw);
            sanitizePartRecursive(part, forcedEntityType, 0, counter, maxNodes);
            return part != null && part.passesLimits() ? part : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Entries with a null key or value are skipped, and entries are written in the map's iteration
     * order.
     */
    public static CompoundTag toSnapshotTag(Map<String, ChimerifyPart> roots) {
        CompoundTag out = new CompoundTag();
        if (roots == null || roots.isEmpty()) {
            return out;
        }

        for (Map.Entry<String, ChimerifyPart> entry : roots.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }

            out.m_128365_(entry.getKey(), entry.getValue().toNBT());
        }

        return out;
    }

    /**
     * Mutates the part and its children in place and signals rejection only by throwing.
     */
    private static void sanitizePartRecursive(
            ChimerifyPart part,
            ResourceLocation forcedEntityType,
            int depth,
            Counter counter,
            int maxNodes
    ) {
        if (part == null) {
            throw new IllegalArgumentException("Null part");
        }

        if (depth > 10) {
            throw new IllegalArgumentException("Part tree depth exceeds limit");
        }

        // The count is raised before the check, so with maxNodes 384 the 385th node throws.
        counter.value++;
        if (counter.value > maxNodes) {
            throw new IllegalArgumentException("Part tree node count exceeds limit");
        }

        if (forcedEntityType != null) {
            part.entityType = forcedEntityType;
        }

        if (part.getSourcePath().isEmpty() && part.partName != null) {
            part.setSourcePath(part.partName);
        }

        // A pivot of 300 becomes 256, and NaN or an infinite value becomes the fallback (0 for
        // pivots and rotations, 1 for scales).
        part.basePivotX = clampFinite(part.basePivotX, -MAX_ABS_PIVOT, MAX_ABS_PIVOT, 0.0F);
        part.basePivotY = clampFinite(part.basePivotY, -MAX_ABS_PIVOT, MAX_ABS_PIVOT, 0.0F);
        part.basePivotZ = clampFinite(part.basePivotZ, -MAX_ABS_PIVOT, MAX_ABS_PIVOT, 0.0F);

        part.baseRotX = clampFinite(part.baseRotX, -MAX_ABS_ROT, MAX_ABS_ROT, 0.0F);
        part.baseRotY = clampFinite(part.baseRotY, -MAX_ABS_ROT, MAX_ABS_ROT, 0.0F);
        part.baseRotZ = clampFinite(part.baseRotZ, -MAX_ABS_ROT, MAX_ABS_ROT, 0.0F);

        part.scaleX = clampFinite(part.scaleX, MIN_SCALE, MAX_SCALE, 1.0F);
        part.scaleY = clampFinite(part.scaleY, MIN_SCALE, MAX_SCALE, 1.0F);
        part.scaleZ = clampFinite(part.scaleZ, MIN_SCALE, MAX_SCALE, 1.0F);

        // The canonical index is held to at least 1.
        part.setCanonicalIndex(Math.max(1, part.getCanonicalIndex()));
        part.resetPose();

        Map<String, ChimerifyPart> sanitizedChildren = new LinkedHashMap<>();
        if (part.children != null && !part.children.isEmpty()) {
            List<String> childKeys = new ArrayList<>(part.children.keySet());
            // Sorting decides which children survive when more than MAX_CHILDREN_PER_NODE are
            // present.
            childKeys.sort(String::compareTo);

            int acceptedChildren = 0;
            for (String childKey : childKeys) {
                if (acceptedChildren >= MAX_CHILDREN_PER_NODE) {
                    break;
                }

                ChimerifyPart child = part.children.get(childKey);
                if (child == null || childKey == null) {
                    continue;
                }

                // A runtime attachment key must name a socket index within this part's socket
                // list. For example, socket id 3 on a part with two sockets causes the child to be
                // dropped.
                if (ChimeraStructureValidator.isRuntimeAttachmentKey(childKey)) {
                    int socketId = ChimeraStructureValidator.extractSocketIdFromRuntimeKey(childKey);
                    if (socketId < 0 || part.sockets == null || socketId >= part.sockets.size()) {
                        continue;
                    }
                }

                // Nothing here catches a throw from the child, so a rejected descendant rejects
                // the whole root through sanitizePartTag.
                sanitizePartRecursive(child, forcedEntityType, depth + 1, counter, maxNodes);
                if (!child.passesLimits()) {
                    continue;
                }

                sanitizedChildren.put(childKey, child);
                acceptedChildren++;
            }
        }

        // Replaces the original child map with only the accepted children, in sorted key order.
        part.children = sanitizedChildren;

        if (!part.passesLimits()) {
            throw new IllegalArgumentException("Part limits rejected");
        }
    }

    private static float clampFinite(float value, float min, float max, float fallback) {
        if (!Float.isFinite(value)) {
            return fallback;
        }

        return Math.max(min, Math.min(max, value));
    }

    private static String resolvePreferredRootKey(String snapshotKey, ChimerifyPart part) {
        String sourcePath = part.getSourcePath();
        if (sourcePath != null && !sourcePath.isBlank()) {
            return sourcePath;
        }

        if (snapshotKey != null && !snapshotKey.isBlank()) {
            return snapshotKey;
        }

        if (part.partName != null && !part.partName.isBlank()) {
            return part.partName;
        }

        return "root";
    }

    private static String ensureUniqueRootKey(Map<String, ChimerifyPart> existing, String preferredKey) {
        // A blank or null preferred key becomes "root", and suffixes start at #2 and count up
        // until the key is unused.
        String base = preferredKey == null || preferredKey.isBlank() ? "root" : preferredKey;
        if (!existing.containsKey(base)) {
            return base;
        }

        int suffix = 2;
        String candidate = base + "#" + suffix;
        while (existing.containsKey(candidate)) {
            suffix++;
            candidate = base + "#" + suffix;
        }

        return candidate;
    }

    /**
     * A mutable node count shared across recursion and sibling parts. It is package-visible so
     * callers in this package can pass one to sanitizePartTag.
     */
    static final class Counter {
        int value;
    }
}
