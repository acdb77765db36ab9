package net.minecraft.client.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import org.junit.jupiter.api.Test;

/** The inventory sync a screen requests when it opens. */
class InventorySyncTest extends ConsoleGame {

    /**
     * A sync request within 4 ticks of the last one is refused, and a refused one restarts the
     * wait; a request 4 ticks after the last is served.
     */
    @Test
    void aSyncRequestWithin4TicksOfTheLastIsRefused() throws IOException {
        play("key open_digester", "close");
        data().setBiomass(7); // on the server only, until a sync sends it

        String refused = play("tick 2", "key open_digester", "screen", "close", "tick 2", "key open_digester", "screen", "close");
        String served = play("tick 4", "key open_digester", "screen");

        assertTrue(refused.contains("text: Biomass: 0") && !refused.contains("text: Biomass: 7"), refused);
        assertTrue(served.contains("text: Biomass: 7"), served);
    }
}
