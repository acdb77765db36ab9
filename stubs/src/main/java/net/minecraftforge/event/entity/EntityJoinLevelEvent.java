// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Posted when an entity is added to a level; cancelling it keeps the entity out. */
public class EntityJoinLevelEvent extends EntityEvent {
    private final Level level;

    public EntityJoinLevelEvent(Entity entity, Level level) {
        super(entity);
        this.level = level;
    }

    public Level getLevel() { return level; }
}
