/*
 * Builds JOML 4x4 matrices for a part from either its base or its final pivot and rotation, and
 * composes a part matrix with a parent matrix. Each builder translates to the pivot, then rotates
 * Z, Y and X, then scales. A point is therefore scaled first, rotated about X, then Y, then Z, and
 * moved last.
 */
package net.beldavel.chimerify.core.util.transform;

import net.beldavel.chimerify.core.data.ChimerifyPart;

import org.joml.Matrix4f;

public final class ChimeraTransformUtils {
    private ChimeraTransformUtils() {
    }

    public static Matrix4f buildBaseMatrix(ChimerifyPart part) {
        Matrix4f m = new Matrix4f();
        m.translate(part.basePivotX, part.basePivotY, part.basePivotZ);
        // Zero angles and unit scale are skipped, which gives the same matrix as applying them.
        if (part.baseRotZ != 0f) {
            m.rotateZ(part.baseRotZ);
        }
        if (part.baseRotY != 0f) {
            m.rotateY(part.baseRotY);
        }
        if (part.baseRotX != 0f) {
            m.rotateX(part.baseRotX);
        }
        if (part.scaleX != 1f || part.scaleY != 1f || part.scaleZ != 1f) {
            m.scale(part.scaleX, part.scaleY, part.scaleZ);
        }
        return m;
    }

    public static Matrix4f buildFinalMatrix(ChimerifyPart part) {
        Matrix4f m = new Matrix4f();
        m.translate(part.getFinalPivotX(), part.getFinalPivotY(), part.getFinalPivotZ());
        if (part.getFinalRotZ() != 0f) {
            m.rotateZ(part.getFinalRotZ());
        }
        if (part.getFinalRotY() != 0f) {
            m.rotateY(part.getFinalRotY());
        }
        if (part.getFinalRotX() != 0f) {
            m.rotateX(part.getFinalRotX());
        }
        // Scale comes from the same fields in both builders; only the pivot and the rotation
        // differ.
        if (part.scaleX != 1f || part.scaleY != 1f || part.scaleZ != 1f) {
            m.scale(part.scaleX, part.scaleY, part.scaleZ);
        }
        return m;
    }

    public static Matrix4f applyPartTransformRecursive(Matrix4f parentTransform, ChimerifyPart part, boolean usePose) {
        Matrix4f local = usePose ? buildFinalMatrix(part) : buildBaseMatrix(part);
        // The parent is copied first because JOML mul changes its receiver; the result is parent ×
        // local, so the local transform applies first.
        return new Matrix4f(parentTransform).mul(local);
    }
}
