package daldelin.dress.mesh;

import daldelin.dress.pose.BreastState;
import daldelin.dress.pose.PartId;
import daldelin.dress.pose.PoseFrame;

/**
 * Maps a render pass and the user's toggles onto the EmitParams flags that
 * MeshEmitter.emit reads, and builds the pose key used by the GUI cache.
 */
public final class EmitPolicy {
    /**
     * Standard 64-bit FNV-1a offset basis and prime. Changing either one changes every key, so no
     * cached GUI entry would match again.
     */
    private static final long FNV_OFFSET = 0xCBF29CE484222325L;
    private static final long FNV_PRIME = 0x100000001B3L;

    private EmitPolicy() {}

    /** Leg displacement is switched off; configure always clears the flag. */
    public static final boolean LEG_DISPLACE_ON = false;

    /** Distance window for leg displacement, in blocks. */
    public static final double LEG_DISPLACE_BLOCKS = 16.0;

    /** Fills the passed EmitParams in place. hideHair only applies in
     *  FIRST_PERSON; debugNoCull turns back faces off in every pass. */
    public static void configure(EmitParams p, PassKind pass, double distance,
            boolean copiesOn, boolean backOn, boolean hideHairFirstPerson, boolean debugNoCull) {
        // Only these ray passes get rayBias, and only they can get the hair copy.
        boolean rayPass = pass == PassKind.MAIN
                || pass == PassKind.FIRST_PERSON || pass == PassKind.PORTAL_NESTED;
        p.pass = pass;
        p.distanceBlocks = distance;
        p.rayBias = rayPass;
        // The copies line below reads p.hideHair, so this assignment must stay before it.
        p.hideHair = pass == PassKind.FIRST_PERSON && hideHairFirstPerson;
        // The hair shell copy only on ray passes, and never when the hair is hidden.
        p.copies = rayPass && !p.hideHair && copiesOn;
        // Back faces: never in the shadow pass, always in GUI, otherwise per
        // backOn; debugNoCull disables them everywhere.
        p.backside = !debugNoCull && pass != PassKind.SHADOW
                && (pass == PassKind.GUI || backOn);
        p.legDisplace = false;
    }

    /** FNV-1a hash of the pose inputs that shape the GUI geometry (format not
     *  part of the contract — only equality matters): root frame, unit, the
     *  key parts' pivot/angle/scale, the key bends, flags, vehicle and breast. */
    public static long guiPoseKey(PoseFrame p) {
        long h = FNV_OFFSET;
        // doubleToLongBits folds every NaN into one pattern, so NaN inputs still hash equal. 0.0
        // and -0.0 differ, so a sign flip on zero gives a new key.
        for (int i = 0; i < 9; i++) h = fnvLong(h, Double.doubleToLongBits(p.rootR[i]));
        for (int i = 0; i < 3; i++) h = fnvLong(h, Double.doubleToLongBits(p.rootT[i]));
        h = fnvLong(h, Double.doubleToLongBits(p.unit));
        // Only the key parts and bends, not the whole arrays.
        for (int part : KEY_PARTS) {
            // Each part owns three consecutive floats in pivot, angle and scale. Part 6 reads
            // 18..20, so those arrays need at least 21 entries.
            int o = 3 * part;
            for (int c = 0; c < 3; c++) h = fnvInt(h, Float.floatToIntBits(p.pivot[o + c]));
            for (int c = 0; c < 3; c++) h = fnvInt(h, Float.floatToIntBits(p.angle[o + c]));
            for (int c = 0; c < 3; c++) h = fnvInt(h, Float.floatToIntBits(p.scale[o + c]));
        }
        for (int bend : KEY_BENDS) {
            // Two floats per bend. Bend 5 reads indices 10 and 11.
            h = fnvInt(h, Float.floatToIntBits(p.bend[2 * bend]));
            h = fnvInt(h, Float.floatToIntBits(p.bend[2 * bend + 1]));
        }
        h = fnvInt(h, p.flags);
        // Ordinals are never negative, so -1 for no vehicle cannot collide with a real vehicle.
        h = fnvInt(h, p.vehicle == null ? -1 : p.vehicle.ordinal());
        // p.breast is dereferenced unconditionally and must not be null.
        BreastState b = p.breast;
        h = fnvByte(h, b.active ? 1 : 0);
        h = fnvInt(h, Float.floatToIntBits(b.bust));
        h = fnvInt(h, Float.floatToIntBits(b.sizeL));
        h = fnvInt(h, Float.floatToIntBits(b.sizeR));
        h = fnvInt(h, Float.floatToIntBits(b.xOff));
        h = fnvInt(h, Float.floatToIntBits(b.yOff));
        h = fnvInt(h, Float.floatToIntBits(b.zOff));
        h = fnvInt(h, Float.floatToIntBits(b.cleavage));
        h = fnvByte(h, b.uniboob ? 1 : 0);
        return h;
    }

    // Part and bend indices that enter the GUI key.
    private static final int[] KEY_PARTS = {PartId.BODY, PartId.HEAD, PartId.HAT, PartId.RIGHT_LEG, PartId.LEFT_LEG};
    private static final int[] KEY_BENDS = {0, 1, 4, 5};

    private static long fnvLong(long h, long bits) {
        // Bytes go in low to high. Keys only have to agree within this class, and the order is
        // fixed here.
        for (int i = 0; i < 8; i++) h = fnvByte(h, (int) (bits >>> (8 * i)) & 0xFF);
        return h;
    }

    private static long fnvInt(long h, int bits) {
        for (int i = 0; i < 4; i++) h = fnvByte(h, (bits >>> (8 * i)) & 0xFF);
        return h;
    }

    private static long fnvByte(long h, int b) {
        // The mask keeps a single byte even if a wider value is passed. The product wraps mod
        // 2^64, as FNV-1a expects.
        return (h ^ (b & 0xFFL)) * FNV_PRIME;
    }
}
