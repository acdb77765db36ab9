// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.damagesource;

/** Factory of the damage sources the project asks for (Entity.m_269291_ hands one out). */
public class DamageSources {
    /** magic */
    public DamageSource m_269425_() { return new DamageSource("magic", null); }
}
