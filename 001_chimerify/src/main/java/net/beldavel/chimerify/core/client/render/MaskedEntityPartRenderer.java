/*
 * Draws one chosen part of a pooled preview entity's model. beginPartRender hides every ModelPart
 * reachable from the model's ModelPart fields, records their prior visibility in an identity map,
 * and shows only the selected part. It returns a PreparedPartRender whose close puts that
 * visibility back, so each session must be closed before the model is used again.
 * renderPartInInventory draws the entity through InventoryScreen inside such a session.
 * renderPartTreeInGui instead sets up its own pose stack and hands the part tree to
 * PartTreeRenderer. The remaining methods estimate bounds, classify runtime attachment keys and
 * test whether one vanilla part sits below another.
 */
package net.beldavel.chimerify.core.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.framework.reflective.ModelPartReflectionHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.slf4j.Logger;

public final class MaskedEntityPartRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();

    private MaskedEntityPartRenderer() {}

    /* ========================================================================================== */
    /* PART RENDER SESSION. */
    /* ========================================================================================== */

    public static PreparedPartRender beginPartRender(ChimerifyPart part) {
        // A non-empty source path is preferred over partName as the name to look up.
        String lookupName = part == null
                ? null
                : (part.getSourcePath() != null && !part.getSourcePath().isEmpty() ? part.getSourcePath() : part.partName);
        // Returns null before any model state is touched, so no session exists and nothing needs
        // restoring.
        if (part == null || part.entityType == null || lookupName == null || lookupName.isEmpty()) return null;
        LOGGER.debug("[Chimerify] Starting part render session for '{}' ({})", lookupName, part.entityType);

        LivingEntity entity = PreviewEntityPool.getOrCreatePreviewEntity(part.entityType);
        if (entity == null) return null;

        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        EntityRenderer<? super LivingEntity> baseRenderer = dispatcher.m_114382_(entity);
        // Only living entity renderers expose a model here; any other renderer type ends the
        // session before anything is hidden.
        if (!(baseRenderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) return null;

        EntityModel<? extends LivingEntity> model = livingRenderer.m_7200_();
        // PLAYER SLOT RESOLUTION
        if (part.getCanonicalSlot() != null && part.entityType.m_135815_().equals("player")) {
            // For player parts with a canonical slot, the resolver picks the part first; if it
            // returns null, the general name lookup below runs instead.
            ModelPart canonicalPart = PlayerPartRenderResolver.resolve(part, model);
            if (canonicalPart != null) {
                // The map is keyed by identity, so two distinct ModelPart objects never share an
                // entry.
                Map<ModelPart, Boolean> originalVisibility = new IdentityHashMap<>();
                for (Field field : getModelPartFields(model.getClass())) {
                    ModelPart mp = ModelPartSearchUtils.getModelPartFromField(model, field);
                    // Every top-level part and its subtree is hidden through the shared map, and
                    // restoreVisibility later reads that same map.
                    if (mp != null) PartVisibilityManager.setVisibleRecursive(mp, false, originalVisibility);
                }
                PartVisibilityManager.setVisibleDirectOnly(canonicalPart, true, originalVisibility);
                return new PreparedPartRender(entity, livingRenderer, canonicalPart, originalVisibility);
            }
        }

        List<Field> fields = getModelPartFields(model.getClass());
        Map<ModelPart, Boolean> originalVisibility = new IdentityHashMap<>();
        for (Field field : fields) {
            ModelPart mp = ModelPartSearchUtils.getModelPartFromField(model, field);
            if (mp != null) PartVisibilityManager.setVisibleRecursive(mp, false, originalVisibility);
        }

        // The lookup runs after hiding so that only the selected part is made visible again.
        ModelPart selected = ModelPartSearchUtils.getModelPartByName(model, lookupName, fields);
        if (selected != null) {
            PartVisibilityManager.setVisibleDirectOnly(selected, true, originalVisibility);
            return new PreparedPartRender(entity, livingRenderer, selected, originalVisibility);
        }
        // When no part matches, visibility is restored here because no PreparedPartRender exists
        // to do it on close.
        PartVisibilityManager.restoreVisibility(originalVisibility);
        return null;
    }

    /* ========================================================================================== */
    /* INVENTORY PART PREVIEW. */
    /* ========================================================================================== */

    public static boolean renderPartInInventory(GuiGraphics g, ChimerifyPart part, int centerX, int centerY, int scale, float previewYaw, float previewPitch) {
        // Returns false without drawing when the part cannot be prepared.
        PreparedPartRender prepared = beginPartRender(part);
        if (prepared == null) return false;

        // Try-with-resources restores visibility even if drawing throws.
        try (PreparedPartRender render = prepared) {
            LivingEntity entity = prepared.entity();
            EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
            // Yaw is mirrored and pitch is negated; for example, previewYaw 30 and previewPitch 10
            // give entityYaw 150 and renderPitch -10.
            float entityYaw = 180.0F - previewYaw;
            float renderPitch = -previewPitch;
            entity.f_20883_ = entityYaw;
            entity.m_146922_(entityYaw);
            entity.m_146926_(renderPitch);
            // These fields are copied from the values just set, so every rotation field agrees.
            entity.f_19859_ = entity.m_146908_();
            entity.f_19860_ = entity.m_146909_();
            entity.f_20885_ = entity.m_146908_();
            entity.f_20886_ = entity.m_146908_();
            // The orientation is a 180-degree turn about one axis followed by the negated pitch
            // about another.
            Quaternionf orient = Axis.f_252403_.m_252977_(180.0F);
            orient.mul(Axis.f_252529_.m_252977_(renderPitch));
            // The dispatcher flag is turned off only for this draw and turned back on right after
            // it.
            dispatcher.m_114468_(false);
            // Scale is clamped to at least 1, so a scale of 0 or less draws at 1.
            InventoryScreen.m_280432_(g, centerX, centerY, Math.max(1, scale), orient, null, entity);
            dispatcher.m_114468_(true);
        }
        return true;
    }

    /**
     * Same as the overload below, with TransformMode.FINAL.
     */
    public static boolean renderPartTreeInGui(
            GuiGraphics g,
            ChimerifyPart rootPart,
            int centerX,
            int centerY,
            float scale,
            float previewYaw,
            float previewPitch,
            float cx, float cy, float cz
    ) {
        return renderPartTreeInGui(
                g,
                rootPart,
                centerX,
                centerY,
                scale,
                previewYaw,
                previewPitch,
                cx,
                cy,
                cz,
                PartTreeRenderer.TransformMode.FINAL
        );
    }

    public static boolean renderPartTreeInGui(
            GuiGraphics g,
            ChimerifyPart rootPart,
            int centerX,
            int centerY,
            float scale,
            float previewYaw,
            float previewPitch,
            float cx, float cy, float cz,
            PartTreeRenderer.TransformMode mode
    ) {
        // A null root returns false before the pose stack is pushed.
        if (rootPart == null) return false;
        PoseStack poseStack = g.m_280168_();
        // This push is matched by the pop at the end of the method.
        poseStack.m_85836_();
        poseStack.m_252880_((float) centerX, (float) centerY, 240.0F);
        // Scale is multiplied by 16, so scale 2 gives 32 per model unit.
        poseStack.m_85841_(scale * 16.0F, scale * 16.0F, scale * 16.0F);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(previewYaw + 180.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-previewPitch));
        // Applied last on the stack, this shift moves the point (cx, cy, cz), given in sixteenths,
        // to the origin first, so it becomes the rotation centre; for example, cy = 8 shifts by
        // -0.5.
        poseStack.m_252880_(-cx / 16.0F, -cy / 16.0F, -cz / 16.0F);
        MultiBufferSource.BufferSource buffer = Minecraft.m_91087_().m_91269_().m_110104_();
        boolean rendered = PartTreeRenderer.renderRootedPartTree(poseStack, buffer, 15728880, rootPart, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, mode);
        // The batched geometry is drawn before the pose stack is popped.
        buffer.m_109911_();
        poseStack.m_85849_();
        return rendered;
    }

    public static PartBounds estimatePartBounds(ChimerifyPart part) {
        // Copies the measurer's bounds into this class's own PartBounds type.
        return new PartBounds(PartGeometryMeasurer.estimatePartBounds(part));
    }

    /**
     * Keys starting with "runtime:" match. Otherwise the key must contain "_sock" and end with an
     * underscore followed by six or more digits. For example, "arm_sock_123456" is true,
     * "arm_sock_12345" is false, and "arm_sock" is false because "sock" is not digits.
     */
    public static boolean isRuntimeAttachmentKey(String key) {
        if (key == null || key.isEmpty()) return false;
        if (key.startsWith("runtime:")) return true;
        if (!key.contains("_sock")) return false;
        int underscore = key.lastIndexOf('_');
        if (underscore < 0 || underscore >= key.length() - 1) return false;
        for (int i = underscore + 1; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) return false;
        }
        return key.length() - 1 - underscore >= 6;
    }

    /**
     * Both parts must have the same entity type. Names resolve the same way as in beginPartRender,
     * and both are looked up in the pooled entity's model without changing any visibility.
     */
    public static boolean isNativeDescendant(ChimerifyPart parent, ChimerifyPart child) {
        if (parent == null || child == null || parent.entityType == null || child.entityType == null) return false;
        if (!parent.entityType.equals(child.entityType)) return false;

        String parentName = parent.getSourcePath() != null && !parent.getSourcePath().isEmpty() ? parent.getSourcePath() : parent.partName;
        String childName = child.getSourcePath() != null && !child.getSourcePath().isEmpty() ? child.getSourcePath() : child.partName;
        if (parentName == null || childName == null) return false;

        LivingEntity entity = PreviewEntityPool.getOrCreatePreviewEntity(parent.entityType);
        if (entity == null) return false;

        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        EntityRenderer<? super LivingEntity> baseRenderer = dispatcher.m_114382_(entity);
        if (!(baseRenderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) return false;

        EntityModel<? extends LivingEntity> model = livingRenderer.m_7200_();
        List<Field> fields = getModelPartFields(model.getClass());

        ModelPart parentPart = ModelPartSearchUtils.getModelPartByName(model, parentName, fields);
        ModelPart childPart = ModelPartSearchUtils.getModelPartByName(model, childName, fields);

        if (parentPart == null || childPart == null) return false;

        // True only when the child lies strictly below the parent in the children maps.
        return isVanillaDescendantRecursive(parentPart, childPart);
    }

    /**
     * Depth-first: checks direct children first, then recurses into each child's subtree.
     */
    private static boolean isVanillaDescendantRecursive(ModelPart parent, ModelPart target) {
        if (parent == null || target == null) return false;
        Map<String, ModelPart> children = ModelPartReflectionHelper.getChildren(parent);
        if (children.containsValue(target)) return true;
        for (ModelPart child : children.values()) {
            if (isVanillaDescendantRecursive(child, target)) return true;
        }
        return false;
    }

    private static java.util.List<Field> getModelPartFields(Class<?> clazz) {
        return ModelPartSearchUtils.getModelPartFields(clazz);
    }

    /* ========================================================================================== */
    /* TYPES. */
    /* ========================================================================================== */

    public static final class PreparedPartRender implements AutoCloseable {
        private final LivingEntity entity;
        private final LivingEntityRenderer<?, ?> renderer;
        private final ModelPart selectedPart;
        /**
         * The visibility map filled by beginPartRender; this object takes it over, and close
         * restores from it.
         */
        private final Map<ModelPart, Boolean> originalVisibility;

        public PreparedPartRender(LivingEntity entity, LivingEntityRenderer<?, ?> renderer, ModelPart selectedPart, Map<ModelPart, Boolean> originalVisibility) {
            this.entity = entity;
            this.renderer = renderer;
            this.selectedPart = selectedPart;
            this.originalVisibility = originalVisibility;
        }

        public LivingEntity entity() {
            return entity;
        }

        public LivingEntityRenderer<?, ?> renderer() {
            return renderer;
        }

        public ModelPart selectedPart() {
            return selectedPart;
        }

        public boolean hasSelectedPart() {
            return selectedPart != null;
        }

        @Override
        public void close() {
            PartVisibilityManager.restoreVisibility(originalVisibility);
        }
    }

    /**
     * An immutable copy of the measured box, exposed as public final fields.
     */
    public static final class PartBounds {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        private PartBounds(PartGeometryMeasurer.PartBounds measured) {
            this.minX = measured.minX;
            this.minY = measured.minY;
            this.minZ = measured.minZ;
            this.maxX = measured.maxX;
            this.maxY = measured.maxY;
            this.maxZ = measured.maxZ;
        }

        /**
         * Each minimum must not exceed its maximum; an inverted axis such as minX 1 and maxX 0, or
         * any NaN, makes the box invalid.
         */
        public boolean isValid() {
            return minX <= maxX && minY <= maxY && minZ <= maxZ;
        }
    }
}
