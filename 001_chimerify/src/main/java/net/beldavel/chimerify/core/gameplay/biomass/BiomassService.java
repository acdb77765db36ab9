package net.beldavel.chimerify.core.gameplay.biomass;

import net.beldavel.chimerify.core.network.s2c.SyncInventoryS2CPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.server.level.ServerPlayer;

/**
 * All Biomass changes go through here so each successful change is followed by a client sync.
 */
public class BiomassService {

    /**
     * Grants the player Biomass.
     */
    public static void grant(ServerPlayer player, int amount) {
        // Zero or negative grants are ignored, so this can never lower the balance.
        if (amount <= 0) return;
        player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(data -> {
            data.addBiomass(amount);
            sync(player);
        });
    }

    /**
     * Consumes Biomass for mutation or incubation.
     *
     * @return true if the player had enough Biomass and it was consumed.
     */
    public static boolean consume(ServerPlayer player, int amount) {
        // A zero or negative cost succeeds without looking at the capability, even for a player
        // who lacks it.
        if (amount <= 0) return true;
        return player.getCapability(ChimerifyProvider.CHIMERA_DATA).map(data -> {
            boolean success = data.consumeBiomass(amount);
            if (success)
                sync(player);
            // A player without the capability cannot pay, so the result is false.
            return success;
        }).orElse(false);
    }

    /**
     * Synchronizes the player data with the client.
     */
    public static void sync(ServerPlayer player) {
        // The capability is fetched again here, so sync does nothing for a player without it.
        player.getCapability(ChimerifyProvider.CHIMERA_DATA)
                .ifPresent(data -> SyncInventoryS2CPacket.sendToPlayerLarge(player, data));
    }
}
