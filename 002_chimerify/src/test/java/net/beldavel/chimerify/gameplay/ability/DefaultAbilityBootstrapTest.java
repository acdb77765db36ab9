/*
 * Runs the main mod's default registration, then queries the static AbilityRegistry with a padded
 * id, with each definition's own ID constant and with a blank id. Last, it tries to register an
 * anonymous definition whose id is only spaces.
 */
package net.beldavel.chimerify.gameplay.ability;

import net.beldavel.chimerify.api.ability.AbilityCooldownView;
import net.beldavel.chimerify.api.ability.AbilityCostView;
import net.beldavel.chimerify.api.ability.AbilityDefinition;
import net.beldavel.chimerify.api.ability.AbilityExecutionContext;
import net.beldavel.chimerify.core.ability.registry.AbilityRegistry;
import net.beldavel.chimerify.gameplay.ability.definition.BlazeFireballAbility;
import net.beldavel.chimerify.gameplay.ability.definition.CreeperBoomAbility;
import net.beldavel.chimerify.gameplay.ability.definition.RabbitLeapAbility;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The main mod registers its three abilities in the core registry; ids are looked up trimmed and
 * a blank id is refused.
 */
class DefaultAbilityBootstrapTest {

    @Test
    void defaultAbilitiesAreFoundByTrimmedIdAndBlankIdsAreRefused() {
        // This must run first, because every lookup below reads the registry that it fills.
        DefaultAbilityBootstrap.registerDefaults();

        // The surrounding spaces are dropped before the lookup, and orElseThrow fails the test if
        // nothing is found.
        assertInstanceOf(BlazeFireballAbility.class, AbilityRegistry.find(" blaze_fireball ").orElseThrow());
        assertTrue(AbilityRegistry.find(RabbitLeapAbility.ABILITY_ID).isPresent());
        assertTrue(AbilityRegistry.find(CreeperBoomAbility.ABILITY_ID).isPresent());
        // A blank id gives an empty result rather than an exception.
        assertFalse(AbilityRegistry.find(" ").isPresent());
        // Only the id matters here; the zero cooldown, the zero cost and the empty execute are
        // there only to satisfy the interface.
        assertThrows(IllegalArgumentException.class, () -> AbilityRegistry.register(new AbilityDefinition() {
            @Override
            public String abilityId() {
                return "  ";
            }

            @Override
            public int cooldownTicks(AbilityCooldownView view) {
                return 0;
            }

            @Override
            public int biomassCost(AbilityCostView view) {
                return 0;
            }

            @Override
            public void execute(AbilityExecutionContext context) {
            }
        }));
    }
}
