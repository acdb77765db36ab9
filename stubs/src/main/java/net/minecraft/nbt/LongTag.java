// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long value;

    LongTag(long value) { this.value = value; }

    /** valueOf */
    public static LongTag m_128882_(long value) { return new LongTag(value); }

    @Override public byte m_7060_() { return 4; }
    @Override public long m_7046_() { return value; }
    @Override public int m_7047_() { return (int) value; }
    @Override public double m_7061_() { return value; }
    @Override public Number m_8103_() { return value; }
}
