package net.beldavel.chimerify.api;

/**
 * Platform constants shared by Chimerify modules.
 *
 * <p>Use these values for registry namespaces, mod IDs, and resource handle ownership
 * to avoid duplicating string literals across first-party and add-on code.</p>
 */
public final class ChimerifyPlatform {
    /**
     * NAMESPACE and MAIN_MOD_ID hold the same string; CORE_MOD_ID is a separate id.
     */
    public static final String NAMESPACE = "chimerify";
    public static final String MAIN_MOD_ID = "chimerify";
    public static final String CORE_MOD_ID = "chimerify_core";

    /**
     * Private constructor so this constants holder is never instantiated.
     */
    private ChimerifyPlatform() {
    }
}
