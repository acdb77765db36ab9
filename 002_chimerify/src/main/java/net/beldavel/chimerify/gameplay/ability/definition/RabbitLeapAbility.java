/*
 * Defines the free rabbit leap ability with a fixed 60-tick cooldown; execute replaces the
 * player's motion with a push built from the look vector, then plays a sound and shows a green
 * message.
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
import net.minecraft.world.phys.Vec3;

public final class RabbitLeapAbility implements AbilityDefinition {
    public static final String ABILITY_ID = "rabbit_leap";

    @Override
    public String abilityId() {
        return ABILITY_ID;
    }

    @Override
    public int cooldownTicks(AbilityCooldownView view) {
        return 60; // 3 seconds
    }

    @Override
    public int biomassCost(AbilityCostView view) {
        return 0; // Free ability for quick movement
    }

    @Override
    public void execute(AbilityExecutionContext context) {
        ServerPlayer player = context.adapter(ServerPlayer.class);
        // Without a server player adapter nothing happens.
        if (player == null) return;

        Vec3 look = player.m_20154_();
        // Only the horizontal look components are scaled by 1.5 and the vertical part is fixed at
        // 0.8, so pitch does not change the lift; looking straight along x gives (1.5, 0.8, 0).
        Vec3 jumpVec = new Vec3(look.f_82479_ * 1.5, 0.8, look.f_82481_ * 1.5);

        player.f_19864_ = true;
        player.m_20256_(jumpVec);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12354_, SoundSource.PLAYERS, 1.0F, 1.0F);
        player.m_5661_(ChimerifyLang.tr("ability.rabbit_leap.used").m_130940_(ChatFormatting.GREEN), true);
    }
}
