package net.beldavel.chimerify.api.view;

import java.util.Collection;

/**
 * Read-only view of a player's active chimeracite state.
 */
public interface ChimeraStateView {
    /**
    * Returns the active parts attached to the chimeracite.
    *
     * @return active parts
     */
    Collection<? extends ChimeraPartView> activeParts();

    /**
     * Returns the available biomass stored in the chimeracite.
     *
     * @return biomass amount
     */
    int biomass();

    /**
     * Indicates whether the chimeracite is currently incubating.
     *
     * @return {@code true} when the chimeracite is incubating
     */
    boolean incubating();
}
