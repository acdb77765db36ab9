// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.nbt;

/**
 * A named-binary-tag value. Type ids as the host numbers them: 1 byte, 2 short, 3 int, 4 long,
 * 5 float, 6 double, 7 byte array, 8 string, 9 list, 10 compound, 11 int array, 12 long array;
 * 99 in CompoundTag.contains(key, type) stands for any of the numeric types 1..6.
 */
public interface Tag {
    /** getId: the type id above. */
    byte m_7060_();

    /** copy: a deep copy (immutable tags may answer themselves). */
    Tag m_6426_();

    /** getAsString: the SNBT text of the tag (StringTag answers its raw value instead). */
    default String m_7916_() { return SnbtWriter.write(this); }
}
