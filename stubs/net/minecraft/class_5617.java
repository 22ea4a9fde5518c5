// Stand-in for Minecraft's EntityRendererFactory (intermediary class_5617) and its Context (class_5618).
package net.minecraft;

public interface class_5617<T extends class_1297> {

    /** EntityRendererFactory.Context: carries nothing in this stand-in. */
    class class_5618 {
    }
}
