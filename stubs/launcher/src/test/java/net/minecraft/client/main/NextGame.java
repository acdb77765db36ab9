package net.minecraft.client.main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Tester's next game in the same JVM, after the test's first game has quit: a new login over a
 * world folder of the test's choosing (the same one, or another world). Quits on close.
 */
final class NextGame implements AutoCloseable {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final Main game;

    NextGame(Path world) throws IOException {
        game = new Main(world, "Tester", new PrintStream(bytes, true, StandardCharsets.UTF_8), false, false);
    }

    String play(String... lines) {
        bytes.reset();
        for (String line : lines) game.handle(line);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        game.handle("quit");
    }
}
