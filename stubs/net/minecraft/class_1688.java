// Stand-in for Minecraft's AbstractMinecartEntity (intermediary class_1688); the real chain to Entity is shortened.
package net.minecraft;

public abstract class class_1688 extends class_1297 {
    protected class_1688(class_1937 world) {
        super(world);
    }
}
