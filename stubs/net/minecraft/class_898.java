// Stand-in for Minecraft's EntityRenderDispatcher (intermediary class_898): renders players only, by skin model.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_898 {
    /** Stand-in only: the host puts a wide and a slim player renderer here. */
    public final Map<class_8685.class_7920, class_1007> playerRenderers = new EnumMap<>(class_8685.class_7920.class);

    /** getRenderer: by the player's skin model, wide when that model has no renderer. */
    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T> method_3953(T entity) {
        if (entity instanceof class_742 player) {
            class_1007 r = playerRenderers.get(player.method_52814().comp_1629());
            return (class_897<? super T>) (r != null ? r : playerRenderers.get(class_8685.class_7920.field_41123));
        }
        throw new IllegalArgumentException("no renderer in this stand-in for " + entity.getClass().getName());
    }
}
