package net.beldavel.chimerify.core.graph;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.beldavel.chimerify.core.client.rig.RigBounds;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.extraction.ExtractionContext;
import net.beldavel.chimerify.core.extraction.ExtractionMathUtils;
import net.beldavel.chimerify.core.sockets.UnifiedSocketPostProcessor;

import org.joml.Matrix4f;

/**
 * Flattens the extracted part trees into one feature node per part, with the world-space
 * observations the body, head and limb resolvers score on. The extracted map holds roots only, so
 * every root's part tree is walked here, and world transforms and bounds of descendants are
 * rebuilt the same way the socket post-processor builds them.
 */
public final class CanonicalFeatureGraphBuilder {

    /**
     * Model space has Y growing downward (a vanilla zombie's head spans y -8..0 and its feet reach
     * y 24), while the head and limb resolvers read a larger Y as higher: "upper band", "how far
     * the subtree reaches below". Every root is therefore placed through this mirror of Y, so the
     * whole graph, bounds and subtree ranges alike, has up pointing up. X and Z are left as they
     * are, so the branch pairing still finds the model's own right on the lower-X side.
     */
    private static final Matrix4f Y_UP = new Matrix4f().scaling(1.0F, -1.0F, 1.0F);

    /**
     * Never returns null, and the graph never has a null map or null global bounds. Null or empty
     * input gives an empty map with the unit fallback bounds.
     */
    public CanonicalFeatureGraph build(
            Map<String, ExtractionContext.ExtractedNode> extractedNodes,
            Map<String, Float> headTrackingScores
    ) {
        // Pre-order: a parent is listed before its children, roots in the map's order. The
        // instances stored here are the ones every resolver later compares by identity.
        Map<String, NodeFeatures> nodesByPath = new LinkedHashMap<>();
        Map<String, Float> scores = headTrackingScores != null ? headTrackingScores : Map.of();
        // Shared by all roots, as in the socket pass: a part reachable twice, or through a cycle,
        // is listed once, under the first path that reaches it.
        Set<ChimerifyPart> visited = Collections.newSetFromMap(new IdentityHashMap<>());

        if (extractedNodes != null) {
            for (ExtractionContext.ExtractedNode root : extractedNodes.values()) {
                if (root == null || root.part() == null) {
                    continue;
                }
                // A new matrix, so the extracted node's own matrix is never modified.
                Matrix4f rootWorld = root.worldTransform() != null
                        ? new Matrix4f(Y_UP).mul(root.worldTransform())
                        : UnifiedSocketPostProcessor.composeWorldTransform(new Matrix4f(Y_UP), root.part());
                RigBounds rootWorldBounds = root.worldBounds() != null
                        ? root.worldBounds().transformed(Y_UP)
                        : ExtractionMathUtils.computeLocalBounds(root.part()).transformed(rootWorld);
                visit(root.part(), rootWorld, rootWorldBounds, scores, nodesByPath, visited);
            }
        }

        RigBounds globalBounds = new RigBounds();
        for (NodeFeatures node : nodesByPath.values()) {
            globalBounds.includeBounds(node.worldBounds());
        }
        // Same fallback as the part classifier's model metrics: a unit cube on the origin, so the
        // resolvers can read sizes and centres without a null or validity check.
        if (!globalBounds.isValid()) {
            globalBounds.include(-0.5F, -0.5F, -0.5F);
            globalBounds.include(0.5F, 0.5F, 0.5F);
        }

        return new CanonicalFeatureGraph(nodesByPath, globalBounds);
    }

    /**
     * Adds part and its subtree and returns what the parent needs: the number of nodes added and
     * the Y range of their valid world bounds. Returns null when the part is skipped, so it adds
     * nothing to its parent's counts.
     */
    private SubtreeSummary visit(
            ChimerifyPart part,
            Matrix4f world,
            RigBounds worldBounds,
            Map<String, Float> headTrackingScores,
            Map<String, NodeFeatures> out,
            Set<ChimerifyPart> visited
    ) {
        if (part == null || !visited.add(part)) {
            return null;
        }
        String sourcePath = part.getSourcePath();
        // A second part with a path already listed is skipped with its subtree; the first keeps
        // the key, so the node handed out for a path never changes.
        if (out.containsKey(sourcePath)) {
            return null;
        }
        // The key is reserved before the children are visited, so the parent keeps its place
        // ahead of them; the record is only built once the subtree has been counted.
        out.put(sourcePath, null);

        int descendants = 0;
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        if (worldBounds.isValid()) {
            minY = worldBounds.minY;
            maxY = worldBounds.maxY;
        }

        if (part.children != null) {
            for (ChimerifyPart child : part.children.values()) {
                if (child == null) {
                    continue;
                }
                Matrix4f childWorld = UnifiedSocketPostProcessor.composeWorldTransform(world, child);
                RigBounds childWorldBounds = ExtractionMathUtils.computeLocalBounds(child).transformed(childWorld);
                SubtreeSummary summary = visit(child, childWorld, childWorldBounds, headTrackingScores, out, visited);
                if (summary == null) {
                    continue;
                }
                descendants += summary.nodeCount();
                minY = Math.min(minY, summary.minY());
                maxY = Math.max(maxY, summary.maxY());
            }
        }

        Float tracking = headTrackingScores.get(sourcePath);
        NodeFeatures features = new NodeFeatures(
                sourcePath,
                part.getParentSourcePath(),
                resolveLastSegment(part, sourcePath),
                part.getOriginalName(),
                part,
                worldBounds,
                part.cubes != null ? part.cubes.size() : 0,
                descendants,
                // A subtree without any geometry reports 0..0 instead of the infinite empty range.
                Float.isFinite(minY) ? minY : 0.0F,
                Float.isFinite(maxY) ? maxY : 0.0F,
                tracking != null ? tracking : 0.0F,
                part.isSyntheticNode(),
                part.isSyntheticEdge(),
                part.hasGeneratedFallbackSocket()
        );
        out.put(sourcePath, features);
        return new SubtreeSummary(descendants + 1, minY, maxY);
    }

    /**
     * The part's own last segment, else the text after the last '/' of its path; "body/arm"
     * gives "arm" and a path without '/' is returned whole.
     */
    private static String resolveLastSegment(ChimerifyPart part, String sourcePath) {
        String lastSegment = part.getLastSegment();
        if (lastSegment != null && !lastSegment.isEmpty()) {
            return lastSegment;
        }
        int slash = sourcePath.lastIndexOf('/');
        return slash >= 0 ? sourcePath.substring(slash + 1) : sourcePath;
    }

    private record SubtreeSummary(int nodeCount, float minY, float maxY) {
    }

    /**
     * nodesByPath holds every part, roots and descendants, keyed by source path. globalBounds is
     * the union of all valid node bounds, or the unit fallback cube; its minY is the model's
     * bottom.
     */
    public record CanonicalFeatureGraph(
            Map<String, NodeFeatures> nodesByPath,
            RigBounds globalBounds
    ) {
    }

    /**
     * Observations on one part, with Y pointing up (see Y_UP). worldBounds covers the part's own
     * cubes only and is empty (not null) for a part without cubes; subtreeMinY and subtreeMaxY
     * cover the part and all its descendants. parentSourcePath is "" for roots.
     */
    public record NodeFeatures(
            String sourcePath,
            String parentSourcePath,
            String lastSegment,
            String originalName,
            ChimerifyPart part,
            RigBounds worldBounds,
            int cubeCount,
            int descendantCount,
            float subtreeMinY,
            float subtreeMaxY,
            float headTrackingScore,
            boolean syntheticNode,
            boolean syntheticEdge,
            boolean generatedFallbackSocket
    ) {
    }
}
