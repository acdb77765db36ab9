/*
 * Turns a CompoundTag into bytes and back, and cuts byte arrays into chunks for the large-payload
 * transport. Decoding reads the bytes through a GZIP stream and limits how much NBT the read may
 * account for.
 */
package net.beldavel.chimerify.core.network.payload;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public final class LargePayloadCodec {
    /**
     * Same value as LargePayloadAssembler.DEFAULT_MAX_CHUNK_BYTES, so chunks cut with it fit the
     * default assembler.
     */
    public static final int MAX_CHUNK_BYTES = 30_000;
    /**
     * Limit of 32 MiB given to the NbtAccounter while reading a decoded tag.
     */
    private static final long MAX_DECODED_NBT_BYTES = 32L * 1024L * 1024L;

    private LargePayloadCodec() {
    }

    public static byte[] encodeCompressedNbt(CompoundTag payload) throws IOException {
        // A null payload is written as an empty tag, so the receiver always gets a tag.
        CompoundTag safePayload = payload != null ? payload : new CompoundTag();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        NbtIo.m_128947_(safePayload, baos);
        return baos.toByteArray();
    }

    public static CompoundTag decodeCompressedNbt(byte[] data) throws IOException {
        // Null or empty input yields an empty tag without opening a stream.
        if (data == null || data.length == 0) {
            return new CompoundTag();
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        // try-with-resources closes the stream chain even when reading fails.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(bais)))) {
            CompoundTag decoded = NbtIo.m_128934_(in, new NbtAccounter(MAX_DECODED_NBT_BYTES));
            return decoded != null ? decoded : new CompoundTag();
        }
    }

    /**
     * Example: 70,000 bytes with a limit of 30,000 gives chunks of 30,000, 30,000 and 10,000. A
     * null or empty payload gives one empty chunk, and a limit below 1 is treated as 1.
     */
    public static List<byte[]> splitIntoChunks(byte[] payload, int maxChunkBytes) {
        if (payload == null || payload.length == 0) {
            return List.of(new byte[0]);
        }

        int safeChunkBytes = Math.max(1, maxChunkBytes);
        List<byte[]> chunks = new ArrayList<>();
        for (int offset = 0; offset < payload.length; ) {
            int end = Math.min(payload.length, offset + safeChunkBytes);
            chunks.add(Arrays.copyOfRange(payload, offset, end));
            offset = end;
        }
        return chunks;
    }
}
