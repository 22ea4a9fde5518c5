/*
 * Holds the parsed CLTH section: per-point arrays, link endpoint arrays ca/cb with per-link
 * values, and a packed bit set of quad flags addressed by layer k and cell (r, c) on a rows×cols
 * grid. quad maps the triple to a bit index and reads it. It answers false for any triple outside
 * the grid or past quadBitCount rather than throwing.
 */
package daldelin.dress.preset;

/** Каркас ткани: {@code CLTH}. */
public final class ClothData {
    public final int n, links;
    public final byte[] flags;
    public final float[] rl, kf, ks, uu, edge, fullc, frontW, leftW, rowTorsoF, ckc, cr;
    public final short[] topk;
    public final byte[] ct;
    public final int[] ca, cb;
    public final float[] cks;
    public final int quadBitCount;
    public final long[] quadBits;

    ClothData(int n, byte[] flags, float[] rl, float[] kf, float[] ks, float[] uu, float[] edge,
              short[] topk, float[] fullc, float[] frontW, float[] leftW, float[] rowTorsoF,
              int quadBitCount, long[] quadBits, int links, int[] ca, int[] cb, float[] cks,
              float[] ckc, float[] cr, byte[] ct, int rows, int cols) {
        this.n = n; this.flags = flags; this.rl = rl; this.kf = kf; this.ks = ks; this.uu = uu;
        this.edge = edge; this.topk = topk; this.fullc = fullc; this.frontW = frontW;
        this.leftW = leftW; this.rowTorsoF = rowTorsoF; this.quadBitCount = quadBitCount;
        this.quadBits = quadBits; this.links = links; this.ca = ca; this.cb = cb; this.cks = cks;
        this.ckc = ckc; this.cr = cr; this.ct = ct; this.rows = rows; this.cols = cols;
    }

    /**
     * Grid size for quad addressing. It is set only through the constructor and exposed by
     * quadRows and quadCols.
     */
    private final int rows, cols;

    /**
     * Бит моста {@code k} на ячейке {@code (r, c)}. Индекс бита в общем массиве —
     * {@code (k·rows + r)·cols + c}; вне границ возвращается {@code false}.
     */
    public boolean quad(int k, int r, int c) {
        // k has no upper bound in this check. A k past the last layer is caught by the
        // quadBitCount test below.
        if (k < 0 || r < 0 || c < 0 || r >= rows || c >= cols) return false;
        long q = ((long) k * rows + r) * cols + c; // long: без переполнения int
        // quadBitCount, not quadBits.length·64, is the limit, so padding bits in the last word are
        // never read.
        if (q < 0 || q >= quadBitCount) return false;
        // The word is q/64 and the bit is q mod 64. For example, rows 4, cols 5, k 1, r 2, c 3
        // gives q = (4+2)·5+3 = 33, which is bit 33 of word 0.
        return ((quadBits[(int) (q >>> 6)] >>> (q & 63)) & 1L) == 1L;
    }

    public int quadRows() { return rows; }
    public int quadCols() { return cols; }
}
