// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A pig: 10 health, movement speed 0.25, as the game's attributes give it. */
public class Pig extends Animal {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
        m_21051_(Attributes.f_22276_).m_22100_(10.0D);
        m_21051_(Attributes.f_22279_).m_22100_(0.25D);
        m_21153_(m_21233_());
    }
}
