// Stand-in for Minecraft's Box (intermediary class_238): an axis-aligned box.
package net.minecraft;

public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.field_1323 = Math.min(minX, maxX);
        this.field_1322 = Math.min(minY, maxY);
        this.field_1321 = Math.min(minZ, maxZ);
        this.field_1320 = Math.max(minX, maxX);
        this.field_1325 = Math.max(minY, maxY);
        this.field_1324 = Math.max(minZ, maxZ);
    }

    /** expand(value): grows every side by value. */
    public class_238 method_1014(double value) {
        return new class_238(field_1323 - value, field_1322 - value, field_1321 - value,
            field_1320 + value, field_1325 + value, field_1324 + value);
    }

    /**
     * This text layout is the stub's own and need not match Minecraft's Box.toString.
     */
    @Override
    public String toString() {
        return "box[" + field_1323 + ", " + field_1322 + ", " + field_1321 + " -> "
            + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
    }
}
