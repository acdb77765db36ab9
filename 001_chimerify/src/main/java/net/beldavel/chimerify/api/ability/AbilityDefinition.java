package net.beldavel.chimerify.api.ability;

/**
 * Public ability descriptor and execution contract.
 */
public interface AbilityDefinition {

    /**
     * Stable ability identifier.
     */
    String abilityId();

    /**
     * Preferred slot binding for registration and loadout validation.
     *
     * <p>Default is {@link AbilitySlot#ANY}.</p>
     */
    default AbilitySlot preferredSlot() {
        // ANY carries slot index -1, so it is not bound to any concrete slot.
        return AbilitySlot.ANY;
    }

    /**
     * Supported trigger surface for this ability.
     */
    default AbilityTriggerType triggerType() {
        // Abilities that do not override this are dispatched as hotkey or slot actions.
        return AbilityTriggerType.HOTKEY;
    }

    /**
     * Optional explicit grant/loadout rule.
     *
     * <p>Default is always grant-eligible.</p>
     */
    default AbilityGrantRule grantRule() {
        // ALWAYS ignores the context and returns true.
        return AbilityGrantRule.ALWAYS;
    }

    /**
     * Raw cooldown duration in ticks.
     */
    int cooldownTicks(AbilityCooldownView view);

    /**
     * Raw biomass cost.
     */
    int biomassCost(AbilityCostView view);

    /**
     * Executes the ability.
     */
    void execute(AbilityExecutionContext context);
}
