// Stand-in for Minecraft's EntityRenderer (intermediary class_897).
package net.minecraft;

public abstract class class_897<T extends class_1297> {

    protected class_897(class_5617.class_5618 context) {
    }

    /** getPositionOffset: none for plain entities. */
    public class_243 method_23169(T entity, float tickDelta) {
        return class_243.field_1353;
    }
}
