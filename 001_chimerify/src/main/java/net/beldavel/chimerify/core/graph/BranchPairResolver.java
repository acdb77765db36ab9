package net.beldavel.chimerify.core.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.beldavel.chimerify.core.client.rig.RigBounds;

/**
 * Pairs limb branches that mirror each other across the body's centre line, such as the two arms
 * or the two front legs. Pairs are chosen greedily, best score first, and each branch joins at
 * most one pair.
 */
public final class BranchPairResolver {

    /**
     * Pairs scoring lower are dropped. A humanoid's arm against the opposite leg scores about
     * 0.54: same size and depth, but a different height, reach to the ground and distance from
     * the centre.
     */
    private static final float MIN_PAIR_SCORE = 0.60F;

    /**
     * Branches whose centre lies this close to the body's centre line, such as a tail, belong to
     * neither side and are never paired.
     */
    private static final float CENTER_TOLERANCE = 0.01F;

    /**
     * Never returns null. left and right are the same candidate instances that were passed in,
     * because the caller keys pair scores by identity. left is the branch on the lower-X side of
     * bodyCenterX; in vanilla model space that is the model's own right (right_arm sits at x -5).
     * Branches without a root or valid world bounds are ignored.
     */
    public List<BranchPair> resolve(List<LimbBranchCollector.BranchCandidate> branches, float bodyCenterX) {
        if (branches == null || branches.size() < 2) {
            return Collections.emptyList();
        }

        List<LimbBranchCollector.BranchCandidate> lowerSide = new ArrayList<>();
        List<LimbBranchCollector.BranchCandidate> upperSide = new ArrayList<>();
        // The vertical and front-to-back spread of all usable branches sets the scale the height
        // and depth differences are measured against.
        RigBounds spread = new RigBounds();
        for (LimbBranchCollector.BranchCandidate branch : branches) {
            if (branch == null || branch.root() == null || branch.root().sourcePath() == null
                    || branch.root().worldBounds() == null || !branch.root().worldBounds().isValid()) {
                continue;
            }
            RigBounds bounds = branch.root().worldBounds();
            spread.include(bounds.centerX(), branch.root().subtreeMinY(), bounds.minZ);
            spread.include(bounds.centerX(), branch.root().subtreeMaxY(), bounds.maxZ);
            float offset = bounds.centerX() - bodyCenterX;
            if (offset < -CENTER_TOLERANCE) {
                lowerSide.add(branch);
            } else if (offset > CENTER_TOLERANCE) {
                upperSide.add(branch);
            }
        }
        if (lowerSide.isEmpty() || upperSide.isEmpty()) {
            return Collections.emptyList();
        }

        float spanY = Math.max(1.0e-3F, spread.sizeY());
        float spanZ = Math.max(1.0e-3F, spread.sizeZ());
        List<BranchPair> candidates = new ArrayList<>();
        for (LimbBranchCollector.BranchCandidate left : lowerSide) {
            for (LimbBranchCollector.BranchCandidate right : upperSide) {
                float score = scorePair(left, right, bodyCenterX, spanY, spanZ);
                if (score >= MIN_PAIR_SCORE) {
                    candidates.add(new BranchPair(left, right, score));
                }
            }
        }

        // Ties are broken by path, so the same model always gives the same pairs.
        candidates.sort(Comparator
                .comparingDouble((BranchPair pair) -> -pair.score())
                .thenComparing(pair -> pair.left().root().sourcePath())
                .thenComparing(pair -> pair.right().root().sourcePath()));

        List<BranchPair> out = new ArrayList<>();
        Set<LimbBranchCollector.BranchCandidate> used = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BranchPair pair : candidates) {
            if (used.contains(pair.left()) || used.contains(pair.right())) {
                continue;
            }
            used.add(pair.left());
            used.add(pair.right());
            out.add(pair);
        }
        return out;
    }

    /**
     * Six similarities, each in [0, 1], with weights summing to 1, so the score is in [0, 1]:
     * equal distance from the centre line 0.24, equal attachment height 0.20, equal front-to-back
     * position 0.18, equal size 0.16, equal reach to the ground 0.10, equal subtree 0.12.
     */
    private static float scorePair(
            LimbBranchCollector.BranchCandidate left,
            LimbBranchCollector.BranchCandidate right,
            float bodyCenterX,
            float spanY,
            float spanZ
    ) {
        RigBounds lb = left.root().worldBounds();
        RigBounds rb = right.root().worldBounds();

        float mirror = ratio(Math.abs(lb.centerX() - bodyCenterX), Math.abs(rb.centerX() - bodyCenterX));
        // A height difference of a quarter of the branches' vertical spread scores 0, as does a
        // front-to-back difference of half their depth spread: a front leg never pairs with a
        // hind leg on the other side.
        float height = 1.0F - clamp01(Math.abs(left.attachmentHeightToBody() - right.attachmentHeightToBody()) / (spanY * 0.25F));
        float depth = 1.0F - clamp01(Math.abs(lb.centerZ() - rb.centerZ()) / (spanZ * 0.5F));
        float size = (ratio(lb.sizeX(), rb.sizeX()) + ratio(lb.sizeY(), rb.sizeY()) + ratio(lb.sizeZ(), rb.sizeZ())) / 3.0F;
        float ground = (left.branchTouchesBottom() == right.branchTouchesBottom() ? 0.5F : 0.0F)
                + 0.5F * (1.0F - clamp01(Math.abs(left.bottomOwnership() - right.bottomOwnership())));
        float subtree = 0.5F * ratio(left.root().subtreeMaxY() - left.root().subtreeMinY(),
                right.root().subtreeMaxY() - right.root().subtreeMinY())
                + 0.5F * ratio(left.root().descendantCount() + 1, right.root().descendantCount() + 1);

        return clamp01(0.24F * mirror
                + 0.20F * height
                + 0.18F * depth
                + 0.16F * size
                + 0.10F * ground
                + 0.12F * subtree);
    }

    /**
     * Smaller over larger, so equal values give 1 and 1 against 4 gives 0.25. Both values are
     * floored at 0.001, so two zero-size sides count as equal.
     */
    private static float ratio(float a, float b) {
        float lo = Math.max(0.001F, Math.min(Math.abs(a), Math.abs(b)));
        float hi = Math.max(0.001F, Math.max(Math.abs(a), Math.abs(b)));
        return lo / hi;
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
     * left lies on the lower-X side of the body's centre line and right on the higher; score is
     * in [0, 1].
     */
    public record BranchPair(
            LimbBranchCollector.BranchCandidate left,
            LimbBranchCollector.BranchCandidate right,
            float score
    ) {
    }
}
