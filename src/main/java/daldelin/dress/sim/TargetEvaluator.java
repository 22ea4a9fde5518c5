/*
 * Computes per-frame target positions for cloth and hair nodes from posed body frames, writing
 * three doubles per node into a caller's array at index 3·node. The constructor caches the waist
 * nodes once. For each of them it keeps the horizontal rest direction, the rest radius, and the
 * radius of the pin-row node in the same sheet and column. cloth either runs the cage path or
 * places each node by its selected frame with shear, then blends seated nodes toward the legs and
 * pushes waist nodes out over raised thighs. hair pitches and yaws each node about height 24
 * through TrigCache, shifts it toward the neck and maps it through the upper torso. Scratch arrays
 * are instance fields, so concurrent calls on one instance overwrite each other's intermediates.
 */
package daldelin.dress.sim;

import daldelin.dress.core.math.Frame;
import daldelin.dress.pose.BodyFrames;
import daldelin.dress.pose.BodyKinematics;
import daldelin.dress.pose.PoseFlags;
import daldelin.dress.preset.PresetFormat;

public final class TargetEvaluator {

    /**
     * Local height of the hip row. Shear applies only to nodes above it, a thigh top counts for
     * the waist lever only above it, and the compat seat measures leg-local y from it.
     */
    static final double WAIST_HIP_Y = 12.0;
    /**
     * Height above the hip over which the lever weight w5 ramps from 0 to 1; for example, a thigh
     * corner at y = 13 gives w5 = 0.5.
     */
    static final double WAIST_LEVER_H = 2.0;
    /**
     * Minimum gap kept between the pin-row radius and the lever hit distance t.
     */
    static final double WAIST_R6_CLEAR = 0.3;
    
    static final double WAIST_SOFT = 3.0;

    
    /**
     * Corners of a 4×4 square at thigh-local y = 0, in cyclic order so that entries c and (c+1)&3
     * form the square's edges in leverBulge.
     */
    private static final double[] THIGH_TOP_X = {-2, 2, 2, -2};
    private static final double[] THIGH_TOP_Z = {-2, -2, 2, 2};

    private final TargetTables t;
    private final TrigCache cache;

    
    private final double[] thighPoint = new double[3];
    private final double[] shinPoint = new double[3];
    
    /**
     * Per-leg seat points for the current node, overwritten for every node.
     */
    private final double[] rightPoint = new double[3];
    private final double[] leftPoint = new double[3];

    
    
    /**
     * Parallel arrays indexed by waist slot k: the cloth node index, the unit horizontal rest
     * direction, the rest radius, and the radius of the pin-row node below it.
     */
    private final int[] waistNode;
    private final double[] waistUx;
    private final double[] waistUz;
    private final double[] waistR0;
    private final double[] waistR6;

    /**
     * Torso-local thigh-top corners, with 0..3 for the right leg and 4..7 for the left; thighTop
     * fills them and leverBulge reads them, so thighTop must run first.
     */
    private final double[] topX = new double[8];
    private final double[] topY = new double[8];
    private final double[] topZ = new double[8];
    private final double[] corner = new double[3];
    private final double[] bulgeDir = new double[3];

    
    private final Drape drape;
    
    /**
     * Sized 3·clothN and overwritten by every cage call.
     */
    private final double[] lastRigid;

    public TargetEvaluator(TargetTables tables) {
        if (tables == null) throw new IllegalArgumentException("TargetTables = null");
        this.t = tables;
        this.cache = tables.newTrigCache();
        this.drape = new Drape(tables);
        this.lastRigid = new double[3 * tables.clothN];

        // Counts first and fills second, so the waist arrays have exactly one entry per candidate.
        int cnt = 0;
        for (int i = 0; i < t.clothN; i++) if (waistCandidate(i)) cnt++;
        waistNode = new int[cnt];
        waistUx = new double[cnt];
        waistUz = new double[cnt];
        waistR0 = new double[cnt];
        waistR6 = new double[cnt];
        var rest = t.clothRl;
        cnt = 0;
        for (int i = 0; i < t.clothN; i++) {
            if (!waistCandidate(i)) continue;
            final int i3 = 3 * i;
            final double lx = rest[i3], lz = rest[i3 + 2];
            // waistCandidate rejects nodes within 1e-6 of the axis, so len is never near zero in
            // these divisions.
            final double len = Math.sqrt(lx * lx + lz * lz);
            // Node on the pin row in the same sheet and column, the row directly next to the waist
            // row.
            final int j3 = 3 * t.nid(t.clothSheet(i), t.pin, t.clothCol[i]);
            waistNode[cnt] = i;
            waistUx[cnt] = lx / len;
            waistUz[cnt] = lz / len;
            waistR0[cnt] = len;
            waistR6[cnt] = Math.sqrt(rest[j3] * rest[j3] + rest[j3 + 2] * rest[j3 + 2]);
            cnt++;
        }
    }

    /** Узел пояса: рама торса, не свободный, ряд над бедром (pin - 1), не на оси. */
    private boolean waistCandidate(int i) {
        if (t.frameSel[i] != ShearFrame.TORSO || t.clothFree[i] || t.clothRow[i] != t.pin - 1) return false;
        final double lx = t.clothRl[3 * i], lz = t.clothRl[3 * i + 2];
        return Math.sqrt(lx * lx + lz * lz) > 1e-6;
    }

    public TargetTables tables() {
        return t;
    }

    /** Штатный вход с формой сиденья по умолчанию, без compat. */
    public void cloth(BodyFrames f, double seatWeight, double[] out3n) {
        cloth(f, seatWeight, out3n, SeatShape.DEFAULTS, false);
    }

    /** Штатный вход со своим кэшем, без compat. */
    public void hair(BodyFrames f, double chestUpWeight, double[] out3n) {
        hair(f, chestUpWeight, out3n, cache, false);
    }

    
    /** При SimParams.CAGE и без compat — каркас через drape; иначе целевой расчёт. */
    public void cloth(BodyFrames f, double seatWeight, double[] out3n, SeatShape.Params shape, boolean compat) {
        // The cage path ignores shape and does no seat blend or waist bulge of its own.
        if (!compat && SimParams.CAGE) {
            clothCage(f, seatWeight, out3n);
            return;
        }
        var r = t.clothRl;
        var sel = t.frameSel;
        var row = t.clothRow;
        var col = t.clothCol;
        var sf = t.shearF;
        final int n = t.clothN;
        final int pin = t.pin;

        final double s = f.shearSin(), c = f.shearCos(), tan = f.shearTan;
        final Frame torso = f.torso, pelvis = f.pelvis;
        final Frame b0 = f.rowBlend[0], b1 = f.rowBlend[1], b2 = f.rowBlend[2];
        final Frame thighR = f.thighR, thighL = f.thighL, shinR = f.shinR, shinL = f.shinL;

        // In compat mode seating switches on only above weight 0.5 and then blends with a fixed
        // row ramp; otherwise any positive seatWeight enables it.
        final boolean sitCompat = compat && seatWeight > 0.5;
        final boolean seat = compat ? sitCompat : seatWeight > 0.0;

        for (int i = 0; i < n; i++) {
            final int i3 = 3 * i;
            final double lx = r[i3], ly = r[i3 + 1], lz = r[i3 + 2];
            final int sl = sel[i];
            // Any selector other than the four named ones falls through to the pelvis frame.
            final Frame frame = sl == ShearFrame.TORSO ? torso
                    : sl == ShearFrame.BLEND0 ? b0
                    : sl == ShearFrame.BLEND1 ? b1
                    : sl == ShearFrame.BLEND2 ? b2 : pelvis;

            double yR = ly;
            // shearF is 1 for the torso and 0 for the pelvis, so pelvis nodes never shear and
            // torso nodes take the full tangent.
            final double k = sf[sl] * tan;
            if (k != 0.0 && ly > WAIST_HIP_Y) {
                final double dy = BodyKinematics.shearDy(ly, BodyKinematics.shearS(k, s, c, lx, lz));
                yR = ly + dy;
            }

            frame.toWorld(lx, yR, lz, out3n, i3);

            if (!seat) continue;
            final int ri = row[i];
            // Rows with an index below pin are never pulled toward the legs.
            if (ri < pin) continue;
            final int ci = col[i];
            final double fw = t.frontW[ci];
            // The negated comparison also skips NaN front weights.
            if (!(fw > 0.0)) continue;
            final double lw = t.leftW[ci];
            if (!compat) {
                final double along = SeatShape.along(ly, shape.s0);
                final double kb = SeatShape.kneeBlend(along, shape.kneeBlend0, shape.kneeBlend1);
                // The legs are sampled 1.9 units to either side, at local y = -along, so the point
                // runs down the thigh.
                seatLeg(thighR, shinR, lx + 1.9, -along, lz, kb, shape, rightPoint);
                seatLeg(thighL, shinL, lx - 1.9, -along, lz, kb, shape, leftPoint);
                final double mix = seatWeight * SeatShape.frontWeight(fw, shape.fwSat);
                for (int j = 0; j < 3; j++) {
                    final double rg = rightPoint[j];
                    // leftW slides from the right point (0) to the left one (1); mix then moves
                    // the rigid position toward it. For example, cur = 10, lf = 14 and mix = 0.25
                    // give 11.
                    final double lf = rg + (leftPoint[j] - rg) * lw;
                    final double cur = out3n[i3 + j];
                    out3n[i3 + j] = cur + (lf - cur) * mix;
                }
                continue;
            }

            // h is 0 on the pin row and 1 three rows past it; the ramp passes it through
            // SeatShape.sat.
            final double h = (ri - pin) / 3.0;
            final double ramp = SeatShape.sat(h);
            final double mix = fw * ramp;
            if (!(mix > 0.0)) continue;
            // Leg-local height is the node's height relative to the hip row.
            final double hip = ly - WAIST_HIP_Y;
            thighR.toWorld(lx + 1.9, hip, lz, rightPoint, 0);
            thighL.toWorld(lx - 1.9, hip, lz, leftPoint, 0);
            for (int j = 0; j < 3; j++) {
                final double rg = rightPoint[j];
                final double lf = rg + (leftPoint[j] - rg) * lw;
                final double cur = out3n[i3 + j];
                out3n[i3 + j] = cur + (lf - cur) * mix;
            }
        }

        // Выпирание пояса от бёдер, ослабленное посадкой.
        if (!compat && (f.flags & PoseFlags.ANIM_ACTIVE) != 0 && waistNode.length > 0) {
            // The bulge needs active animation; when seated, hipFloorW is scaled by 1 -
            // sst(sat(seatWeight)).
            double w = f.hipFloorW * (seatWeight > 0.0 ? 1.0 - SeatShape.sst(SeatShape.sat(seatWeight)) : 1.0);
            if (w > 0.0) waistBulge(f, w, out3n);
        }
    }

    
    
    /**
     * Lays out the rigid pose, snapshots it into lastRigid before drape edits out3n in place, then
     * drapes with the default knee-overlap bounds.
     */
    private void clothCage(BodyFrames f, double seatWeight, double[] out3n) {
        clothRigid(f,out3n);
        System.arraycopy(out3n,0,lastRigid,0,lastRigid.length);
        drape.apply(f,seatWeight,out3n,SimParams.DEF_KNEE_OVERLAP_MIN,SimParams.DEF_KNEE_OVERLAP_MAX);
    }

    /** Жёсткая выкладка ткани по рамам торса, смеси и таза, без сиденья и пояса. */
    public void clothRigid(BodyFrames f, double[] out3n) {
        final var r = t.clothRl;
        final var sel = t.frameSel;
        final var sf = t.shearF;
        final int n = t.clothN;
        final double s = f.shearSin(), c = f.shearCos(), tan = f.shearTan;
        final Frame torso = f.torso, pelvis = f.pelvis;
        final Frame b0 = f.rowBlend[0], b1 = f.rowBlend[1], b2 = f.rowBlend[2];
        for (int i = 0; i < n; i++) {
            final int i3 = 3 * i;
            final double lx = r[i3], ly = r[i3 + 1], lz = r[i3 + 2];
            final int sl = sel[i];
            final Frame frame = sl == ShearFrame.TORSO ? torso
                    : sl == ShearFrame.BLEND0 ? b0
                    : sl == ShearFrame.BLEND1 ? b1
                    : sl == ShearFrame.BLEND2 ? b2 : pelvis;
            double yR = ly;
            final double k = sf[sl] * tan;
            if (k != 0.0 && ly > WAIST_HIP_Y) {
                yR = ly + BodyKinematics.shearDy(ly, BodyKinematics.shearS(k, s, c, lx, lz));
            }
            frame.toWorld(lx, yR, lz, out3n, i3);
        }
    }

    /** Драпировка, которой пользуется каркасный расчёт. */
    public Drape drape() {
        return drape;
    }

    /** Жёсткая выкладка последнего каркасного вызова. */
    public double[] lastRigid() {
        return lastRigid;
    }

    
    /**
     * For each waist node, takes the largest lever bulge over the legs whose top rises above the
     * hip, caps it at WAIST_BULGE_MAX, scales it by w, and pushes the node along its rest
     * direction turned into world space.
     */
    private void waistBulge(BodyFrames f, double w, double[] out3n) {
        final Frame torso = f.torso;
        final boolean right = thighTop(f.thighR, torso, 0);
        final boolean left = thighTop(f.thighL, torso, 4);
        // With no corner above the hip, every lever would return 0, so the loop is skipped.
        if (!right && !left) return;

        final int count = waistNode.length;
        for (int k = 0; k < count; k++) {
            final double ux = waistUx[k], uz = waistUz[k];
            final double r0 = waistR0[k], r6 = waistR6[k];
            double off = 0.0;
            if (right) off = leverBulge(0, ux, uz, r0, r6);
            if (left) off = Math.max(off, leverBulge(4, ux, uz, r0, r6));
            off = Math.min(SimParams.WAIST_BULGE_MAX, off) * w;
            if (!(off > 0.0)) continue;
            
            // rotate carries only the direction, without the torso translation.
            torso.rotate(ux, 0.0, uz, bulgeDir, 0);
            final int i3 = 3 * waistNode[k];
            out3n[i3] += bulgeDir[0] * off;
            out3n[i3 + 1] += bulgeDir[1] * off;
            out3n[i3 + 2] += bulgeDir[2] * off;
        }
    }

    
    
    /**
     * Maps the four thigh-top corners into torso-local space, stores them at off..off+3, and
     * reports whether any corner lies above the hip height.
     */
    private boolean thighTop(Frame thigh, Frame torso, int off) {
        boolean above = false;
        for (int c = 0; c < 4; c++) {
            thigh.toWorld(THIGH_TOP_X[c], 0.0, THIGH_TOP_Z[c], corner, 0);
            torso.toLocal(corner[0], corner[1], corner[2], corner, 0);
            topX[off + c] = corner[0];
            topY[off + c] = corner[1];
            topZ[off + c] = corner[2];
            if (corner[1] > WAIST_HIP_Y) above = true;
        }
        return above;
    }

    
    
    /**
     * In the torso-local xz plane, checks each corner's reach along the waist direction and each
     * edge's crossing with the ray from the axis along (ux, uz), and keeps the largest required
     * bulge.
     */
    private double leverBulge(int off, double ux, double uz, double r0, double r6) {
        double best = 0.0;
        for (int c = 0; c < 4; c++) {
            final int c0 = off + c, c1 = off + ((c + 1) & 3);
            final double cx = topX[c0], cz = topZ[c0];

            
            
            
            
            // side is the corner's distance off the ray line; three times it is subtracted, so
            // corners off to the side count for little.
            final double side = Math.abs(cx * uz - cz * ux);
            best = Math.max(best, lever(cx * ux + cz * uz - 3.0 * side, topY[c0], r0, r6));

            
            
            
            
            
            // Solves c + u·e = s·(ux, uz) by Cramer's rule: s is the distance along the ray, and u
            // is the position on the edge from c0 to c1.
            final double ex = topX[c1] - cx, ez = topZ[c1] - cz;
            final double det = ux * (-ez) - (-ex) * uz;
            if (Math.abs(det) < 1e-12) continue;          
            final double s = (cx * (-ez) - (-ex) * cz) / det;
            final double u = (ux * cz - uz * cx) / det;
            // The hit must lie on the segment and strictly in front of the axis.
            if (u < 0.0 || u > 1.0 || s <= 0.0) continue;  
            // The height at the hit is interpolated along the edge by u.
            best = Math.max(best, lever(s, topY[c0] + (topY[c1] - topY[c0]) * u, r0, r6));
        }
        return best;
    }

    
    
    /**
     * Finds the bulge off such that (1 - w5)·r6eff + w5·(r0 + off) = t + margin. With y = 13 (w5 =
     * 0.5), t = 5, r6 = 4 (r6eff = 5.3) and r0 = 4, off = 0.7 + 2·margin.
     */
    private static double lever(double t, double y, double r0, double r6) {
        if (!(t > 0.0 && y > WAIST_HIP_Y)) return 0.0;
        final double w5 = Math.min(1.0, (y - WAIST_HIP_Y) / WAIST_LEVER_H);
        final double r6eff = Math.max(r6, t + WAIST_R6_CLEAR);
        final double need = (t + SimParams.WAIST_BULGE_MARGIN - r6eff * (1.0 - w5)) / Math.max(w5, 1e-3);
        return Math.max(0.0, need - r0);
    }

    /**
     * @param compat выбор весов поворота: {@code false} — штатные t.wYaw, {@code true} — wYawCompat.
     */
    public void hair(BodyFrames f, double chestUpWeight, double[] out3n, TrigCache cc, boolean compat) {
        // A null cache falls back to the evaluator's own.
        final TrigCache hc = cc == null ? cache : cc;
        final var r = t.hairRl;
        final var dw = t.hairWDown;
        final var uw = t.hairWUp;
        final var yw = compat ? t.wYawCompat : t.wYaw;
        final var ys = compat ? t.slotYawCompat : t.slotYaw;
        final var sd = t.slotDown;
        final var su = t.slotUp;
        final var grp = t.hairGroup;
        final var anchor = t.hairAnchor;
        final int n = t.hairN;

        final int chestSlot = hc.chestSlot();                   
        final double theta = f.headTheta, psi = f.headPsi;       
        final double[] np = f.neckPrime;                          
        final Frame ut = f.upperTorso;
        final Frame head = f.head;
        // The sign of head pitch picks the down or up weights and slots for every non-anchor node.
        final boolean down = theta >= 0.0;                        

        // Must run before the loop, which reads only the sines and cosines looked up here by slot.
        hc.prepare(psi, theta, chestUpWeight);                    

        for (int i = 0; i < n; i++) {
            final int i3 = 3 * i;
            final double lx = r[i3], ly = r[i3 + 1], lz = r[i3 + 2];

            // Anchor nodes follow the head frame rigidly and skip the neck rotation.
            if (anchor[i]) {                                    
                head.toWorld(lx, ly, lz, out3n, i3);
                continue;
            }

            
            
            final double wy = yw[i];
            final double wp; final int sp;
            if (down) { wp = dw[i]; sp = sd[i]; }
            else if (grp[i] == PresetFormat.GROUP_CHEST) { wp = chestUpWeight; sp = chestSlot; }   
            else { wp = uw[i]; sp = su[i]; }

            // The larger of the yaw and pitch weights drives the neck shift below.
            final double wt = Math.max(wy, wp);                   
            final double cy = hc.cosYaw(ys[i]), sny = hc.sinYaw(ys[i]);
            final double cp = hc.cosPitch(sp), snp = hc.sinPitch(sp);

            
            final double dx = lx;
            // Pitch rotation about the x axis, pivoting at height 24.
            final double dy = cp * (ly - 24.0) - snp * lz;
            final double dz = snp * (ly - 24.0) + cp * lz;

            
            // Yaw rotation about the vertical axis.
            final double px = cy * dx + sny * dz;
            final double py = dy;
            final double pz = -sny * dx + cy * dz;

            
            final double x2 = px + wt * np[0];
            // The pivot moves from height 24 toward the neck point by wt: wt = 0 keeps 24, and wt
            // = 1 puts it at np[1].
            final double y2 = 24.0 + wt * (np[1] - 24.0) + py;
            final double z2 = pz + wt * np[2];

            ut.toWorld(x2, y2, z2, out3n, i3);                       
        }
    }

    
    /**
     * Maps a point into the thigh frame after lifting z, then, for a nonzero kb, blends it toward
     * the same local point in the shin frame; with kb == 0 the shin transform is skipped.
     */
    private void seatLeg(Frame thigh, Frame shin, double dx, double downY, double lz, double kb,
                         SeatShape.Params shape, double[] out) {
        final double lift = SeatShape.lift(dx, shape.liftFade0, shape.liftFade1);
        final double z = SeatShape.raiseZ(lz, shape.liftZ, lift);
        thigh.toWorld(dx, downY, z, thighPoint, 0);
        if (kb == 0.0) {
            out[0] = thighPoint[0];
            out[1] = thighPoint[1];
            out[2] = thighPoint[2];
            return;
        }
        shin.toWorld(dx, downY, z, shinPoint, 0);
        out[0] = thighPoint[0] + (shinPoint[0] - thighPoint[0]) * kb;
        out[1] = thighPoint[1] + (shinPoint[1] - thighPoint[1]) * kb;
        out[2] = thighPoint[2] + (shinPoint[2] - thighPoint[2]) * kb;
    }
}
