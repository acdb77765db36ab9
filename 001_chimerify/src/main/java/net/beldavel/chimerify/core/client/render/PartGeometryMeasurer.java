/*
 * Computes axis-aligned bounding boxes for chimera parts by posing the part's backing model part,
 * walking its cube tree through accumulated transforms, and folding every transformed cube corner
 * into a running min/max box. estimatePartBounds measures a single part, and
 * estimateTreeBoundsRecursive composes those results down the ChimerifyPart hierarchy using each
 * child's base pivot and rotation. measureModelPartRecursive and includeCube share one PartBounds
 * accumulator that callers create and pass down, so a fresh PartBounds must be supplied per
 * measurement.
 */
package net.beldavel.chimerify.core.client.render;

import java.util.Map;

import net.beldavel.chimerify.core.client.rig.RigTransforms;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.framework.reflective.ModelPartReflectionHelper;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class PartGeometryMeasurer {
    private PartGeometryMeasurer() {
    }

    /**
     * Returns an empty, invalid box when the part is null, when no model part could be selected,
     * or when anything in preparing, animating or measuring throws. Otherwise the box is expressed
     * in the selected model part's own space, because measurement starts from an identity matrix
     * after the preview pose has been applied.
     */
    public static PartBounds estimatePartBounds(ChimerifyPart part) {
        PartBounds out = new PartBounds();

        if (part == null) {
            return out;
        }

        try (MaskedEntityPartRenderer.PreparedPartRender prepared =
                     MaskedEntityPartRenderer.beginPartRender(part)) {

            if (prepared == null || !prepared.hasSelectedPart()) {
                return out;
            }

            LivingEntityAnimator.animateForPreview(prepared);

            ModelPart selected = prepared.selectedPart();
            if (selected != null) {
                measureModelPartRecursive(selected, new Matrix4f(), out);
            }
        } catch (Exception ignored) {
        }

        return out;
    }

    /**
     * Folds the part's own box, mapped through current, into out, then descends into children
     * whose matrix is current translated by the child's base pivot and rotated by its base
     * rotation.
     */
    public static void estimateTreeBoundsRecursive(
            ChimerifyPart part,
            Matrix4f current,
            PartBounds out,
            boolean includeRuntime
    ) {
        if (part == null) {
            return;
        }

        PartBounds local = estimatePartBounds(part);
        includeTransformedBounds(current, local, out);

        if (part.children == null) {
            return;
        }

        for (Map.Entry<String, ChimerifyPart> entry : part.children.entrySet()) {
            boolean isRuntime =
                    MaskedEntityPartRenderer.isRuntimeAttachmentKey(entry.getKey());

            // Runtime attachments are measured only when the caller asks for them.
            if (!includeRuntime && isRuntime) {
                continue;
            }

            // Ordinary children are visited only as a fallback when the parent itself produced no
            // geometry; a measurable parent stands in for them.
            if (!isRuntime && local.isValid()) {
                continue;
            }

            ChimerifyPart child = entry.getValue();
            if (child == null) {
                continue;
            }

            // Copied so sibling children each start from the parent's matrix instead of
            // accumulating each other's transforms.
            Matrix4f childTransform = new Matrix4f(current);
            childTransform.translate(
                    child.basePivotX,
                    child.basePivotY,
                    child.basePivotZ
            );
            RigTransforms.applyPartRotation(
                    childTransform,
                    child.baseRotX,
                    child.baseRotY,
                    child.baseRotZ
            );

            estimateTreeBoundsRecursive(child, childTransform, out, includeRuntime);
        }
    }

    /**
     * Builds this part's matrix from the parent's by translating, rotating by f_104205_, then
     * f_104204_, then f_104203_, and finally scaling, so each cube corner is mapped in that order.
     * Children recurse with this matrix, so their boxes land in the same root space.
     */
    public static void measureModelPartRecursive(
            ModelPart part,
            Matrix4f parent,
            PartBounds out
    ) {
        Matrix4f local = new Matrix4f(parent);
        local.translate(
                part.f_104200_,
                part.f_104201_,
                part.f_104202_
        );

        // Zero angles and unit scales are skipped; applying them would leave the matrix unchanged.
        if (part.f_104205_ != 0.0F) {
            local.rotateZ(part.f_104205_);
        }

        if (part.f_104204_ != 0.0F) {
            local.rotateY(part.f_104204_);
        }

        if (part.f_104203_ != 0.0F) {
            local.rotateX(part.f_104203_);
        }

        if (part.f_233553_ != 1.0F
                || part.f_233554_ != 1.0F
                || part.f_233555_ != 1.0F) {

            local.scale(
                    part.f_233553_,
                    part.f_233554_,
                    part.f_233555_
            );
        }

        for (ModelPart.Cube cube : ModelPartReflectionHelper.getCubes(part)) {
            float[] minMax =
                    ModelPartReflectionHelper.extractCubeMinMax(cube);

            // Cubes whose extents cannot be extracted are left out rather than aborting the walk.
            if (minMax == null) {
                continue;
            }

            includeCube(
                    local,
                    out,
                    minMax[0],
                    minMax[1],
                    minMax[2],
                    minMax[3],
                    minMax[4],
                    minMax[5]
            );
        }

        for (ModelPart child : ModelPartReflectionHelper.getChildren(part).values()) {
            measureModelPartRecursive(child, local, out);
        }
    }

    public static void includeTransformedBounds(
            Matrix4f transform,
            PartBounds source,
            PartBounds out
    ) {
        // An empty source box would put infinite corners into the matrix multiply, so it is
        // ignored.
        if (source == null || !source.isValid()) {
            return;
        }

        includeCube(
                transform,
                out,
                source.minX,
                source.minY,
                source.minZ,
                source.maxX,
                source.maxY,
                source.maxZ
        );
    }

    /**
     * Transforms all eight corners and widens out to cover them, so under rotation the result is
     * an axis-aligned box around the rotated cube. For example, cube (0,0,0)-(1,1,1) under a
     * translation of (2,0,0) contributes an X range of 2 to 3.
     */
    public static void includeCube(
            Matrix4f transform,
            PartBounds out,
            float minX,
            float minY,
            float minZ,
            float maxX,
            float maxY,
            float maxZ
    ) {
        float[] xs = {minX, maxX};
        float[] ys = {minY, maxY};
        float[] zs = {minZ, maxZ};

        for (float x : xs) {
            for (float y : ys) {
                for (float z : zs) {
                    Vector4f p = new Vector4f(x, y, z, 1.0F);
                    p.mul(transform);
                    out.include(p.x, p.y, p.z);
                }
            }
        }
    }

    /**
     * Starts inverted, with min at positive infinity and max at negative infinity, so the first
     * included point sets both ends and an untouched box stays non-finite.
     */
    public static class PartBounds {
        public float minX = Float.POSITIVE_INFINITY;
        public float minY = Float.POSITIVE_INFINITY;
        public float minZ = Float.POSITIVE_INFINITY;

        public float maxX = Float.NEGATIVE_INFINITY;
        public float maxY = Float.NEGATIVE_INFINITY;
        public float maxZ = Float.NEGATIVE_INFINITY;

        public void include(float x, float y, float z) {
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);

            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }

        /**
         * Only the X extremes are checked; they become finite together with the Y and Z extremes
         * on the first include.
         */
        public boolean isValid() {
            return Float.isFinite(minX)
                    && Float.isFinite(maxX);
        }
    }
}
