/*
 * Sends the player's whole digestion state to the client in one large packet: copies of the
 * digesting queue and the absorbed parts list, the incubating slot, the serialized flesh storage
 * and the biomass. A null player or null data sends nothing.
 */
package net.beldavel.chimerify.core.gameplay.digestion;

import java.util.ArrayList;

import net.beldavel.chimerify.core.network.s2c.SyncInventoryS2CPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.minecraft.server.level.ServerPlayer;

public final class DigestionSyncService {

    public void syncInventory(ServerPlayer player, ChimerifyData data) {
        if (player == null || data == null) return;
        SyncInventoryS2CPacket.sendToPlayerLarge(
                player,
                new ArrayList<>(data.getDigestingQueue()),
                new ArrayList<>(data.getAbsorbedParts()),
                data.getIncubatingSlot(),
                data.getFleshStorage().serializeNBT(),
                data.getBiomass()
        );
    }
}
