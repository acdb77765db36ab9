/*
 * Tracks a humanity scale that runs from 100 down to 0, and saves it as a float under
 * humanityScale.
 */
package net.beldavel.chimerify.core.player.capability.state;

import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.minecraft.nbt.CompoundTag;

public class HumanityState {
    private float humanityScale = 100.0f;

    public float getHumanityScale() {
        return humanityScale;
    }

    public void recalculate(int activePartsCount) {
        int lossPerPart = ChimerifyConfig.getHumanityLossPerPart();
        // Each active part costs the configured loss: 3 parts at 15 give 55, and 8 parts at 15
        // give 0 rather than -20.
        this.humanityScale = Math.max(0.0f, 100.0f - (activePartsCount * lossPerPart));
    }

    public void reset() {
        this.humanityScale = 100.0f;
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128350_("humanityScale", humanityScale);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        this.humanityScale = tag.m_128457_("humanityScale");
    }

    public void deserializeLegacy(CompoundTag root) {
        // Falls back to 100 when the key is absent; deserializeNBT has no such fallback.
        if (root.m_128441_("humanityScale")) {
            this.humanityScale = root.m_128457_("humanityScale");
        } else {
            this.humanityScale = 100.0f;
        }
    }
}
