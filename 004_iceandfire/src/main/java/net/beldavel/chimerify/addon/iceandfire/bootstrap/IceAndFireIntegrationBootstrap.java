/*
 * Connects Ice and Fire to the core integration system. Each register call adds the Citadel-based
 * extraction backend at most once for a given context, then registers one profile that covers the
 * whole "iceandfire" namespace and uses that backend.
 */
package net.beldavel.chimerify.addon.iceandfire.bootstrap;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.beldavel.chimerify.addon.iceandfire.framework.citadel.IceAndFireCitadelBackend;
import net.beldavel.chimerify.addon.iceandfire.profiles.IceAndFireProfiles;
import net.beldavel.chimerify.api.integration.IntegrationBootstrap;
import net.beldavel.chimerify.api.integration.IntegrationRegistrationContext;

public final class IceAndFireIntegrationBootstrap implements IntegrationBootstrap {
    public static final String BOOTSTRAP_ID = "chimerify_iceandfire:bootstrap";
    /**
     * Weak keys let a discarded context drop out of the map instead of being held forever. The
     * synchronized wrapper alone would not make the check-then-put below atomic, which is why the
     * explicit lock is needed.
     */
    private static final Map<IntegrationRegistrationContext, Boolean> REGISTERED_CONTEXTS = Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public String bootstrapId() {
        return BOOTSTRAP_ID;
    }

    @Override
    public void register(IntegrationRegistrationContext context) {
        if (context == null) {
            return;
        }

        // The extraction backend is registered only once per context.
        synchronized (REGISTERED_CONTEXTS) {
            if (!REGISTERED_CONTEXTS.containsKey(context)) {
                context.registerExtractionBackend(new IceAndFireCitadelBackend());
                REGISTERED_CONTEXTS.put(context, Boolean.TRUE);
            }
        }

        // Runs on every call, even when the backend was already registered. Priority 18 applies to
        // any entity type in the "iceandfire" namespace.
        context.registerProfile(IceAndFireProfiles.namespaceProfileWithDefaultCitadelOverrides(
                "chimerify_iceandfire:namespace_default",
                "iceandfire",
                18
        ));
    }
}
