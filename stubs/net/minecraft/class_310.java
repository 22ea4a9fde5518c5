// Stand-in for Minecraft's MinecraftClient (intermediary class_310). The host builds one on its main thread
// (which then owns the task queue) and sets the public fields.
package net.minecraft;

public class class_310 extends class_4093<Runnable> {
    private static class_310 instance;

    /** player, world: set by the host. */
    public class_746 field_1724;
    public class_638 field_1687;
    /** gameRenderer, inGameHud. */
    public final class_757 field_1773 = new class_757();
    public final class_329 field_1705 = new class_329();

    // ---- Stand-in only. ----
    public final class_1060 textureManager = new class_1060();
    public final class_898 entityRenderDispatcher = new class_898();
    public class_634 networkHandler;
    public class_1297 cameraEntity;
    public boolean singleplayer;
    public int currentFps;

    /** Becomes the instance method_1551 answers. */
    public class_310() {
        instance = this;
    }

    /** getInstance. */
    public static class_310 method_1551() {
        return instance;
    }

    /** getNetworkHandler. */
    public class_634 method_1562() {
        return networkHandler;
    }

    /** getEntityRenderDispatcher. */
    public class_898 method_1561() {
        return entityRenderDispatcher;
    }

    /** getCameraEntity. */
    public class_1297 method_1560() {
        return cameraEntity;
    }

    /** getTextureManager. */
    public class_1060 method_1531() {
        return textureManager;
    }

    /** isInSingleplayer. */
    public boolean method_1542() {
        return singleplayer;
    }

    /** getCurrentFps. */
    public int method_47599() {
        return currentFps;
    }
}
