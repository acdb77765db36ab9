// Stand-in of the Citadel library (used by Alex's Mobs and Ice and Fire), not part of this project: only what the project's reflective Citadel backend reads.
package com.github.alexthe666.citadel.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

/**
 * Base of Citadel entity models: a tree of AdvancedModelBox parts. getAllParts lists every box;
 * updateDefaultPose stores the current pose of each box as its default and resetToDefaultPose
 * puts it back. texWidth/texHeight are the texture size the boxes normalise their UVs by (set them
 * before making the boxes).
 */
public abstract class AdvancedEntityModel<T extends Entity> extends EntityModel<T> {
    public int texWidth = 64;
    public int texHeight = 32;

    protected AdvancedEntityModel() {
    }

    /** Every box of the model. */
    public abstract Iterable<AdvancedModelBox> getAllParts();

    public void updateDefaultPose() {
        for (AdvancedModelBox box : getAllParts()) {
            box.updateDefaultPose();
        }
    }

    public void resetToDefaultPose() {
        for (AdvancedModelBox box : getAllParts()) {
            box.resetToDefaultPose();
        }
    }

    /** renderToBuffer: walks the boxes without a parent; nothing is drawn. */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        for (AdvancedModelBox box : getAllParts()) {
            if (box.getParent() == null) {
                box.render(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
            }
        }
    }
}
