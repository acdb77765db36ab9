package net.beldavel.chimerify.api.ability;

/**
 * Read-only cooldown context for ability cooldown calculation.
 */
public interface AbilityCooldownView {
    AbilityExecutionContext context();

    /**
     * A long, so it can be compared directly with AbilityExecutionContext.gameTime().
     */
    long lastUseTick();
}
