/*
 * Stores flesh as FleshStorageEntry stacks keyed by their storage key, and merges any incoming
 * stack whose key already exists. addFlesh builds an entry first so that normalization and hashing
 * decide the key. removeFlesh drops an entry once its count reaches zero. Serialization writes
 * entries sorted by key, and loading merges entries that share a key.
 */
package net.beldavel.chimerify.core.player.capability.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.beldavel.chimerify.core.player.capability.FleshStorageEntry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class FleshStorageState {
    /**
     * The map key is FleshStorageEntry.getStorageKey; LinkedHashMap keeps getEntries in
     * first-insertion order.
     */
    private final Map<String, FleshStorageEntry> storage = new LinkedHashMap<>();

    public void addFlesh(ResourceLocation entityType, String displayName, long requiredTime,
            CompoundTag partsNBT, boolean isPlayerData, int count) {
        // Zero or negative counts are ignored, so an add never creates an empty stack.
        if (count <= 0) {
            return;
        }

        // The entry is built before the lookup because the key depends on its normalized name, its
        // clamped time and its parts hash.
        FleshStorageEntry entry = new FleshStorageEntry(
                entityType,
                displayName,
                requiredTime,
                partsNBT != null ? partsNBT.m_6426_() : new CompoundTag(),
                isPlayerData,
                count
        );

        String key = entry.getStorageKey();
        FleshStorageEntry existing = storage.get(key);
        if (existing != null) {
            // Only the count is merged; the existing entry keeps its own fields, which can differ
            // from the new ones only in display-name case or spacing. Adding 2 and then 3 under
            // one key gives a single entry of 5.
            existing.add(entry.getCount());
        } else {
            storage.put(key, entry);
        }
    }

    public boolean removeFlesh(String key, int count) {
        FleshStorageEntry entry = storage.get(key);
        // Returns false without any change when the key is unknown or the stack is too small. With
        // 5 stored, removing 5 succeeds and deletes the entry.
        if (entry == null || !entry.remove(count)) {
            return false;
        }
        if (entry.getCount() <= 0) {
            storage.remove(key);
        }
        return true;
    }

    public Collection<FleshStorageEntry> getEntries() {
        // A live view of the map values, so later adds and removes show through it.
        return storage.values();
    }

    public FleshStorageEntry getEntry(String key) {
        return storage.get(key);
    }

    public void reset() {
        storage.clear();
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        List<String> keys = new ArrayList<>(storage.keySet());
        // Sorted so that the saved order depends only on the keys, not on insertion order.
        keys.sort(String::compareTo);
        for (String key : keys) {
            FleshStorageEntry entry = storage.get(key);
            if (entry != null) {
                list.add(entry.serializeNBT());
            }
        }
        tag.m_128365_("entries", list);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        storage.clear();
        if (tag.m_128425_("entries", 9)) {
            ListTag list = tag.m_128437_("entries", 10);
            for (int i = 0; i < list.size(); i++) {
                FleshStorageEntry entry = FleshStorageEntry.deserializeNBT(list.m_128728_(i));
                // Keys are recomputed from each loaded entry, so saved entries that share a key
                // merge their counts.
                FleshStorageEntry existing = storage.get(entry.getStorageKey());
                if (existing != null) {
                    existing.add(entry.getCount());
                } else {
                    storage.put(entry.getStorageKey(), entry);
                }
            }
        }
    }

}
