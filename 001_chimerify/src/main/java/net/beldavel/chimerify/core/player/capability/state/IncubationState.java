/*
 * Holds at most one incubating entry and adds elapsed online time to it on each tick. The entry is
 * saved under slot, or nothing is written when the slot is empty.
 */
package net.beldavel.chimerify.core.player.capability.state;

import net.beldavel.chimerify.core.data.IncubatingEntry;
import net.minecraft.nbt.CompoundTag;

public class IncubationState {
    private IncubatingEntry slot = null;

    public IncubatingEntry getSlot() {
        return slot;
    }

    public void setSlot(IncubatingEntry entry) {
        this.slot = entry;
    }

    public void tick(long deltaMs) {
        if (slot != null) {
            slot.accumulatedOnlineMillis += deltaMs;
        }
    }

    public void reset() {
        this.slot = null;
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        if (slot != null) {
            tag.m_128365_("slot", slot.toNBT());
        }
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        // An absent slot key loads as empty, which matches serializeNBT leaving the key out.
        this.slot = tag.m_128441_("slot") ? IncubatingEntry.fromNBT(tag.m_128469_("slot")) : null;
    }

    public void deserializeLegacy(CompoundTag root) {
        // Legacy data stores the entry under incubatingSlot in the root tag instead.
        this.slot = root.m_128441_("incubatingSlot") ? IncubatingEntry.fromNBT(root.m_128469_("incubatingSlot")) : null;
    }
}
