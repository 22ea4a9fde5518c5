// Stand-in for Minecraft's Entity (intermediary class_1297). State is held in plain public fields the host sets.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /** lastRenderX/Y/Z: the position at the previous tick. */
    public double field_6038;
    public double field_5971;
    public double field_5989;
    /** prevPitch. */
    public float field_6004;

    // ---- Stand-in only: the state the getters below answer from. ----
    public double x;
    public double y;
    public double z;
    public float pitch;
    public float width = 0.6F;
    public float height = 1.8F;
    public int id = NEXT_ID.incrementAndGet();
    public UUID uuid = UUID.randomUUID();
    public class_2561 name = class_2561.method_43470("entity");
    public class_1937 world;
    public class_1297 vehicle;
    public class_4050 pose = class_4050.field_18076;
    public boolean sneaking;
    public boolean swimming;
    public boolean crawling;
    public boolean swimmingPose;
    public boolean alive = true;
    public boolean invisible;
    public boolean onGround = true;
    public boolean touchingWater;

    protected class_1297(class_1937 world) {
        this.world = world;
    }

    /** Moves the entity; the last-render position stays where it was. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public UUID method_5667() {
        return uuid;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    /** isInSneakingPose. */
    public boolean method_18276() {
        return sneaking;
    }

    /** hasVehicle. */
    public boolean method_5765() {
        return vehicle != null;
    }

    /** isInPose. */
    public boolean method_41328(class_4050 pose) {
        return this.pose == pose;
    }

    /** isSwimming. */
    public boolean method_5681() {
        return swimming;
    }

    /** isCrawling. */
    public boolean method_20448() {
        return crawling;
    }

    /** isInSwimmingPose. */
    public boolean method_20232() {
        return swimmingPose;
    }

    /** isAlive. */
    public boolean method_5805() {
        return alive;
    }

    /** isInvisible. */
    public boolean method_5767() {
        return invisible;
    }

    /** isInvisibleTo(player): no teams or spectators here, so just isInvisible. */
    public boolean method_5756(class_1657 player) {
        return invisible;
    }

    /** isOnGround. */
    public boolean method_24828() {
        return onGround;
    }

    /** isTouchingWater. */
    public boolean method_5799() {
        return touchingWater;
    }

    /** getVehicle. */
    public class_1297 method_5854() {
        return vehicle;
    }

    /** getPitch. */
    public float method_36455() {
        return pitch;
    }

    /** getId. */
    public int method_5628() {
        return id;
    }

    /** getName. */
    public class_2561 method_5477() {
        return name;
    }

    /** getWorld. */
    public class_1937 method_37908() {
        return world;
    }

    /** getVisibilityBoundingBox: the entity's box at its position (width x height, feet at y). */
    public class_238 method_5830() {
        double half = width / 2.0;
        return new class_238(x - half, y, z - half, x + half, y + height, z + half);
    }
}
