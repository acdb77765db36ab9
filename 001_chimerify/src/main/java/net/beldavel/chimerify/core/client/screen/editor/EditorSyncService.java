/*
 * Keeps the editor's drafts in step with the player's capability on the client.
 * requestInventorySync asks the server for a sync. hydrateDraftIfNeeded, called from the screen's
 * draw method with the shared EditorState, refills an empty bindings draft and an empty body draft
 * unless the user cleared them. It rebuilds the bag draft only when a fingerprint of the absorbed
 * parts changes. Parts enter the drafts as toNBT and fromNBT round trips of the capability's
 * parts.
 */
package net.beldavel.chimerify.core.client.screen.editor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.network.ModMessages;
import net.beldavel.chimerify.core.network.c2s.RequestInventorySyncC2SPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

final class EditorSyncService {

    /**
     * Sends nothing when there is no local player.
     */
    void requestInventorySync() {
        if (Minecraft.m_91087_().f_91074_ == null) {
            return;
        }
        ModMessages.CHANNEL.sendToServer(new RequestInventorySyncC2SPacket());
    }

    /**
     * The bindings are refilled only when the draft is empty, the capability has some and no reset
     * cleared the layout, so a bindings draft emptied by cycling is refilled on the next call. The
     * bag is checked on every call. The body is refilled only when it is empty and neither the
     * reset flag nor the manual-clear flag is set.
     */
    void hydrateDraftIfNeeded(EditorState state) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }

        player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent((ChimerifyData data) -> {
            if (!state.layoutClearedByReset && state.bindingsDraft.isEmpty() && !data.getAbilityBindings().isEmpty()) {
                state.bindingsDraft.putAll(data.getAbilityBindings());
            }

            syncBagDraftIfNeeded(state, data.getAbsorbedParts());

            boolean shouldHydrateBody = !state.layoutClearedByReset && !state.bodySlotClearedManually;
            if (state.activeDraft.isEmpty() && shouldHydrateBody) {
                if (!data.getActiveChimera().isEmpty()) {
                    Map<String, ChimerifyPart> cloneLoadout = cloneLoadout(data.getActiveChimera());
                    state.activeDraft.putAll(cloneLoadout);
                }

                ChimerifyPart root = state.getRootBody();
                if (root != null) {
                    root.resetPoseRecursive();
                }
            }
        });
    }

    /**
     * Rebuilds the bag only when the fingerprint differs from the stored one. Null parts are
     * dropped, so bag indices can differ from the capability list's. A selection at or past the
     * new size is reset to -1, so selection 5 with 3 parts left becomes -1.
     */
    private void syncBagDraftIfNeeded(EditorState state, List<ChimerifyPart> absorbedParts) {
        long revisionHash = computeAbsorbedPartsHash(absorbedParts);
        if (state.absorbedPartsRevisionHash == revisionHash) {
            return;
        }

        state.bagDraft.clear();
        if (absorbedParts != null) {
            for (ChimerifyPart sourcePart : absorbedParts) {
                ChimerifyPart clone = clonePart(sourcePart);
                if (clone == null) {
                    continue;
                }

                state.bagDraft.add(clone);
            }
        }

        state.absorbedPartsRevisionHash = revisionHash;
        if (state.selectedBagIndex >= state.bagDraft.size()) {
            state.selectedBagIndex = -1;
        }
    }

    // Cheap fingerprint of the absorbed parts, used to detect when the bag draft must be rebuilt
    private long computeAbsorbedPartsHash(List<ChimerifyPart> absorbedParts) {
        // Polynomial hash with multiplier 31 that wraps on long overflow. A null list returns the
        // seed, while an empty list also mixes in size 0, and a null part adds 1. Only the listed
        // fields count, so a change to any other field of a part leaves the bag draft as it was.
        long hash = 1125899906842597L;
        if (absorbedParts == null) {
            return hash;
        }

        hash = (31L * hash) + absorbedParts.size();
        for (ChimerifyPart part : absorbedParts) {
            if (part == null) {
                hash = (31L * hash) + 1L;
                continue;
            }

            hash = (31L * hash) + hashOf(part.getGameplayIdentityKey());
            hash = (31L * hash) + hashOf(part.getSourcePath());
            hash = (31L * hash) + hashOf(part.getCanonicalSlot() == null ? "" : part.getCanonicalSlot().name());
            hash = (31L * hash) + part.getCanonicalIndex();
            hash = (31L * hash) + hashOf(part.entityType == null ? "" : part.entityType.toString());
            hash = (31L * hash) + hashOf(part.elementTag);
            hash = (31L * hash) + (part.children == null ? 0 : part.children.size());
            hash = (31L * hash) + part.mutationLevel;
        }

        return hash;
    }

    private long hashOf(String value) {
        return value == null ? 0L : value.hashCode();
    }

    /**
     * Keeps the source's iteration order in a LinkedHashMap and drops null keys and null values.
     */
    private Map<String, ChimerifyPart> cloneLoadout(Map<String, ChimerifyPart> source) {
        Map<String, ChimerifyPart> out = new LinkedHashMap<>();
        if (source == null || source.isEmpty()) {
            return out;
        }

        for (Map.Entry<String, ChimerifyPart> entry : source.entrySet()) {
            if (entry == null || entry.getKey() == null) {
                continue;
            }

            ChimerifyPart clone = clonePart(entry.getValue());
            if (clone != null) {
                out.put(entry.getKey(), clone);
            }
        }

        return out;
    }

    /**
     * Round-trips through toNBT and fromNBT; a null input returns null.
     */
    private ChimerifyPart clonePart(ChimerifyPart source) {
        if (source == null) {
            return null;
        }
        return ChimerifyPart.fromNBT(source.toNBT());
    }
}
