/*
 * Checks that captureModelState records enough of a HumanoidModel that restoreModelState can undo
 * later changes to those fields.
 */
package net.beldavel.chimerify.core.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

class LivingEntityAnimatorTest {

    /** The donor model's young, crouching and arm-pose flags, posed over for one part, come back afterwards. */
    @Test
    void theDonorModelsFlagsAreSavedAndPutBack() {
        HumanoidModel<LivingEntity> donor = new HumanoidModel<>(HumanoidModel.createStandInRoot());
        donor.f_102610_ = false;
        donor.f_102817_ = true;
        donor.f_102815_ = HumanoidModel.ArmPose.BOW_AND_ARROW;
        LivingEntityAnimator.ModelStateSnapshot saved = LivingEntityAnimator.captureModelState(donor);

        // Each field is set to a value different from the saved one, so a restore that skipped any
        // field would fail its assertion below.
        donor.f_102610_ = true;
        donor.f_102817_ = false;
        donor.f_102815_ = HumanoidModel.ArmPose.EMPTY;
        LivingEntityAnimator.restoreModelState(donor, saved);

        assertFalse(donor.f_102610_);
        assertTrue(donor.f_102817_);
        assertEquals(HumanoidModel.ArmPose.BOW_AND_ARROW, donor.f_102815_);
    }
}
