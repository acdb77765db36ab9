/*
 * Holds one box of an extracted part: origin, size, UV offset and per-face UVs.
 */
package net.beldavel.chimerify.api.integration;

public record ExtractedPartCube(
        float minX,
        float minY,
        float minZ,
        float sizeX,
        float sizeY,
        float sizeZ,
        float uvU,
        float uvV,
        float[][] faceUvs
) {
    /**
     * Negative sizes clamp to zero, so -2 becomes 0.
     */
    public ExtractedPartCube {
        sizeX = Math.max(0.0F, sizeX);
        sizeY = Math.max(0.0F, sizeY);
        sizeZ = Math.max(0.0F, sizeZ);
    }
}
