// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.nbt;

import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The binary NBT format: a named root (type byte 10, UTF name "", compound payload). A compound
 * payload is a run of (type byte, UTF key, payload) ended by a 0 byte; a list is its element type
 * byte, an int count and the payloads; arrays are an int length and the elements; strings are
 * DataOutput UTF. Big-endian throughout, as DataOutput writes.
 */
public class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    /** writeCompressed: GZIP of the named-root format; closes the stream. */
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            m_128941_(tag, data);
        }
    }

    /** write: the named-root format, uncompressed. */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.m_7060_());
        out.writeUTF("");
        writePayload(tag, out);
    }

    /**
     * read: the named-root format, uncompressed. A root that is not a compound throws IOException;
     * passing the accounter's quota or nesting deeper than 512 throws RuntimeException.
     */
    public static CompoundTag m_128934_(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        accounter.m_6800_(1);
        if (type != 10) {
            throw new IOException("Root tag must be a named compound tag");
        }
        accounter.m_6800_(2 + utfLength(in.readUTF()));
        return (CompoundTag) readPayload(type, in, accounter, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag.m_7060_()) {
            case 1 -> out.writeByte(((NumericTag) tag).m_7063_());
            case 2 -> out.writeShort(((NumericTag) tag).m_7053_());
            case 3 -> out.writeInt(((NumericTag) tag).m_7047_());
            case 4 -> out.writeLong(((NumericTag) tag).m_7046_());
            case 5 -> out.writeFloat(((NumericTag) tag).m_7057_());
            case 6 -> out.writeDouble(((NumericTag) tag).m_7061_());
            case 7 -> {
                byte[] v = ((ByteArrayTag) tag).m_128227_();
                out.writeInt(v.length);
                out.write(v);
            }
            case 8 -> out.writeUTF(tag.m_7916_());
            case 9 -> {
                ListTag list = (ListTag) tag;
                out.writeByte(list.isEmpty() ? 0 : list.m_7264_());
                out.writeInt(list.size());
                for (Tag element : list) writePayload(element, out);
            }
            case 10 -> {
                CompoundTag compound = (CompoundTag) tag;
                for (String key : compound.m_128431_()) {
                    Tag value = compound.m_128423_(key);
                    out.writeByte(value.m_7060_());
                    out.writeUTF(key);
                    writePayload(value, out);
                }
                out.writeByte(0);
            }
            case 11 -> {
                int[] v = ((IntArrayTag) tag).m_128648_();
                out.writeInt(v.length);
                for (int x : v) out.writeInt(x);
            }
            case 12 -> {
                long[] v = ((LongArrayTag) tag).m_128851_();
                out.writeInt(v.length);
                for (long x : v) out.writeLong(x);
            }
            default -> throw new IOException("Unknown tag type " + tag.m_7060_());
        }
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
        switch (type) {
            case 1: accounter.m_6800_(1); return new ByteTag(in.readByte());
            case 2: accounter.m_6800_(2); return new ShortTag(in.readShort());
            case 3: accounter.m_6800_(4); return new IntTag(in.readInt());
            case 4: accounter.m_6800_(8); return new LongTag(in.readLong());
            case 5: accounter.m_6800_(4); return new FloatTag(in.readFloat());
            case 6: accounter.m_6800_(8); return new DoubleTag(in.readDouble());
            case 7: {
                int n = readLength(in, accounter, 1);
                byte[] v = new byte[n];
                in.readFully(v);
                return new ByteArrayTag(v);
            }
            case 8: {
                String s = in.readUTF();
                accounter.m_6800_(2 + utfLength(s));
                return new StringTag(s);
            }
            case 9: {
                byte elementType = in.readByte();
                int n = in.readInt();
                accounter.m_6800_(5);
                if (n < 0) throw new IOException("Negative list length " + n);
                if (elementType == 0 && n > 0) throw new IOException("Missing type on ListTag");
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(elementType, in, accounter, depth + 1));
                return list;
            }
            case 10: {
                CompoundTag compound = new CompoundTag();
                byte entryType;
                while ((entryType = in.readByte()) != 0) {
                    String key = in.readUTF();
                    accounter.m_6800_(3 + utfLength(key));
                    compound.m_128365_(key, readPayload(entryType, in, accounter, depth + 1));
                }
                accounter.m_6800_(1);
                return compound;
            }
            case 11: {
                int n = readLength(in, accounter, 4);
                int[] v = new int[n];
                for (int i = 0; i < n; i++) v[i] = in.readInt();
                return new IntArrayTag(v);
            }
            case 12: {
                int n = readLength(in, accounter, 8);
                long[] v = new long[n];
                for (int i = 0; i < n; i++) v[i] = in.readLong();
                return new LongArrayTag(v);
            }
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }

    /** Reads an array length and accounts for the whole array before it is allocated. */
    private static int readLength(DataInput in, NbtAccounter accounter, int elementSize) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative array length " + n);
        accounter.m_6800_(4 + (long) n * elementSize);
        return n;
    }

    /** The byte count of the string in DataOutput's modified UTF-8 (without the 2-byte length). */
    private static int utfLength(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            n += c >= 0x0001 && c <= 0x007F ? 1 : c <= 0x07FF ? 2 : 3;
        }
        return n;
    }
}
