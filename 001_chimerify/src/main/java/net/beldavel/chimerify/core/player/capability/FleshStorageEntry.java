/*
 * Holds one stack of stored flesh: the source entity type, a display name, a required time, the
 * parts tag, a player-data flag and a count. The constructor normalizes its input and derives
 * partsHash from the parts tag with NbtHashing.sha256Hex. getStorageKey joins the identity fields
 * with that hash, so entries that are equal apart from count land on one key. Every field but
 * count is final; add and remove change the count, and serializeNBT and deserializeNBT carry the
 * entry through a CompoundTag.
 */
package net.beldavel.chimerify.core.player.capability;

import java.util.Locale;

import net.beldavel.chimerify.core.item.FleshChunkItem;
import net.beldavel.chimerify.core.util.nbt.NbtHashing;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Одна запись в хранилище мяса.
 */
public class FleshStorageEntry {

    private final ResourceLocation entityType;
    private final String displayName;     // название для отображения (имя игрока или тип моба)
    private final long requiredTime;  // требуемое время
    private final CompoundTag partsNBT;    // NBT с частями
    private final boolean isPlayerData;   // true = данные от реального игрока
    private final String partsHash;       // хэш пачки частей для проверки идентичности
    private int count;

    public FleshStorageEntry(ResourceLocation entityType, String displayName, long requiredTime,
            CompoundTag partsNBT, boolean isPlayerData, int count) {
        this.entityType = entityType;
        this.displayName = FleshChunkItem.normalizeDisplayName(displayName, entityType);
        // Clamped to at least 1, so a required time of 0 or -5 is stored as 1.
        this.requiredTime = Math.max(1L, requiredTime);
        // A null parts tag becomes an empty one, so partsNBT is never null and the hash below
        // always has input.
        this.partsNBT = partsNBT != null ? partsNBT.m_6426_() : new CompoundTag();
        this.isPlayerData = isPlayerData;
        // Computed after partsNBT is assigned and from that stored tag, so the hash and the tag it
        // describes always belong together.
        this.partsHash = NbtHashing.sha256Hex(this.partsNBT);
        this.count = Math.max(0, count);
    }

    // ----------------- геттеры -----------------
    public ResourceLocation getEntityType() {
        return entityType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getRequiredTime() {
        return requiredTime;
    }

    public CompoundTag getPartsNBT() {
        return partsNBT.m_6426_();
    }

    public boolean isPlayerData() {
        return isPlayerData;
    }

    public String getPartsHash() {
        return partsHash;
    }

    public int getCount() {
        return count;
    }

    public void add(int amount) {
        // Negative amounts are ignored rather than subtracted; the count only goes down through
        // remove.
        count += Math.max(0, amount);
    }

    public boolean remove(int amount) {
        // Negative amounts count as 0, so remove(-2) returns true and changes nothing. With count
        // 3, remove(5) returns false and keeps 3, and remove(3) leaves 0 and returns true.
        int safeAmount = Math.max(0, amount);
        if (count < safeAmount) {
            return false;
        }
        count -= safeAmount;
        return true;
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("entityType", entityType.toString());
        tag.m_128359_("displayName", displayName);
        tag.m_128356_("requiredTime", requiredTime);
        tag.m_128365_("partsNBT", partsNBT.m_6426_());
        tag.m_128379_("isPlayerData", isPlayerData);
        tag.m_128359_("partsHash", partsHash);
        tag.m_128405_("count", count);
        return tag;
    }

    /**
     * The saved partsHash key is not read back; the constructor recomputes the hash from partsNBT
     * and applies name normalization and the time and count clamps again.
     */
    public static FleshStorageEntry deserializeNBT(CompoundTag tag) {
        return new FleshStorageEntry(
                new ResourceLocation(tag.m_128461_("entityType")),
                tag.m_128461_("displayName"),
                tag.m_128454_("requiredTime"),
                tag.m_128469_("partsNBT").m_6426_(),
                tag.m_128471_("isPlayerData"),
                tag.m_128451_("count")
        );
    }

    /**
     * Count is left out of the key, so stacks with otherwise equal fields merge. If the stored
     * display name is "Zombie", the entity type is minecraft:zombie, the player flag is false and
     * the time is 1200, the key is minecraft:zombie|zombie|false|1200| followed by the parts hash.
     */
    public String getStorageKey() {
        String entityToken = entityType != null ? entityType.toString() : "unknown";
        String displayToken = normalizeKeyToken(displayName);
        return entityToken + "|" + displayToken + "|" + isPlayerData + "|" + requiredTime + "|" + partsHash;
    }

    private static String normalizeKeyToken(String value) {
        // Trimming and lowercasing make names that differ only in case or outer spaces share a
        // key; null or blank names become unknown, the same token used for a null entity type.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? "unknown" : normalized;
    }
}
