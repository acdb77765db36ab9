/*
 * Counts how many consecutive ticks have been spent in the current biome, keyed by biome id. The
 * counts are saved as longs, each under its biome id string.
 */
package net.beldavel.chimerify.core.player.capability.state;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class BiomeExposureState {
    private final Map<ResourceLocation, Long> biomeExposureTicks = new HashMap<>();

    public Map<ResourceLocation, Long> getBiomeExposureTicks() {
        return Collections.unmodifiableMap(biomeExposureTicks);
    }

    public void tick(ResourceLocation currentBiome) {
        // Every other biome is dropped before counting, so at most one entry remains after a tick.
        // Three ticks in plains and then one in desert leave only desert at 1, and going back to
        // plains starts again at 1.
        biomeExposureTicks.entrySet().removeIf(e -> !e.getKey().equals(currentBiome));
        biomeExposureTicks.merge(currentBiome, 1L, Long::sum);
    }

    public void reset() {
        biomeExposureTicks.clear();
    }

    public CompoundTag serializeNBT() {
        CompoundTag root = new CompoundTag();
        CompoundTag biomeTag = new CompoundTag();
        for (Map.Entry<ResourceLocation, Long> e : biomeExposureTicks.entrySet()) {
            biomeTag.m_128356_(e.getKey().toString(), e.getValue());
        }
        root.m_128365_("biomeExposureTicks", biomeTag);
        return root;
    }

    public void deserializeNBT(CompoundTag root) {
        // A saved tag may hold several entries; the first tick after loading trims them to the
        // current biome.
        biomeExposureTicks.clear();
        CompoundTag biomeTag = root.m_128469_("biomeExposureTicks");
        for (String key : biomeTag.m_128431_()) {
            biomeExposureTicks.put(new ResourceLocation(key), biomeTag.m_128454_(key));
        }
    }

    public void deserializeLegacy(CompoundTag root) {
        deserializeNBT(root);
    }
}
