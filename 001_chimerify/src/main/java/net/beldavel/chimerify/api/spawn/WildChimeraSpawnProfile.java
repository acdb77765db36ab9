package net.beldavel.chimerify.api.spawn;

import net.beldavel.chimerify.api.environment.EnvironmentContext;

/**
 * Registry profile describing special-case wild chimeracite spawning behavior.
 */
public interface WildChimeraSpawnProfile {
    /**
     * Stable profile identifier for filtering and registration.
     *
     * @return profile id
     */
    String profileId();

    /**
     * Relative weight of this profile.
     *
     * @return relative weight
     */
    int weight();

    /**
     * Checks whether this profile can roll in the current spawn environment.
     *
     * @param context current environment context
     * @return {@code true} when this profile is eligible
     */
    boolean canSpawn(EnvironmentContext context);
}
