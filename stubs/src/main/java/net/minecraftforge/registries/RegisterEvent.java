// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event, posted by the loader once per registry: DeferredRegisters fill that registry now. */
public class RegisterEvent extends Event {
    private final IForgeRegistry<?> registry;

    public RegisterEvent(IForgeRegistry<?> registry) {
        this.registry = registry;
    }

    public IForgeRegistry<?> getForgeRegistry() { return registry; }
}
