/*
 * Single-method hook called with a ServerPlayer to apply a starter kit.
 */
package net.beldavel.chimerify.core.spi;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface StarterKitBridge {
    void applyStarterKit(ServerPlayer player);
}
