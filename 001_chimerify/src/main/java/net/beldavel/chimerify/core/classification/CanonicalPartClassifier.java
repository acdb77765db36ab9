/*
 * Scores one part of a rigged model against the BODY, HEAD, LIMB and LEG slots and returns the
 * best slot with a confidence. Each score is a weighted sum of geometric cues plus keyword hints
 * from the part's paths, clamped to [0,1]. The geometric cues are position, size, elongation and
 * ground contact, each normalized to the whole model's bounds. classify needs a ModelMetrics that
 * computeModelMetrics builds from the same part list, and it re-infers on every call which Y
 * direction counts as "top". No state is kept between calls.
 */
package net.beldavel.chimerify.core.classification;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.client.rig.RigBounds;

public final class CanonicalPartClassifier {

    public static final float DEFAULT_CONFIDENCE_THRESHOLD = 0.56F;

    private CanonicalPartClassifier() {
    }

    public static ClassificationResult classify(
            PartObservation part,
            ModelMetrics modelMetrics,
            List<PartObservation> allParts
    ) {
        // Without a part or usable model bounds nothing can be normalized, so the result is no
        // slot with zero confidence.
        if (part == null || modelMetrics == null || !modelMetrics.bounds().isValid()) {
            return new ClassificationResult(null, 0.0F);
        }

        // Extents are floored at 0.001 so a flat or degenerate model never divides by zero below.
        float height = Math.max(0.001F, modelMetrics.height());
        float width = Math.max(0.001F, modelMetrics.width());
        float depth = Math.max(0.001F, modelMetrics.depth());

        // 0 at the model's lowest Y, 1 at its highest; e.g. minY 0, height 2, centerY 1.5 gives
        // 0.75.
        float yNorm = clamp01((part.centerY() - modelMetrics.bounds().minY) / height);
        // Orientation is recomputed from the whole list for each part classified, so classifying n
        // parts scans the list about n times.
        VerticalOrientation orientation = inferVerticalOrientation(allParts, modelMetrics);
        // Horizontal distance from the model centre as a fraction of half-width: width 2 and an
        // offset of 0.5 give about 0.5.
        float xOffsetNorm = Math.abs(part.centerX() - modelMetrics.centerX()) / ((width * 0.5F) + 0.001F);

        // Null entries are skipped, and the largest part ends up with volumeNorm 1.
        float maxVolume = 0.0F;
        for (PartObservation candidate : allParts) {
            if (candidate == null) {
                continue;
            }
            maxVolume = Math.max(maxVolume, candidate.volume());
        }
        maxVolume = Math.max(maxVolume, 0.001F);
        float volumeNorm = clamp01(part.volume() / maxVolume);
        // Saturates at six children: three children give 0.5.
        float childFactor = clamp01(part.childCount() / 6.0F);

        float compactness = 1.0F - volumeNorm;
        float centerBias = 1.0F - clamp01(xOffsetNorm);
        // 1 at the inferred top of the model; under TOP_IS_LOW_Y a yNorm of 0.2 gives 0.8.
        float upperBias = orientation.topBias(yNorm);
        float lowerBias = 1.0F - upperBias;
        float headTracking = clamp01(part.headTrackingScore());
        // Peaks at upperBias 0.82 and reaches 0 about 0.45 away; upperBias 0.6 gives 1 - 0.484 =
        // 0.516.
        float topBandFit = 1.0F - clamp01(Math.abs(upperBias - 0.82F) * 2.2F);
        // Full for parts at or below 12% of the largest volume, zero at 62% or more.
        float headSizeBias = clamp01((0.62F - volumeNorm) * 2.0F);
        float parentBodyHint = pathHint(part.parentPath(), "body", "torso", "chest", "trunk");
        boolean onRight = part.centerX() > modelMetrics.centerX();
        // Same formula as xOffsetNorm clamped, so sideBias always equals 1 - centerBias.
        float sideBias = clamp01(Math.abs(part.centerX() - modelMetrics.centerX()) / ((width * 0.5F) + 0.001F));
        RigBounds wb = part.worldBounds();
        // A part without valid bounds is treated as a 0.001 cube, which gives zero elongation and
        // a near-zero footprint.
        float sizeX = wb != null && wb.isValid() ? Math.max(0.001F, wb.sizeX()) : 0.001F;
        float sizeY = wb != null && wb.isValid() ? Math.max(0.001F, wb.sizeY()) : 0.001F;
        float sizeZ = wb != null && wb.isValid() ? Math.max(0.001F, wb.sizeZ()) : 0.001F;
        // How much taller than its widest horizontal side; sizes 0.2 x 0.6 x 0.2 give
        // (0.6-0.2)/0.201, clamped to 1, and a cube gives 0.
        float verticalElongation = clamp01((sizeY - Math.max(sizeX, sizeZ)) / (Math.max(sizeX, sizeZ) + 0.001F));
        float footprintNorm = clamp01((sizeX * sizeZ) / ((width * depth) + 0.001F));
        // Measured from the model's lowest Y whatever the orientation. Missing bounds count as
        // fully off the ground.
        float groundGapNorm = wb != null && wb.isValid()
                ? clamp01((wb.minY - modelMetrics.bounds().minY) / height)
                : 1.0F;
        // 1 when the part's bottom touches the model floor, falling linearly to 0 at a gap of 8%
        // of height; a gap of 0.04 gives 0.5.
        float groundContact = 1.0F - clamp01(groundGapNorm / 0.08F);
        float nonGroundContact = 1.0F - groundContact;

        // Shared leg cue: it raises LEG and lowers BODY, HEAD and LIMB. The base weights sum to 1,
        // and a matching name alone adds 0.75 before the final clamp.
        float legLike = 0.34F * lowerBias
                + 0.22F * sideBias
                + 0.20F * verticalElongation
                + 0.14F * compactness
                + 0.10F * clamp01(1.0F - (footprintNorm * 3.0F));
        legLike += groundContact * 0.45F;
        legLike -= nonGroundContact * 0.18F;
        legLike += nameHint(part, "leg", "foot", "hoof", "paw", "shin", "knee") * 0.75F;
        legLike = clamp01(legLike);

        // EnumMap iterates in enum declaration order, which decides ties in the selection loop.
        EnumMap<CanonicalPartSlot, Float> scores = new EnumMap<>(CanonicalPartSlot.class);

        // Favors large, central, mid-height parts with children; the height term runs from 1 at
        // yNorm 0.5 down to 0.1 at either end.
        float bodyScore = (0.42F * volumeNorm)
                + (0.26F * centerBias)
                + (0.17F * (1.0F - Math.abs(yNorm - 0.5F) * 1.8F))
                + (0.15F * childFactor);
        bodyScore += nameHint(part, "body", "torso", "chest", "trunk", "abdomen") * 0.45F;
        // A root part (hierarchy depth 0) gets a bonus, while nested parts are penalized below.
        if (part.depth() == 0) {
            bodyScore += 0.08F;
        }
        // Small parts high on the model look more like heads than bodies.
        if (upperBias > 0.66F && volumeNorm < 0.60F) {
            bodyScore -= 0.12F;
        }
        if (part.depth() >= 1) {
            bodyScore -= 0.05F;
        }
        bodyScore -= legLike * 0.18F;
        scores.put(CanonicalPartSlot.BODY, clamp01(bodyScore));

        // The base weights sum to 1 and favor small, high, central, nested parts under a
        // body-named parent.
        float headScore = (0.26F * compactness)
                + (0.25F * upperBias)
                + (0.15F * centerBias)
                + (0.11F * topBandFit)
                + (0.11F * headSizeBias)
                + (0.07F * (part.depth() >= 1 ? 1.0F : 0.0F))
                + (0.05F * parentBodyHint);
        if (lowerBias > 0.58F) {
            headScore -= 0.15F;
        }
        if (nameHint(part, "leg", "foot", "hoof", "paw") > 0.0F) {
            headScore -= 0.20F;
        }
        headScore -= legLike * 0.45F;
        // With weight 0.95 a fully head-tracking part nearly saturates HEAD on its own. The same
        // score is also subtracted from LIMB and LEG.
        headScore += headTracking * 0.95F;
        headScore += nameHint(part, "head", "skull", "face", "snout", "jaw", "muzzle") * 0.55F;
        scores.put(CanonicalPartSlot.HEAD, clamp01(headScore));

        // Arms peak at mid-height (upperBias 0.52); legs peak low (0.20) and fall to zero 0.5
        // away.
        float armHeightFit = 1.0F - clamp01(Math.abs(upperBias - 0.52F) * 2.3F);
        float legHeightFit = 1.0F - clamp01(Math.abs(upperBias - 0.20F) * 2.0F);

        // Because sideBias equals 1 - centerBias, the horizontal offset effectively carries weight
        // 0.52 here. Off-ground parts are preferred.
        float limbScore = (0.30F * sideBias)
                + (0.28F * armHeightFit)
                + (0.20F * compactness)
                + (0.22F * (1.0F - centerBias));
        limbScore += nonGroundContact * 0.24F;
        limbScore -= groundContact * 0.20F;
        limbScore -= legLike * 0.18F;
        limbScore -= headTracking * 0.32F;
        scores.put(CanonicalPartSlot.LIMB, clamp01(limbScore));

        float legScore = (0.32F * sideBias)
                + (0.30F * legHeightFit)
                + (0.18F * compactness)
                + (0.20F * lowerBias);
        legScore += groundContact * 0.42F;
        legScore -= nonGroundContact * 0.26F;
        legScore += legLike * 0.22F;
        legScore -= headTracking * 0.55F;
        scores.put(CanonicalPartSlot.LEG, clamp01(legScore));

        // Only a strictly positive score can win, so if every slot scores 0 the slot stays null.
        CanonicalPartSlot bestSlot = null;
        float best = 0.0F;
        float second = 0.0F;
        for (Map.Entry<CanonicalPartSlot, Float> entry : scores.entrySet()) {
            float value = entry.getValue() != null ? entry.getValue() : 0.0F;
            // Strict comparison keeps the earlier slot on a tie; the tied value then becomes
            // second, giving a zero margin.
            if (value > best) {
                second = best;
                best = value;
                bestSlot = entry.getKey();
            } else if (value > second) {
                second = value;
            }
        }

        // Blends absolute strength with the margin over the runner-up: best 0.8, second 0.5 gives
        // 0.56 + 0.18 = 0.74.
        float confidence = clamp01((best * 0.70F) + (best - second) * 0.60F);
        // For LIMB and LEG a large margin cannot lift confidence above the raw score: best 0.5,
        // second 0 gives 0.65, capped to 0.5.
        if (bestSlot == CanonicalPartSlot.LIMB || bestSlot == CanonicalPartSlot.LEG) {
            confidence = Math.min(confidence, best);
        }

        return new ClassificationResult(bestSlot, confidence);
    }

    /**
     * Unions the valid world bounds of all parts, and a null list is allowed. If nothing is valid,
     * a unit cube around the origin is used. Height is the Y extent, width X and depth Z.
     */
    public static ModelMetrics computeModelMetrics(List<PartObservation> allParts) {
        RigBounds bounds = new RigBounds();
        if (allParts != null) {
            for (PartObservation part : allParts) {
                if (part == null || part.worldBounds() == null || !part.worldBounds().isValid()) {
                    continue;
                }
                // Including both corners grows the box to cover the part.
                bounds.include(part.worldBounds().minX, part.worldBounds().minY, part.worldBounds().minZ);
                bounds.include(part.worldBounds().maxX, part.worldBounds().maxY, part.worldBounds().maxZ);
            }
        }
        if (!bounds.isValid()) {
            bounds.include(-0.5F, -0.5F, -0.5F);
            bounds.include(0.5F, 0.5F, 0.5F);
        }
        return new ModelMetrics(
                bounds,
                bounds.centerX(),
                bounds.centerY(),
                bounds.centerZ(),
                Math.max(0.001F, bounds.sizeY()),
                Math.max(0.001F, bounds.sizeX()),
                Math.max(0.001F, bounds.sizeZ())
        );
    }

    /**
     * Plain substring match over lastSegment, parentPath and sourcePath, lowercased; a token also
     * matches inside longer words.
     */
    private static float nameHint(PartObservation part, String... tokens) {
        String combined = ((part.lastSegment() != null ? part.lastSegment() : "")
                + "|" + (part.parentPath() != null ? part.parentPath() : "")
                + "|" + (part.sourcePath() != null ? part.sourcePath() : "")).toLowerCase(Locale.ROOT);
        for (String token : tokens) {
            if (token != null && !token.isEmpty() && combined.contains(token)) {
                return 1.0F;
            }
        }
        return 0.0F;
    }

    /**
     * Same match as nameHint but against a single string; empty input or no tokens give 0.
     */
    private static float pathHint(String value, String... tokens) {
        if (value == null || value.isEmpty() || tokens == null || tokens.length == 0) {
            return 0.0F;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        for (String token : tokens) {
            if (token != null && !token.isEmpty() && lower.contains(token)) {
                return 1.0F;
            }
        }
        return 0.0F;
    }

    /**
     * Returns 1 when only the requested side's marker appears, 0.15 when both sides appear, and
     * 0.5 otherwise. Short markers match broadly; for example "upper_arm" contains "r_".
     */
    private static float directionalNameHint(PartObservation part, boolean armLike, boolean right) {
        String combined = ((part.lastSegment() != null ? part.lastSegment() : "")
                + "|" + (part.sourcePath() != null ? part.sourcePath() : "")).toLowerCase(Locale.ROOT);
        boolean limbWord = armLike
                ? (combined.contains("arm") || combined.contains("hand"))
                : (combined.contains("leg") || combined.contains("foot"));
        if (!limbWord) {
            return 0.0F;
        }

        boolean rightWord = combined.contains("right")
                || combined.contains("_r") || combined.contains("r_")
                || combined.contains(".r") || combined.contains("r.")
                || combined.contains("_rf") || combined.contains("_br");
        boolean leftWord = combined.contains("left")
                || combined.contains("_l") || combined.contains("l_")
                || combined.contains(".l") || combined.contains("l.")
                || combined.contains("_lf") || combined.contains("_bl");

        if (right && rightWord && !leftWord) {
            return 1.0F;
        }
        if (!right && leftWord && !rightWord) {
            return 1.0F;
        }
        if (rightWord && leftWord) {
            return 0.15F;
        }
        return 0.50F;
    }

    /**
     * Priority: head versus leg average height, then heads alone, then legs alone, then geometric
     * support. TOP_IS_LOW_Y is the default when there is nothing to go on.
     */
    private static VerticalOrientation inferVerticalOrientation(
            List<PartObservation> allParts,
            ModelMetrics modelMetrics
    ) {
        if (allParts == null || allParts.isEmpty()
                || modelMetrics == null
                || modelMetrics.bounds() == null
                || !modelMetrics.bounds().isValid()) {
            return VerticalOrientation.TOP_IS_LOW_Y;
        }

        float headSum = 0.0F;
        int headCount = 0;
        float legSum = 0.0F;
        int legCount = 0;
        for (PartObservation part : allParts) {
            if (part == null) {
                continue;
            }
            float yNorm = clamp01((part.centerY() - modelMetrics.bounds().minY) / Math.max(0.001F, modelMetrics.height()));
            if (containsPathToken(part, "head", "skull", "face", "snout", "muzzle")) {
                headSum += yNorm;
                headCount++;
            }
            if (containsPathToken(part, "leg", "foot", "hoof", "paw")) {
                legSum += yNorm;
                legCount++;
            }
        }

        if (headCount > 0 && legCount > 0) {
            float headAvg = headSum / headCount;
            float legAvg = legSum / legCount;
            // Heads averaging 0.2 and legs 0.8 mean the top is at low Y; equal averages also give
            // TOP_IS_LOW_Y.
            return headAvg <= legAvg ? VerticalOrientation.TOP_IS_LOW_Y : VerticalOrientation.TOP_IS_HIGH_Y;
        }
        if (headCount > 0) {
            float headAvg = headSum / headCount;
            return headAvg < 0.5F ? VerticalOrientation.TOP_IS_LOW_Y : VerticalOrientation.TOP_IS_HIGH_Y;
        }
        if (legCount > 0) {
            float legAvg = legSum / legCount;
            return legAvg > 0.5F ? VerticalOrientation.TOP_IS_LOW_Y : VerticalOrientation.TOP_IS_HIGH_Y;
        }

        // Fallback: thin, upright, small parts count as support, like legs. The half that holds
        // clearly more of them is taken as the bottom.
        float modelHeight = Math.max(0.001F, modelMetrics.height());
        float modelWidth = Math.max(0.001F, modelMetrics.width());
        float modelDepth = Math.max(0.001F, modelMetrics.depth());
        float maxVolume = 0.0F;
        for (PartObservation p : allParts) {
            if (p == null) {
                continue;
            }
            maxVolume = Math.max(maxVolume, p.volume());
        }
        maxVolume = Math.max(maxVolume, 0.001F);

        float lowSupport = 0.0F;
        float highSupport = 0.0F;
        for (PartObservation part : allParts) {
            if (part == null || part.worldBounds() == null || !part.worldBounds().isValid()) {
                continue;
            }
            RigBounds bounds = part.worldBounds();
            float yNorm = clamp01((part.centerY() - modelMetrics.bounds().minY) / modelHeight);
            float sizeX = Math.max(0.001F, bounds.sizeX());
            float sizeY = Math.max(0.001F, bounds.sizeY());
            float sizeZ = Math.max(0.001F, bounds.sizeZ());
            float volumeNorm = clamp01(part.volume() / maxVolume);
            float elongatedY = clamp01((sizeY - Math.max(sizeX, sizeZ)) / (Math.max(sizeX, sizeZ) + 0.001F));
            float footprintNorm = clamp01((sizeX * sizeZ) / ((modelWidth * modelDepth) + 0.001F));
            // Elongation weighted by smallness, plus a bonus for a narrow footprint.
            float support = (elongatedY * (1.0F - volumeNorm)) + (0.25F * clamp01(1.0F - (footprintNorm * 3.0F)));
            // Parts in the 0.45–0.55 band cast no vote.
            if (yNorm <= 0.45F) {
                lowSupport += support;
            } else if (yNorm >= 0.55F) {
                highSupport += support;
            }
        }
        // Support must exceed the other half by 15% and 0.05 in absolute terms, otherwise the
        // default applies.
        if (highSupport > lowSupport * 1.15F && highSupport > 0.05F) {
            return VerticalOrientation.TOP_IS_LOW_Y;
        }
        if (lowSupport > highSupport * 1.15F && lowSupport > 0.05F) {
            return VerticalOrientation.TOP_IS_HIGH_Y;
        }
        return VerticalOrientation.TOP_IS_LOW_Y;
    }

    /**
     * Unlike nameHint this ignores parentPath, so children of a "head" parent don't vote as heads.
     */
    private static boolean containsPathToken(PartObservation part, String... tokens) {
        if (part == null || tokens == null || tokens.length == 0) {
            return false;
        }
        String combined = ((part.lastSegment() != null ? part.lastSegment() : "")
                + "|" + (part.sourcePath() != null ? part.sourcePath() : "")).toLowerCase(Locale.ROOT);
        for (String token : tokens) {
            if (token != null && !token.isEmpty() && combined.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * NaN fails both comparisons and is returned unchanged.
     */
    private static float clamp01(float value) {
        if (value <= 0.0F) {
            return 0.0F;
        }
        if (value >= 1.0F) {
            return 1.0F;
        }
        return value;
    }

    private enum VerticalOrientation {
        TOP_IS_LOW_Y,
        TOP_IS_HIGH_Y;

        /**
         * Maps yNorm so that 1 always means the inferred top.
         */
        float topBias(float yNorm) {
            return this == TOP_IS_LOW_Y ? (1.0F - yNorm) : yNorm;
        }
    }

    /**
     * depth here is hierarchy depth, not a spatial extent; headTrackingScore is clamped to [0,1]
     * where it is used.
     */
    public record PartObservation(
            String sourcePath,
            String parentPath,
            String lastSegment,
            RigBounds worldBounds,
            float centerX,
            float centerY,
            float centerZ,
            int depth,
            int cubeCount,
            int childCount,
            boolean structuralPath,
            float headTrackingScore
    ) {
        /**
         * Zero without valid bounds; negative extents count as zero.
         */
        public float volume() {
            if (worldBounds == null || !worldBounds.isValid()) {
                return 0.0F;
            }
            return Math.max(0.0F, worldBounds.sizeX())
                    * Math.max(0.0F, worldBounds.sizeY())
                    * Math.max(0.0F, worldBounds.sizeZ());
        }
    }

    public record ModelMetrics(
            RigBounds bounds,
            float centerX,
            float centerY,
            float centerZ,
            float height,
            float width,
            float depth
    ) {
    }

    /**
     * slot is null when the inputs are unusable or no slot scored above zero.
     */
    public record ClassificationResult(CanonicalPartSlot slot, float confidence) {
    }
}
