package net.minecraft.client.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.beldavel.chimerify.core.player.capability.FleshStorageEntry;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The console game as a player runs it: inputs in, what the player sees out. */
class MainTest {
    @TempDir
    Path world;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Main game;

    @AfterEach
    void quit() {
        if (game != null) game.handle("quit");
    }

    private String play(String... lines) throws IOException {
        if (game == null) {
            game = new Main(world, "Tester", new PrintStream(bytes, true, StandardCharsets.UTF_8), false, false);
        }
        bytes.reset();
        for (String line : lines) game.handle(line);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static ChimerifyData data() {
        ServerPlayer player = ServerLifecycleHooks.getCurrentServer().m_6846_().m_11255_("Tester");
        return player.getCapability(ChimerifyProvider.CHIMERA_DATA).resolve().orElseThrow();
    }

    /** J1-J4, J10, J49: the four @Mod classes load, core first, and a command typed in chat answers. */
    @Test
    void theFourModsLoadAndACommandTypedAsThePlayerIsAnswered() throws IOException {
        String seen = play("/chimerify biomass set 12", "/chimerify biomass get");

        assertEquals(List.of("chimerify_core", "chimerify", "chimerify_addon_alexsmobs", "chimerify_addon_ice_and_fire"),
                ModLoader.getModIds());
        assertTrue(seen.contains("[chat] Tester has 12 Biomass"), seen);
    }

    /** J18: the client extracts the dying pig's model and its flesh reaches the killer's storage. */
    @Test
    void aPigThePlayerKillsEndsInTheFleshStorage() throws IOException {
        play("spawn minecraft:pig", "kill pig");

        List<FleshStorageEntry> entries = List.copyOf(data().getFleshStorage().getEntries());
        assertEquals(1, entries.size());
        assertEquals("minecraft:pig", entries.get(0).getEntityType().toString());
        assertFalse(entries.get(0).getPartsNBT().m_128441_("server:pig/body"), "the server fallback body, not the pig's model");
    }

    /** J17: the biomass orb of a killed mob pays out when it reaches the player, 40 ticks later. */
    @Test
    void aKilledMobsBiomassArrivesAfterItsOrbFlies() throws IOException {
        play("spawn zombie", "kill zombie", "tick 39");
        assertEquals(0, data().getBiomass());

        play("tick 2");
        assertTrue(data().getBiomass() > 0);
    }

    /** J21: the P key opens the Digestion screen, which the player can look at. */
    @Test
    void theDigesterKeyOpensTheDigestionScreen() throws IOException {
        String seen = play("key open_digester", "screen");

        assertTrue(seen.contains("Opened screen: Digestion"), seen);
        assertTrue(seen.contains("Button \"Absorb\""), seen);
    }

    /** J51 and pickup: the dead player's flesh drops at the corpse and the respawned player takes it. */
    @Test
    void afterDyingThePlayerPicksUpTheFleshItDropped() throws IOException {
        String seen = play("die", "tick", "inv");

        assertTrue(seen.contains("You died! Respawning."), seen);
        assertTrue(seen.contains("hotbar 1: 1x Tester's Flesh (chimerify:flesh_chunk)"), seen);
    }
}
