// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;

/**
 * What hurt an entity: a message id (the damage type, e.g. "generic", "magic", "fall") and the
 * entity credited with it, if any. The game builds these from registered damage types; the
 * stand-in takes the id directly.
 */
public class DamageSource {
    private final String msgId;
    @Nullable
    private final Entity attacker;

    /** A generic damage source credited to the given entity (null for none). */
    public DamageSource(@Nullable Entity attacker) {
        this("generic", attacker);
    }

    public DamageSource(String msgId, @Nullable Entity attacker) {
        this.msgId = msgId;
        this.attacker = attacker;
    }

    /** getEntity: the entity credited with the damage */
    @Nullable
    public Entity m_7639_() { return attacker; }

    /** getDirectEntity */
    @Nullable
    public Entity m_7640_() { return attacker; }

    /** getMsgId */
    public String m_19385_() { return msgId; }

    @Override
    public String toString() { return "DamageSource (" + msgId + ")"; }
}
