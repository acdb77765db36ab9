/*
 * Holds one shared registration context and hands it to integration bootstraps, which register
 * profiles and extraction backends through it into the two static registries. reset empties both
 * registries and rearms the built-in backend setup, so bootstraps must run again after a reset to
 * restore their entries.
 */
package net.beldavel.chimerify.core.integration.bootstrap;

import com.mojang.logging.LogUtils;

import java.util.Objects;

import net.beldavel.chimerify.api.integration.IntegrationBootstrap;
import net.beldavel.chimerify.api.integration.IntegrationRegistrationContext;
import net.beldavel.chimerify.core.integration.registry.IntegrationProfileRegistry;
import net.beldavel.chimerify.core.integration.registry.ModelExtractionBackendRegistry;
import net.beldavel.chimerify.core.integration.runtime.CoreIntegrationRegistrationContext;
import net.beldavel.chimerify.core.integration.runtime.ModelExtractionBackendBootstrap;

import org.slf4j.Logger;

public final class CoreIntegrationBootstrap {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Every bootstrap receives this same instance, so all registrations land in the same global
     * registries.
     */
    private static final IntegrationRegistrationContext CONTEXT = new CoreIntegrationRegistrationContext();

    private CoreIntegrationBootstrap() {
    }

    public static IntegrationRegistrationContext context() {
        return CONTEXT;
    }

    public static void registerBootstrap(IntegrationBootstrap bootstrap) {
        IntegrationBootstrap nonNullBootstrap = Objects.requireNonNull(bootstrap, "bootstrap");
        // The bootstrap runs before the log line, so an exception thrown from register leaves
        // nothing logged.
        nonNullBootstrap.register(CONTEXT);
        LOGGER.info("[Chimerify] Registered integration bootstrap '{}'", nonNullBootstrap.bootstrapId());
    }

    public static void reset() {
        IntegrationProfileRegistry.clear();
        ModelExtractionBackendRegistry.clear();
        ModelExtractionBackendBootstrap.markUninitializedForReset();
    }
}
