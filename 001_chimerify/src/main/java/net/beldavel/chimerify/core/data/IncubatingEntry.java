/*
 * Holds one incubation record: an entity type, a target part name, a parts tag, an anchor block
 * position with a radius, two online-time counters in milliseconds and an under-attack flag. toNBT
 * writes the position as three int keys and fromNBT rebuilds it. Unlike DigestingEntry, neither
 * the constructor nor fromNBT bounds the times, so required may be 0 or negative.
 */
package net.beldavel.chimerify.core.data;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class IncubatingEntry {

    public static final int DEFAULT_ANCHOR_RADIUS = 20;

    public ResourceLocation entityType;
    public String targetPartName;
    public CompoundTag partsNBT;
    public BlockPos anchorPos;

    /**
     * Starts at 20 for both constructors; fromNBT then overwrites it with the stored anchorRadius
     * value.
     */
    public int anchorRadius = DEFAULT_ANCHOR_RADIUS;
    public long requiredOnlineMillis;
    public long accumulatedOnlineMillis;
    public boolean wasUnderAttack;

    public IncubatingEntry() {}

    public IncubatingEntry(ResourceLocation entityType, String targetPartName, CompoundTag partsNBT, BlockPos anchorPos, long requiredOnlineMillis) {
        this.entityType = entityType;
        this.targetPartName = targetPartName;
        // The tag is kept as passed, without the m_6426_ call DigestingEntry makes, so the
        // caller's tag and this entry refer to the same object.
        this.partsNBT = partsNBT;
        this.anchorPos = anchorPos;
        this.requiredOnlineMillis = requiredOnlineMillis;
        this.wasUnderAttack = false;
    }

    public float getProgress() {
        // With required at 0 or below, progress is 1.0, and a fresh entry with accumulated at 0
        // already counts as finished.
        if (requiredOnlineMillis <= 0L) return 1.0F;
        return Math.min(1.0F, (float) accumulatedOnlineMillis / (float) requiredOnlineMillis);
    }

    public boolean isFinished() {
        return accumulatedOnlineMillis >= requiredOnlineMillis;
    }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        // entityType and anchorPos are dereferenced here, so both must be non-null before saving.
        tag.m_128359_("entityType", entityType.toString());
        tag.m_128359_("targetPart", targetPartName);
        tag.m_128365_("partsNBT", partsNBT);
        tag.m_128405_("anchorX", anchorPos.m_123341_());
        tag.m_128405_("anchorY", anchorPos.m_123342_());
        tag.m_128405_("anchorZ", anchorPos.m_123343_());
        tag.m_128405_("anchorRadius", anchorRadius);
        tag.m_128356_("required", requiredOnlineMillis);
        tag.m_128356_("accumulated", accumulatedOnlineMillis);
        tag.m_128379_("underAttack", wasUnderAttack);
        return tag;
    }

    public static IncubatingEntry fromNBT(CompoundTag tag) {
        IncubatingEntry entry = new IncubatingEntry();

        entry.entityType = new ResourceLocation(tag.m_128461_("entityType"));
        entry.targetPartName = tag.m_128461_("targetPart");
        entry.partsNBT = tag.m_128469_("partsNBT");
        entry.anchorPos = new BlockPos(
                tag.m_128451_("anchorX"),
                tag.m_128451_("anchorY"),
                tag.m_128451_("anchorZ")
        );
        entry.anchorRadius = tag.m_128451_("anchorRadius");
        entry.requiredOnlineMillis = tag.m_128454_("required");
        entry.accumulatedOnlineMillis = tag.m_128454_("accumulated");
        entry.wasUnderAttack = tag.m_128471_("underAttack");

        return entry;
    }
}
