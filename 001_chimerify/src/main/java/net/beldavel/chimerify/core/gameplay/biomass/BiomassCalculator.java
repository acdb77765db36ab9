package net.beldavel.chimerify.core.gameplay.biomass;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/**
 * Utility class for calculating the Genetic Mass (Biomass) value of a LivingEntity.
 * 
 * Formula: gm = (hitboxMass + maxHealth * 0.2) * typeMultiplier, rounded, at least 1.
 * Hitbox mass is width * width * height * 6; entities that cannot change dimensions
 * get the highest type multiplier.
 */
public class BiomassCalculator {
    public static final String NBT_SPAWN_BIOMASS = "chimerify_spawn_biomass";

    /**
     * Example: width 0.6, height 1.8 and max health 20 as a Player give (3.888 + 4) * 1.25 = 9.86,
     * which rounds to 10. A null entity yields 0, and any other result is at least 1.
     */
    public static int calculate(LivingEntity entity) {
        if (entity == null) return 0;

        float base = calculateBaseMass(entity);
        float healthBonus = calculateHealthBonus(entity);
        float multiplier = calculateTypeMultiplier(entity);

        float gm = (base + healthBonus) * multiplier;

        return Math.max(1, Math.round(gm));
    }

    /**
     * Returns the immutable spawn biomass for this entity instance.
     * Entities without a stored value are assigned one on first call.
     */
    public static int getAssignedOrCalculate(LivingEntity entity) {
        if (entity == null) return 0;

        CompoundTag data = entity.getPersistentData();
        // Only a stored value that passes the type-3 check is reused. Anything else is recomputed
        // and overwritten, so the stored value is fixed after the first call.
        if (data.m_128425_(NBT_SPAWN_BIOMASS, 3)) {
            // The clamp keeps a negative stored value from being reported.
            return Math.max(0, data.m_128451_(NBT_SPAWN_BIOMASS));
        }

        int computed = calculate(entity);
        data.m_128405_(NBT_SPAWN_BIOMASS, computed);
        return computed;
    }

    /**
     * Ensures spawn biomass is assigned once when this entity is first touched.
     * Entities that already have a stored value are left unchanged.
     */
    public static void assignSpawnBiomassIfMissing(LivingEntity entity) {
        // This exists for its side effect. It stores the value on first touch and discards the
        // result.
        getAssignedOrCalculate(entity);
    }

    private static float calculateBaseMass(LivingEntity entity) {
        float width = entity.m_20205_();
        float height = entity.m_20206_();
        // The box volume is scaled by 6. For example, 0.6 * 0.6 * 1.8 * 6 = 3.888.
        return width * width * height * 6.0f;
    }

    private static float calculateHealthBonus(LivingEntity entity) {
        return entity.m_21233_() * 0.2f;
    }

    private static float calculateTypeMultiplier(LivingEntity entity) {
        // Player is checked first, so a player always gets 1.25 regardless of the m_6072_ result.
        if (entity instanceof Player) {
            return 1.25f;
        }

        // A false m_6072_ result outranks the Monster and Animal checks and gives the highest
        // multiplier, 3.5.
        if (!entity.m_6072_()) {
            return 3.5f;
        }

        if (entity instanceof Monster) {
            return 1.15f;
        }

        if (entity instanceof Animal) {
            return 0.9f;
        }

        return 1.0f;
    }
}
