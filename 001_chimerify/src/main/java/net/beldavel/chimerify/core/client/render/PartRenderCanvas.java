/*
 * Draws one chimera part into a buffer source, either through its backing entity model part or,
 * when no model part is selected, through ChimerifyCubeRenderer's direct cube path. Both entry
 * points prepare the part with MaskedEntityPartRenderer, pose it through LivingEntityAnimator, and
 * temporarily clear the selected model part's translation so the caller's pose stack alone places
 * it. The model part's transform is snapshotted before being changed and restored in a finally
 * block, so the shared model is returned unchanged even if drawing throws. getEffectiveTexture
 * maps a placeholder texture id to a concrete skin.
 */
package net.beldavel.chimerify.core.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class PartRenderCanvas {
    private PartRenderCanvas() {
    }

    /**
     * Returns true only when something was submitted for drawing; a null part or texture, a failed
     * preparation, or any exception yields false.
     */
    public static boolean renderSinglePart(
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
        if (part == null || part.texture == null) {
            return false;
        }

        try (MaskedEntityPartRenderer.PreparedPartRender prepared =
                     MaskedEntityPartRenderer.beginPartRender(part)) {
            // Without a selected model part the part's own cube data is drawn, with the texture
            // resolved as if no entity existed.
            if (prepared == null || !prepared.hasSelectedPart()) {
                ResourceLocation tex = getEffectiveTexture(part, null);
                VertexConsumer consumer = buffer.m_6299_(RenderType.m_110458_(tex));
                return ChimerifyCubeRenderer.renderPartCubes(
                        poseStack,
                        consumer,
                        packedLight,
                        part
                );
            }

            // Uses the caller's live animation inputs, unlike the tint variant, which applies the
            // fixed preview pose.
            LivingEntityAnimator.applyAnimations(
                    prepared,
                    limbSwing,
                    limbSwingAmount,
                    partialTick,
                    ageInTicks,
                    netHeadYaw,
                    headPitch
            );

            ModelPart selected = prepared.selectedPart();
            if (selected == null) {
                return false;
            }

            // Taken before the translation is cleared so the finally block can put back all nine
            // transform values.
            RenderSnapshots.TransformSnapshot snapshot =
                    RenderSnapshots.TransformSnapshot.capture(selected);

            // Zeroing the model part's own translation draws it at the pose stack's current
            // origin; otherwise its position inside the source entity would be added on top of the
            // tree transform.
            selected.f_104200_ = 0.0f;
            selected.f_104201_ = 0.0f;
            selected.f_104202_ = 0.0f;

            try {
                ResourceLocation tex = getEffectiveTexture(part, prepared.entity());
                VertexConsumer consumer = buffer.m_6299_(RenderType.m_110458_(tex));

                selected.m_104301_(
                        poseStack,
                        consumer,
                        packedLight,
                        OverlayTexture.f_118083_
                );
                return true;
            } finally {
                snapshot.restore(selected);
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Same flow as renderSinglePart but with a colour multiplier and the preview pose. An alpha at
     * or below 0.0001 returns false before any preparation, so a fully transparent tint costs
     * nothing.
     */
    public static boolean renderSinglePartTint(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            ChimerifyPart part,
            float r,
            float g,
            float b,
            float a
    ) {
        if (part == null || part.texture == null || a <= 0.0001F) {
            return false;
        }

        try (MaskedEntityPartRenderer.PreparedPartRender prepared =
                     MaskedEntityPartRenderer.beginPartRender(part)) {
            if (prepared == null || !prepared.hasSelectedPart()) {
                ResourceLocation tex = getEffectiveTexture(part, null);
                VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(tex));
                return ChimerifyCubeRenderer.renderPartCubes(
                        poseStack,
                        consumer,
                        packedLight,
                        part,
                        r,
                        g,
                        b,
                        a
                );
            }

            LivingEntityAnimator.animateForPreview(prepared);

            ModelPart selected = prepared.selectedPart();
            if (selected == null) {
                return false;
            }

            RenderSnapshots.TransformSnapshot snapshot =
                    RenderSnapshots.TransformSnapshot.capture(selected);

            selected.f_104200_ = 0.0f;
            selected.f_104201_ = 0.0f;
            selected.f_104202_ = 0.0f;

            try {
                ResourceLocation tex = getEffectiveTexture(part, prepared.entity());
                VertexConsumer consumer = buffer.m_6299_(RenderType.m_110473_(tex));

                selected.m_104306_(
                        poseStack,
                        consumer,
                        packedLight,
                        OverlayTexture.f_118083_,
                        r,
                        g,
                        b,
                        a
                );
                return true;
            } finally {
                snapshot.restore(selected);
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A null texture resolves to a fixed fallback texture, and any id other than
     * chimerify:player_skin is returned as is.
     */
    public static ResourceLocation getEffectiveTexture(
            ChimerifyPart part,
            LivingEntity entity
    ) {
        if (part.texture == null) {
            return new ResourceLocation("minecraft", "textures/misc/unknown_server.png");
        }

        if (part.texture.m_135827_().equals("chimerify")
                && part.texture.m_135815_().equals("player_skin")) {

            // The placeholder becomes the skin of the entity passed in when it is a client player;
            // a null entity or any other type falls through to the steve texture.
            if (entity instanceof AbstractClientPlayer clientPlayer) {
                return clientPlayer.m_108560_();
            }

            return new ResourceLocation("minecraft", "textures/entity/steve.png");
        }

        return part.texture;
    }
}
