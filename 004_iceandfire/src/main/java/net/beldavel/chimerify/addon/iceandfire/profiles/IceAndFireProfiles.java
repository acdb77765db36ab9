/*
 * Builds MobIntegrationProfile instances for Ice and Fire entities. Each public factory picks an
 * entity matcher (an exact type id or a whole namespace) and an override spec. All of them end in
 * createProfile, which wraps those choices in an anonymous profile bound to the Citadel framework
 * backend id.
 */
package net.beldavel.chimerify.addon.iceandfire.profiles;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.beldavel.chimerify.api.integration.EntityTypeMatcher;
import net.beldavel.chimerify.api.integration.LegacyEntityOverrideSpec;
import net.beldavel.chimerify.api.integration.MobIntegrationProfile;

public final class IceAndFireProfiles {
    /**
     * Part-name keyword lists: the first holds body-like names, the second head-like names and the
     * third small details such as teeth, claws and tips. The two maps and the set are left empty.
     */
    private static final LegacyEntityOverrideSpec DEFAULT_CITADEL_OVERRIDES = new LegacyEntityOverrideSpec(
            List.of("body", "torso", "chest", "abdomen", "pelvis", "trunk", "neck", "main"),
            List.of("head", "skull", "face", "snout", "muzzle", "jaw", "beak"),
            List.of(
                    "tooth", "teeth", "fang", "claw", "spike", "horn", "frill", "whisker",
                    "eyelid", "eyebrow", "tongue", "ornament", "deco", "plate_small", "fin_tip", "tail_tip", "crest"
            ),
            Map.of(),
            Map.of(),
            Set.of()
    );

    private IceAndFireProfiles() {
    }

    /**
     * Matches one exact entity type id and adds no overrides, so the profile only routes that type
     * to the Citadel backend.
     */
    public static MobIntegrationProfile backendOnlyExactProfile(String profileId, String entityTypeId, int priority) {
        return exactProfileWithOverrides(
                profileId,
                entityTypeId,
                LegacyEntityOverrideSpec.none(),
                priority
        );
    }

    public static MobIntegrationProfile exactProfileWithOverrides(
            String profileId,
            String entityTypeId,
            LegacyEntityOverrideSpec overrides,
            int priority
    ) {
        return createProfile(profileId, EntityTypeMatcher.exact(entityTypeId), overrides, priority);
    }

    public static MobIntegrationProfile namespaceProfileWithDefaultCitadelOverrides(
            String profileId,
            String namespace,
            int priority
    ) {
        return createProfile(profileId, EntityTypeMatcher.namespace(namespace), DEFAULT_CITADEL_OVERRIDES, priority);
    }

    private static MobIntegrationProfile createProfile(
            String profileId,
            EntityTypeMatcher matcher,
            LegacyEntityOverrideSpec overrides,
            int priority
    ) {
        // A null spec becomes none(), so legacyOverrides() never returns null for profiles built
        // here.
        final LegacyEntityOverrideSpec safeOverrides = overrides != null
                ? overrides
                : LegacyEntityOverrideSpec.none();

        // The profile simply returns the captured arguments. The id, matcher and priority are
        // passed through unchanged.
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
                // Every profile built here names this same backend id, whatever its matcher or
                // overrides.
                return "chimerify_iceandfire:citadel_framework";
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
