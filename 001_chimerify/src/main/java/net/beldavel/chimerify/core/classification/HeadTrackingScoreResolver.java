/*
 * Walks every extracted root part and its children depth-first, scoring each part by how head-like
 * it looks from its category, canonical slot and name hints. Scores above 0.01 are stored under
 * the part's non-blank source path in visit order.
 */
package net.beldavel.chimerify.core.classification;

import java.util.LinkedHashMap;
import java.util.Map;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.extraction.ExtractionContext;
import net.beldavel.chimerify.core.extraction.ExtractionHintProvider;

/**
 * Estimates head-tracking scores for extracted parts, keyed by source path.
 */
public final class HeadTrackingScoreResolver {

    /**
     * Static-only helper; it is never instantiated.
     */
    private HeadTrackingScoreResolver() {
    }

    public static Map<String, Float> resolve(Map<String, ExtractionContext.ExtractedNode> extractedNodes) {
        if (extractedNodes == null || extractedNodes.isEmpty()) {
            return Map.of();
        }

        Map<String, Float> scores = new LinkedHashMap<>();
        for (ExtractionContext.ExtractedNode root : extractedNodes.values()) {
            if (root == null || root.part() == null) {
                continue;
            }
            resolveRecursive(root.part(), scores);
        }
        return scores;
    }

    /**
     * A parent is recorded before its children. A later part with the same source path overwrites
     * the earlier score.
     */
    private static void resolveRecursive(ChimerifyPart part, Map<String, Float> out) {
        if (part == null || out == null) {
            return;
        }

        String sourcePath = part.getSourcePath();
        float score = estimateScore(part);
        if (score > 0.01f && sourcePath != null && !sourcePath.isBlank()) {
            out.put(sourcePath, score);
        }

        if (part.children == null || part.children.isEmpty()) {
            return;
        }

        for (ChimerifyPart child : part.children.values()) {
            resolveRecursive(child, out);
        }
    }

    /**
     * Takes the strongest matching signal rather than summing them: canonical HEAD 0.90, category
     * HEAD 0.82, name slot hint 0.78, name category hint 0.72. Example: category HEAD plus a slot
     * hint gives 0.82. Hints come from the original name, falling back to display name, then
     * source path.
     */
    private static float estimateScore(ChimerifyPart part) {
        if (part == null) {
            return 0f;
        }

        float score = 0f;

        if (part.getPartCategory() == ChimerifyPart.PartCategory.HEAD) {
            score = Math.max(score, 0.82f);
        }
        if (part.getCanonicalSlot() == CanonicalPartSlot.HEAD) {
            score = Math.max(score, 0.90f);
        }

        String signal = part.getOriginalName();
        if (signal == null || signal.isBlank()) {
            signal = part.getDisplayName();
        }
        if (signal == null || signal.isBlank()) {
            signal = part.getSourcePath();
        }

        ExtractionHintProvider.NameHints hints = ExtractionHintProvider.buildNameHints(signal);
        if (hints != null) {
            if (hints.nameHintSlotType() == CanonicalPartSlot.HEAD) {
                score = Math.max(score, 0.78f);
            }
            if (hints.nameHintCategory() == ChimerifyPart.PartCategory.HEAD) {
                score = Math.max(score, 0.72f);
            }
        }

        return Math.min(1f, Math.max(0f, score));
    }
}
