// Stand-in for Minecraft's ModelPart (intermediary class_630): pivot, rotation (radians), scale and visibility.
package net.minecraft;

public final class class_630 {
    /** pivotX/Y/Z. */
    public float field_3657;
    public float field_3656;
    public float field_3655;
    /** pitch, yaw, roll. */
    public float field_3654;
    public float field_3675;
    public float field_3674;
    /** xScale, yScale, zScale. */
    public float field_37938 = 1.0F;
    public float field_37939 = 1.0F;
    public float field_37940 = 1.0F;
    /** visible. */
    public boolean field_3665 = true;

    public class_630(float pivotX, float pivotY, float pivotZ) {
        this.field_3657 = pivotX;
        this.field_3656 = pivotY;
        this.field_3655 = pivotZ;
    }
}
