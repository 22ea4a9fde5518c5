// Stand-in for Minecraft's ArmorStandEntity (intermediary class_1531).
package net.minecraft;

public class class_1531 extends class_1309 {
    public boolean marker;

    public class_1531(class_1937 world) {
        super(world);
    }

    /** isMarker. */
    public boolean method_6912() {
        return marker;
    }
}
