// Stand-in of Ice and Fire content (another mod, not part of this project): a small Citadel model for the project's Citadel backend.
package com.github.alexthe666.iceandfire.client.model;

import com.github.alexthe666.citadel.client.model.AdvancedEntityModel;
import com.github.alexthe666.citadel.client.model.AdvancedModelBox;
import com.github.alexthe666.iceandfire.entity.EntityHippogryph;
import java.util.List;

/**
 * A hippogryph on a 128x128 texture: body (pivot at y 8) with children neck (whose child is head,
 * with a beak cube), legFrontLeft, legFrontRight, legBackLeft, legBackRight, wingLeft and
 * wingRight. The neck leans forward a little.
 */
public class ModelHippogryph extends AdvancedEntityModel<EntityHippogryph> {
    public final AdvancedModelBox body;
    public final AdvancedModelBox neck;
    public final AdvancedModelBox head;
    public final AdvancedModelBox legFrontLeft;
    public final AdvancedModelBox legFrontRight;
    public final AdvancedModelBox legBackLeft;
    public final AdvancedModelBox legBackRight;
    public final AdvancedModelBox wingLeft;
    public final AdvancedModelBox wingRight;

    public ModelHippogryph() {
        texWidth = 128;
        texHeight = 128;
        body = new AdvancedModelBox(this, "body");
        body.setRotationPoint(0.0F, 8.0F, 0.0F);
        body.setTextureOffset(0, 34).addBox(-5.0F, -5.0F, -10.0F, 10, 11, 20);

        neck = new AdvancedModelBox(this, "neck");
        neck.setRotationPoint(0.0F, -3.0F, -9.0F);
        neck.rotateAngleX = 0.35F;
        neck.setTextureOffset(0, 0).addBox(-2.5F, -10.0F, -3.0F, 5, 11, 5);
        body.addChild(neck);

        head = new AdvancedModelBox(this, "head");
        head.setRotationPoint(0.0F, -10.0F, 0.0F);
        head.rotateAngleX = -0.35F;
        head.setTextureOffset(22, 0).addBox(-3.0F, -6.0F, -6.0F, 6, 6, 8);
        head.setTextureOffset(52, 0).addBox(-1.5F, -4.0F, -10.0F, 3, 4, 4);
        neck.addChild(head);

        legFrontLeft = leg("legFrontLeft", 3.0F, 5.0F, -7.0F, 0, 66);
        legFrontRight = leg("legFrontRight", -3.0F, 5.0F, -7.0F, 14, 66);
        legBackLeft = leg("legBackLeft", 3.0F, 5.0F, 7.0F, 28, 66);
        legBackRight = leg("legBackRight", -3.0F, 5.0F, 7.0F, 42, 66);

        wingLeft = new AdvancedModelBox(this, "wingLeft");
        wingLeft.setRotationPoint(5.0F, -4.0F, -6.0F);
        wingLeft.setTextureOffset(0, 82).addBox(0.0F, -1.0F, 0.0F, 16, 1, 12);
        body.addChild(wingLeft);

        wingRight = new AdvancedModelBox(this, "wingRight");
        wingRight.setRotationPoint(-5.0F, -4.0F, -6.0F);
        wingRight.setTextureOffset(0, 96).addBox(-16.0F, -1.0F, 0.0F, 16, 1, 12);
        body.addChild(wingRight);
        updateDefaultPose();
    }

    private AdvancedModelBox leg(String name, float x, float y, float z, int texU, int texV) {
        AdvancedModelBox leg = new AdvancedModelBox(this, name);
        leg.setRotationPoint(x, y, z);
        leg.setTextureOffset(texU, texV).addBox(-1.5F, 0.0F, -1.5F, 3, 11, 3);
        body.addChild(leg);
        return leg;
    }

    @Override
    public Iterable<AdvancedModelBox> getAllParts() {
        return List.of(body, neck, head, legFrontLeft, legFrontRight, legBackLeft, legBackRight, wingLeft, wingRight);
    }

    @Override
    public void m_6973_(EntityHippogryph entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        // Every argument of setupAnim is ignored here, and each frame only restores the pose saved
        // by updateDefaultPose, so limb swing, age and head yaw and pitch never move a box; Ice
        // and Fire's hippogryph model animates its parts from these values.
        resetToDefaultPose();
    }
}
