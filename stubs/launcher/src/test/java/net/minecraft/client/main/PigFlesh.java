package net.minecraft.client.main;

import java.io.IOException;

/** Shared setup: Tester kills a pig, whose flesh lands in Flesh Storage, and takes it out on the Digestion screen. */
final class PigFlesh {
    private PigFlesh() {
    }

    /** The pig's flesh goes from Flesh Storage into the stomach (the screen's Absorb button). */
    static void swallow(ConsoleGame game) throws IOException {
        game.play("spawn minecraft:pig", "kill pig", "key open_digester", "click 250 70", "click 250 210", "close");
    }

    /** The pig's flesh comes out of Flesh Storage as an item in hotbar 1 (the screen's Materialize button). */
    static void materialize(ConsoleGame game) throws IOException {
        game.play("spawn minecraft:pig", "kill pig", "key open_digester", "click 250 70", "click 364 210", "close");
    }
}
