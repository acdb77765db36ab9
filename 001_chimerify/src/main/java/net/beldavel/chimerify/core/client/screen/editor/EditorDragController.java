/*
 * Turns mouse clicks, releases, drags and scrolls on the editor screen into changes on the shared
 * EditorState and into slot, attach and detach calls on EditorActions. mouseClicked tries its
 * handlers in a fixed order, and the first one that returns true consumes the click. A left click
 * on a bag row only arms a pending drag. mouseDragged promotes that to a real drag once the
 * pointer moves 3 pixels, and mouseReleased attaches the dragged part if it is dropped on a socket
 * in the preview. All four entry points return false while state.isMutating is set.
 */
package net.beldavel.chimerify.core.client.screen.editor;

import java.util.List;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.util.Mth;

final class EditorDragController {
    private final EditorState state;
    private final EditorActions actions;

    EditorDragController(EditorState state, EditorActions actions) {
        this.state = state;
        this.actions = actions;
    }

    /**
     * Order matters here. Detach runs first but is only active with nothing selected or dragged.
     * With a bag part selected, a left click falls through to socket attach, then to deselect if
     * it hit a rendered part, and finally to left-button rotation.
     */
    boolean mouseClicked(EditorScreen screen, double mouseX, double mouseY, int button) {
        if (state.isMutating) return false;

        if (handleBagClick(mouseX, mouseY, button)) return true;
        if (handleBodyClick(mouseX, mouseY)) return true;

        // A right press in the preview starts rotation before the part handlers, and all of those
        // require button 0 anyway.
        if (EditorState.isInPreviewArea(state, (int) mouseX, (int) mouseY) && button == 1) {
            state.isDraggingPreview = true;
            state.lastMouseX = mouseX;
            state.lastMouseY = mouseY;
            return true;
        }

        if (handleDetachClick((int) mouseX, (int) mouseY, button)) return true;
        if (handleSocketClick((int) mouseX, (int) mouseY, button)) return true;
        if (handleSelectedBagPartPreviewClick((int) mouseX, (int) mouseY, button)) return true;

        if (button == 0 && EditorState.isInPreviewArea(state, (int) mouseX, (int) mouseY)) {
            state.isDraggingPreview = true;
            state.lastMouseX = mouseX;
            state.lastMouseY = mouseY;
            return true;
        }

        return false;
    }

    boolean mouseReleased(EditorScreen screen, double mouseX, double mouseY, int button) {
        if (state.isMutating) return false;

        if (button == 0 || button == 1) {
            // A right-button release only stops rotation and reports the event as unhandled. A
            // left release also cancels a pending drag that never crossed the movement threshold.
            if (button == 1) {
                state.isDraggingPreview = false;
                return false;
            }

            state.isDraggingPreview = false;
            state.pendingPartDrag = false;
            state.pendingDragIndex = -1;

            // A drop outside the preview or away from any socket still ends the drag, but keeps
            // the bag selection. Only a successful attach clears the selection.
            if (state.draggingPart != null) {
                if (EditorState.isInPreviewArea(state, (int) mouseX, (int) mouseY)) {
                    if (tryAttachAtPoint((int) mouseX, (int) mouseY)) {
                        state.selectedBagIndex = -1;
                        state.selectedSlotId = null;
                    }
                }
                state.draggingPart = null;
                state.dragStartIndex = -1;
                return true;
            }
        }
        return false;
    }

    boolean mouseDragged(EditorScreen screen, double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (state.isMutating) return false;

        // Example: a press at (100,50) dragged to (102,52) gives distSq 8, so the drag stays
        // pending. At (102,53) it is 13, which passes. The stored index is checked against
        // bagDraft's size; an out-of-range index drops the pending state without starting a drag.
        if (button == 0 && state.pendingPartDrag && state.draggingPart == null) {
            double dx = mouseX - state.pendingDragStartX;
            double dy = mouseY - state.pendingDragStartY;
            double distSq = dx * dx + dy * dy;
            if (distSq >= 9.0) {
                if (state.pendingDragIndex >= 0 && state.pendingDragIndex < state.bagDraft.size()) {
                    state.draggingPart = state.bagDraft.get(state.pendingDragIndex);
                    state.dragStartIndex = state.pendingDragIndex;
                }
                state.pendingPartDrag = false;
                state.pendingDragIndex = -1;
            }
        }

        // While a part is being dragged, left-button motion is consumed here so it cannot also
        // rotate the preview.
        if (state.draggingPart != null && button == 0) {
            return true;
        }

        if (state.isDraggingPreview && (button == 0 || button == 1)) {
            float yawSpeed = 0.4f;
            float pitchSpeed = 0.4f;
            float deltaX = (float) (mouseX - state.lastMouseX);
            float deltaY = (float) (mouseY - state.lastMouseY);
            // Each pixel of motion changes yaw and pitch by 0.4. Pitch subtracts deltaY, so
            // dragging downward lowers it, and the result goes through Mth.m_14036_ with bounds
            // -70 and 70.
            state.previewYaw = Mth.m_14177_(state.previewYaw + deltaX * yawSpeed);
            state.previewPitch = Mth.m_14036_(state.previewPitch - deltaY * pitchSpeed, -70.0f, 70.0f);
            state.lastMouseX = mouseX;
            state.lastMouseY = mouseY;
            return true;
        }
        return false;
    }

    boolean mouseScrolled(EditorScreen screen, double mouseX, double mouseY, double delta) {
        if (state.isMutating) return false;

        // Scrolling is swallowed during a drag or pending drag, so zoom and list position stay
        // put.
        if (state.draggingPart != null || state.pendingPartDrag) {
            return true;
        }

        if (EditorState.isInPreviewArea(state, (int) mouseX, (int) mouseY)) {
            // 0.877193 is the reciprocal of 1.14, so one notch in and one notch out return the
            // zoom to about where it was. The bounds 0.03 and 20 go to Mth.m_14036_.
            float zoomStep = delta > 0 ? 1.14f : 0.877193f;
            state.previewZoom = Mth.m_14036_(state.previewZoom * zoomStep, 0.03f, 20.0f);
            return true;
        }

        if (EditorState.isInBagArea(state, (int) mouseX, (int) mouseY)) {
            // The list has a 24-pixel header, 20-pixel rows and 4 pixels below. Example: listH 200
            // gives (200-24-4)/20 = 8 visible rows, and with 12 display rows the scroll bound is
            // 4. A positive delta lowers bagScroll by one row.
            int rowsAreaY = state.listY + 24;
            if ((int) mouseY < rowsAreaY) return false;
            int visibleRows = Math.max(1, (state.listH - 24 - 4) / 20);
            int groupedSize = EditorState.buildBagDisplayRows(state).size();
            state.bagScroll = Mth.m_14045_(
                    state.bagScroll - (int) Math.signum(delta),
                    0,
                    Math.max(0, groupedSize - visibleRows)
            );
            return true;
        }
        return false;
    }

    private boolean handleBagClick(double mx, double my, int button) {
        if (!EditorState.isInBagArea(state, (int) mx, (int) my)) return false;

        int rowsAreaY = state.listY + 24;
        // Example: with listY 60, a click at y 130 lies 46 pixels below the header, which is row
        // 2. Adding bagScroll maps that onto the grouped display rows.
        if (my < rowsAreaY) return false;

        int visibleRows = Math.max(1, (state.listH - 24 - 4) / 20);
        int row = (int) ((my - rowsAreaY) / 20.0);
        if (row < 0 || row >= visibleRows) return false;

        List<BagDisplayRow> displayRows = EditorState.buildBagDisplayRows(state);
        int displayRowIndex = state.bagScroll + row;
        if (displayRowIndex < 0 || displayRowIndex >= displayRows.size()) return false;

        BagDisplayRow rowData = displayRows.get(displayRowIndex);
        // Rows of any type other than PART_GROUP consume the click without changing the selection.
        if (rowData.type != BagRowType.PART_GROUP) return true;

        int index = rowData.representativeIndex();
        if (index < 0 || index >= state.bagDraft.size()) return false;

        // Clicking the group that is already selected acts as a toggle. It clears every selection
        // and any drag.
        if (state.selectedBagIndex == index) {
            clearSelectionAndDrag();
            return true;
        }

        // Selecting a bag part clears the slot and preview selections, so only one kind of
        // selection is active at a time.
        state.selectedBagIndex = index;
        state.selectedSlotId = null;
        state.selectedPreviewPart = null;

        if (button == 0) {
            // Defer drag start to mouseDragged so simple clicks become a reliable toggle-select.
            state.pendingPartDrag = true;
            state.pendingDragIndex = index;
            state.pendingDragStartX = mx;
            state.pendingDragStartY = my;
            state.draggingPart = null;
            state.dragStartIndex = -1;
        }
        return true;
    }

    /**
     * This runs after socket attach. With a bag part selected, a left click on a rendered part
     * that is not a socket cancels the selection instead of attaching.
     */
    private boolean handleSelectedBagPartPreviewClick(int mx, int my, int button) {
        if (button != 0 || !EditorState.isInPreviewArea(state, mx, my)) return false;
        if (state.selectedBagIndex < 0 || state.selectedBagIndex >= state.bagDraft.size()) return false;
        if (EditorState.findSocketAtPreview(state, mx, my) != null) return false;

        PartHitRef partHit = EditorState.findBestPartHitAtPreview(state, mx, my, false);
        if (partHit == null || partHit.part == null) return false;

        clearSelectionAndDrag();
        return true;
    }

    private void clearSelectionAndDrag() {
        state.selectedBagIndex = -1;
        state.selectedSlotId = null;
        state.selectedPreviewPart = null;
        state.draggingPart = null;
        state.dragStartIndex = -1;
        state.pendingPartDrag = false;
        state.pendingDragIndex = -1;
    }

    private boolean handleBodyClick(double mx, double my) {
        // This runs before any preview handling and ignores the button. A click in the body area
        // therefore always triggers the body slot interaction and never rotates the preview.
        if (EditorState.isInBodyArea(state, mx, my)) {
            actions.interactWithSlot("body");
            return true;
        }
        return false;
    }

    private boolean handleSocketClick(int mx, int my, int button) {
        if (button != 0 || !EditorState.isInPreviewArea(state, mx, my)) return false;
        if (state.selectedBagIndex < 0 || state.selectedBagIndex >= state.bagDraft.size()) return false;

        ChimerifyPart part = state.bagDraft.get(state.selectedBagIndex);
        // Body parts are never attached through a socket. The click falls through to the remaining
        // handlers.
        if (part.getCanonicalSlot() == CanonicalPartSlot.BODY ||
                part.getPartCategory() == ChimerifyPart.PartCategory.BODY) {
            return false;
        }

        // On success, both the bag selection and any drag are cleared.
        if (tryAttachAtPoint(mx, my)) {
            state.selectedBagIndex = -1;
            state.selectedSlotId = null;
            state.draggingPart = null;
            state.dragStartIndex = -1;
            return true;
        }
        return false;
    }

    private boolean handleDetachClick(int mx, int my, int button) {
        if (button != 0 || !isDetachModeActive() || !EditorState.isInPreviewArea(state, mx, my)) {
            return false;
        }

        // Prefers the hovered part, looked up among renderedPartHits. If it is not found there,
        // the code falls back to a hit test at the click point.
        PartHitRef target = state.hoveredPreviewPart != null
                ? findHitRefForPart(state.hoveredPreviewPart)
                : EditorState.findBestPartHitAtPreview(state, mx, my, false);
        if (target == null) target = EditorState.findBestPartHitAtPreview(state, mx, my, false);
        if (target == null || target.part == null) return false;

        actions.detachPart(target);
        return true;
    }

    private PartHitRef findHitRefForPart(ChimerifyPart part) {
        // Matches by reference identity and returns the first hit recorded for the part. It
        // returns null when no hits were rendered.
        if (part == null || state.renderedPartHits.isEmpty()) return null;
        for (PartHitRef ref : state.renderedPartHits) {
            if (ref != null && ref.part == part) {
                return ref;
            }
        }
        return null;
    }

    private boolean isDetachModeActive() {
        // Detach applies only when no bag part is selected, dragged or pending. Clicks with a part
        // in hand go to attaching instead.
        return state.selectedBagIndex < 0 && state.draggingPart == null && !state.pendingPartDrag;
    }

    private boolean tryAttachAtPoint(int mx, int my) {
        AttachRef socket = EditorState.findSocketAtPreview(state, mx, my);
        if (socket == null) return false;

        // An active drag takes precedence over the selected index. The index is read without a
        // range check, so each caller either holds a dragged part or has already checked the index
        // range.
        ChimerifyPart part = state.draggingPart != null ? state.draggingPart :
                state.selectedBagIndex >= 0 ? state.bagDraft.get(state.selectedBagIndex) : null;
        if (part == null) return false;

        actions.attachPart(socket, part);
        return true;
    }
}
