package net.beldavel.chimerify.core.util.nbt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * SHA-256 digests for flesh data. A parts compound is hashed in a canonical form, so the copy the
 * client rebuilds from synced NBT and the server's own copy give the same hash; flesh storage keys
 * and flesh chunk signatures both depend on that.
 */
public final class NbtHashing {

    /**
     * Tag type ids as the host numbers them: 9 = list, 10 = compound.
     */
    private static final byte TAG_LIST = 9;
    private static final byte TAG_COMPOUND = 10;

    private NbtHashing() {
    }

    /**
     * Lowercase 64-char hex digest of the tag's canonical form. Compound keys are taken in sorted
     * order, so two tags with the same entries hash alike whatever order they were put in. Every
     * value carries its type id, so an int 5 and a string "5" differ. A null tag hashes like an
     * empty compound.
     */
    public static String sha256Hex(CompoundTag tag) {
        StringBuilder canonical = new StringBuilder();
        appendCompound(canonical, tag != null ? tag : new CompoundTag());
        return sha256HexUtf8(canonical.toString());
    }

    /**
     * Lowercase 64-char hex digest of the string's UTF-8 bytes. A null string hashes like "".
     */
    public static String sha256HexUtf8(String text) {
        byte[] input = (text != null ? text : "").getBytes(StandardCharsets.UTF_8);
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(input));
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime must ship SHA-256, so this only fails on a broken runtime.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * Writes "{" then, per key in sorted order, the key's length, ":" and the key, then the value,
     * and finally "}". Length prefixes keep a key or string that contains the separators from
     * reading as two entries. For example {b:1, a:"x"} and {a:"x", b:1} both become
     * {1:a8;1:x1:b3;1:1} (a is a string of type 8, b an int of type 3).
     */
    private static void appendCompound(StringBuilder out, CompoundTag compound) {
        List<String> keys = new ArrayList<>(compound.m_128431_());
        Collections.sort(keys);
        out.append('{');
        for (String key : keys) {
            appendText(out, key);
            appendTag(out, compound.m_128423_(key));
        }
        out.append('}');
    }

    /**
     * Lists keep their order, because order is part of a list's value. The element type is not
     * written: an empty list loses it on the wire, and a non-empty list repeats it in every
     * element.
     */
    private static void appendList(StringBuilder out, ListTag list) {
        out.append('[').append(list.size()).append(':');
        for (int i = 0; i < list.size(); i++) {
            appendTag(out, list.get(i));
        }
        out.append(']');
    }

    /**
     * The type id comes first. Compounds and lists are walked here; every other tag is a number,
     * a string or a number array and is written as its plain text form, which the host prints the
     * same way on both sides.
     */
    private static void appendTag(StringBuilder out, Tag tag) {
        if (tag == null) {
            out.append("0;");
            return;
        }
        byte type = tag.m_7060_();
        out.append(type).append(';');
        if (type == TAG_COMPOUND && tag instanceof CompoundTag compound) {
            appendCompound(out, compound);
        } else if (type == TAG_LIST && tag instanceof ListTag list) {
            appendList(out, list);
        } else {
            appendText(out, tag.m_7916_());
        }
    }

    private static void appendText(StringBuilder out, String text) {
        String value = text != null ? text : "";
        out.append(value.length()).append(':').append(value);
    }
}
