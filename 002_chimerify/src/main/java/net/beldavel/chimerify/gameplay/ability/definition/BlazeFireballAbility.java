/*
 * Defines the blaze fireball ability: a fixed 100-tick cooldown, a cost of 5 biomass, and an
 * execute step that creates a LargeFireball aimed along the player's look vector, adds it to the
 * player's level, plays a sound and shows a gold message.
 */
package net.beldavel.chimerify.gameplay.ability.definition;

import net.beldavel.chimerify.api.ability.AbilityCooldownView;
import net.beldavel.chimerify.api.ability.AbilityCostView;
import net.beldavel.chimerify.api.ability.AbilityDefinition;
import net.beldavel.chimerify.api.ability.AbilityExecutionContext;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.phys.Vec3;

public final class BlazeFireballAbility implements AbilityDefinition {
    public static final String ABILITY_ID = "blaze_fireball";

    @Override
    public String abilityId() {
        return ABILITY_ID;
    }

    @Override
    public int cooldownTicks(AbilityCooldownView view) {
        return 100; // 5 seconds cooldown
    }

    @Override
    public int biomassCost(AbilityCostView view) {
        return 5;
    }

    @Override
    public void execute(AbilityExecutionContext context) {
        // Does nothing unless the context adapts to a server player; the null check returns before
        // any world change.
        ServerPlayer player = context.adapter(ServerPlayer.class);
        if (player == null) return;

        Vec3 look = player.m_20154_();
        LargeFireball fireball = new LargeFireball(player.m_9236_(), player, look.f_82479_, look.f_82480_, look.f_82481_, 1);
        // Moves the spawn point 1.5 look lengths out from the player, with the vertical coordinate
        // also raised by m_20192_(); for a look of (0, 0, 1) the fireball starts 1.5 blocks
        // further along z than the player.
        fireball.m_6034_(player.m_20185_() + look.f_82479_ * 1.5, player.m_20186_() + player.m_20192_() + look.f_82480_ * 1.5, player.m_20189_() + look.f_82481_ * 1.5);
        player.m_9236_().m_7967_(fireball);

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11923_, SoundSource.PLAYERS, 1.0F, 1.0F);
        player.m_5661_(ChimerifyLang.tr("ability.blaze_fireball.used").m_130940_(ChatFormatting.GOLD), true);
    }
}
