// Stand-in for Minecraft's VertexFormats (intermediary class_290).
package net.minecraft;

public class class_290 {
    /** POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL, the entity format. */
    public static final class_293 field_1580 = new class_293();
}
