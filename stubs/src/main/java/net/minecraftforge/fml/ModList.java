// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.fml;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The ids of the loaded mods: those the stand-in ModLoader found (known before any mod is
 * constructed, as in the game), plus stand-in ids added with addStandInMod for other mods whose
 * content the stand-in provides itself (e.g. "alexsmobs", "iceandfire").
 */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> modIds = Collections.synchronizedSet(new LinkedHashSet<>());

    private ModList() {
    }

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return modIds.contains(modId); }

    /** Stand-in: marks a mod id loaded (the loader does this for every mod it finds). */
    public static void addStandInMod(String modId) { INSTANCE.modIds.add(modId); }

    /** Stand-in: every loaded mod id, in the order added. */
    public Set<String> getModIds() {
        synchronized (modIds) {
            return Set.copyOf(modIds);
        }
    }
}
