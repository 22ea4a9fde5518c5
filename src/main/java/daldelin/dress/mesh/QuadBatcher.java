package daldelin.dress.mesh;

/**
 * Учёт квадов в одном блоке: до {@code quadsPerPush} квадов по 4 вершины,
 * {@code stride} байт на вершину.
 *
 * <p>Здесь только индексация: байты по выданным смещениям пишет вызывающий.
 */
public final class QuadBatcher {

    private final int quadsPerPush;
    private final int stride;
    private final int quadBytes;
    private int pending;

    public QuadBatcher(int quadsPerPush, int stride) {
        if (quadsPerPush <= 0) throw new IllegalArgumentException("quadsPerPush = " + quadsPerPush);
        if (stride <= 0) throw new IllegalArgumentException("stride = " + stride);
        this.quadsPerPush = quadsPerPush;
        this.stride = stride;
        this.quadBytes = 4 * stride;
    }

    /** Зарезервировать квад — вернуть байтовое смещение в блоке. */
    public long reserveQuad() {
        // Once full, every call throws until drained() is called after the block is flushed.
        if (pending >= quadsPerPush) {
            throw new IllegalStateException("пачка полна: " + pending
                    + " из " + quadsPerPush + " квадов без drained()");
        }
        // Quad n starts at n · 4 · stride bytes. Example: stride = 32 gives 128 bytes per quad,
        // and the third quad (pending = 2) starts at 256. Casting pending to long keeps the
        // product out of int overflow.
        final long off = (long) pending * quadBytes;
        pending++;
        return off;
    }

    public int pending() { return pending; }

    /** Обнулить после заливки блока. */
    public void drained() { pending = 0; }

    public int quadsPerPush() { return quadsPerPush; }
    public int stride() { return stride; }
    public int capacityBytes() { return quadsPerPush * quadBytes; }
}
