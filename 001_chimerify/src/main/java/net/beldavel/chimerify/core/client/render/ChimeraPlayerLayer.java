/*
 * Draws a player's chimera part tree over the player model, but only when the runtime manager
 * returns a runtime whose canRender is true. The render entry hands the runtime's render root to
 * renderNativePartTree. That method anchors the pose to a player model part and can draw rig debug
 * triangles. It then shifts by the body metrics' visual offset, resets every part's pose and walks
 * the tree depth first. A textured part with a donor model part takes its pose from that animated
 * part and draws it; other textured parts fall back to plain cube rendering.
 */
package net.beldavel.chimerify.core.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Optional;

import net.beldavel.chimerify.core.client.rig.RigBuildOptions;
import net.beldavel.chimerify.core.client.rig.RigSkeleton;
import net.beldavel.chimerify.core.client.rig.RuntimeRigLibrary;
import net.beldavel.chimerify.core.common.chimera.runtime.ChimeraRuntime;
import net.beldavel.chimerify.core.common.chimera.runtime.ChimeraRuntimeManager;
import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Renders native Chimerify chimera parts by overlaying them on the player model.
 * Each ChimerifyPart only renders its own cubes (not children) - the recursive
 * rendering handles children separately with proper transforms.
 */
public class ChimeraPlayerLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public ChimeraPlayerLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    /**
     * Called per rendered player; the animation arguments are passed unchanged down to every part,
     * so donor models animate with the player's own limb swing, age and head angles.
     */
    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            AbstractClientPlayer player,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        Optional<ChimeraRuntime> runtimeOpt = ChimeraRuntimeManager.getRuntime(player);
        if (runtimeOpt.isEmpty() || !runtimeOpt.get().canRender()) {
            return;
        }

        ChimeraRuntime runtime = runtimeOpt.get();
        // The model obtained here supplies the anchor part for the whole tree.
        PlayerModel<AbstractClientPlayer> playerModel = m_117386_();

        // Render the root part tree
        ChimerifyPart rootBody = runtime.getRenderRoot();
        renderNativePartTree(poseStack, buffer, packedLight, player, playerModel, rootBody, runtime,
                limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
    }

    private void renderNativePartTree(
             PoseStack poseStack,
             MultiBufferSource buffer,
             int packedLight,
             AbstractClientPlayer player,
             PlayerModel<AbstractClientPlayer> playerModel,
             ChimerifyPart rootBody,
             ChimeraRuntime runtime,
             float limbSwing,
             float limbSwingAmount,
             float partialTick,
             float ageInTicks,
             float netHeadYaw,
             float headPitch
    ) {
        // Returning before the first poseStack call means no scope is opened that would need
        // closing.
        if (playerModel == null || rootBody == null) {
            return;
        }

        // Paired with the poseStack call at the end of this method, so the anchor, debug and
        // offset transforms stay local to this chimera and do not reach later layers.
        poseStack.m_85836_();

        // Anchor the chimera to the player's body part transform.
        playerModel.f_102810_.m_104299_(poseStack);

        // The debug skeleton is built from the root with runtime children but not static ones, and
        // is drawn before the visual offset is applied, so it follows the anchored pose only.
        if (ChimerifyConfig.isShowConnectionTriangles()) {
            RigBuildOptions rigOptions = RigBuildOptions.defaults()
                    .includeStaticChildren(false)
                    .includeRuntimeChildren(true);
            RigSkeleton skeleton = RuntimeRigLibrary.build(rootBody, rigOptions);
            RigTriangleDebugRenderer.render(poseStack, buffer, skeleton, 16.0f);
            // Only a concrete BufferSource receives this call with the prism render type; any
            // other MultiBufferSource skips it.
            if (buffer instanceof MultiBufferSource.BufferSource bufferSource) {
                bufferSource.m_109912_(RigTriangleDebugRenderer.prismRenderType());
            }
        }

        var bodyMetrics = runtime.getBodyMetrics();
        Vec3 visualShift = bodyMetrics.visualOffset();
        // X and Z move by the offset, while Y moves by 1.5 minus the offset's Y; for an offset of
        // (0, 0.25, 0) the translation is (0, 1.25, 0).
        poseStack.m_85837_(visualShift.f_82479_, 1.5 - visualShift.f_82480_, visualShift.f_82481_);

        // The whole tree is reset before any part is transformed, including textureless parts that
        // are never drawn; updatePose during the walk then writes new values only for parts that
        // resolve a donor part.
        resetPartTreePoseRecursive(rootBody);


        renderNativePartTreeRecursive(poseStack, buffer, packedLight, player, rootBody,
                limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);

        poseStack.m_85849_();
    }

    /**
     * Depth-first over children.values(); a null part or null children map ends that branch.
     */
    private void resetPartTreePoseRecursive(ChimerifyPart part) {
        if (part == null) {
            return;
        }
        part.resetPose();
        if (part.children != null) {
            for (ChimerifyPart child : part.children.values()) {
                resetPartTreePoseRecursive(child);
            }
        }
    }

    /**
     * Pre-order walk: a part's transform is applied and the part drawn, then each non-null child
     * recurses inside the same scope, and the scope closes afterwards, so every sibling starts
     * from the parent's transform rather than from a previous sibling's.
     */
    private void renderNativePartTreeRecursive(
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            AbstractClientPlayer player,
            ChimerifyPart chimeraPart,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        if (chimeraPart == null) {
            return;
        }

        poseStack.m_85836_();

        // Apply this part's transform only once before rendering it.
        // Hierarchy propagation is represented by parent recursion.
        PartTreeRenderer.applyPartTransform(poseStack, chimeraPart, PartTreeRenderer.TransformMode.FINAL);
        renderSingleNativePart(poseStack, buffer, packedLight, player, chimeraPart,
                limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);

        if (chimeraPart.children != null && !chimeraPart.children.isEmpty()) {
            for (Map.Entry<String, ChimerifyPart> childEntry : chimeraPart.children.entrySet()) {
                ChimerifyPart child = childEntry.getValue();
                if (child == null) continue;

                renderNativePartTreeRecursive(poseStack, buffer, packedLight, player, child,
                        limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
            }

        }

        poseStack.m_85849_();
    }

    private void renderSingleNativePart(
             PoseStack poseStack,
             MultiBufferSource buffer,
             int packedLight,
             AbstractClientPlayer player,
             ChimerifyPart chimeraPart,
             float limbSwing,
             float limbSwingAmount,
             float partialTick,
             float ageInTicks,
             float netHeadYaw,
             float headPitch
    ) {
        // A part without a texture draws nothing itself, but the caller still recurses into its
        // children.
        if (chimeraPart.texture == null) {
            return;
        }

        // The texture is resolved per player and a consumer is requested for each part, so parts
        // in one tree can use different textures.
        ResourceLocation tex = PartRenderCanvas.getEffectiveTexture(chimeraPart, player);
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110458_(tex));

        // An exception while drawing this part ends only this part's drawing; control returns to
        // the caller, which still visits the children.
        try {
            // The prepared render is closed on every exit, early returns included; with no
            // prepared render or no selected part, the part's own cube definitions are drawn
            // instead.
            try (MaskedEntityPartRenderer.PreparedPartRender prepared = MaskedEntityPartRenderer.beginPartRender(chimeraPart)) {
                if (prepared == null || !prepared.hasSelectedPart()) {
                    ChimerifyCubeRenderer.renderPartCubes(poseStack, consumer, packedLight, chimeraPart);
                    return;
                }

                // The donor model's state is captured before the entity sync and animation change
                // it, and the finally block restores it whether or not drawing succeeds; a null
                // renderer yields a null model here.
                EntityModel<? extends LivingEntity> donorModel = prepared.renderer() != null ? prepared.renderer().m_7200_() : null;
                LivingEntityAnimator.ModelStateSnapshot modelSnapshot = LivingEntityAnimator.captureModelState(donorModel);
                try {
                    // Order matters: entity values are copied first, then model state is synced
                    // from this layer's player model, then animations run on top of that state.
                    syncDonorEntity(prepared.entity(), player);
                    LivingEntityAnimator.syncModelState(donorModel, player, m_117386_(), partialTick);

                    LivingEntityAnimator.applyAnimations(prepared, limbSwing, limbSwingAmount,
                            partialTick, ageInTicks, netHeadYaw, headPitch);

                    ModelPart selectedPart = prepared.selectedPart();
                    if (selectedPart == null) {
                        ChimerifyCubeRenderer.renderPartCubes(poseStack, consumer, packedLight, chimeraPart);
                        return;
                    }

                    // The donor part's six values are copied into the chimera part's pose, which
                    // applyPartTransform has already used for this part.
                    chimeraPart.updatePose(
                            selectedPart.f_104200_,
                            selectedPart.f_104201_,
                            selectedPart.f_104202_,
                            selectedPart.f_104203_,
                            selectedPart.f_104204_,
                            selectedPart.f_104205_
                    );

                    // The first three values are zeroed only for this draw, so the donor part
                    // renders at the current pose stack position; the snapshot puts all of them
                    // back even if drawing throws.
                    RenderSnapshots.TransformSnapshot snapshot = RenderSnapshots.TransformSnapshot.capture(selectedPart);
                    try {
                        selectedPart.f_104200_ = 0.0F;
                        selectedPart.f_104201_ = 0.0F;
                        selectedPart.f_104202_ = 0.0F;
                        selectedPart.m_104301_(poseStack, consumer, packedLight, OverlayTexture.f_118083_);
                    } finally {
                        snapshot.restore(selectedPart);
                    }
                } finally {
                    LivingEntityAnimator.restoreModelState(donorModel, modelSnapshot);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies nine values from the player onto the donor entity, two of them through setter calls,
     * so the donor's animation sees the player's current values.
     */
    private void syncDonorEntity(LivingEntity donor, AbstractClientPlayer player) {
        donor.f_19797_ = player.f_19797_;
        donor.m_146922_(player.m_146908_());
        donor.f_19859_ = player.f_19859_;
        donor.m_146926_(player.m_146909_());
        donor.f_19860_ = player.f_19860_;
        donor.f_20883_ = player.f_20883_;
        donor.f_20884_ = player.f_20884_;
        donor.f_20885_ = player.f_20885_;
        donor.f_20886_ = player.f_20886_;
    }
}
