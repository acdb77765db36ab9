/*
 * Before each living-entity render, sets twelve player model parts invisible when the entity is a
 * Player that ChimeraAvatarSystem.shouldHideVanillaPlayer selects. After the render it sets them
 * visible again.
 */
package net.beldavel.chimerify.core.client.render;

import net.beldavel.chimerify.core.client.avatar.ChimeraAvatarSystem;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hides the vanilla player model for players the avatar system marks as hidden,
 * and makes it visible again after rendering.
 */
@Mod.EventBusSubscriber(modid = "chimerify_core", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ChimeraRenderEvents {

    @SubscribeEvent
    public static void onRenderPlayerPre(RenderLivingEvent.Pre<?, ?> event) {
        // Non-player entities pass through untouched.
        if (!(event.getEntity() instanceof Player player)) return;

        if (!ChimeraAvatarSystem.shouldHideVanillaPlayer(player)) return;

        EntityModel<? extends LivingEntity> model = event.getRenderer().m_7200_();
        // Renderers whose model is not a PlayerModel are left alone.
        if (model instanceof PlayerModel<?> playerModel) {
            setPlayerModelVisible(playerModel, false);
        }
    }

    @SubscribeEvent
    public static void onRenderPlayerPost(RenderLivingEvent.Post<?, ?> event) {
        // Unlike the pre handler, this does not consult shouldHideVanillaPlayer, so every player's
        // model parts end the render visible, even if the hide decision changed between the two
        // events.
        if (!(event.getEntity() instanceof Player)) return;

        EntityModel<? extends LivingEntity> model = event.getRenderer().m_7200_();
        if (model instanceof PlayerModel<?> playerModel) {
            setPlayerModelVisible(playerModel, true);
        }
    }

    /**
     * Writes the same flag on twelve model parts, the labelled ones and four unlabelled ones, so
     * hiding and showing always touch the same set.
     */
    private static void setPlayerModelVisible(
            PlayerModel<?> model,
            boolean visible) {
        model.f_102808_.f_104207_ = visible; // head
        model.f_102809_.f_104207_ = visible; // hat
        model.f_102810_.f_104207_ = visible; // body
        model.f_102811_.f_104207_ = visible; // right arm
        model.f_102812_.f_104207_ = visible; // left arm
        model.f_102813_.f_104207_ = visible; // right leg
        model.f_102814_.f_104207_ = visible; // left leg
        model.f_103377_.f_104207_ = visible;
        model.f_103376_.f_104207_ = visible;
        model.f_103375_.f_104207_ = visible;
        model.f_103374_.f_104207_ = visible;
        model.f_103378_.f_104207_ = visible; // jacket (chest)
    }
}
