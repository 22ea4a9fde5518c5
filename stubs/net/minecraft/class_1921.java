// Stand-in for Minecraft's RenderLayer (intermediary class_1921): a layer is its name and texture, equal by both.
package net.minecraft;

import java.util.Objects;

public abstract class class_1921 {
    /** Stand-in only: the layer's kind ("entity_cutout", "entity_cutout_no_cull", "lines") and texture (null for lines). */
    public final String name;
    public final class_2960 texture;

    protected class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    /** getEntityCutout. */
    public static class_1921 method_23576(class_2960 texture) {
        return new class_1921("entity_cutout", texture) {
        };
    }

    /** getEntityCutoutNoCull. */
    public static class_1921 method_23578(class_2960 texture) {
        return new class_1921("entity_cutout_no_cull", texture) {
        };
    }

    /** getLines. */
    public static class_1921 method_23594() {
        return new class_1921("lines", null) {
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_1921 l && name.equals(l.name) && Objects.equals(texture, l.texture);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + Objects.hashCode(texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
