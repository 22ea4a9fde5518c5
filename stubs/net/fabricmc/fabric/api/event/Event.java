// Stand-in for Fabric API's Event: listeners register; the host calls invoker(), which calls them all.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    /** Host: one call of the listener type that calls every registered listener in order. */
    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
