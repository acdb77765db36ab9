package net.minecraft.client.main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test base: the console game, plus the editor (O) clicks with which a player rebuilds the starter
 * body. The positions are where the editor (427x240, preview unrotated) draws the starter body's
 * parts, its bag rows and its button.
 */
abstract class EditorGame extends ConsoleGame {
    static final String DETACH_LEG = "click 228 150";
    static final String DETACH_OTHER_LEG = "click 221 150";
    static final String DETACH_ARM = "click 234 130";
    static final String DETACH_HEAD = "click 224 108";
    static final String SELECT_BAG_HEAD = "click 50 92";
    /** The socket the detached leg leaves free, shown once a bag part is selected. */
    static final String LEG_SOCKET = "click 227 138";
    static final String START_MUTATION = "click 360 217";
    /** The starter head's cost, the biomass the player needs to attach a second one. */
    static final int HEAD_COST = 2657;

    /** Opens the editor, makes the edits, presses Start Mutation and closes the editor. */
    String startMutation(String... edits) throws IOException {
        List<String> lines = new ArrayList<>(List.of("key open_editor"));
        lines.addAll(List.of(edits));
        lines.addAll(List.of(START_MUTATION, "close"));
        return play(lines.toArray(String[]::new));
    }

    /** startMutation, then the incubation is finished and the next tick applies the new body. */
    String mutate(String... edits) throws IOException {
        return startMutation(edits) + play("/chimerify finish_incubation", "tick 2");
    }
}
