// Stand-in for Sodium API's NormI8: a unit normal as three signed bytes (x low, then y, then z).
package net.caffeinemc.mods.sodium.api.util;

public class NormI8 {

    public static int pack(float x, float y, float z) {
        return encode(x) | encode(y) << 8 | encode(z) << 16;
    }

    private static int encode(float v) {
        return (int) (Math.max(-1.0F, Math.min(1.0F, v)) * 127.0F) & 0xFF;
    }
}
