/*
 * Wraps an ability execution context as an AbilityCostView, carrying no data beyond the non-null
 * context used for cost checks.
 */
package net.beldavel.chimerify.core.ability.runtime;

import java.util.Objects;

import net.beldavel.chimerify.api.ability.AbilityCostView;
import net.beldavel.chimerify.api.ability.AbilityExecutionContext;

/**
 * Cost-check input snapshot for an ability execution context.
 */
public final class AbilityCostInput implements AbilityCostView {
    private final AbilityExecutionContext context;

    public AbilityCostInput(AbilityExecutionContext context) {
        this.context = Objects.requireNonNull(context, "context");
    }

    @Override
    public AbilityExecutionContext context() {
        return context;
    }
}
