/*
 * Reasons a use check can fail; NONE marks an allowed use.
 */
package net.beldavel.chimerify.core.ability.validation;

public enum AbilityValidationFailure {
    NONE,
    NOT_GRANTED,
    SLOT_MISMATCH,
    ON_COOLDOWN,
    INSUFFICIENT_BIOMASS
}
