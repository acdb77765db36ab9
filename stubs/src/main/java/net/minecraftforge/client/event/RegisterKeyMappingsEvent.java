// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event: key mappings go into the sink the loader gave. */
public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> sink;

    public RegisterKeyMappingsEvent(List<KeyMapping> sink) {
        this.sink = sink;
    }

    public void register(KeyMapping key) {
        sink.add(key);
    }
}
