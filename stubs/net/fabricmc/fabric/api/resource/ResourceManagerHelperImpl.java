// Stand-in for Fabric API's resource-loader implementation: one listener list per resource type.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_3264;

final class ResourceManagerHelperImpl implements ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelperImpl> BY_TYPE = new HashMap<>();

    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    static synchronized ResourceManagerHelperImpl get(class_3264 type) {
        return BY_TYPE.computeIfAbsent(type, t -> new ResourceManagerHelperImpl());
    }

    /**
     * Keeps a repeated getFabricId; Fabric API warns and skips such a listener.
     */
    @Override
    public synchronized void registerReloadListener(IdentifiableResourceReloadListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized List<IdentifiableResourceReloadListener> getReloadListeners() {
        return List.copyOf(listeners);
    }
}
