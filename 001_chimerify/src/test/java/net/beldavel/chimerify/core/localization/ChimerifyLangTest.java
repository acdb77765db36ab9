package net.beldavel.chimerify.core.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.beldavel.chimerify.api.chimera.CanonicalPartSlot;
import net.beldavel.chimerify.core.data.ChimerifyPart;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class ChimerifyLangTest {

    /**
     * tr keys written in the sources of the core and main mods, the radar keys that reach tr
     * through RadarStatEntry, and the key-mapping names.
     */
    private static final Pattern[] KEY_SITES = {
            Pattern.compile("ChimerifyLang\\s*\\.\\s*tr\\s*\\(\\s*\"([^\"]+)\""),
            Pattern.compile("new RadarStatEntry\\(\\s*\"([^\"]+)\"\\s*,\\s*\"([^\"]+)\""),
            Pattern.compile("\"(key\\.(?:category\\.)?chimerify[\\w.]*)\""),
    };

    /**
     * Every key the code uses resolves to text; a key missing from the lang file would show as
     * the raw key on screen.
     */
    @Test
    void everyKeyTheCodeUsesHasText() throws IOException {
        TreeSet<String> keys = new TreeSet<>();
        for (Path root : List.of(Path.of("src/main/java"), Path.of("../002_chimerify/src/main/java"))) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                    String source = Files.readString(file);
                    for (Pattern site : KEY_SITES) {
                        Matcher m = site.matcher(source);
                        while (m.find()) {
                            for (int g = 1; g <= m.groupCount(); g++) {
                                keys.add(m.group(g).startsWith("key.") ? m.group(g) : "chimerify." + m.group(g));
                            }
                        }
                    }
                }
            }
        }
        assertTrue(keys.size() > 100, "found only " + keys.size() + " keys");

        List<String> missing = new ArrayList<>();
        for (String key : keys) {
            if (Component.m_237115_(key).getString().equals(key)) missing.add(key);
        }
        assertEquals(List.of(), missing);
    }

    /**
     * Names built by ChimerifyLang itself: a part's slot with its index, a part without a slot by
     * its own name, a mob by its game name unless it carries a real one, and the flesh item.
     */
    @Test
    void builtLabelsReadAsText() {
        for (CanonicalPartSlot slot : CanonicalPartSlot.values()) {
            assertFalse(ChimerifyLang.canonicalSlot(slot, 1).getString().contains("chimerify."), slot.name());
        }
        for (ChimerifyPart.PartCategory category : ChimerifyPart.PartCategory.values()) {
            assertFalse(ChimerifyLang.partCategory(category).getString().contains("chimerify."), category.name());
        }

        ResourceLocation zombie = new ResourceLocation("minecraft", "zombie");
        ChimerifyPart leg = new ChimerifyPart("leftLeg", zombie, null);
        leg.setCanonicalSlot(CanonicalPartSlot.LEG);
        leg.setCanonicalIndex(2);
        assertEquals("Leg 2", ChimerifyLang.partLabelString(leg));
        assertEquals("tail", ChimerifyLang.partLabelString(new ChimerifyPart("tail", zombie, null)));

        assertEquals(Component.m_237115_("entity.minecraft.cave_spider").getString(),
                ChimerifyLang.entityNameString(new ResourceLocation("minecraft", "cave_spider"), "Cave Spider"));
        assertEquals("Bob", ChimerifyLang.entityNameString(zombie, " Bob "));
        assertEquals("Steve's Flesh",
                ChimerifyLang.fleshItemName(new ResourceLocation("minecraft", "player"), "Steve", true).getString());
        assertEquals("Player: x", ChimerifyLang.playerGroupOtherLabel("x").getString());
    }
}
