// Stand-in for Fabric API's EventFactory: builds an Event whose invoker loops over its listeners.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {}

    /** invokerFactory turns the current listeners into the single invoker. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBacked<>(type, invokerFactory);
    }

    private static final class ArrayBacked<T> extends Event<T> {
        private final Function<T[], T> factory;
        private T[] listeners;

        @SuppressWarnings("unchecked")
        ArrayBacked(Class<? super T> type, Function<T[], T> factory) {
            this.factory = factory;
            this.listeners = (T[]) Array.newInstance(type, 0);
            this.invoker = factory.apply(listeners);
        }

        @Override
        public synchronized void register(T listener) {
            T[] grown = Arrays.copyOf(listeners, listeners.length + 1);
            grown[listeners.length] = listener;
            listeners = grown;
            invoker = factory.apply(grown);
        }
    }
}
