/*
 * Checks that the Delete key in EditorScreen removes the selected bag part both from the player's
 * absorbed parts and from the bag draft, but is left alone while the search box has focus. The
 * screen is opened through m_91152_, and StandInNetwork.localServerPlayer returns the test player
 * so the removal shows up in that player's ChimerifyData.
 */
package net.beldavel.chimerify.core.client.screen.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.testsupport.ChimerifyTestWorld;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.StandInNetwork;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class EditorScreenTest {

    @AfterEach
    void tearDown() {
        // Both are static settings that would outlive the test; resetting them keeps this screen
        // and player away from later tests.
        Minecraft.m_91087_().m_91152_(null);
        StandInNetwork.localServerPlayer = () -> null;
    }

    @Test
    void deleteKeyRemovesTheSelectedBagPartOnTheServerUnlessTheSearchBoxHasFocus() {
        ServerPlayer player = ChimerifyTestWorld.newPlayer("Tester");
        StandInNetwork.localServerPlayer = () -> player;
        ChimerifyData data = ChimerifyTestWorld.data(player);
        data.addAbsorbedPart(new ChimerifyPart("leg", null, null));

        EditorScreen screen = new EditorScreen();
        Minecraft.m_91087_().m_91152_(screen);
        EditorState state = screen.getState();
        // Bag entry 0 is built from absorbed part 0, and selecting it is what the Delete key acts
        // on.
        state.bagDraft.add(EditorState.clonePart(data.getAbsorbedParts().get(0)));
        state.selectedBagIndex = 0;

        // The focused search box keeps the key.
        EditBox search = (EditBox) screen.m_6702_().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        screen.m_7522_(search);
        // While the box has focus, the absorbed count staying at 1 shows the key never reached the
        // delete path.
        screen.m_7933_(GLFW.GLFW_KEY_DELETE, 0, 0);
        assertEquals(1, data.getAbsorbedParts().size());

        screen.m_7522_(null);
        // Without focus, m_7933_ must report the key as handled.
        assertTrue(screen.m_7933_(GLFW.GLFW_KEY_DELETE, 0, 0));
        assertTrue(data.getAbsorbedParts().isEmpty());
        assertTrue(state.bagDraft.isEmpty());
    }
}
