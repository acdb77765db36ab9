// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A stack of model-view matrices with real joml maths: each entry holds the position matrix and
 * the matrix used for normals. The stack starts with one identity entry; popping that one throws,
 * as the game's does (it is an unbalanced push/pop).
 */
public class PoseStack {
    private final Deque<PoseStack.Pose> f_85834_ = new ArrayDeque<>();

    public PoseStack() {
        f_85834_.addLast(new PoseStack.Pose(new Matrix4f(), new Matrix3f()));
    }

    /** translate(double): narrowed to float, like the game. */
    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    /** translate(float). */
    public void m_252880_(float x, float y, float z) {
        f_85834_.getLast().f_85852_.translate(x, y, z);
    }

    /**
     * scale: the position matrix is scaled; the normal matrix gets the inverse scale, renormalised
     * by the cube root of its determinant, so normals keep unit length for uniform scales and only
     * flip for a negative uniform scale. A zero factor leaves the normal matrix alone.
     */
    public void m_85841_(float x, float y, float z) {
        PoseStack.Pose last = f_85834_.getLast();
        last.f_85852_.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) {
                last.f_85853_.scale(-1.0F);
            }
            return;
        }
        if (x == 0.0F || y == 0.0F || z == 0.0F) {
            return;
        }
        float ix = 1.0F / x;
        float iy = 1.0F / y;
        float iz = 1.0F / z;
        float k = (float) (1.0D / Math.cbrt(ix * iy * iz));
        last.f_85853_.scale(k * ix, k * iy, k * iz);
    }

    /** mulPose: rotates both matrices by the quaternion. */
    public void m_252781_(Quaternionf rotation) {
        PoseStack.Pose last = f_85834_.getLast();
        last.f_85852_.rotate(rotation);
        last.f_85853_.rotate(rotation);
    }

    /** pushPose: the new top is a copy of the current top. */
    public void m_85836_() {
        PoseStack.Pose last = f_85834_.getLast();
        f_85834_.addLast(new PoseStack.Pose(new Matrix4f(last.f_85852_), new Matrix3f(last.f_85853_)));
    }

    /** popPose. */
    public void m_85849_() {
        if (f_85834_.size() <= 1) {
            throw new IllegalStateException("PoseStack underflow: popPose without a matching pushPose");
        }
        f_85834_.removeLast();
    }

    /** last: the top entry (live, not a copy). */
    public PoseStack.Pose m_85850_() {
        return f_85834_.getLast();
    }

    /** clear: true when only the base entry is left. */
    public boolean m_85851_() {
        return f_85834_.size() == 1;
    }

    public static final class Pose {
        final Matrix4f f_85852_;
        final Matrix3f f_85853_;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.f_85852_ = pose;
            this.f_85853_ = normal;
        }

        /** pose: the position matrix. */
        public Matrix4f m_252922_() {
            return f_85852_;
        }

        /** normal: the normal matrix. */
        public Matrix3f m_252943_() {
            return f_85853_;
        }
    }
}
