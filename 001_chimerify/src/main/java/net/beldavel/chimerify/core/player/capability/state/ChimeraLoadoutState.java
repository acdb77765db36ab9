/*
 * Holds a chimera loadout: absorbed parts in a list, the active chimera and a pending chimera as
 * ordered maps from a string key to a part, and two flags. Every path that fills the absorbed list
 * goes through addAbsorbedPart, which drops nulls and duplicates. As a result, the list never
 * holds two parts that share both entity type and gameplay identity key. A pending chimera is
 * staged by setPendingChimera and taken once by getAndClearPendingChimera. All of this state goes
 * to and from a CompoundTag.
 */
package net.beldavel.chimerify.core.player.capability.state;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.slf4j.Logger;

public class ChimeraLoadoutState {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final List<ChimerifyPart> absorbedParts = new ArrayList<>();
    /**
     * LinkedHashMap keeps iteration in the order the parts were put in.
     */
    private final Map<String, ChimerifyPart> activeChimera = new LinkedHashMap<>();
    private final Map<String, ChimerifyPart> pendingChimera = new LinkedHashMap<>();
    /**
     * Tracked apart from pendingChimera, so an empty pending map can still count as a request.
     */
    private boolean pendingChimeraRequested = false;
    private boolean pendingRespawnStarterKit = false;

    public List<ChimerifyPart> getAbsorbedParts() {
        return Collections.unmodifiableList(absorbedParts);
    }

    public Map<String, ChimerifyPart> getActiveChimera() {
        return Collections.unmodifiableMap(activeChimera);
    }

    public boolean hasPendingChimera() {
        return pendingChimeraRequested;
    }

    public boolean isPendingRespawnStarterKit() {
        return pendingRespawnStarterKit;
    }

    public void setPendingRespawnStarterKit(boolean val) {
        pendingRespawnStarterKit = val;
    }

    public void addAbsorbedPart(ChimerifyPart part) {
        if (part == null) {
            return;
        }
        String incomingIdentity = part.getGameplayIdentityKey();
        // A linear scan, so each add costs time in proportion to the list size. Of two matching
        // parts, the first one in wins, and later ones are only logged.
        for (ChimerifyPart existing : absorbedParts) {
            if (Objects.equals(existing.entityType, part.entityType)
                    && Objects.equals(existing.getGameplayIdentityKey(), incomingIdentity)) {
                LOGGER.debug("[Chimerify][RewardFlow] absorbed_part_duplicate_filtered entityType={} identity={}",
                        part.entityType,
                        incomingIdentity
                );
                return;
            }
        }
        absorbedParts.add(part);
    }

    public ChimerifyPart removeAbsorbedPart(int index) {
        // The index is a list position; an index out of range throws IndexOutOfBoundsException.
        return absorbedParts.remove(index);
    }

    public void replaceStarterPlayerAbsorbedParts(String markerPrefix, List<ChimerifyPart> starterParts) {
        // A null or empty prefix removes nothing, so the starter parts are only added on top of
        // the existing list.
        if (markerPrefix != null && !markerPrefix.isEmpty()) {
            // Only parts whose elementTag begins with the prefix are dropped; parts with a null
            // elementTag stay.
            absorbedParts.removeIf(part -> part != null
                    && part.elementTag != null
                    && part.elementTag.startsWith(markerPrefix));
        }
        if (starterParts != null && !starterParts.isEmpty()) {
            for (ChimerifyPart part : starterParts) {
                // New starter parts still pass the duplicate check, so a part that matches a kept
                // part is not added.
                addAbsorbedPart(part);
            }
        }
    }

    public void applyChimera(Map<String, ChimerifyPart> newParts) {
        // Replaces the whole active map, so keys missing from newParts are removed.
        activeChimera.clear();
        activeChimera.putAll(newParts);
    }

    public void setPendingChimera(Map<String, ChimerifyPart> newParts) {
        pendingChimera.clear();
        pendingChimera.putAll(newParts);
        // The flag is set even when newParts is empty.
        pendingChimeraRequested = true;
    }

    public Map<String, ChimerifyPart> getAndClearPendingChimera() {
        // The snapshot keeps insertion order and is taken before clearing, so the caller still
        // holds the parts after the state empties.
        Map<String, ChimerifyPart> res = new LinkedHashMap<>(pendingChimera);
        pendingChimera.clear();
        pendingChimeraRequested = false;
        return res;
    }

    public void applySync(List<ChimerifyPart> newAbsorbedParts) {
        // Clears first and then re-adds through the duplicate filter, so a list with repeats comes
        // out shorter than it went in. A null list leaves the parts empty.
        absorbedParts.clear();
        if (newAbsorbedParts != null) {
            for (ChimerifyPart p : newAbsorbedParts) {
                addAbsorbedPart(p);
            }
        }
    }

    public void reset() {
        absorbedParts.clear();
        activeChimera.clear();
        pendingChimera.clear();
        pendingChimeraRequested = false;
        pendingRespawnStarterKit = false;
    }

    public CompoundTag serializeNBT() {
        CompoundTag root = new CompoundTag();

        ListTag partsList = new ListTag();
        for (ChimerifyPart p : absorbedParts) {
            partsList.add(p.toNBT());
        }
        root.m_128365_("absorbedParts", partsList);

        CompoundTag activeTag = new CompoundTag();
        for (Map.Entry<String, ChimerifyPart> e : activeChimera.entrySet()) {
            activeTag.m_128365_(e.getKey(), e.getValue().toNBT());
        }
        root.m_128365_("activeChimera", activeTag);

        // pendingChimera is written only when it is non-empty, but pendingChimeraRequested is
        // always written, so an empty staged request survives a save and load.
        if (!pendingChimera.isEmpty()) {
            CompoundTag pendingTag = new CompoundTag();
            for (Map.Entry<String, ChimerifyPart> e : pendingChimera.entrySet()) {
                pendingTag.m_128365_(e.getKey(), e.getValue().toNBT());
            }
            root.m_128365_("pendingChimera", pendingTag);
        }

        root.m_128379_("pendingChimeraRequested", pendingChimeraRequested);
        root.m_128379_("pendingRespawnStarterKit", pendingRespawnStarterKit);

        return root;
    }

    public void deserializeNBT(CompoundTag root) {
        absorbedParts.clear();
        ListTag partsList = root.m_128437_("absorbedParts", 10);
        for (int i = 0; i < partsList.size(); i++) {
            ChimerifyPart p = ChimerifyPart.fromNBT(partsList.m_128728_(i));
            // Null results from fromNBT are skipped, and saved duplicates are filtered the same
            // way as live adds.
            if (p != null) {
                addAbsorbedPart(p);
            }
        }

        activeChimera.clear();
        CompoundTag activeTag = root.m_128469_("activeChimera");
        for (String key : activeTag.m_128431_()) {
            // Unlike the absorbed list, active and pending entries are stored as fromNBT returns
            // them, with no null or duplicate check.
            activeChimera.put(key, ChimerifyPart.fromNBT(activeTag.m_128469_(key)));
        }

        pendingChimera.clear();
        CompoundTag pendingTag = root.m_128469_("pendingChimera");
        for (String key : pendingTag.m_128431_()) {
            pendingChimera.put(key, ChimerifyPart.fromNBT(pendingTag.m_128469_(key)));
        }
        pendingChimeraRequested = root.m_128471_("pendingChimeraRequested");
        pendingRespawnStarterKit = root.m_128471_("pendingRespawnStarterKit");
    }

    public void deserializeLegacy(CompoundTag root) {
        deserializeNBT(root);
    }
}
