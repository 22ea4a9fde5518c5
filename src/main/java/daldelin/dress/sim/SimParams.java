/*
 * Holds the simulation's tunable settings as public mutable fields. Field initializers supply the
 * defaults; the constructor then overrides the seat, knee-overlap and freeze-ease values from a
 * Tuning source by the K_ keys, falling back to the matching DEF_ constants, while the step size
 * and seat cut come from system properties. copy produces an independent instance with the same
 * values.
 */
package daldelin.dress.sim;

public final class SimParams {

    /**
     * CAGE is static and set before any instance exists, so its later position is harmless. With
     * CAGE the step is 1/simHz, default 150 Hz; SimClock.setH takes 1/150 s as 20,000,000 units
     * but throws for a rate such as 7 Hz, whose period is no whole number of units.
     */
    public double h = CAGE
            ? 1.0 / Integer.getInteger("votivedress.simHz", 150)
            : 1.0 / 300.0;
    public int iterations = 3;
    public int maxSubsteps = 20;

    public double g = -156.8;
    public double kd = 4.0;
    public double dvMax = 40.0;

    public double maxRel = 600.0;
    public double ground = -0.45;
    public double maxDistHem = 2.5;
    /**
     * Read on each construction; a malformed property value makes Double.parseDouble throw
     * NumberFormatException out of the constructor.
     */
    public double seatMaxDistCut = Double.parseDouble(
            System.getProperty("votivedress.seatCut", "0.5"));
    public double hairGravityScale = 0.3;
    public double soft = 0.45;
    public double gap = 1.2;
    public double wind = 0.0;
    public double pauseGapSec = 0.25;
    public double resetGapSec = 5.0;
    public double teleportSlackBlocks = 0.25;
    public double rootSpeedCapBlocksPerSec = 12.0;
    public double rootVCapOnGroundBlocksPerSec = DEF_ROOT_VCAP_ON_GROUND;
    public double chestUpWeight = 0.5;
    /**
     * One of BREAST_AUTO, BREAST_ON or BREAST_OFF.
     */
    public int breastPolicy = BREAST_AUTO;
    public double breastSkin = Colliders.BREAST_SKIN;
    public boolean breastEdges = true;
    public double projMargin = 0.10;
    public double projHysteresis = 0.50;
    public double projSideHysteresis = 0.25;
    public boolean sepOncePerSubstep = false;
    public boolean previewCompat = false;
    /**
     * Keys the constructor looks up in Tuning; each has a DEF_ constant used as its fallback and
     * one field it sets.
     */
    public static final String K_SEAT_SWITCH = "sim.seatSwitch";
    public static final String K_SEAT_SPRING_K2 = "sim.seatSpringK2";
    public static final String K_SEAT_SPRING_KC = "sim.seatSpringKc";
    public static final String K_SEAT_S0 = "sim.seatS0";
    public static final String K_SEAT_LIFT_Z = "sim.seatLiftZ";
    public static final String K_SEAT_LIFT_FADE0 = "sim.seatLiftFade0";
    public static final String K_SEAT_LIFT_FADE1 = "sim.seatLiftFade1";
    public static final String K_SEAT_FW_SAT = "sim.seatFwSat";
    public static final String K_SEAT_KNEE0 = "sim.seatKneeBlend0";
    public static final String K_SEAT_KNEE1 = "sim.seatKneeBlend1";
    public static final String K_SEAT_COLLIDE_ROW_OFFSET = "sim.seatCollideRowOffset";
    public static final String K_SEAT_SWITCH_PUSH_OUT = "sim.seatSwitchPushOut";
    public static final String K_FREEZE_EASE_SEC = "sim.freezeEaseSec";
    public static final String K_KNEE_OVERLAP_MIN = "sim.kneeOverlapMin";
    public static final String K_KNEE_OVERLAP_MAX = "sim.kneeOverlapMax";
    public static final double DEF_FREEZE_EASE_SEC = 0.25;

    public SimParams() {
        this(Tuning.defaults());
    }

    /**
     * A null Tuning behaves as Tuning.empty(). Only the fifteen fields assigned here come from
     * Tuning; every other field keeps its initializer value. Instance initializers run before this
     * body, so the tuned fields declared further down already hold their DEF_ values and are then
     * overwritten.
     */
    public SimParams(Tuning t) {
        Tuning tune = t == null ? Tuning.empty() : t;
        freezeEaseSec = tune.get(K_FREEZE_EASE_SEC, DEF_FREEZE_EASE_SEC);
        kneeOverlapMin = tune.get(K_KNEE_OVERLAP_MIN, DEF_KNEE_OVERLAP_MIN);
        kneeOverlapMax = tune.get(K_KNEE_OVERLAP_MAX, DEF_KNEE_OVERLAP_MAX);
        seatSwitch = tune.get(K_SEAT_SWITCH, DEF_SEAT_SWITCH);
        seatSpringK2 = tune.get(K_SEAT_SPRING_K2, DEF_SEAT_SPRING_K2);
        seatSpringKc = tune.get(K_SEAT_SPRING_KC, DEF_SEAT_SPRING_KC);
        seatS0 = tune.get(K_SEAT_S0, DEF_SEAT_S0);
        seatLiftZ = tune.get(K_SEAT_LIFT_Z, DEF_SEAT_LIFT_Z);
        seatLiftFade0 = tune.get(K_SEAT_LIFT_FADE0, DEF_SEAT_LIFT_FADE0);
        seatLiftFade1 = tune.get(K_SEAT_LIFT_FADE1, DEF_SEAT_LIFT_FADE1);
        seatFwSat = tune.get(K_SEAT_FW_SAT, DEF_SEAT_FW_SAT);
        seatKneeBlend0 = tune.get(K_SEAT_KNEE0, DEF_SEAT_KNEE0);
        seatKneeBlend1 = tune.get(K_SEAT_KNEE1, DEF_SEAT_KNEE1);
        // The row offset is read as an int and the push-out switch as a boolean; the rest are
        // doubles.
        seatCollideRowOffset = tune.getInt(K_SEAT_COLLIDE_ROW_OFFSET, DEF_SEAT_COLLIDE_ROW_OFFSET);
        seatSwitchPushOut = tune.getBool(K_SEAT_SWITCH_PUSH_OUT, DEF_SEAT_SWITCH_PUSH_OUT);
    }

    /**
     * Starts from Tuning.empty() and then assigns each instance field from this object, so the
     * copy does not depend on tuning. The h and seatMaxDistCut initializers still read system
     * properties during construction before being overwritten; a new field must be added to this
     * list, or the copy keeps its initializer value.
     */
    public SimParams copy() {
        SimParams o = new SimParams(Tuning.empty());
        o.h = h; o.iterations = iterations; o.maxSubsteps = maxSubsteps;
        o.g = g; o.kd = kd; o.dvMax = dvMax; o.maxRel = maxRel;
        o.ground = ground; o.maxDistHem = maxDistHem; o.seatMaxDistCut = seatMaxDistCut;
        o.hairGravityScale = hairGravityScale;
        o.soft = soft; o.gap = gap; o.wind = wind;
        o.pauseGapSec = pauseGapSec; o.resetGapSec = resetGapSec;
        o.teleportSlackBlocks = teleportSlackBlocks;
        o.rootSpeedCapBlocksPerSec = rootSpeedCapBlocksPerSec;
        o.rootVCapOnGroundBlocksPerSec = rootVCapOnGroundBlocksPerSec;
        o.chestUpWeight = chestUpWeight; o.breastPolicy = breastPolicy;
        o.breastSkin = breastSkin; o.breastEdges = breastEdges;
        o.projMargin = projMargin; o.projHysteresis = projHysteresis;
        o.projSideHysteresis = projSideHysteresis;
        o.seatSwitch = seatSwitch; o.seatSpringK2 = seatSpringK2; o.seatSpringKc = seatSpringKc; o.seatS0 = seatS0;
        o.seatLiftZ = seatLiftZ; o.seatLiftFade0 = seatLiftFade0; o.seatLiftFade1 = seatLiftFade1;
        o.seatFwSat = seatFwSat; o.seatKneeBlend0 = seatKneeBlend0; o.seatKneeBlend1 = seatKneeBlend1;
        o.seatCollideRowOffset = seatCollideRowOffset; o.seatSwitchPushOut = seatSwitchPushOut;
        o.freezeEaseSec = freezeEaseSec; o.kneeOverlapMin = kneeOverlapMin; o.kneeOverlapMax = kneeOverlapMax;
        o.sepOncePerSubstep = sepOncePerSubstep; o.previewCompat = previewCompat;
        return o;
    }

    /**
     * True unless the system property votivedress.legacyCloth is set to true; it selects how h is
     * initialized.
     */
    public static final boolean CAGE = !Boolean.getBoolean("votivedress.legacyCloth");
    public static final double WAIST_BULGE_MARGIN = 0.2;
    public static final double WAIST_BULGE_MAX = 2.5;
    public static final double DEF_SEAT_SWITCH = 0.5;
    public static final double DEF_SEAT_SPRING_K2 = 0.35;
    public static final double DEF_SEAT_SPRING_KC = 0.6;
    public static final double DEF_SEAT_S0 = 2.2;
    public static final double DEF_SEAT_LIFT_Z = 2.45;
    public static final double DEF_SEAT_LIFT_FADE0 = 1.8;
    public static final double DEF_SEAT_LIFT_FADE1 = 2.6;
    public static final double DEF_KNEE_OVERLAP_MIN = 1.0;
    public static final double DEF_KNEE_OVERLAP_MAX = 3.0;
    public static final double DEF_SEAT_FW_SAT = 0.85;
    public static final double DEF_SEAT_KNEE0 = 5.0;
    public static final double DEF_SEAT_KNEE1 = 7.0;
    public static final int DEF_SEAT_COLLIDE_ROW_OFFSET = 3;
    public static final boolean DEF_SEAT_SWITCH_PUSH_OUT = true;
    public static final double DEF_ROOT_VCAP_ON_GROUND = 1.5;
    /**
     * Values of breastPolicy; they are plain codes, not bit flags, so exactly one applies at a
     * time.
     */
    public static final int BREAST_AUTO = 0;
    public static final int BREAST_ON = 1;
    public static final int BREAST_OFF = 2;

    /**
     * Instance defaults for the tuned fields; the constructor reassigns every one of them.
     */
    public double seatSwitch = DEF_SEAT_SWITCH;
    public double seatSpringK2 = DEF_SEAT_SPRING_K2;
    public double seatSpringKc = DEF_SEAT_SPRING_KC;
    public double seatS0 = DEF_SEAT_S0;
    public double seatLiftZ = DEF_SEAT_LIFT_Z;
    public double seatLiftFade0 = DEF_SEAT_LIFT_FADE0;
    public double seatLiftFade1 = DEF_SEAT_LIFT_FADE1;
    public double seatFwSat = DEF_SEAT_FW_SAT;
    public double seatKneeBlend0 = DEF_SEAT_KNEE0;
    public double seatKneeBlend1 = DEF_SEAT_KNEE1;
    public int seatCollideRowOffset = DEF_SEAT_COLLIDE_ROW_OFFSET;
    public boolean seatSwitchPushOut = DEF_SEAT_SWITCH_PUSH_OUT;
    public double freezeEaseSec = DEF_FREEZE_EASE_SEC;
    public double kneeOverlapMin = DEF_KNEE_OVERLAP_MIN;
    public double kneeOverlapMax = DEF_KNEE_OVERLAP_MAX;
}
