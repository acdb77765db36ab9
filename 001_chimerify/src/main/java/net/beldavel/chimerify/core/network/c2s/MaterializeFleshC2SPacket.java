/*
 * Turns one unit of a flesh storage entry, chosen by key on the client, into a flesh chunk item
 * for the player on the server. The stack is built from the entry's fields by
 * FleshChunkItem.createStackSigned, with the player passed in. It is then handed to the inventory
 * or, failing that, to m_36176_. Finally one unit is removed from storage and the full inventory
 * state is resynced.
 */
package net.beldavel.chimerify.core.network.c2s;

import java.util.function.Supplier;

import net.beldavel.chimerify.core.item.FleshChunkItem;
import net.beldavel.chimerify.core.network.s2c.SyncInventoryS2CPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.beldavel.chimerify.core.player.capability.FleshStorageEntry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class MaterializeFleshC2SPacket {

    private final String entryKey;

    public MaterializeFleshC2SPacket(String entryKey) {
        this.entryKey = entryKey;
    }

    public static void encode(MaterializeFleshC2SPacket msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.entryKey);
    }

    public static MaterializeFleshC2SPacket decode(FriendlyByteBuf buf) {
        return new MaterializeFleshC2SPacket(buf.m_130277_());
    }

    public static void handle(MaterializeFleshC2SPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(cap -> {
                // 1. Validate Storage Entry
                FleshStorageEntry entry = cap.getFleshStorage().getEntry(msg.entryKey);
                // An unknown key or a count of zero ends the request with no item, no removal and
                // no sync.
                if (entry == null || entry.getCount() <= 0) return;

                // 2. Create Item Stack
                ItemStack stack = FleshChunkItem.createStackSigned(
                        player,
                        entry.getEntityType(),
                        entry.getDisplayName(),
                        entry.getRequiredTime(),
                        entry.getPartsNBT(),
                        entry.isPlayerData()
                );

                // 3. Give Item
                if (!player.m_150109_().m_36054_(stack)) {
                    player.m_36176_(stack, false);
                }

                // 4. Remove from Storage
                cap.getFleshStorage().removeFlesh(msg.entryKey, 1);

                // 5. Sync Updates
                SyncInventoryS2CPacket.sendToPlayerLarge(player,
                        cap.getDigestingQueue(),
                        cap.getAbsorbedParts(),
                        cap.getIncubatingSlot(),
                        cap.getFleshStorage().serializeNBT());
            });
        });
    }
}
