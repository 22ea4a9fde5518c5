/*
 * Collects the constants of the preset file layout: header and table sizes, section tags, flag
 * bits, group and link kinds, and tier cells. It also holds name tables indexed by those constants
 * and a few small helpers. Section tags pack four characters with the first in the lowest byte,
 * and tagName turns them back into text for messages. rowTorsoF derives a per-row torso share from
 * pin with a smoothstep falloff.
 */
package daldelin.dress.preset;

/**
 * Формат файла пресета и константы, общие для загрузчика и инструментов.
 */
public final class PresetFormat {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private PresetFormat() {}

    // ---- заголовок -----------------------------------------------------------

    public static final int MAGIC = 0x52504456;      // "VDPR" на диске
    public static final int FORMAT = 1;
    /**
     * The header and each section-table entry are both twelve bytes wide.
     */
    public static final int HEADER_BYTES = 12;
    public static final int TABLE_ENTRY_BYTES = 12;
    public static final int MAX_SECTIONS = 64;

    // ---- теги секций --------------------------------------------------------

    public static final int TAG_HEAD = 0x44414548;
    /**
     * Each tag keeps its first character in the lowest byte, which is the order tagName reads them
     * back.
     */
    public static final int TAG_MAPS = 0x5350414D;
    public static final int TAG_CLTH = 0x48544C43;
    public static final int TAG_HAIR = 0x52494148;
    public static final int TAG_RIBN = 0x4E424952;
    public static final int TAG_EYES = 0x53455945;
    public static final int TAG_RTCH = 0x48435452;
    public static final int TAG_ATLS = 0x534C5441;
    public static final int TAG_CNTR = 0x52544E43;

    /**
     * One tag per section object held by Preset, nine in all.
     */
    public static final int[] REQUIRED = {
        TAG_HEAD, TAG_MAPS, TAG_CLTH, TAG_HAIR, TAG_RIBN,
        TAG_EYES, TAG_RTCH, TAG_ATLS, TAG_CNTR,
    };

    // ---- HEAD ----------------------------------------------------------------

    public static final int VARIANT_A = 1;
    public static final int VARIANT_B = 2;

    /**
     * Values for PresetHeader.hatMode.
     */
    public static final int HAT_PAGE = 0;
    public static final int HAT_VANILLA = 1;

    // ---- CLTH ----------------------------------------------------------------

    public static final int CLOTH_ALIVE = 1;
    /**
     * Powers of two, so these values can be combined as bits in one flag byte.
     */
    public static final int CLOTH_FREE = 2;

    // ---- HAIR ----------------------------------------------------------------

    public static final int HAIR_FREE = 1;
    /**
     * Distinct bits of HairData.flags. isAnchor tests HAIR_ANCHOR by masking.
     */
    public static final int HAIR_HEADFULL = 2;
    /** Закреплённая точка. */
    public static final int HAIR_ANCHOR = 4;
    public static final int HAIR_PROJECT = 8;

    /**
     * Each GROUP_* value indexes GROUP_NAMES, so the two must stay in the same order.
     */
    public static final int GROUP_BAND = 0;
    public static final int GROUP_BASE = 1;
    public static final int GROUP_OVER = 2;
    public static final int GROUP_HF_BACK = 3;
    public static final int GROUP_CHEST = 4;
    public static final int GROUP_ANCHOR = 5;

    /**
     * Each KIND_* value indexes both KIND_SIGNATURE and KIND_NAMES. A new kind needs an entry in
     * both arrays and a larger KIND_COUNT.
     */
    public static final int KIND_ROW = 0;
    public static final int KIND_VERT = 1;
    public static final int KIND_DIAG = 2;
    public static final int KIND_SKIP2 = 3;
    public static final int KIND_SKIP4 = 4;
    public static final int KIND_SEAM_CROSS = 5;
    public static final int KIND_PARENT_VERT = 6;
    public static final int KIND_PARENT_DIAG = 7;
    public static final int KIND_TETHER = 8;
    /** Число видов связей. */
    public static final int KIND_COUNT = 9;

    /** Сигнатура вида связи, по индексу {@code KIND_*}. */
    public static final float[][] KIND_SIGNATURE = {
        {1.00f, 0.50f}, // KIND_ROW
        {1.00f, 0.90f}, // KIND_VERT
        {0.80f, 0.50f}, // KIND_DIAG
        {0.90f, 0.70f}, // KIND_SKIP2
        {0.60f, 0.50f}, // KIND_SKIP4
        {0.50f, 0.30f}, // KIND_SEAM_CROSS
        {1.00f, 0.70f}, // KIND_PARENT_VERT
        {0.60f, 0.20f}, // KIND_PARENT_DIAG
        {1.00f, 1.00f}, // KIND_TETHER
    };

    /**
     * Same order as the KIND_* values, so KIND_NAMES[KIND_TETHER] is "tether".
     */
    public static final String[] KIND_NAMES = {
        "row", "vert", "diag", "skip2", "skip4",
        "seamCross", "parentVert", "parentDiag", "tether",
    };
    /**
     * Six entries for GROUP_* values 0..5; for example, GROUP_NAMES[GROUP_ANCHOR] is "anchor".
     */
    public static final String[] GROUP_NAMES = {"band", "base", "over", "hfBack", "chest", "anchor"};

    // ---- MAPS: режим слоя ----------------------------------------------------

    public static final int SRC_BASE = 1;
    public static final int SRC_OVER = 2;
    public static final int ROW_EXT = 1;
    public static final int ROW_SHARED = 2;
    /**
     * The ROW_* values are single bits stored in RibbonData.rowFlags.
     */
    public static final int ROW_HALF_TEXEL_V = 4;
    public static final int TIER_HAIR = 3;
    /**
     * TextureMaps.tier reads the byte unsigned, so 0xFF comes back as 255 and can be compared with
     * TIER_NONE directly.
     */
    public static final int TIER_NONE = 0xFF;

    // ---- ATLS ----------------------------------------------------------------

    public static final int GUTTER_TRANSPARENT = 0;
    /**
     * Values for AtlasLayout.gutterMode.
     */
    public static final int GUTTER_EXTRUDE = 1;

    // ---- атлас: клетки тиров -------------------------------------------------

    public static final int CELL_T0_BASE = 0;
    /**
     * Even values are base cells and odd values are over cells, and the tier is value/2. For
     * example, CELL_T1_OVER = 3 is tier 1, over.
     */
    public static final int CELL_T0_OVER = 1;
    public static final int CELL_T1_BASE = 2;
    public static final int CELL_T1_OVER = 3;
    public static final int CELL_T2_BASE = 4;
    public static final int CELL_T2_OVER = 5;

    /** Подписи клеток тиров, по индексу {@code CELL_*}. */
    public static final String[] TIER_NAMES = {
        "T0.base", "T0.over", "T1.base", "T1.over", "T2.base", "T2.over",
    };

    // ---- PROV ----------------------------------------------------------------

    public static final String[] PROVENANCE_KEYS = {
        "dress_preview.src.html", "cut.py", "tiers_mask.png",
        "skin_under_hand.png", "tiers.json", "tiers_mask_over.png",
    };

    /**
     * A subset of PROVENANCE_KEYS, tested by optionalInput.
     */
    public static final String[] OPTIONAL_INPUTS = {"tiers_mask_over.png"};

    // ---- HEAD: ползунки ------------------------------------------------------

    public static final String[] SLIDER_KEYS = {
        "flare", "asym", "folds", "soft", "gap", "hairSoft", "hairDrape", "wind",
    };

    // ---- EYES: порядок полей записи ------------------------------------------

    public static final String[] EYE_FIELDS = {
        "x0", "x1", "lash", "lid", "iy", "ix0", "ix1", "o0", "o1", "roomL", "roomR",
    };

    /** 4 байта тега символами для диагностики. */
    public static String tagName(int tag) {
        // Emits the lowest byte first, each byte becoming one char in 0..255. For example,
        // 0x44434241 gives "ABCD".
        return "" + (char) (tag & 0xFF) + (char) ((tag >>> 8) & 0xFF)
                + (char) ((tag >>> 16) & 0xFF) + (char) ((tag >>> 24) & 0xFF);
    }

    /**
     * Доля торса для строки {@code r}: 1 выше {@code pin}, от {@code pin} — плавный спуск
     * с 0.5 до 0 за три строки.
     */
    public static float rowTorsoF(int r, int pin) {
        // Rows above pin get the whole share. At r = pin the result drops straight to 0.5.
        if (r < pin) return 1f;
        // j is the distance past pin measured in three-row steps and clamped at 1, so every row
        // from pin+3 onward gives 0.
        double j = Math.min(1.0, (r - pin) / 3.0);
        // Smoothstep from 0 to 1. For example, r = pin+1 gives j = 1/3, s = 7/27 ≈ 0.259 and a
        // result of ≈ 0.370.
        double s = j * j * (3 - 2 * j);
        return (float) (0.5 * (1 - s));
    }

    /** Входной файл из {@link #OPTIONAL_INPUTS}? */
    public static boolean optionalInput(String key) {
        // A linear scan with equals. A null key returns false because no entry equals null.
        for (String k : OPTIONAL_INPUTS) if (k.equals(key)) return true;
        return false;
    }
}
