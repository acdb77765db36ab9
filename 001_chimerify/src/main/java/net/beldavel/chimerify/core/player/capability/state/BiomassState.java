/*
 * Holds one biomass counter, with set, add and consume operations, and saves it under the key
 * biomass.
 */
package net.beldavel.chimerify.core.player.capability.state;

import net.minecraft.nbt.CompoundTag;

/**
 * Контейнер данных для Biomass.
 */
public class BiomassState {
    private int biomass = 0;

    public int getBiomass() {
        return biomass;
    }

    public void setBiomass(int value) {
        this.biomass = Math.max(0, value);
    }

    public void addBiomass(int delta) {
        // Clamps the result at zero: with 5 stored, adding -8 leaves 0.
        this.biomass = Math.max(0, this.biomass + delta);
    }

    public boolean consumeBiomass(int delta) {
        // All or nothing: with 5 stored, consuming 8 returns false and leaves 5.
        if (this.biomass >= delta) {
            this.biomass -= delta;
            return true;
        }
        return false;
    }

    // биомасса при сбросе не обнуляется
    public void reset() {
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("biomass", biomass);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        // A missing key keeps the current value instead of zeroing it.
        if (tag.m_128441_("biomass")) {
            this.biomass = tag.m_128451_("biomass");
        }
    }

}
