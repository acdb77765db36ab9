/*
 * Registers the three built-in ability definitions with AbilityRegistry, guarded so that repeat
 * calls do nothing.
 */
package net.beldavel.chimerify.gameplay.ability;

import java.util.concurrent.atomic.AtomicBoolean;

import net.beldavel.chimerify.core.ability.registry.AbilityRegistry;
import net.beldavel.chimerify.gameplay.ability.definition.BlazeFireballAbility;
import net.beldavel.chimerify.gameplay.ability.definition.CreeperBoomAbility;
import net.beldavel.chimerify.gameplay.ability.definition.RabbitLeapAbility;

public final class DefaultAbilityBootstrap {

    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private DefaultAbilityBootstrap() {
    }

    public static void registerDefaults() {
        // compareAndSet flips the flag atomically, so only the first caller gets past this check;
        // every later or concurrent call returns at once, which keeps the abilities from being
        // registered twice.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }

        // Register Abilities
        AbilityRegistry.register(new BlazeFireballAbility());
        AbilityRegistry.register(new RabbitLeapAbility());
        AbilityRegistry.register(new CreeperBoomAbility());
    }
}
