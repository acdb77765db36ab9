package net.minecraft.client.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

/** What the body does to the player, against the starter body (two legs, two arms, one head). */
class BodyEffectsTest extends EditorGame {

    /** Without legs the body's agility falls, and with it the player's movement speed. */
    @Test
    void theBodysStatsSetThePlayersAttributes() throws IOException {
        play("tick");
        double starterSpeed = player("Tester").m_21133_(Attributes.f_22279_);
        mutate(DETACH_LEG, DETACH_OTHER_LEG);

        assertTrue(player("Tester").m_21133_(Attributes.f_22279_) < starterSpeed);
    }

    /** With one leg and one arm the player jumps lower, mines slower and cannot sprint. */
    @Test
    void oneLegAndOneArmJumpLowerMineSlowerAndCannotSprint() throws IOException {
        String starter = play("jump", "mine");
        String after = mutate(DETACH_LEG, DETACH_ARM) + play("jump", "mine");
        ServerPlayer player = player("Tester");
        player.m_6858_(true);
        play("tick");

        assertTrue(starter.contains("upward speed 0.417") && starter.contains("Break speed 1.00"), starter);
        assertTrue(after.contains("upward speed 0.189") && after.contains("Break speed 0.65"), after);
        assertFalse(player.m_20142_());
    }

    /** Without legs the player's hitbox is 1.19 tall with the eyes at 0.88 (starter 1.94, 1.63). */
    @Test
    void theHitboxAndEyeHeightFollowTheBody() throws IOException {
        mutate(DETACH_LEG, DETACH_OTHER_LEG);

        assertEquals(1.19F, player("Tester").m_20206_(), 0.01F);
        assertEquals(0.88F, player("Tester").m_20192_(), 0.01F);
    }

    /** The camera key keeps the only head; with a second head on a leg socket it moves the eyes there. */
    @Test
    void theCameraKeySwitchesToTheSecondHead() throws IOException {
        play("key switch_camera", "tick");
        assertEquals(0, data().getSelectedHeadIndex());
        assertEquals(1.63F, Minecraft.m_91087_().f_91074_.m_20192_(), 0.01F);

        play("/chimerify biomass set 3000");
        mutate(DETACH_LEG, SELECT_BAG_HEAD, LEG_SOCKET);
        play("key switch_camera", "tick");

        assertEquals(1, data().getSelectedHeadIndex());
        assertEquals(0.63F, Minecraft.m_91087_().f_91074_.m_20192_(), 0.01F);
    }
}
