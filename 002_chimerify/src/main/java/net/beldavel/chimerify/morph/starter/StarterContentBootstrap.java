/*
 * Registers PlayerStaticPartFactory.createKit as the core's starter-kit factory, and a callback
 * that runs applyStaticStarterKit on a new StarterKitService for each player.
 */
package net.beldavel.chimerify.morph.starter;

import net.beldavel.chimerify.core.spi.CoreBridgeRegistry;

public final class StarterContentBootstrap {
    private StarterContentBootstrap() {
    }

    public static void registerDefaults() {
        CoreBridgeRegistry.registerStarterKitFactoryBridge(PlayerStaticPartFactory::createKit);
        CoreBridgeRegistry.registerStarterKitBridge(player -> new StarterKitService().applyStaticStarterKit(player));
    }
}
