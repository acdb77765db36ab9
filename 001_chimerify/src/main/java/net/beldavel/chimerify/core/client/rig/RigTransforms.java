/*
 * Applies a model part's pivot translation and Euler rotation to a JOML matrix or a PoseStack,
 * rotating in Z, then Y, then X order in both cases.
 */
package net.beldavel.chimerify.core.client.rig;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import org.joml.Matrix4f;

public final class RigTransforms {
  private RigTransforms() {}

  public static void applyPartTransform(
      Matrix4f transform,
      float pivotX,
      float pivotY,
      float pivotZ,
      float rotX,
      float rotY,
      float rotZ) {
    // Translation comes first so the rotations turn the part about its pivot rather than the
    // origin.
    transform.translate(pivotX, pivotY, pivotZ);
    applyPartRotation(transform, rotX, rotY, rotZ);
  }

  public static void applyPartRotation(Matrix4f transform, float rotX, float rotY, float rotZ) {
    // Zero angles are skipped; the Z-Y-X order must stay the same as in the PoseStack overload.
    if (rotZ != 0f) transform.rotateZ(rotZ);
    if (rotY != 0f) transform.rotateY(rotY);
    if (rotX != 0f) transform.rotateX(rotX);
  }

  public static void applyPartRotation(PoseStack poseStack, float rotX, float rotY, float rotZ) {
    if (rotZ != 0f) poseStack.m_252781_(Axis.f_252403_.m_252961_(rotZ));
    if (rotY != 0f) poseStack.m_252781_(Axis.f_252436_.m_252961_(rotY));
    if (rotX != 0f) poseStack.m_252781_(Axis.f_252529_.m_252961_(rotX));
  }
}
