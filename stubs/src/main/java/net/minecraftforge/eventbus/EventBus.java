// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The stand-in event bus: a list of listeners, each with the event class it takes and, for a
 * GenericEvent handler declared as e.g. AttachCapabilitiesEvent&lt;Entity&gt;, the generic type the
 * event must carry (GenericEvent.getGenericType() equal to it). An event reaches a listener when it
 * is an instance of the listener's event class, so a handler for a superclass sees every subclass.
 * Listeners run in the order they were added; a cancelled event goes no further. A handler's
 * exception leaves post unwrapped (checked ones wrapped in a RuntimeException).
 *
 * addListener(Consumer) without a type: the lambda's parameter type is erased from its class, and
 * the real bus reads it with a bytecode library. Here the bus learns it from the events: it hands
 * the event to the lambda, whose generated accept method first casts the argument to the declared
 * parameter type. If that cast fails, the ClassCastException comes straight out of the generated
 * (hidden) frame, so the top frame of its stack trace is this class's own call; the bus then knows
 * the listener does not take that event class and remembers the answer per event class. A
 * ClassCastException from inside the handler's body has the body's frame on top and is thrown on.
 */
public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<Object> registeredTargets = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public EventBus() {
    }

    @Override
    public void register(Object target) {
        // As the real bus does, a target that is already registered is ignored.
        if (!registeredTargets.add(target)) {
            return;
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        boolean found = false;
        for (Class<?> c = type; c != null && c != Object.class; c = isClass ? null : c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class)
                        || Modifier.isStatic(method.getModifiers()) != isClass) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + method
                            + " must take exactly one Event parameter");
                }
                method.setAccessible(true);
                listeners.add(new MethodListener(params[0].asSubclass(Event.class),
                        genericFilter(method.getGenericParameterTypes()[0]), method, isClass ? null : target));
                found = true;
            }
        }
        if (!found) {
            throw new IllegalArgumentException("No @SubscribeEvent methods on " + type.getName()
                    + (isClass ? " (static)" : " (instance)"));
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new UntypedListener(listener));
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(new TypedListener(eventType, listener));
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (event.isCanceled()) {
                break;
            }
            listener.offer(event);
        }
        return event.isCanceled();
    }

    /**
     * For a parameter declared as SomeGenericEvent&lt;X&gt;, X (a wildcard or type variable means no
     * filter); null otherwise.
     */
    private static Type genericFilter(Type declared) {
        if (declared instanceof ParameterizedType pt && pt.getRawType() instanceof Class<?> raw
                && GenericEvent.class.isAssignableFrom(raw)) {
            Type arg = pt.getActualTypeArguments()[0];
            if (arg instanceof WildcardType || arg instanceof java.lang.reflect.TypeVariable<?>) {
                return null;
            }
            return arg instanceof ParameterizedType p ? p.getRawType() : arg;
        }
        return null;
    }

    private static boolean genericMatches(Type filter, Event event) {
        if (filter == null) {
            return true;
        }
        return event instanceof GenericEvent<?> ge && filter.equals(ge.getGenericType());
    }

    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException re) {
            return re;
        }
        if (t instanceof Error e) {
            throw e;
        }
        return new RuntimeException(t);
    }

    private interface Listener {
        void offer(Event event);
    }

    private record MethodListener(Class<? extends Event> type, Type filter, Method method, Object owner)
            implements Listener {
        @Override
        public void offer(Event event) {
            if (!type.isInstance(event) || !genericMatches(filter, event)) {
                return;
            }
            try {
                method.invoke(owner, event);
            } catch (InvocationTargetException e) {
                throw rethrow(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private record TypedListener(Class<? extends Event> type, Consumer<?> consumer) implements Listener {
        @SuppressWarnings("unchecked")
        @Override
        public void offer(Event event) {
            if (type.isInstance(event)) {
                ((Consumer<Event>) consumer).accept(event);
            }
        }
    }

    /** See the class comment: learns per event class whether the lambda takes it. */
    private static final class UntypedListener implements Listener {
        private final Consumer<?> consumer;
        private final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        UntypedListener(Consumer<?> consumer) {
            this.consumer = consumer;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void offer(Event event) {
            Boolean known = accepts.get(event.getClass());
            if (Boolean.FALSE.equals(known)) {
                return;
            }
            try {
                ((Consumer<Event>) consumer).accept(event);
                accepts.put(event.getClass(), Boolean.TRUE);
            } catch (ClassCastException e) {
                if (known == null && castRejectedHere(e)) {
                    accepts.put(event.getClass(), Boolean.FALSE);
                    return;
                }
                throw e;
            }
        }

        private static boolean castRejectedHere(ClassCastException e) {
            StackTraceElement[] trace = e.getStackTrace();
            if (trace.length == 0) {
                return true;
            }
            String top = trace[0].getClassName();
            return top.equals(UntypedListener.class.getName()) || top.contains("$$Lambda");
        }
    }
}
