// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/**
 * The context of the mod being loaded. ModLoader sets the active mod id and its mod bus around
 * each mod's construction; outside that (e.g. a test building parts of a mod by hand) the context
 * names the mod "minecraft" and hands out one shared fallback bus.
 */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private static final IEventBus FALLBACK_BUS = new EventBus();

    private final List<ModConfig> configs = Collections.synchronizedList(new ArrayList<>());
    private String activeModId;
    private IEventBus activeBus;

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() { return INSTANCE; }

    /** The id of the mod being constructed, or "minecraft" outside construction. */
    public String getActiveNamespace() { return activeModId != null ? activeModId : "minecraft"; }

    /** Stand-in: the mod bus of the mod being constructed, or the fallback bus. */
    public IEventBus getActiveModEventBus() { return activeBus != null ? activeBus : FALLBACK_BUS; }

    /** Stand-in, for ModLoader: sets (or with nulls clears) the mod being constructed. */
    public void setActive(String modId, IEventBus modBus) {
        this.activeModId = modId;
        this.activeBus = modBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec, String fileName) {
        configs.add(new ModConfig(type, spec, getActiveNamespace(), fileName));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        registerConfig(type, spec, getActiveNamespace() + "-" + type.name().toLowerCase(java.util.Locale.ROOT) + ".toml");
    }

    /** Stand-in: every config registered so far, in order. */
    public List<ModConfig> getConfigs() {
        synchronized (configs) {
            return List.copyOf(configs);
        }
    }
}
