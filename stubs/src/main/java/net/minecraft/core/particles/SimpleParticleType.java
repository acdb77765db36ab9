// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.core.particles;

/** A particle type without parameters; the stand-in never draws particles. */
public class SimpleParticleType implements ParticleOptions {
    private final boolean overrideLimiter;

    public SimpleParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }
}
