package net.minecraft.client.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import net.beldavel.chimerify.core.entity.MorphAcquisitionEntity;
import net.beldavel.chimerify.core.player.capability.FleshStorageEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

/** The console game as a player runs it: inputs in, what the player sees out. */
class MainTest extends ConsoleGame {

    /** The four @Mod classes load, core first, and a command typed in chat answers. */
    @Test
    void theFourModsLoadAndACommandTypedAsThePlayerIsAnswered() throws IOException {
        String seen = play("/chimerify biomass set 12", "/chimerify biomass get");

        assertEquals(List.of("chimerify_core", "chimerify", "chimerify_addon_alexsmobs", "chimerify_addon_ice_and_fire"),
                ModLoader.getModIds());
        assertTrue(seen.contains("[chat] Tester has 12 Biomass"), seen);
    }

    /** The client extracts the dying pig's model and its flesh reaches the killer's storage. */
    @Test
    void aPigThePlayerKillsEndsInTheFleshStorage() throws IOException {
        play("spawn minecraft:pig", "kill pig");

        List<FleshStorageEntry> entries = List.copyOf(data().getFleshStorage().getEntries());
        assertEquals(1, entries.size());
        assertEquals("minecraft:pig", entries.get(0).getEntityType().toString());
        assertFalse(entries.get(0).getPartsNBT().m_128441_("server:pig/body"), "the server fallback body, not the pig's model");
    }

    /**
     * The biomass orb of a killed mob pays out when it reaches the player, 40 ticks later. On the
     * client its path starts where the zombie died.
     */
    @Test
    void aKilledMobsBiomassArrivesAfterItsOrbFlies() throws IOException {
        play("spawn zombie", "kill zombie");
        MorphAcquisitionEntity orb = (MorphAcquisitionEntity) Minecraft.m_91087_().f_91073_.getAllEntities().stream()
                .filter(MorphAcquisitionEntity.class::isInstance).findFirst().orElseThrow();
        assertEquals(new Vec3(0.5, 0.0, 2.5), orb.getRenderTargetPos(0.0F));

        play("tick 39");
        assertEquals(0, data().getBiomass());

        play("tick 2");
        assertTrue(data().getBiomass() > 0);
    }

    /** The P key opens the Digestion screen, which the player can look at. */
    @Test
    void theDigesterKeyOpensTheDigestionScreen() throws IOException {
        String seen = play("key open_digester", "screen");

        assertTrue(seen.contains("Opened screen: Digestion"), seen);
        assertTrue(seen.contains("Button \"Absorb\""), seen);
    }

    /** The dead player's flesh drops at the corpse and the respawned player takes it. */
    @Test
    void afterDyingThePlayerPicksUpTheFleshItDropped() throws IOException {
        String seen = play("die", "tick", "inv");

        assertTrue(seen.contains("You died! Respawning."), seen);
        assertTrue(seen.contains("hotbar 1: 1x Tester's Flesh (chimerify:flesh_chunk)"), seen);
    }
}
