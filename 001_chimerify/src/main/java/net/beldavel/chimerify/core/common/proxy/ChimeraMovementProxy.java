/*
 * Supplies a player's step height from their chimera runtime body metrics, and returns the vanilla
 * value for non-players or when getRuntime yields nothing.
 */
package net.beldavel.chimerify.core.common.proxy;

import net.beldavel.chimerify.core.common.chimera.runtime.ChimeraRuntime;
import net.beldavel.chimerify.core.common.chimera.runtime.ChimeraRuntimeManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class ChimeraMovementProxy {

    public static float getStepHeight(LivingEntity entity, float vanillaStepHeight) {
        if (entity instanceof Player player) {
             // No canRender or isMetricsValid filter applies here, so a last good runtime returned
             // by getRuntime also supplies the value.
             return ChimeraRuntimeManager.getRuntime(player)
                     .map(rt -> rt.getBodyMetrics().stepHeight())
                     .orElse(vanillaStepHeight);
        }
        return vanillaStepHeight;
    }
}
