/*
 * Keeps an ordered queue of digesting entries, capped by a configured stomach capacity, and adds
 * elapsed online time to every entry on each tick. Entries enter through addToStomach, which
 * enforces the cap. applySync and deserialization replace the whole queue without checking the
 * cap.
 */
package net.beldavel.chimerify.core.player.capability.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.beldavel.chimerify.core.data.DigestingEntry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class DigestionState {
    private final List<DigestingEntry> queue = new ArrayList<>();

    public List<DigestingEntry> getQueue() {
        return Collections.unmodifiableList(queue);
    }

    public boolean addToStomach(DigestingEntry entry) {
        // Capacity is read from config on each call, so a lowered setting blocks new entries but
        // never trims entries already queued.
        if (queue.size() >= getMaxStomachCapacity()) {
            return false;
        }
        queue.add(entry);
        return true;
    }

    public DigestingEntry removeFromStomach(int index) {
        return queue.remove(index);
    }

    public void tick(long deltaMs) {
        for (DigestingEntry entry : queue) {
            // Every queued entry gets the same delta, so all of them age in parallel, not just the
            // first.
            entry.accumulatedOnlineMillis += deltaMs;
        }
    }

    public int getMaxStomachCapacity() {
        // Clamped so that a config value of 0 or below still allows one entry.
        return Math.max(1, ChimerifyConfig.getStomachCapacity());
    }

    public void applySync(List<DigestingEntry> newQueue) {
        queue.clear();
        // There is no capacity check here, so a synced queue may be longer than the cap.
        queue.addAll(newQueue);
    }

    public void reset() {
        queue.clear();
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (DigestingEntry e : queue) {
            list.add(e.toNBT());
        }
        tag.m_128365_("queue", list);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        queue.clear();
        ListTag list = tag.m_128437_("queue", 10);
        for (int i = 0; i < list.size(); i++) {
            queue.add(DigestingEntry.fromNBT(list.m_128728_(i)));
        }
    }

    public void deserializeLegacy(CompoundTag root) {
        // Legacy data keeps the queue under digestingQueue in the root tag; when that key is
        // absent, the queue is left empty.
        queue.clear();
        if (!root.m_128441_("digestingQueue")) {
            return;
        }

        ListTag list = root.m_128437_("digestingQueue", 10);
        for (int i = 0; i < list.size(); i++) {
            queue.add(DigestingEntry.fromNBT(list.m_128728_(i)));
        }
    }
}
