// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.util;

/** Math helpers. The lerps take (delta, start, end). */
public class Mth {
    private Mth() {
    }

    /** clamp(double): min when below it, else at most max. */
    public static double m_14008_(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    /** sin */
    public static float m_14031_(float radians) { return (float) Math.sin(radians); }

    /** clamp(float) */
    public static float m_14036_(float value, float min, float max) { return value < min ? min : Math.min(value, max); }

    /** clamp(int) */
    public static int m_14045_(int value, int min, int max) { return Math.min(Math.max(value, min), max); }

    /** lerp(double): start + delta * (end - start). */
    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); }

    /** floor(float) */
    public static int m_14143_(float value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    /** wrapDegrees(float): the same angle in [-180, 180). */
    public static float m_14177_(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    /** lerp(float): start + delta * (end - start). */
    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }

    /** rotLerp: lerp in degrees along the shorter way round, e.g. 350 to 10 passes through 0. */
    public static float m_14189_(float delta, float start, float end) { return start + delta * m_14177_(end - start); }

    /** invSqrt(float): 1 / sqrt(value). */
    public static float m_264536_(float value) { return (float) (1.0D / Math.sqrt(value)); }
}
