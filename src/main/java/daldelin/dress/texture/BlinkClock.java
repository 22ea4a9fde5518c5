package daldelin.dress.texture;

/** Анимация моргания глаз.
 *  Шаг кадра ограничен {@link #DT_MAX}; у первого кадра шаг 0. */
public final class BlinkClock {

    public BlinkClock(long seed) {
        s = seed;
    }

    private long s;
    /**
     * blink < 0 means no blink is running. Otherwise it holds seconds since the blink began.
     */
    private double nextBlink = 2.5, blink = -1, lastTs = Double.NaN;

    /** Максимальный шаг времени за кадр, секунды. */
    public static final double DT_MAX = 0.25;

    /** Следующее значение splitmix64 в [0,1). */
    double nextUnit() {
        long z = (s += -7046029254386353131L); // 0x9E3779B97F4A7C15
        z = (z ^ (z >>> 30)) * -4658895280553007687L; // 0xBF58476D1CE4E5B9
        z = (z ^ (z >>> 27)) * -7723592293110705685L; // 0x94D049BB133111EB
        z ^= (z >>> 31);
        return (z >>> 11) * 0x1.0p-53;
    }

    /** Продвигает часы на кадр. @param nowSec время, секунды.
     *  @return 0 — глаза открыты, 1 — полузакрыты, 2 — закрыты. */
    public int state(double nowSec) {
        double raw = Double.isNaN(lastTs) ? 0.0 : nowSec - lastTs;
        lastTs = nowSec;
        // A clock that goes backwards gives dt 0. A cap of 0.25 s exceeds the 0.2 s blink, so one
        // long frame can start and finish a blink and return 0.
        double dt = raw >= 0 ? Math.min(raw, DT_MAX) : 0.0;
        nextBlink -= dt;
        if (blink < 0 && nextBlink <= 0) {
            blink = 0;
            // One time in four, a repeat blink comes 0.45 s later. Otherwise the wait is 2.5–6.0
            // s, and only that case draws a second value.
            nextBlink = nextUnit() < 0.25 ? 0.45 : 2.5 + nextUnit() * 3.5;
        }
        int state = 0;
        if (blink >= 0) {
            blink += dt;
            state = blink < 0.05 ? 1 : blink < 0.15 ? 2 : blink < 0.2 ? 1 : 0;
            if (blink >= 0.2) blink = -1;
        }
        return state;
    }
}
