// Stand-in for Minecraft's ItemStack (intermediary class_1799).
package net.minecraft;

public final class class_1799 {
    /** ItemStack.EMPTY (its item stands for air). */
    public static final class_1799 field_8037 = new class_1799(new class_1792());

    private final class_1792 item;

    public class_1799(class_1792 item) {
        this.item = item;
    }

    /** getItem. */
    public class_1792 method_7909() {
        return item;
    }
}
