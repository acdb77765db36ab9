/*
 * Carries one chunk of a server-to-client large payload. decode restores the fields in exactly the
 * order encode wrote them, and handle passes the chunk to LargePayloadTransport on the client's
 * main thread.
 */
package net.beldavel.chimerify.core.network.s2c;

import java.util.UUID;
import java.util.function.Supplier;

import net.beldavel.chimerify.core.network.payload.LargePayloadTransport;
import net.beldavel.chimerify.core.network.payload.LargePayloadType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record LargePayloadChunkS2CPacket(
        UUID transferId,
        LargePayloadType type,
        int chunkIndex,
        int chunkCount,
        int totalBytes,
        byte[] chunk
) {

    public static void encode(LargePayloadChunkS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.transferId);
        // A null type is written as -1, which fromId turns back into null because no constant uses
        // that id.
        buf.m_130130_(msg.type != null ? msg.type.id() : -1);
        buf.m_130130_(msg.chunkIndex);
        buf.m_130130_(msg.chunkCount);
        buf.m_130130_(msg.totalBytes);
        // A null chunk goes out as an empty array, so decode always has a byte array to read.
        buf.m_130087_(msg.chunk != null ? msg.chunk : new byte[0]);
    }

    public static LargePayloadChunkS2CPacket decode(FriendlyByteBuf buf) {
        UUID transferId = buf.m_130259_();
        LargePayloadType type = LargePayloadType.fromId(buf.m_130242_());
        int chunkIndex = buf.m_130242_();
        int chunkCount = buf.m_130242_();
        int totalBytes = buf.m_130242_();
        byte[] chunk = buf.m_130052_();

        return new LargePayloadChunkS2CPacket(
                transferId,
                type,
                chunkIndex,
                chunkCount,
                totalBytes,
                chunk
        );
    }

    public static void handle(LargePayloadChunkS2CPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.setPacketHandled(true);

        ctx.enqueueWork(() -> {
            // Only client reception reaches the client assembler; on the server, the queued work
            // does nothing.
            if (ctx.getDirection().getReceptionSide().isClient()) {
                LargePayloadTransport.handleIncomingClientChunk(msg);
            }
        });
    }
}
