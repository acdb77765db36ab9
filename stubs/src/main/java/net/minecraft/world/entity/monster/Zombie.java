// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A zombie: 20 health, movement speed 0.23, attack damage 3, armor 2, as in the game. */
public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        m_21051_(Attributes.f_22279_).m_22100_(0.23D);
        m_21051_(Attributes.f_22281_).m_22100_(3.0D);
        m_21051_(Attributes.f_22284_).m_22100_(2.0D);
    }
}
