/*
 * Turns a mutation diff into an incubation time in milliseconds by scaling the configured
 * medium-mob minutes by how much of the larger loadout changed. Each part scores by its size, and
 * removals weigh 0.35 of an addition. The ratio is clamped to 0.15–1.0, and any non-zero result is
 * at least five seconds; no change or no configured time gives 0.
 */
package net.beldavel.chimerify.core.gameplay.chimera;

import java.util.Map;

import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.beldavel.chimerify.core.data.ChimerifyPart;

public final class MutationTimingCalculator {
    private static final double ADDED_WEIGHT = 1.0;
    private static final double REMOVED_WEIGHT = 0.35;
    private static final double MIN_TIME_RATIO = 0.15;
    private static final long MIN_INCUBATION_MS = 5_000L;
    private static final double SIZE_NORMALIZER = 256.0;

    private MutationTimingCalculator() {
    }

    public static long calculateIncubationMs(Map<String, ChimerifyPart> activeParts,
                                             Map<String, ChimerifyPart> rebuiltParts,
                                             MutationChangeSet diff) {
        // A supplied diff is used as is, so it must describe these same two loadouts or the ratio
        // is computed against the wrong baseline.
        MutationChangeSet effectiveDiff = diff != null
                ? diff
                : MutationDiffCalculator.calculateDiff(activeParts, rebuiltParts);
        if (effectiveDiff.isEmpty()) return 0L;

        long baseIncubationMs = Math.max(0L, ChimerifyConfig.getMediumMobTimeMinutes()) * 60L * 1000L;
        if (baseIncubationMs <= 0L) return 0L;

        // The larger loadout is the baseline, so growing and shrinking are measured against the
        // bigger body; both empty gives 0, replaced by 1.0 to avoid dividing by zero.
        double baselineScore = Math.max(calculateLoadoutScore(activeParts), calculateLoadoutScore(rebuiltParts));
        if (baselineScore <= 0.0) baselineScore = 1.0;
        double changedScore = calculatePartMapScore(effectiveDiff.addedParts(), ADDED_WEIGHT)
                + calculatePartMapScore(effectiveDiff.removedParts(), REMOVED_WEIGHT);

        // Example: 10 minutes is 600000 ms; baseline 10.0 and one added part of size 128 scoring
        // 1.5 give ratio 0.15, so 90000 ms. A replacement counts in both maps, so the ratio can
        // pass 1.0 before clamping.
        double ratio = clamp(changedScore / baselineScore, MIN_TIME_RATIO, 1.0);
        return Math.max(MIN_INCUBATION_MS, Math.round(baseIncubationMs * ratio));
    }

    private static double calculateLoadoutScore(Map<String, ChimerifyPart> loadout) {
        return calculatePartMapScore(MutationDiffCalculator.flattenTree(loadout), ADDED_WEIGHT);
    }

    private static double calculatePartMapScore(Map<String, ChimerifyPart> parts, double weight) {
        if (parts == null || parts.isEmpty()) return 0.0;

        double score = 0.0;
        for (ChimerifyPart part : parts.values()) {
            if (part == null) continue;
            // The 0.25 floor means every non-null part adds at least 1.25 times its weight; size
            // 512 adds 3.0 times.
            double sizeFactor = Math.max(0.25, part.getSize() / SIZE_NORMALIZER);
            score += weight * (1.0 + sizeFactor);
        }
        return score;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
