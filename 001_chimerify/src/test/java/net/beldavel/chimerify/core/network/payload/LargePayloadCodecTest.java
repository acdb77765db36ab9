/*
 * Builds a sizeable compound, GZIP-encodes it, splits the bytes into chunks no larger than
 * MAX_CHUNK_BYTES, feeds them in order to a LargePayloadAssembler and checks that the completed
 * payload decodes to an equal tag. A second test sends malformed transfers and checks the reason
 * string of each refusal.
 */
package net.beldavel.chimerify.core.network.payload;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A large payload travels as GZIP'd NBT split into chunks and is put back together by the
 * assembler, which refuses transfers whose declared sizes do not hold.
 */
class LargePayloadCodecTest {

    @Test
    void payloadSplitIntoChunksIsReassembledAndDecodedUnchanged() throws Exception {
        CompoundTag payload = new CompoundTag();
        ListTag parts = new ListTag();
        // The fixed seed makes the payload the same on every run, and the random hex names resist
        // compression, which keeps the encoded form large.
        Random random = new Random(7);
        for (int i = 0; i < 400; i++) {
            CompoundTag part = new CompoundTag();
            part.m_128359_("name", "part_" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()));
            part.m_128350_("size", random.nextFloat());
            part.m_128356_("seed", random.nextLong());
            parts.add(part);
        }
        payload.m_128365_("parts", parts);
        payload.m_128405_("headIndex", 2);

        byte[] encoded = LargePayloadCodec.encodeCompressedNbt(payload);
        List<byte[]> chunks = LargePayloadCodec.splitIntoChunks(encoded, LargePayloadCodec.MAX_CHUNK_BYTES);
        // This is ceiling division: with a limit of 4, 10 bytes would need (10 + 3) / 4 = 3
        // chunks.
        assertEquals((encoded.length + LargePayloadCodec.MAX_CHUNK_BYTES - 1) / LargePayloadCodec.MAX_CHUNK_BYTES, chunks.size());

        LargePayloadAssembler assembler = new LargePayloadAssembler();
        UUID transferId = UUID.randomUUID();
        LargePayloadAssembler.AppendResult result = null;
        for (int i = 0; i < chunks.size(); i++) {
            // Every call repeats the same transfer id, chunk count and encoded total, and only the
            // result of the final chunk is checked.
            result = assembler.appendForOwner("player", transferId, LargePayloadType.SYNC_INVENTORY, i, chunks.size(), encoded.length, chunks.get(i));
        }

        assertEquals(LargePayloadAssembler.AppendStatus.COMPLETE, result.status());
        assertEquals(payload, LargePayloadCodec.decodeCompressedNbt(result.payload()));
    }

    @Test
    void assemblerRefusesTransfersWhoseSizesDoNotHold() {
        LargePayloadAssembler assembler = new LargePayloadAssembler();
        LargePayloadType type = LargePayloadType.APPLY_CHIMERA;

        // The declared total is one byte over the limit, so the transfer is refused even though
        // its only chunk is a single byte.
        assertEquals("invalid_total_size", assembler.append(UUID.randomUUID(), type, 0, 1,
                LargePayloadAssembler.DEFAULT_MAX_TRANSFER_BYTES + 1, new byte[1]).reason());
        assertEquals("chunk_too_large", assembler.append(UUID.randomUUID(), type, 0, 2,
                40_000, new byte[LargePayloadAssembler.DEFAULT_MAX_CHUNK_BYTES + 1]).reason());

        UUID shortTransfer = UUID.randomUUID();
        assembler.append(shortTransfer, type, 0, 2, 100, new byte[40]);
        // Two chunks of 40 and 10 bytes make 50, short of the declared 100, so the last chunk ends
        // in a size mismatch.
        assertEquals("transfer_size_mismatch", assembler.append(shortTransfer, type, 1, 2, 100, new byte[10]).reason());

        UUID collided = UUID.randomUUID();
        assembler.append(collided, type, 0, 2, 20, new byte[10]);
        // Index 0 arrives twice with different bytes, and the assembler reports this as a
        // collision.
        assertEquals("chunk_collision", assembler.append(collided, type, 0, 2, 20, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}).reason());
    }
}
