/*
 * Carries one inventory slot index from client to server, where the handler asks a single shared
 * AbsorbFleshService to absorb the flesh in that slot for the sending player. encode and decode
 * must write and read the index with matching buffer calls, and a packet that arrives with no
 * sending player is dropped without effect.
 */
package net.beldavel.chimerify.core.network.c2s;

import java.util.function.Supplier;

import net.beldavel.chimerify.core.gameplay.digestion.AbsorbFleshService;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class AbsorbFleshC2SPacket {
    private final int inventorySlot;
    private static final AbsorbFleshService SERVICE = new AbsorbFleshService();

    public AbsorbFleshC2SPacket(int inventorySlot) {
        this.inventorySlot = inventorySlot;
    }

    public static void encode(AbsorbFleshC2SPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.inventorySlot);
    }

    public static AbsorbFleshC2SPacket decode(FriendlyByteBuf buf) {
        return new AbsorbFleshC2SPacket(buf.m_130242_());
    }

    public static void handle(AbsorbFleshC2SPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        // The absorb call is deferred with enqueueWork so that it changes player and inventory
        // state on the server main thread rather than the network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) return;
            SERVICE.absorbFromSlot(sender, msg.inventorySlot);
        });
    }
}
