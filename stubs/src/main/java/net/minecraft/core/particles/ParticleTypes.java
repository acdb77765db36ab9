// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.core.particles;

public class ParticleTypes {
    /** EXPLOSION_EMITTER */
    public static final SimpleParticleType f_123812_ = new SimpleParticleType(true);

    private ParticleTypes() {
    }
}
