// Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043): a texture uploaded from a NativeImage.
package net.minecraft;

import com.mojang.blaze3d.platform.GlStateManager;

public class class_1043 extends class_1044 {
    private class_1011 image;

    /** Allocates the GL storage at the image's size and uploads the image (on the render thread). */
    public class_1043(class_1011 image) {
        this.image = image;
        method_23207();
        GlStateManager.texStorage(image.method_4307(), image.method_4323());
        method_4524();
    }

    /** upload: writes the whole image into this texture. */
    public void method_4524() {
        if (image != null) {
            method_23207();
            image.method_22619(0, 0, 0, 0, 0, image.method_4307(), image.method_4323(), false, false, false, false);
        }
    }

    /** getImage. */
    public class_1011 method_4525() {
        return image;
    }

    @Override
    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
        super.close();
    }
}
