package daldelin.dress.pose;

/** Параметры геометрии груди для {@link BodyKinematics}. */
public final class BreastState {
    /** Гейт расчёта кадров груди. */
    public boolean active;
    /** Включает bounce-смещения и поворот. */
    public boolean physics;
    /** Uniboob-флаг. */
    public boolean armorCovered;
    /**
     * When false, the bounce rotation pivots 2 units to the side instead of on the frame axis.
     */
    public boolean uniboob;

    /** Хранится, в геометрию не входит. */
    public float bust;
    /** Разведение (×100, клэмп 10). */
    public float cleavage;
    /** Смещения по X/Y/Z. */
    public float xOff, yOff, zOff;
    /** Размеры левой/правой. */
    public float sizeL, sizeR;
    /** Bounce по Y. */
    public float bounceYL, bounceYR;
    /** Bounce-поворот в градусах. */
    public float bounceRotL, bounceRotR;

    /** Копирует все поля из {@code src}. */
    public void copyFrom(BreastState src) {
        // Copies every field, bust included. A null src throws before anything is written.
        active = src.active;
        physics = src.physics;
        uniboob = src.uniboob;
        armorCovered = src.armorCovered;
        bust = src.bust;
        cleavage = src.cleavage;
        xOff = src.xOff;
        yOff = src.yOff;
        zOff = src.zOff;
        sizeL = src.sizeL;
        sizeR = src.sizeR;
        bounceYL = src.bounceYL;
        bounceYR = src.bounceYR;
        bounceRotL = src.bounceRotL;
        bounceRotR = src.bounceRotR;
    }
}
