/*
 * Poses a pooled preview entity's model and saves, copies or restores a handful of per-model pose
 * values. animateForPreview clears the entity's tick and rotation fields and then calls
 * applyAnimations with all-zero inputs. applyAnimations gets the model through the renderer's
 * m_7200_ and runs m_6839_ before m_6973_. captureModelState and restoreModelState carry six
 * values through ModelStateSnapshot, so a caller can capture before posing and restore afterwards.
 * syncModelState copies the same values from a source entity and model onto a target model, and
 * the private reflection helpers skip fields the model lacks without error.
 */
package net.beldavel.chimerify.core.client.render;

import java.lang.reflect.Field;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Helpers that pose a preview entity's model, and save, copy or restore model flags that are
 * reached by field name through reflection, under the SRG names the game runs with (crouching
 * f_102817_, left and right arm pose f_102815_ and f_102816_). A field the model class lacks is
 * skipped without error.
 */
public final class LivingEntityAnimator {
    private LivingEntityAnimator() {}

    /**
     * Gives the model a fixed neutral pose, so the result does not depend on what was last done to
     * the reused preview entity; a null argument does nothing.
     */
    public static void animateForPreview(MaskedEntityPartRenderer.PreparedPartRender prepared) {
        if (prepared == null) return;
        // These entity fields are zeroed before the model runs, because the model reads them from
        // the entity while it poses.
        prepared.entity().f_19797_ = 0;
        prepared.entity().m_146922_(0.0F);
        prepared.entity().f_19859_ = 0.0F;
        prepared.entity().m_146926_(0.0F);
        prepared.entity().f_19860_ = 0.0F;
        prepared.entity().f_20883_ = 0.0F;
        prepared.entity().f_20884_ = 0.0F;
        prepared.entity().f_20885_ = 0.0F;
        prepared.entity().f_20886_ = 0.0F;
        applyAnimations(prepared, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Reads the three public model fields and the three reflective ones into one record; a null
     * model yields the all-default snapshot.
     */
    public static ModelStateSnapshot captureModelState(EntityModel<?> model) {
        if (model == null) return ModelStateSnapshot.empty();
        return new ModelStateSnapshot(
                model.f_102608_,
                model.f_102609_,
                model.f_102610_,
                readBooleanField(model, "f_102817_", false),
                readField(model, "f_102815_"),
                readField(model, "f_102816_")
        );
    }

    /**
     * Writes the snapshot back in the same field order it was captured; a null model or snapshot
     * leaves everything untouched.
     */
    public static void restoreModelState(EntityModel<?> model, ModelStateSnapshot snapshot) {
        if (model == null || snapshot == null) return;
        model.f_102608_ = snapshot.attackTime();
        model.f_102609_ = snapshot.riding();
        model.f_102610_ = snapshot.young();
        writeBooleanField(model, "f_102817_", snapshot.crouching());
        writeField(model, "f_102815_", snapshot.leftArmPose());
        writeField(model, "f_102816_", snapshot.rightArmPose());
    }

    /**
     * Attack time comes from the entity at partialTick, and riding is true only when a vehicle
     * exists and its shouldRiderSit is true. Crouching starts from the entity's m_6047_ but is
     * overridden by the source model's flag when that field exists. Each arm pose keeps the
     * target's current value unless the source model has a non-null one. With a null sourceModel,
     * the target's own arm poses are simply written back.
     */
    public static void syncModelState(EntityModel<?> targetModel, LivingEntity sourceEntity, EntityModel<?> sourceModel, float partialTick) {
        if (targetModel == null || sourceEntity == null) return;
        targetModel.f_102608_ = sourceEntity.m_21324_(partialTick);
        Entity vehicle = sourceEntity.m_20202_();
        targetModel.f_102609_ = vehicle != null && vehicle.shouldRiderSit();
        targetModel.f_102610_ = sourceEntity.m_6162_();
        boolean crouching = sourceEntity.m_6047_();
        Object leftArmPose = readField(targetModel, "f_102815_");
        Object rightArmPose = readField(targetModel, "f_102816_");
        if (sourceModel != null) {
            crouching = readBooleanField(sourceModel, "f_102817_", crouching);
            Object sourceLeftArmPose = readField(sourceModel, "f_102815_");
            Object sourceRightArmPose = readField(sourceModel, "f_102816_");
            if (sourceLeftArmPose != null) leftArmPose = sourceLeftArmPose;
            if (sourceRightArmPose != null) rightArmPose = sourceRightArmPose;
        }
        writeBooleanField(targetModel, "f_102817_", crouching);
        writeField(targetModel, "f_102815_", leftArmPose);
        writeField(targetModel, "f_102816_", rightArmPose);
    }

    public static void applyAnimations(
            MaskedEntityPartRenderer.PreparedPartRender prepared,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        if (prepared == null || prepared.renderer() == null) return;
        // Any exception from the model's own code, including a cast failure when the model expects
        // a different entity class, is swallowed, so the preview keeps whatever pose it had.
        try {
            EntityModel<?> model = prepared.renderer().m_7200_();
            safePrepareMobModel(model, prepared.entity(), limbSwing, limbSwingAmount, partialTick);
            safeSetupAnim(model, prepared.entity(), limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null for a null target, a field that no class in the chain declares, or an access
     * failure.
     */
    private static Object readField(Object target, String fieldName) {
        Field field = findField(target != null ? target.getClass() : null, fieldName);
        if (field == null || target == null) return null;
        try {
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    private static boolean readBooleanField(Object target, String fieldName, boolean defaultValue) {
        Object value = readField(target, fieldName);
        // Anything that is not a Boolean, including null from a missing field, falls back to
        // defaultValue.
        return value instanceof Boolean bool ? bool : defaultValue;
    }

    private static void writeBooleanField(Object target, String fieldName, boolean value) {
        writeField(target, fieldName, value);
    }

    /**
     * A value of the wrong type raises IllegalArgumentException, which is ignored like a missing
     * field, so the write just does not happen.
     */
    private static void writeField(Object target, String fieldName, Object value) {
        Field field = findField(target != null ? target.getClass() : null, fieldName);
        if (field == null || target == null) return;
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException | IllegalArgumentException ignored) {
        }
    }

    /**
     * Searches from the runtime class up to, but not including, Object; the first declaring class
     * wins, so a subclass field hides a same-named superclass one.
     */
    private static Field findField(Class<?> type, String fieldName) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static <T extends Entity> void safePrepareMobModel(
            EntityModel<T> model,
            Entity entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick
    ) {
        // The cast is unchecked and erases to Entity, so a mismatched entity type only fails
        // inside the model method, where applyAnimations catches it.
        @SuppressWarnings("unchecked")
        T typedEntity = (T) entity;
        model.m_6839_(typedEntity, limbSwing, limbSwingAmount, partialTick);
    }

    private static <T extends Entity> void safeSetupAnim(
            EntityModel<T> model,
            Entity entity,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        @SuppressWarnings("unchecked")
        T typedEntity = (T) entity;
        model.m_6973_(typedEntity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }

    /**
     * The arm poses are held as Object because they are reached only by reflection and their type
     * is never named here.
     */
    public record ModelStateSnapshot(
            float attackTime,
            boolean riding,
            boolean young,
            boolean crouching,
            Object leftArmPose,
            Object rightArmPose
    ) {
        public static ModelStateSnapshot empty() {
            return new ModelStateSnapshot(0.0F, false, false, false, null, null);
        }
    }
}
