package net.beldavel.chimerify.api.integration;

/**
 * Registration sink used by {@link IntegrationBootstrap} implementations.
 */
public interface IntegrationRegistrationContext {
    /**
     * Profiles and extraction backends are registered through separate calls on this sink.
     */
    void registerProfile(MobIntegrationProfile profile);

    void registerExtractionBackend(ModelExtractionBackend backend);
}
