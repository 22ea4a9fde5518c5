/*
 * Holds the parsed HAIR section: per-node arrays indexed 0..n-1 carrying flag, group and rest
 * values, and link endpoint arrays la/lb with per-link kind and stiffness arrays. isAnchor tests
 * one flag bit per node.
 */
package daldelin.dress.preset;

/** Каркас волос: {@code HAIR}. */
public final class HairData {
    public final int n, anchors, links;
    public final byte[] flags, group, kind;
    public final float[] rl, kf, ks, aer, uu, wYaw, wDown, wUp, rn, lks, lkc, lcr;
    public final int[] la, lb;

    HairData(int n, byte[] flags, byte[] group, float[] rl, float[] kf, float[] ks, float[] aer,
             float[] uu, float[] wYaw, float[] wDown, float[] wUp, float[] rn, int anchors,
             int links, int[] la, int[] lb, float[] lks, float[] lkc, float[] lcr, byte[] kind) {
        this.n = n; this.flags = flags; this.group = group; this.rl = rl; this.kf = kf;
        this.ks = ks; this.aer = aer; this.uu = uu; this.wYaw = wYaw; this.wDown = wDown;
        this.wUp = wUp; this.rn = rn; this.anchors = anchors; this.links = links; this.la = la;
        this.lb = lb; this.lks = lks; this.lkc = lkc; this.lcr = lcr; this.kind = kind;
    }

    /**
     * Masks the node's flag byte with HAIR_ANCHOR (4). An index outside flags throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean isAnchor(int i) { return (flags[i] & PresetFormat.HAIR_ANCHOR) != 0; }
}
