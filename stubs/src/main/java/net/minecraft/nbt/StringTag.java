// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.nbt;

import java.util.Objects;

public class StringTag implements Tag {
    private final String value;

    StringTag(String value) { this.value = Objects.requireNonNull(value, "Null string not allowed"); }

    /** valueOf */
    public static StringTag m_129297_(String value) { return new StringTag(value); }

    @Override public byte m_7060_() { return 8; }
    @Override public StringTag m_6426_() { return this; }

    /** getAsString: the raw value, unquoted. */
    @Override public String m_7916_() { return value; }

    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    /** The quoted SNBT form, e.g. "abc". */
    @Override public String toString() { return SnbtWriter.write(this); }
}
