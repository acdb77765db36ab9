/*
 * Replaces a player's hitbox and eye height whenever Forge recomputes entity size, but only for
 * players whose Chimera runtime exists and is initialized; other players keep the result Forge
 * proposed. ChimeraBodyProxy supplies the box from the pose and the proposed size, while eye
 * height starts from the runtime's camera profile and is adjusted per pose.
 */
package net.beldavel.chimerify.core.event;

import com.mojang.logging.LogUtils;

import net.beldavel.chimerify.core.common.chimera.runtime.ChimeraRuntimeManager;
import net.beldavel.chimerify.core.common.proxy.ChimeraBodyProxy;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "chimerify_core", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ChimeraCommonEvents {
    private static final Logger LOGGER = LogUtils.getLogger();

    @SubscribeEvent
    public static void onEntitySize(EntityEvent.Size event) {
        if (!(event.getEntity() instanceof Player player)) return;

        ChimeraRuntimeManager.getRuntime(player).ifPresent(runtime -> {
            if (!runtime.isInitialized()) return;

            Pose pose = event.getPose();
            EntityDimensions newSize = ChimeraBodyProxy.getDimensions(player, pose, event.getNewSize());
            event.setNewSize(newSize);

            // Eye height comes from the camera profile, not from the new box, so the two are set
            // independently. With a profile height of 1.6, crouching gives 1.36, the three low
            // poses give 0.56, sleeping always gives 0.2, and every other pose keeps 1.6.
            float eyeHeight = runtime.getCameraProfile().getEyeHeight();
            if (pose == Pose.CROUCHING) {
                eyeHeight *= 0.85f;
            } else if (pose == Pose.SWIMMING || pose == Pose.FALL_FLYING || pose == Pose.SPIN_ATTACK) {
                eyeHeight *= 0.35f;
            } else if (pose == Pose.SLEEPING) {
                eyeHeight = 0.2f;
            }

            event.setNewEyeHeight(eyeHeight);

            LOGGER.debug("[Chimerify] Dimension refresh: size={}x{}, eyeHeight={}",
                    event.getNewSize().f_20377_, event.getNewSize().f_20378_, eyeHeight);
        });
    }
}
