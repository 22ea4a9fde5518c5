/*
 * Holds one EYES record of eleven integer fields and lets callers read any of them by a name from
 * PresetFormat.EYE_FIELDS.
 */
package daldelin.dress.preset;

/** Геометрия глаза: {@code EYES}. См. {@link PresetFormat#EYE_FIELDS}. */
public final class EyeSpec {
    public final int x0, x1, lash, lid, iy, ix0, ix1, o0, o1, roomL, roomR;

    EyeSpec(int x0, int x1, int lash, int lid, int iy, int ix0, int ix1, int o0, int o1,
            int roomL, int roomR) {
        this.x0 = x0; this.x1 = x1; this.lash = lash; this.lid = lid; this.iy = iy;
        this.ix0 = ix0; this.ix1 = ix1; this.o0 = o0; this.o1 = o1;
        this.roomL = roomL; this.roomR = roomR;
    }

    /** Поле по имени. */
    public int field(String name) {
        // Names must match exactly, including case. Any other name reaches the exception, and a
        // null name throws NullPointerException from the string switch.
        switch (name) {
            case "x0": return x0; case "x1": return x1; case "lash": return lash;
            case "lid": return lid; case "iy": return iy; case "ix0": return ix0;
            case "ix1": return ix1; case "o0": return o0; case "o1": return o1;
            case "roomL": return roomL; case "roomR": return roomR;
        }
        throw new IllegalArgumentException("нет поля глаза " + name);
    }
}
