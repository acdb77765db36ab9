/*
 * Stateless rules that decide how a hit affects digestion and how much digested time a rewind
 * takes away.
 */
package net.beldavel.chimerify.core.gameplay.digestion;

final class DigestionDamagePenaltyPolicy {

    enum PenaltyEffect {
        NONE,
        REWIND,
        COLLAPSE
    }

    /**
     * Lethal hits always collapse. Otherwise both thresholds are clamped to [0,1], with collapse
     * never above safe. Example: with safe 0.5 and collapse 0.2, a ratio of 0.3 rewinds if the
     * cooldown is ready, 0.1 collapses, and 0.6 does nothing.
     */
    PenaltyEffect resolve(
            float postHitHpRatio,
            boolean lethalHit,
            boolean cooldownReady,
            double safeHpThreshold,
            double collapseHpThreshold) {
        if (lethalHit) {
            return PenaltyEffect.COLLAPSE;
        }

        double safeThreshold = clamp01(safeHpThreshold);
        double collapseThreshold = clamp(collapseHpThreshold, 0.0D, safeThreshold);
        float clampedRatio = (float) clamp01(postHitHpRatio);

        if (clampedRatio < collapseThreshold) {
            return PenaltyEffect.COLLAPSE;
        }
        if (clampedRatio < safeThreshold) {
            return cooldownReady ? PenaltyEffect.REWIND : PenaltyEffect.NONE;
        }
        return PenaltyEffect.NONE;
    }

    /**
     * Example: a required time of 60000 ms at 0.25 rewinds 15000 ms. A required time below 1 is
     * treated as 1, and the percent is clamped to [0,1].
     */
    static long computeRewindMillis(long requiredMillis, double rewindPercent) {
        long safeRequired = Math.max(1L, requiredMillis);
        double percent = clamp01(rewindPercent);
        return Math.max(0L, Math.round(safeRequired * percent));
    }

    /**
     * Progress never drops below zero: 10000 ms accumulated minus a 15000 ms rewind returns 0.
     */
    static long rewindAccumulated(long accumulatedMillis, long requiredMillis, double rewindPercent) {
        long safeAccumulated = Math.max(0L, accumulatedMillis);
        long rewindMillis = computeRewindMillis(requiredMillis, rewindPercent);
        return Math.max(0L, safeAccumulated - rewindMillis);
    }

    private static double clamp01(double value) {
        return clamp(value, 0.0D, 1.0D);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
