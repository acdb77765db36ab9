package net.beldavel.chimerify.core.client.rig;

import net.beldavel.chimerify.core.client.render.PartGeometryMeasurer;

import org.joml.Matrix4f;

/**
 * Mutable axis-aligned box used by extraction, sockets, rigs, classification and the editor. The
 * fields, include and isValid come from PartGeometryMeasurer.PartBounds, so there is one box
 * implementation: a new RigBounds() is empty (min at +infinity, max at -infinity) and isValid()
 * is false until the first include. This class adds the size, centre, union and transform
 * helpers; the editor's Bounds3f is the same box under its own name.
 */
public class RigBounds extends PartGeometryMeasurer.PartBounds {

    /**
     * max - min on the axis. An empty box gives 0 rather than -infinity, so callers that floor the
     * size with Math.max(0.001, ...) still get a finite value.
     */
    public float sizeX() {
        return isValid() ? maxX - minX : 0.0f;
    }

    public float sizeY() {
        return isValid() ? maxY - minY : 0.0f;
    }

    public float sizeZ() {
        return isValid() ? maxZ - minZ : 0.0f;
    }

    /**
     * Midpoint of the axis. An empty box gives 0 instead of the NaN that +infinity plus -infinity
     * would produce.
     */
    public float centerX() {
        return isValid() ? (minX + maxX) * 0.5f : 0.0f;
    }

    public float centerY() {
        return isValid() ? (minY + maxY) * 0.5f : 0.0f;
    }

    public float centerZ() {
        return isValid() ? (minZ + maxZ) * 0.5f : 0.0f;
    }

    /**
     * Grows this box to also enclose other. A null or empty other adds nothing, so the result stays
     * empty when both are empty.
     */
    public void includeBounds(RigBounds other) {
        if (other == null || !other.isValid()) {
            return;
        }
        include(other.minX, other.minY, other.minZ);
        include(other.maxX, other.maxY, other.maxZ);
    }

    /**
     * Returns a new box around the eight corners of this box after transform; this box is left
     * unchanged. After a rotation the result is usually larger than the box itself: the box 0..1 on
     * x and y turned 45 degrees about Z spans x -0.707..0.707 and y 0..1.414. An empty box gives a
     * new empty box.
     */
    public RigBounds transformed(Matrix4f transform) {
        RigBounds out = new RigBounds();
        PartGeometryMeasurer.includeTransformedBounds(transform, this, out);
        return out;
    }
}
