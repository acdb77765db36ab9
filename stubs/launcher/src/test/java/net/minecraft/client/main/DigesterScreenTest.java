package net.minecraft.client.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import net.beldavel.chimerify.core.item.FleshChunkItem;
import net.beldavel.chimerify.core.player.capability.FleshStorageEntry;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The Digestion screen (P): stored flesh goes to the stomach or back into an item. */
class DigesterScreenTest extends ConsoleGame {
    /** The first Flesh Storage row, and the two buttons under the list. */
    private static final String SELECT_FIRST_ROW = "click 250 70";
    private static final String ABSORB = "click 250 210";
    private static final String MATERIALIZE = "click 360 210";

    /** Absorb moves the selected stored pig into the stomach. */
    @Test
    void absorbSendsTheSelectedFleshToTheStomach() throws IOException {
        String seen = play("spawn minecraft:pig", "kill pig", "key open_digester", SELECT_FIRST_ROW, ABSORB, "screen");

        assertTrue(seen.contains("text: 1. Pig"), seen);
        assertEquals("minecraft:pig", data().getDigestingQueue().get(0).entityType.toString());
        assertTrue(data().getFleshStorage().getEntries().isEmpty());
    }

    /** A click under the search box, just above the first row, selects nothing. */
    @Test
    void aClickAboveTheFirstRowSelectsNothing() throws IOException {
        String seen = play("spawn minecraft:pig", "kill pig", "key open_digester", "click 250 63", "screen");

        assertTrue(seen.contains("Button \"Absorb\" at 213,200 size 98x20 disabled"), seen);
    }

    /** Materialize gives the stored pig back as a flesh item signed by this world. */
    @Test
    void materializeGivesASignedFleshItem() throws IOException {
        String seen = play("spawn minecraft:pig", "kill pig", "key open_digester", SELECT_FIRST_ROW, MATERIALIZE, "close", "inv");

        assertTrue(seen.contains("hotbar 1: 1x Pig Flesh (chimerify:flesh_chunk)"), seen);
        ItemStack item = player("Tester").m_150109_().m_8020_(0);
        assertTrue(FleshChunkItem.verifyServerSignature(item.m_41783_(), player("Tester")));
        assertTrue(data().getFleshStorage().getEntries().isEmpty());
    }

    /** With the five stomach slots taken, Absorb is disabled and the sixth pig stays stored. */
    @Test
    void aFullStomachRefusesMoreFlesh() throws IOException {
        for (int i = 0; i < 6; i++) play("spawn minecraft:pig", "kill pig");
        String seen = play("key open_digester", SELECT_FIRST_ROW, ABSORB, ABSORB, ABSORB, ABSORB, ABSORB, ABSORB, "screen");

        assertTrue(seen.contains("Button \"Absorb\" at 213,200 size 98x20 disabled"), seen);
        assertEquals(5, data().getDigestingQueue().size());
        FleshStorageEntry left = data().getFleshStorage().getEntries().iterator().next();
        assertEquals(1, left.getCount());
    }
}
