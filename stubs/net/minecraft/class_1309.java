// Stand-in for Minecraft's LivingEntity (intermediary class_1309).
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    /** deathTime. */
    public int field_6213;
    /** prevBodyYaw, bodyYaw, prevHeadYaw, headYaw (degrees). */
    public float field_6220;
    public float field_6283;
    public float field_6259;
    public float field_6241;

    // ---- Stand-in only. ----
    public boolean fallFlying;
    public boolean usingRiptide;
    public float leaningPitch;
    public int fallFlyingTicks;
    public float scale = 1.0F;
    public final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);

    protected class_1309(class_1937 world) {
        super(world);
    }

    /** isFallFlying. */
    public boolean method_6128() {
        return fallFlying;
    }

    /** isUsingRiptide. */
    public boolean method_6123() {
        return usingRiptide;
    }

    /** getLeaningPitch(tickDelta). */
    public float method_6024(float tickDelta) {
        return leaningPitch;
    }

    /** getFallFlyingTicks. */
    public int method_6003() {
        return fallFlyingTicks;
    }

    /** getScale. */
    public float method_55693() {
        return scale;
    }

    /** getEquippedStack: the empty stack when nothing is worn there. */
    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }
}
