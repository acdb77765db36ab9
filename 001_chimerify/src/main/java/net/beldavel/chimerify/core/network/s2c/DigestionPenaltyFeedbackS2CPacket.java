/*
 * Carries one PenaltyType from server to client so the biomass HUD can trigger its digestion
 * danger effect. sendToPlayer builds and sends the packet, encode and decode move the enum through
 * the buffer, and handle queues the HUD call on the client's main thread.
 */
package net.beldavel.chimerify.core.network.s2c;

import java.util.function.Supplier;

import net.beldavel.chimerify.core.client.render.BiomassHudOverlay;
import net.beldavel.chimerify.core.network.ModMessages;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class DigestionPenaltyFeedbackS2CPacket {

    private final PenaltyType penaltyType;

    public enum PenaltyType {
        REWIND,
        COLLAPSE
    }

    public DigestionPenaltyFeedbackS2CPacket(PenaltyType penaltyType) {
        this.penaltyType = penaltyType;
    }

    // === Helper: Send to player ===
    public static void sendToPlayer(ServerPlayer player, PenaltyType penaltyType) {
        // Nothing is sent for a null player or a null type, so encode is never handed a null enum
        // from this path.
        if (player == null || penaltyType == null) return;

        ModMessages.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new DigestionPenaltyFeedbackS2CPacket(penaltyType)
        );
    }

    // === Encode ===
    public static void encode(DigestionPenaltyFeedbackS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.penaltyType);
    }

    // === Decode ===
    public static DigestionPenaltyFeedbackS2CPacket decode(FriendlyByteBuf buf) {
        // Reads the enum with the same class that encode wrote it under, so both sides need the
        // same PenaltyType constants.
        return new DigestionPenaltyFeedbackS2CPacket(buf.m_130066_(PenaltyType.class));
    }

    // === Handle ===
    public static void handle(DigestionPenaltyFeedbackS2CPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Marked handled before the work is queued, so the network layer does not treat the packet
        // as unhandled while the work waits for the main thread.
        ctx.setPacketHandled(true);

        ctx.enqueueWork(() -> {
            // The reception-side check keeps the client-only method from running if this packet is
            // ever received on the server.
            if (ctx.getDirection().getReceptionSide().isClient()) {
                handleOnClient(msg);
            }
        });
    }

    // === Client-only helper to avoid ClassNotFound on server ===
    @OnlyIn(Dist.CLIENT)
    private static void handleOnClient(DigestionPenaltyFeedbackS2CPacket msg) {
        // COLLAPSE passes true, and any other type (currently only REWIND) passes false.
        BiomassHudOverlay.triggerDigestionDanger(msg.penaltyType == PenaltyType.COLLAPSE);
    }
}
