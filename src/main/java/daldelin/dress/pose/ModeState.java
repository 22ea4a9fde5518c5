package daldelin.dress.pose;

/** Состояние машины режимов позы. */
public final class ModeState {
    public PoseMode mode = PoseMode.FOLLOW;
    /** Таймер входа. */
    public double enterTimer;
    /** Таймер выхода. */
    public double exitTimer;
    /** Вес сидения; после сброса 1 для {@code SEATED}, иначе 0. */
    public double seatWeight;
    public double seatEnterTimer;
    public double freezeTime;
    public double freezeEase;
    public double tilt;
    public double yawRate;
    /** Сглаженные углы бёдер. */
    public double thighAngleR;
    public double thighAngleL;
    /** {@code NaN} до первого семпла. */
    public double heading = Double.NaN;
    public boolean primed;

    /** Сброс для заданного режима ({@code null} — {@code FOLLOW}). */
    public void reset(PoseMode m) {
        // A null mode becomes FOLLOW. seatWeight is derived from the resolved mode.
        mode = m == null ? PoseMode.FOLLOW : m;
        enterTimer = 0.0;
        exitTimer = 0.0;
        seatEnterTimer = 0.0;
        freezeTime = 0.0;
        freezeEase = 0.0;
        seatWeight = (mode == PoseMode.SEATED) ? 1.0 : 0.0;
        yawRate = 0.0;
        // NaN again, so the next sample counts as the first.
        heading = Double.NaN;
        tilt = 0.0;
        thighAngleR = 0.0;
        thighAngleL = 0.0;
        primed = false;
    }
}
