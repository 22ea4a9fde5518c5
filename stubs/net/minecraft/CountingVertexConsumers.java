// Stand-in helper, not a Minecraft class: a VertexConsumerProvider (class_4597) whose buffers count the vertices
// they receive per RenderLayer. Its buffers also accept Sodium's bulk writes (VertexBufferWriter).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;
import net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex;

import org.lwjgl.system.MemoryStack;

public final class CountingVertexConsumers implements class_4597 {
    private final Map<class_1921, Buffer> buffers = new LinkedHashMap<>();

    /** One layer's buffer: every vertex() call counts; pushed counts those that came through push. */
    public static final class Buffer implements class_4588, VertexBufferWriter {
        public int vertices;
        public int pushed;

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }

        @Override
        public void push(MemoryStack stack, long ptr, int count, class_293 format) {
            if (format != EntityVertex.FORMAT) {
                throw new IllegalArgumentException("only EntityVertex.FORMAT is modelled");
            }
            for (int i = 0; i < count; i++) {
                EntityVertex.read(ptr + (long) i * EntityVertex.STRIDE, this);
            }
            pushed += count;
        }
    }

    @Override
    public Buffer getBuffer(class_1921 layer) {
        return buffers.computeIfAbsent(layer, l -> new Buffer());
    }

    /** Vertices received for this layer so far. */
    public int vertices(class_1921 layer) {
        Buffer b = buffers.get(layer);
        return b == null ? 0 : b.vertices;
    }

    /** Every layer handed out so far, with its buffer. */
    public Map<class_1921, Buffer> buffers() {
        return buffers;
    }

    public void clear() {
        buffers.clear();
    }
}
