package net.beldavel.chimerify.core.graph;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beldavel.chimerify.core.client.rig.RigBounds;
import net.beldavel.chimerify.core.data.ChimerifyPart;

/**
 * Picks the node that is the body's hub: the trunk the head and limbs hang from. Every node with
 * cubes and valid world bounds is scored; the best raw score wins and ties go to the smaller
 * source path, so the choice does not depend on map order.
 */
public final class BodyHubResolver {

    /**
     * Never returns null. A null or empty graph, or one where no node has cubes and valid world
     * bounds, gives Result(null, 0). The body is always an instance from graph.nodesByPath.
     */
    public Result resolve(CanonicalFeatureGraphBuilder.CanonicalFeatureGraph graph) {
        if (graph == null || graph.nodesByPath() == null || graph.nodesByPath().isEmpty()) {
            return new Result(null, 0.0F);
        }

        // The 0.001 floors keep the normalising divisions finite for flat or zero-width models.
        float modelHeight = Math.max(0.001F, graph.globalBounds().sizeY());
        float modelWidth = Math.max(0.001F, graph.globalBounds().sizeX());
        float centerX = graph.globalBounds().centerX();
        float globalMinY = graph.globalBounds().minY;
        float maxVolume = 0.001F;
        for (CanonicalFeatureGraphBuilder.NodeFeatures node : graph.nodesByPath().values()) {
            if (isCandidate(node)) {
                maxVolume = Math.max(maxVolume, volume(node));
            }
        }

        // Parts closer than this still touch: only float slack, since a model's parts meet face
        // to face.
        float touchSlack = 0.001F * Math.max(modelHeight, modelWidth);

        CanonicalFeatureGraphBuilder.NodeFeatures best = null;
        float bestScore = 0.0F;
        for (CanonicalFeatureGraphBuilder.NodeFeatures node : graph.nodesByPath().values()) {
            if (!isCandidate(node)) {
                continue;
            }
            int links = Math.max(node.descendantCount(), countTouching(node, graph.nodesByPath(), touchSlack));
            float score = scoreNode(node, links, graph.nodesByPath(), modelHeight, modelWidth, centerX, globalMinY, maxVolume);
            if (best == null
                    || score > bestScore
                    || (score == bestScore && node.sourcePath().compareTo(best.sourcePath()) < 0)) {
                best = node;
                bestScore = score;
            }
        }

        if (best == null) {
            return new Result(null, 0.0F);
        }
        // Ranking uses the raw score, so an integration body hint still decides between two nodes
        // that would both clamp to 1. Only the reported score is clamped.
        return new Result(best, clamp01(bestScore));
    }

    /**
     * Only parts with geometry of their own can be the body: the resolvers after this one read
     * the body's world bounds for its centre.
     */
    private static boolean isCandidate(CanonicalFeatureGraphBuilder.NodeFeatures node) {
        return node != null
                && node.sourcePath() != null
                && node.cubeCount() > 0
                && node.worldBounds() != null
                && node.worldBounds().isValid();
    }

    /**
     * The parts whose boxes touch or overlap node's box. A vanilla model such as the zombie or the
     * pig keeps no root, so every part is a root of its own with no descendants; its torso is
     * then found as the part the head, arms and legs all meet.
     */
    private static int countTouching(
            CanonicalFeatureGraphBuilder.NodeFeatures node,
            Map<String, CanonicalFeatureGraphBuilder.NodeFeatures> nodesByPath,
            float slack
    ) {
        RigBounds a = node.worldBounds();
        int count = 0;
        for (CanonicalFeatureGraphBuilder.NodeFeatures other : nodesByPath.values()) {
            if (other == node || !isCandidate(other)) {
                continue;
            }
            RigBounds b = other.worldBounds();
            if (a.minX <= b.maxX + slack && b.minX <= a.maxX + slack
                    && a.minY <= b.maxY + slack && b.minY <= a.maxY + slack
                    && a.minZ <= b.maxZ + slack && b.minZ <= a.maxZ + slack) {
                count++;
            }
        }
        return count;
    }

    /**
     * The geometric weights sum to 1.0, as in the part classifier's body score: volume 0.36,
     * centred on X 0.20, mid height 0.14, hub links 0.18, shallow depth 0.12. links is the
     * larger of the node's descendants and the parts it touches. Names and hints then add or
     * subtract, so the raw score runs from about -2.3 to 2.3.
     */
    private static float scoreNode(
            CanonicalFeatureGraphBuilder.NodeFeatures node,
            int links,
            Map<String, CanonicalFeatureGraphBuilder.NodeFeatures> nodesByPath,
            float modelHeight,
            float modelWidth,
            float centerX,
            float globalMinY,
            float maxVolume
    ) {
        float volumeNorm = clamp01(volume(node) / maxVolume);
        // 1 on the model's centre line, 0 at half the model width away or more.
        float centerBias = 1.0F - clamp01(Math.abs(node.worldBounds().centerX() - centerX) / (modelWidth * 0.5F + 0.001F));
        // 1 at half height, 0 at the top or bottom edge.
        float yNorm = clamp01((node.worldBounds().centerY() - globalMinY) / modelHeight);
        float midHeight = 1.0F - clamp01(Math.abs(yNorm - 0.5F) * 2.0F);
        // Saturates at six links: a trunk carrying a head and four legs is a full hub.
        float hub = clamp01(links / 6.0F);
        // Roots 1, their children 0.5, deeper nodes 0.
        int depth = depthOf(node, nodesByPath);
        float shallow = depth == 0 ? 1.0F : depth == 1 ? 0.5F : 0.0F;

        float score = 0.36F * volumeNorm
                + 0.20F * centerBias
                + 0.14F * midHeight
                + 0.18F * hub
                + 0.12F * shallow;

        // Own names only: the source path of a child of "body" contains "body" too, and would
        // lift every limb hanging from it.
        String name = ownName(node);
        if (containsAny(name, "body", "torso", "chest", "trunk", "abdomen", "pelvis", "thorax")) {
            score += 0.45F;
        }
        if (containsAny(name, "head", "skull", "face", "snout", "muzzle", "jaw")) {
            score -= 0.40F;
        }
        if (containsAny(name, "leg", "foot", "hoof", "paw", "arm", "hand", "tail", "wing", "claw")) {
            score -= 0.30F;
        }
        // Overlay layers such as a player's jacket wrap the real part and are slightly larger,
        // so without this they would win on volume.
        if (containsAny(name, "hat", "overlay", "jacket", "sleeve", "pants", "cape", "cloak")) {
            score -= 0.45F;
        }

        ChimerifyPart part = node.part();
        if (hasBodyHint(part)) {
            score += 0.80F;
        } else if (hasOtherSlotHint(part)) {
            score -= 0.60F;
        }
        score -= 0.40F * clamp01(node.headTrackingScore());
        if (node.syntheticNode()) {
            score -= 0.10F;
        }
        return score;
    }

    /**
     * Integration profiles mark the body by category and by feature flag; either one counts.
     */
    private static boolean hasBodyHint(ChimerifyPart part) {
        if (part == null) {
            return false;
        }
        if (part.getPartCategory() == ChimerifyPart.PartCategory.BODY) {
            return true;
        }
        List<String> flags = part.getFeatureFlags();
        return flags != null
                && (flags.contains("integration_override_body_hint")
                || flags.contains("integration_override_forced_slot:body"));
    }

    /**
     * A part an integration profile has already put in another slot, head or limb, is not the
     * body.
     */
    private static boolean hasOtherSlotHint(ChimerifyPart part) {
        if (part == null) {
            return false;
        }
        if (part.getPartCategory() == ChimerifyPart.PartCategory.HEAD
                || part.getPartCategory() == ChimerifyPart.PartCategory.LIMB) {
            return true;
        }
        List<String> flags = part.getFeatureFlags();
        if (flags == null) {
            return false;
        }
        for (String flag : flags) {
            if (flag != null
                    && (flag.equals("integration_override_head_hint")
                    || flag.startsWith("integration_override_forced_slot:"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts parent links through the graph, so a node whose parent is not listed counts as a
     * root. The bound stops a malformed parent chain from looping.
     */
    private static int depthOf(
            CanonicalFeatureGraphBuilder.NodeFeatures node,
            Map<String, CanonicalFeatureGraphBuilder.NodeFeatures> nodesByPath
    ) {
        int depth = 0;
        CanonicalFeatureGraphBuilder.NodeFeatures current = node;
        while (depth < 8 && current != null
                && current.parentSourcePath() != null
                && !current.parentSourcePath().isEmpty()) {
            current = nodesByPath.get(current.parentSourcePath());
            if (current == null) {
                break;
            }
            depth++;
        }
        return depth;
    }

    /**
     * Flat parts still get a small positive volume, so they rank below any solid part.
     */
    private static float volume(CanonicalFeatureGraphBuilder.NodeFeatures node) {
        return Math.max(0.001F, node.worldBounds().sizeX())
                * Math.max(0.001F, node.worldBounds().sizeY())
                * Math.max(0.001F, node.worldBounds().sizeZ());
    }

    private static String ownName(CanonicalFeatureGraphBuilder.NodeFeatures node) {
        StringBuilder sb = new StringBuilder();
        if (node.lastSegment() != null) {
            sb.append(node.lastSegment()).append('|');
        }
        if (node.originalName() != null) {
            sb.append(node.originalName());
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    private static boolean containsAny(String text, String... tokens) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (String token : tokens) {
            if (text.contains(token)) {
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

    /**
     * body is null only when no node qualified; score is in [0, 1].
     */
    public record Result(CanonicalFeatureGraphBuilder.NodeFeatures body, float score) {
    }
}
