/*
 * Removes one absorbed part, chosen by its list index, from the sending player's capability on the
 * server, then sends the whole inventory state back to the client. The index is written and read
 * as a plain int.
 */
package net.beldavel.chimerify.core.network.c2s;

import java.util.function.Supplier;

import net.beldavel.chimerify.core.network.s2c.SyncInventoryS2CPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class DeleteAbsorbedPartC2SPacket {
    private final int index;

    public DeleteAbsorbedPartC2SPacket(int index) {
        this.index = index;
    }

    public static void encode(DeleteAbsorbedPartC2SPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.index);
    }

    public static DeleteAbsorbedPartC2SPacket decode(FriendlyByteBuf buf) {
        return new DeleteAbsorbedPartC2SPacket(buf.readInt());
    }

    public static void handle(DeleteAbsorbedPartC2SPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) return;

            sender.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(cap -> {
                // Validate index
                if (msg.index >= 0 && msg.index < cap.getAbsorbedParts().size()) {
                    cap.removeAbsorbedPart(msg.index);

                    // Sync update
                    SyncInventoryS2CPacket.sendToPlayerLarge(sender,
                            cap.getDigestingQueue(),
                            cap.getAbsorbedParts(),
                            cap.getIncubatingSlot(),
                            cap.getFleshStorage().serializeNBT());
                }
            });
        });
    }
}
