// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double value;

    DoubleTag(double value) { this.value = value; }

    /** valueOf */
    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); }

    @Override public byte m_7060_() { return 6; }
    @Override public long m_7046_() { return (long) Math.floor(value); }
    @Override public int m_7047_() { return (int) Math.floor(value); }
    @Override public short m_7053_() { return (short) (m_7047_() & 0xFFFF); }
    @Override public byte m_7063_() { return (byte) (m_7047_() & 0xFF); }
    @Override public double m_7061_() { return value; }
    @Override public float m_7057_() { return (float) value; }
    @Override public Number m_8103_() { return value; }
}
