package net.beldavel.chimerify.api.ability;

/**
 * Read-only cost context for ability cost calculation.
 */
public interface AbilityCostView {
    /**
     * Only the context is exposed; there are no cost-specific fields.
     */
    AbilityExecutionContext context();
}
