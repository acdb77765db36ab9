/*
 * One piece of a large client-to-server payload. The transfer id groups the chunks of one
 * transfer, the type names which payload it is, and the index, count and total byte length let
 * LargePayloadTransport reassemble the bytes on the server main thread.
 */
package net.beldavel.chimerify.core.network.c2s;

import java.util.UUID;
import java.util.function.Supplier;

import net.beldavel.chimerify.core.network.payload.LargePayloadTransport;
import net.beldavel.chimerify.core.network.payload.LargePayloadType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record LargePayloadChunkC2SPacket(
        UUID transferId,
        LargePayloadType type,
        int chunkIndex,
        int chunkCount,
        int totalBytes,
        byte[] chunk
) {
    public static void encode(LargePayloadChunkC2SPacket msg, FriendlyByteBuf buf) {
        // Fields are written in record order, and decode reads them back in exactly this order.
        buf.m_130077_(msg.transferId);
        // A null type is written as -1, and decode passes whatever id arrives to
        // LargePayloadType.fromId.
        buf.m_130130_(msg.type != null ? msg.type.id() : -1);
        buf.m_130130_(msg.chunkIndex);
        buf.m_130130_(msg.chunkCount);
        buf.m_130130_(msg.totalBytes);
        // A null chunk is sent as an empty array, so decode always yields a byte array.
        buf.m_130087_(msg.chunk != null ? msg.chunk : new byte[0]);
    }

    public static LargePayloadChunkC2SPacket decode(FriendlyByteBuf buf) {
        UUID transferId = buf.m_130259_();
        LargePayloadType type = LargePayloadType.fromId(buf.m_130242_());
        int chunkIndex = buf.m_130242_();
        int chunkCount = buf.m_130242_();
        int totalBytes = buf.m_130242_();
        byte[] chunk = buf.m_130052_();
        return new LargePayloadChunkC2SPacket(transferId, type, chunkIndex, chunkCount, totalBytes, chunk);
    }

    public static void handle(LargePayloadChunkC2SPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);
        ctx.enqueueWork(() -> {
            ServerPlayer sender = ctx.getSender();
            if (sender == null) {
                return;
            }
            // A chunk with no sending player is dropped before it reaches the transport.
            LargePayloadTransport.handleIncomingServerChunk(sender, msg);
        });
    }
}
