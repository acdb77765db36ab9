/*
 * Builds an EnvironmentContext for a server player from the Biome at the player's BlockPos and
 * from the player's ServerLevel. It returns a ResolvedEnvironmentContext whose serverSide flag is
 * always true.
 */
package net.beldavel.chimerify.core.environment.resolve;

import java.util.Objects;

import net.beldavel.chimerify.api.environment.EnvironmentContext;
import net.beldavel.chimerify.core.environment.runtime.ResolvedEnvironmentContext;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;

public final class EnvironmentContextResolver {
    private EnvironmentContextResolver() {
    }

    public static EnvironmentContext resolveForPlayer(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        BlockPos position = player.m_20183_();
        ServerLevel level = player.m_284548_();
        Biome biome = level.m_204166_(position).m_203334_();

        float temperature = biome.m_47554_();
        float humidity = biome.getModifiedClimateSettings().f_47683_();
        // The integer from level.m_46803_ at the position is divided by 15 and held to 0..1. For
        // example, 12 gives 0.8, and anything of 15 or more gives 1.0.
        float lightLevel = Math.max(0.0f, Math.min(1.0f, level.m_46803_(position) / 15.0f));

        return new ResolvedEnvironmentContext(
                level.m_46472_().m_135782_().toString(),
                true,
                temperature,
                humidity,
                lightLevel
        );
    }
}
