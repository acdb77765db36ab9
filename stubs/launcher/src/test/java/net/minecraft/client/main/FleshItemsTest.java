package net.minecraft.client.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.beldavel.chimerify.core.network.ModMessages;
import net.beldavel.chimerify.core.network.c2s.AbsorbFleshC2SPacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Flesh items in the inventory: used from the hotbar, or absorbed from a slot. */
class FleshItemsTest extends ConsoleGame {

    /**
     * A materialized flesh item used from the hotbar goes back to Flesh Storage; one carried
     * into another world (its player data copied there) is refused and stays in the hand.
     */
    @Test
    void aFleshItemUsedGoesBackToStorageAndAnotherWorldRefusesIt(@TempDir Path otherWorld) throws IOException {
        PigFlesh.materialize(this);
        play("use");
        assertEquals(1, data().getFleshStorage().getEntries().size());
        assertTrue(player("Tester").m_150109_().m_8020_(0).m_41619_());

        Path saved = Path.of("playerdata", player("Tester").m_20148_() + ".dat");
        play("key open_digester", "click 250 70", "click 364 210", "close", "quit");
        Files.createDirectories(otherWorld.resolve("playerdata"));
        Files.copy(world.resolve(saved), otherWorld.resolve(saved));
        login(otherWorld);
        String seen = play("use", "inv");
        assertTrue(seen.contains("[chat] This flesh was not made on this server."), seen);
        assertTrue(seen.contains("hotbar 1: 1x Pig Flesh"), seen);
        assertTrue(data().getFleshStorage().getEntries().isEmpty());
    }

    /** The server absorbs a flesh item from the inventory slot the client's packet names into the stomach. */
    @Test
    void aFleshItemAbsorbedFromItsSlotGoesIntoTheStomach() throws IOException {
        PigFlesh.materialize(this);
        ModMessages.CHANNEL.sendToServer(new AbsorbFleshC2SPacket(0));

        assertEquals(1, data().getDigestingQueue().size());
        assertEquals("minecraft:pig", data().getDigestingQueue().get(0).entityType.toString());
        assertTrue(player("Tester").m_150109_().m_8020_(0).m_41619_());
    }
}
