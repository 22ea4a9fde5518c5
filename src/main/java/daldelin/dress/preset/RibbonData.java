/*
 * Holds the parsed RIBN section: per-lock source and cell arrays, per-row start, count and flag
 * arrays, and node and line arrays. All of them are stored by reference as passed.
 */
package daldelin.dress.preset;

/**
 * Ленты: {@code RIBN}.
 */
public final class RibbonData {
    public final int locks, rows;
    public final byte[] src;
    public final int[] rowStart, rowCount, cellX, cellY, cellW, cellH, cu0, l0, gapDy;
    public final float[] ux0, ux1;
    /** {@link PresetFormat#ROW_EXT} и пр. */
    public final byte[] rowFlags;
    public final int[] nodeL, nodeR;
    public final short[] line;

    /**
     * The parameter order differs from the field order. rows comes after gapDy, and ux0, ux1 and
     * rowFlags come last, so call sites must follow this signature.
     */
    RibbonData(int locks, byte[] src, int[] rowStart, int[] rowCount, int[] cellX, int[] cellY,
               int[] cellW, int[] cellH, int[] cu0, int[] l0, int[] gapDy, int rows, int[] nodeL,
               int[] nodeR, short[] line, float[] ux0, float[] ux1, byte[] rowFlags) {
        this.locks = locks; this.src = src; this.rowStart = rowStart; this.rowCount = rowCount;
        this.cellX = cellX; this.cellY = cellY; this.cellW = cellW; this.cellH = cellH;
        this.cu0 = cu0; this.l0 = l0; this.gapDy = gapDy; this.rows = rows;
        this.nodeL = nodeL; this.nodeR = nodeR; this.line = line;
        this.ux0 = ux0; this.ux1 = ux1; this.rowFlags = rowFlags;
    }
}
