/*
 * Moves one unit of stored flesh, named by a storage key the client sends, out of the player's
 * flesh storage on the server. Entries flagged as player data skip the stomach and go to
 * AbsorbFleshService.importPlayerData. Any other entry is copied into a new DigestingEntry and
 * queued through addToStomach. Both paths decrement storage and resync the client only after their
 * own step succeeds, so a failed import, an unknown key or a full stomach leaves storage and the
 * client view unchanged.
 */
package net.beldavel.chimerify.core.network.c2s;

import java.util.ArrayList;
import java.util.function.Supplier;

import net.beldavel.chimerify.core.data.DigestingEntry;
import net.beldavel.chimerify.core.gameplay.digestion.AbsorbFleshService;
import net.beldavel.chimerify.core.network.s2c.SyncInventoryS2CPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.beldavel.chimerify.core.player.capability.FleshStorageEntry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class AbsorbFromStorageC2SPacket {
    /**
     * One service instance is held statically and reused for every packet of this type.
     */
    private static final AbsorbFleshService SERVICE = new AbsorbFleshService();

    /**
     * Key sent by the client; it may name no entry at all, and getEntry returning null is handled
     * in both branches.
     */
    private final String entryKey;

    public AbsorbFromStorageC2SPacket(String entryKey) {
        this.entryKey = entryKey;
    }

    public static void encode(AbsorbFromStorageC2SPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.entryKey);
    }

    public static AbsorbFromStorageC2SPacket decode(FriendlyByteBuf buf) {
        return new AbsorbFromStorageC2SPacket(buf.m_130277_());
    }

    public static void handle(AbsorbFromStorageC2SPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(cap -> {
                // Player-data flesh never enters the stomach: its parts are imported at once, as
                // AbsorbFleshService.absorbFromSlot does for such a chunk, and storage is debited
                // only after an import that added something.
                FleshStorageEntry stored = cap.getFleshStorage().getEntry(msg.entryKey);
                if (stored != null && stored.getCount() > 0 && stored.isPlayerData()) {
                    if (SERVICE.importPlayerData(player, cap, stored.getPartsNBT(), stored.getEntityType())) {
                        cap.getFleshStorage().removeFlesh(msg.entryKey, 1);
                        syncInventory(player, cap);
                    }
                    return;
                }

                // 1. Check Stomach Capacity
                if (cap.getDigestingQueue().size() >= cap.getMaxStomachCapacity()) {
                    return; // Stomach full
                }

                // 2. Get Flesh from Storage
                FleshStorageEntry entry = cap.getFleshStorage().getEntry(msg.entryKey);
                // A zero count is treated like a missing entry, so the last unit can be spent once
                // and no further.
                if (entry != null && entry.getCount() > 0) {

                    // 3. Move to Stomach
                    DigestingEntry digest = new DigestingEntry(
                            entry.getEntityType(),
                            entry.getDisplayName(),
                            entry.getPartsNBT(),
                            entry.getRequiredTime()
                    );

                    // addToStomach can still refuse, and in that case the storage count is left as
                    // it was and no sync is sent.
                    if (cap.addToStomach(digest)) {
                        // 4. Remove from Storage
                        cap.getFleshStorage().removeFlesh(msg.entryKey, 1);
                        syncInventory(player, cap);
                    }
                }
            });
        });
    }

    /**
     * The queue and part lists are copied into new ArrayLists, so the sync packet gets lists that
     * later changes to the capability do not reach.
     */
    private static void syncInventory(ServerPlayer player, ChimerifyData cap) {
        SyncInventoryS2CPacket.sendToPlayerLarge(player,
                new ArrayList<>(cap.getDigestingQueue()),
                new ArrayList<>(cap.getAbsorbedParts()),
                cap.getIncubatingSlot(),
                cap.getFleshStorage().serializeNBT());
    }
}
