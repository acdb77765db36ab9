/*
 * Alex's stored flesh is absorbed twice: kept while it holds no new part, imported once Tester
 * forgets one.
 */
package net.minecraft.client.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import org.junit.jupiter.api.Test;

/** For a player's flesh, Absorb in the digester imports its parts at once, never into the stomach. */
class PlayerFleshAbsorbTest extends ConsoleGame {

    @Test
    void absorbingAPlayersFleshFromStorageImportsItsNewPartsOrKeepsIt() throws IOException {
        String seen = play("join Alex", "kill Alex", "tick", "use", "key open_digester", "click 250 71", "click 250 210");
        assertTrue(seen.contains("[chat] This player flesh holds no new parts."), seen);
        assertEquals(1, data().getFleshStorage().getEntries().size());

        int parts = data().getAbsorbedParts().size();
        data().removeAbsorbedPart(0);
        seen = play("click 250 71", "click 250 210");

        assertTrue(seen.contains("[chat] Absorbed 1 parts from a player's form."), seen);
        assertEquals(parts, data().getAbsorbedParts().size());
        assertTrue(data().getFleshStorage().getEntries().isEmpty());
        assertTrue(data().getDigestingQueue().isEmpty());
    }
}
