// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.util;

import java.util.Random;

/** A random number source. */
public interface RandomSource {
    /** nextFloat: in [0, 1). */
    float m_188501_();

    /** nextInt() */
    int m_188502_();

    /** nextInt(bound): in [0, bound). */
    int m_188503_(int bound);

    /** nextDouble: in [0, 1). */
    double m_188500_();

    /** create(): an unseeded source. */
    static RandomSource m_216327_() {
        return of(new Random());
    }

    /** create(seed) */
    static RandomSource m_216335_(long seed) {
        return of(new Random(seed));
    }

    private static RandomSource of(Random random) {
        return new RandomSource() {
            @Override public float m_188501_() { return random.nextFloat(); }
            @Override public int m_188502_() { return random.nextInt(); }
            @Override public int m_188503_(int bound) { return random.nextInt(bound); }
            @Override public double m_188500_() { return random.nextDouble(); }
        };
    }
}
