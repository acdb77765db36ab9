package net.beldavel.chimerify.api.environment;

/**
 * Applies an effect based on the current environment context.
 */
public interface EnvironmentModifier {
    /**
     * The id is declared separately from apply, so modifiers can be identified without running
     * them.
     */
    String modifierId();

    void apply(EnvironmentContext context);
}
