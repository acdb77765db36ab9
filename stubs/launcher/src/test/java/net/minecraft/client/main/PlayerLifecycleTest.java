package net.minecraft.client.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.beldavel.chimerify.core.client.ClientChimerifyCache;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The player's session: login, changing dimension, another player in view, quitting. */
class PlayerLifecycleTest extends ConsoleGame {
    /** The player-shaped starter body: a body with a head, two arms (limbs) and two legs. */
    private static final List<String> STARTER_SLOTS = List.of("BODY", "HEAD", "LEG", "LEG", "LIMB", "LIMB");

    /** A new player logs in with the player-shaped starter body, and the editor bag lists its parts. */
    @Test
    void aNewPlayerStartsPlayerShapedAndTheEditorBagListsItsParts() throws IOException {
        String seen = play("key open_editor", "screen");

        assertEquals(STARTER_SLOTS, slots(data().getActiveChimera().values()));
        for (String part : List.of("Body", "Head", "Leg", "Leg 2", "Limb", "Limb 2")) {
            assertTrue(seen.contains("text: " + part + " at "), seen);
        }
    }

    /**
     * After a trip to the nether the client's new player carries the chimera again, and
     * back in the overworld the client also gets the chimera of Other, who stayed there.
     */
    @Test
    void afterTravelTheClientHasTheChimeraAndBackBesideOtherItsChimeraToo() throws IOException {
        play("join Other", "travel the_nether");
        var local = Minecraft.m_91087_().f_91074_.getCapability(ChimerifyProvider.CHIMERA_DATA).resolve().orElseThrow();
        assertEquals(STARTER_SLOTS, slots(local.getActiveChimera().values()));

        play("travel overworld");
        Map<String, ChimerifyPart> others = ClientChimerifyCache.getPlayerChimera(player("Other").m_20148_());
        assertNotNull(others);
        assertEquals(STARTER_SLOTS, slots(others.values()));
    }

    /**
     * Quitting leaves the client no chimera of the session and clears the server's
     * inventory sync limit, so at the next login a request made at once is served.
     */
    @Test
    void afterQuittingTheClientForgetsTheChimerasAndTheNextSyncRequestIsServed() throws IOException {
        play("key open_digester");
        UUID tester = player("Tester").m_20148_();
        play("quit");
        assertNull(ClientChimerifyCache.getPlayerChimera(tester));

        login(world);
        data().setBiomass(7);
        String seen = play("key open_digester", "screen");
        assertTrue(seen.contains("text: Biomass: 7"), seen);
    }

    /** The canonical slots of a part tree, sorted. */
    private static List<String> slots(Collection<ChimerifyPart> parts) {
        List<String> slots = new ArrayList<>();
        for (ChimerifyPart part : parts) {
            slots.add(String.valueOf(part.getCanonicalSlot()));
            slots.addAll(slots(part.children.values()));
        }
        Collections.sort(slots);
        return slots;
    }
}
