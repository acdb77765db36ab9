/*
 * Keeps two maps from an integer key to an ability string: the bindings in force, and a pending
 * set that is handed over once. setPendingBindings stages a set, and getAndClearPendingBindings
 * returns a snapshot and empties the staging, so each staged set is read at most once. Both maps
 * go to and from a CompoundTag, with the integer keys stored as decimal strings.
 */
package net.beldavel.chimerify.core.player.capability.state;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public class AbilityState {
    private final Map<Integer, String> abilityBindings = new HashMap<>();
    private final Map<Integer, String> pendingBindings = new HashMap<>();

    public Map<Integer, String> getAbilityBindings() {
        // Read-only view of the live map, so later setAbilityBindings calls show through it.
        return Collections.unmodifiableMap(abilityBindings);
    }

    public void setAbilityBindings(Map<Integer, String> bindings) {
        // Replaces rather than merges, so a binding absent from the new map is dropped.
        abilityBindings.clear();
        abilityBindings.putAll(bindings);
    }

    public void setPendingBindings(Map<Integer, String> bindings) {
        pendingBindings.clear();
        pendingBindings.putAll(bindings);
    }

    public Map<Integer, String> getAndClearPendingBindings() {
        // Copies before clearing, so the returned map stays filled after the staging is emptied.
        Map<Integer, String> res = new HashMap<>(pendingBindings);
        pendingBindings.clear();
        return res;
    }

    public void reset() {
        abilityBindings.clear();
        pendingBindings.clear();
    }

    public CompoundTag serializeNBT() {
        CompoundTag root = new CompoundTag();
        CompoundTag bindingsTag = new CompoundTag();
        for (Map.Entry<Integer, String> e : abilityBindings.entrySet()) {
            bindingsTag.m_128359_(String.valueOf(e.getKey()), e.getValue());
        }
        root.m_128365_("abilityBindings", bindingsTag);

        // The pending tag is written only when something is staged; deserializeNBT reads its
        // absence as an empty staging.
        if (!pendingBindings.isEmpty()) {
            CompoundTag pendingBindingsTag = new CompoundTag();
            for (Map.Entry<Integer, String> e : pendingBindings.entrySet()) {
                pendingBindingsTag.m_128359_(String.valueOf(e.getKey()), e.getValue());
            }
            root.m_128365_("pendingBindings", pendingBindingsTag);
        }
        return root;
    }

    public void deserializeNBT(CompoundTag root) {
        abilityBindings.clear();
        CompoundTag bindingsTag = root.m_128469_("abilityBindings");
        for (String key : bindingsTag.m_128431_()) {
            // Keys are parsed back with Integer.parseInt, so a non-numeric key throws
            // NumberFormatException and stops the load partway through.
            abilityBindings.put(Integer.parseInt(key), bindingsTag.m_128461_(key));
        }

        pendingBindings.clear();
        if (root.m_128441_("pendingBindings")) {
            CompoundTag pendingBindingsTag = root.m_128469_("pendingBindings");
            for (String key : pendingBindingsTag.m_128431_()) {
                pendingBindings.put(Integer.parseInt(key), pendingBindingsTag.m_128461_(key));
            }
        }
    }

    public void deserializeLegacy(CompoundTag root) {
        // Legacy input is read with the same layout as deserializeNBT.
        deserializeNBT(root);
    }
}
