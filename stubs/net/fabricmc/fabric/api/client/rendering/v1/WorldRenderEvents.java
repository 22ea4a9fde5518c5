// Stand-in for Fabric API's WorldRenderEvents: START / END, fired by the host around each world frame.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Only START and END exist here; Fabric API also defines events between them, such as
 * AFTER_ENTITIES.
 */
public final class WorldRenderEvents {
    public static final Event<Start> START = EventFactory.createArrayBacked(Start.class,
            listeners -> context -> {
                for (Start l : listeners) {
                    l.onStart(context);
                }
            });

    public static final Event<End> END = EventFactory.createArrayBacked(End.class,
            listeners -> context -> {
                for (End l : listeners) {
                    l.onEnd(context);
                }
            });

    private WorldRenderEvents() {}

    @FunctionalInterface
    public interface Start {
        void onStart(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface End {
        void onEnd(WorldRenderContext context);
    }
}
