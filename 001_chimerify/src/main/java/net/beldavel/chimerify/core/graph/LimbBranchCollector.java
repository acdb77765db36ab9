/*
 * Gathers candidate limb branches from a canonical feature graph once the body and heads are
 * known. collect walks every node and drops the body, the given heads (matched by identity), nodes
 * without geometry, and head or accessory names. It keeps only nodes attached near the body or
 * nodes with no parent. Each survivor becomes a BranchCandidate carrying its height, its lateral
 * offset from the body, how far its subtree reaches down and how close it gets to the model's
 * floor. Nothing is ranked here; the list follows the graph map's iteration order.
 */
package net.beldavel.chimerify.core.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class LimbBranchCollector {

    public List<BranchCandidate> collect(CanonicalFeatureGraphBuilder.CanonicalFeatureGraph graph,
                                         CanonicalFeatureGraphBuilder.NodeFeatures body,
                                         List<CanonicalFeatureGraphBuilder.NodeFeatures> heads) {
        if (graph == null || body == null || body.sourcePath() == null || body.sourcePath().isEmpty()) {
            return Collections.emptyList();
        }

        List<BranchCandidate> out = new ArrayList<>();
        // This is an identity set, so a head is excluded only when it is the very same object
        // found in the graph, not merely an equal one.
        Set<CanonicalFeatureGraphBuilder.NodeFeatures> excludedHeads = Collections.newSetFromMap(new IdentityHashMap<>());
        if (heads != null) {
            for (CanonicalFeatureGraphBuilder.NodeFeatures head : heads) {
                if (head != null) {
                    excludedHeads.add(head);
                }
            }
        }

        float globalMinY = graph.globalBounds().minY;
        float globalSpanY = Math.max(0.001F, graph.globalBounds().sizeY());
        // Without body bounds, the lateral offset is measured from the model's global center
        // instead.
        float bodyCenterX = body.worldBounds() != null ? body.worldBounds().centerX() : graph.globalBounds().centerX();
        // The trailing slash makes the prefix test below match only real descendants, so a sibling
        // path such as body2 does not count as lying under body.
        String bodyPrefix = body.sourcePath() + "/";

        for (Map.Entry<String, CanonicalFeatureGraphBuilder.NodeFeatures> entry : graph.nodesByPath().entrySet()) {
            CanonicalFeatureGraphBuilder.NodeFeatures node = entry.getValue();
            if (node == null || node == body || excludedHeads.contains(node)) {
                continue;
            }
            if (node.worldBounds() == null || !node.worldBounds().isValid()) {
                continue;
            }
            if (node.cubeCount() <= 0 && node.descendantCount() <= 0) {
                continue;
            }

            String combinedName = combinedName(node);
            // Removing "forearm" and "rear" first lets names such as rear_leg or left_forearm
            // through, while any other "ear" still rejects the node.
            if (containsAny(combinedName, "head", "skull", "face", "snout", "muzzle", "jaw", "hat", "overlay",
                "jacket", "sleeve", "pants", "cape", "cloak")
                || combinedName.replace("forearm", "").replace("rear", "").contains("ear")) {
                continue;
            }

            String parentPath = node.parentSourcePath();
            // A node is near the body when it is a direct child, or lies under the body with at
            // most three path segments below it, for example body/leg/upper/foot.
            boolean nearBody = parentPath != null
                && !parentPath.isEmpty()
                && (parentPath.equals(body.sourcePath())
                || parentPath.startsWith(bodyPrefix) && depthFromBody(node.sourcePath(), body.sourcePath()) <= 3);
            boolean topLevelSibling = parentPath == null || parentPath.isEmpty();

            // Only nodes near the body or at top level qualify; synthetic edges only at top level.
            if (!nearBody && !topLevelSibling) {
                continue;
            }
            if (node.syntheticEdge() && !topLevelSibling) {
                continue;
            }

            float attachmentHeight = node.worldBounds().centerY();
            float lateral = Math.abs(node.worldBounds().centerX() - bodyCenterX);
            // Downward extent is how far the subtree reaches below the node's own center; a
            // subtree that stays above that center yields 0.
            float downwardExtent = Math.max(0.0F, attachmentHeight - node.subtreeMinY());
            // With the model spanning 0..2 and the subtree bottoming out at 0.1, the gap is 0.05.
            // The branch then touches the bottom, and ownership is 1 - 0.05/0.22 ≈ 0.77. Gaps of
            // 0.22 or more give 0, and subtrees below the global floor give 1.
            float bottomGapNorm = (node.subtreeMinY() - globalMinY) / globalSpanY;
            boolean touchesBottom = bottomGapNorm <= 0.11F;
            float bottomOwnership = clamp01(1.0F - (bottomGapNorm / 0.22F));

            out.add(new BranchCandidate(
                node,
                touchesBottom,
                bottomOwnership,
                attachmentHeight,
                downwardExtent,
                lateral
            ));
        }

        return out;
    }

    /**
     * Counts path segments below bodyPath: root/body against itself gives 0 and
     * root/body/leg/upper gives 2, and the "/+" split treats repeated slashes as one. Paths that
     * do not start with bodyPath return Integer.MAX_VALUE, which fails any depth limit.
     */
    private static int depthFromBody(String path, String bodyPath) {
        if (path == null || bodyPath == null || path.isEmpty() || bodyPath.isEmpty() || !path.startsWith(bodyPath)) {
            return Integer.MAX_VALUE;
        }
        String suffix = path.substring(bodyPath.length());
        if (suffix.startsWith("/")) {
            suffix = suffix.substring(1);
        }
        if (suffix.isEmpty()) {
            return 0;
        }
        return suffix.split("/+").length;
    }

    private static float clamp01(float value) {
        if (value <= 0.0F) {
            return 0.0F;
        }
        if (value >= 1.0F) {
            return 1.0F;
        }
        return value;
    }

    private static String combinedName(CanonicalFeatureGraphBuilder.NodeFeatures node) {
        StringBuilder sb = new StringBuilder();
        if (node.lastSegment() != null) {
            sb.append(node.lastSegment()).append('|');
        }
        if (node.originalName() != null) {
            sb.append(node.originalName()).append('|');
        }
        if (node.sourcePath() != null) {
            sb.append(node.sourcePath());
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    private static boolean containsAny(String text, String... tokens) {
        if (text == null || text.isEmpty() || tokens == null || tokens.length == 0) {
            return false;
        }
        for (String token : tokens) {
            if (token != null && !token.isEmpty() && text.contains(token)) {
                return true;
            }
        }
        return false;
    }

    public record BranchCandidate(
        CanonicalFeatureGraphBuilder.NodeFeatures root,
        boolean branchTouchesBottom,
        float bottomOwnership,
        float attachmentHeightToBody,
        float branchDownwardExtent,
        float branchLateralExtent
    ) {
    }
}
