/*
 * Holds the parsed HEAD section: format and variant codes, the source skin's size and hashes, grid
 * integers, eight float sliders, the preset name and provenance data. slider and grid give
 * string-keyed access to the sliders and to most grid integers. Both throw
 * IllegalArgumentException for an unknown key.
 */
package daldelin.dress.preset;

/** Секция {@code HEAD}: настройки, параметры пресета и отметка происхождения. */
public final class PresetHeader {
    // ---- сам файл ----
    public final int formatVersion;
    public final int variant;                  // PresetFormat.VARIANT_*
    public final int hatMode;                  // PresetFormat.HAT_*
    public final String bakerVersion;

    // ---- скин ----
    public final int skinW, skinH, su;
    public final boolean slim;
    /**
     * Both digests are 32-byte arrays, kept by reference as passed to the constructor.
     */
    public final byte[] skinSha256Full;        // 32 байта
    public final byte[] skinSha256Region;      // 32 байта

    // ---- сетка ----
    public final int tw, th;
    public final int unit;
    public final int torsoRows;
    public final int pin;
    public final int c, r, nr, kt;
    public final int sign;

    // ---- ползунки ----
    public final float flare, asym, folds, soft, gap;
    public final float hairSoft, hairDrape, wind;

    // ---- имя и происхождение ----
    public final String presetName;
    public final String[] provenanceKeys;      // PresetFormat.PROVENANCE_KEYS
    public final String[] provenanceMd5;

    /**
     * The parameter order differs from the field order: presetName comes before bakerVersion, and
     * the skin fields follow them. Call sites must follow this signature, not the declarations.
     */
    PresetHeader(int formatVersion, int variant, int hatMode, String presetName, String bakerVersion,
                 int skinW, int skinH, int su, boolean slim, byte[] skinSha256Full, byte[] skinSha256Region,
                 int tw, int th, int unit, int torsoRows, int pin, int c, int r, int nr, int kt, int sign,
                 float flare, float asym, float folds, float soft, float gap,
                 float hairSoft, float hairDrape, float wind,
                 String[] provenanceKeys, String[] provenanceMd5) {
        this.formatVersion = formatVersion; this.variant = variant; this.hatMode = hatMode;
        this.bakerVersion = bakerVersion; this.presetName = presetName;
        this.skinW = skinW; this.skinH = skinH; this.su = su; this.slim = slim;
        this.skinSha256Full = skinSha256Full; this.skinSha256Region = skinSha256Region;
        this.tw = tw; this.th = th; this.unit = unit; this.torsoRows = torsoRows; this.pin = pin;
        this.c = c; this.r = r; this.nr = nr; this.kt = kt; this.sign = sign;
        this.flare = flare; this.asym = asym; this.folds = folds; this.soft = soft; this.gap = gap;
        this.hairSoft = hairSoft; this.hairDrape = hairDrape; this.wind = wind;
        this.provenanceKeys = provenanceKeys; this.provenanceMd5 = provenanceMd5;
    }

    /** Значение ползунка по имени ({@link PresetFormat#SLIDER_KEYS}). */
    public float slider(String key) {
        // The keys match PresetFormat.SLIDER_KEYS one for one, so looking up every key from that
        // list never throws. A null key throws NullPointerException from the string switch.
        switch (key) {
            case "flare": return flare; case "asym": return asym; case "folds": return folds;
            case "soft": return soft; case "gap": return gap; case "hairSoft": return hairSoft;
            case "hairDrape": return hairDrape; case "wind": return wind;
        }
        throw new IllegalArgumentException("нет ползунка " + key);
    }

    /** Целочисленная настройка сетки по имени. */
    public int grid(String key) {
        // Covers nine grid integers. sign and the skin fields have no name here and must be read
        // as fields.
        switch (key) {
            case "tw": return tw; case "th": return th; case "unit": return unit;
            case "torsoRows": return torsoRows; case "pin": return pin;
            case "c": return c; case "r": return r; case "nr": return nr; case "kt": return kt;
        }
        throw new IllegalArgumentException("нет поля сетки " + key);
    }
}
