// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

public class GenericEvent<T> extends Event {
    private final Class<T> type;

    protected GenericEvent() { this.type = null; }

    public GenericEvent(Class<T> type) { this.type = type; }

    public Type getGenericType() { return type; }
}
