/*
 * Checks two ways EditorActions removes a body from the active draft: by detaching it through a
 * part hit, and by deleting it after it was placed from the bag through the body slot. Each test
 * builds its EditorState by hand.
 */
package net.beldavel.chimerify.core.client.screen.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.beldavel.chimerify.core.data.ChimerifyPart;

import org.junit.jupiter.api.Test;

class EditorActionsTest {

    @Test
    void detachingTheBodyRemovesItUnderItsSourcePath() {
        ChimerifyPart body = new ChimerifyPart("body", null, null);
        body.setSourcePath("pig/root/body");
        body.isPrimaryBody = true;
        EditorState state = new EditorState();
        // The draft is keyed by source path, so removal by hit must find the body under that path.
        state.activeDraft.put(body.getSourcePath(), body);
        PartHitRef hit = new PartHitRef();
        hit.part = body;

        assertTrue(new EditorActions(state, new EditorSyncService()).detachPartByHit(hit));

        assertTrue(state.activeDraft.isEmpty());
        // Detaching a primary body also records that the body slot was emptied by hand.
        assertTrue(state.bodySlotClearedManually);
    }

    @Test
    void aBodyPlacedThroughTheBodySlotStaysSelectedSoDeleteRemovesIt() {
        ChimerifyPart body = new ChimerifyPart("body", null, null);
        body.setSourcePath("pig/root/body");
        body.setPartCategory(ChimerifyPart.PartCategory.BODY);
        EditorState state = new EditorState();
        state.bagDraft.add(body);
        EditorActions actions = new EditorActions(state, new EditorSyncService());
        // The selected bag entry is what interactWithSlot places, and the later delete depends on
        // the placed body still being selected.
        actions.selectBagIndex(0);

        actions.interactWithSlot("body");
        assertEquals(1, state.activeDraft.size());
        actions.deleteSelected();

        assertTrue(state.activeDraft.isEmpty());
    }
}
