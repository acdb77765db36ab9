package net.beldavel.chimerify.addon.alexsmobs.framework.citadel;

import net.beldavel.chimerify.core.framework.citadel.ReflectiveCitadelBackend;

/**
 * Runtime extraction backend for Citadel-style {@code AdvancedEntityModel}
 * hierarchies, working entirely through reflection.
 *
 * <p>The reflective body lives in the core's {@link ReflectiveCitadelBackend}; this class only
 * gives it the id that {@code AlexsMobsProfiles} selects.</p>
 */
public final class AlexsMobsCitadelBackend extends ReflectiveCitadelBackend {
    public static final String BACKEND_ID = "chimerify_alexsmobs:citadel_framework";

    public AlexsMobsCitadelBackend() {
        super(BACKEND_ID);
    }
}
