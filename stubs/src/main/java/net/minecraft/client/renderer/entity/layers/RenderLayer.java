// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** An extra pass drawn after the renderer's model, sharing its model and texture. */
public abstract class RenderLayer<T extends Entity, M extends EntityModel<T>> {
    private final RenderLayerParent<T, M> f_117344_;

    public RenderLayer(RenderLayerParent<T, M> renderer) {
        this.f_117344_ = renderer;
    }

    /** getParentModel. */
    public M m_117386_() {
        return f_117344_.m_7200_();
    }

    /** getTextureLocation. */
    protected ResourceLocation m_117347_(T entity) {
        return f_117344_.m_5478_(entity);
    }

    /** render. */
    public abstract void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                                 float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                                 float netHeadYaw, float headPitch);
}
