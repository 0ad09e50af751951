// Stand-in for Forge's event bus: calls @SubscribeEvent methods and added listeners by priority; a cancelled event
// reaches no later listener.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new ArrayList<>();

    private static final class Listener {
        private final EventPriority priority;
        private final Class<?> type;
        private final Consumer<Event> handler;
        private final Set<Class<?>> refused = new HashSet<>();

        private Listener(EventPriority priority, Class<?> type, Consumer<Event> handler) {
            this.priority = priority;
            this.type = type;
            this.handler = handler;
        }
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method method : owner.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            // A wrong argument count or a non-Event parameter is skipped silently here, whereas
            // Forge's bus throws for such a @SubscribeEvent method.
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            Object instance = statics ? null : target;
            listeners.add(new Listener(subscribe.priority(), method.getParameterTypes()[0], event -> {
                try {
                    method.invoke(instance, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException runtime ? runtime : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }));
        }
        listeners.sort(Comparator.comparing(listener -> listener.priority));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // The event type of a lambda is erased, so it is learnt from the listener's own cast failing.
        listeners.add(new Listener(EventPriority.NORMAL, null, (Consumer<Event>) listener));
        listeners.sort(Comparator.comparing(entry -> entry.priority));
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : List.copyOf(listeners)) {
            // A cancelled event stops delivery here, while Forge still reaches later listeners
            // that asked to receive cancelled events.
            if (event.isCanceled()) {
                break;
            }
            if (listener.type != null ? listener.type.isInstance(event) : !listener.refused.contains(event.getClass())) {
                deliver(listener, event);
            }
        }
        return event.isCanceled();
    }

    private static void deliver(Listener listener, Event event) {
        try {
            listener.handler.accept(event);
        } catch (ClassCastException e) {
            if (listener.type != null || e.getStackTrace().length == 0 || !castAtEntry(e.getStackTrace()[0], listener)) {
                throw e;
            }
            listener.refused.add(event.getClass());
        }
    }

    private static boolean castAtEntry(StackTraceElement top, Listener listener) {
        String name = top.getClassName();
        return name.equals(EventBus.class.getName()) || name.equals(listener.handler.getClass().getName());
    }
}
