/*
 * Holds the parsed MAPS section: byte and short maps over a tw×th texel grid, plus the lock cell
 * size. tier reads one texel of the tier map as an unsigned value.
 */
package daldelin.dress.preset;

/** Карты текстуры ({@code tw}×{@code th}): {@code MAPS}. */
public final class TextureMaps {
    public final int tw, th, lockW, lockH;
    public final byte[] tiers, strands, leg;
    public final short[] ownerBase, n1Base, n2Base, ownerOver, n1Over, n2Over;

    TextureMaps(int tw, int th, int lockW, int lockH, byte[] tiers, byte[] strands, byte[] leg,
                short[] ownerBase, short[] n1Base, short[] n2Base,
                short[] ownerOver, short[] n1Over, short[] n2Over) {
        this.tw = tw; this.th = th; this.lockW = lockW; this.lockH = lockH;
        this.tiers = tiers; this.strands = strands; this.leg = leg;
        this.ownerBase = ownerBase; this.n1Base = n1Base; this.n2Base = n2Base;
        this.ownerOver = ownerOver; this.n1Over = n1Over; this.n2Over = n2Over;
    }

    /** Тир клетки {@code (x, y)} как беззнаковый байт. */
    public int tier(int x, int y) {
        // The index is y·tw + x in row-major order, masked to 0..255. Only the array itself checks
        // bounds, so x = tw with y = 0 reads texel (0, 1).
        return tiers[y * tw + x] & 0xFF;
    }
}
