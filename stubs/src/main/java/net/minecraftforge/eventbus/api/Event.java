// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.eventbus.api;

/**
 * Base of every event. Any event can be cancelled here (the real bus allows it only on events
 * marked cancelable; the project cancels only events that are). A cancelled event is handed to no
 * further listener, and IEventBus.post answers true for it.
 */
public class Event {
    private boolean canceled;

    public Event() {
    }

    public boolean isCanceled() { return canceled; }

    public void setCanceled(boolean cancel) { this.canceled = cancel; }
}
