// Stand-in for Fabric API's ResourceManagerHelper: per resource type (class_3264), the reload listeners
// mods register; the host lists them and calls them on a resource reload.
package net.fabricmc.fabric.api.resource;

import java.util.List;

import net.minecraft.class_3264;

public interface ResourceManagerHelper {
    static ResourceManagerHelper get(class_3264 type) {
        return ResourceManagerHelperImpl.get(type);
    }

    void registerReloadListener(IdentifiableResourceReloadListener listener);

    /** Host (stand-in only): the listeners registered so far, in order. */
    List<IdentifiableResourceReloadListener> getReloadListeners();
}
