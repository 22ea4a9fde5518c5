/*
 * Combines cloth and hair positions and velocities, the clock's stateU, the pose mode ordinal (-1
 * for null) and the scaled seat weight into one 64-bit value.
 */
package daldelin.dress.sim;

import daldelin.dress.pose.PoseMode;

// FNV-1a over the bytes of the simulation state.
public final class StateChecksum {

    public static final long OFFSET_BASIS = 0xcbf29ce484222325L;
    public static final long PRIME = 0x100000001b3L;

    private StateChecksum() {}

    public static long of(SimStateView v) {
        long h = OFFSET_BASIS;
        h = mixDoubles(h, v.clothP());
        h = mixDoubles(h, v.clothVel());
        h = mixDoubles(h, v.hairP());
        h = mixDoubles(h, v.hairVel());
        h = mixLong(h, v.stateU());
        PoseMode m = v.mode();
        h = mixLong(h, m == null ? -1 : m.ordinal());
        // Scaling then truncating keeps nine decimals: 0.25 becomes 250,000,000, and differences
        // below 1e-9 may vanish.
        return mixLong(h, (long) (v.seatWeight() * WEIGHT_SCALE));
    }

    public static final double WEIGHT_SCALE = 1_000_000_000;

    public static long mixDoubles(long hash, double[] a) {
        long h = hash;
        for (double v : a) {
            // Raw bits keep 0.0 and -0.0, and different NaN payloads, distinct.
            h = mixLong(h, Double.doubleToRawLongBits(v));
        }
        return h;
    }

    public static long mixLong(long hash, long value) {
        long h = hash;
        for (int i = 0; i < 8; i++) {
            // Bytes go in lowest first.
            h ^= (value >>> (8 * i)) & 0xFF;
            h *= PRIME;
        }
        return h;
    }
}
