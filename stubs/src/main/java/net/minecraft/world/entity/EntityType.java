// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import java.util.*;

/**
 * A kind of entity: the factory that makes one, its category and its size. The registry name is
 * whatever ForgeRegistries.ENTITY_TYPES holds it under. The vanilla types the project and the
 * console session use are created and registered under minecraft:… when this class initialises.
 */
public class EntityType<T extends Entity> {
    /** PLAYER: players are never made by their type; create answers null */
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER =
            register("player", "Player", Builder.<net.minecraft.world.entity.player.Player>m_20710_(MobCategory.MISC).m_20699_(0.6F, 1.8F));
    /** PIG */
    public static final EntityType<Pig> PIG =
            register("pig", "Pig", Builder.m_20704_(Pig::new, MobCategory.CREATURE).m_20699_(0.9F, 0.9F));
    /** ZOMBIE */
    public static final EntityType<Zombie> ZOMBIE =
            register("zombie", "Zombie", Builder.<Zombie>m_20704_(Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
    /** ITEM */
    public static final EntityType<ItemEntity> ITEM =
            register("item", "Item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    /** LARGE_FIREBALL */
    public static final EntityType<LargeFireball> LARGE_FIREBALL =
            register("fireball", "Fireball", Builder.<LargeFireball>m_20704_(LargeFireball::new, MobCategory.MISC).m_20699_(1.0F, 1.0F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String builtName;
    @Nullable
    private String englishName;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions,
                       int clientTrackingRange, int updateInterval, String builtName) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.builtName = builtName;
    }

    private static <T extends Entity> EntityType<T> register(String path, String englishName, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(path);
        type.englishName = englishName;
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", path), type);
        return type;
    }

    /** getKey: the registry name, or null for an unregistered type */
    @Nullable
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return ForgeRegistries.ENTITY_TYPES.getKey(type);
    }

    /** byString: the registered type with that name */
    public static Optional<EntityType<?>> m_20632_(String name) {
        ResourceLocation key = ResourceLocation.m_135820_(name);
        return key == null ? Optional.empty() : Optional.ofNullable(ForgeRegistries.ENTITY_TYPES.getValue(key));
    }

    /** create: a new entity of this type in the level (null for types that cannot be made so) */
    @Nullable
    public T m_20615_(Level level) { return factory.m_20721_(this, level); }

    /** getDimensions */
    public EntityDimensions m_20680_() { return dimensions; }

    /** getCategory */
    public MobCategory m_20674_() { return category; }

    /** getDescriptionId: entity.<namespace>.<path> */
    public String m_20675_() {
        ResourceLocation key = m_20613_(this);
        return key == null ? "entity.unregistered." + builtName : "entity." + key.m_135827_() + "." + key.m_135815_();
    }

    /**
     * getDescription: the translated name when a loaded language file has the description id
     * (mod entities), else the English name of a vanilla type, else the registry path.
     */
    public Component m_20676_() {
        String id = m_20675_();
        Component translated = Component.m_237115_(id);
        if (!id.equals(translated.getString())) return translated;
        if (englishName != null) return Component.m_237113_(englishName);
        ResourceLocation key = m_20613_(this);
        return Component.m_237113_(key == null ? builtName : key.m_135815_());
    }

    @Override
    public String toString() { return m_20675_(); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of */
        public static <T extends Entity> EntityType.Builder<T> m_20704_(EntityType.EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** createNothing: a type whose create answers null */
        public static <T extends Entity> EntityType.Builder<T> m_20710_(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        /** sized */
        public EntityType.Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        /** clientTrackingRange */
        public EntityType.Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        /** updateInterval */
        public EntityType.Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        /** build: the name is the id the type will be registered under (used before registration) */
        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, category, dimensions, clientTrackingRange, updateInterval, name);
        }
    }

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }
}
