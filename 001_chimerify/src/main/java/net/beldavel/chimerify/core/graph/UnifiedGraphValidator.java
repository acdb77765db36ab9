/*
 * Checks the structure of an extracted part graph and reports the first problem found, along with
 * running node, root and orphan counts. validate requires the roots to be sorted by stable path,
 * then walks each root depth first through validateNode. One set of seen paths and one identity
 * set of seen nodes are shared across the whole graph. Each node needs a unique non-blank path, a
 * parent path equal to its parent's path (empty for roots), a finite transform, well-formed cubes
 * and sorted children. At least one root must have cubes or children.
 */
package net.beldavel.chimerify.core.graph;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.beldavel.chimerify.api.integration.ExtractedPartCube;
import net.beldavel.chimerify.api.integration.ExtractedPartGraph;
import net.beldavel.chimerify.api.integration.ExtractedPartNode;
import net.beldavel.chimerify.api.integration.PartTransform;

public final class UnifiedGraphValidator {

    private UnifiedGraphValidator() {
    }

    public static ValidationResult validate(ExtractedPartGraph graph) {
        if (graph == null) {
            return ValidationResult.invalid("graph is null", 0, 0, 0);
        }
        if (graph.roots() == null || graph.roots().isEmpty()) {
            return ValidationResult.invalid("graph has no roots", 0, 0, 0);
        }
        // Sorting is checked before any node is visited, so an unsorted graph reports 0 nodes.
        if (!isDeterministicOrdering(graph.roots())) {
            return ValidationResult.invalid("root ordering is non-deterministic", 0, graph.roots().size(), 0);
        }

        Set<String> seenPaths = new HashSet<>();
        // The identity set catches the same node object reached twice even when the paths differ,
        // which a path set alone would miss.
        Set<ExtractedPartNode> seenNodes = Collections.newSetFromMap(new IdentityHashMap<>());
        int rootCount = graph.roots().size();
        int nodeCount = 0;
        int orphanCount = 0;
        boolean hasMeaningfulRoot = false;

        for (ExtractedPartNode root : graph.roots()) {
            if (root == null) {
                return ValidationResult.invalid("root node is null", nodeCount, rootCount, orphanCount);
            }

            // Roots expect an empty parent path. The recursion set is fresh for each root, while
            // the path and node sets span all roots, so a path repeated across two roots fails as
            // a duplicate.
            NodeValidation nodeValidation = validateNode(root, "", seenPaths, seenNodes, new HashSet<>());
            if (!nodeValidation.valid()) {
                // On failure the counts include the nodes visited so far plus the failing subtree,
                // up to and including the node that failed.
                return ValidationResult.invalid(nodeValidation.reason(), nodeCount + nodeValidation.nodeCount(), rootCount,
                    orphanCount + nodeValidation.orphanCount());
            }

            nodeCount += nodeValidation.nodeCount();
            orphanCount += nodeValidation.orphanCount();
            hasMeaningfulRoot = hasMeaningfulRoot || nodeValidation.meaningful();
        }

        // Every root may pass on its own yet have no cubes and no children; such a graph is still
        // rejected.
        if (!hasMeaningfulRoot) {
            return ValidationResult.invalid("graph has no meaningful roots (no cubes/children)", nodeCount, rootCount, orphanCount);
        }

        // A valid result always reports 0 orphans, because any parent mismatch aborts validation.
        return ValidationResult.valid(nodeCount, rootCount, orphanCount);
    }

    private static NodeValidation validateNode(ExtractedPartNode node,
                                               String expectedParentPath,
                                               Set<String> seenPaths,
                                               Set<ExtractedPartNode> seenNodes,
                                               Set<String> recursionPaths) {
        if (node == null) {
            return NodeValidation.invalid("node is null", 0, 0, false);
        }

        // Null stable and parent paths are read as empty strings. A null path therefore fails the
        // blank check, and a root with a null parent path matches the expected empty one.
        String path = safe(node.stablePath());
        if (path.isBlank()) {
            return NodeValidation.invalid("node has blank stablePath", 1, 0, false);
        }
        // The checks run in this order, so a repeated path is reported as a duplicate before the
        // identity or cycle tests. Each add also records the node, so later nodes are judged
        // against everything seen so far.
        if (!seenPaths.add(path)) {
            return NodeValidation.invalid("duplicate path: " + path, 1, 0, false);
        }
        if (!seenNodes.add(node)) {
            return NodeValidation.invalid("cycle/shared-node detected at path: " + path, 1, 0, false);
        }
        if (!recursionPaths.add(path)) {
            return NodeValidation.invalid("recursive cycle detected for path: " + path, 1, 0, false);
        }

        int orphanCount = 0;
        // The mismatch is counted as one orphan in the returned result even though validation
        // stops here.
        if (!safe(node.parentPath()).equals(expectedParentPath)) {
            orphanCount++;
            return NodeValidation.invalid("parent mismatch for path: " + path
                + " expected='" + expectedParentPath + "' actual='" + safe(node.parentPath()) + "'", 1, orphanCount, false);
        }

        if (!isValidTransform(node.transform())) {
            return NodeValidation.invalid("invalid transform at path: " + path, 1, orphanCount, false);
        }
        if (!isValidCubes(node.cubes())) {
            return NodeValidation.invalid("invalid cube payload at path: " + path, 1, orphanCount, false);
        }

        int nodeCount = 1;
        // A node counts as meaningful as soon as it has any children, even if none of them hold
        // cubes.
        boolean meaningful = (node.cubes() != null && !node.cubes().isEmpty())
            || (node.children() != null && !node.children().isEmpty());

        if (node.children() != null) {
            // The children's order is checked before any child is visited, so a misordered list
            // fails with only this node counted.
            if (!isDeterministicOrdering(node.children())) {
                return NodeValidation.invalid("non-deterministic child ordering at path: " + path, nodeCount, orphanCount, meaningful);
            }

            for (ExtractedPartNode child : node.children()) {
                NodeValidation childValidation = validateNode(child, path, seenPaths, seenNodes, recursionPaths);
                if (!childValidation.valid()) {
                    return NodeValidation.invalid(childValidation.reason(), nodeCount + childValidation.nodeCount(),
                        orphanCount + childValidation.orphanCount(), meaningful || childValidation.meaningful());
                }
                nodeCount += childValidation.nodeCount();
                orphanCount += childValidation.orphanCount();
                meaningful = meaningful || childValidation.meaningful();
            }
        }

        // The path leaves the set only on success; every failure above returns straight out
        // through validate.
        recursionPaths.remove(path);
        return NodeValidation.valid(nodeCount, orphanCount, meaningful);
    }

    /**
     * All nine pivot, rotation and scale components must be finite, so NaN or infinity in any of
     * them rejects the node, and a null transform is invalid.
     */
    private static boolean isValidTransform(PartTransform transform) {
        if (transform == null) {
            return false;
        }
        return isFinite(transform.pivotX())
            && isFinite(transform.pivotY())
            && isFinite(transform.pivotZ())
            && isFinite(transform.rotX())
            && isFinite(transform.rotY())
            && isFinite(transform.rotZ())
            && isFinite(transform.scaleX())
            && isFinite(transform.scaleY())
            && isFinite(transform.scaleZ());
    }

    /**
     * A null cube list means no cubes and passes, but a null entry inside the list fails.
     * Positions and UVs must be finite and sizes non-negative, so a zero-size cube is accepted.
     * Null face UV arrays are skipped, while every value in a face that is present must be finite.
     */
    private static boolean isValidCubes(List<ExtractedPartCube> cubes) {
        if (cubes == null) {
            return true;
        }
        for (ExtractedPartCube cube : cubes) {
            if (cube == null) {
                return false;
            }
            if (!isFinite(cube.minX())
                || !isFinite(cube.minY())
                || !isFinite(cube.minZ())
                || !isFinite(cube.sizeX())
                || !isFinite(cube.sizeY())
                || !isFinite(cube.sizeZ())
                || !isFinite(cube.uvU())
                || !isFinite(cube.uvV())) {
                return false;
            }
            if (cube.sizeX() < 0.0F || cube.sizeY() < 0.0F || cube.sizeZ() < 0.0F) {
                return false;
            }
            if (cube.faceUvs() != null) {
                for (float[] face : cube.faceUvs()) {
                    if (face == null) {
                        continue;
                    }
                    for (float value : face) {
                        if (!isFinite(value)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private static boolean isFinite(float value) {
        return Float.isFinite(value);
    }

    private static String safe(String value) {
        return value != null ? value : "";
    }

    /**
     * Requires paths in non-decreasing String.compareTo order, reading null nodes or paths as
     * empty: [a, b, b/x] passes, but [a, b/x, b] fails because "b/x" sorts after "b". Equal
     * neighbours pass here and are caught later as duplicate paths.
     */
    private static boolean isDeterministicOrdering(List<ExtractedPartNode> nodes) {
        if (nodes == null || nodes.size() <= 1) {
            return true;
        }
        String previous = null;
        for (ExtractedPartNode node : nodes) {
            String current = safe(node != null ? node.stablePath() : "");
            if (previous != null && previous.compareTo(current) > 0) {
                return false;
            }
            previous = current;
        }
        return true;
    }

    public record ValidationResult(boolean valid, String reason, int nodeCount, int rootCount, int orphanCount) {
        static ValidationResult invalid(String reason, int nodeCount, int rootCount, int orphanCount) {
            // Reasons from these factories are never null: a null reason becomes "invalid graph",
            // and valid results read "ok".
            return new ValidationResult(false, reason != null ? reason : "invalid graph", nodeCount, rootCount, orphanCount);
        }

        static ValidationResult valid(int nodeCount, int rootCount, int orphanCount) {
            return new ValidationResult(true, "ok", nodeCount, rootCount, orphanCount);
        }
    }

    /**
     * The per-subtree result that validateNode adds into its parent's counts, with meaningful
     * carried upward by OR.
     */
    private record NodeValidation(boolean valid, String reason, int nodeCount, int orphanCount, boolean meaningful) {
        static NodeValidation invalid(String reason, int nodeCount, int orphanCount, boolean meaningful) {
            return new NodeValidation(false, reason != null ? reason : "invalid node", nodeCount, orphanCount, meaningful);
        }

        static NodeValidation valid(int nodeCount, int orphanCount, boolean meaningful) {
            return new NodeValidation(true, "ok", nodeCount, orphanCount, meaningful);
        }
    }
}
