package net.minecraft.client.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

/** The config file, edited while the game runs, reaches the server's rules and the client's screen. */
class ConfigReloadTest extends ConsoleGame {

    @Test
    void aStomachCapacityEditedWhilePlayingReachesTheDigesterScreen() throws IOException {
        Path file = Paths.get("config", "chimerify-common.toml");
        // The dimension change hands the client the server's values, which it then reads instead of its own file.
        play("travel the_nether", "key open_digester");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, "[digestion]\nstomach_capacity = 2\n");
            String seen = play("tick", "screen");

            assertEquals(2, data().getMaxStomachCapacity());
            assertEquals(2, seen.split("\\. Empty", -1).length - 1, seen);
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(file.getParent());
            play("tick");
        }
        assertEquals(5, data().getMaxStomachCapacity());
    }
}
