package net.minecraft.client.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import net.beldavel.chimerify.core.gameplay.chimera.ChimeraPartStatService;
import org.junit.jupiter.api.Test;

/** From the editor to a new body: attach, pay, incubate, become it. */
class MutationTest extends EditorGame {

    /** A head selected in the bag and placed on the free leg socket joins the draft, which now costs a head. */
    @Test
    void aHeadAttachedToTheFreeLegSocketIsPriced() throws IOException {
        String seen = play("key open_editor", DETACH_LEG, SELECT_BAG_HEAD, LEG_SOCKET, "screen");

        assertTrue(seen.contains("Button \"Start Mutation (" + HEAD_COST + " Biomass)\""), seen);
    }

    /** Start Mutation takes the cost and starts the incubation of the new body. */
    @Test
    void startingTheMutationTakesTheCostAndStartsTheIncubation() throws IOException {
        play("/chimerify biomass set 3000");
        String seen = startMutation(DETACH_LEG, SELECT_BAG_HEAD, LEG_SOCKET);

        assertTrue(seen.contains("[actionbar] Incubation started. Stay close!"), seen);
        assertEquals(3000 - HEAD_COST, data().getBiomass());
        assertNotNull(data().getIncubatingSlot());
    }

    /** One biomass short of the cost, Start Mutation stays disabled and nothing starts. */
    @Test
    void tooLittleBiomassIsRefused() throws IOException {
        play("/chimerify biomass set " + (HEAD_COST - 1));
        String seen = startMutation(DETACH_LEG, SELECT_BAG_HEAD, LEG_SOCKET);

        assertTrue(seen.contains("Nothing there to click."), seen);
        assertEquals(HEAD_COST - 1, data().getBiomass());
        assertNull(data().getIncubatingSlot());
    }

    /** When the incubation finishes, the two-headed body becomes the player's. */
    @Test
    void theFinishedIncubationAppliesTheNewBody() throws IOException {
        play("/chimerify biomass set 3000");
        String seen = mutate(DETACH_LEG, SELECT_BAG_HEAD, LEG_SOCKET);

        assertTrue(seen.contains("[actionbar] Mutation complete!"), seen);
        assertEquals(2, ChimeraPartStatService.countHeads(data().getActiveChimera()));
        assertNull(data().getIncubatingSlot());
    }

    /** The new body's health bonus does not heal a wounded player. */
    @Test
    void theNewBodyKeepsTheWounds() throws IOException {
        play("hurt 4");
        float wounded = player("Tester").m_21223_();
        mutate(DETACH_LEG);

        assertEquals(wounded, player("Tester").m_21223_());
    }

    /** A player who leaves the incubation cube (radius 20) dies. */
    @Test
    void leavingTheIncubationCubeIsLethal() throws IOException {
        startMutation(DETACH_LEG);
        player("Tester").m_6034_(25.0D, 0.0D, 0.0D);

        assertTrue(play("tick").contains("You died! Respawning."));
    }
}
