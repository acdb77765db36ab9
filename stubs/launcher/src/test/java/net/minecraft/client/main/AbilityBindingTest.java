package net.minecraft.client.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import org.junit.jupiter.api.Test;

/** An ability bound in the editor travels with the mutation and its key then uses it. */
class AbilityBindingTest extends EditorGame {

    @Test
    void anAbilityBoundInTheEditorIsUsedByItsKeyAfterTheMutation() throws IOException {
        // First binding row (Ability 1) at the info panel's top, then the starter body onto the body slot.
        String editor = play("/chimerify biomass set 100", "key open_editor", "click 360 30", "screen");
        assertTrue(editor.contains("Button \"Ability 1: blaze_fireball\""), editor);

        play("click 4 72", "click 170 40", "click 369 217", "close", "/chimerify finish_incubation", "tick 2");
        String used = play("key ability_1");

        assertTrue(used.contains("[actionbar] You spit a fireball."), used);
        assertEquals(95, data().getBiomass());
    }

    /** The binding comes back to the client with the new body, so the next mutation keeps it. */
    @Test
    void aBindingSurvivesTheNextMutationInTheSameSession() throws IOException {
        play("/chimerify biomass set 100");
        mutate("click 360 30", DETACH_LEG);
        String reopened = play("key open_editor", "screen", "close");
        assertTrue(reopened.contains("Button \"Ability 1: blaze_fireball\""), reopened);

        mutate(DETACH_ARM);
        String used = play("tick 200", "key ability_1");

        assertTrue(used.contains("[actionbar] You spit a fireball."), used);
    }
}
