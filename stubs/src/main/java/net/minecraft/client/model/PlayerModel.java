// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.model;

import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;

/**
 * The player model: the biped plus the outer layer (sleeves, pants, jacket) as extra root
 * children left_sleeve, right_sleeve, left_pants, right_pants, jacket. Slim models have 3-wide
 * arms.
 */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    /** leftSleeve. */
    public final ModelPart f_103374_;
    /** rightSleeve. */
    public final ModelPart f_103375_;
    /** leftPants. */
    public final ModelPart f_103376_;
    /** rightPants. */
    public final ModelPart f_103377_;
    /** jacket. */
    public final ModelPart f_103378_;
    private final boolean f_103380_;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderType::m_110473_);
        this.f_103380_ = slim;
        this.f_103374_ = root.m_171324_("left_sleeve");
        this.f_103375_ = root.m_171324_("right_sleeve");
        this.f_103376_ = root.m_171324_("left_pants");
        this.f_103377_ = root.m_171324_("right_pants");
        this.f_103378_ = root.m_171324_("jacket");
    }

    /**
     * Stand-in of the player layer (64x64): the biped of HumanoidModel.createStandInRoot, with
     * the left limbs on their own texture areas, arms 3 wide when slim (right arm cube from
     * -2,-2,-2, left from -1,-2,-2), and each outer-layer part a copy of its limb inflated by 0.25.
     */
    public static ModelPart createStandInRoot(boolean slim) {
        float armW = slim ? 3 : 4;
        float rightArmX = slim ? -2 : -3;
        return StandInParts.root(
                "head", StandInParts.part(0, 0, 0, 0, StandInParts.cube(0, 0, -4, -8, -4, 8, 8, 8, 0, 64, 64)),
                "hat", StandInParts.part(0, 0, 0, 0, StandInParts.cube(32, 0, -4, -8, -4, 8, 8, 8, 0.5F, 64, 64)),
                "body", StandInParts.part(0, 0, 0, 0, StandInParts.cube(16, 16, -4, 0, -2, 8, 12, 4, 0, 64, 64)),
                "right_arm", StandInParts.part(-5, 2, 0, 0, StandInParts.cube(40, 16, rightArmX, -2, -2, armW, 12, 4, 0, 64, 64)),
                "left_arm", StandInParts.part(5, 2, 0, 0, StandInParts.cube(32, 48, -1, -2, -2, armW, 12, 4, 0, 64, 64)),
                "right_leg", StandInParts.part(-1.9F, 12, 0, 0, StandInParts.cube(0, 16, -2, 0, -2, 4, 12, 4, 0, 64, 64)),
                "left_leg", StandInParts.part(1.9F, 12, 0, 0, StandInParts.cube(16, 48, -2, 0, -2, 4, 12, 4, 0, 64, 64)),
                "left_sleeve", StandInParts.part(5, 2, 0, 0, StandInParts.cube(48, 48, -1, -2, -2, armW, 12, 4, 0.25F, 64, 64)),
                "right_sleeve", StandInParts.part(-5, 2, 0, 0, StandInParts.cube(40, 32, rightArmX, -2, -2, armW, 12, 4, 0.25F, 64, 64)),
                "left_pants", StandInParts.part(1.9F, 12, 0, 0, StandInParts.cube(0, 48, -2, 0, -2, 4, 12, 4, 0.25F, 64, 64)),
                "right_pants", StandInParts.part(-1.9F, 12, 0, 0, StandInParts.cube(0, 32, -2, 0, -2, 4, 12, 4, 0.25F, 64, 64)),
                "jacket", StandInParts.part(0, 0, 0, 0, StandInParts.cube(16, 32, -4, 0, -2, 8, 12, 4, 0.25F, 64, 64)));
    }

    @Override
    protected Iterable<ModelPart> m_5608_() {
        return List.of(f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_,
                f_103376_, f_103377_, f_103374_, f_103375_, f_103378_);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        f_103376_.m_104315_(f_102814_);
        f_103377_.m_104315_(f_102813_);
        f_103374_.m_104315_(f_102812_);
        f_103375_.m_104315_(f_102811_);
        f_103378_.m_104315_(f_102810_);
    }
}
