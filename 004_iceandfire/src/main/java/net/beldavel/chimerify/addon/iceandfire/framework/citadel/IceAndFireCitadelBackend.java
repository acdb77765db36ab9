package net.beldavel.chimerify.addon.iceandfire.framework.citadel;

import net.beldavel.chimerify.core.framework.citadel.ReflectiveCitadelBackend;

/**
 * Runtime extraction backend for Citadel-style {@code AdvancedEntityModel}
 * hierarchies, working entirely through reflection.
 *
 * <p>The reflective body lives in the core's {@link ReflectiveCitadelBackend}; this class only
 * gives it the id that {@code IceAndFireProfiles} selects.</p>
 */
public final class IceAndFireCitadelBackend extends ReflectiveCitadelBackend {
    public static final String BACKEND_ID = "chimerify_iceandfire:citadel_framework";

    public IceAndFireCitadelBackend() {
        super(BACKEND_ID);
    }
}
