// Stand-in for Sodium API's VertexBufferWriter: bulk vertex upload from native memory into a vertex consumer.
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import net.minecraft.class_293;
import net.minecraft.class_4588;

import org.lwjgl.system.MemoryStack;

public interface VertexBufferWriter {

    /** The consumer itself when it accepts bulk writes; null otherwise (and for null). */
    static VertexBufferWriter tryOf(class_4588 consumer) {
        return consumer instanceof VertexBufferWriter writer ? writer : null;
    }

    /** Takes {@code count} vertices of {@code format} starting at {@code ptr}. */
    void push(MemoryStack stack, long ptr, int count, class_293 format);
}
