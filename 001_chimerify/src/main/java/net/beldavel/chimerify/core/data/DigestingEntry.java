/*
 * Holds one digestion record: an entity type, a display name, a parts tag and two online-time
 * counters in milliseconds, where progress is accumulated over required. toNBT and fromNBT use the
 * same five keys, and fromNBT applies the constructor's lower bound on the required time, so a
 * loaded record never divides by zero.
 */
package net.beldavel.chimerify.core.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class DigestingEntry {

    /**
     * Each preset is minutes times 60,000 ms: TIME_SMALL is 300,000 ms (5 minutes) and TIME_BOSS
     * is 10,800,000 ms (180 minutes).
     */
    public static final long TIME_SMALL  = 5L  * 60_000L;
    public static final long TIME_MEDIUM = 20L * 60_000L;
    public static final long TIME_LARGE  = 90L * 60_000L;
    public static final long TIME_BOSS   = 180L * 60_000L;

    public ResourceLocation entityType;
    public String displayName;
    public CompoundTag partsNBT;
    public long requiredOnlineMillis;
    public long accumulatedOnlineMillis;

    public DigestingEntry() {}

    public DigestingEntry(ResourceLocation entityType, String displayName, CompoundTag partsNBT, long requiredOnlineMillis) {
        this.entityType = entityType;
        this.displayName = displayName;
        this.partsNBT = partsNBT != null ? partsNBT.m_6426_() : new CompoundTag();
        // Clamped to at least 1 ms, so a requested 0 becomes 1 and a single accumulated
        // millisecond finishes the entry.
        this.requiredOnlineMillis = Math.max(1L, requiredOnlineMillis);
        this.accumulatedOnlineMillis = 0L;
    }

    public float getProgress() {
        // Only the no-argument constructor can leave required at 0, and this guard returns full
        // progress then. Otherwise 150,000 of 300,000 ms gives 0.5, capped at 1.0.
        if (requiredOnlineMillis <= 0L) return 1.0F;
        return Math.min(1.0F, (float) accumulatedOnlineMillis / (float) requiredOnlineMillis);
    }

    public boolean isFinished() {
        return accumulatedOnlineMillis >= requiredOnlineMillis;
    }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("entityType", entityType.toString());
        tag.m_128359_("displayName", displayName);
        tag.m_128365_("partsNBT", partsNBT != null ? partsNBT.m_6426_() : new CompoundTag());
        tag.m_128356_("required", requiredOnlineMillis);
        tag.m_128356_("accumulated", accumulatedOnlineMillis);
        return tag;
    }

    public static DigestingEntry fromNBT(CompoundTag tag) {
        DigestingEntry entry = new DigestingEntry();

        entry.entityType = new ResourceLocation(tag.m_128461_("entityType"));
        entry.displayName = tag.m_128461_("displayName");
        entry.partsNBT = tag.m_128469_("partsNBT").m_6426_();
        entry.requiredOnlineMillis = Math.max(1L, tag.m_128454_("required"));
        entry.accumulatedOnlineMillis = Math.max(0L, tag.m_128454_("accumulated"));

        return entry;
    }
}
