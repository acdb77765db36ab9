/*
 * Stores the selected head index, which is 0 by default and after reset, and saves it under
 * selectedHeadIndex.
 */
package net.beldavel.chimerify.core.player.capability.state;

import net.minecraft.nbt.CompoundTag;

public class BodyState {
    private int selectedHeadIndex = 0;

    public int getSelectedHeadIndex() {
        return selectedHeadIndex;
    }

    public void setSelectedHeadIndex(int selectedHeadIndex) {
        // There is no range check here, so any int is kept, negatives included.
        this.selectedHeadIndex = selectedHeadIndex;
    }

    public void reset() {
        this.selectedHeadIndex = 0;
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("selectedHeadIndex", selectedHeadIndex);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        selectedHeadIndex = tag.m_128451_("selectedHeadIndex");
    }
}
