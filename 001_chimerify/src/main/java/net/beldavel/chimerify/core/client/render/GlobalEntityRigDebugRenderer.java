/*
 * Draws a debug rig for living entities near f_91074_ each frame while connection triangles are on
 * in config. For each entity it finds the renderer, searches the renderer's fields by reflection
 * for an EntityModel, and builds a RigSkeleton with RuntimeRigLibrary. If that fails it tries
 * extracted parts, then raw ModelPart roots. Skeletons are cached with a vertical offset taken
 * from their highest point, then positioned and rotated per entity and drawn by
 * RigTriangleDebugRenderer.
 */
package net.beldavel.chimerify.core.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.client.ModelExtractor;
import net.beldavel.chimerify.core.client.rig.RigBuildOptions;
import net.beldavel.chimerify.core.client.rig.RigJoint;
import net.beldavel.chimerify.core.client.rig.RigSkeleton;
import net.beldavel.chimerify.core.client.rig.RuntimeRigLibrary;
import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(
        modid = "chimerify_core",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class GlobalEntityRigDebugRenderer {

    private GlobalEntityRigDebugRenderer() { }

    /**
     * Passed to m_82400_ on f_91074_'s bounds to form searchBox, so it sets how many entities are
     * scanned every frame.
     */
    private static final double SEARCH_RADIUS = 256.0D;

    /**
     * Per-class field lists, so each class hierarchy is walked once. The WeakHashMap holds Class
     * keys weakly, so cached entries do not keep classes reachable.
     */
    private static final Map<Class<?>, List<Field>> RENDERER_FIELDS_CACHE = new WeakHashMap<>();
    private static final Map<Class<?>, List<Field>> VALUE_FIELDS_CACHE = new WeakHashMap<>();
    /**
     * Only skeletons with more than one joint are stored, so a failed lookup is retried every
     * frame until a build succeeds or clearResolvedSkeletonCache is called.
     */
    private static final Map<RigCacheKey, CachedRigSkeleton> RESOLVED_SKELETON_CACHE = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only this stage draws, so rigs are drawn a single time per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        // Checked every frame, so turning the option off stops drawing without touching the cache.
        if (!ChimerifyConfig.isShowConnectionTriangles()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Both f_91073_ (entity query) and f_91074_ (search box) are used below, so nothing is
        // drawn until both exist.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        Vec3 camPos = event.getCamera().m_90583_();
        float partialTick = mc.m_91296_();

        PoseStack poseStack = event.getPoseStack();

        MultiBufferSource.BufferSource buffer = mc.m_91269_().m_110104_();

        boolean includeLocalPlayer = !mc.f_91066_.m_92176_().m_90612_();

        AABB searchBox = mc.f_91074_.m_20191_().m_82400_(SEARCH_RADIUS);
        boolean renderedAny = false;

        // Depth testing stays off for the whole loop so rigs show through terrain. The finally
        // block turns it back on even if a renderer or reflection call throws.
        RenderSystem.disableDepthTest();
        try {
            List<LivingEntity> entities = mc.f_91073_.m_6443_(
                    LivingEntity.class,
                    searchBox,
                    e -> e != null
                            && !e.m_213877_()
                            && (includeLocalPlayer || e != mc.f_91074_)
            );

            for (LivingEntity entity : entities) {
                EntityRenderer<?> renderer = mc.m_91290_().m_114382_(entity);
                if (renderer == null) {
                    continue;
                }

                CachedRigSkeleton cachedRig = resolveSkeletonForRenderer(entity, renderer);
                RigSkeleton skeleton = cachedRig != null ? cachedRig.skeleton() : null;
                // A skeleton with one joint or none has no connections to draw.
                if (skeleton == null || skeleton.joints().size() <= 1) {
                    continue;
                }

                // Each entity gets its own push/pop pair, so its transforms do not carry over to
                // the next entity.
                poseStack.m_85836_();

                // Position for this frame, built from partialTick and the two coordinate values,
                // minus camPos so the pose stack works relative to the camera.
                double x = Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()) - camPos.f_82479_;
                double y = Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()) - camPos.f_82480_;
                double z = Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()) - camPos.f_82481_;

                poseStack.m_85837_(x, y, z);

                float yaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
                poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
                // The negative scale flips X and Y after the heading rotation, so rig coordinates
                // line up with the flipped axes.
                poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
                // Because Y is flipped, translating by -renderOffsetY lifts the rig by
                // renderOffsetY blocks. With the 1.5 fallback the rig sits 1.5 blocks above the
                // entity position.
                poseStack.m_252880_(0.0F, -cachedRig.renderOffsetY(), 0.0F);

                RigTriangleDebugRenderer.render(poseStack, buffer, skeleton, 16.0F);

                poseStack.m_85849_();
                renderedAny = true;
            }

            // The prism batch is flushed only if something was added, and before depth testing
            // comes back on, so it still draws through geometry.
            if (renderedAny) {
                buffer.m_109912_(RigTriangleDebugRenderer.prismRenderType());
            }
        } finally {
            RenderSystem.enableDepthTest();
        }
    }

    public static void clearResolvedSkeletonCache() {
        RESOLVED_SKELETON_CACHE.clear();
    }

    /**
     * putIfAbsent keeps the first stored rig if two builds race, so callers share one instance. A
     * result with one joint or none is returned without being cached, and the result may be null.
     */
    private static CachedRigSkeleton resolveSkeletonForRenderer(LivingEntity entity, EntityRenderer<?> renderer) {
        if (renderer == null) {
            return null;
        }

        EntityModel<?> model = extractEntityModel(renderer);
        RigCacheKey cacheKey = RigCacheKey.of(entity, renderer, model);
        CachedRigSkeleton cached = RESOLVED_SKELETON_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        CachedRigSkeleton resolved = buildSkeletonForRenderer(entity, renderer, model);
        if (resolved != null && resolved.skeleton() != null && resolved.skeleton().joints().size() > 1) {
            CachedRigSkeleton existing = RESOLVED_SKELETON_CACHE.putIfAbsent(cacheKey, resolved);
            return existing != null ? existing : resolved;
        }

        return resolved;
    }

    /**
     * Returns the first skeleton with more than one joint, trying three sources in order: the
     * EntityModel itself, then ModelExtractor parts (only when a model was found), then ModelPart
     * roots collected from the renderer. Returns null if all three fail.
     */
    private static CachedRigSkeleton buildSkeletonForRenderer(
            LivingEntity entity,
            EntityRenderer<?> renderer,
            EntityModel<?> model
    ) {
        if (model != null) {
            RigSkeleton modelSkeleton = RuntimeRigLibrary.buildFromEntityModel(model, RigBuildOptions.defaults());
            if (modelSkeleton != null && modelSkeleton.joints().size() > 1) {
                return cacheableRig(modelSkeleton);
            }

            if (entity != null) {
                try {
                    Map<String, ChimerifyPart> extracted = ModelExtractor.extractAllParts(entity);
                    // Takes the first part whose slot is BODY. If no part is BODY, the first
                    // non-null part in the map's iteration order is used.
                    ChimerifyPart preferredRoot = null;
                    for (ChimerifyPart root : extracted.values()) {
                        if (root == null) {
                            continue;
                        }
                        if (root.getCanonicalSlot() == CanonicalPartSlot.BODY) {
                            preferredRoot = root;
                            break;
                        }
                        if (preferredRoot == null) {
                            preferredRoot = root;
                        }
                    }

                    if (preferredRoot != null) {
                        RigSkeleton extractedSkeleton = RuntimeRigLibrary.build(preferredRoot, RigBuildOptions.defaults());
                        if (extractedSkeleton != null && extractedSkeleton.joints().size() > 1) {
                            return cacheableRig(extractedSkeleton);
                        }
                    }
                } catch (Exception ignored) {
                    // Fallback to model-part reflection below.
                }
            }
        }

        Map<String, ModelPart> roots = RuntimeRigLibrary.collectModelPartRoots(renderer);
        if (roots.isEmpty()) {
            return null;
        }

        RigSkeleton skeleton = RuntimeRigLibrary.buildFromModelPartRoots(roots, RigBuildOptions.defaults());
        return skeleton != null && skeleton.joints().size() > 1 ? cacheableRig(skeleton) : null;
    }

    private static CachedRigSkeleton cacheableRig(RigSkeleton skeleton) {
        return new CachedRigSkeleton(skeleton, resolveRenderOffsetY(skeleton));
    }

    /**
     * Finds the highest Y over all joints, using a joint's valid world bounds when present and its
     * pivot otherwise, and divides it by 16. Example: a highest bound of 24 gives 1.5, which is
     * also the fallback when no joint counts, the maximum is not finite, or it is zero or below.
     */
    private static float resolveRenderOffsetY(RigSkeleton skeleton) {
        if (skeleton == null || skeleton.joints().isEmpty()) {
            return 1.5F;
        }

        float maxY = Float.NEGATIVE_INFINITY;
        boolean found = false;
        for (RigJoint joint : skeleton.joints().values()) {
            if (joint == null) {
                continue;
            }
            if (joint.worldBounds() != null && joint.worldBounds().isValid()) {
                maxY = Math.max(maxY, joint.worldBounds().maxY);
                found = true;
                continue;
            }

            maxY = Math.max(maxY, joint.worldPivotY());
            found = true;
        }

        if (!found || !Float.isFinite(maxY) || maxY <= 0.0F) {
            return 1.5F;
        }

        return maxY / 16.0F;
    }

    /**
     * Keys on the registry id and class names rather than instances, so every entity of one type
     * with the same renderer and model class shares a skeleton. A missing piece becomes an empty
     * string.
     */
    private record RigCacheKey(String entityTypeId, String rendererClass, String modelClass) {
        private static RigCacheKey of(LivingEntity entity, EntityRenderer<?> renderer, EntityModel<?> model) {
            String entityTypeId = entity != null && ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()) != null
                    ? ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString()
                    : "";
            String rendererClass = renderer != null ? renderer.getClass().getName() : "";
            String modelClass = model != null ? model.getClass().getName() : "";
            return new RigCacheKey(entityTypeId, rendererClass, modelClass);
        }
    }

    private record CachedRigSkeleton(RigSkeleton skeleton, float renderOffsetY) {
    }

    /**
     * One visited set is shared across all renderer fields, including static and inherited ones,
     * so an object reached twice is searched only once.
     */
    private static EntityModel<?> extractEntityModel(EntityRenderer<?> renderer) {
        if (renderer == null) {
            return null;
        }

        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Field field : getRendererFields(renderer.getClass())) {
            Object value = getFieldValue(renderer, field);
            EntityModel<?> found = extractEntityModelFromValue(value, 0, visited);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static EntityModel<?> extractEntityModelFromValue(Object value, int depth, Set<Object> visited) {
        // Depth 0 is a renderer field's value, so the search can go two levels deeper into
        // collections, map values, arrays or instance fields. visited is checked before the type
        // test, so an object seen again, even an EntityModel, yields null on that path.
        if (value == null || depth > 2 || !visited.add(value)) {
            return null;
        }

        if (value instanceof EntityModel<?> model) {
            return model;
        }

        if (value instanceof Iterable<?> iterable) {
            for (Object element : iterable) {
                EntityModel<?> found = extractEntityModelFromValue(element, depth + 1, visited);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        if (value instanceof Map<?, ?> map) {
            for (Object mapValue : map.values()) {
                EntityModel<?> found = extractEntityModelFromValue(mapValue, depth + 1, visited);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        if (value instanceof Object[] array) {
            for (Object element : array) {
                EntityModel<?> found = extractEntityModelFromValue(element, depth + 1, visited);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        for (Field field : getValueFields(value.getClass())) {
            Object nested = getFieldValue(value, field);
            EntityModel<?> found = extractEntityModelFromValue(nested, depth + 1, visited);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    private static List<Field> getRendererFields(Class<?> clazz) {
        List<Field> cached = RENDERER_FIELDS_CACHE.get(clazz);
        if (cached != null) {
            return cached;
        }

        List<Field> result = new ArrayList<>();
        // Walks up to, but not including, Object. Any field whose setAccessible call throws is
        // left out of the list.
        for (Class<?> current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    result.add(field);
                } catch (Exception ignored) {
                    // Ignore inaccessible fields.
                }
            }
        }
        RENDERER_FIELDS_CACHE.put(clazz, result);
        return result;
    }

    private static List<Field> getValueFields(Class<?> clazz) {
        List<Field> cached = VALUE_FIELDS_CACHE.get(clazz);
        if (cached != null) {
            return cached;
        }

        List<Field> result = new ArrayList<>();
        for (Class<?> current = clazz; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                // Static fields are skipped, so class-wide state is not reached again through
                // every nested instance.
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    result.add(field);
                } catch (Exception ignored) {
                    // Ignore inaccessible fields.
                }
            }
        }
        VALUE_FIELDS_CACHE.put(clazz, result);
        return result;
    }

    /**
     * A refused read returns null, which the search treats as an empty field.
     */
    private static Object getFieldValue(Object owner, Field field) {
        if (owner == null || field == null) {
            return null;
        }

        try {
            return field.get(owner);
        } catch (IllegalAccessException ex) {
            return null;
        }
    }
}
