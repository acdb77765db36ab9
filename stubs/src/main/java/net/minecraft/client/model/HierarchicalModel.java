// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/**
 * A model drawn from one root part. In the game root() is abstract and each subclass keeps its
 * own root field; the stand-in also takes the root in a constructor for convenience.
 */
public abstract class HierarchicalModel<E extends Entity> extends EntityModel<E> {
    private final ModelPart root;

    protected HierarchicalModel() {
        this.root = null;
    }

    protected HierarchicalModel(ModelPart root) {
        this.root = root;
    }

    /** root. */
    public ModelPart m_142109_() {
        return root;
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        ModelPart part = m_142109_();
        if (part != null) {
            part.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }
}
