/*
 * Checks that a bound ability runs on first use and then refuses until its cooldown has passed.
 * The test defines its own ability that counts its runs and registers it, and the registry is
 * cleared after each test. useAt moves the player's world time forward before each attempt, so the
 * cooldown is measured in real game ticks.
 */
package net.beldavel.chimerify.core.ability.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import net.beldavel.chimerify.api.ability.AbilityCooldownView;
import net.beldavel.chimerify.api.ability.AbilityCostView;
import net.beldavel.chimerify.api.ability.AbilityDefinition;
import net.beldavel.chimerify.api.ability.AbilityExecutionContext;
import net.beldavel.chimerify.core.ability.registry.AbilityRegistry;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.testsupport.ChimerifyTestWorld;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AbilityCooldownTest {

    /**
     * AbilityRegistry is reached through static calls, so its content outlives a test; clearing it
     * keeps test:bite out of every later test.
     */
    @AfterEach
    void clearRegistry() {
        AbilityRegistry.clear();
    }

    @Test
    void firstUseRunsAndTheNextWaitsOutTheCooldown() {
        AtomicInteger runs = new AtomicInteger();
        AbilityRegistry.register(new AbilityDefinition() {
            @Override
            public String abilityId() {
                return "test:bite";
            }

            @Override
            public int cooldownTicks(AbilityCooldownView view) {
                // 40 ticks: after the first use at 100, a use at 139 is still blocked and 140 is
                // the first tick allowed again.
                return 40;
            }

            @Override
            public int biomassCost(AbilityCostView view) {
                // A zero cost keeps the fresh player's biomass from being what blocks a use, so
                // only the cooldown can stop the second call.
                return 0;
            }

            @Override
            public void execute(AbilityExecutionContext context) {
                runs.incrementAndGet();
            }
        });
        ServerPlayer player = ChimerifyTestWorld.newPlayer("Tester");
        ChimerifyData data = ChimerifyTestWorld.data(player);

        // Never used before, so not on cooldown.
        useAt(player, data, 100);
        assertEquals(1, runs.get());

        // 139 is 39 ticks after the first use, one short of 40, so execute must not run and the
        // count stays at 1.
        useAt(player, data, 139);
        assertEquals(1, runs.get());

        useAt(player, data, 140);
        assertEquals(2, runs.get());
    }

    /**
     * The world is ticked one step at a time until m_46467_() reaches gameTime; if it is already
     * there or past, nothing ticks, so calls must come in rising time order.
     */
    private static void useAt(ServerPlayer player, ChimerifyData data, long gameTime) {
        while (player.m_284548_().m_46467_() < gameTime) {
            player.m_284548_().tick();
        }
        AbilityExecutionService.executeBoundAbility(player, data, 0, "test:bite");
    }
}
