/*
 * Assigns canonical BODY, HEAD, LEG and LIMB slots to the parts of a feature graph and records why
 * in a resolution report. It first clears every part's canonical fields, then asks the body-hub
 * resolver for a body and the head resolver for heads. If the body has world bounds, it collects
 * limb branches, pairs them around the body's centre X, scores each branch as a leg, and makes
 * every other usable branch a limb. Choices are collected per slot in an EnumMap and only written
 * onto the parts at the end by applyAssignments, which also fills the report.
 */
package net.beldavel.chimerify.core.classification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.api.chimera.IdentityMode;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.graph.BodyHubResolver;
import net.beldavel.chimerify.core.graph.BranchPairResolver;
import net.beldavel.chimerify.core.graph.CanonicalFeatureGraphBuilder;
import net.beldavel.chimerify.core.graph.HeadResolver;
import net.beldavel.chimerify.core.graph.LimbBranchCollector;

public final class CanonicalSlotResolver {

    /**
     * One instance of each graph resolver is created with this object and reused on every call to
     * resolveAndApply.
     */
    private final BodyHubResolver bodyHubResolver = new BodyHubResolver();
    private final HeadResolver headResolver = new HeadResolver();
    private final LimbBranchCollector limbBranchCollector = new LimbBranchCollector();
    private final BranchPairResolver branchPairResolver = new BranchPairResolver();

    /**
     * Mutates the parts reachable from the graph and returns the report together with the slot map
     * it built. A null or empty graph returns an empty report and an empty map without touching
     * any part.
     */
    public Result resolveAndApply(CanonicalFeatureGraphBuilder.CanonicalFeatureGraph graph) {
        CanonicalResolutionReport report = new CanonicalResolutionReport();

        if (graph == null || graph.nodesByPath().isEmpty()) {
            return new Result(report, new EnumMap<>(CanonicalPartSlot.class));
        }

        for (CanonicalFeatureGraphBuilder.NodeFeatures node : graph.nodesByPath().values()) {
            if (node == null || node.part() == null) {
                continue;
            }
            // Reset first so a part that wins no slot on this run keeps no stale slot from an
            // earlier run. Its identity mode falls back to STRUCTURAL_FALLBACK or CHILD_PATH,
            // depending on isStructuralPath.
            node.part().setCanonicalSlot(null);
            node.part().setCanonicalIndex(1);
            node.part().setCanonicalConfidence(0f);
            node.part().setIdentityMode(node.part().isStructuralPath()
                    ? IdentityMode.STRUCTURAL_FALLBACK
                    : IdentityMode.CHILD_PATH);
        }

        // EnumMap iterates in slot declaration order, and each list keeps insertion order, which
        // is also index order within the slot.
        Map<CanonicalPartSlot, List<Assignment>> assignments = new EnumMap<>(CanonicalPartSlot.class);

        // The body may be null; then no BODY is assigned, and the leg/limb step below is skipped
        // because it needs body bounds.
        BodyHubResolver.Result body = bodyHubResolver.resolve(graph);
        if (body.body() != null) {
            assign(assignments, CanonicalPartSlot.BODY, body.body(), 1, body.score(), "body-hub");
            report.setSelectedBodyPath(body.body().sourcePath());
            report.setSelectedBodyScore(body.score());
            report.addReason(body.body().sourcePath(), "Body hub score " + fmt(body.score()));
        }

        HeadResolver.Result head = headResolver.resolve(graph, body.body());
        // The body is removed from the head list by reference, so one node cannot hold both BODY
        // and HEAD.
        List<CanonicalFeatureGraphBuilder.NodeFeatures> resolvedHeads = extractResolvedHeads(head, body.body());

        if (!resolvedHeads.isEmpty()) {
            // Heads are numbered 1..n in the order the head resolver returned them; only the first
            // is recorded as the selected head.
            for (int i = 0; i < resolvedHeads.size(); i++) {
                CanonicalFeatureGraphBuilder.NodeFeatures headNode = resolvedHeads.get(i);
                float score = resolveHeadScore(head, headNode);
                assign(assignments, CanonicalPartSlot.HEAD, headNode, i + 1, score, "head-resolver");
                if (i == 0) {
                    report.setSelectedHeadPath(headNode.sourcePath());
                    report.setSelectedHeadScore(score);
                }
                report.addReason(headNode.sourcePath(), "Head resolver score " + fmt(score) + " index=" + (i + 1));
            }
        }

        // Leg and limb resolution needs the body's world bounds: pairing uses its centre X and leg
        // scoring uses its centre Y.
        if (body.body() != null && body.body().worldBounds() != null) {
            List<LimbBranchCollector.BranchCandidate> branches =
                    limbBranchCollector.collect(graph, body.body(), resolvedHeads);

            for (LimbBranchCollector.BranchCandidate branch : branches) {
                if (branch == null || branch.root() == null) {
                    continue;
                }
                report.addLimbBranch(branch.root().sourcePath());
            }

            List<BranchPairResolver.BranchPair> pairs =
                    branchPairResolver.resolve(branches, body.body().worldBounds().centerX());

            for (BranchPairResolver.BranchPair pair : pairs) {
                report.addSymmetricPair(pair.left().root().sourcePath(), pair.right().root().sourcePath(), pair.score());
            }

            // A branch that appears in no pair is looked up with a default of 0.
            Map<LimbBranchCollector.BranchCandidate, Float> pairScores = buildPairScores(pairs);

            float globalMinY = graph.globalBounds().minY;
            float globalMaxY = graph.globalBounds().maxY;
            // Floored at 1e-3 so a flat model cannot cause division by zero in the normalisations
            // below.
            float modelHeight = Math.max(1.0e-3f, graph.globalBounds().sizeY());
            float modelWidth = Math.max(1.0e-3f, graph.globalBounds().sizeX());
            float bodyCenterY = body.body().worldBounds().centerY();
            // Decides which Y extreme counts as the ground for every bottom-gap computation that
            // follows.
            boolean bottomIsMaxY = inferBottomIsMaxY(graph, body.body(), resolvedHeads);

            // Every usable branch is scored as a leg and sorted by leg score descending, with
            // source path breaking ties so the order is deterministic.
            List<BranchCandidateScore> scoredBranches = branches.stream()
                    .filter(this::isUsableBranch)
                    .map(candidate -> scoreLegBranch(
                            candidate,
                            pairScores.getOrDefault(candidate, 0f),
                            bottomIsMaxY,
                            globalMinY,
                            globalMaxY,
                            modelHeight,
                            modelWidth,
                            bodyCenterY))
                    .sorted(Comparator
                            .comparingDouble((BranchCandidateScore score) -> -score.legScore())
                            .thenComparing(score -> score.branch().root().sourcePath()))
                    .collect(Collectors.toCollection(ArrayList::new));

            // Accepted legs are re-sorted by closeness to the bottom edge, then by stronger pair
            // score, then by path. This order sets the LEG indices.
            List<LimbBranchCollector.BranchCandidate> legCandidates = scoredBranches.stream()
                    .filter(score -> isLegCandidate(score, bottomIsMaxY, globalMinY, globalMaxY, modelHeight))
                    .map(BranchCandidateScore::branch)
                    .sorted(Comparator
                            .comparingDouble((LimbBranchCollector.BranchCandidate candidate) ->
                                    branchBottomGapNorm(candidate, bottomIsMaxY, globalMinY, globalMaxY, modelHeight))
                            .thenComparing(candidate -> -pairScores.getOrDefault(candidate, 0f))
                            .thenComparing(candidate -> candidate.root().sourcePath()))
                    .collect(Collectors.toCollection(ArrayList::new));

            // Fallback when no branch qualifies: take non-head-like branches whose bottom lies
            // within 0.42 of the model height from the bottom edge, nearest first. At most two are
            // taken; for example, 5 scored branches give a limit of 2, and 1 branch gives 1.
            if (legCandidates.isEmpty()) {
                legCandidates = scoredBranches.stream()
                        .filter(score -> !isHeadLikeBranch(score.branch()))
                        .filter(score -> branchBottomGapNorm(score.branch(), bottomIsMaxY, globalMinY, globalMaxY, modelHeight) <= 0.42f)
                        .sorted(Comparator
                                .comparingDouble((BranchCandidateScore score) ->
                                        branchBottomGapNorm(score.branch(), bottomIsMaxY, globalMinY, globalMaxY, modelHeight))
                                .thenComparing(score -> -score.legScore())
                                .thenComparing(score -> score.branch().root().sourcePath()))
                        .limit(Math.min(2, Math.max(1, scoredBranches.size())))
                        .map(BranchCandidateScore::branch)
                        .collect(Collectors.toCollection(ArrayList::new));
            }

            // An effectively final copy is needed for the lambda, because legCandidates may have
            // been reassigned above.
            final List<LimbBranchCollector.BranchCandidate> finalLegCandidates = legCandidates;
            // Every usable branch not chosen as a leg becomes a limb, widest lateral extent first;
            // this order sets the LIMB indices.
            List<LimbBranchCollector.BranchCandidate> remaining = branches.stream()
                    .filter(this::isUsableBranch)
                    .filter(candidate -> !finalLegCandidates.contains(candidate))
                    .sorted(Comparator
                            .comparingDouble((LimbBranchCollector.BranchCandidate candidate) -> -candidate.branchLateralExtent())
                            .thenComparing(candidate -> candidate.root().sourcePath()))
                    .collect(Collectors.toCollection(ArrayList::new));

            int legIndex = 1;
            for (LimbBranchCollector.BranchCandidate leg : legCandidates) {
                float pairScore = pairScores.getOrDefault(leg, 0f);
                // Leg confidence starts at 0.44 and uses the branch's own bottomOwnership, not the
                // one computed in scoreLegBranch. Example: ownership 0.5, touching bottom, pair
                // 0.6 gives 0.44+0.14+0.12+0.096 = 0.796.
                float confidence = clamp01(0.44f
                        + leg.bottomOwnership() * 0.28f
                        + (leg.branchTouchesBottom() ? 0.12f : 0f)
                        + pairScore * 0.16f);
                assign(assignments, CanonicalPartSlot.LEG, leg.root(), legIndex++, confidence, "branch-leg");
            }

            int limbIndex = 1;
            for (LimbBranchCollector.BranchCandidate limb : remaining) {
                // Lateral extent adds at most 0.30, reached at extent 3.75. Touching the bottom
                // lowers a limb's confidence. Example: extent 2, not touching gives 0.36+0.16+0.12
                // = 0.64.
                float confidence = clamp01(0.36f
                        + Math.min(0.30f, limb.branchLateralExtent() * 0.08f)
                        + (limb.branchTouchesBottom() ? -0.06f : 0.12f));
                assign(assignments, CanonicalPartSlot.LIMB, limb.root(), limbIndex++, confidence, "non-bottom-branch-limb");
            }
        }

        // Parts are only written after every slot has been decided; model confidence is the mean
        // over all assignments.
        applyAssignments(assignments, report);
        report.setModelConfidence(computeModelConfidence(assignments));
        return new Result(report, assignments);
    }

    /**
     * A branch is usable only if its root has a part, since applyAssignments writes the slot onto
     * that part.
     */
    private boolean isUsableBranch(LimbBranchCollector.BranchCandidate branch) {
        return branch != null && branch.root() != null && branch.root().part() != null;
    }

    /**
     * Keeps the head resolver's order and skips null candidates and the body node, compared by
     * reference.
     */
    private List<CanonicalFeatureGraphBuilder.NodeFeatures> extractResolvedHeads(
            HeadResolver.Result result,
            CanonicalFeatureGraphBuilder.NodeFeatures body
    ) {
        if (result == null || result.heads() == null || result.heads().isEmpty()) {
            return Collections.emptyList();
        }

        List<CanonicalFeatureGraphBuilder.NodeFeatures> out = new ArrayList<>();
        for (HeadResolver.HeadCandidate candidate : result.heads()) {
            if (candidate == null || candidate.node() == null) {
                continue;
            }
            if (candidate.node() == body) {
                continue;
            }
            out.add(candidate.node());
        }
        return out;
    }

    /**
     * Finds the node's candidate by reference and returns its score clamped to [0, 1]; a node not
     * in the result scores 0.
     */
    private float resolveHeadScore(
            HeadResolver.Result result,
            CanonicalFeatureGraphBuilder.NodeFeatures node
    ) {
        if (result == null || node == null || result.heads() == null) {
            return 0f;
        }
        for (HeadResolver.HeadCandidate candidate : result.heads()) {
            if (candidate != null && candidate.node() == node) {
                return clamp01(candidate.score());
            }
        }
        return 0f;
    }

    /**
     * Head-like branches are always rejected; any one of four conditions then accepts. Example:
     * leg score 0.45 at gap 0.20 passes through nearBottom. At gap 0.30 with nearBottomScore 0.5
     * it fails unless the leg score reaches 0.52 or the pair condition holds.
     */
    private boolean isLegCandidate(
            BranchCandidateScore score,
            boolean bottomIsMaxY,
            float globalMinY,
            float globalMaxY,
            float modelHeight
    ) {
        if (score == null || score.branch() == null || score.branch().root() == null) {
            return false;
        }

        LimbBranchCollector.BranchCandidate branch = score.branch();
        if (isHeadLikeBranch(branch)) {
            return false;
        }

        float bottomGapNorm = branchBottomGapNorm(branch, bottomIsMaxY, globalMinY, globalMaxY, modelHeight);
        boolean nearBottom = bottomGapNorm <= 0.28f;
        boolean strongBottom = bottomGapNorm <= 0.15f || score.nearBottomScore() >= 0.68f;
        boolean strongPair = score.pairScore() >= 0.46f && score.nearBottomScore() >= 0.40f;

        return score.legScore() >= 0.52f
                || (strongBottom && score.legScore() >= 0.44f)
                || (nearBottom && score.legScore() >= 0.42f)
                || strongPair;
    }

    /**
     * Weighted blend of seven normalised cues whose weights sum to 1.08, adjusted by bonuses and
     * penalties, then clamped to [0, 1]. nearBottom falls linearly to 0 at a gap of 0.32, and
     * bottomOwnership at 0.20; a gap of 0.08 gives 0.75 and 0.6.
     */
    private BranchCandidateScore scoreLegBranch(
            LimbBranchCollector.BranchCandidate branch,
            float pairScore,
            boolean bottomIsMaxY,
            float globalMinY,
            float globalMaxY,
            float modelHeight,
            float modelWidth,
            float bodyCenterY
    ) {
        float bottomGapNorm = branchBottomGapNorm(branch, bottomIsMaxY, globalMinY, globalMaxY, modelHeight);
        float nearBottom = clamp01(1f - (bottomGapNorm / 0.32f));
        float bottomOwnership = clamp01(1f - (bottomGapNorm / 0.20f));

        float branchBottomY = bottomIsMaxY ? branch.root().subtreeMaxY() : branch.root().subtreeMinY();
        // Measures how far the subtree's bottom extends past its attachment height in the bottom
        // direction; extending the other way counts as 0. It is normalised by 66% of the model
        // height.
        float downwardTowardBottom = bottomIsMaxY
                ? Math.max(0f, branchBottomY - branch.attachmentHeightToBody())
                : Math.max(0f, branch.attachmentHeightToBody() - branchBottomY);
        float downwardNorm = clamp01(downwardTowardBottom / (modelHeight * 0.66f + 1.0e-3f));

        // Measures how far the attachment sits from the body centre toward the bottom, normalised
        // by 82% of the height; attaching on the other side of the centre gives 0.
        float attachmentTowardBottom = bottomIsMaxY
                ? clamp01((branch.attachmentHeightToBody() - bodyCenterY) / (modelHeight * 0.82f + 1.0e-3f))
                : clamp01((bodyCenterY - branch.attachmentHeightToBody()) / (modelHeight * 0.82f + 1.0e-3f));

        float lateralNorm = clamp01(branch.branchLateralExtent() / (modelWidth * 0.50f + 1.0e-3f));
        // Binary flag: a branch counts as touching the bottom when its gap is at most 7% of the
        // model height.
        float touchesBottom = bottomGapNorm <= 0.07f ? 1f : 0f;

        float legScore = 0.34f * nearBottom
                + 0.20f * bottomOwnership
                + 0.17f * downwardNorm
                + 0.13f * pairScore
                + 0.10f * attachmentTowardBottom
                + 0.06f * lateralNorm
                + 0.08f * touchesBottom;

        // Thin, unpaired branches are penalised, strongly paired ones get a small boost, and
        // head-tracking or head-like roots are pushed down. The -0.50 for head-like branches
        // usually drives the score to 0 after clamping.
        if (lateralNorm < 0.12f && pairScore < 0.20f) {
            legScore -= 0.16f;
        }
        if (pairScore > 0.50f) {
            legScore += 0.04f;
        }
        if (branch.root().headTrackingScore() > 0.28f) {
            legScore -= 0.12f;
        }
        if (isHeadLikeBranch(branch)) {
            legScore -= 0.50f;
        }

        // The stored nearBottom value is what isLegCandidate reads as nearBottomScore.
        return new BranchCandidateScore(branch, clamp01(legScore), pairScore, nearBottom);
    }

    /**
     * Keyed by reference identity, so lookups only match the same candidate objects. A branch
     * appearing in several pairs keeps its highest clamped pair score.
     */
    private Map<LimbBranchCollector.BranchCandidate, Float> buildPairScores(List<BranchPairResolver.BranchPair> pairs) {
        Map<LimbBranchCollector.BranchCandidate, Float> out = new IdentityHashMap<>();
        if (pairs == null || pairs.isEmpty()) {
            return out;
        }

        for (BranchPairResolver.BranchPair pair : pairs) {
            if (pair == null) {
                continue;
            }
            if (pair.left() != null) {
                out.merge(pair.left(), clamp01(pair.score()), Math::max);
            }
            if (pair.right() != null) {
                out.merge(pair.right(), clamp01(pair.score()), Math::max);
            }
        }
        return out;
    }

    /**
     * Distance from the branch subtree's bottom extreme to the model's bottom edge, as a fraction
     * of model height clamped to [0, 1]; a missing branch or root gives 1. Example: height 2, minY
     * 0 as bottom, subtreeMinY 0.3 gives about 0.15.
     */
    private float branchBottomGapNorm(
            LimbBranchCollector.BranchCandidate branch,
            boolean bottomIsMaxY,
            float globalMinY,
            float globalMaxY,
            float modelHeight
    ) {
        if (branch == null || branch.root() == null) {
            return 1f;
        }
        float bottomEdge = bottomIsMaxY ? globalMaxY : globalMinY;
        float branchBottomY = bottomIsMaxY ? branch.root().subtreeMaxY() : branch.root().subtreeMinY();
        return clamp01(Math.abs(bottomEdge - branchBottomY) / (modelHeight + 1.0e-3f));
    }

    /**
     * The bottom is taken to be the Y edge farther from the first head's centre, or from the
     * body's centre when there is no valid head. With invalid bounds or no reference it defaults
     * to max Y. Example: minY 0, maxY 2, head at 1.8 gives false, so min Y is the bottom; an exact
     * tie also gives false.
     */
    private boolean inferBottomIsMaxY(
            CanonicalFeatureGraphBuilder.CanonicalFeatureGraph graph,
            CanonicalFeatureGraphBuilder.NodeFeatures body,
            List<CanonicalFeatureGraphBuilder.NodeFeatures> heads
    ) {
        if (graph == null
                || graph.globalBounds() == null
                || !graph.globalBounds().isValid()) {
            return true;
        }

        float globalMinY = graph.globalBounds().minY;
        float globalMaxY = graph.globalBounds().maxY;

        CanonicalFeatureGraphBuilder.NodeFeatures head = null;
        if (heads != null && !heads.isEmpty()) {
            head = heads.get(0);
        }

        if (head != null && head.worldBounds() != null && head.worldBounds().isValid()) {
            float headY = head.worldBounds().centerY();
            float distToMin = Math.abs(headY - globalMinY);
            float distToMax = Math.abs(globalMaxY - headY);
            return distToMax > distToMin;
        }

        if (body != null && body.worldBounds() != null && body.worldBounds().isValid()) {
            float bodyY = body.worldBounds().centerY();
            float distToMin = Math.abs(bodyY - globalMinY);
            float distToMax = Math.abs(globalMaxY - bodyY);
            return distToMax > distToMin;
        }

        return true;
    }

    /**
     * Plain substring match on the lowercased combined name, so any name merely containing one of
     * these tokens counts as head-like.
     */
    private boolean isHeadLikeBranch(LimbBranchCollector.BranchCandidate branch) {
        if (branch == null || branch.root() == null) {
            return false;
        }
        String text = combinedName(branch.root());
        return containsAny(text, "head", "skull", "face", "snout", "muzzle", "jaw", "hat", "overlay");
    }

    /**
     * Joins last segment, original name and source path with '|', skipping nulls. Lowercasing with
     * Locale.ROOT keeps token matching independent of the default locale.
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

    /**
     * Returns false for null or empty text or tokens; null or empty individual tokens are skipped.
     */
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

    /**
     * For each slot, writes slot, index, confidence and CANONICAL identity onto the part, plus a
     * category, a display name such as "LEG #2" and a flag such as "canonical:leg". The report
     * gets an owner label such as "LEG#2" and a reason line. A synthetic signal is added when the
     * node has a synthetic edge or a generated fallback socket. Assignments whose node has no part
     * are skipped.
     */
    private void applyAssignments(
            Map<CanonicalPartSlot, List<Assignment>> assignments,
            CanonicalResolutionReport report
    ) {
        for (Map.Entry<CanonicalPartSlot, List<Assignment>> entry : assignments.entrySet()) {
            CanonicalPartSlot slot = entry.getKey();
            List<Assignment> slotAssignments = entry.getValue();
            if (slot == null || slotAssignments == null || slotAssignments.isEmpty()) {
                continue;
            }

            for (Assignment assignment : slotAssignments) {
                if (assignment == null || assignment.node() == null || assignment.node().part() == null) {
                    continue;
                }

                ChimerifyPart part = assignment.node().part();
                part.setCanonicalSlot(slot);
                part.setCanonicalIndex(assignment.index());
                part.setCanonicalConfidence(assignment.confidence());
                part.setIdentityMode(IdentityMode.CANONICAL);

                part.setPartCategory(toPartCategory(slot));
                part.setDisplayName(slot.name() + " #" + assignment.index());
                part.addFeatureFlag("canonical:" + slot.name().toLowerCase(Locale.ROOT));

                String label = slot.name() + "#" + assignment.index();
                report.setSlotOwner(label, assignment.node().sourcePath());

                report.addReason(
                        assignment.node().sourcePath(),
                        assignment.reason()
                                + " score=" + fmt(assignment.confidence())
                                + " index=" + assignment.index()
                );

                if (assignment.node().syntheticEdge() || assignment.node().generatedFallbackSocket()) {
                    report.addSyntheticSignal(assignment.node().sourcePath() + ":" + assignment.reason());
                }
            }
        }
    }

    /**
     * Ignores a null slot or node, floors the index at 1 and clamps confidence to [0, 1], so
     * stored assignments stay in those ranges.
     */
    private void assign(
            Map<CanonicalPartSlot, List<Assignment>> assignments,
            CanonicalPartSlot slot,
            CanonicalFeatureGraphBuilder.NodeFeatures node,
            int index,
            float confidence,
            String reason
    ) {
        if (slot == null || node == null) {
            return;
        }

        assignments.computeIfAbsent(slot, ignored -> new ArrayList<>())
                .add(new Assignment(node, Math.max(1, index), clamp01(confidence), reason));
    }

    /**
     * Plain mean of every assignment's confidence across all slots, or 0 when there are none.
     * Example: body 0.8 and head 0.6 give 0.7.
     */
    private float computeModelConfidence(Map<CanonicalPartSlot, List<Assignment>> assignments) {
        if (assignments == null || assignments.isEmpty()) {
            return 0f;
        }
        float sum = 0f;
        int count = 0;
        for (List<Assignment> values : assignments.values()) {
            if (values == null || values.isEmpty()) {
                continue;
            }
            for (Assignment value : values) {
                if (value == null) {
                    continue;
                }
                sum += value.confidence();
                count++;
            }
        }
        if (count == 0) {
            return 0f;
        }
        return clamp01(sum / count);
    }

    private static float clamp01(float value) {
        if (value <= 0f) return 0f;
        if (value >= 1f) return 1f;
        return value;
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot in report text whatever the default locale is.
     */
    private static String fmt(float value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Only HEAD and BODY have their own categories; LEG, LIMB and any other slot map to LIMB.
     */
    private static ChimerifyPart.PartCategory toPartCategory(CanonicalPartSlot slot) {
        if (slot == CanonicalPartSlot.HEAD) {
            return ChimerifyPart.PartCategory.HEAD;
        }
        if (slot == CanonicalPartSlot.BODY) {
            return ChimerifyPart.PartCategory.BODY;
        }
        return ChimerifyPart.PartCategory.LIMB;
    }

    /**
     * The map is the same one filled during resolution; it is empty when the graph is null or
     * empty.
     */
    public record Result(
            CanonicalResolutionReport report,
            Map<CanonicalPartSlot, List<Assignment>> assignments
    ) {
    }

    public record Assignment(
            CanonicalFeatureGraphBuilder.NodeFeatures node,
            int index,
            float confidence,
            String reason
    ) {
    }

    /**
     * Intermediate per-branch leg score, kept with the pair score and near-bottom value that the
     * leg filter reads.
     */
    private record BranchCandidateScore(
            LimbBranchCollector.BranchCandidate branch,
            float legScore,
            float pairScore,
            float nearBottomScore
    ) {
    }
}
