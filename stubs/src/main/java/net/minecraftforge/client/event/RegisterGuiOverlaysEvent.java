// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event: HUD overlays go into the sink the loader gave, in registration order when it keeps order. */
public class RegisterGuiOverlaysEvent extends Event {
    private final Map<String, IGuiOverlay> sink;

    public RegisterGuiOverlaysEvent(Map<String, IGuiOverlay> sink) {
        this.sink = sink;
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        if (sink.containsKey(id)) {
            throw new IllegalStateException("Overlay already registered: " + id);
        }
        sink.put(id, overlay);
    }
}
