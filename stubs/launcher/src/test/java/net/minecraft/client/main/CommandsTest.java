package net.minecraft.client.main;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import net.beldavel.chimerify.core.network.ModMessages;
import net.beldavel.chimerify.core.network.c2s.StartIncubationC2SPacket;
import org.junit.jupiter.api.Test;

/** Operator commands typed in chat (finish_digest is with the stomach's tests). */
class CommandsTest extends ConsoleGame {

    /** finish_incubation says so when none runs, and completes a running one on the next tick. */
    @Test
    void finishIncubationRefusesWithNoneAndCompletesTheRunningOne() throws IOException {
        String none = play("/chimerify finish_incubation");
        assertTrue(none.contains("[chat] No incubation is running."), none);

        PigFlesh.swallow(this);
        play("/chimerify biomass set 10");
        String root = data().getDigestingQueue().get(0).partsNBT.m_128431_().iterator().next();
        ModMessages.CHANNEL.sendToServer(new StartIncubationC2SPacket(0, root));
        assertNotNull(data().getIncubatingSlot());

        String seen = play("/chimerify finish_incubation", "tick");
        assertNull(data().getIncubatingSlot());
        assertTrue(seen.contains("received."), seen);
    }

    /** Biomass debug gameplay reports the starter body's counts, sizes, stats and modifiers. */
    @Test
    void debugGameplayReportsTheBody() throws IOException {
        String seen = play("/chimerify biomass debug gameplay");

        assertTrue(seen.contains("[chat] Chimera debug: Tester"), seen);
        assertTrue(seen.contains("[chat] Heads: 1  Legs: 2  Limbs: 2"), seen);
        assertTrue(seen.contains("[chat] Stats: health 10, intellect 10, agility 10, strength 10, adaptivity 10"), seen);
        assertTrue(seen.contains("[chat] Modifiers: max health "), seen);
    }
}
