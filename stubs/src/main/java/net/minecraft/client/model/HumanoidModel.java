// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The biped model. The constructor takes a root whose children are named head, hat, body,
 * right_arm, left_arm, right_leg, left_leg (getChild throws when one is missing, as in the game).
 * crouching and the two arm poses keep their SRG names, under which the project looks them up.
 * setupAnim only turns the head (and hat) to the look angles.
 */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    /** head. */
    public final ModelPart f_102808_;
    /** hat. */
    public final ModelPart f_102809_;
    /** body. */
    public final ModelPart f_102810_;
    /** rightArm. */
    public final ModelPart f_102811_;
    /** leftArm. */
    public final ModelPart f_102812_;
    /** rightLeg. */
    public final ModelPart f_102813_;
    /** leftLeg. */
    public final ModelPart f_102814_;
    /** leftArmPose. */
    public HumanoidModel.ArmPose f_102815_ = HumanoidModel.ArmPose.EMPTY;
    /** rightArmPose. */
    public HumanoidModel.ArmPose f_102816_ = HumanoidModel.ArmPose.EMPTY;
    /** crouching. */
    public boolean f_102817_;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::m_110458_);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        this.f_102808_ = root.m_171324_("head");
        this.f_102809_ = root.m_171324_("hat");
        this.f_102810_ = root.m_171324_("body");
        this.f_102811_ = root.m_171324_("right_arm");
        this.f_102812_ = root.m_171324_("left_arm");
        this.f_102813_ = root.m_171324_("right_leg");
        this.f_102814_ = root.m_171324_("left_leg");
    }

    /**
     * Stand-in of the game's humanoid layer (64x64 texture), sizes in model units: head 8x8x8
     * with its pivot at the origin (cube from -4,-8,-4) and a hat over it inflated by 0.5; body
     * 8x12x4 from -4,0,-2; arms 4x12x4 pivoted at (-5,2,0) / (5,2,0) with cubes from -3,-2,-2 and
     * -1,-2,-2; legs 4x12x4 pivoted at (-1.9,12,0) / (1.9,12,0) with cubes from -2,0,-2.
     */
    public static ModelPart createStandInRoot() {
        return StandInParts.root(
                "head", StandInParts.part(0, 0, 0, 0, StandInParts.cube(0, 0, -4, -8, -4, 8, 8, 8, 0, 64, 64)),
                "hat", StandInParts.part(0, 0, 0, 0, StandInParts.cube(32, 0, -4, -8, -4, 8, 8, 8, 0.5F, 64, 64)),
                "body", StandInParts.part(0, 0, 0, 0, StandInParts.cube(16, 16, -4, 0, -2, 8, 12, 4, 0, 64, 64)),
                "right_arm", StandInParts.part(-5, 2, 0, 0, StandInParts.cube(40, 16, -3, -2, -2, 4, 12, 4, 0, 64, 64)),
                "left_arm", StandInParts.part(5, 2, 0, 0, StandInParts.cube(40, 16, -1, -2, -2, 4, 12, 4, 0, 64, 64)),
                "right_leg", StandInParts.part(-1.9F, 12, 0, 0, StandInParts.cube(0, 16, -2, 0, -2, 4, 12, 4, 0, 64, 64)),
                "left_leg", StandInParts.part(1.9F, 12, 0, 0, StandInParts.cube(0, 16, -2, 0, -2, 4, 12, 4, 0, 64, 64)));
    }

    /** headParts. */
    protected Iterable<ModelPart> m_5607_() {
        return List.of(f_102808_);
    }

    /** bodyParts. */
    protected Iterable<ModelPart> m_5608_() {
        return List.of(f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        f_102808_.f_104204_ = netHeadYaw * ((float) Math.PI / 180.0F);
        f_102808_.f_104203_ = headPitch * ((float) Math.PI / 180.0F);
        f_102809_.m_104315_(f_102808_);
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        for (ModelPart part : m_5607_()) {
            part.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
        }
        for (ModelPart part : m_5608_()) {
            part.m_104306_(poseStack, consumer, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }

    /** copyPropertiesTo(HumanoidModel): pose of every part and the model flags. */
    public void m_102872_(HumanoidModel<T> other) {
        super.m_102624_(other);
        other.f_102815_ = this.f_102815_;
        other.f_102816_ = this.f_102816_;
        other.f_102817_ = this.f_102817_;
        other.f_102808_.m_104315_(f_102808_);
        other.f_102809_.m_104315_(f_102809_);
        other.f_102810_.m_104315_(f_102810_);
        other.f_102811_.m_104315_(f_102811_);
        other.f_102812_.m_104315_(f_102812_);
        other.f_102813_.m_104315_(f_102813_);
        other.f_102814_.m_104315_(f_102814_);
    }

    public enum ArmPose {
        EMPTY,
        ITEM,
        BLOCK,
        BOW_AND_ARROW,
        THROW_SPEAR,
        CROSSBOW_CHARGE,
        CROSSBOW_HOLD,
        SPYGLASS,
        TOOT_HORN,
        BRUSH;
    }
}
