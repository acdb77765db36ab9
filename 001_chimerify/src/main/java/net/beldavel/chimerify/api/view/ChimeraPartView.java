package net.beldavel.chimerify.api.view;

import java.util.Collection;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;

/**
 * Read-only metadata for an active chimeracite part.
 */
public interface ChimeraPartView {
    /**
     * Addon-defined element tag associated with this active part.
     *
     * @return addon-defined element tag
     */
    String elementTag();

    /**
     * Returns the canonical part slot for this active part.
     *
     * @return canonical part slot
     */
    CanonicalPartSlot canonicalSlot();

    /**
     * Returns the canonical index inside the canonical slot.
     *
     * @return canonical slot index
     */
    int canonicalIndex();

    /**
     * Returns the part scale.
     *
     * @return part scale
     */
    float size();

    /**
     * Returns nested child parts that belong to this active part.
     *
     * @return nested child parts
     */
    Collection<? extends ChimeraPartView> children();
}
