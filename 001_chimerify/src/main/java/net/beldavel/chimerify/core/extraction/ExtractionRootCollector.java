/*
 * Finds an entity model's root parts and flattens each root's subtree into a list of parts with
 * slash-separated paths. Roots come from RuntimeRigLibrary keyed by stable id and are sorted by
 * key. collectFromRoot walks one root depth first, emitting each part before its children, which
 * are visited in key order. resolveChildren turns each child key into a segment unique among its
 * siblings. When the key is unusable or collides, it substitutes a d<depth>_i<index> segment, and
 * that flags the child and everything below it as structural.
 */
package net.beldavel.chimerify.core.extraction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.beldavel.chimerify.core.client.rig.RuntimeRigLibrary;
import net.beldavel.chimerify.core.framework.reflective.ModelPartReflectionHelper;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;

public final class ExtractionRootCollector {
    private static final Pattern STRUCTURAL_SEGMENT_PATTERN = Pattern.compile("^d\\d+_i\\d+$");

    private ExtractionRootCollector() {
    }

    /**
     * The first part seen for each stable id wins, and candidates with a null part or blank id are
     * dropped. The result is re-sorted by id.
     */
    public static Map<String, ModelPart> collectExtractionRoots(EntityModel<?> model) {
        LinkedHashMap<String, ModelPart> roots = new LinkedHashMap<>();
        if (model == null) {
            return roots;
        }

        for (RuntimeRigLibrary.ModelPartRootCandidate candidate : RuntimeRigLibrary.collectStableRoots(model)) {
            if (candidate == null || candidate.part() == null || candidate.stableRootId() == null || candidate.stableRootId().isEmpty()) {
                continue;
            }
            roots.putIfAbsent(candidate.stableRootId(), candidate.part());
        }

        return sortModelPartMap(roots);
    }

    public static Map<String, ModelPart> collectLegacyFieldRoots(EntityModel<?> model) {
        return collectExtractionRoots(model);
    }

    /**
     * The root is emitted with depth 0, child index -1 and no parent path or raw key. Its id is
     * sanitized segment by segment, and an id that sanitizes to nothing becomes synthetic/top_0.
     */
    public static List<CollectedModelPart> collectFromRoot(ModelPart rootPart, String stableRootId) {
        if (rootPart == null) {
            return Collections.emptyList();
        }

        String rootId = normalizeStableRootId(stableRootId);
        if (rootId.isEmpty()) {
            rootId = "synthetic/top_0";
        }

        List<CollectedModelPart> out = new ArrayList<>();
        Set<ModelPart> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        collectFromRootRecursive(rootPart, rootId, null, 0, -1, false, null, out, visited);
        return out;
    }

    private static void collectFromRootRecursive(
            ModelPart part,
            String sourcePath,
            String parentPath,
            int depth,
            int childIndex,
            boolean structuralPath,
            String rawChildKey,
            List<CollectedModelPart> out,
            Set<ModelPart> visited
    ) {
        // visited only holds the current ancestor chain, guarding against cycles.
        if (part == null || out == null || visited == null || !visited.add(part)) {
            return;
        }

        out.add(new CollectedModelPart(part, sourcePath, parentPath, depth, childIndex, structuralPath, rawChildKey));

        // Children are resolved at depth + 1 so their structural segments carry their own depth. A
        // child path is the parent path plus '/' plus its segment, for example body/head.
        for (ResolvedChild child : resolveChildren(part, depth + 1)) {
            if (child == null || child.part() == null || child.segment() == null || child.segment().isEmpty()) {
                continue;
            }

            String childPath = sourcePath + "/" + child.segment();
            boolean childStructuralPath = structuralPath || child.structuralFallback();
            collectFromRootRecursive(
                    child.part(),
                    childPath,
                    sourcePath,
                    depth + 1,
                    child.index(),
                    childStructuralPath,
                    child.rawKey(),
                    out,
                    visited
            );
        }

        // Removing the part on the way back up means a part reachable through two parents is
        // emitted once per path.
        visited.remove(part);
    }

    /**
     * Children are sorted by key, and only non-null ones are numbered, so indices run 0, 1, 2 with
     * no gaps. Segment uniqueness is tracked only among siblings of one parent.
     */
    public static List<ResolvedChild> resolveChildren(ModelPart part, int childDepth) {
        if (part == null) {
            return Collections.emptyList();
        }

        Map<String, ModelPart> children = ModelPartReflectionHelper.getChildren(part);
        if (children.isEmpty()) {
            return Collections.emptyList();
        }

        List<Map.Entry<String, ModelPart>> sortedEntries = sortedModelPartEntries(children);
        List<ResolvedChild> resolved = new ArrayList<>();
        Set<String> usedSegments = new HashSet<>();
        Set<String> usedRawKeys = new HashSet<>();

        int childIndex = 0;
        for (Map.Entry<String, ModelPart> entry : sortedEntries) {
            ModelPart child = entry.getValue();
            if (child == null) {
                continue;
            }

            String rawKey = entry.getKey();
            SegmentResolution segmentResolution = resolveChildSegment(rawKey, childDepth, childIndex, usedSegments, usedRawKeys);
            resolved.add(new ResolvedChild(segmentResolution.segment(), rawKey, child, childIndex, segmentResolution.structuralFallback()));
            childIndex++;
        }

        return resolved;
    }

    /**
     * Example at depth 1 with sorted keys d1_i1 and x: d1_i1 is a usable key and keeps its name. x
     * is too short, so it gets d1_i1, which is already taken, and the loop moves it to d1_i2.
     */
    private static SegmentResolution resolveChildSegment(
            String rawKey,
            int depth,
            int index,
            Set<String> usedSegments,
            Set<String> usedRawKeys
    ) {
        String sanitized = sanitizePathSegment(rawKey);
        boolean rawDuplicate = rawKey != null && !usedRawKeys.add(rawKey);
        boolean structuralFallback = rawDuplicate || isBadChildKey(rawKey) || sanitized.isEmpty();
        String candidate = structuralFallback ? buildStructuralSegment(depth, index) : sanitized;

        // A sanitized name equal to an earlier sibling's is replaced. For example, left_arm sorts
        // after "left arm" and would otherwise take the same segment.
        if (usedSegments.contains(candidate)) {
            structuralFallback = true;
            candidate = buildStructuralSegment(depth, index);
        }

        // Advance the index until the structural segment no longer collides with a sibling.
        int fallbackIndex = index;
        while (usedSegments.contains(candidate)) {
            fallbackIndex++;
            candidate = buildStructuralSegment(depth, fallbackIndex);
            structuralFallback = true;
        }

        usedSegments.add(candidate);
        return new SegmentResolution(candidate, structuralFallback);
    }

    /**
     * Splits on runs of slashes. A child key that was kept verbatim but looks like d1_i1 also
     * counts as structural here.
     */
    public static boolean pathHasStructuralSegments(String sourcePath) {
        if (sourcePath == null || sourcePath.isEmpty()) {
            return false;
        }

        String[] segments = sourcePath.replace('\\', '/').split("/+");
        for (String segment : segments) {
            if (isStructuralSegment(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The match is case sensitive and must cover the whole segment: d2_i0 matches, but D2_i0 and
     * d2_i0x do not.
     */
    public static boolean isStructuralSegment(String segment) {
        return segment != null
                && !segment.isEmpty()
                && STRUCTURAL_SEGMENT_PATTERN.matcher(segment).matches();
    }

    /**
     * Empty segments are dropped. Example: /mob:root//Body Part/ becomes mob_root/Body_Part.
     */
    private static String normalizeStableRootId(String stableRootId) {
        if (stableRootId == null || stableRootId.isEmpty()) {
            return "";
        }

        String[] segments = stableRootId.replace('\\', '/').split("/+");
        StringBuilder out = new StringBuilder();
        for (String segment : segments) {
            String sanitized = sanitizePathSegment(segment);
            if (sanitized.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append('/');
            }
            out.append(sanitized);
        }
        return out.toString();
    }

    /**
     * Any character other than a letter, digit, underscore, hyphen or period becomes an
     * underscore. Runs of underscores then collapse and one is stripped from each end. Example: "
     * left arm! " becomes left_arm, while "///" becomes empty.
     */
    public static String sanitizePathSegment(String segment) {
        if (segment == null) {
            return "";
        }

        String normalized = segment.trim().replace('\\', '/');
        if (normalized.isEmpty()) {
            return "";
        }

        normalized = normalized.replace('/', '_').replace(':', '_').replace(' ', '_');
        StringBuilder out = new StringBuilder(normalized.length());
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            boolean allowed = Character.isLetterOrDigit(c)
                    || c == '_'
                    || c == '-'
                    || c == '.';
            out.append(allowed ? c : '_');
        }

        String compact = out.toString().replaceAll("_+", "_");
        if (compact.startsWith("_")) {
            compact = compact.substring(1);
        }
        if (compact.endsWith("_")) {
            compact = compact.substring(0, compact.length() - 1);
        }
        return compact;
    }

    public static LinkedHashMap<String, ModelPart> sortModelPartMap(Map<String, ModelPart> source) {
        LinkedHashMap<String, ModelPart> sorted = new LinkedHashMap<>();
        if (source == null || source.isEmpty()) {
            return sorted;
        }

        for (Map.Entry<String, ModelPart> entry : sortedModelPartEntries(source)) {
            if (entry.getKey() != null && entry.getValue() != null) {
                sorted.put(entry.getKey(), entry.getValue());
            }
        }
        return sorted;
    }

    /**
     * Uses String.compareTo, so the order is case sensitive (Head sorts before body) and null keys
     * go last.
     */
    public static List<Map.Entry<String, ModelPart>> sortedModelPartEntries(Map<String, ModelPart> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }

        List<Map.Entry<String, ModelPart>> entries = new ArrayList<>(source.entrySet());
        entries.sort((a, b) -> {
            String ak = a.getKey();
            String bk = b.getKey();
            if (ak == null && bk == null) {
                return 0;
            }
            if (ak == null) {
                return 1;
            }
            if (bk == null) {
                return -1;
            }
            return ak.compareTo(bk);
        });
        return entries;
    }

    private static String buildStructuralSegment(int depth, int index) {
        return "d" + Math.max(0, depth) + "_i" + Math.max(0, index);
    }

    /**
     * The check is case insensitive. Besides null, blank and single-character keys, it rejects a
     * letter followed by up to three digits, so B12 is rejected and b1234 is kept.
     */
    private static boolean isBadChildKey(String rawKey) {
        if (rawKey == null) {
            return true;
        }

        String key = rawKey.trim();
        if (key.isEmpty()) {
            return true;
        }

        String lower = key.toLowerCase(Locale.ROOT);
        if (lower.length() <= 1) {
            return true;
        }
        if (lower.equals("null") || lower.equals("none") || lower.equals("unnamed") || lower.equals("child")) {
            return true;
        }
        if (lower.startsWith("field_") || lower.startsWith("f_") || lower.startsWith("this$")) {
            return true;
        }
        return lower.matches("^[a-z]\\d{0,3}$");
    }

    /**
     * structuralPath is true when this part's segment or any ancestor's was generated rather than
     * taken from a key.
     */
    public record CollectedModelPart(
            ModelPart part,
            String sourcePath,
            String parentPath,
            int depth,
            int childIndex,
            boolean structuralPath,
            String rawChildKey
    ) {
    }

    /**
     * index is the position among the parent's non-null children in key order.
     */
    public record ResolvedChild(
            String segment,
            String rawKey,
            ModelPart part,
            int index,
            boolean structuralFallback
    ) {
    }

    private record SegmentResolution(String segment, boolean structuralFallback) {
    }
}
