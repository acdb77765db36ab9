/*
 * Registers the two built-in framework backends into the backend registry once, guarded by an
 * atomic flag that reset can clear so the next ensureInitialized registers them again.
 */
package net.beldavel.chimerify.core.integration.runtime;

import java.util.concurrent.atomic.AtomicBoolean;

import net.beldavel.chimerify.core.framework.fallback.ReflectionFallbackFrameworkBackend;
import net.beldavel.chimerify.core.framework.modelpart.ModelPartFrameworkBackend;
import net.beldavel.chimerify.core.integration.registry.ModelExtractionBackendRegistry;

public final class ModelExtractionBackendBootstrap {
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    private ModelExtractionBackendBootstrap() {
    }

    public static void ensureInitialized() {
        // compareAndSet lets only the first caller after start or reset proceed; every later call
        // returns at once.
        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }

        ModelPartFrameworkBackend modelPartFramework = new ModelPartFrameworkBackend();
        ReflectionFallbackFrameworkBackend reflectionFallbackFramework = new ReflectionFallbackFrameworkBackend();

        ModelExtractionBackendRegistry.register(modelPartFramework);
        ModelExtractionBackendRegistry.register(reflectionFallbackFramework);
    }

    /**
     * Clears only the flag; emptying the registry is left to the reset caller.
     */
    public static void markUninitializedForReset() {
        INITIALIZED.set(false);
    }
}
