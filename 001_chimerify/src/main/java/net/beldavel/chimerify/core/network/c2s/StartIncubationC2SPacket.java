/*
 * Sends the client's choice of a digesting index and a target part name to the server, where
 * handle queues a call to StartIncubationService.start for the sending player. The encoder and
 * decoder use the same int-then-string layout with the same 64 limit.
 */
package net.beldavel.chimerify.core.network.c2s;

import java.util.function.Supplier;

import net.beldavel.chimerify.core.gameplay.incubation.StartIncubationService;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class StartIncubationC2SPacket {
    private final int digestingIndex;
    private final String targetPartName;
    /**
     * A single service instance serves every packet.
     */
    private static final StartIncubationService SERVICE = new StartIncubationService();

    public StartIncubationC2SPacket(int digestingIndex, String targetPartName) {
        this.digestingIndex = digestingIndex;
        this.targetPartName = targetPartName;
    }

    /**
     * The string limit 64 must stay equal to the one in decode, or the two sides disagree on the
     * layout.
     */
    public static void encode(StartIncubationC2SPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.digestingIndex);
        buf.m_130072_(msg.targetPartName, 64);
    }

    public static StartIncubationC2SPacket decode(FriendlyByteBuf buf) {
        return new StartIncubationC2SPacket(buf.readInt(), buf.m_130136_(64));
    }

    /**
     * No range or null check on the index or part name happens here; both go to the service
     * unchanged, and packets without a sender are ignored.
     */
    public static void handle(StartIncubationC2SPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender != null) {
                SERVICE.start(sender, msg.digestingIndex, msg.targetPartName);
            }
        });
    }
}
