/*
 * Classifies a body pose each tick as FOLLOW, SEATED or FREEZE from the pelvis and thigh frames,
 * the pose flags and the elapsed time, and also produces a smoothed seat weight and a freeze ease.
 * All memory between ticks lives in the caller's ModeState, so one classifier instance can serve
 * many bodies. classify first derives the tilt, heading and thigh angles, updates a low-pass yaw
 * rate, and then runs a hysteresis state machine. Its enter and exit conditions must hold for
 * accumulated seconds before the mode switches, and the time-based ramps are computed last.
 */
package daldelin.dress.pose;

import daldelin.dress.core.math.Frame;
import daldelin.dress.sim.Tuning;

/**
 * Классификатор состояния позы по {@link PoseFrame}+{@link BodyFrames}+dt.
 * Алгоритм «на таймерах»; пороги вынесены в {@link Tuning "pose.*"}.
 * Возвращает режим, сглаженный {@code seatWeight} и {@code freezeEase}.
 * Состояние между тиками передаётся явно через {@link ModeState}.
 */
public final class PoseModeClassifier {

    // ===== ключи Tuning =====
    public static final String K_TILT_FREEZE_ENTER = "pose.TILT_FREEZE_ENTER";
    public static final String K_TILT_FREEZE_EXIT = "pose.TILT_FREEZE_EXIT";
    public static final String K_FREEZE_ENTER_HOLD = "pose.FREEZE_ENTER_HOLD";
    public static final String K_FREEZE_EXIT_HOLD = "pose.FREEZE_EXIT_HOLD";
    public static final String K_YAW_RATE_ENTER = "pose.YAW_RATE_ENTER";
    public static final String K_YAW_RATE_EXIT = "pose.YAW_RATE_EXIT";
    public static final String K_YAW_RATE_TAU = "pose.YAW_RATE_TAU";
    public static final String K_YAW_RATE_INSTANT = "pose.YAW_RATE_INSTANT";
    public static final String K_HEADING_MIN_HLEN = "pose.HEADING_MIN_HLEN";
    public static final String K_FALL_FLYING_TICKS = "pose.FALL_FLYING_TICKS";
    public static final String K_LEANING_FREEZE = "pose.LEANING_FREEZE";
    public static final String K_THIGH_SEAT_ENTER = "pose.THIGH_SEAT_ENTER";
    public static final String K_THIGH_SEAT_EXIT = "pose.THIGH_SEAT_EXIT";
    public static final String K_SEAT_EXIT_HOLD = "pose.SEAT_EXIT_HOLD";
    public static final String K_TILT_SEAT_MAX = "pose.TILT_SEAT_MAX";
    public static final String K_SEAT_ENTER_HOLD = "pose.SEAT_ENTER_HOLD";
    public static final String K_SEAT_RAMP = "pose.SEAT_RAMP";
    public static final String K_FREEZE_EASE = "pose.FREEZE_EASE";

    // ===== дефолты (градусы/секунды; конверсия — в конструкторе) =====
    public static final double DEF_TILT_FREEZE_ENTER_DEG = 55.0;
    public static final double DEF_TILT_FREEZE_EXIT_DEG = 45.0;
    public static final double DEF_FREEZE_ENTER_HOLD = 0.10;
    public static final double DEF_FREEZE_EXIT_HOLD = 0.25;
    public static final double DEF_YAW_RATE_ENTER = 14.0;
    public static final double DEF_YAW_RATE_EXIT = 7.0;
    public static final double DEF_YAW_RATE_TAU = 0.05;
    public static final double DEF_YAW_RATE_INSTANT = Double.POSITIVE_INFINITY; // по умолчанию мгновенный вход отключён
    public static final double DEF_HEADING_MIN_HLEN = 0.2;
    public static final int DEF_FALL_FLYING_TICKS = 3;
    public static final double DEF_LEANING_FREEZE = 0.5;
    public static final double DEF_THIGH_SEAT_ENTER_DEG = 60.0;
    public static final double DEF_THIGH_SEAT_EXIT_DEG = 40.0;
    public static final double DEF_TILT_SEAT_MAX_DEG = 50.0;
    public static final double DEF_SEAT_ENTER_HOLD = 0.10;
    public static final double DEF_SEAT_EXIT_HOLD = 0.20;
    public static final double DEF_SEAT_RAMP = 0.30;
    public static final double DEF_FREEZE_EASE = 0.25;
    /** Допуск при сравнении накопленных таймеров с порогом. */
    public static final double TIMER_EPS = 1e-09;

    /**
     * Angle thresholds are stored in radians and hold, ramp and ease times in seconds. Yaw-rate
     * thresholds are not converted, because they are compared against radian heading differences
     * divided by seconds.
     */
    public final double tiltFreezeEnter, tiltFreezeExit, freezeEnterHold, freezeExitHold;
    public final double yawRateEnter, yawRateExit, yawRateTau, yawRateInstant, headingMinHlen;
    public final int fallFlyingTicks;
    public final double leaningFreeze;
    public final double thighSeatEnter, thighSeatExit, tiltSeatMax;
    public final double seatEnterHold, seatExitHold;
    public final double seatRamp, freezeEase;

    /**
     * Uses the project's default tuning. A null Tuning passed to the other constructor falls back
     * to an empty one, so every field takes its DEF_ value.
     */
    public PoseModeClassifier() { this(Tuning.defaults()); }

    public PoseModeClassifier(Tuning t) {
        Tuning u = t != null ? t : Tuning.empty();
        // Both tilt limits form a hysteresis band: enter at 55 degrees and leave only below 45.
        // This keeps a pose near the border from flickering in and out of FREEZE.
        tiltFreezeEnter = Math.toRadians(u.get(K_TILT_FREEZE_ENTER, DEF_TILT_FREEZE_ENTER_DEG));
        tiltFreezeExit = Math.toRadians(u.get(K_TILT_FREEZE_EXIT, DEF_TILT_FREEZE_EXIT_DEG));
        freezeEnterHold = u.get(K_FREEZE_ENTER_HOLD, DEF_FREEZE_ENTER_HOLD);
        freezeExitHold = u.get(K_FREEZE_EXIT_HOLD, DEF_FREEZE_EXIT_HOLD);
        yawRateEnter = u.get(K_YAW_RATE_ENTER, DEF_YAW_RATE_ENTER);
        yawRateExit = u.get(K_YAW_RATE_EXIT, DEF_YAW_RATE_EXIT);
        yawRateTau = u.get(K_YAW_RATE_TAU, DEF_YAW_RATE_TAU);
        yawRateInstant = u.get(K_YAW_RATE_INSTANT, DEF_YAW_RATE_INSTANT);
        headingMinHlen = u.get(K_HEADING_MIN_HLEN, DEF_HEADING_MIN_HLEN);
        fallFlyingTicks = u.getInt(K_FALL_FLYING_TICKS, DEF_FALL_FLYING_TICKS);
        leaningFreeze = u.get(K_LEANING_FREEZE, DEF_LEANING_FREEZE);
        thighSeatEnter = Math.toRadians(u.get(K_THIGH_SEAT_ENTER, DEF_THIGH_SEAT_ENTER_DEG));
        thighSeatExit = Math.toRadians(u.get(K_THIGH_SEAT_EXIT, DEF_THIGH_SEAT_EXIT_DEG));
        tiltSeatMax = Math.toRadians(u.get(K_TILT_SEAT_MAX, DEF_TILT_SEAT_MAX_DEG));
        seatEnterHold = u.get(K_SEAT_ENTER_HOLD, DEF_SEAT_ENTER_HOLD);
        seatExitHold = u.get(K_SEAT_EXIT_HOLD, DEF_SEAT_EXIT_HOLD);
        seatRamp = u.get(K_SEAT_RAMP, DEF_SEAT_RAMP);
        freezeEase = u.get(K_FREEZE_EASE, DEF_FREEZE_EASE);
    }

    /** Наклон торса — угол между мировым UP и up-осью pelvis-фрейма (рад). */
    public static double tilt(Frame pelvis) {
        // r[4] is the world-Y component of the pelvis local Y column, so the result is 0 upright
        // and π/2 lying flat. The clamp stops rounding just past ±1 from making acos return NaN.
        return Math.acos(clamp(pelvis.r[4], -1d, 1d)); // Y-компонента up-оси
    }

    /**
     * Угол бедра относительно pelvis (рад): угол между down-осью бедра и
     * down-осью pelvis, знак — по local Z проекции.
     */
    public static double thighAngle(Frame pelvis, Frame thigh) {
        double[] tr = thigh.r, pr = pelvis.r;
        // The thigh's down axis is its negated local Y column (r[1], r[4], r[7]).
        double dx = -tr[1], dy = -tr[4], dz = -tr[7]; // down-ось бедра
        double lz = (pr[2] * dx + pr[5] * dy + pr[8] * dz); // local Z.dot(down)
        double ly = (pr[1] * dx + pr[4] * dy + pr[7] * dz); // local Y.dot(down)
        // With the thigh aligned to the pelvis, ly = -1 and the angle is 0. With the thigh
        // pointing along the pelvis forward axis, ly = 0 and lz = 1, giving +π/2, which is above
        // the 60-degree seat entry.
        double a = Math.acos(clamp(-ly, -1d, 1d));
        return lz >= 0 ? a : -a;
    }

    /**
     * Один шаг классификатора (мутирует {@code st}, возвращает {@code st.mode}).
     * Пишет tilt/angle/yawRate/heading в {@code st} для телеметрии.
     */
    public PoseMode classify(PoseFrame p, BodyFrames f, double dtSec, ModeState st) {
        Frame pelvis = f.pelvis;
        double[] pr = pelvis.r;
        double tilt = Math.acos(clamp(pr[4], -1d, 1d)); // inline tilt()
        double fwdX = pr[2], fwdZ = pr[8]; // forward-ось pelvis = local Z
        double hlen = Math.sqrt(fwdX * fwdX + fwdZ * fwdZ);
        // When the pelvis forward axis is nearly vertical, its horizontal projection is too short
        // to give a stable atan2, so heading becomes NaN.
        boolean hasHeading = hlen >= headingMinHlen;
        double heading = hasHeading ? Math.atan2(fwdX, fwdZ) : Double.NaN;
        double thighR = thighAngle(pelvis, f.thighR);
        double thighL = thighAngle(pelvis, f.thighL);

        int flags = p.flags;
        boolean riding = (flags & PoseFlags.RIDING) != 0;
        // FALL_FLYING freezes only after the configured number of ticks. SWIMMING or CRAWLING
        // freezes only once leaningPitch reaches the threshold.
        boolean flagFreeze = (flags & (PoseFlags.SLEEPING | PoseFlags.RIPTIDE | PoseFlags.DYING)) != 0
                || ((flags & PoseFlags.FALL_FLYING) != 0 && p.fallFlyingTicks >= fallFlyingTicks)
                || ((flags & (PoseFlags.SWIMMING | PoseFlags.CRAWLING)) != 0
                && p.leaningPitch >= leaningFreeze);
        double dt = dtSec;

        // ---- yaw rate: первый тик → 0 + priming (иначе ложный поворот из 0) ----
        double rawYaw = 0;
        // The negated comparison also catches a NaN dt. A gap above 0.25 s is treated as a pause,
        // and only the heading is re-primed, so the next tick does not read the whole gap as a
        // turn.
        if (!st.primed || !(dt > 0) || dt > 0.25) {
            st.yawRate = 0;
            st.heading = heading; // priming/пауза — не фиксируем поворот
        } else if (hasHeading && !Double.isNaN(st.heading)) {
            // wrapPi keeps a crossing of ±π small. For example, a step from 3.1 to -3.1 gives
            // -6.2, which wraps to about 0.083 rad.
            rawYaw = wrapPi(heading - st.heading) / dt;
            // Exponential smoothing with time constant tau. For dt = tau = 0.05 the factor is 1 -
            // e^-1 ≈ 0.632, so a raw rate of 10 rad/s lifts a rate of 0 to about 6.32.
            double alpha = 1 - Math.exp(-dt / yawRateTau);
            st.yawRate = st.yawRate + (rawYaw - st.yawRate) * alpha;
            st.heading = heading;
        } else {
            // After a heading gap, the stored heading is NaN, so the next valid tick also decays
            // here before differentiation resumes.
            st.yawRate *= Math.exp(-dt / yawRateTau); // без heading — затухание
            st.heading = heading;
        }

        st.tilt = tilt;
        st.thighAngleR = thighR;
        st.thighAngleL = thighL;

        // Uses the smoothed rate, so only a sustained turn counts, and it still has to last
        // freezeEnterHold.
        boolean geoFreeze = tilt >= tiltFreezeEnter || Math.abs(st.yawRate) >= yawRateEnter;
        // instant — флаги или сырой rate без сглаживания
        boolean instantFreeze = flagFreeze || Math.abs(rawYaw) >= yawRateInstant;
        boolean freezeClear = !flagFreeze && tilt <= tiltFreezeExit
                && Math.abs(st.yawRate) <= yawRateExit;
        boolean seatNow = riding
                || (thighR >= thighSeatEnter && thighL >= thighSeatEnter && tilt <= tiltSeatMax);
        boolean seatClear = !riding && thighR <= thighSeatExit && thighL <= thighSeatExit;

        // On the first tick the mode is chosen directly, without hold timers, and the weights are
        // snapped to their targets. freezeEase starts at 0 here even when the mode is FREEZE.
        if (!st.primed) {
            st.mode = flagFreeze || tilt >= tiltFreezeEnter
                    ? PoseMode.FREEZE
                    : (seatNow ? PoseMode.SEATED : PoseMode.FOLLOW);
            st.seatWeight = st.mode == PoseMode.SEATED ? 1 : 0; // без рывка на первом тике
            st.freezeEase = 0;
            st.enterTimer = st.exitTimer = st.seatEnterTimer = 0;
            st.freezeTime = 0;
            st.primed = true;
            return st.mode;
        }

        // freezeTime counts only ticks that began in FREEZE, so on the entry tick it is still 0
        // and freezeEase is 1.
        if (st.mode == PoseMode.FREEZE) {
            st.freezeTime += dt;
            if (freezeClear) {
                st.exitTimer += dt;
                // The epsilon lets a sum of dt values that should equal the hold time, but rounds
                // slightly below it, still count as reached.
                if (st.exitTimer + TIMER_EPS >= freezeExitHold) {
                    // Leaving FREEZE goes straight to SEATED when seatNow holds, without waiting
                    // for seatEnterHold.
                    st.mode = seatNow ? PoseMode.SEATED : PoseMode.FOLLOW;
                    clearTimers(st);
                }
            } else {
                st.exitTimer = 0;
            }
        } else {
            // вход во FREEZE — только из FOLLOW/SEATED
            if (instantFreeze) {
                enterFreeze(st);
            } else if (geoFreeze) {
                st.enterTimer += dt;
                if (st.enterTimer + TIMER_EPS >= freezeEnterHold) {
                    enterFreeze(st);
                }
            } else {
                st.enterTimer = 0;
            }

            if (st.mode == PoseMode.FOLLOW) {
                if (seatNow) {
                    st.seatEnterTimer += dt;
                    // Riding skips the seat entry hold and switches on the first such tick.
                    if (riding || st.seatEnterTimer + TIMER_EPS >= seatEnterHold) {
                        st.mode = PoseMode.SEATED;
                        clearTimers(st);
                    }
                } else {
                    st.seatEnterTimer = 0;
                }
            } else if (st.mode == PoseMode.SEATED) {
                // exitTimer is shared with the freeze exit, but every mode change clears it. With
                // the default values, a tilt past the freeze entry reaches the 0.10 s freeze hold
                // before the 0.20 s seat exit hold.
                if (seatClear || tilt > tiltFreezeEnter) {
                    st.exitTimer += dt;
                    if (st.exitTimer + TIMER_EPS >= seatExitHold) {
                        st.mode = PoseMode.FOLLOW;
                        clearTimers(st);
                    }
                } else {
                    st.exitTimer = 0;
                }
            }
        }

        // плавное изменение seatWeight к 1 (сидя) или 0
        double target = (st.mode == PoseMode.SEATED
                || (st.mode == PoseMode.FREEZE && seatNow)) ? 1 : 0;
        // With dt = 0.05 and seatRamp = 0.3, the step is 1/6, so the weight covers 0 to 1 in six
        // ticks. A ramp of 0 or less jumps at once, and dt ≤ 0 leaves the weight unchanged.
        double step = dt > 0 ? (seatRamp > 0 ? dt / seatRamp : 1) : 0;
        st.seatWeight = moveTowards(st.seatWeight, target, step);

        // freezeEase — обратный smoothstep от времени во FREEZE.
        double x = freezeEase > 0 ? clamp(st.freezeTime / freezeEase, 0, 1) : 1;
        // One minus smoothstep: with freezeEase = 0.25, the result is 1 at freezeTime 0, 0.5 at
        // 0.125 s and 0 from 0.25 s onward. Outside FREEZE it is 0.
        st.freezeEase = st.mode == PoseMode.FREEZE ? 1 - x * x * (3 - 2 * x) : 0;
        return st.mode;
    }

    private static void enterFreeze(ModeState st) {
        st.mode = PoseMode.FREEZE;
        // Resetting freezeTime restarts the ease at 1 on each entry.
        st.freezeTime = 0;
        clearTimers(st);
    }

    private static void clearTimers(ModeState st) {
        st.enterTimer = st.exitTimer = st.seatEnterTimer = 0;
    }

    /**
     * Moves a toward b by at most d. With d = 0 it returns a, and once within d it lands exactly
     * on b.
     */
    public static double moveTowards(double a, double b, double d) {
        double delta = b - a;
        if (delta > d) delta = d;
        else if (delta < -d) delta = -d;
        return a + delta;
    }

    /** Приводит угол к диапазону (−π, π]. */
    public static double wrapPi(double a) {
        double two = Math.PI * 2;
        // rint picks the nearest multiple of 2π. For example, 3π/2 becomes -π/2. The checks that
        // follow make the range (−π, π]: π stays π and −π becomes π.
        double r = a - two * Math.rint(a / two);
        if (r <= -Math.PI) r += two;
        else if (r > Math.PI) r -= two;
        return r;
    }

    /**
     * A NaN input fails both comparisons and is returned unchanged.
     */
    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
