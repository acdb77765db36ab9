/*
 * Decides whether the vanilla player model should be hidden for a player, which is true exactly
 * when ChimeraBodyProxy reports an active chimera body.
 */
package net.beldavel.chimerify.core.client.avatar;

import net.beldavel.chimerify.core.common.proxy.ChimeraBodyProxy;
import net.minecraft.world.entity.player.Player;

public class ChimeraAvatarSystem {

    public static boolean shouldHideVanillaPlayer(Player player) {
        return ChimeraBodyProxy.hasActiveChimeraBody(player);
    }
}
