/*
 * Decides whether an ability use may go ahead by running checks in a fixed order (slot, grant
 * rule, cooldown, biomass cost) and returning at the first one that fails. The last use tick comes
 * from the static AbilityCooldownTracker, keyed by player and ability. The definition supplies the
 * cooldown and cost through input objects built from the context. The returned result carries
 * whatever cost and cooldown had been worked out when the method stopped.
 */
package net.beldavel.chimerify.core.ability.validation;

import java.util.Objects;

import net.beldavel.chimerify.api.ability.AbilityDefinition;
import net.beldavel.chimerify.api.ability.AbilitySlot;
import net.beldavel.chimerify.core.ability.resolve.ServerAbilityExecutionContext;
import net.beldavel.chimerify.core.ability.runtime.AbilityCooldownInput;
import net.beldavel.chimerify.core.ability.runtime.AbilityCooldownTracker;
import net.beldavel.chimerify.core.ability.runtime.AbilityCostInput;

public final class AbilityUseValidator {

    private AbilityUseValidator() {
    }

    public static AbilityValidationResult validate(
            AbilityDefinition definition,
            ServerAbilityExecutionContext context
    ) {
        AbilityDefinition nonNullDefinition = Objects.requireNonNull(definition, "definition");
        ServerAbilityExecutionContext nonNullContext = Objects.requireNonNull(context, "context");

        // ANY accepts every slot; any other preferred slot must equal the slot in the context.
        AbilitySlot preferredSlot = nonNullDefinition.preferredSlot();
        if (preferredSlot != AbilitySlot.ANY && preferredSlot != nonNullContext.slot()) {
            // Slot and grant denials report zero cost and cooldown because neither has been
            // computed yet, but they still include the last use tick.
            return AbilityValidationResult.denied(
                    AbilityValidationFailure.SLOT_MISMATCH,
                    0,
                    0,
                    AbilityCooldownTracker.getLastUseTick(nonNullContext.playerId(), nonNullContext.abilityId())
            );
        }

        if (!nonNullDefinition.grantRule().canGrant(nonNullContext)) {
            return AbilityValidationResult.denied(
                    AbilityValidationFailure.NOT_GRANTED,
                    0,
                    0,
                    AbilityCooldownTracker.getLastUseTick(nonNullContext.playerId(), nonNullContext.abilityId())
            );
        }

        long lastUseTick = AbilityCooldownTracker.getLastUseTick(nonNullContext.playerId(), nonNullContext.abilityId());
        // A negative cooldown from the definition is clamped to 0, and a cooldown of 0 skips the
        // cooldown check.
        int cooldownTicks = Math.max(
                0,
                nonNullDefinition.cooldownTicks(new AbilityCooldownInput(nonNullContext, lastUseTick))
        );
        // Example: lastUseTick 100 and cooldown 40 deny while gameTime is below 140; at 140 the
        // use is allowed. An ability never used (Long.MIN_VALUE) is not on cooldown.
        if (cooldownTicks > 0 && lastUseTick != Long.MIN_VALUE && nonNullContext.gameTime() - lastUseTick < cooldownTicks) {
            return AbilityValidationResult.denied(
                    AbilityValidationFailure.ON_COOLDOWN,
                    0,
                    cooldownTicks,
                    lastUseTick
            );
        }

        // A negative cost is clamped to 0, and the test is strictly greater, so a cost of 10 with
        // exactly 10 biomass is allowed.
        int biomassCost = Math.max(0, nonNullDefinition.biomassCost(new AbilityCostInput(nonNullContext)));
        if (biomassCost > nonNullContext.currentBiomass()) {
            return AbilityValidationResult.denied(
                    AbilityValidationFailure.INSUFFICIENT_BIOMASS,
                    biomassCost,
                    cooldownTicks,
                    lastUseTick
            );
        }

        // The allowed result passes the computed cost and cooldown back to the caller.
        return AbilityValidationResult.allowed(biomassCost, cooldownTicks, lastUseTick);
    }
}
