/*
 * Result of an ability use check: the failure reason, plus the cost, cooldown and last use tick
 * known when the check stopped.
 */
package net.beldavel.chimerify.core.ability.validation;

public record AbilityValidationResult(
        AbilityValidationFailure failure,
        int biomassCost,
        int cooldownTicks,
        long lastUseTick
) {

    public static AbilityValidationResult allowed(int biomassCost, int cooldownTicks, long lastUseTick) {
        return new AbilityValidationResult(AbilityValidationFailure.NONE, biomassCost, cooldownTicks, lastUseTick);
    }

    public static AbilityValidationResult denied(
            AbilityValidationFailure failure,
            int biomassCost,
            int cooldownTicks,
            long lastUseTick
    ) {
        return new AbilityValidationResult(failure, biomassCost, cooldownTicks, lastUseTick);
    }

    /**
     * Only the failure field is tested, so any result whose failure is NONE counts as allowed,
     * whichever factory built it.
     */
    public boolean allowed() {
        return this.failure == AbilityValidationFailure.NONE;
    }
}
