// Stand-in for Minecraft's EntityType (intermediary class_1299): only PLAYER, for the feature-renderer event.
package net.minecraft;

public class class_1299<T extends class_1297> {
    /** EntityType.PLAYER. */
    public static final class_1299<class_1657> field_6097 = new class_1299<>();

    private class_1299() {
    }
}
