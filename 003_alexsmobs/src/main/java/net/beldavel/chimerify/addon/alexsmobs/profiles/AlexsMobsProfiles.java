/*
 * Builds MobIntegrationProfile instances that route matched entity types to the citadel framework
 * extraction backend. The public factories choose a matcher and an override spec. The matcher is
 * either a single exact entity type id or a whole namespace. Every factory goes through
 * createProfile, which wraps its arguments in an anonymous profile whose getters return them
 * unchanged. The namespace factory always attaches the shared keyword spec, while the exact
 * factories take overrides from the caller or use none().
 */
package net.beldavel.chimerify.addon.alexsmobs.profiles;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.beldavel.chimerify.api.integration.EntityTypeMatcher;
import net.beldavel.chimerify.api.integration.LegacyEntityOverrideSpec;
import net.beldavel.chimerify.api.integration.MobIntegrationProfile;

public final class AlexsMobsProfiles {

    // Generic keyword matching only, not tied to any specific entity.
    private static final LegacyEntityOverrideSpec DEFAULT_CITADEL_OVERRIDES = new LegacyEntityOverrideSpec(
            List.of("body", "torso", "chest", "abdomen", "pelvis", "trunk", "neck", "main"),
            List.of("head", "skull", "face", "snout", "muzzle", "jaw", "beak"),
            List.of("tooth", "teeth", "fang", "claw", "spike", "horn", "frill", "whisker", "eyelid",
                    "eyebrow", "tongue", "ornament", "deco", "plate_small", "fin_tip", "tail_tip", "crest"),
            Map.of(),
            Map.of(),
            Set.of()
    );

    private AlexsMobsProfiles() {
    }

    /**
     * Builds an exact-type profile that passes LegacyEntityOverrideSpec.none() as its overrides
     * instead of a keyword spec.
     */
    public static MobIntegrationProfile backendOnlyExactProfile(String profileId, String entityTypeId, int priority) {
        return exactProfileWithOverrides(profileId, entityTypeId, LegacyEntityOverrideSpec.none(), priority);
    }

    public static MobIntegrationProfile exactProfileWithOverrides(String profileId,
                                                                  String entityTypeId,
                                                                  LegacyEntityOverrideSpec overrides,
                                                                  int priority) {
        return createProfile(profileId, EntityTypeMatcher.exact(entityTypeId), overrides, priority);
    }

    public static MobIntegrationProfile namespaceProfileWithDefaultCitadelOverrides(String profileId,
                                                                                    String namespace,
                                                                                    int priority) {
        return createProfile(profileId, EntityTypeMatcher.namespace(namespace), DEFAULT_CITADEL_OVERRIDES, priority);
    }

    private static MobIntegrationProfile createProfile(String profileId,
                                                       EntityTypeMatcher matcher,
                                                       LegacyEntityOverrideSpec overrides,
                                                       int priority) {
        // A null override spec is replaced with none() once here, so legacyOverrides() on these
        // profiles never returns null. The profile id and matcher are passed through without any
        // check.
        LegacyEntityOverrideSpec safeOverrides = overrides != null ? overrides : LegacyEntityOverrideSpec.none();
        return new MobIntegrationProfile() {
            @Override
            public String profileId() {
                return profileId;
            }

            @Override
            public EntityTypeMatcher entityTypeMatcher() {
                return matcher;
            }

            @Override
            public String extractionBackendId() {
                // Each profile built here reports the same backend id, whatever its matcher,
                // overrides or priority.
                return "chimerify_alexsmobs:citadel_framework";
            }

            @Override
            public LegacyEntityOverrideSpec legacyOverrides() {
                return safeOverrides;
            }

            @Override
            public int priority() {
                return priority;
            }
        };
    }
}
