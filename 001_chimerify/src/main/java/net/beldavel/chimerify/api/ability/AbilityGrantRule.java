package net.beldavel.chimerify.api.ability;

/**
 * Optional rule controlling whether an ability can be granted/equipped.
 */
public interface AbilityGrantRule {
    /**
     * A lambda that ignores its context, so every context is grant-eligible.
     */
    AbilityGrantRule ALWAYS = context -> true;

    boolean canGrant(AbilityExecutionContext context);
}
