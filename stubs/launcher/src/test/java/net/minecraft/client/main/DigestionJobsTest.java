package net.minecraft.client.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.beldavel.chimerify.core.data.DigestingEntry;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** The stomach: digestion ticking, damage taken while digesting, and the command that finishes it. */
class DigestionJobsTest extends ConsoleGame {

    /** A finished stomach entry adds its part to the bag; a second entry of the same part learns nothing new. */
    @Test
    void aDigestedPartJoinsTheBagAndASecondOfItLearnsNothingNew() throws IOException {
        play();
        int bag = data().getAbsorbedParts().size();
        data().addToStomach(pigTail());
        String first = play("tick");
        data().addToStomach(pigTail());
        String second = play("tick");

        assertTrue(first.contains("[actionbar] Digested Pig: new part absorbed!"), first);
        assertTrue(second.contains("[actionbar] Digested Pig: nothing new learned."), second);
        assertEquals(bag + 1, data().getAbsorbedParts().size());
        assertTrue(data().getDigestingQueue().isEmpty());
    }

    /**
     * A hit that leaves less than the safe share of health (30%) rewinds digestion; one that
     * leaves less than the collapse share (5%) drops the stomach as flesh.
     */
    @Test
    void hitsWhileDigestingRewindItThenDropTheStomachAsFlesh() throws IOException {
        PigFlesh.swallow(this);
        play("tick 20");
        DigestingEntry pig = data().getDigestingQueue().get(0);
        long digested = pig.accumulatedOnlineMillis;

        play("hurt 16"); // of 21.3 health, 5.3 (25%) left
        assertTrue(pig.accumulatedOnlineMillis < digested);

        String seen = play("hurt 5", "tick 11", "inv"); // 0.3 (1%) left; the drop is picked up after its 10-tick delay
        assertTrue(data().getDigestingQueue().isEmpty());
        assertTrue(seen.contains("1x Pig Flesh (chimerify:flesh_chunk)"), seen);
    }

    /** finish_digest completes every stomach entry at once; the next digestion tick awards it. */
    @Test
    void finishDigestCompletesTheStomachForTheNextTick() throws IOException {
        PigFlesh.swallow(this);
        ChimerifyData data = data();
        int bag = data.getAbsorbedParts().size();

        play("/chimerify finish_digest");
        assertTrue(data.getDigestingQueue().get(0).isFinished());

        play("tick");
        assertTrue(data.getDigestingQueue().isEmpty());
        assertEquals(bag + 1, data.getAbsorbedParts().size());
    }

    /** A one-part pig stomach entry (a tail of one cube) that one digestion tick finishes. */
    private static DigestingEntry pigTail() {
        ResourceLocation pig = new ResourceLocation("minecraft", "pig");
        ChimerifyPart tail = new ChimerifyPart("tail", pig, null);
        tail.cubes.add(new ChimerifyPart.CubeDefinition(-1, 0, -1, 2, 2, 6, 0, 0));
        CompoundTag parts = new CompoundTag();
        parts.m_128365_("tail", tail.toNBT());
        return new DigestingEntry(pig, "Pig", parts, 1L);
    }
}
