// Stand-in for Minecraft's AbstractHorseEntity (intermediary class_1496); the real chain to LivingEntity is shortened.
package net.minecraft;

public abstract class class_1496 extends class_1309 {
    protected class_1496(class_1937 world) {
        super(world);
    }
}
