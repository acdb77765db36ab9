// Stand-in of Ice and Fire content (another mod, not part of this project): a plain animal the console session can spawn.
package com.github.alexthe666.iceandfire.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * A hippogryph, 1.7 x 1.6 blocks. HIPPOGRYPH is built here but not registered: the session
 * registers it as iceandfire:hippogryph.
 */
public class EntityHippogryph extends Animal {
    public static final EntityType<EntityHippogryph> HIPPOGRYPH =
            EntityType.Builder.m_20704_(EntityHippogryph::new, MobCategory.CREATURE)
                    .m_20699_(1.7F, 1.6F)
                    .m_20712_("iceandfire:hippogryph");

    public EntityHippogryph(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }
}
