/*
 * Adds temperature, humidity and light level readings to the environment view it extends.
 */
package net.beldavel.chimerify.api.environment;

import net.beldavel.chimerify.api.view.EnvironmentContextView;

/**
 * Environment context accessor.
 */
public interface EnvironmentContext extends EnvironmentContextView {
    float temperature();

    float humidity();

    float lightLevel();
}
