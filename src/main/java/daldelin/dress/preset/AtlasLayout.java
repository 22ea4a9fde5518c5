/*
 * Holds the parsed ATLS section as public final fields: atlas size, gutter settings, an alpha
 * threshold, a packed RGB lining colour, band bounds and per-tier rectangles in parallel arrays.
 * The three lining accessors unpack that colour's bytes.
 */
package daldelin.dress.preset;

/** Параметры атласной полосы: {@code ATLS}. */
public final class AtlasLayout {
    public final int width, height, gutter, gutterMode, alphaThreshold, lining, bandX0, bandX1,
            bandH, gapDy;
    /**
     * Parallel arrays with one entry per tier cell. The constructor keeps the references it is
     * given, so the caller and this object share the same arrays.
     */
    public final int[] tierX, tierY, tierW, tierH, tierV0;

    AtlasLayout(int width, int height, int gutter, int gutterMode, int alphaThreshold, int lining,
                int bandX0, int bandX1, int bandH, int gapDy, int[] tierX, int[] tierY, int[] tierW,
                int[] tierH, int[] tierV0) {
        this.width = width; this.height = height; this.gutter = gutter;
        this.gutterMode = gutterMode; this.alphaThreshold = alphaThreshold; this.lining = lining;
        this.bandX0 = bandX0; this.bandX1 = bandX1; this.bandH = bandH; this.gapDy = gapDy;
        this.tierX = tierX; this.tierY = tierY; this.tierW = tierW; this.tierH = tierH; this.tierV0 = tierV0;
    }

    /** Компоненты RGB цвета {@code lining}. */
    public int liningR() { return (lining >> 16) & 0xFF; }
    /**
     * Takes bits 8–15 of lining. For example, lining 0x336699 gives R 0x33, G 0x66 and B 0x99, and
     * any bits above bit 23 are ignored.
     */
    public int liningG() { return (lining >> 8) & 0xFF; }
    public int liningB() { return lining & 0xFF; }
}
