/*
 * Draws a morph-acquisition entity as a cluster of textured boxes taken from its source entity
 * type's shape, animated by the appear, blacken, shatter and pull progress values it reads from
 * the entity each frame. The render method asks getShape for a shape. getShape looks it up in a
 * cache keyed by source type id and calls MorphAcquisitionShapeBuilder only within per-frame and
 * per-tick budgets, storing either a stable entry or a temporary fallback with a retry tick. Each
 * box is then offset by its scatter direction and hashed jitter, pulled toward the target, turned
 * along its travel direction, scaled, and emitted as six quads through renderCube, quad and
 * vertex. The throttle counters and debug statistics are instance fields shared by these methods,
 * so they carry over across frames for this renderer instance.
 */
package net.beldavel.chimerify.core.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.beldavel.chimerify.core.client.render.PreviewEntityPool;
import net.beldavel.chimerify.core.entity.MorphAcquisitionEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.slf4j.Logger;

public class MorphAcquisitionRenderer extends EntityRenderer<MorphAcquisitionEntity> {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * System properties are read once when the class loads, so changing them at runtime has no
     * effect. The debug flag gates both the per-shape logs and the once-per-second statistics.
     */
    private static final boolean DEBUG_MORPH_ACQUISITION = Boolean.getBoolean("chimerify.debugMorphAcquisition");
    /**
     * Bounds for the retry delay of temporary cache entries. retryWindow clamps them so the
     * minimum is at least 1 and the maximum is never below the minimum.
     */
    private static final int MIN_RETRY_TICKS = Integer.getInteger("chimerify.morph.retryMinTicks", 20);
    private static final int MAX_RETRY_TICKS = Integer.getInteger("chimerify.morph.retryMaxTicks", 40);
    /**
     * Two budgets: builds started within one frame key, and builder calls within one game tick.
     * When either is used up, getShape returns a fallback instead of building.
     */
    private static final int MAX_BUILD_ATTEMPTS_PER_FRAME = Integer.getInteger("chimerify.morph.maxBuildAttemptsPerFrame", 3);
    private static final int MAX_EXPENSIVE_REBUILDS_PER_TICK = Integer.getInteger("chimerify.morph.maxExpensiveBuildsPerTick", 6);

    private static final float SHATTER_STRENGTH = 0.7f;  // Shard scatter strength (higher = wider split)
    /**
     * Degrees-to-radians multiplier, used for the cluster yaw and for the rotational jitter
     * angles.
     */
    private static final float RAD_FACTOR = 0.017453292f;
    /**
     * Boxes with a volume below this skip travel alignment and rotational jitter, so very small
     * pieces keep their own orientation.
     */
    private static final float TINY_BOX_VOLUME_THRESHOLD = 0.0016f;

    private final EntityRenderDispatcher dispatcher;
    /**
     * Holds one entry per source type id. Entries are never removed here; they are only
     * overwritten, for example when a temporary entry expires and is rebuilt.
     */
    private final Map<ResourceLocation, ShapeCacheEntry> shapeCache = new HashMap<>();
    /**
     * Identifies the current frame (see frameKey). When it changes, buildAttemptsThisFrame resets
     * to zero.
     */
    private long frameWindowKey = Long.MIN_VALUE;
    private int buildAttemptsThisFrame = 0;

    /**
     * Last game tick seen. A new tick resets expensiveRebuildsThisTick.
     */
    private long tickWindow = Long.MIN_VALUE;
    private int expensiveRebuildsThisTick = 0;

    /**
     * The debug counters below accumulate from this time and are logged and zeroed once at least
     * one second has passed.
     */
    private long statsWindowStartedAtNs = System.nanoTime();
    private int statsBuildCount = 0;
    private int statsCacheHitCount = 0;
    private int statsCacheMissCount = 0;
    private int statsNonCacheableCount = 0;
    private int statsRetryCount = 0;
    private int statsTotalBoxCount = 0;

    public MorphAcquisitionRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.dispatcher = Minecraft.m_91087_().m_91290_();
        this.f_114477_ = 0f; // render the entity without a shadow
    }

    @Override
    public void m_7392_(MorphAcquisitionEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {

        poseStack.m_85836_();
        // Small lift above the entity origin. The matching call in the empty-shape branch, and the
        // "End entity transform" call at the end, close this entry.
        poseStack.m_85837_(0.0, 0.01, 0.0);

        float appear = entity.getAppearProgress(partialTick);
        float blacken = entity.getBlackenProgress(partialTick);
        float shatter = entity.getShatterProgress(partialTick);
        float pull = entity.getPullProgress(partialTick);

        MorphAcquisitionShape shape = getShape(entity, partialTick);
        // With no boxes nothing is drawn, but the entry opened above must still be closed before
        // delegating to the base renderer, so the stack stays balanced.
        if (shape.boxes().isEmpty()) {
            poseStack.m_85849_();
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
            return;
        }

        // Prefer the texture captured with the shape. Otherwise m_5478_ falls back through the
        // cache, then the preview entity's renderer, then a fixed block texture.
        ResourceLocation renderTexture = shape.texture() != null ? shape.texture() : m_5478_(entity);
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110458_(renderTexture));

        poseStack.m_85836_();
        // Rotate the whole cluster by the entity's yaw; targets are converted into this local space below.
        float entityYRot = entity.m_146908_();
        // For a yaw of 0 the cluster turns by 180 degrees (π radians); a yaw of 180 leaves it
        // unrotated.
        float clusterAngleRad = (180f - entityYRot) * RAD_FACTOR;
        poseStack.m_252781_(new Quaternionf().rotationY(clusterAngleRad));

        // Brightness for entire cluster, darkening as it blackens
        float brightness = Mth.m_14179_(blacken, 0.40f, 0.03f);

        // Fade to half alpha as the pull completes
        float boxAlpha = appear * (1.0f - pull * 0.5f);

        // Precompute target position in "cluster local space"
        Vec3 fixedTarget = entity.getFixedTargetPos();
        // The fixed target is used unless the player id resolves to a Player in the entity's
        // level. In that case that player's body point is followed every frame.
        double tx = fixedTarget.f_82479_;
        double ty = fixedTarget.f_82480_;
        double tz = fixedTarget.f_82481_;

        int targetId = entity.getTargetPlayerId();
        // -1 means there is no player target.
        if (targetId != -1) {
            Entity target = entity.m_9236_().m_6815_(targetId);
            if (target instanceof Player player) {
                Vec3 targetBody = MorphAcquisitionEntity.getBodyTargetPos(player);
                tx = targetBody.f_82479_;
                ty = targetBody.f_82480_;
                tz = targetBody.f_82481_;
            }
        }

        // Turn the world-space target into an offset from the entity position, which is the origin
        // of the cluster.
        tx -= entity.m_20185_();
        ty -= entity.m_20186_();
        tz -= entity.m_20189_();

        // Convert target direction into cluster local coordinates
        double sin = Math.sin(-clusterAngleRad);
        double cos = Math.cos(-clusterAngleRad);
        // Rotate the offset by the opposite of the cluster angle so it matches coordinates after
        // the rotation pushed above. With clusterAngleRad = π, (tx, tz) = (1, 0) becomes (-1, 0).
        double txLocal = tx * cos + tz * sin;
        double tzLocal = tz * cos - tx * sin;
        tx = txLocal;
        tz = tzLocal;

        // Reuse quaternion objects across boxes.
        Quaternionf baseQuat = new Quaternionf();
        Quaternionf alignQuat = new Quaternionf();
        Quaternionf deathQuat = new Quaternionf();
        // Filled per box by jitter: indices 0-2 are position offsets and 3-5 are rotation angles
        // in degrees.
        float[] jitter = new float[6];

        for (MorphAcquisitionShape.Box box : shape.boxes()) {
            poseStack.m_85836_();

            // ---- shatter stage ----
            float s = shatter * shatter; // core boxes scatter slightly less
            // Squaring shatter makes the scatter start slowly. At shatter 0.5, s is 0.25 (0.225
            // for a core box) and the offset scale is 0.175 (0.1575).
            if (box.isCore()) s *= 0.90f;

            double shatterScale = s * SHATTER_STRENGTH;
            double ox = box.dirX() * shatterScale;
            double oy = box.dirY() * shatterScale;
            double oz = box.dirZ() * shatterScale;

            // ---- pull stage (pull in to target; staggered per box by pullSeed) ----
            float pd = box.pullSeed() * 0.15f;

            // Each box starts its pull once the global pull exceeds pd, yet still finishes at pull
            // 1. For pullSeed 1, pd is 0.15, and pull 0.575 gives 0.425 / 0.85 = 0.5.
            float localPullRaw = Mth.m_14036_(
                    (pull - pd) / (1.0f - pd),
                    0.0f, 1.0f
            );
            // smooth01 eases both ends: 0.5 stays 0.5, while 0.25 becomes 0.15625.
            float localPull = smooth01(localPullRaw);

            // ---- local-space jitter ----
            // Jitter amplitude grows with shatter, capped once shatter reaches 0.45.
            jitter(box, entity.getOrbSeed(), shatter, jitter);

            // Start point before pulling: the box's rest centre plus jitter and shatter offset.
            // dx, dy, dz then run from there to the target in cluster space.
            double x0 = box.cx() + jitter[0] + ox;
            double y0 = box.cy() + jitter[1] + oy;
            double z0 = box.cz() + jitter[2] + oz;

            double dx = tx - x0;
            double dy = ty - y0;
            double dz = tz - z0;

            // Linearly pull toward target with localPull.
            double x = x0 + dx * localPull;
            double y = y0 + dy * localPull;
            double z = z0 + dz * localPull;

            poseStack.m_85837_(x, y, z);

            // 1) start from the box's own orientation, then blend toward the travel direction while pulling
            deathQuat.set(box.qx(), box.qy(), box.qz(), box.qw());  // from box orientation

            // Alignment needs a box that isn't tiny, a pull past 0.05 and a non-negligible
            // distance, so a near-zero direction is never normalized.
            double dirLenSq = dx * dx + dy * dy + dz * dz;
            boolean tinyBox = box.volume() < TINY_BOX_VOLUME_THRESHOLD;
            if (!tinyBox && localPull > 0.05f && dirLenSq > 0.001) {
                float invLen = Mth.m_264536_((float) dirLenSq);
                // Rotates local +Y onto the travel direction. This is why the stretch below goes
                // on the Y scale: after this rotation the box lengthens along its path.
                alignQuat.rotationTo(
                        0.0f,
                        1.0f,
                        0.0f,
                        (float) (dx * invLen),
                        (float) (dy * invLen),
                        (float) (dz * invLen)
                );
                // Reach alignment at 2/3 of travel.
                deathQuat.slerp(alignQuat, Mth.m_14036_(localPull * 1.5f, 0.0f, 1.0f));
            }
            poseStack.m_252781_(deathQuat);

            // 2) rotational jitter (small shell vibration)
            if (!tinyBox) {
                // Jitter angles are in degrees and are converted here. This rotation comes after
                // the orientation, so it wobbles the box about its own axes.
                baseQuat.rotationXYZ(
                        jitter[3] * RAD_FACTOR,
                        jitter[4] * RAD_FACTOR,
                        jitter[5] * RAD_FACTOR
                );
                poseStack.m_252781_(baseQuat);
            }

            // shrink with pull progress (also stretch along travel direction)
            float shrinkFinal = 1.0f - localPull * 0.90f;  // final keeps about 10%
            float stretchMax  = 1.0f + localPull * 2.5f;
            // Scaling X and Z by 1/sqrt(stretch) keeps the stretched volume unchanged before the
            // shrink. At localPull 1, a stretch of 3.5 and a preserve factor of about 0.535 give
            // scales of about (0.053, 0.35, 0.053).
            float volumePreserve = 1.0f / (float) Math.sqrt(stretchMax);

            poseStack.m_85841_(
                    volumePreserve * shrinkFinal,
                    stretchMax * shrinkFinal,
                    volumePreserve * shrinkFinal
            );

            // All faces of every box share one colour and alpha; only the texture regions differ
            // per face.
            renderCube(
                    poseStack, vc,
                    box.sx(), box.sy(), box.sz(),
                    box.faceUVs(),
                    brightness, brightness, brightness, boxAlpha,
                    packedLight
            );

            // Closes the per-box entry so the next box starts again from the cluster transform.
            poseStack.m_85849_();
        }

        poseStack.m_85849_(); // End cluster transform
        poseStack.m_85849_(); // End entity transform

        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Returns a shape for the entity's source type, spending build budget only when the type has
     * no usable entry. Checks run in order of cost: cache, per-frame limit, preview entity, its
     * renderer, per-tick limit, then the builder. Each failure path stores a temporary entry, so
     * the type is not tried again until its retry tick.
     */
    private MorphAcquisitionShape getShape(MorphAcquisitionEntity entity, float partialTick) {
        ResourceLocation typeId = entity.getSourceTypeId();
        // Uses the level time when m_9236_() is non-null, otherwise f_19797_. This value drives
        // both the throttle windows and the retry deadlines.
        long tick = entity.m_9236_() != null ? entity.m_9236_().m_46467_() : entity.f_19797_;
        prepareThrottleWindows(tick, partialTick);

        ShapeCacheEntry cached = shapeCache.get(typeId);
        if (cached != null) {
            // Stable entries are returned indefinitely. Temporary ones are served until their
            // retry tick, each such use counted as both a hit and a retry.
            if (cached.cacheable()) {
                statsCacheHitCount++;
                maybeLogDebugCounters();
                return cached.shape();
            }
            if (tick < cached.retryAfterTick()) {
                statsCacheHitCount++;
                statsRetryCount++;
                maybeLogDebugCounters();
                return cached.shape();
            }
        }

        statsCacheMissCount++;
        // Frame budget used up: reuse the expired temporary shape if one exists, otherwise a
        // default 0.8 by 1.0 fallback, and move its retry tick forward.
        if (buildAttemptsThisFrame >= MAX_BUILD_ATTEMPTS_PER_FRAME) {
            statsRetryCount++;
            MorphAcquisitionShape fallback = cached != null
                    ? cached.shape()
                    : MorphAcquisitionShape.fallback(0.8f, 1.0f, null);
            cacheTemporary(typeId, fallback, tick, "frame-throttle");
            maybeLogDebugCounters();
            return fallback;
        }
        // Counted before the preview lookup, so failed lookups also use up the frame budget.
        buildAttemptsThisFrame++;

        Entity preview = PreviewEntityPool.getOrCreatePreviewEntity(typeId);
        if (preview == null) {
            MorphAcquisitionShape fallback = MorphAcquisitionShape.fallback(0.8f, 1.0f, null);
            cacheTemporary(typeId, fallback, tick, "no-preview");
            maybeLogDebugCounters();
            return fallback;
        }

        EntityRenderer<? super Entity> renderer = dispatcher.m_114382_(preview);
        // Without a renderer, the fallback takes its size from the preview's m_20205_ and
        // m_20206_, but never below 0.6 and 0.9.
        if (renderer == null) {
            MorphAcquisitionShape fallback = MorphAcquisitionShape.fallback(
                    Math.max(0.6f, preview.m_20205_()),
                    Math.max(0.9f, preview.m_20206_()),
                    null
            );
            cacheTemporary(typeId, fallback, tick, "no-renderer");
            maybeLogDebugCounters();
            return fallback;
        }

        // The tick budget is checked only once a preview and renderer exist, just before the
        // builder call it limits.
        if (expensiveRebuildsThisTick >= MAX_EXPENSIVE_REBUILDS_PER_TICK) {
            statsRetryCount++;
            MorphAcquisitionShape fallback = cached != null
                    ? cached.shape()
                    : MorphAcquisitionShape.fallback(
                            Math.max(0.6f, preview.m_20205_()),
                            Math.max(0.9f, preview.m_20206_()),
                            null
                    );
            cacheTemporary(typeId, fallback, tick, "tick-throttle");
            maybeLogDebugCounters();
            return fallback;
        }
        expensiveRebuildsThisTick++;

        MorphAcquisitionShape built = MorphAcquisitionShapeBuilder.build(preview, renderer);
        statsBuildCount++;
        // The builder's result may be null or have a null box list. The stats guard against both,
        // and isCacheableShape rejects them.
        if (built != null && built.boxes() != null) {
            statsTotalBoxCount += built.boxes().size();
        }
        // Only shapes that pass isCacheableShape become permanent. Any other shape is replaced by
        // a preview-sized fallback that keeps the built texture and is retried later.
        if (isCacheableShape(built)) {
            shapeCache.put(typeId, ShapeCacheEntry.cacheable(built));
            if (DEBUG_MORPH_ACQUISITION) {
                LOGGER.info("[Chimerify-Morph] cache shape: sourceType={}, boxes={}", typeId, built.boxes().size());
            }
            maybeLogDebugCounters();
            return built;
        }
        statsNonCacheableCount++;

        MorphAcquisitionShape fallback = buildTemporaryFallback(preview, built);
        cacheTemporary(typeId, fallback, tick, "non-cacheable");
        maybeLogDebugCounters();
        return fallback;
    }

    /**
     * Both counters reset lazily on the first call in a new tick or frame key, so this must run
     * before any budget check in getShape.
     */
    private void prepareThrottleWindows(long tick, float partialTick) {
        if (tick != tickWindow) {
            tickWindow = tick;
            expensiveRebuildsThisTick = 0;
        }

        long frameKey = frameKey(tick, partialTick);
        if (frameKey != frameWindowKey) {
            frameWindowKey = frameKey;
            buildAttemptsThisFrame = 0;
        }
    }

    /**
     * Packs the tick and the partial tick, truncated to thousandths and clamped to 0-1000, into
     * one key. The bucket fits in the 11 low bits that the shift clears, so tick 100 at partial
     * 0.5 gives 204800 ^ 500 = 205300.
     */
    private static long frameKey(long tick, float partialTick) {
        int partialBucket = Mth.m_14045_((int) (partialTick * 1000.0f), 0, 1000);
        return (tick << 11) ^ partialBucket;
    }

    /**
     * Width and height prefer the preview's size, then the built shape's, each floored at 0.6 and
     * 0.9, and default to 0.8 by 1.0 when both are null. The built texture is kept either way.
     */
    private MorphAcquisitionShape buildTemporaryFallback(Entity preview, MorphAcquisitionShape built) {
        float width = preview != null
                ? Math.max(0.6f, preview.m_20205_())
                : (built != null ? Math.max(0.6f, built.width()) : 0.8f);
        float height = preview != null
                ? Math.max(0.9f, preview.m_20206_())
                : (built != null ? Math.max(0.9f, built.height()) : 1.0f);
        ResourceLocation texture = built != null ? built.texture() : null;
        return MorphAcquisitionShape.fallback(width, height, texture);
    }

    /**
     * Overwrites any entry for the type, including an expired temporary one, so repeated failures
     * keep pushing the retry deadline forward.
     */
    private void cacheTemporary(ResourceLocation typeId, MorphAcquisitionShape shape, long tick, String reason) {
        long retryAfterTick = tick + retryWindow(typeId);
        shapeCache.put(typeId, ShapeCacheEntry.temporary(shape, retryAfterTick, reason));
        if (DEBUG_MORPH_ACQUISITION) {
            int boxes = shape != null && shape.boxes() != null ? shape.boxes().size() : 0;
            LOGGER.info(
                    "[Chimerify-Morph] temporary fallback: sourceType={}, reason={}, boxes={}, retryAfterTick={}",
                    typeId, reason, boxes, retryAfterTick
            );
        }
    }

    /**
     * Spreads retries across types by hash so failing types do not all rebuild on the same tick.
     * With the defaults 20 and 40, the spread is 21, and a hash of -5 gives 20 + 16 = 36 ticks.
     */
    private int retryWindow(ResourceLocation typeId) {
        int minRetry = Math.max(1, MIN_RETRY_TICKS);
        int maxRetry = Math.max(minRetry, MAX_RETRY_TICKS);
        int spread = maxRetry - minRetry + 1;
        // Happens when both limits clamp to the same value.
        if (spread <= 1) {
            return minRetry;
        }
        return minRetry + Math.floorMod(typeId.hashCode(), spread);
    }

    private void maybeLogDebugCounters() {
        if (!DEBUG_MORPH_ACQUISITION) {
            return;
        }

        long now = System.nanoTime();
        long elapsedNs = now - statsWindowStartedAtNs;
        if (elapsedNs < 1_000_000_000L) {
            return;
        }

        // Rates are per second of the actual window, which can exceed one second because logging
        // happens only when a lookup triggers it.
        double elapsedSec = elapsedNs / 1_000_000_000.0;
        double buildsPerSec = statsBuildCount / elapsedSec;
        // Average boxes per build; 0 when nothing was built in the window.
        double avgBoxes = statsBuildCount <= 0 ? 0.0 : (double) statsTotalBoxCount / (double) statsBuildCount;

        LOGGER.info(
                "[Chimerify-Morph][stats] builds/s={}, cacheHit={}, cacheMiss={}, nonCacheable={}, avgBoxes={}, retries={}",
                format2(buildsPerSec),
                statsCacheHitCount,
                statsCacheMissCount,
                statsNonCacheableCount,
                format2(avgBoxes),
                statsRetryCount
        );

        statsWindowStartedAtNs = now;
        statsBuildCount = 0;
        statsCacheHitCount = 0;
        statsCacheMissCount = 0;
        statsNonCacheableCount = 0;
        statsRetryCount = 0;
        statsTotalBoxCount = 0;
    }

    private static String format2(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Cache value. Cacheable entries never expire; temporary entries carry the tick after which
     * getShape tries to build again, plus a reason label.
     */
    private record ShapeCacheEntry(MorphAcquisitionShape shape, boolean cacheable, long retryAfterTick, String reason) {
        static ShapeCacheEntry cacheable(MorphAcquisitionShape shape) {
            return new ShapeCacheEntry(shape, true, Long.MAX_VALUE, "stable");
        }

        static ShapeCacheEntry temporary(MorphAcquisitionShape shape, long retryAfterTick, String reason) {
            return new ShapeCacheEntry(shape, false, retryAfterTick, reason);
        }
    }

    /**
     * Requires finite, positive overall dimensions and at least two boxes with finite sizes above
     * 0.0001. Null boxes are skipped, and the loop returns as soon as the second valid box is
     * seen.
     */
    private boolean isCacheableShape(MorphAcquisitionShape shape) {
        if (shape == null || shape.boxes() == null || shape.boxes().size() <= 1) {
            return false;
        }
        if (!Float.isFinite(shape.width()) || !Float.isFinite(shape.height()) || !Float.isFinite(shape.depth())) {
            return false;
        }
        if (shape.width() <= 0.0001f || shape.height() <= 0.0001f || shape.depth() <= 0.0001f) {
            return false;
        }

        int validBoxes = 0;
        for (MorphAcquisitionShape.Box box : shape.boxes()) {
            if (box == null) {
                continue;
            }
            if (!Float.isFinite(box.sx()) || !Float.isFinite(box.sy()) || !Float.isFinite(box.sz())) {
                continue;
            }
            if (box.sx() <= 0.0001f || box.sy() <= 0.0001f || box.sz() <= 0.0001f) {
                continue;
            }
            validBoxes++;
            if (validBoxes > 1) {
                return true;
            }
        }
        return false;
    }

    private static void jitter(MorphAcquisitionShape.Box b,
                               int globalSeed,
                               float shatter,
                               float[] out) {
        // Amplitude grows exponentially with shatter up to 0.45: power is 1 at shatter 0 and
        // 3^1.8, about 7.22, from 0.45 on.
        float h = Math.min(shatter, 0.45f);
        float power = (float) Math.pow(3.0, 4.0f * h);

        // For a fixed orb seed and box the hashed values are the same every frame, so the jitter
        // changes only through power.
        int posSeed = mixSeed(globalSeed, b.jitterSeedPosBase());
        // Each component is the difference of two hashed values in [-1, 1], so it lies in [-2, 2].
        // Times 0.08, this gives up to 0.16 units at rest and about 1.16 at full amplitude.
        out[0] = (hashToSignedUnit(mixSeed(posSeed, 574026653)) - hashToSignedUnit(mixSeed(posSeed, -1640531527))) * power * 0.08f;
        out[1] = (hashToSignedUnit(mixSeed(posSeed, 1640531527)) - hashToSignedUnit(mixSeed(posSeed, 2135587861))) * power * 0.08f;
        out[2] = (hashToSignedUnit(mixSeed(posSeed, -1454113458)) - hashToSignedUnit(mixSeed(posSeed, 747796405))) * power * 0.08f;

        // Rotation has its own seed, so position and angle jitter vary independently. Times 0.25,
        // the angles reach 0.5 degrees at rest and about 3.6 at full amplitude.
        int rotSeed = mixSeed(globalSeed, b.jitterSeedRotBase());
        out[3] = (hashToSignedUnit(mixSeed(rotSeed, -1798288965)) - hashToSignedUnit(mixSeed(rotSeed, -312814405))) * power * 0.25f;
        out[4] = (hashToSignedUnit(mixSeed(rotSeed, 916318735)) - hashToSignedUnit(mixSeed(rotSeed, 1291169091))) * power * 0.25f;
        out[5] = (hashToSignedUnit(mixSeed(rotSeed, -1084733587)) - hashToSignedUnit(mixSeed(rotSeed, 1663821211))) * power * 0.25f;
    }

    /**
     * Deterministic integer mix with no state: XOR with the salt, then alternating shifts and
     * multiplies spread each input bit over the result.
     */
    private static int mixSeed(int value, int salt) {
        int x = value ^ salt;
        x ^= x >>> 16;
        x *= 0x7FEB352D;
        x ^= x >>> 15;
        x *= 0x846CA68B;
        x ^= x >>> 16;
        return x;
    }

    /**
     * Maps the int's unsigned value onto [-1, 1]: 0 gives -1, and -1 (all bits set) gives 1.
     */
    private static float hashToSignedUnit(int value) {
        long unsigned = value & 0xFFFF_FFFFL;
        float normalized = (float) (unsigned / 4_294_967_295.0);
        return normalized * 2.0f - 1.0f;
    }

    /**
     * Emits a box centred on the current pose origin with size sx, sy, sz. faceUVs is indexed 0
     * +X, 1 -X, 2 top, 3 bottom, 4 +Z, 5 -Z, and each entry holds u0, v0, u1, v1, from which quad
     * receives an origin, a width and a height.
     */
    private static void renderCube(PoseStack poseStack, VertexConsumer vc,
                                   float sx, float sy, float sz,
                                   float[][] faceUVs,
                                   float r, float g, float b, float a,
                                   int light) {
        float x0 = -sx * 0.5f, x1 = sx * 0.5f;
        float y0 = -sy * 0.5f, y1 = sy * 0.5f;
        float z0 = -sz * 0.5f, z1 = sz * 0.5f;

        // The matrices are read once, after all the translations, rotations and scales for this
        // box, so every vertex uses the same transform.
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();

        float[] uv;

        // Front
        uv = faceUVs[4];
        quad(vc, pose, normal, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1,
                uv[0], uv[1], (uv[2] - uv[0]), (uv[3] - uv[1]), r, g, b, a, light);
        // Back
        uv = faceUVs[5];
        quad(vc, pose, normal, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1,
                uv[0], uv[1], (uv[2] - uv[0]), (uv[3] - uv[1]), r, g, b, a, light);
        // Left (-X)
        uv = faceUVs[1];
        quad(vc, pose, normal, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0,
                uv[0], uv[1], (uv[2] - uv[0]), (uv[3] - uv[1]), r, g, b, a, light);
        // Right (+X)
        uv = faceUVs[0];
        quad(vc, pose, normal, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0,
                uv[0], uv[1], (uv[2] - uv[0]), (uv[3] - uv[1]), r, g, b, a, light);
        // Top
        uv = faceUVs[2];
        quad(vc, pose, normal, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0,
                uv[0], uv[1], (uv[2] - uv[0]), (uv[3] - uv[1]), r, g, b, a, light);
        // Bottom
        uv = faceUVs[3];
        quad(vc, pose, normal, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0,
                uv[0], uv[1], (uv[2] - uv[0]), (uv[3] - uv[1]), r, g, b, a, light);
    }

    private static void quad(VertexConsumer vc,
                             Matrix4f pose, Matrix3f normal,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             float x4, float y4, float z4,
                             float nx, float ny, float nz,
                             float u, float v, float w, float h,
                             float r, float g, float b, float a,
                             int light) {

        // The first two corners get v + h and the last two get v, so the texture region's
        // smaller-v row is drawn along the edge through the third and fourth corners.
        vertex(vc, pose, normal, x1, y1, z1, nx, ny, nz, u, v + h, r, g, b, a, light);
        vertex(vc, pose, normal, x2, y2, z2, nx, ny, nz, u + w, v + h, r, g, b, a, light);
        vertex(vc, pose, normal, x3, y3, z3, nx, ny, nz, u + w, v, r, g, b, a, light);
        vertex(vc, pose, normal, x4, y4, z4, nx, ny, nz, u, v, r, g, b, a, light);
    }

    private static void vertex(VertexConsumer vc,
                               Matrix4f pose, Matrix3f normal,
                               float x, float y, float z,
                               float nx, float ny, float nz,
                               float u, float v,
                               float r, float g, float b, float a,
                               int light) {
        // Every vertex gets the same colour, the fixed overlay value OverlayTexture.f_118083_, the
        // packed light, and the face normal passed with the normal matrix.
        vc.m_252986_(pose, x, y, z)
                .m_85950_(r, g, b, a)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }

    /**
     * Cubic ease for t in [0, 1]: it maps 0, 0.5 and 1 to themselves and has zero slope at both
     * ends.
     */
    private static float smooth01(float t) {
        return t * t * (3.0f - 2.0f * t);
    }

    @Override
    public ResourceLocation m_5478_(MorphAcquisitionEntity entity) {
        if (entity != null) {
            ResourceLocation typeId = entity.getSourceTypeId();
            ShapeCacheEntry cached = typeId != null ? shapeCache.get(typeId) : null;
            if (cached != null && cached.shape() != null && cached.shape().texture() != null) {
                return cached.shape().texture();
            }

            if (typeId != null) {
                Entity preview = PreviewEntityPool.getOrCreatePreviewEntity(typeId);
                if (preview != null) {
                    EntityRenderer<? super Entity> previewRenderer = dispatcher.m_114382_(preview);
                    if (previewRenderer != null) {
                        ResourceLocation previewTexture = previewRenderer.m_5478_(preview);
                        if (previewTexture != null) {
                            return previewTexture;
                        }
                    }
                }
            }
        }
        return new ResourceLocation("minecraft", "textures/block/white_concrete.png");
    }
}
