/*
 * Picks up to four head nodes from a canonical feature graph, given the body node already chosen.
 * resolve first measures the model's global bounds and the largest node volume. It then scores
 * every other node on geometry, tracking and names through scoreNode, dropping accessory names and
 * keeping scores of 0.30 or above. Candidates are sorted by score and the best one becomes the
 * primary head. Lower ones join only if they pass the name or tracking, height, score and spacing
 * tests; spacing is checked by isDistinctFromSelected. The Result lists the heads primary first
 * and exposes the primary's node and score.
 */
package net.beldavel.chimerify.core.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class HeadResolver {

    /**
     * Caps the total number of heads returned, primary included, so at most three extra heads can
     * be added.
     */
    private static final int MAX_HEADS = 4;

    public Result resolve(CanonicalFeatureGraphBuilder.CanonicalFeatureGraph graph,
                          CanonicalFeatureGraphBuilder.NodeFeatures body) {
        if (graph == null || graph.nodesByPath().isEmpty()) {
            return Result.empty();
        }

        // Height and width are floored at 0.001 so the divisions in scoreNode stay finite for flat
        // or empty bounds; maxVolume starts at the same floor so compactness never divides by
        // zero.
        float modelHeight = Math.max(0.001F, graph.globalBounds().sizeY());
        float modelWidth = Math.max(0.001F, graph.globalBounds().sizeX());
        float centerX = graph.globalBounds().centerX();
        float globalMinY = graph.globalBounds().minY;
        float maxVolume = 0.001F;
        // First pass: find the largest box volume among nodes with valid bounds, which scoreNode
        // uses as the reference for compactness.
        for (CanonicalFeatureGraphBuilder.NodeFeatures node : graph.nodesByPath().values()) {
            if (node == null || node.worldBounds() == null || !node.worldBounds().isValid()) {
                continue;
            }
            float volume = Math.max(0.0F, node.worldBounds().sizeX())
                * Math.max(0.0F, node.worldBounds().sizeY())
                * Math.max(0.0F, node.worldBounds().sizeZ());
            maxVolume = Math.max(maxVolume, volume);
        }

        List<HeadCandidate> candidates = new ArrayList<>();
        for (CanonicalFeatureGraphBuilder.NodeFeatures node : graph.nodesByPath().values()) {
            if (node == null || node == body) {
                continue;
            }
            if (node.worldBounds() == null || !node.worldBounds().isValid()) {
                continue;
            }
            // A node with neither cubes nor descendants has no geometry that could form a head.
            if (node.cubeCount() <= 0 && node.descendantCount() <= 0) {
                continue;
            }

            // The name checks below are plain substring matches on the lowercased segment,
            // original name and path joined together, so a token also matches inside longer words.
            String combinedName = combinedName(node);

            // Reject accessory/overlay names.
            if (containsAny(combinedName, "hat", "overlay", "jacket", "sleeve", "pants", "cape", "cloak", "ear")) {
                continue;
            }

            float score = scoreNode(node, body, modelHeight, modelWidth, centerX, globalMinY, maxVolume, combinedName);
            // The threshold applies to the raw score, which can exceed 1 after the name bonus or
            // drop below 0; only the stored score is clamped to 0..1.
            if (score >= 0.30F) {
                candidates.add(new HeadCandidate(node, clamp01(score)));
            }
        }

        if (candidates.isEmpty()) {
            return Result.empty();
        }

        // Highest score comes first, and ties fall back to ascending source path, so the primary
        // head is the same for equal scores regardless of map iteration order.
        candidates.sort(Comparator
            .comparingDouble((HeadCandidate candidate) -> -candidate.score())
            .thenComparing(candidate -> candidate.node().sourcePath()));

        HeadCandidate primary = candidates.get(0);
        List<HeadCandidate> selected = new ArrayList<>();
        selected.add(primary);

        for (int i = 1; i < candidates.size() && selected.size() < MAX_HEADS; i++) {
            HeadCandidate candidate = candidates.get(i);
            if (candidate == null || candidate.node() == null || candidate.node().worldBounds() == null) {
                continue;
            }

            String name = combinedName(candidate.node());
            boolean headLike = containsAny(name, "head", "skull", "face", "snout", "muzzle", "jaw");
            // For example, a primary at 0.90 needs 0.522 or more, while a primary at 0.50 leaves
            // the 0.34 floor in force.
            boolean scoreClose = candidate.score() >= Math.max(0.34F, primary.score() * 0.58F);
            // Extra heads must have their center in the top 55% of the model height and within 36%
            // of the model height of the primary's center.
            boolean nearTopBand = candidate.node().worldBounds().centerY()
                >= (graph.globalBounds().minY + modelHeight * 0.45F);
            boolean nearPrimaryHeight = Math.abs(candidate.node().worldBounds().centerY()
                - primary.node().worldBounds().centerY()) <= modelHeight * 0.36F;
            boolean distinct = isDistinctFromSelected(candidate, selected, modelWidth, modelHeight);
            boolean trackingLike = candidate.node().headTrackingScore() >= 0.22F;

            // Extra heads must be head-like, distinct, high enough and close to the primary in height and score.
            if ((headLike || trackingLike)
                && distinct
                && nearPrimaryHeight
                && nearTopBand
                && scoreClose) {
                selected.add(candidate);
            }
        }

        // The unmodifiable list holds the primary first, then the extras in descending score
        // order.
        return new Result(Collections.unmodifiableList(selected));
    }

    /**
     * Combines five weighted cues whose weights sum to 1.00, then applies name and height
     * adjustments. With tracking 0.5, normalized height 0.8, a centered node, compactness 0.9 and
     * a body-connected parent, the base is 0.22 + 0.176 + 0.12 + 0.099 + 0.11 = 0.725, and a
     * head-like name lifts it to 0.965.
     */
    private float scoreNode(CanonicalFeatureGraphBuilder.NodeFeatures node,
                            CanonicalFeatureGraphBuilder.NodeFeatures body,
                            float modelHeight,
                            float modelWidth,
                            float centerX,
                            float globalMinY,
                            float maxVolume,
                            String combinedName) {
        float yNorm = clamp01((node.worldBounds().centerY() - globalMinY) / (modelHeight + 0.001F));
        float upperBias = yNorm;
        // centerBias is 1 at the model's center X and falls to 0 at half the model width away or
        // farther.
        float centerBias = 1.0F - clamp01(Math.abs(node.worldBounds().centerX() - centerX) / (modelWidth * 0.5F + 0.001F));

        float volume = Math.max(0.0F, node.worldBounds().sizeX())
            * Math.max(0.0F, node.worldBounds().sizeY())
            * Math.max(0.0F, node.worldBounds().sizeZ());
        // Smaller boxes score higher: the largest node gets 0, and a node with a tenth of that
        // volume gets 0.9.
        float compactness = 1.0F - clamp01(volume / maxVolume);

        float connectivity = 0.0F;
        // Connectivity is a string prefix test, so any parent whose path begins with the body's
        // path counts, not only the body itself.
        if (node.parentSourcePath() != null && body != null && body.sourcePath() != null
            && node.parentSourcePath().startsWith(body.sourcePath())) {
            connectivity = 1.0F;
        }

        float tracking = clamp01(node.headTrackingScore());

        float score = 0.44F * tracking
            + 0.22F * upperBias
            + 0.12F * centerBias
            + 0.11F * compactness
            + 0.11F * connectivity;

        if (containsAny(combinedName, "head", "skull", "face", "snout", "muzzle", "jaw")) {
            score += 0.24F;
        }
        if (containsAny(combinedName, "leg", "foot", "tail", "arm", "limb", "wing")) {
            score -= 0.15F;
        }
        // Because upperBias equals yNorm, this penalty hits any node whose center lies below 42%
        // of the model height.
        if (upperBias < 0.42F || yNorm < 0.40F) {
            score -= 0.20F;
        }
        if (node.syntheticEdge() || node.syntheticNode()) {
            score -= 0.10F;
        }

        return score;
    }

    /**
     * A candidate is rejected when it is a direct child of an already selected head, or when it is
     * both horizontally and vertically near one. With width 1.0 and height 2.0, a candidate within 0.12 in XZ and 0.04 in Y is
     * treated as the same head.
     */
    private boolean isDistinctFromSelected(HeadCandidate candidate,
                                           List<HeadCandidate> selected,
                                           float modelWidth,
                                           float modelHeight) {
        if (candidate == null || candidate.node() == null || candidate.node().worldBounds() == null) {
            return false;
        }

        // The floors stop small models from shrinking the spacing: a width of 0.5 gives 0.06,
        // which is raised to 0.08.
        float minDistance = Math.max(0.08F, modelWidth * 0.12F);
        float minHeightGap = Math.max(0.04F, modelHeight * 0.02F);

        for (HeadCandidate existing : selected) {
            if (existing == null || existing.node() == null || existing.node().worldBounds() == null) {
                continue;
            }
            // A candidate whose parent is an already selected head is rejected whatever its
            // position.
            if (candidate.node().parentSourcePath() != null
                && candidate.node().parentSourcePath().equals(existing.node().sourcePath())) {
                return false;
            }

            float dx = candidate.node().worldBounds().centerX() - existing.node().worldBounds().centerX();
            float dy = candidate.node().worldBounds().centerY() - existing.node().worldBounds().centerY();
            float dz = candidate.node().worldBounds().centerZ() - existing.node().worldBounds().centerZ();
            float planar = (float) Math.sqrt(dx * dx + dz * dz);
            if (planar < minDistance && Math.abs(dy) < minHeightGap) {
                return false;
            }
        }

        return true;
    }

    /**
     * Joins the last segment, original name and source path with '|' and skips null parts.
     * Lowercasing uses Locale.ROOT so token checks ignore case whatever the default locale.
     */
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

    private static float clamp01(float value) {
        if (value <= 0.0F) {
            return 0.0F;
        }
        if (value >= 1.0F) {
            return 1.0F;
        }
        return value;
    }

    public record HeadCandidate(CanonicalFeatureGraphBuilder.NodeFeatures node, float score) {
    }

    public record Result(List<HeadCandidate> heads) {
        /**
         * An empty result reports a null head and a score of 0 through the accessors below.
         */
        public static Result empty() {
            return new Result(Collections.emptyList());
        }

        public CanonicalFeatureGraphBuilder.NodeFeatures head() {
            return heads == null || heads.isEmpty() ? null : heads.get(0).node();
        }

        public float score() {
            return heads == null || heads.isEmpty() ? 0.0F : heads.get(0).score();
        }
    }
}
