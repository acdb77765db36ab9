package net.beldavel.chimerify.api.view;

/**
 * Read-only shared environment context exposed to addon validators and spawn hooks.
 */
public interface EnvironmentContextView {
    /**
     * Returns the current dimension id.
     *
     * @return current dimension id
     */
    String dimensionId();

    /**
     * Indicates whether the current execution happens on the server side.
     *
    * @return {@code true} when the current execution happens on the logical server side
     */
    boolean serverSide();
}
