// Stand-in for Minecraft's SkinTextures record (intermediary class_8685) and its Model enum (class_7920).
package net.minecraft;

public record class_8685(class_2960 comp_1626, String comp_1911, class_2960 comp_1627, class_2960 comp_1628,
                         class_8685.class_7920 comp_1629, boolean comp_1630) {

    /** SkinTextures.Model: SLIM and WIDE arms. */
    public enum class_7920 {
        field_41122,
        field_41123
    }
}
