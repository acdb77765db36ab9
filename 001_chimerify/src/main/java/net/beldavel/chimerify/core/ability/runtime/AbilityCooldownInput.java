/*
 * Pairs an ability execution context with the tick the ability was last used, and exposes both
 * through AbilityCooldownView for cooldown checks.
 */
package net.beldavel.chimerify.core.ability.runtime;

import java.util.Objects;

import net.beldavel.chimerify.api.ability.AbilityCooldownView;
import net.beldavel.chimerify.api.ability.AbilityExecutionContext;

/**
 * Cooldown snapshot for an ability execution context.
 */
public final class AbilityCooldownInput implements AbilityCooldownView {
    private final AbilityExecutionContext context;
    /**
     * Stored unchecked, so a sentinel such as the Long.MIN_VALUE that AbilityCooldownTracker
     * returns for unknown uses passes through unchanged.
     */
    private final long lastUseTick;

    public AbilityCooldownInput(AbilityExecutionContext context, long lastUseTick) {
        this.context = Objects.requireNonNull(context, "context");
        this.lastUseTick = lastUseTick;
    }

    @Override
    public AbilityExecutionContext context() {
        return context;
    }

    @Override
    public long lastUseTick() {
        return lastUseTick;
    }
}
