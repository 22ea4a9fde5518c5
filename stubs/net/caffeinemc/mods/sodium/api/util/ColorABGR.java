// Stand-in for Sodium API's ColorABGR: packs a colour with red in the low byte and alpha in the high byte.
package net.caffeinemc.mods.sodium.api.util;

public class ColorABGR {

    public static int pack(int r, int g, int b, int a) {
        return (a & 0xFF) << 24 | (b & 0xFF) << 16 | (g & 0xFF) << 8 | (r & 0xFF);
    }
}
