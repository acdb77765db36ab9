// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A string-keyed map of tags. Typed getters answer a default (0, false, "", a new empty compound
 * or list, which is not stored) when the key is missing or holds another type; numeric getters
 * read any numeric tag (contains(key, 99)) through its conversion. getCompound/getList answer the
 * stored instance, so changes to it show in this compound. toString is SNBT with sorted keys.
 */
public class CompoundTag implements Tag {
    private static final int ANY_NUMERIC = 99;

    private final Map<String, Tag> tags = new HashMap<>();

    public CompoundTag() {
    }

    /** put: stores the tag and answers the previous one (or null). */
    public Tag m_128365_(String key, Tag tag) {
        if (tag == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    /** putBoolean: a byte 1 or 0. */
    public void m_128379_(String key, boolean value) { tags.put(key, new ByteTag((byte) (value ? 1 : 0))); }
    /** putInt */
    public void m_128405_(String key, int value) { tags.put(key, new IntTag(value)); }
    /** putLong */
    public void m_128356_(String key, long value) { tags.put(key, new LongTag(value)); }
    /** putFloat */
    public void m_128350_(String key, float value) { tags.put(key, new FloatTag(value)); }
    /** putDouble */
    public void m_128347_(String key, double value) { tags.put(key, new DoubleTag(value)); }
    /** putString (a null value throws). */
    public void m_128359_(String key, String value) { tags.put(key, new StringTag(value)); }

    /** putUUID: an int array of four ints, most significant first. */
    public void m_128362_(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    /** hasUUID: the key holds an int array of length 4. */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag array && array.size() == 4;
    }

    /** getUUID: reads the four-int array; anything else throws IllegalArgumentException. */
    public UUID m_128342_(String key) {
        if (!(tags.get(key) instanceof IntArrayTag array) || array.size() != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4 under key " + key);
        }
        int[] v = array.m_128648_();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    /** get: the stored tag or null. */
    public Tag m_128423_(String key) { return tags.get(key); }

    /** contains(key) */
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /**
     * contains(key, type): the stored tag's type id equals type (a missing key has type 0), or type
     * is 99 and the stored tag is numeric.
     */
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        int actual = tag == null ? 0 : tag.m_7060_();
        if (actual == type) return true;
        return type == ANY_NUMERIC && tag instanceof NumericTag;
    }

    /** getAllKeys: a live view of the keys. */
    public Set<String> m_128431_() { return tags.keySet(); }

    /** isEmpty */
    public boolean m_128456_() { return tags.isEmpty(); }

    /** remove */
    public void m_128473_(String key) { tags.remove(key); }

    /** getBoolean: a numeric value whose byte is not 0. */
    public boolean m_128471_(String key) { NumericTag n = numeric(key); return n != null && n.m_7063_() != 0; }
    /** getInt */
    public int m_128451_(String key) { NumericTag n = numeric(key); return n == null ? 0 : n.m_7047_(); }
    /** getLong */
    public long m_128454_(String key) { NumericTag n = numeric(key); return n == null ? 0L : n.m_7046_(); }
    /** getFloat */
    public float m_128457_(String key) { NumericTag n = numeric(key); return n == null ? 0.0F : n.m_7057_(); }
    /** getDouble */
    public double m_128459_(String key) { NumericTag n = numeric(key); return n == null ? 0.0D : n.m_7061_(); }

    /** getString: "" unless the key holds a string. */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag string ? string.m_7916_() : "";
    }

    /** getCompound: the stored compound, or a new empty one (not stored). */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /**
     * getList(key, elementType): the stored list when it is empty or its elements have that type,
     * otherwise a new empty list (not stored).
     */
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.m_7264_() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    @Override public byte m_7060_() { return 10; }

    /** copy: deep. */
    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.m_6426_()));
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() { return m_7916_(); }

    private NumericTag numeric(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }
}
