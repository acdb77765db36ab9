package net.beldavel.chimerify.api.integration;

/**
 * Describes how one or more mobs map onto an extraction backend.
 */
public interface MobIntegrationProfile {
    /**
     * Stable profile id.
     */
    String profileId();

    /**
     * Entity type matcher for this profile.
     */
    EntityTypeMatcher entityTypeMatcher();

    /**
     * Backend id selected by this profile.
     */
    String extractionBackendId();

    /**
     * Optional legacy extraction overrides for this profile.
     */
    default LegacyEntityOverrideSpec legacyOverrides() {
        // Profiles with no overrides get an all-empty spec rather than null.
        return LegacyEntityOverrideSpec.none();
    }

    /**
     * Profile priority.
     */
    default int priority() {
        // Zero unless the profile overrides it; separate from the matcher's own priority.
        return 0;
    }

    /**
     * Whether this profile is enabled by default.
     */
    default boolean enabledByDefault() {
        // Profiles are enabled by default unless they override this.
        return true;
    }
}
