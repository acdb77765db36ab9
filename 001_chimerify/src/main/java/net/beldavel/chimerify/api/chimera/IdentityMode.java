package net.beldavel.chimerify.api.chimera;

/**
 * Strategy used to map runtime model nodes to canonical or structural identities.
 */
public enum IdentityMode {
    /**
     * Values only; the mapping behaviour belongs to the code that consumes this mode.
     */
    CANONICAL,
    CHILD_PATH,
    STRUCTURAL_FALLBACK
}
