/*
 * Renders a whole ChimerifyPart hierarchy by drawing each node through
 * PartRenderCanvas.renderSinglePart and descending into its children. Each child's pivot, rotation
 * and scale are pushed onto the PoseStack before its subtree is drawn and popped afterwards, so
 * every node is drawn relative to its parent. TransformMode decides whether those transforms come
 * from the base values or the final values. The rooted entry point also applies the root's own
 * transform, while the recursive entry point assumes the caller has already positioned the root.
 * Both report whether any node in the tree drew something.
 */
package net.beldavel.chimerify.core.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.beldavel.chimerify.core.client.rig.RigTransforms;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.client.renderer.MultiBufferSource;

public final class PartTreeRenderer {
    private PartTreeRenderer() {
    }

    /**
     * BASE uses the stored base pivot and rotation; FINAL uses the part's getFinal accessors.
     */
    public enum TransformMode {
        BASE,
        FINAL
    }

    /**
     * Shortcut that renders with TransformMode.FINAL.
     */
    public static boolean renderRootedPartTree(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            ChimerifyPart part,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        return renderRootedPartTree(
                poseStack,
                buffer,
                packedLight,
                part,
                limbSwing,
                limbSwingAmount,
                partialTick,
                ageInTicks,
                netHeadYaw,
                headPitch,
                TransformMode.FINAL
        );
    }

    public static boolean renderRootedPartTree(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            ChimerifyPart part,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            TransformMode mode
    ) {
        if (part == null) {
            return false;
        }

        // This m_85836_ call is matched by the m_85849_ call after rendering, so the root
        // transform does not leak into the caller's pose stack.
        poseStack.m_85836_();
        applyPartTransform(poseStack, part, mode);

        boolean rendered = renderCurrentAndChildren(
                poseStack,
                buffer,
                packedLight,
                part,
                limbSwing,
                limbSwingAmount,
                partialTick,
                ageInTicks,
                netHeadYaw,
                headPitch,
                mode
        );

        poseStack.m_85849_();

        return rendered;
    }

    /**
     * Shortcut that renders with TransformMode.FINAL.
     */
    public static boolean renderPartTreeRecursive(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            ChimerifyPart part,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        return renderPartTreeRecursive(
                poseStack,
                buffer,
                packedLight,
                part,
                limbSwing,
                limbSwingAmount,
                partialTick,
                ageInTicks,
                netHeadYaw,
                headPitch,
                TransformMode.FINAL
        );
    }

    /**
     * Does not apply the root part's own transform, unlike renderRootedPartTree; only descendants
     * are transformed.
     */
    public static boolean renderPartTreeRecursive(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            ChimerifyPart part,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            TransformMode mode
    ) {
        if (part == null) {
            return false;
        }

        return renderCurrentAndChildren(
                poseStack,
                buffer,
                packedLight,
                part,
                limbSwing,
                limbSwingAmount,
                partialTick,
                ageInTicks,
                netHeadYaw,
                headPitch,
                mode
        );
    }

    /**
     * Draws the node, then each non-null child inside its own push/pop pair so sibling transforms
     * never accumulate.
     */
    private static boolean renderCurrentAndChildren(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            ChimerifyPart part,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            TransformMode mode
    ) {
        boolean renderedAny = PartRenderCanvas.renderSinglePart(
                poseStack,
                buffer,
                packedLight,
                part,
                limbSwing,
                limbSwingAmount,
                partialTick,
                ageInTicks,
                netHeadYaw,
                headPitch
        );

        if (part.children == null || part.children.isEmpty()) {
            return renderedAny;
        }

        for (ChimerifyPart child : part.children.values()) {
            if (child == null) {
                continue;
            }

            poseStack.m_85836_();
            applyPartTransform(poseStack, child, mode);

            // The non-short-circuit |= still renders every later child after one has already
            // drawn.
            renderedAny |= renderCurrentAndChildren(
                    poseStack,
                    buffer,
                    packedLight,
                    child,
                    limbSwing,
                    limbSwingAmount,
                    partialTick,
                    ageInTicks,
                    netHeadYaw,
                    headPitch,
                    mode
            );

            poseStack.m_85849_();
        }

        return renderedAny;
    }

    /**
     * Null pose stack or part leaves the stack untouched. Scale is read from the part's scale
     * fields in both modes; only pivot and rotation depend on the mode.
     */
    public static void applyPartTransform(PoseStack poseStack, ChimerifyPart part, TransformMode mode) {
        if (poseStack == null || part == null) {
            return;
        }

        float px;
        float py;
        float pz;

        float rx;
        float ry;
        float rz;

        if (mode == TransformMode.BASE) {
            px = part.basePivotX;
            py = part.basePivotY;
            pz = part.basePivotZ;

            rx = part.baseRotX;
            ry = part.baseRotY;
            rz = part.baseRotZ;
        } else {
            px = part.getFinalPivotX();
            py = part.getFinalPivotY();
            pz = part.getFinalPivotZ();

            rx = part.getFinalRotX();
            ry = part.getFinalRotY();
            rz = part.getFinalRotZ();
        }

        // Pivots are divided by 16 before translating; a pivot of 8 moves the stack by 0.5.
        poseStack.m_252880_(px / 16.0f, py / 16.0f, pz / 16.0f);
        RigTransforms.applyPartRotation(poseStack, rx, ry, rz);

        // Scaling is skipped when all three factors are exactly 1.
        if (part.scaleX != 1.0f || part.scaleY != 1.0f || part.scaleZ != 1.0f) {
            poseStack.m_85841_(part.scaleX, part.scaleY, part.scaleZ);
        }
    }
}
