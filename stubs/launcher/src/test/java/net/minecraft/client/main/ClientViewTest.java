package net.minecraft.client.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;

/** What the player sees of the body: the fog, the HUD and the Character Stats screen. */
class ClientViewTest extends EditorGame {

    /** Once the head is gone, the fog events the frame posts come back near-black, the far plane at 5 blocks. */
    @Test
    void withoutAHeadTheFogIsNearBlackAtFiveBlocks() throws IOException {
        play("tick");
        assertFalse(MinecraftForge.EVENT_BUS.post(new ViewportEvent.RenderFog()), "with its head the player's fog is left alone");
        mutate(DETACH_HEAD);
        ViewportEvent.ComputeFogColor color = new ViewportEvent.ComputeFogColor(0.75F, 0.85F, 1.0F);
        ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog();
        MinecraftForge.EVENT_BUS.post(color);

        assertTrue(MinecraftForge.EVENT_BUS.post(fog));
        assertEquals(5.0F, fog.getFarPlaneDistance());
        assertTrue(color.getRed() + color.getGreen() + color.getBlue() < 0.1F);
    }

    /** The HUD shows the biomass and, while incubating, the time left. */
    @Test
    void theHudShowsTheBiomassAndTheIncubationTimer() throws IOException {
        play("/chimerify biomass set 12");
        String seen = startMutation(DETACH_LEG) + play("screen");

        assertTrue(seen.contains("Biomass | 12"), seen);
        assertTrue(seen.matches("(?s).*HUD: .*Incubating: \\d+:\\d\\d left.*"), seen);
    }

    /** The Character Stats screen (I) counts the starter body's parts. */
    @Test
    void theStatsScreenShowsTheBodysCounts() throws IOException {
        String seen = play("key open_character_stats", "screen");

        assertTrue(seen.contains("text: Parts: 6 "), seen);
        assertTrue(seen.contains("text: Heads: 1  Bodies: 1 "), seen);
        assertTrue(seen.contains("text: Limbs: 2  Legs: 2 "), seen);
    }
}
