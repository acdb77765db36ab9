/*
 * Holds an immutable snapshot of an entity's geometry as a list of oriented boxes, together with
 * the texture and the overall width, height and depth. The builder produces these from model
 * parts. The static fallback gives a single plain box for use when no geometry is available.
 */
package net.beldavel.chimerify.core.client.render.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public final class MorphAcquisitionShape {
    /**
     * The rotation is a quaternion in (qx, qy, qz, qw). The dirX/dirY/dirZ triple is a unit
     * direction. Records keep array references, so faceUVs is shared with whoever built the box.
     */
    public record Box(
            float cx, float cy, float cz,
            float sx, float sy, float sz,
            float qx, float qy, float qz, float qw,
            float[][] faceUVs,
            int seed,
            boolean isCore,
            int depth,
            float dirX, float dirY, float dirZ,
            float pullSeed,
            int jitterSeedPosBase,
            int jitterSeedRotBase,
            float volume
    ) {
    }

    private final List<Box> boxes;
    private final ResourceLocation texture;
    private final float width;
    private final float height;
    private final float depth;

    public MorphAcquisitionShape(List<Box> boxes, ResourceLocation texture, float width, float height, float depth) {
        // The input is copied before it is wrapped, so later edits to the caller's list do not
        // show through, and callers of boxes() cannot modify it.
        this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes));
        this.texture = texture;
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    public ResourceLocation texture() {
        return texture;
    }

    public List<Box> boxes() {
        return boxes;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public float depth() {
        return depth;
    }

    /**
     * Builds one core box at depth 0 with identity rotation and an upward direction. Its centre
     * sits at half height, so the box spans y from 0 to height. Depth reuses width, giving a
     * square footprint, and volume is floored at 0.0001 so it is never zero.
     */
    public static MorphAcquisitionShape fallback(float width, float height, ResourceLocation tex) {
        List<Box> boxes = new ArrayList<>();
        float[][] emptyUVs = new float[6][4];
        float volume = Math.max(0.0001f, width * height * width);
        boxes.add(new Box(
                0f, height * 0.5f, 0f,
                width, height, width,
                0f, 0f, 0f, 1f,
                emptyUVs,
                0,
                true,
                0,
                0f, 1f, 0f,
                0f,
                0,
                0,
                volume
        ));
        return new MorphAcquisitionShape(boxes, tex, width, height, width);
    }
}
