// Stand-in for Minecraft's AbstractTexture (intermediary class_1044): owns one id in the GL texture store.
package net.minecraft;

import com.mojang.blaze3d.platform.GlStateManager;

public abstract class class_1044 implements AutoCloseable {
    private int glId = -1;

    /** getGlId: allocated on first use. */
    public int method_4624() {
        if (glId == -1) {
            glId = GlStateManager._genTexture();
        }
        return glId;
    }

    /** bindTexture: binds this texture on the active unit. */
    public void method_23207() {
        GlStateManager._bindTexture(method_4624());
    }

    /** Deletes the GL texture; a later getGlId allocates a new one. */
    @Override
    public void close() {
        if (glId != -1) {
            GlStateManager._deleteTexture(glId);
            glId = -1;
        }
    }
}
