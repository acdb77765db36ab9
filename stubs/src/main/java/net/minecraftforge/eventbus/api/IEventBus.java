// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/**
 * An event bus. The one implementation is net.minecraftforge.eventbus.EventBus; MinecraftForge.EVENT_BUS
 * is the game-wide bus and the stand-in loader gives every mod its own mod bus.
 */
public interface IEventBus {
    /**
     * A Class registers its static @SubscribeEvent methods, any other object its instance
     * @SubscribeEvent methods. Each such method takes exactly one Event parameter, whose declared
     * type (and, for a GenericEvent, its type argument) selects the events it gets.
     */
    void register(Object target);

    /**
     * A lambda or method reference listener. Its event type cannot be read from the lambda
     * without outside libraries, so the bus finds it out when events come: see EventBus.
     */
    <T extends Event> void addListener(Consumer<T> listener);

    /** A listener for events of the given type (and its subclasses). */
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /**
     * Hands the event to every listener whose type matches it, in the order they were added,
     * stopping once it is cancelled. Answers whether the event ended cancelled.
     */
    boolean post(Event event);
}
