/*
 * Holds one fixed set of environment values for EnvironmentModifier implementations: a dimension
 * id string, a server-side flag, and temperature, humidity and light-level floats. The constructor
 * stores its arguments without checks, so a null id or any float passes straight to the accessors.
 */
package net.beldavel.chimerify.core.environment.runtime;

import net.beldavel.chimerify.api.environment.EnvironmentContext;

public final class ResolvedEnvironmentContext implements EnvironmentContext {
    private final String dimensionId;
    private final boolean serverSide;
    private final float temperature;
    private final float humidity;
    /**
     * Held in 0..1 only when built by EnvironmentContextResolver; other callers may pass any
     * value.
     */
    private final float lightLevel;

    public ResolvedEnvironmentContext(
            String dimensionId,
            boolean serverSide,
            float temperature,
            float humidity,
            float lightLevel
    ) {
        this.dimensionId = dimensionId;
        this.serverSide = serverSide;
        this.temperature = temperature;
        this.humidity = humidity;
        this.lightLevel = lightLevel;
    }

    @Override
    public String dimensionId() {
        return dimensionId;
    }

    @Override
    public boolean serverSide() {
        return serverSide;
    }

    @Override
    public float temperature() {
        return temperature;
    }

    @Override
    public float humidity() {
        return humidity;
    }

    @Override
    public float lightLevel() {
        return lightLevel;
    }
}
