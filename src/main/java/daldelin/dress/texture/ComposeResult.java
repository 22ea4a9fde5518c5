package daldelin.dress.texture;

import daldelin.dress.skin.SkinImage;

/** Результат сборки: тело, атлас, строки глаз и битсеты непрозрачности. */
public final class ComposeResult {

    /**
     * The arrays are kept as given, so later changes to them show in the result.
     */
    ComposeResult(SkinImage body, SkinImage atlas, int[][] eyeRows,
                  long[] opaqueBase, long[] opaqueOver, long[] opaqueRibbon) {
        this.body = body;
        this.atlas = atlas;
        this.eyeRows = eyeRows;
        this.opaqueBase = opaqueBase;
        this.opaqueOver = opaqueOver;
        this.opaqueRibbon = opaqueRibbon;
    }

    /** Собранный скин тела. */
    public final SkinImage body;
    /** Атлас ярусов и лент. */
    public final SkinImage atlas;
    /** Строки глаз для {@code EyePainter.paint}. */
    public final int[][] eyeRows;
    /** Битсет непрозрачных ячеек базового слоя: bit = ((tier*R)+row)*C+col. */
    public final long[] opaqueBase;
    /** То же для верхнего слоя. */
    public final long[] opaqueOver;
    /** Битсет непрозрачных отрезков лент. */
    public final long[] opaqueRibbon;

    @Override public String toString() {
        return "ComposeResult[body " + body + ", atlas " + atlas + ", глаз " + eyeRows.length + "]";
    }

    /** Установлен ли бит в битсете; вне диапазона — false. */
    public static boolean opaque(long[] bitset, int bit) {
        // A negative bit number or one past the array returns false instead of throwing.
        return bit >= 0 && (bit >>> 6) < bitset.length
                && ((bitset[bit >>> 6] >>> (bit & 63)) & 1L) == 1L;
    }
}
