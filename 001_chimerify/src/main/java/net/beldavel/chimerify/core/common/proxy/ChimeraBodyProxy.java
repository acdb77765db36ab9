/*
 * Turns a player's chimera body metrics into the size, eye height and collision box the game uses.
 * It falls back to the values passed in, or to the entity's own dimensions, when no metrics apply.
 * Every metrics path goes through getActiveMetrics, which takes the runtime from
 * ChimeraRuntimeManager.getRuntime and keeps its metrics only if the runtime can render and the
 * metrics pass isMetricsValid. poseAdjustedDimensions and poseAdjustedEyeHeight hold the shared
 * pose rules. hasActiveCustomHitbox compares the adjusted size with fixed reference sizes so that
 * rebuildRuntime knows whether to replace the box.
 */
package net.beldavel.chimerify.core.common.proxy;

import java.util.Optional;

import net.beldavel.chimerify.core.common.chimera.runtime.ChimeraBodyMetrics;
import net.beldavel.chimerify.core.common.chimera.runtime.ChimeraRuntime;
import net.beldavel.chimerify.core.common.chimera.runtime.ChimeraRuntimeManager;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ChimeraBodyProxy {

    public static EntityDimensions getDimensions(
            LivingEntity entity,
            Pose pose,
            EntityDimensions vanillaDimensions
    ) {
        // Non-players, and players without valid renderable metrics, get vanillaDimensions back
        // unchanged.
        if (entity instanceof Player player) {
            return getActiveMetrics(player)
                    .map(metrics -> poseAdjustedDimensions(metrics, pose))
                    .orElse(vanillaDimensions);
        }
        return vanillaDimensions;
    }

    public static float getEyeHeight(
            LivingEntity entity,
            Pose pose,
            EntityDimensions dimensions,
            float vanillaEyeHeight
    ) {
        if (entity instanceof Player player) {
            return getActiveMetrics(player)
                    .map(metrics -> poseAdjustedEyeHeight(metrics.eyeHeight(), pose))
                    .orElse(vanillaEyeHeight);
        }
        return vanillaEyeHeight;
    }

    public static AABB makeBoundingBox(
            LivingEntity entity,
            Pose pose,
            Vec3 pos
    ) {
        if (entity instanceof Player player) {
            Optional<ChimeraBodyMetrics> metricsOpt = getActiveMetrics(player);
            if (metricsOpt.isEmpty()) {
                return makePoseAwareFallback(entity, pose, pos);
            }

            ChimeraBodyMetrics m = metricsOpt.get();
            // These poses use the pose-adjusted width and height instead of the physics box, so
            // the box matches what getDimensions reports for them.
            if (pose == Pose.CROUCHING
                    || pose == Pose.SWIMMING
                    || pose == Pose.FALL_FLYING
                    || pose == Pose.SPIN_ATTACK
                    || pose == Pose.SLEEPING) {
                return poseAdjustedDimensions(m, pose).m_20393_(pos);
            }

            // Other poses use the physics offsets around pos, and these need not be centred: with
            // pos x 10, physicsMinX -0.4 and physicsMaxX 0.5, the box spans x 9.6 to 10.5.
            return new AABB(
                    pos.f_82479_ + m.physicsMinX(),
                    pos.f_82480_ + m.physicsMinY(),
                    pos.f_82481_ + m.physicsMinZ(),
                    pos.f_82479_ + m.physicsMaxX(),
                    pos.f_82480_ + m.physicsMaxY(),
                    pos.f_82481_ + m.physicsMaxZ()
            );
        }
        return makePoseAwareFallback(entity, pose, pos);
    }

    public static boolean hasActiveCustomHitbox(Player player) {
        if (player == null) return false;
        Optional<ChimeraBodyMetrics> metricsOpt = getActiveMetrics(player);
        if (metricsOpt.isEmpty()) return false;
        Pose pose = player.m_20089_();
        EntityDimensions custom = poseAdjustedDimensions(metricsOpt.get(), pose);
        EntityDimensions vanilla = vanillaPlayerPoseDimensions(pose);
        // A 0.01 tolerance applies on both dimensions. Standing metrics of 0.6 by 1.8 match the
        // reference and give false, while crouching scales 1.8 to 1.53 against the reference 1.5,
        // a 0.03 gap, and gives true.
        return Math.abs(custom.f_20377_ - vanilla.f_20377_) > 0.01f
                || Math.abs(custom.f_20378_ - vanilla.f_20378_) > 0.01f;
    }

    public static boolean hasActiveChimeraBody(Player player) {
        if (player == null) return false;
        return getActiveMetrics(player).isPresent();
    }

    /**
     * Returns null rather than an empty value when no renderable runtime exists. Unlike
     * getActiveMetrics it does not run isMetricsValid; the anchor is the player position plus the
     * bounds centre from the metrics.
     */
    public static Vec3 getBodyAnchor(Player player) {
        return ChimeraRuntimeManager.getRuntime(player)
                .filter(ChimeraRuntime::canRender)
                .map(rt -> player.m_20182_().m_82549_(rt.getBodyMetrics().boundsCenter()))
                .orElse(null);
    }

    private static Optional<ChimeraBodyMetrics> getActiveMetrics(Player player) {
        return ChimeraRuntimeManager.getRuntime(player)
                .filter(ChimeraRuntime::canRender)
                .map(ChimeraRuntime::getBodyMetrics)
                .filter(ChimeraBodyProxy::isMetricsValid);
    }

    /**
     * Rejects NaN or infinite values, a non-positive width or height, and a physics box that is
     * empty or inverted on any axis; any failure makes the callers of getActiveMetrics fall back
     * to vanilla values.
     */
    private static boolean isMetricsValid(ChimeraBodyMetrics m) {
        if (m == null) return false;
        return Float.isFinite(m.width())
                && Float.isFinite(m.height())
                && Float.isFinite(m.eyeHeight())
                && Float.isFinite(m.physicsMinX())
                && Float.isFinite(m.physicsMaxX())
                && Float.isFinite(m.physicsMinY())
                && Float.isFinite(m.physicsMaxY())
                && Float.isFinite(m.physicsMinZ())
                && Float.isFinite(m.physicsMaxZ())
                && m.width() > 0.0f
                && m.height() > 0.0f
                && m.physicsMaxX() > m.physicsMinX()
                && m.physicsMaxY() > m.physicsMinY()
                && m.physicsMaxZ() > m.physicsMinZ();
    }

    private static EntityDimensions poseAdjustedDimensions(
            ChimeraBodyMetrics metrics,
            Pose pose
    ) {
        float width = metrics.width();
        float height = metrics.height();

        if (pose == Pose.CROUCHING) {
            // Mirror vanilla player crouch behavior more closely.
            height *= 0.85f;

        } else if (pose == Pose.SWIMMING
                || pose == Pose.FALL_FLYING
                || pose == Pose.SPIN_ATTACK) {
            // Swimming, gliding and spin attack ignore the body size and use a fixed 0.6 by 0.6.
            height = 0.6f;
            width = 0.6f;

        } else if (pose == Pose.SLEEPING) {
            height = 0.2f;
            width = 0.2f;
        }

        // Both values are floored at 0.1, so a valid but tiny width of 0.05 becomes 0.1;
        // isMetricsValid alone only requires a positive value.
        return EntityDimensions.m_20395_(Math.max(0.1f, width), Math.max(0.1f, height));
    }

    /**
     * Eye height is not clamped: 1.62 becomes about 1.377 when crouching and about 0.567 in the
     * swimming group, while sleeping always gives 0.2.
     */
    private static float poseAdjustedEyeHeight(float eyeHeight, Pose pose) {
        if (pose == Pose.CROUCHING) {
            return eyeHeight * 0.85f;
        }

        if (pose == Pose.SWIMMING
                || pose == Pose.FALL_FLYING
                || pose == Pose.SPIN_ATTACK) {
            return eyeHeight * 0.35f;
        }

        if (pose == Pose.SLEEPING) {
            return 0.2f;
        }

        return eyeHeight;
    }

    private static AABB makePoseAwareFallback(LivingEntity entity, Pose pose, Vec3 pos) {
        // Uses whatever the entity reports from m_6972_ for this pose, placed at pos.
        EntityDimensions dimensions = entity.m_6972_(pose);
        return dimensions.m_20393_(pos);
    }

    /**
     * Fixed reference sizes per pose, used only by hasActiveCustomHitbox to decide whether the
     * chimera size differs.
     */
    private static EntityDimensions vanillaPlayerPoseDimensions(Pose pose) {
        if (pose == Pose.SWIMMING
                || pose == Pose.FALL_FLYING
                || pose == Pose.SPIN_ATTACK) {
            return EntityDimensions.m_20395_(0.6f, 0.6f);
        }

        if (pose == Pose.SLEEPING) {
            return EntityDimensions.m_20395_(0.2f, 0.2f);
        }

        if (pose == Pose.CROUCHING) {
            return EntityDimensions.m_20395_(0.6f, 1.5f);
        }

        return EntityDimensions.m_20395_(0.6f, 1.8f);
    }
}
