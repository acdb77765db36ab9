/*
 * Estimates a digest time in milliseconds by summing the cube volume of each part tree in a map.
 */
package net.beldavel.chimerify.core.util;

import java.util.Map;

import net.beldavel.chimerify.core.data.ChimerifyPart;

public final class ChimerifyUtil {
    private ChimerifyUtil() {
    }

    public static long computeRequiredDigestTime(Map<String, ChimerifyPart> parts) {
        if (parts == null || parts.isEmpty()) {
            // A null or empty map gets the two-minute minimum, 120000 ms.
            return 120_000L;
        }
        float totalVolume = 0f;
        for (ChimerifyPart part : parts.values()) {
            totalVolume += estimateTreeVolume(part);
        }
        // Two minutes base plus one per 1500 volume units, clamped to 2..45 minutes.
        long minutes = Math.max(2, Math.min(45, (long) (2.0f + (totalVolume / 1500.0f))));
        // For example, a total volume of 9000 gives 2 + 6 = 8 minutes, or 480000 ms; the long cast
        // drops any fraction.
        return minutes * 60_000L;
    }

    private static float estimateTreeVolume(ChimerifyPart part) {
        float vol = 0f;
        // Null parts, null cube lists, null cubes and null child maps count as zero, and children
        // are summed recursively so that each part's whole subtree counts.
        if (part == null) {
            return 0f;
        }
        if (part.cubes != null) {
            for (ChimerifyPart.CubeDefinition cube : part.cubes) {
                if (cube == null) {
                    continue;
                }
                vol += cube.sizeX * cube.sizeY * cube.sizeZ;
            }
        }
        if (part.children != null) {
            for (ChimerifyPart child : part.children.values()) {
                vol += estimateTreeVolume(child);
            }
        }
        return vol;
    }
}
