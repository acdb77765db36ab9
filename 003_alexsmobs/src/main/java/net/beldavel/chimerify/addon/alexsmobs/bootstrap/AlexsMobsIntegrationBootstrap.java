/*
 * Registers this addon's citadel extraction backend and a namespace-wide alexsmobs profile with
 * each registration context it is given. A synchronized weak map remembers which contexts already
 * received the backend, so a repeated call for the same context does not add the backend again.
 * Entries can be dropped by the garbage collector once a context is no longer strongly referenced
 * elsewhere.
 */
package net.beldavel.chimerify.addon.alexsmobs.bootstrap;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.beldavel.chimerify.addon.alexsmobs.framework.citadel.AlexsMobsCitadelBackend;
import net.beldavel.chimerify.addon.alexsmobs.profiles.AlexsMobsProfiles;
import net.beldavel.chimerify.api.integration.IntegrationBootstrap;
import net.beldavel.chimerify.api.integration.IntegrationRegistrationContext;

public final class AlexsMobsIntegrationBootstrap implements IntegrationBootstrap {

    public static final String BOOTSTRAP_ID = "chimerify_alexsmobs:bootstrap";
    private static final Map<IntegrationRegistrationContext, Boolean> REGISTERED_CONTEXTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    @Override
    public String bootstrapId() {
        return BOOTSTRAP_ID;
    }

    @Override
    public void register(IntegrationRegistrationContext context) {
        if (context == null) {
            return;
        }
        synchronized (REGISTERED_CONTEXTS) {
            // Backend registration is context-scoped; repeated calls for the same context skip it.
            if (!REGISTERED_CONTEXTS.containsKey(context)) {
                context.registerExtractionBackend(new AlexsMobsCitadelBackend());
                REGISTERED_CONTEXTS.put(context, Boolean.TRUE);
            }
        }
        // Runs on every non-null call: it matches all entity types in the alexsmobs namespace at
        // priority 18 and uses the default keyword overrides.
        context.registerProfile(AlexsMobsProfiles.namespaceProfileWithDefaultCitadelOverrides(
                "chimerify_alexsmobs:namespace_default",
                "alexsmobs",
                18
        ));
    }
}
