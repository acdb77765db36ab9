package net.beldavel.chimerify.api.integration;

/**
 * Add-on entrypoint for registering model integrations.
 */
public interface IntegrationBootstrap {
    /**
     * Identifies the bootstrap itself, independent of the profiles and backends it registers.
     */
    String bootstrapId();

    void register(IntegrationRegistrationContext context);
}
