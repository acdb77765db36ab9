// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * The packet buffer: wraps a netty ByteBuf (the host's class extends ByteBuf; here it only
 * delegates the members the project uses). VarInts are 7 bits per byte, low group first, high
 * bit set on every byte but the last. Strings are a VarInt byte count and UTF-8 bytes; UUIDs two
 * longs; enums their ordinal as a VarInt; byte arrays a VarInt length and the bytes; NBT the named
 * binary format, a null tag being the single type byte 0.
 */
public class FriendlyByteBuf {
    private static final int DEFAULT_MAX_STRING_LENGTH = 32767;
    private static final long NBT_READ_QUOTA = 2097152L;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt: more than 5 bytes throws. */
    public int m_130242_() {
        int value = 0;
        int count = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 127) << count++ * 7;
            if (count > 5) throw new IllegalStateException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }

    /** writeUtf(String): at most 32767 characters. */
    public FriendlyByteBuf m_130070_(String text) { return m_130072_(text, DEFAULT_MAX_STRING_LENGTH); }

    /** writeUtf(String, maxLength): more characters, or more than 3 bytes per allowed character, throws. */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readUtf(): at most 32767 characters. */
    public String m_130277_() { return m_130136_(DEFAULT_MAX_STRING_LENGTH); }

    /** readUtf(maxLength): a byte count above 3 * maxLength, a negative one, or a longer string throws. */
    public String m_130136_(int maxLength) {
        int maxBytes = maxLength * 3;
        int length = m_130242_();
        if (length > maxBytes) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        String text = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
        source.readerIndex(source.readerIndex() + length);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); }

    /** writeEnum */
    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readByteArray: a length above the readable bytes throws. */
    public byte[] m_130052_() {
        int max = source.readableBytes();
        int length = m_130242_();
        if (length > max) throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + max);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    /** writeNbt: a null tag is the type byte 0. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            source.writeByte(0);
            return this;
        }
        try {
            NbtIo.m_128941_(tag, new ByteBufOutputStream(source));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** readNbt: null for the type byte 0; reads at most 2 MiB (NbtAccounter). */
    public CompoundTag m_130260_() {
        int start = source.readerIndex();
        if (source.readByte() == 0) return null;
        source.readerIndex(start);
        try {
            return NbtIo.m_128934_(new ByteBufInputStream(source), new NbtAccounter(NBT_READ_QUOTA));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean readBoolean() { return source.readBoolean(); }
    public int readInt() { return source.readInt(); }
    public long readLong() { return source.readLong(); }
    public int readableBytes() { return source.readableBytes(); }
    public boolean release() { return source.release(); }
    public ByteBuf writeBoolean(boolean value) { return source.writeBoolean(value); }
    public ByteBuf writeInt(int value) { return source.writeInt(value); }
    public ByteBuf writeLong(long value) { return source.writeLong(value); }

    /** For the stand-in network: writes the bytes as they are. */
    public FriendlyByteBuf writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
        return this;
    }

    /** For the stand-in network: fills the array from the readable bytes. */
    public FriendlyByteBuf readBytes(byte[] bytes) {
        source.readBytes(bytes);
        return this;
    }

    /** Stand-in helper (not a host member): a copy of the readable bytes; the reader index stays. */
    public byte[] copyReadable() {
        byte[] bytes = new byte[source.readableBytes()];
        source.getBytes(source.readerIndex(), bytes);
        return bytes;
    }
}
