/*
 * Carries out the editor's user actions on the client-side draft kept in EditorState. These
 * actions reset the draft from the player's absorbed parts, delete or detach parts, attach a part
 * to a socket, place parts into slots and begin bag drags. Each change to the part layout ends
 * with ChimeraRuntimeManager.rebuildRuntime for the local player, so the preview follows the
 * draft. The layout reaches the server only through applyMutation, but a bag deletion sends its
 * own packet at once. Most actions clear selection and drag fields through one helper, so no stale
 * index or part reference outlives what it pointed at.
 */
package net.beldavel.chimerify.core.client.screen.editor;

import java.util.Objects;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.chimera.resolve.ChimeraPartResolvers;
import net.beldavel.chimerify.core.common.chimera.runtime.ChimeraRuntimeManager;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.network.ModMessages;
import net.beldavel.chimerify.core.network.c2s.ApplyChimeraC2SPacket;
import net.beldavel.chimerify.core.network.c2s.DeleteAbsorbedPartC2SPacket;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * Mutating actions for the editor draft state.
 *
 * <p>Parts are cloned before entering the draft.</p>
 */
final class EditorActions {
    /**
     * Shared draft and UI state, mutated in place by every action.
     */
    private final EditorState state;
    /**
     * Used only by reset, to ask for a fresh inventory sync after the bag is rebuilt.
     */
    private final EditorSyncService syncService;

    EditorActions(EditorState state, EditorSyncService syncService) {
        this.state = state;
        this.syncService = syncService;
    }

    /**
     * Empties all three drafts and rebuilds the bag from clones of the player's absorbed parts. It
     * marks the layout as cleared by reset and drops the manual body-cleared flag, since no user
     * clear has happened since.
     */
    void reset() {
        state.activeDraft.clear();
        state.bindingsDraft.clear();
        state.bagDraft.clear();
        state.absorbedPartsRevisionHash = Long.MIN_VALUE;
        state.layoutClearedByReset = true;
        state.bodySlotClearedManually = false;
        // With no local player the bag stays empty and no sync is requested, but selection
        // clearing and the runtime rebuild still run, with a null player.
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            player.getCapability(ChimerifyProvider.CHIMERA_DATA).ifPresent(d -> {
                for (ChimerifyPart part : d.getAbsorbedParts()) {
                    ChimerifyPart clone = EditorState.clonePart(part);
                    // A part whose clone comes back null is skipped and never enters the bag.
                    if (clone != null) {
                        state.bagDraft.add(clone);
                    }
                }
            });
            syncService.requestInventorySync();
        }
        clearSelectionAndDrag();
        // These rendered sockets and part hits still refer to the old layout; clearing them keeps
        // hover and clicks from resolving against parts that are gone.
        state.renderedSockets.clear();
        state.renderedPartHits.clear();
        state.hoveredSocketIndex = -1;
        state.hoveredDetachRef = null;
        ChimeraRuntimeManager.rebuildRuntime(player);
    }

    /**
     * A selected slot takes priority over a selected bag entry. Removing a slot changes only the
     * local draft, while removing a bag entry is also sent to the server by index.
     */
    void deleteSelected() {
        if (state.selectedSlotId != null && state.activeDraft.containsKey(state.selectedSlotId)) {
            ChimerifyPart body = state.getRootBody();
            // The root body's key is its source path, falling back to partName when the path is
            // null or empty, matching how interactWithSlot stores bodies.
            String bodyKey = body == null ? null : body.getSourcePath();
            if ((bodyKey == null || bodyKey.isEmpty()) && body != null) {
                bodyKey = body.partName;
            }
            if (Objects.equals(bodyKey, state.selectedSlotId)) {
                state.bodySlotClearedManually = true;
            }
            state.activeDraft.remove(state.selectedSlotId);
            clearSelectionAndDrag();
            ChimeraRuntimeManager.rebuildRuntime(Minecraft.m_91087_().f_91074_);
        } else if (state.selectedBagIndex != -1 && state.selectedBagIndex < state.bagDraft.size()) {
            // The part is captured before removal so the preview selection can still be compared
            // with it by identity afterwards.
            ChimerifyPart part = state.bagDraft.get(state.selectedBagIndex);
            // The server is told the same index that is then removed locally, so both lists drop
            // the same position.
            ModMessages.CHANNEL.sendToServer(new DeleteAbsorbedPartC2SPacket(state.selectedBagIndex));
            state.bagDraft.remove(state.selectedBagIndex);
            state.selectedBagIndex = -1;
            if (state.selectedPreviewPart == part) {
                state.selectedPreviewPart = null;
            }
            state.draggingPart = null;
            state.dragStartIndex = -1;
            state.pendingPartDrag = false;
            state.pendingDragIndex = -1;
        }
    }

    /**
     * Same as detachPartByHit, with the success flag discarded.
     */
    void detachPart(PartHitRef hit) {
        detachPartByHit(hit);
    }

    /**
     * Returns true only when a subtree was actually removed. A hit on the root removes the root's
     * draft entry, while any other hit must pass isDetachableHitRef and is removed from its
     * parent's children by parentChildKey.
     */
    boolean detachPartByHit(PartHitRef hit) {
        ChimerifyPart root = ChimeraPartResolvers.resolveRootBody(state.activeDraft);
        if (hit == null || hit.part == null || root == null) {
            return false;
        }

        ChimerifyPart detachedRoot;
        // Identity comparison: the hit must hold the very object resolved as root from the draft.
        if (hit.part == root) {
            // Detaching the root takes the whole tree with it and flags the body slot as cleared
            // by the user. The root is keyed as in interactWithSlot: source path, else partName.
            detachedRoot = state.activeDraft.remove(root.getSourcePath() != null && !root.getSourcePath().isEmpty() ? root.getSourcePath() : root.partName);
            state.bodySlotClearedManually = true;
        } else {
            if (EditorState.isDetachableHitRef(state, hit) == false) {
                return false;
            }
            ChimerifyPart parent = hit.parentPart;
            String childKey = hit.parentChildKey;
            if (parent == null || childKey == null || parent.children == null) {
                return false;
            }
            detachedRoot = parent.children.remove(childKey);
        }

        // A null here means the key was not present, so nothing changed and no runtime rebuild is
        // needed.
        if (detachedRoot == null) {
            return false;
        }

        // Preview selection and hover are dropped when they lie anywhere inside the removed
        // subtree, not only when they are its top part.
        if (state.selectedPreviewPart != null && EditorState.isPartInTree(detachedRoot, state.selectedPreviewPart)) {
            state.selectedPreviewPart = null;
        }
        if (state.hoveredPreviewPart != null && EditorState.isPartInTree(detachedRoot, state.hoveredPreviewPart)) {
            state.hoveredPreviewPart = null;
        }

        clearSelectionAndDrag();
        state.isDraggingPreview = false;
        state.hoveredSocketIndex = -1;
        state.hoveredDetachRef = null;
        ChimeraRuntimeManager.rebuildRuntime(Minecraft.m_91087_().f_91074_);
        return true;
    }

    /**
     * The checks run in order on a clone of partIn: BODY parts are refused, then a target with no
     * capacity, then a part not smaller than the owner, then a failed placement. Each failure
     * returns false and passes a message to notifyEditorFeedback. partIn itself is never inserted.
     */
    boolean attachPart(AttachRef target, ChimerifyPart partIn) {
        if (target == null || partIn == null) {
            return false;
        }
        ChimerifyPart part = EditorState.clonePart(partIn);
        ChimerifyPart.PartCategory category = EditorState.resolveAttachCategory(part);
        if (category == ChimerifyPart.PartCategory.BODY) {
            notifyEditorFeedback("Body \u0420\u0405\u0420\u00b5\u0420\u00bb\u0421\u040a\u0420\u00b7\u0421\u040f \u0420\u0457\u0421\u0402\u0420\u0451\u0421\u0403\u0420\u0455\u0420\u00b5\u0420\u0491\u0420\u0451\u0420\u0405\u0421\u040f\u0421\u201a\u0421\u040a \u0420\u0454\u0420\u00b0\u0420\u0454 \u0420\u0491\u0420\u0455\u0421\u2021\u0420\u00b5\u0421\u0402\u0420\u0405\u0421\u040b\u0421\u040b \u0421\u2021\u0420\u00b0\u0421\u0403\u0421\u201a\u0421\u040a.");
            return false;
        }

        if (target.hasCapacity() == false) {
            notifyEditorFeedback("\u0420\u00ad\u0421\u201a\u0420\u0455\u0421\u201a \u0421\u0403\u0420\u0455\u0420\u0454\u0420\u00b5\u0421\u201a \u0421\u0453\u0420\u00b6\u0420\u00b5 \u0420\u00b7\u0420\u00b0\u0420\u0405\u0421\u040f\u0421\u201a.");
            return false;
        }
        // When the size check fails, formatOversizeMessage builds a message giving both sizes.
        if (EditorState.isChildSmaller(target.owner, part) == false) {
            notifyEditorFeedback(formatOversizeMessage(target, part));
            return false;
        }

        // HEAD parts use a head-specific placement resolver; every other non-body category uses
        // the general one.
        AttachmentPlacement placement = (category == ChimerifyPart.PartCategory.HEAD
                ? EditorState.resolveHeadAttachmentPlacement(state, target, part)
                : EditorState.resolveAttachmentPlacement(state, target, part));
        if (placement == null || placement.plug == null) {
            notifyEditorFeedback("\u0420\u045c\u0420\u00b5 \u0421\u0453\u0420\u0491\u0420\u00b0\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a \u0420\u0405\u0420\u00b0\u0420\u2116\u0421\u201a\u0420\u0451 \u0420\u0457\u0420\u0455\u0420\u0491\u0421\u2026\u0420\u0455\u0420\u0491\u0421\u040f\u0421\u2030\u0420\u00b5\u0420\u00b5 \u0420\u0457\u0420\u0455\u0420\u00bb\u0420\u0455\u0420\u00b6\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u00b5 \u0420\u0491\u0420\u00bb\u0421\u040f \u0420\u0454\u0421\u0402\u0420\u00b5\u0420\u0457\u0420\u00bb\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f. \u0420\u00a7\u0420\u00b0\u0421\u0403\u0421\u201a\u0421\u040a \u0420\u0458\u0420\u0455\u0420\u00b6\u0420\u00b5\u0421\u201a \u0420\u00b1\u0421\u2039\u0421\u201a\u0421\u040a \u0421\u0403\u0420\u00bb\u0420\u0451\u0421\u20ac\u0420\u0454\u0420\u0455\u0420\u0458 \u0420\u00b1\u0420\u0455\u0420\u00bb\u0421\u040a\u0421\u20ac\u0420\u0455\u0420\u2116 \u0420\u0491\u0420\u00bb\u0421\u040f \u0420\u0406\u0421\u2039\u0420\u00b1\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u0405\u0420\u0455\u0420\u0456\u0420\u0455 \u0421\u0403\u0420\u0455\u0420\u0454\u0420\u00b5\u0421\u201a\u0420\u00b0.");
            return false;
        }

        // The clone takes the resolved base pivot and rotation before insertion, so the rebuilt
        // runtime places it at the socket.
        part.basePivotX = placement.basePivotX;
        part.basePivotY = placement.basePivotY;
        part.basePivotZ = placement.basePivotZ;
        part.baseRotX = placement.baseRotX;
        part.baseRotY = placement.baseRotY;
        part.baseRotZ = placement.baseRotZ;
        target.owner.children.put(EditorState.buildRuntimeAttachmentKey(part, target), part);
        ChimeraRuntimeManager.rebuildRuntime(Minecraft.m_91087_().f_91074_);
        return true;
    }

    /**
     * With a bag part selected, a slot receives a clone of that part, and the "body" slot accepts
     * only parts whose canonical slot or category is BODY. With nothing selected, a click empties
     * the slot, and "body" removes the current root body. The clicked slot then becomes the
     * selection.
     */
    void interactWithSlot(String slotId) {
        if (state.selectedBagIndex != -1) {
            ChimerifyPart part = state.bagDraft.get(state.selectedBagIndex);
            // A part that is not a body dropped on "body" only deselects the bag entry and leaves
            // the draft and selection untouched.
            if ("body".equals(slotId) && part.getCanonicalSlot() != CanonicalPartSlot.BODY && part.getPartCategory() != ChimerifyPart.PartCategory.BODY) {
                state.selectedBagIndex = -1;
                return;
            }
            ChimerifyPart clone = EditorState.clonePart(part);
            // A new body replaces the old root entry and is keyed by its own source path or
            // partName. slotId is switched to that key so the selection names the real entry; for
            // example, a body with an empty source path and partName "torso" is stored and
            // selected as "torso", not "body".
            if ("body".equals(slotId)) {
                ChimerifyPart existingBody = state.getRootBody();
                if (existingBody != null) {
                    String existingBodyKey = existingBody.getSourcePath() != null && !existingBody.getSourcePath().isEmpty() ? existingBody.getSourcePath() : existingBody.partName;
                    state.activeDraft.remove(existingBodyKey);
                }
                String cloneKey = clone.getSourcePath() != null && !clone.getSourcePath().isEmpty() ? clone.getSourcePath() : clone.partName;
                state.activeDraft.put(cloneKey, clone);
                state.bodySlotClearedManually = false;
                slotId = cloneKey;
            } else {
                // Non-body slots store the clone under the slot id itself, overwriting whatever
                // part held that key.
                state.activeDraft.put(slotId, clone);
            }
            state.selectedBagIndex = -1;
        } else if ("body".equals(slotId)) {
            ChimerifyPart existingBody = state.getRootBody();
            if (existingBody != null) {
                String existingBodyKey = existingBody.getSourcePath() != null && !existingBody.getSourcePath().isEmpty() ? existingBody.getSourcePath() : existingBody.partName;
                state.activeDraft.remove(existingBodyKey);
                state.bodySlotClearedManually = true;
            }
        } else if (state.activeDraft.containsKey(slotId)) {
            state.activeDraft.remove(slotId);
        }
        state.selectedSlotId = slotId;
        state.selectedPreviewPart = null;
        ChimeraRuntimeManager.rebuildRuntime(Minecraft.m_91087_().f_91074_);
    }

    /**
     * Clearing the slot selection matters because deleteSelected checks the slot first; afterwards
     * a delete acts on this bag entry.
     */
    void selectBagIndex(int index) {
        state.selectedBagIndex = index;
        state.selectedSlotId = null;
        state.selectedPreviewPart = null;
    }

    /**
     * Only arms a drag: the index and press position are stored while draggingPart stays null, so
     * a plain click never counts as a drag.
     */
    void startBagDrag(int index, double mx, double my) {
        selectBagIndex(index);
        state.pendingPartDrag = true;
        state.pendingDragIndex = index;
        state.pendingDragStartX = mx;
        state.pendingDragStartY = my;
        state.draggingPart = null;
        state.dragStartIndex = -1;
    }

    /**
     * Sends the active layout and bindings drafts in one call; the bag draft is not part of it.
     * onClose runs afterwards when given.
     */
    void applyMutation(EditorScreen screen, Runnable onClose) {
        ApplyChimeraC2SPacket.sendToServerLarge(state.activeDraft, state.bindingsDraft);
        if (onClose != null) {
            onClose.run();
        }
    }

    /**
     * Clears both the selection and both drag stages, pending and active; -1 is the "none" value
     * for each index.
     */
    private void clearSelectionAndDrag() {
        state.selectedSlotId = null;
        state.selectedBagIndex = -1;
        state.selectedPreviewPart = null;
        state.draggingPart = null;
        state.dragStartIndex = -1;
        state.pendingPartDrag = false;
        state.pendingDragIndex = -1;
    }

    private void notifyEditorFeedback(String message) {
        // Feedback messages are currently not displayed.
    }

    /**
     * With a null target, owner or child it returns a fixed message. Otherwise it reports the size
     * and largest side of child and parent through EditorState.formatSize.
     */
    private String formatOversizeMessage(AttachRef target, ChimerifyPart child) {
        if (target == null || target.owner == null || child == null) {
            return "\u0420\u00ad\u0421\u201a\u0420\u00b0 \u0421\u2021\u0420\u00b0\u0421\u0403\u0421\u201a\u0421\u040a \u0421\u0403\u0420\u00bb\u0420\u0451\u0421\u20ac\u0420\u0454\u0420\u0455\u0420\u0458 \u0420\u00b1\u0420\u0455\u0420\u00bb\u0421\u040a\u0421\u20ac\u0420\u00b0\u0421\u040f \u0420\u0491\u0420\u00bb\u0421\u040f \u0420\u0406\u0421\u2039\u0420\u00b1\u0421\u0402\u0420\u00b0\u0420\u0405\u0420\u0405\u0420\u0455\u0420\u0456\u0420\u0455 \u0421\u0403\u0420\u0455\u0420\u0454\u0420\u00b5\u0421\u201a\u0420\u00b0.";
        }
        float childSize = child.getSize();
        float parentSize = target.owner.getSize();
        float childSide = EditorState.calculateMaxSide(child);
        float parentSide = EditorState.calculateMaxSide(target.owner);
        float socketSize = resolveSocketSize(target);
        // Socket text is added only for a positive size, which leaves out the -1 returned when no
        // socket could be resolved.
        String socketText = socketSize > 0.0F ? ", socket\u0432\u2030\u20ac" + EditorState.formatSize(socketSize) : "";
        return "\u0420\u00a7\u0420\u00b0\u0421\u0403\u0421\u201a\u0421\u040a \u0421\u0403\u0420\u00bb\u0420\u0451\u0421\u20ac\u0420\u0454\u0420\u0455\u0420\u0458 \u0420\u00b1\u0420\u0455\u0420\u00bb\u0421\u040a\u0421\u20ac\u0420\u00b0\u0421\u040f: child=" + EditorState.formatSize(childSize) + " (side\u0432\u2030\u20ac" + EditorState.formatSize(childSide) + "), parent=" + EditorState.formatSize(parentSize) + " (side\u0432\u2030\u20ac" + EditorState.formatSize(parentSide) + ")" + socketText;
    }

    /**
     * socketId is used as an index into the owner's socket list. Any missing owner, list or
     * socket, or an index outside the list, gives -1; with three sockets, socketId 3 gives -1.
     */
    private float resolveSocketSize(AttachRef target) {
        if (target == null || target.owner == null || target.owner.sockets == null || target.socketId < 0 || target.socketId >= target.owner.sockets.size()) {
            return -1.0F;
        }
        ChimerifyPart.Socket socket = target.owner.sockets.get(target.socketId);
        if (socket == null) {
            return -1.0F;
        }
        return socket.size;
    }
}
