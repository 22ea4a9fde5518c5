/*
 * Turns one pose sample (per-part angles, scales and pivots, bend axis/angle pairs, and a root
 * rotation and translation) into world-space frames for every moving body part, writing them into
 * a caller-owned BodyFrames. The build method is the only entry point: it sets up the body-bend
 * rotation, builds torso, pelvis and three blended rows, then legs, upper torso, head, neck point,
 * arms and breast. Child frames are derived from frames built earlier in the same call, so the
 * step order matters. All scratch matrices and vectors are instance fields reused by every call,
 * so one instance serves one build at a time.
 */
package daldelin.dress.pose;

import daldelin.dress.core.DressLog;
import daldelin.dress.core.math.Frame;
import daldelin.dress.core.math.Rot;

/**
 * Геометрия подвижных частей: {@link PoseFrame} → {@link BodyFrames} в координатах сим-мира.
 *
 * <p>{@link #build} заполняет переиспользуемые {@link BodyFrames} без аллокаций.
 */
public final class BodyKinematics {
    /** Клэмп величины сдвига {@link #shearS}. */
    public static final double SHEAR_CLAMP = 5.0;
    /** Порог «изгиба нет» для корпуса и ног. */
    public static final double BEND_EPS = 1e-4;
    /** Порог «изгиба нет» для body-bend. */
    public static final double BODY_BEND_EPS = 1e-6;
    /** Относительный порог «масштаб изотропен». */
    public static final double ISO_EPS = 1e-6;
    /** Невязка разложения, выше которой изгиб считается приближением. */
    public static final double ANISO_WARN = 0.02;
    /** Подъём торса над бёдрами, до которого таз тянется к торсу полностью. */
    public static final double HIP_FLOOR_FULL = 1.5;
    /** Подъём торса над бёдрами, с которого таз к торсу не тянется. */
    public static final double HIP_FLOOR_OFF = 2.5;
    /** Наклон бёдер вперёд, с которого подтягивание таза ослабляется. */
    public static final double HIP_FLOOR_FWD = 0.6;
    /** Ширина рампы ослабления после {@link #HIP_FLOOR_FWD}. */
    public static final double HIP_FLOOR_FWD_RAMP = 0.3;

    /** Веса смешения таз → торс для трёх кадров {@code rowBlend}. */
    private final double rowF0, rowF1, rowF2;

    /**
     * mBody holds the body-bend rotation set at the start of build and is read by part and breast
     * only while bodyBend is true, otherwise it keeps the previous value; mPart is the per-part
     * rotation scratch.
     */
    private final double[] mBody = new double[9], mPart = new double[9];
    /**
     * Scratch reused across steps: mBend holds the blend rotation in the row loop and the bend
     * rotation in bendChild, mTot holds the bent rotation in part and the scaled matrix in
     * bendChild, mAux holds the head product and the decomposed rotation.
     */
    private final double[] mTot = new double[9], mBend = new double[9], mAux = new double[9];
    /** Поворот кадра груди. */
    private final double[] mBreast = new double[9];
    /**
     * Per-build points for the pelvis, the torso top and the blended row origin, plus the blended
     * scale.
     */
    private final double[] pHip = new double[3], pTorso = new double[3], pBlend = new double[3], sBlend = new double[3];
    /** Текущая точка кадра груди. */
    private final double[] tBreast = new double[3];
    /**
     * work holds the world bend point in bendChild, work2 the world neck point, and scale3
     * receives the scale from the polar decomposition.
     */
    private final double[] work = new double[3], work2 = new double[3], scale3 = new double[3];
    /**
     * Quaternions stored as x, y, z, w: quat is the full torso rotation and quatF the fraction
     * taken for each row.
     */
    private final double[] quat = new double[4], quatF = new double[4];

    /**
     * @param rowTorsoF массив весов смешения
     * @param pin       индекс первого из трёх весов: вес {@code k} = {@code rowTorsoF[pin+k]}
     */
    public BodyKinematics(float[] rowTorsoF, int pin) {
        if (rowTorsoF == null) {
            throw new IllegalArgumentException("rowTorsoF = null");
        }
        // Three weights are read from pin, so pin + 2 must be a valid index; for an array of
        // length 3 only pin 0 passes.
        if (pin < 0 || pin + 2 >= rowTorsoF.length) {
            throw new IllegalArgumentException("pin " + pin + " вне rowTorsoF[" + rowTorsoF.length + "]");
        }
        // The weights are copied into final fields once, so later writes to the array have no
        // effect.
        this.rowF0 = rowTorsoF[pin];
        this.rowF1 = rowTorsoF[pin + 1];
        this.rowF2 = rowTorsoF[pin + 2];
    }

    // ---------------- сдвиг торса ----------------

    /** Величина сдвига {@code k·(sinA·lx − cosA·lz)}, клэмп ±{@link #SHEAR_CLAMP}. */
    public static double shearS(double k, double sinA, double cosA, double lx, double lz) {
        // Example: k = 1, sinA = 1, cosA = 0, lx = 7, lz = 0 gives s = 7, clamped to 5.
        double s = k * (sinA * lx - cosA * lz);
        return s > SHEAR_CLAMP ? SHEAR_CLAMP : (s < -SHEAR_CLAMP ? -SHEAR_CLAMP : s);
    }

    /** Сдвиг по y: 0 при y ≤ 12, {@code s} при y ≥ 18, линейно между ними. */
    public static double shearDy(double y, double s) {
        if (y <= 12.0) {
            return 0.0;
        }
        if (y >= 18.0) {
            return s;
        }
        // Example: y = 15 and s = 3 gives (3 / 6) · 3 = 1.5.
        return ((y - 12.0) / 6.0) * s;
    }

    /** Обратное к {@code y1 = y + shearDy(y, s)}: по {@code y1} возвращает {@code y}. */
    public static double invShearY(double y1, double s) {
        // Points at or below 12 never move. In the ramp y1 = y·(1 + s/6) − 2s, solved here for y;
        // a result of 18 or more means the point was on the plateau, where y = y1 − s. Example: s
        // = 6 and y1 = 20 give y = 32 / 2 = 16.
        if (s == 0.0 || y1 <= 12.0) {
            return y1;
        }
        double y = (y1 + 2.0 * s) / (1.0 + s / 6.0);
        return y >= 18.0 ? y1 - s : y;
    }

    /** Строит все кадры тела для позы {@code p} в {@code out}. */
    public void build(PoseFrame p, BodyFrames out) {
        // Flags, vehicle and the breast gate are copied for later consumers, and the breast gate
        // also decides whether breast frames are rebuilt below.
        out.flags = p.flags;
        out.vehicle = p.vehicle;
        out.breastActive = p.breast.active;

        // --- body-bend (голова, руки, грудь) ---
        final double aBody = p.bend[2];
        final double bBody = p.bend[3];
        // bend[2] is the direction of a horizontal axis (cos a, 0, −sin a) and bend[3] the angle;
        // below 1e-6 the body-bend is skipped entirely.
        final boolean bodyBend = Math.abs(bBody) >= BODY_BEND_EPS;
        if (bodyBend) {
            Rot.axisAngle(Math.cos(aBody), 0.0, -Math.sin(aBody), bBody, mBody);
        }

        // --- торс и таз ---
        final double[] rootR = p.rootR;
        final double[] rootT = p.rootT;

        // Torso frame without body-bend; its origin is the pivot plus the rotated, scaled offset
        // (0, 24, 0).
        part(p, PartId.BODY, 0.0, 24.0, 0.0, false, bodyBend, out.torso);
        // The pelvis x and z are the midpoints of the pivot triples at 15 and 18; y comes from
        // pelvisY, which also writes out.hipFloorW.
        pHip[0] = (p.pivot[15] + p.pivot[18]) / 2.0f;
        pHip[1] = pelvisY(p, out);
        pHip[2] = (p.pivot[17] + p.pivot[20]) / 2.0f;
        // The pelvis uses only the root rotation with unit scale, and its origin is 12 units above
        // the computed hip height.
        rootRd(rootR, out.pelvis.r);
        out.pelvis.s[0] = out.pelvis.s[1] = out.pelvis.s[2] = 1.0;
        toSim(rootR, rootT, pHip[0], pHip[1] + 12.0, pHip[2], out.pelvis.o);

        // --- rowBlend: f=0 — таз без поворота и масштаба, f=1 — торс ---
        final int torsoBase = 0;
        Rot.zyx(p.angle[torsoBase + 2], p.angle[torsoBase + 1], p.angle[torsoBase], mPart);
        final double sbx = p.scale[torsoBase], sby = p.scale[torsoBase + 1], sbz = p.scale[torsoBase + 2];
        // pTorso is 12 scaled units along the torso rotation's local Y axis from the torso pivot
        // (column 1 of mPart).
        pTorso[0] = p.pivot[torsoBase]     + mPart[1] * (sby * 12.0);
        pTorso[1] = p.pivot[torsoBase + 1] + mPart[4] * (sby * 12.0);
        pTorso[2] = p.pivot[torsoBase + 2] + mPart[7] * (sby * 12.0);

        // доля f поворота торса через кватернион; при вырожденной оси — единичный поворот
        Rot.toQuat(mPart, quat);
        // sinHalf is the length of the vector part, sin(ω/2); clamping w to 1 keeps acos defined
        // under rounding.
        final double sinHalf = Math.sqrt(quat[0] * quat[0] + quat[1] * quat[1] + quat[2] * quat[2]);
        final double omegaHalf = Math.acos(quat[3] > 1.0 ? 1.0 : quat[3]);
        for (int k = 0; k < 3; k++) {
            final double f = k == 0 ? rowF0 : (k == 1 ? rowF1 : rowF2);
            // A near-zero vector part uses the identity for every weight, so no division by
            // sinHalf happens.
            if (sinHalf < 1.0e-9) {
                quatF[0] = quatF[1] = quatF[2] = 0.0; quatF[3] = 1.0;
            } else {
                // Fractional rotation from identity, q^f = (v / sin(ω/2) · sin(f·ω/2),
                // cos(f·ω/2)); for example f = 0.5 turns a 90° torso rotation into 45°.
                final double w = Math.sin(f * omegaHalf) / sinHalf;
                quatF[0] = quat[0] * w; quatF[1] = quat[1] * w; quatF[2] = quat[2] * w;
                quatF[3] = Math.cos(f * omegaHalf);
            }
            Rot.fromQuat(quatF, mBend);
            // Scale and point are interpolated linearly with the same weight; for example sby =
            // 1.2 and f = 0.5 give 1.1.
            sBlend[0] = 1.0 + (sbx - 1.0) * f;
            sBlend[1] = 1.0 + (sby - 1.0) * f;
            sBlend[2] = 1.0 + (sbz - 1.0) * f;
            pBlend[0] = pHip[0] + (pTorso[0] - pHip[0]) * f;
            pBlend[1] = pHip[1] + (pTorso[1] - pHip[1]) * f;
            pBlend[2] = pHip[2] + (pTorso[2] - pHip[2]) * f;
            // The row origin sits 12 blended-scale units along the blended rotation's Y axis from
            // the blended point, which matches the pelvis at f = 0 and the torso top at f = 1.
            final double liftY = sBlend[1] * 12.0;
            final double ox = pBlend[0] + mBend[1] * liftY;
            final double oy = pBlend[1] + mBend[4] * liftY;
            final double oz = pBlend[2] + mBend[7] * liftY;
            final Frame rb = out.rowBlend[k];
            mulRootD(rootR, mBend, rb.r);
            rb.s[0] = sBlend[0];
            rb.s[1] = sBlend[1];
            rb.s[2] = sBlend[2];
            toSim(rootR, rootT, ox, oy, oz, rb.o);
        }

        // --- сдвиг торса ---
        final double aTs = p.bend[0];
        final double bTs = p.bend[1];
        out.shearAxis = aTs;
        // tan(b/2) с клэмпом ±1; |b| < ε → 0
        if (Math.abs(bTs) < BEND_EPS) {
            out.shearTan = 0.0;
        } else {
            // Example: bTs = π/3 gives tan(π/6) ≈ 0.577. For bends between π/2 and π the tangent
            // passes ±1 and is clamped, logging one warning under the key.
            final double t = Math.tan(bTs / 2.0);
            if (t > 1.0) {
                out.shearTan = 1.0;
                DressLog.warnOnce("pose.shear.clamp", "изгиб торса больше π/2: сдвиг kosmx клэмпится ±1", null);
            } else if (t < -1.0) {
                out.shearTan = -1.0;
                DressLog.warnOnce("pose.shear.clamp", "изгиб торса больше π/2: сдвиг kosmx клэмпится ±1", null);
            } else {
                out.shearTan = t;
            }
        }

        // --- ноги ---
        part(p, PartId.RIGHT_LEG, 0.0, 0.0, 0.0, false, bodyBend, out.thighR);
        final double aRl = p.bend[8], bRl = p.bend[9];
        bendChild(out.thighR, 0.0, -6.0, 0.0, Math.cos(aRl), 0.0, -Math.sin(aRl), bRl, out.shinR);
        // Only the magnitude of the leg bend angle is stored.
        out.legBendR = Math.abs(bRl);

        part(p, PartId.LEFT_LEG, 0.0, 0.0, 0.0, false, bodyBend, out.thighL);
        final double aLl = p.bend[10], bLl = p.bend[11];
        bendChild(out.thighL, 0.0, -6.0, 0.0, Math.cos(aLl), 0.0, -Math.sin(aLl), bLl, out.shinL);
        out.legBendL = Math.abs(bLl);

        // --- верхний торс: изгиб в точке (0,18,0) ---
        bendChild(out.torso, 0.0, 18.0, 0.0, Math.cos(aTs), 0.0, Math.sin(aTs), bTs, out.upperTorso);

        // --- голова: углы относительно верхнего торса ---
        part(p, PartId.HAT, 0.0, 24.0, 0.0, true, bodyBend, out.head);
        final double[] ur = out.upperTorso.r;
        final double[] hr = out.head.r;
        final double[] prod = mAux;
        // prod = urᵀ · hr, the head rotation expressed in upper-torso axes; with no relative
        // rotation it is the identity and both angles below are 0.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                prod[3 * i + j] = ur[i] * hr[j] + ur[3 + i] * hr[3 + j] + ur[6 + i] * hr[6 + j];
            }
        }
        out.headTheta = Math.atan2(-prod[5], prod[4]);
        out.headPsi = Math.atan2(-prod[6], prod[0]);

        // --- neckPrime: точка шеи в локальных координатах верхнего торса ---
        out.head.toWorld(0.0, 24.0, 0.0, work2, 0);
        out.upperTorso.toLocal(work2[0], work2[1], work2[2], out.neckPrime, 0);

        // --- руки (с body-bend) ---
        part(p, PartId.RIGHT_ARM, 0.0, 0.0, 0.0, true, bodyBend, out.armR);
        part(p, PartId.LEFT_ARM, 0.0, 0.0, 0.0, true, bodyBend, out.armL);

        // --- грудь ---
        if (out.breastActive) {
            breast(p, bodyBend, out);
        }
    }

    // ---------------- таз ----------------

    /** Высота таза; побочно пишет {@code out.hipFloorW}. */
    private static double pelvisY(PoseFrame p, BodyFrames out) {
        // Default height is the mean of the two leg pivot heights, and hipFloorW is reset on each
        // call.
        final double m = (p.pivot[16] + p.pivot[19]) / 2.0f;
        out.hipFloorW = 0.0;
        // подтягивание таза к торсу — только при флаге ANIM_ACTIVE без флага SNEAKING
        if ((p.flags & (PoseFlags.ANIM_ACTIVE | PoseFlags.SNEAKING)) != PoseFlags.ANIM_ACTIVE) {
            return m;
        }
        // torsoLow is the torso pivot plus 12 scaled units, the lower end of the torso.
        final double torsoLow = p.pivot[1] + 12.0f * p.scale[1];
        final double lift = torsoLow - m;  // >0 — торс выше бёдер
        // вес 1 до наклона бёдер HIP_FLOOR_FWD, плавный спад к 0 за HIP_FLOOR_FWD_RAMP
        final double fwd = Math.min(-p.angle[15], -p.angle[18]);
        double wf = 1.0;
        if (fwd > HIP_FLOOR_FWD) {
            final double x = (fwd - HIP_FLOOR_FWD) / HIP_FLOOR_FWD_RAMP;
            wf = x >= 1.0 ? 0.0 : 1.0 - x * x * (3.0 - 2.0 * x);
        }
        // The negated test also sends NaN lift here.
        if (!(lift > 0.0)) {
            // подъёма нет (в том числе NaN): высота бёдер
            out.hipFloorW = wf;
            return m;
        }
        if (lift <= HIP_FLOOR_FULL && wf == 1.0) {
            out.hipFloorW = 1.0;
            return torsoLow;
        }
        final double c;
        // The pull c equals lift up to 1.5, falls linearly to 0 at 2.5, and is continuous at both
        // ends. Example: lift = 2.0 gives c = 0.75, and with wf = 1 the pelvis rises 0.75 and
        // hipFloorW = 0.375.
        if (lift <= HIP_FLOOR_FULL) {
            c = lift;
        } else if (lift >= HIP_FLOOR_OFF) {
            c = 0.0;
        } else {
            c = HIP_FLOOR_FULL * (HIP_FLOOR_OFF - lift) / (HIP_FLOOR_OFF - HIP_FLOOR_FULL);
        }
        final double cw = c * wf;
        out.hipFloorW = cw / lift;
        return m + cw;
    }

    // ---------------- helpers ----------------

    /** Кадр части {@code id} с точкой {@code c0}; {@code useB} — применять body-bend. */
    private void part(PoseFrame p, int id, double c0x, double c0y, double c0z, boolean useB, boolean bodyBend, Frame out) {
        // Each part owns the triple at id·3 in angle, scale and pivot.
        final int base = id * 3;
        Rot.zyx(p.angle[base + 2], p.angle[base + 1], p.angle[base], mPart);
        final double sx = p.scale[base], sy = p.scale[base + 1], sz = p.scale[base + 2];
        // The offset c0 is scaled per axis, rotated by the part rotation and added to the pivot.
        final double lx = sx * c0x, ly = sy * c0y, lz = sz * c0z;
        double x = p.pivot[base]     + (mPart[0] * lx + mPart[1] * ly + mPart[2] * lz);
        double y = p.pivot[base + 1] + (mPart[3] * lx + mPart[4] * ly + mPart[5] * lz);
        double z = p.pivot[base + 2] + (mPart[6] * lx + mPart[7] * ly + mPart[8] * lz);
        double[] rot = mPart;
        if (useB && bodyBend) {
            // Body-bend turns the origin about the point (0, 6, 0) and premultiplies the rotation,
            // Mb · R.
            final double dy = y - 6.0;                                    // шарнир body-bend на высоте 6
            final double nx = mBody[0] * x + mBody[1] * dy + mBody[2] * z;
            final double ny = mBody[3] * x + mBody[4] * dy + mBody[5] * z + 6.0;
            final double nz = mBody[6] * x + mBody[7] * dy + mBody[8] * z;
            x = nx; y = ny; z = nz;
            Rot.mul(mBody, mPart, mTot);
            rot = mTot;
        }
        // The part's own scale is stored unchanged; body-bend changes only the rotation and
        // origin.
        mulRootD(p.rootR, rot, out.r);
        out.s[0] = sx; out.s[1] = sy; out.s[2] = sz;
        toSim(p.rootR, p.rootT, x, y, z, out.o);
    }

    /**
     * Дочерняя часть: изгиб кадра {@code f} вокруг оси {@code k} на угол {@code b} в точке {@code c}.
     * {@code r2 = r1·R(k,b)}, {@code s2 = s1}; при неравномерном масштабе — полярное разложение.
     */
    private void bendChild(Frame f, double cx, double cy, double cz, double kx, double ky, double kz, double b, Frame out) {
        // The negated test also treats a NaN angle as no bend, and the child becomes a copy of the
        // parent.
        if (!(Math.abs(b) >= BEND_EPS)) {
            out.set(f);
            return;
        }
        Rot.axisAngle(kx, ky, kz, b, mBend);
        final double[] fs = f.s;
        final double[] fr = f.r;
        Rot.mul(fr, mBend, out.r);
        out.s[0] = fs[0]; out.s[1] = fs[1]; out.s[2] = fs[2];
        // Relative isotropy test: scales 1, 1, 1.0000005 differ by 5e-7 ≤ 1e-6 · max and keep r1 ·
        // R with the parent scale. NaN scales fail the test and go to decomposition.
        final double sMin = Math.min(fs[0], Math.min(fs[1], fs[2]));
        final double sMax = Math.max(fs[0], Math.max(fs[1], fs[2]));
        if (!(sMax - sMin <= ISO_EPS * sMax)) {
            // (R·S)·bend раскладывается на поворот и масштаб
            mTot[0] = fr[0] * fs[0];
            mTot[1] = fr[1] * fs[1];
            mTot[2] = fr[2] * fs[2];
            mTot[3] = fr[3] * fs[0];
            mTot[4] = fr[4] * fs[1];
            mTot[5] = fr[5] * fs[2];
            mTot[6] = fr[6] * fs[0];
            mTot[7] = fr[7] * fs[1];
            mTot[8] = fr[8] * fs[2];
            Rot.mul(mTot, mBend, mTot);
            // The return value is the residual; infinity means no decomposition, and then r1 · R
            // with the parent scale stays.
            final double res = Rot.decompose(mTot, mAux, scale3);
            if (res < Double.POSITIVE_INFINITY) {
                System.arraycopy(mAux, 0, out.r, 0, 9);
                out.s[0] = scale3[0];
                out.s[1] = scale3[1];
                out.s[2] = scale3[2];
                if (res > ANISO_WARN) {
                    DressLog.warnOnce("pose.bend.aniso",
                            "неравномерный масштаб части: изгиб приближён полярным разложением", null);
                }
            } else {
                DressLog.warnOnce("pose.bend.aniso",
                        "неравномерный масштаб части: разложение невозможно, изгиб приближён поворотом", null);
            }
        }
        // The bend point is taken to world space through the parent, and the child origin is
        // chosen so that the point maps to the same world position, which keeps the joint fixed.
        f.toWorld(cx, cy, cz, work, 0);
        // o = p − R2·(S2∘c)
        final double[] or = out.r;
        final double[] os = out.s;
        final double lx = os[0] * cx, ly = os[1] * cy, lz = os[2] * cz;
        out.o[0] = work[0] - (or[0] * lx + or[1] * ly + or[2] * lz);
        out.o[1] = work[1] - (or[3] * lx + or[4] * ly + or[5] * lz);
        out.o[2] = work[2] - (or[6] * lx + or[7] * ly + or[8] * lz);
    }

    /** Кадры груди {@code breastL}/{@code breastR} и коробка {@code breastBox}. */
    private void breast(PoseFrame p, boolean bodyBend, BodyFrames out) {
        // Only sizeL is read; both sides use the same size.
        final BreastState b = p.breast;
        final double bSize = b.sizeL;
        // bs is never below 0.7: size 0.5 gives 0.7, size 0.9 gives 1.1.
        final double bs = bSize + Math.abs(bSize - 0.7);
        final double offX = roundTenth(b.xOff);
        final double offY = -roundTenth(b.yOff);
        final double offZ = -roundTenth(b.zOff);
        final double zOff = 1.0 - bSize;
        // Cleavage × 100 is capped at 10 and later used as degrees of outward yaw; 0.05 gives 5°.
        final double outward = Math.min(roundHundredth(b.cleavage) * 100.0, 10.0);
        final boolean phys = b.physics;
        // reducer counts the thresholds the size is under: 0.8 gives 1, 0.7 gives 2.
        final int reducer = (bSize < 0.84 ? 1 : 0) + (bSize < 0.72 ? 1 : 0);
        // Truncated to int; offZ = 0 and reducer 1 give 3, and the box depth is at least 2.91.
        final int depth = (int) (4.0 - offZ - reducer);
        final int base = 0;

        for (int side = 0; side < 2; side++) {
            final double sg = side == 0 ? 1.0 : -1.0;  // 0 = левый
            final double total = sg > 0.0 ? b.bounceYL : b.bounceYR;
            final double rot = sg > 0.0 ? b.bounceRotL : b.bounceRotR;
            // Example: bs = 0.7 and bounce −6 give min(1.2, 1) = 1, capped to bs + 0.2 = 0.9.
            double totalRot = phys ? Math.min(bs - total / 12.0, 1.0) : bs;
            if (totalRot > bs + 0.2) {
                totalRot = bs + 0.2;
            }

            // Each side restarts from the torso's rotation and pivot, because the post steps below
            // mutate mBreast and tBreast.
            Rot.zyx(p.angle[base + 2], p.angle[base + 1], p.angle[base], mBreast);
            tBreast[0] = p.pivot[base];
            tBreast[1] = p.pivot[base + 1];
            tBreast[2] = p.pivot[base + 2];
            if (bodyBend) {
                // R' = Mb·R; t' = Mb∘(t − (0,6,0)) + (0,6,0)
                final double dy = tBreast[1] - 6.0;
                final double nx = mBody[0] * tBreast[0] + mBody[1] * dy + mBody[2] * tBreast[2];
                final double ny = mBody[3] * tBreast[0] + mBody[4] * dy + mBody[5] * tBreast[2] + 6.0;
                final double nz = mBody[6] * tBreast[0] + mBody[7] * dy + mBody[8] * tBreast[2];
                tBreast[0] = nx;
                tBreast[1] = ny;
                tBreast[2] = nz;
                Rot.mul(mBody, mBreast, mBreast);
            }

            // Post steps act in the frame's current axes, so their order matters: translating ∓2
            // on X, rotating, then translating back rotates about a point 2 units to the side.
            if (phys) {
                postTranslate(0.0, 0.5 * total, 0.0);
            }
            postTranslate(offX * sg, 0.9 + offY, zOff - 2.0 + offZ);
            if (!b.uniboob) {
                postTranslate(-2.0 * sg, 0.0, 0.0);
            }
            if (phys) {
                postRotY(Math.toRadians(rot));
            }
            if (!b.uniboob) {
                postTranslate(2.0 * sg, 0.0, 0.0);
            }
            if (phys) {
                postTranslate(0.0, -0.56 * bs, 0.0);
            }
            if (b.armorCovered) {
                postTranslate(0.0, 0.0, 0.16);
            }
            // The outward yaw is mirrored by side, then the frame tilts −35° · totalRot about X.
            postRotY(Math.toRadians(outward * sg));
            postRotX(Math.toRadians(-35.0 * totalRot));

            final Frame fr = sg > 0.0 ? out.breastL : out.breastR;
            mulRootD(p.rootR, mBreast, fr.r);
            fr.s[0] = fr.s[1] = fr.s[2] = 1.0;
            // The final origin is moved −2.1 · sg along the frame's current X axis.
            final double tx = -2.1 * sg;
            toSim(p.rootR, p.rootT,
                    tBreast[0] + mBreast[0] * tx,
                    tBreast[1] + mBreast[3] * tx,
                    tBreast[2] + mBreast[6] * tx, fr.o);
        }

        final double[] box = out.breastBox;
        // Three (low, high) pairs for X, Y and Z; the Z low end is −max(depth, 2.91).
        box[0] = -2.1; box[1] = 2.1;
        box[2] = -5.25; box[3] = 0.0;
        box[4] = -Math.max(depth, 2.91); box[5] = 0.24;
    }

    private void postTranslate(double tx, double ty, double tz) {
        final double[] m = mBreast;
        // t += M · (tx, ty, tz), a translation along the current axes.
        tBreast[0] += m[0] * tx + m[1] * ty + m[2] * tz;
        tBreast[1] += m[3] * tx + m[4] * ty + m[5] * tz;
        tBreast[2] += m[6] * tx + m[7] * ty + m[8] * tz;
    }

    private void postRotY(double th) {
        if (th == 0.0) {
            return;
        }
        final double c = Math.cos(th), s = Math.sin(th);
        final double[] m = mBreast;
        for (int r = 0; r < 3; r++) {
            final double a0 = m[3 * r], a2 = m[3 * r + 2];
            // M = M · Ry(th), which touches only columns 0 and 2; an angle of 0 leaves M
            // unchanged.
            m[3 * r] = c * a0 - s * a2;
            m[3 * r + 2] = s * a0 + c * a2;
        }
    }

    private void postRotX(double th) {
        if (th == 0.0) {
            return;
        }
        final double c = Math.cos(th), s = Math.sin(th);
        final double[] m = mBreast;
        for (int r = 0; r < 3; r++) {
            final double a1 = m[3 * r + 1], a2 = m[3 * r + 2];
            // M = M · Rx(th), which touches only columns 1 and 2.
            m[3 * r + 1] = c * a1 + s * a2;
            m[3 * r + 2] = -s * a1 + c * a2;
        }
    }

    /** Округление до 0.01, затем до 0.1. */
    private static double roundTenth(float v) {
        // The double rounding can differ from a single one: 0.249 becomes 0.25, then 2.5 rounds up
        // to 3, giving 0.3 instead of 0.2.
        return Math.round(Math.round(v * 100.0f) / 100.0f * 10.0f) / 10.0f;
    }

    private static double roundHundredth(float v) {
        return Math.round(v * 100.0f) / 100.0f;
    }

    // ---------------- пространства ----------------

    /** {@code rootR·m} с инвертированными столбцами 1 и 2. */
    private static void mulRootD(double[] rootR, double[] m, double[] out) {
        Rot.mul(rootR, m, out);
        // Negating columns 1 and 2 equals multiplying on the right by diag(1, −1, −1).
        out[1] = -out[1]; out[2] = -out[2]; out[4] = -out[4]; out[5] = -out[5]; out[7] = -out[7]; out[8] = -out[8];
    }

    /** {@code rootR} с инвертированными столбцами 1 и 2 (в {@code out9}). */
    private static void rootRd(double[] rootR, double[] out9) {
        out9[0] = rootR[0];  out9[1] = -rootR[1]; out9[2] = -rootR[2];
        out9[3] = rootR[3];  out9[4] = -rootR[4]; out9[5] = -rootR[5];
        out9[6] = rootR[6];  out9[7] = -rootR[7]; out9[8] = -rootR[8];
    }

    /** root-локальная точка → сим-мир: {@code rootR·(x,y,z) + rootT}, {@code rootR} — 9 чисел row-major. */
    private static void toSim(double[] rootR, double[] rootT, double x, double y, double z, double[] out) {
        // Maps a root-local point into sim-world space; every frame origin passes through here.
        out[0] = rootR[0] * x + rootR[1] * y + rootR[2] * z + rootT[0];
        out[1] = rootR[3] * x + rootR[4] * y + rootR[5] * z + rootT[1];
        out[2] = rootR[6] * x + rootR[7] * y + rootR[8] * z + rootT[2];
    }
}
