/*
 * Defines the creeper boom ability with a fixed 200-tick cooldown and a cost of 15 biomass;
 * execute triggers an explosion call with size 3.0F at the player's coordinates, adds one particle
 * and shows a red message.
 */
package net.beldavel.chimerify.gameplay.ability.definition;

import net.beldavel.chimerify.api.ability.AbilityCooldownView;
import net.beldavel.chimerify.api.ability.AbilityCostView;
import net.beldavel.chimerify.api.ability.AbilityDefinition;
import net.beldavel.chimerify.api.ability.AbilityExecutionContext;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class CreeperBoomAbility implements AbilityDefinition {
    public static final String ABILITY_ID = "creeper_boom";

    @Override
    public String abilityId() {
        return ABILITY_ID;
    }

    @Override
    public int cooldownTicks(AbilityCooldownView view) {
        return 200; // 10 seconds
    }

    @Override
    public int biomassCost(AbilityCostView view) {
        return 15;
    }

    @Override
    public void execute(AbilityExecutionContext context) {
        // Returns without any effect if the context does not adapt to a server player.
        ServerPlayer player = context.adapter(ServerPlayer.class);
        if (player == null) return;

        // Porniți o explozie mică (nu distrugător)
        player.m_9236_().m_254849_(player, player.m_20185_(), player.m_20186_(), player.m_20189_(), 3.0F, Level.ExplosionInteraction.NONE);

        // The particle is sent only through a ServerLevel; on any other level type this step is
        // skipped while the explosion and the message still happen.
        if (player.m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_8767_(ParticleTypes.f_123812_, player.m_20185_(), player.m_20186_(), player.m_20189_(), 1, 0, 0, 0, 0);
        }

        player.m_5661_(ChimerifyLang.tr("ability.creeper_boom.used").m_130940_(ChatFormatting.RED), true);
    }
}
