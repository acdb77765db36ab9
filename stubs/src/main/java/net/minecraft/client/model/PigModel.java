// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class PigModel<T extends Entity> extends QuadrupedModel<T> {
    public PigModel(ModelPart root) {
        super(root);
    }

    /**
     * Stand-in of the pig layer (64x32 texture), sizes in model units: head 8x8x8 pivoted at
     * (0,12,-6) (cube from -4,-4,-8) with a 4x3x1 snout; body 10x16x8 pivoted at (0,11,2) and
     * turned a quarter turn about X (xRot = PI/2); legs 4x6x4 (cube from -2,0,-2) pivoted at
     * (-3,18,7), (3,18,7), (-3,18,-5), (3,18,-5).
     */
    public static ModelPart createStandInRoot() {
        return StandInParts.root(
                "head", StandInParts.part(0, 12, -6, 0,
                        StandInParts.cube(0, 0, -4, -4, -8, 8, 8, 8, 0, 64, 32),
                        StandInParts.cube(16, 16, -2, 0, -9, 4, 3, 1, 0, 64, 32)),
                "body", StandInParts.part(0, 11, 2, (float) Math.PI / 2.0F,
                        StandInParts.cube(28, 8, -5, -10, -7, 10, 16, 8, 0, 64, 32)),
                "right_hind_leg", StandInParts.part(-3, 18, 7, 0, StandInParts.cube(0, 16, -2, 0, -2, 4, 6, 4, 0, 64, 32)),
                "left_hind_leg", StandInParts.part(3, 18, 7, 0, StandInParts.cube(0, 16, -2, 0, -2, 4, 6, 4, 0, 64, 32)),
                "right_front_leg", StandInParts.part(-3, 18, -5, 0, StandInParts.cube(0, 16, -2, 0, -2, 4, 6, 4, 0, 64, 32)),
                "left_front_leg", StandInParts.part(3, 18, -5, 0, StandInParts.cube(0, 16, -2, 0, -2, 4, 6, 4, 0, 64, 32)));
    }
}
