/*
 * Checks StartIncubationService.start, which takes a stomach entry by index and a root part name,
 * charges biomass and moves the entry into the player's incubation slot. setUp gives each test a
 * fresh player with one zombie entry in the stomach and sends action-bar text into actionBar;
 * tearDown unhooks that sink. One test traces a successful start, and the other shows that each
 * refusal leaves biomass, stomach and slot as they were.
 */
package net.beldavel.chimerify.core.gameplay.incubation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import net.beldavel.chimerify.core.config.ChimerifyConfig;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.data.IncubatingEntry;
import net.beldavel.chimerify.core.localization.ChimerifyLang;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.testsupport.ChimerifyTestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StartIncubationServiceTest {

    /**
     * JUnit builds a new instance per test, so this list starts empty each time and holds only
     * that test's messages, in order.
     */
    private final List<String> actionBar = new ArrayList<>();
    private ServerPlayer player;
    private ChimerifyData data;

    @BeforeEach
    void setUp() {
        player = ChimerifyTestWorld.newPlayer("Alex");
        data = ChimerifyTestWorld.data(player);
        // The one entry asks for 60,000 ms of online time and holds head and body, so head is a
        // valid root choice and tail is not.
        data.addToStomach(ChimerifyTestWorld.zombieEntry(60_000L, "head", "body"));
        // The sink is set through a static call, so it must be unset in tearDown or later tests
        // would keep writing into this list.
        ServerPlayer.setMessageSink((p, text, bar) -> actionBar.add(text.getString()));
    }

    @AfterEach
    void tearDown() {
        ServerPlayer.setMessageSink(null);
    }

    @Test
    void startMovesTheStomachEntryIntoAnAnchoredIncubationThatHatchesTheChosenRoot() {
        data.setBiomass(25);
        // The anchor is expected at (10, 64, -4): each coordinate is floored, so -3.2 goes down to
        // -4 rather than toward zero.
        player.m_6034_(10.4, 64.0, -3.2);

        new StartIncubationService().start(player, 0, "head");

        IncubatingEntry slot = data.getIncubatingSlot();
        assertNotNull(slot);
        // 25 - 15 = 10 biomass charged, the same 10 that the refusal message below names.
        assertEquals(15, data.getBiomass());
        assertEquals(0, data.getDigestingQueue().size());
        assertEquals(new BlockPos(10, 64, -4), slot.anchorPos);
        assertEquals(ChimerifyConfig.getAnchorRadiusBlocks(), slot.anchorRadius);
        // The entry's required time is carried into the slot unchanged.
        assertEquals(60_000L, slot.requiredOnlineMillis);
        // IncubationSystem hatches partsNBT[targetPartName]; it must be the chosen root.
        assertEquals("head", ChimerifyPart.fromNBT(slot.partsNBT.m_128469_(slot.targetPartName)).partName);
        assertEquals(List.of(ChimerifyLang.tr("message.incubation.started_stay_close").getString()), actionBar);
    }

    @Test
    void refusalsLeaveStomachBiomassAndSlotUntouched() {
        // 9 is one short of the 10 cost, so start must refuse and report that cost.
        data.setBiomass(9);
        new StartIncubationService().start(player, 0, "head");
        assertUntouched(9, null);
        assertEquals(List.of(ChimerifyLang.tr("message.not_enough_biomass", 10).getString()), actionBar);

        data.setBiomass(50);
        // Index 1 is past the only entry, -1 is negative and tail is not in the entry, so all
        // three calls must be refused.
        new StartIncubationService().start(player, 1, "head");
        new StartIncubationService().start(player, -1, "head");
        new StartIncubationService().start(player, 0, "tail");
        assertUntouched(50, null);

        // An incubation already in the slot blocks a new start even with enough biomass and a
        // valid entry and part.
        IncubatingEntry running = new IncubatingEntry(null, "mutation", null, new BlockPos(0, 0, 0), 1000L);
        data.setIncubatingSlot(running);
        // Cleared so that only the message from the next call is compared.
        actionBar.clear();
        new StartIncubationService().start(player, 0, "head");
        assertUntouched(50, running);
        assertEquals(List.of(ChimerifyLang.tr("message.incubation.already_in_progress").getString()), actionBar);
    }

    /**
     * A refusal must leave the given biomass, exactly one entry still queued and the given slot,
     * or null when none was set.
     */
    private void assertUntouched(int biomass, IncubatingEntry slot) {
        assertEquals(biomass, data.getBiomass());
        assertEquals(1, data.getDigestingQueue().size());
        assertEquals(slot, data.getIncubatingSlot());
    }
}
