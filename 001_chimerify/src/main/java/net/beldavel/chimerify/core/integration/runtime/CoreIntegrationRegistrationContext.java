/*
 * Forwards API registration calls straight to the static core registries, so registrations from
 * any bootstrap share one global state.
 */
package net.beldavel.chimerify.core.integration.runtime;

import net.beldavel.chimerify.api.integration.IntegrationRegistrationContext;
import net.beldavel.chimerify.api.integration.MobIntegrationProfile;
import net.beldavel.chimerify.api.integration.ModelExtractionBackend;
import net.beldavel.chimerify.core.integration.registry.IntegrationProfileRegistry;
import net.beldavel.chimerify.core.integration.registry.ModelExtractionBackendRegistry;

public final class CoreIntegrationRegistrationContext implements IntegrationRegistrationContext {
    @Override
    public void registerProfile(MobIntegrationProfile profile) {
        IntegrationProfileRegistry.register(profile);
    }

    @Override
    public void registerExtractionBackend(ModelExtractionBackend backend) {
        // A null backend is dropped here without error, whereas a null profile reaches
        // IntegrationProfileRegistry.register, which throws.
        if (backend == null) {
            return;
        }
        ModelExtractionBackendRegistry.register(backend);
    }
}
