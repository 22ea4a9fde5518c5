// Stand-in for Sodium API's EntityVertex: one entity vertex record in native memory, 36 bytes:
// position 3 x float at 0, colour ABGR int at 12, u/v 2 x float at 16, overlay int at 24, light int at 28,
// normal (NormI8) int at 32.
package net.caffeinemc.mods.sodium.api.vertex.format.common;

import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4588;

import org.lwjgl.system.MemoryUtil;

public final class EntityVertex {
    public static final class_293 FORMAT = class_290.field_1580;
    public static final int STRIDE = 36;

    private EntityVertex() {
    }

    public static void write(long ptr, float x, float y, float z, int color, float u, float v, int overlay, int light,
                             int normal) {
        MemoryUtil.memPutFloat(ptr, x);
        MemoryUtil.memPutFloat(ptr + 4, y);
        MemoryUtil.memPutFloat(ptr + 8, z);
        MemoryUtil.memPutInt(ptr + 12, color);
        MemoryUtil.memPutFloat(ptr + 16, u);
        MemoryUtil.memPutFloat(ptr + 20, v);
        MemoryUtil.memPutInt(ptr + 24, overlay);
        MemoryUtil.memPutInt(ptr + 28, light);
        MemoryUtil.memPutInt(ptr + 32, normal);
    }

    /** Stand-in only: reads the record at {@code ptr} back and hands it to {@code consumer} as one vertex (colour as ARGB). */
    public static void read(long ptr, class_4588 consumer) {
        int abgr = MemoryUtil.memGetInt(ptr + 12);
        int argb = (abgr & 0xFF00FF00) | ((abgr >>> 16) & 0xFF) | ((abgr & 0xFF) << 16);
        int normal = MemoryUtil.memGetInt(ptr + 32);
        consumer.method_23919(MemoryUtil.memGetFloat(ptr), MemoryUtil.memGetFloat(ptr + 4),
            MemoryUtil.memGetFloat(ptr + 8), argb, MemoryUtil.memGetFloat(ptr + 16), MemoryUtil.memGetFloat(ptr + 20),
            MemoryUtil.memGetInt(ptr + 24), MemoryUtil.memGetInt(ptr + 28),
            (byte) normal / 127.0F, (byte) (normal >> 8) / 127.0F, (byte) (normal >> 16) / 127.0F);
    }
}
