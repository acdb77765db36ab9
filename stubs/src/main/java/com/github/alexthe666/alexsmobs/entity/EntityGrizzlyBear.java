// Stand-in of Alex's Mobs content (another mod, not part of this project): a plain animal the console session can spawn.
package com.github.alexthe666.alexsmobs.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * A grizzly bear, 1.6 x 1.8 blocks. GRIZZLY_BEAR is built here but not registered: the session
 * registers it as alexsmobs:grizzly_bear.
 */
public class EntityGrizzlyBear extends Animal {
    public static final EntityType<EntityGrizzlyBear> GRIZZLY_BEAR =
            EntityType.Builder.m_20704_(EntityGrizzlyBear::new, MobCategory.CREATURE)
                    .m_20699_(1.6F, 1.8F)
                    .m_20712_("alexsmobs:grizzly_bear");

    public EntityGrizzlyBear(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }
}
