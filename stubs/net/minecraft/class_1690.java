// Stand-in for Minecraft's BoatEntity (intermediary class_1690); the real chain to Entity is shortened.
package net.minecraft;

public class class_1690 extends class_1297 {
    public class_1690(class_1937 world) {
        super(world);
    }
}
