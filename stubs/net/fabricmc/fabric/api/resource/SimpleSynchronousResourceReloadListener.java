// Stand-in for Fabric API's SimpleSynchronousResourceReloadListener: an identified reloader whose work is
// the synchronous class_4013.method_14491(class_3300).
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_4013;

public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener, class_4013 {
}
