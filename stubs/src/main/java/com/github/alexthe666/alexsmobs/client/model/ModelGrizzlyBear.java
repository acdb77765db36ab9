// Stand-in of Alex's Mobs content (another mod, not part of this project): a small Citadel model for the project's Citadel backend.
package com.github.alexthe666.alexsmobs.client.model;

import com.github.alexthe666.alexsmobs.entity.EntityGrizzlyBear;
import com.github.alexthe666.citadel.client.model.AdvancedEntityModel;
import com.github.alexthe666.citadel.client.model.AdvancedModelBox;
import java.util.List;

/**
 * A quadruped bear on a 128x128 texture: a root box at ground level (y 24) whose children are
 * body, head (with a snout cube), legFrontLeft, legFrontRight, legBackLeft and legBackRight.
 */
public class ModelGrizzlyBear extends AdvancedEntityModel<EntityGrizzlyBear> {
    public final AdvancedModelBox root;
    public final AdvancedModelBox body;
    public final AdvancedModelBox head;
    public final AdvancedModelBox legFrontLeft;
    public final AdvancedModelBox legFrontRight;
    public final AdvancedModelBox legBackLeft;
    public final AdvancedModelBox legBackRight;

    public ModelGrizzlyBear() {
        texWidth = 128;
        texHeight = 128;
        root = new AdvancedModelBox(this, "root");
        root.setRotationPoint(0.0F, 24.0F, 0.0F);

        body = new AdvancedModelBox(this, "body");
        body.setRotationPoint(0.0F, -17.0F, 0.0F);
        body.setTextureOffset(0, 0).addBox(-8.0F, -7.0F, -14.0F, 16, 15, 28);
        root.addChild(body);

        head = new AdvancedModelBox(this, "head");
        head.setRotationPoint(0.0F, -19.0F, -14.0F);
        head.setTextureOffset(0, 44).addBox(-5.0F, -5.0F, -9.0F, 10, 9, 9);
        head.setTextureOffset(38, 44).addBox(-3.0F, -1.0F, -13.0F, 6, 5, 4);
        root.addChild(head);

        legFrontLeft = leg("legFrontLeft", 4.5F, -9.0F, -9.0F, 0, 62);
        legFrontRight = leg("legFrontRight", -4.5F, -9.0F, -9.0F, 24, 62);
        legBackLeft = leg("legBackLeft", 4.5F, -9.0F, 9.0F, 48, 62);
        legBackRight = leg("legBackRight", -4.5F, -9.0F, 9.0F, 72, 62);
        updateDefaultPose();
    }

    private AdvancedModelBox leg(String name, float x, float y, float z, int texU, int texV) {
        AdvancedModelBox leg = new AdvancedModelBox(this, name);
        leg.setRotationPoint(x, y, z);
        leg.setTextureOffset(texU, texV).addBox(-3.0F, 0.0F, -3.0F, 6, 9, 6);
        root.addChild(leg);
        return leg;
    }

    @Override
    public Iterable<AdvancedModelBox> getAllParts() {
        return List.of(root, body, head, legFrontLeft, legFrontRight, legBackLeft, legBackRight);
    }

    /**
     * This stub ignores every argument and only resets each box to its default pose, so the bear
     * never walks or turns its head, unlike Alex's Mobs' own grizzly model, which animates its
     * parts from them.
     */
    @Override
    public void m_6973_(EntityGrizzlyBear entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        resetToDefaultPose();
    }
}
