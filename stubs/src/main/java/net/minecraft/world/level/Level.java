// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import java.util.*;
import java.util.function.*;

/**
 * One dimension's world state, without terrain: the entities in it (in the order they joined),
 * the game time, a random source, and a single plains-like biome with full light everywhere.
 *
 * Entities join through m_7967_ (addFreshEntity), which posts EntityJoinLevelEvent first (cancel =
 * not added). A removed entity (Entity.m_142687_ / discard) is no longer answered by any lookup
 * and is dropped from the list on the next tick. tick() advances the game time by one and then
 * ticks every entity that is still in the level (entities added during the tick wait for the next).
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(new ResourceLocation("minecraft", "dimension"), new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER =
            ResourceKey.create(new ResourceLocation("minecraft", "dimension"), new ResourceLocation("minecraft", "the_nether"));

    private static final Holder<Biome> PLAINS = Holder.m_205709_(new Biome(new Biome.ClimateSettings(0.8F, 0.4F)));

    /** random */
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    /** isClientSide */
    public final boolean f_46443_;

    private final ResourceKey<Level> dimension;
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.f_46443_ = isClientSide;
        this.dimension = dimension;
    }

    /** isClientSide() */
    @Override
    public boolean m_5776_() { return f_46443_; }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return dimension; }

    /** getServer: none outside a server level */
    @Nullable
    public MinecraftServer m_7654_() { return null; }

    /** getGameTime */
    public long m_46467_() { return gameTime; }

    /** Stand-in hook: sets the game time (a client level takes its server's, as the game's time packet does). */
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    /** Stand-in: one game tick (time + 1, then every entity's tick). */
    public void tick() {
        gameTime++;
        entities.removeIf(Entity::m_213877_);
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.m_213877_()) entity.m_8119_();
        }
        entities.removeIf(Entity::m_213877_);
    }

    // ---------------------------------------------------------------- entities

    /**
     * addFreshEntity: posts EntityJoinLevelEvent; unless canceled the entity joins this level
     * (leaving the level it was in before, if any: that is how a player changes dimension). An
     * entity already in the level, one with the UUID of another, or a removed one is refused.
     */
    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_()) return false;
        for (Entity other : entities) {
            if (other == entity || (!other.m_213877_() && other.m_20148_().equals(entity.m_20148_()))) return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        Level previous = entity.m_9236_();
        if (previous != this) {
            if (previous != null) previous.entities.remove(entity);
            entity.m_284535_(this);
        }
        entities.add(entity);
        return true;
    }

    /** Stand-in: every entity currently in the level, in joining order (a copy). */
    public List<Entity> getAllEntities() {
        List<Entity> list = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.m_213877_()) list.add(entity);
        }
        return list;
    }

    /** getEntity(id) */
    @Nullable
    public Entity m_6815_(int id) {
        for (Entity entity : entities) {
            if (!entity.m_213877_() && entity.m_19879_() == id) return entity;
        }
        return null;
    }

    /** players */
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.m_213877_() && entity instanceof Player player) players.add(player);
        }
        return players;
    }

    /** getPlayerByUUID */
    @Nullable
    public Player m_46003_(UUID uuid) {
        for (Player player : m_6907_()) {
            if (player.m_20148_().equals(uuid)) return player;
        }
        return null;
    }

    /** getEntitiesOfClass: the entities of that class whose box intersects the area and that pass the filter */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.m_213877_() || !type.isInstance(entity)) continue;
            T candidate = type.cast(entity);
            if (candidate.m_20191_().m_82381_(area) && filter.test(candidate)) found.add(candidate);
        }
        return found;
    }

    // ---------------------------------------------------------------- surroundings

    /** getBiome: the same plains-like biome everywhere */
    public Holder<Biome> m_204166_(BlockPos pos) { return PLAINS; }

    /** getMaxLocalRawBrightness: full light everywhere (no terrain, no night) */
    public int m_46803_(BlockPos pos) { return 15; }

    /** playSound: the stand-in plays nothing */
    public void m_5594_(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { }

    /** playLocalSound: the stand-in plays nothing */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) { }

    /**
     * explode: answers the explosion without any effect (no terrain to break; entities are not
     * hurt by the stand-in).
     */
    public Explosion m_254849_(@Nullable Entity source, double x, double y, double z, float radius, Level.ExplosionInteraction interaction) {
        return new Explosion(this, source, x, y, z, radius);
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT;
    }
}
