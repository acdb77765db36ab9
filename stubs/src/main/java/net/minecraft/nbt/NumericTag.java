// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.nbt;

/**
 * The numeric tags (byte, short, int, long, float, double). CompoundTag's typed getters read any of
 * them through these conversions: integral types narrow by cast, floating types floor first.
 */
public abstract class NumericTag implements Tag {
    protected NumericTag() {
    }

    /** getAsLong */
    public abstract long m_7046_();

    /** getAsInt */
    public abstract int m_7047_();

    /** getAsShort */
    public short m_7053_() { return (short) m_7047_(); }

    /** getAsByte */
    public byte m_7063_() { return (byte) m_7047_(); }

    /** getAsDouble */
    public abstract double m_7061_();

    /** getAsFloat */
    public float m_7057_() { return (float) m_7061_(); }

    /** getAsNumber */
    public abstract Number m_8103_();

    @Override
    public NumericTag m_6426_() { return this; }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).m_8103_().equals(m_8103_());
    }

    @Override
    public int hashCode() { return m_8103_().hashCode(); }

    @Override
    public String toString() { return m_7916_(); }
}
