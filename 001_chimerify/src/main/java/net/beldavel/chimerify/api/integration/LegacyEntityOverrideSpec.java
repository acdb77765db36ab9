/*
 * Holds per-profile override hints as unmodifiable collections. The compact constructor runs each
 * list, set and map through sanitizers that trim entries, turn backslashes into forward slashes
 * and drop entries that end up empty. Lists keep first-seen order with duplicates removed, and
 * maps also drop entries whose value is null or empty. none() builds a spec with all six
 * collections empty, and isEmpty() reports whether all six are empty.
 */
package net.beldavel.chimerify.api.integration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;

/**
 * Optional per-profile hints that shape legacy body-part derivation.
 *
 * <p>Paths and tokens are trimmed, use forward slashes, and empty entries are dropped.</p>
 */
public record LegacyEntityOverrideSpec(
        List<String> bodyPathHints,
        List<String> headPathHints,
        List<String> ignoredPathTokens,
        Map<String, String> renameByExactPath,
        Map<String, CanonicalPartSlot> forcedSlotByExactPath,
        Set<String> dropExactPaths
) {
    public LegacyEntityOverrideSpec {
        bodyPathHints = sanitizeList(bodyPathHints);
        headPathHints = sanitizeList(headPathHints);
        ignoredPathTokens = sanitizeList(ignoredPathTokens);
        renameByExactPath = sanitizeRenameMap(renameByExactPath);
        forcedSlotByExactPath = sanitizeForcedSlotMap(forcedSlotByExactPath);
        dropExactPaths = sanitizeSet(dropExactPaths);
    }

    public static LegacyEntityOverrideSpec none() {
        return new LegacyEntityOverrideSpec(
                List.of(),
                List.of(),
                List.of(),
                Map.of(),
                Map.of(),
                Set.of()
        );
    }

    public boolean isEmpty() {
        return bodyPathHints.isEmpty()
                && headPathHints.isEmpty()
                && ignoredPathTokens.isEmpty()
                && renameByExactPath.isEmpty()
                && forcedSlotByExactPath.isEmpty()
                && dropExactPaths.isEmpty();
    }

    private static List<String> sanitizeList(List<String> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        // Duplicates are removed after normalization while first-seen order is kept, so [" a/b",
        // "a\b", ""] becomes ["a/b"].
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String value : values) {
            String normalized = normalize(value);
            if (!normalized.isEmpty()) {
                out.add(normalized);
            }
        }
        // Null elements were normalized to empty strings and skipped, so List.copyOf never sees a
        // null.
        return List.copyOf(out);
    }

    private static Set<String> sanitizeSet(Set<String> values) {
        if (values == null || values.isEmpty()) {
            return Set.of();
        }
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String value : values) {
            String normalized = normalize(value);
            if (!normalized.isEmpty()) {
                out.add(normalized);
            }
        }
        // Set.copyOf returns a set with unspecified iteration order, so the insertion order of the
        // LinkedHashSet does not carry over.
        return Set.copyOf(out);
    }

    private static Map<String, String> sanitizeRenameMap(Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            return Map.of();
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry == null) {
                continue;
            }
            // Both sides are normalized; if two keys collapse to the same path, such as "a\b" and
            // "a/b", the later one in iteration order overwrites the earlier.
            String sourcePath = normalize(entry.getKey());
            String targetNameOrPath = normalize(entry.getValue());
            if (!sourcePath.isEmpty() && !targetNameOrPath.isEmpty()) {
                out.put(sourcePath, targetNameOrPath);
            }
        }
        return Map.copyOf(out);
    }

    private static Map<String, CanonicalPartSlot> sanitizeForcedSlotMap(Map<String, CanonicalPartSlot> values) {
        if (values == null || values.isEmpty()) {
            return Map.of();
        }
        Map<String, CanonicalPartSlot> out = new LinkedHashMap<>();
        for (Map.Entry<String, CanonicalPartSlot> entry : values.entrySet()) {
            // Null slots are skipped here, and null keys normalize to empty and are skipped below.
            if (entry == null || entry.getValue() == null) {
                continue;
            }
            String sourcePath = normalize(entry.getKey());
            if (!sourcePath.isEmpty()) {
                out.put(sourcePath, entry.getValue());
            }
        }
        return Map.copyOf(out);
    }

    /**
     * Case is kept, unlike in EntityTypeMatcher; " Body\Head " becomes "Body/Head".
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replace('\\', '/');
    }
}
