package net.minecraft.client.main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import net.beldavel.chimerify.core.player.capability.ChimerifyData;
import net.beldavel.chimerify.core.player.capability.ChimerifyProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Test base: the console game played by "Tester" over a fresh world; inputs in, what the player sees out. */
abstract class ConsoleGame {
    @TempDir
    Path world;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private Main game;

    @AfterEach
    void quit() {
        if (game != null) game.handle("quit");
    }

    String play(String... lines) throws IOException {
        if (game == null) {
            login(world);
        }
        bytes.reset();
        for (String line : lines) game.handle(line);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Tester logs in over a world folder (the test's world after a "quit", or another one); play goes on there. */
    void login(Path worldFolder) throws IOException {
        game = new Main(worldFolder, "Tester", new PrintStream(bytes, true, StandardCharsets.UTF_8), false, false);
    }

    static ServerPlayer player(String name) {
        return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11255_(name);
    }

    static ChimerifyData data(String name) {
        return player(name).getCapability(ChimerifyProvider.CHIMERA_DATA).resolve().orElseThrow();
    }

    static ChimerifyData data() {
        return data("Tester");
    }
}
