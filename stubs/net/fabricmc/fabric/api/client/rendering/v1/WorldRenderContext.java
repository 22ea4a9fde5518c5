// Stand-in for Fabric API's WorldRenderContext: what a world-render listener learns about the frame.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;

public interface WorldRenderContext {
    class_4184 camera();
}
