// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short value;

    ShortTag(short value) { this.value = value; }

    /** valueOf */
    public static ShortTag m_129258_(short value) { return new ShortTag(value); }

    @Override public byte m_7060_() { return 2; }
    @Override public long m_7046_() { return value; }
    @Override public int m_7047_() { return (int) value; }
    @Override public double m_7061_() { return value; }
    @Override public Number m_8103_() { return value; }
}
