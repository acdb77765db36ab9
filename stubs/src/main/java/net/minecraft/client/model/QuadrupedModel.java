// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/**
 * A four-legged model from a root with children head, body, right_hind_leg, left_hind_leg,
 * right_front_leg, left_front_leg. setupAnim turns the head to the look angles.
 */
public class QuadrupedModel<T extends Entity> extends EntityModel<T> {
    protected final ModelPart f_103492_;
    protected final ModelPart f_103493_;
    protected final ModelPart f_170852_;
    protected final ModelPart f_170853_;
    protected final ModelPart f_170854_;
    protected final ModelPart f_170855_;

    protected QuadrupedModel(ModelPart root) {
        this.f_103492_ = root.m_171324_("head");
        this.f_103493_ = root.m_171324_("body");
        this.f_170852_ = root.m_171324_("right_hind_leg");
        this.f_170853_ = root.m_171324_("left_hind_leg");
        this.f_170854_ = root.m_171324_("right_front_leg");
        this.f_170855_ = root.m_171324_("left_front_leg");
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        f_103492_.f_104203_ = headPitch * ((float) Math.PI / 180.0F);
        f_103492_.f_104204_ = netHeadYaw * ((float) Math.PI / 180.0F);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        for (ModelPart part : List.of(f_103492_, f_103493_, f_170852_, f_170853_, f_170854_, f_170855_)) {
            part.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }
}
