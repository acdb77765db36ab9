// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int value;

    IntTag(int value) { this.value = value; }

    /** valueOf */
    public static IntTag m_128679_(int value) { return new IntTag(value); }

    @Override public byte m_7060_() { return 3; }
    @Override public long m_7046_() { return value; }
    @Override public int m_7047_() { return value; }
    @Override public double m_7061_() { return value; }
    @Override public Number m_8103_() { return value; }
}
