/*
 * Holds one RTCH operation: an op code from the two constants here plus four integer operands.
 */
package daldelin.dress.preset;

/** Операция ретуши: {@code RTCH}. */
public final class RetouchOp {
    public static final int LERP_HALF_EVEN = 1;
    public static final int COPY = 2;

    public final int op, x, y, a, b;

    RetouchOp(int op, int x, int y, int a, int b) {
        this.op = op; this.x = x; this.y = y; this.a = a; this.b = b;
    }
}
