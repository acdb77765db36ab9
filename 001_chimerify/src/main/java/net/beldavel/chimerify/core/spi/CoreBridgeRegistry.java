/*
 * Holds the two starter kit bridges that core code calls, swapping the fallback lambdas for real
 * ones once registration runs. The fields are volatile, so a registration made on one thread is
 * seen by later getter calls on other threads. Until then, each fallback logs one warning and does
 * nothing else; the factory fallback also returns an empty immutable list.
 */
package net.beldavel.chimerify.core.spi;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public final class CoreBridgeRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final AtomicBoolean STARTER_BRIDGE_MISSING_LOGGED = new AtomicBoolean(false);
    private static final AtomicBoolean STARTER_FACTORY_MISSING_LOGGED = new AtomicBoolean(false);

    // Fallbacks used until real bridges are registered; each warns only once.
    private static volatile StarterKitBridge starterKitBridge = player -> {
        // compareAndSet flips the flag only once, so only the first call across all threads logs
        // the warning.
        if (STARTER_BRIDGE_MISSING_LOGGED.compareAndSet(false, true)) {
            LOGGER.warn("[Chimerify] StarterKitBridge is not registered. Starter parts will not be issued until main bridge registration succeeds.");
        }
    };
    private static volatile StarterKitFactoryBridge starterKitFactoryBridge = (skinTexture, modelType, playerName) -> {
        if (STARTER_FACTORY_MISSING_LOGGED.compareAndSet(false, true)) {
            LOGGER.warn("[Chimerify] StarterKitFactoryBridge is not registered. Core will use an empty baseline starter kit.");
        }
        return List.of();
    };

    private CoreBridgeRegistry() {
    }

    /**
     * Null is rejected with a NullPointerException, so the getter never returns null; a later
     * registration replaces the earlier one.
     */
    public static void registerStarterKitBridge(StarterKitBridge bridge) {
        starterKitBridge = Objects.requireNonNull(bridge, "bridge");
    }

    public static StarterKitBridge getStarterKitBridge() {
        return starterKitBridge;
    }

    public static void registerStarterKitFactoryBridge(StarterKitFactoryBridge bridge) {
        starterKitFactoryBridge = Objects.requireNonNull(bridge, "bridge");
    }

    public static StarterKitFactoryBridge getStarterKitFactoryBridge() {
        return starterKitFactoryBridge;
    }
}
