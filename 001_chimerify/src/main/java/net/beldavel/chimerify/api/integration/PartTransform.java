package net.beldavel.chimerify.api.integration;

/**
 * Local transform of one extracted part: pivot, rotation in radians and scale on each axis, in
 * the same units as the ModelPart fields it is read from. Values are kept as given; callers such
 * as the graph validator decide whether non-finite or non-positive values are acceptable.
 */
public record PartTransform(
        float pivotX,
        float pivotY,
        float pivotZ,
        float rotX,
        float rotY,
        float rotZ,
        float scaleX,
        float scaleY,
        float scaleZ
) {
    /**
     * No offset, no rotation and unit scale, so applying it leaves a matrix unchanged.
     */
    public static PartTransform identity() {
        return new PartTransform(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
    }
}
