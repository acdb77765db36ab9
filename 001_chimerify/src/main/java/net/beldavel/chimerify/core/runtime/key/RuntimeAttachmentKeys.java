/*
 * Builds attachment keys of the form runtime:<category>_sock<socket>_<slot>_<index>, and offers
 * two ways to keep them distinct: a counter map held by the caller, or a scan of keys already
 * taken. It also picks a root key from a part's source path or name. Null parts and out-of-range
 * numbers fall back to defaults instead of failing.
 */
package net.beldavel.chimerify.core.runtime.key;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.data.ChimerifyPart;

/**
 * Canonical builder for logical runtime attachment keys.
 */
public final class RuntimeAttachmentKeys {

    private RuntimeAttachmentKeys() {
    }

    /**
     * Negative sockets become 0 and indices below 1 become 1. For example, a LEG-slot part with
     * index 0 at socket -3 gives "runtime:leg_sock0_leg_1", and a null child at socket 0 gives
     * "runtime:part_sock0_part_1".
     */
    public static String buildBaseKey(ChimerifyPart child, int socketId) {
        int safeSocketId = Math.max(0, socketId);
        int canonicalIndex = child != null ? Math.max(1, child.getCanonicalIndex()) : 1;
        String categoryToken = resolveCategoryToken(child);
        String slotToken = resolveSlotToken(child);
        return "runtime:" + categoryToken + "_sock" + safeSocketId + "_" + slotToken + "_" + canonicalIndex;
    }

    public static String buildStableKey(ChimerifyPart child, int socketId, Map<String, Integer> suffixCounters) {
        String base = buildBaseKey(child, socketId);
        if (suffixCounters == null) {
            return base;
        }

        // The map is updated in place, so the first call for a base returns it bare and later
        // calls return base_2, base_3 and so on. The numbering holds only if one map is reused
        // across a build.
        int count = suffixCounters.compute(base, (k, v) -> v == null ? 1 : v + 1);
        return count <= 1 ? base : base + "_" + count;
    }

    public static String buildUniqueKey(ChimerifyPart child, int socketId, Collection<String> existingKeys) {
        String base = buildBaseKey(child, socketId);
        if (existingKeys == null || existingKeys.isEmpty() || !existingKeys.contains(base)) {
            return base;
        }

        // Suffixes start at 2, so with base and base_2 taken this returns base_3. The collection
        // is not updated, so the caller must add the result before asking again.
        int suffix = 2;
        while (true) {
            String candidate = base + "_" + suffix;
            if (!existingKeys.contains(candidate)) {
                return candidate;
            }
            suffix++;
        }
    }

    public static String resolveStableRootKey(ChimerifyPart rootPart, String fallback) {
        String resolvedFallback = fallback == null || fallback.isBlank() ? "body-part" : fallback;
        if (rootPart == null) {
            return resolvedFallback;
        }
        String sourcePath = rootPart.getSourcePath();
        if (sourcePath != null && !sourcePath.isEmpty()) {
            return sourcePath;
        }
        if (rootPart.partName != null && !rootPart.partName.isEmpty()) {
            return rootPart.partName;
        }
        return resolvedFallback;
    }

    private static String resolveCategoryToken(ChimerifyPart part) {
        if (part == null) {
            return "part";
        }
        // LEG is checked first because toPartCategory would fold it into LIMB. Any other canonical
        // slot overrides the part's own category.
        if (part.getCanonicalSlot() == CanonicalPartSlot.LEG) {
            return "leg";
        }
        ChimerifyPart.PartCategory category = part.getCanonicalSlot() != null
                ? toPartCategory(part.getCanonicalSlot())
                : part.getPartCategory();
        if (category == null) {
            return "part";
        }
        return category.name().toLowerCase(Locale.ROOT);
    }

    private static String resolveSlotToken(ChimerifyPart part) {
        if (part == null || part.getCanonicalSlot() == null) {
            return "part";
        }
        return part.getCanonicalSlot().name().toLowerCase(Locale.ROOT);
    }

    private static ChimerifyPart.PartCategory toPartCategory(CanonicalPartSlot slot) {
        if (slot == CanonicalPartSlot.HEAD) {
            return ChimerifyPart.PartCategory.HEAD;
        }
        if (slot == CanonicalPartSlot.BODY) {
            return ChimerifyPart.PartCategory.BODY;
        }
        return ChimerifyPart.PartCategory.LIMB;
    }
}
