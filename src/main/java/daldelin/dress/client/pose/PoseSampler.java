/*
 * Fills a caller-owned PoseFrame with one player's pose, running only on the render thread. sample
 * first checks the pass and the thread, then copies the entry and feature matrices into double
 * arrays and may strip the body bend from the feature copy. Next it solves the root with
 * PoseRootMath and reads each model part, repairing a far-off head pivot. Flags and scalar fields
 * follow, and any non-finite field rejects the frame before out is touched. Scratch buffers,
 * counters and warn-once flags are static and shared by all calls; appendStatus reports the
 * counters.
 */
package daldelin.dress.client.pose;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1496;
import net.minecraft.class_1531;
import net.minecraft.class_1657;
import net.minecraft.class_1688;
import net.minecraft.class_1690;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_8685;
import net.minecraft.class_897;

import org.joml.Matrix4f;

import daldelin.dress.client.DressLifecycle;
import daldelin.dress.client.command.PoseRecorder;
import daldelin.dress.client.compat.FirstPersonBridge;
import daldelin.dress.client.compat.OblikBodyBridge;
import daldelin.dress.client.compat.PlayerAnimBridge;
import daldelin.dress.client.runtime.FrameClock;
import daldelin.dress.core.DressLog;
import daldelin.dress.core.math.Rot;
import daldelin.dress.mesh.PassKind;
import daldelin.dress.pose.PartId;
import daldelin.dress.pose.PoseFlags;
import daldelin.dress.pose.PoseFrame;
import daldelin.dress.pose.PoseRootMath;
import daldelin.dress.pose.VehicleKind;

/**
 * Снимок позы игрока: пивоты, углы и масштабы частей модели {@link class_591}, корень из матриц
 * {@code entry} и {@code feature}, флаги состояния и служебные поля кадра.
 */
@Environment(EnvType.CLIENT)
public final class PoseSampler {
    /** Центр изгиба тела, используемый при снятии изгиба из матрицы фичи. */
    private static final double BEND_CENTER = 3.0 * 0.125;

    /** Порог невязки корня, выше которого корень считается неравномерно масштабированным. */
    private static final double NONUNIFORM_WARN = 0.02;

    /** Граница пивота головы, за которой голова считается скрытой. */
    private static final double HIDDEN_HEAD_PX = 256.0;

    /**
     * S is scratch that is refilled on every call. The caller's out is written only after every
     * check passes, so a rejected sample leaves the previous accepted pose in out.
     */
    private static final PoseFrame S = new PoseFrame();
    private static final PoseRootMath ROOT = new PoseRootMath();
    /**
     * F16 receives each JOML matrix in its column-major float order. E and M hold double copies of
     * the entry and feature matrices in that same layout, which removeBodyBend and ROOT.root index
     * directly.
     */
    private static final float[] F16 = new float[16];
    private static final double[] E = new double[16];
    private static final double[] M = new double[16];
    /**
     * FP receives the first-person offset from FirstPersonBridge; RB holds the 3x3 bend rotation
     * built in removeBodyBend.
     */
    private static final double[] FP = new double[3];
    private static final double[] RB = new double[9];

    /**
     * These counters only ever grow and are read solely by appendStatus.
     */
    private static long accepted;
    private static long rejectedMatrix;
    private static long rejectedNaN;
    private static long rejectedThread;
    private static long nonuniform;
    private static long compensated;
    private static long hiddenHead;

    /**
     * Each flag limits its warning branch to the first occurrence, while the matching counter
     * still counts every occurrence.
     */
    private static boolean threadWarned;
    private static boolean matrixWarned;
    private static boolean nonuniformWarned;
    private static boolean nanWarned;

    private PoseSampler() {
    }

    /**
     * Снять позу в {@code out}. {@code true} только при принятом кадре: рендер-поток, корректные
     * матрицы и все поля конечны.
     *
     * @param entryScaleHint подсказка масштаба окна; в GUI-проходе вместо неё берётся 1.0
     */
    public static boolean sample(class_742 player, class_591<?> model, Matrix4f entry, Matrix4f feature,
                                 float tickDelta, PassKind pass, double entryScaleHint, PoseFrame out) {
        // Null and EMERGE passes return before any counter changes, so they never appear in the
        // status line.
        if (pass == null || pass == PassKind.EMERGE) {
            return false;
        }
        class_310 client = class_310.method_1551();
        // Per the warning text, this rejects calls made off the render thread, before any static
        // buffer is touched.
        if (!client.method_18854()) {
            rejectedThread += 1;
            if (!threadWarned) {
                threadWarned = true;
                DressLog.warnOnce("pose.thread",
                        "снятие позы вызвано не с рендер-треда ("
                                + Thread.currentThread().getName() + "): поза не снимается", null);
            }
            return false;
        }

        PoseFrame s = S;
        float td = tickDelta;

        // изгибы из моста анимаций
        boolean active = PlayerAnimBridge.readBends(player, s.bend);

        // The copy widens floats to doubles so the bend removal and the root solve run in double
        // precision.
        entry.get(F16);
        for (int i = 0; i < 16; i++) {
            E[i] = F16[i];
        }
        feature.get(F16);
        for (int i = 0; i < 16; i++) {
            M[i] = F16[i];
        }

        // при активной компенсации изгиб тела снимается из матрицы фичи
        if (active && PlayerAnimBridge.compensationActive()) {
            // Compensation needs both a successful bridge read and compensationActive(). bend[2]
            // sets the horizontal axis direction and bend[3] the angle that gets undone.
            removeBodyBend(M, s.bend[2], s.bend[3]);
            compensated += 1;
        }

        // корень с учётом смещения позиции от рендерера
        class_897<? super class_742> renderer = client.method_1561().method_3953(player);
        class_243 renderOffset = renderer.method_23169(player, td);
        boolean world = pass == PassKind.MAIN || pass == PassKind.FIRST_PERSON;
        // ROOT.root writes the root into s and returns a residual. The GUI pass forces an entry
        // scale of 1.0, and world is true only for MAIN and FIRST_PERSON.
        double error = ROOT.root(E, M, renderOffset.field_1352, renderOffset.field_1351, renderOffset.field_1350, world,
                pass == PassKind.GUI ? 1.0 : entryScaleHint, s);
        // The negated comparison rejects NaN as well as infinity, because any comparison with NaN
        // is false.
        if (!(error < Double.POSITIVE_INFINITY)) {
            rejectedMatrix += 1;
            if (!matrixWarned) {
                matrixWarned = true;
                DressLog.warnOnce("pose.matrix",
                        "поза отвергнута: матрица окна или фичи вырождена, зеркальна или не конечна (проход "
                                + pass + ")", null);
            }
            return false;
        }
        // A residual above 0.02 is only counted and warned about. For example, 0.03 is accepted
        // with a warning and 0.01 is accepted silently.
        if (error > NONUNIFORM_WARN) {
            nonuniform += 1;
            if (!nonuniformWarned) {
                nonuniformWarned = true;
                DressLog.warnOnce("pose.root.nonuniform",
                        "корень позы неравномерно масштабирован (невязка "
                                + String.format(Locale.ROOT, "%.4f", error)
                                + " > " + NONUNIFORM_WARN + ", bodyresizer?): поза принята", null);
            }
        }

        // логический корень в мире, от первого лица — со смещением камеры
        boolean hasFp = pass == PassKind.FIRST_PERSON && FirstPersonBridge.offset(FP);
        // Each coordinate is blended by td between two of the player's position values. The
        // first-person offset is passed only when the pass is FIRST_PERSON and the bridge reported
        // one; otherwise it is null.
        PoseRootMath.logicalRoot(
                class_3532.method_16436(td, player.field_6038, player.method_23317()),
                class_3532.method_16436(td, player.field_5971, player.method_23318()),
                class_3532.method_16436(td, player.field_5989, player.method_23321()),
                hasFp ? FP : null, s.rootWorld);

        // части модели
        part(s, PartId.BODY, model.field_3391);
        part(s, PartId.HEAD, model.field_3398);
        part(s, PartId.HAT, model.field_3394);
        // голова, уехавшая далеко, ставится на прошлую позу или на тело
        if (hiddenHead(s)) {
            restoreHead(s, out, player.method_18276());
            hiddenHead += 1;
        }
        part(s, PartId.RIGHT_ARM, model.field_3401);
        part(s, PartId.LEFT_ARM, model.field_27433);
        part(s, PartId.RIGHT_LEG, model.field_3392);
        part(s, PartId.LEFT_LEG, model.field_3397);

        // флаги состояния игрока
        int flags = 0;
        if (player.method_18276()) {
            flags |= PoseFlags.SNEAKING;
        }
        if (player.method_5765()) {
            flags |= PoseFlags.RIDING;
        }
        if (player.method_41328(class_4050.field_18078)) {
            flags |= PoseFlags.SLEEPING;
        }
        if (player.method_6128()) {
            flags |= PoseFlags.FALL_FLYING;
        }
        if (player.method_5681()) {
            flags |= PoseFlags.SWIMMING;
        }
        if (player.method_20448()) {
            flags |= PoseFlags.CRAWLING;
        }
        if (player.method_6123()) {
            flags |= PoseFlags.RIPTIDE;
        }
        // DYING is set while the death timer is positive, and also when the liveness check fails
        // with no timer running.
        if (player.field_6213 > 0 || !player.method_5805()) {
            flags |= PoseFlags.DYING;
        }
        if (player.method_5767()) {
            flags |= PoseFlags.INVISIBLE;
        }
        if (player.method_24828()) {
            flags |= PoseFlags.ON_GROUND;
        }
        if (player.method_5799()) {
            flags |= PoseFlags.IN_WATER;
        }
        // This calls the same getter the mixin wraps, so the model type of the substituted skin
        // decides SLIM.
        if (player.method_52814().comp_1629() == class_8685.class_7920.field_41122) {
            flags |= PoseFlags.SLIM;
        }
        if (active) {
            flags |= PoseFlags.ANIM_ACTIVE;
        }
        if (model.field_3391.field_3665) {
            flags |= PoseFlags.BODY_VISIBLE;
        }
        if (pass == PassKind.GUI) {
            flags |= PoseFlags.GUI;
        }
        s.vehicle = vehicle(player.method_5854());
        s.leaningPitch = player.method_6024(td);
        // The td fraction makes the tick counts smooth between ticks; for example, 12 ticks with
        // td 0.5 gives 12.5. Both counts stay 0 when the state is absent.
        s.fallFlyingTicks = player.method_6128() ? player.method_6003() + td : 0f;
        s.deathTime = player.field_6213 > 0 ? player.field_6213 + td : 0f;
        s.bodyYawRad = (float) Math.toRadians(bodyYawDegrees(player, td));
        s.headPitchRad = (float) Math.toRadians(class_3532.method_16439(td, player.field_6004,
                player.method_36455()));

        OblikBodyBridge.read(player, td, s.breast);
        if (s.breast.active) {
            flags |= PoseFlags.BREAST;
        }
        // Flags are stored only after the bridge read, because PoseFlags.BREAST depends on it.
        s.flags = flags;

        // идентификаторы и конечность полей
        s.worldEpoch = DressLifecycle.worldEpoch();
        s.entityId = player.method_5628();
        s.frameIndex = FrameClock.frame();
        s.timeNanos = FrameClock.frameNanos();
        s.tickDelta = td;

        // This check runs after every field is set, so a NaN from a bridge, a part or the root
        // rejects the whole frame.
        String badField = s.firstNonFiniteField();
        if (badField != null) {
            rejectedNaN += 1;
            if (!nanWarned) {
                nanWarned = true;
                DressLog.warnOnce("pose.nan",
                        "поза отвергнута: неконечное поле " + badField
                                + " (битая эмоция или мод позы); остаётся прошлая поза", null);
            }
            return false;
        }
        out.copyFrom(s);
        accepted += 1;
        if (world) {
            // Only MAIN and FIRST_PERSON frames reach PoseRecorder; GUI frames are never recorded.
            PoseRecorder.onSample(player.method_5667(), out, pass);
        }
        return true;
    }

    /** Сводка счётчиков снятия позы. */
    public static void appendStatus(StringBuilder sb) {
        sb.append("поза: снято ").append(accepted)
                .append(" · отказы: матрица ").append(rejectedMatrix)
                .append(", NaN ").append(rejectedNaN)
                .append(", чужой поток ").append(rejectedThread)
                .append(" · неравномерный корень ").append(nonuniform)
                .append(" · компенсация B_body ").append(compensated)
                .append(" · скрытая голова ").append(hiddenHead);
    }

    /** Пивот головы (часть 1) уехал дальше допустимой границы. */
    private static boolean hiddenHead(PoseFrame s) {
        // Each part owns three consecutive slots, so part id n uses indexes 3n, 3n+1 and 3n+2.
        int h = 3 * PartId.HEAD;
        return far(s.pivot[h]) || far(s.pivot[h + 1]) || far(s.pivot[h + 2]);
    }

    private static boolean far(float v) {
        // Non-finite values do not count as far, so they are not patched and instead reach the
        // later firstNonFiniteField rejection. For example, 300 is far, while -200 and NaN are
        // not.
        return Float.isFinite(v) && Math.abs(v) > HIDDEN_HEAD_PX;
    }

    private static boolean saneHeadPivot(float x, float y, float z) {
        // NaN fails every comparison here, so a previous pivot holding NaN is treated as not sane.
        return Math.abs(x) <= HIDDEN_HEAD_PX
                && Math.abs(y) <= HIDDEN_HEAD_PX
                && Math.abs(z) <= HIDDEN_HEAD_PX;
    }

    /**
     * Вернуть пивоты головы и шлема: из прошлой позы, если там они в границах, иначе на пивот
     * тела (при приседании на 1 ниже).
     */
    private static void restoreHead(PoseFrame s, PoseFrame prev, boolean sneaking) {
        int h = 3 * PartId.HEAD;
        int t = 3 * PartId.HAT;
        int b = 3 * PartId.BODY;
        float hx;
        float hy;
        float hz;
        float tx;
        float ty;
        float tz;
        // The previous pivots are used only when both head and hat lie within ±256. Otherwise both
        // move onto the body pivot; for example, body (0, 3, 0) while sneaking gives head and hat
        // (0, 4, 0).
        if (saneHeadPivot(prev.pivot[h], prev.pivot[h + 1], prev.pivot[h + 2])
                && saneHeadPivot(prev.pivot[t], prev.pivot[t + 1], prev.pivot[t + 2])) {
            hx = prev.pivot[h];
            hy = prev.pivot[h + 1];
            hz = prev.pivot[h + 2];
            tx = prev.pivot[t];
            ty = prev.pivot[t + 1];
            tz = prev.pivot[t + 2];
        } else {
            hx = s.pivot[b];
            hy = s.pivot[b + 1] + (sneaking ? 1.0F : 0f);
            hz = s.pivot[b + 2];
            tx = hx;
            ty = hy;
            tz = hz;
        }
        s.pivot[h] = hx;
        s.pivot[h + 1] = hy;
        s.pivot[h + 2] = hz;
        s.pivot[t] = tx;
        s.pivot[t + 1] = ty;
        s.pivot[t + 2] = tz;
    }

    private static void part(PoseFrame s, int id, class_630 part) {
        // Three pivot, three angle and three scale components are copied into this part's slots in
        // each array.
        int i = 3 * id;
        s.pivot[i] = part.field_3657;
        s.pivot[i + 1] = part.field_3656;
        s.pivot[i + 2] = part.field_3655;
        s.angle[i] = part.field_3654;
        s.angle[i + 1] = part.field_3675;
        s.angle[i + 2] = part.field_3674;
        s.scale[i] = part.field_37938;
        s.scale[i + 1] = part.field_37939;
        s.scale[i + 2] = part.field_37940;
    }

    private static VehicleKind vehicle(class_1297 v) {
        // Checks run in order and the first match wins. A class_1531 vehicle counts as SEAT_STAND
        // only when either of its two checks holds; otherwise it falls through to the later tests.
        if (v == null) {
            return VehicleKind.NONE;
        }
        if (v instanceof class_1496) {
            return VehicleKind.HORSE;
        }
        if (v instanceof class_1531 ride && (ride.method_5767() || ride.method_6912())) {
            return VehicleKind.SEAT_STAND;
        }
        if (v instanceof class_1690 || v instanceof class_1688) {
            return VehicleKind.BOAT_CART;
        }
        if (v instanceof class_1657) {
            return VehicleKind.PLAYER;
        }
        return VehicleKind.OTHER;
    }

    /**
     * Поворот тела в градусах; верхом на живом существе берётся поворот маунта с ограничением
     * разницы с головой в ±85°.
     */
    private static float bodyYawDegrees(class_742 player, float td) {
        // This is the default result, used whenever the player is not riding a class_1309.
        float yaw = class_3532.method_17821(td, player.field_6220, player.field_6283);
        if (player.method_5765() && player.method_5854() instanceof class_1309 mount) {
            float carried = class_3532.method_17821(td, player.field_6259, player.field_6241);
            yaw = class_3532.method_17821(td, mount.field_6220, mount.field_6283);
            // The wrapped difference between the carried yaw and the mount yaw is clamped to ±85
            // degrees.
            float wrap = class_3532.method_15393(carried - yaw);
            if (wrap < -85.0F) {
                wrap = -85.0F;
            }
            if (wrap >= 85.0F) {
                wrap = 85.0F;
            }
            // Worked example: carried 100 and mount 0 give wrap 100, clamped to 85, so yaw is 15.
            // Since 85² = 7225 exceeds 2500, yaw becomes 15 + 17 = 32.
            yaw = carried - wrap;
            // wrap² > 2500 means |wrap| > 50, so the extra 20% shift applies only to large
            // differences.
            if (wrap * wrap > 2500.0F) {
                yaw += wrap * 0.2F;
            }
        }
        return yaw;
    }

    /**
     * Домножить матрицу справа на обратный поворот изгиба тела вокруг центра {@link #BEND_CENTER}.
     */
    private static void removeBodyBend(double[] e, float x, float y) {
        double[] r = RB;
        // The axis (cos x, 0, -sin x) is horizontal, and the angle -y reverses the bend. r is
        // indexed row-major as r[3·row + col].
        Rot.axisAngle(Math.cos(x), 0.0, -Math.sin(x), -y, r);
        // t = p − R·p with p = (0, 0.375, 0), which makes the rotation pivot about that bend
        // center instead of the origin.
        double tx = -BEND_CENTER * r[1];
        double ty = BEND_CENTER - BEND_CENTER * r[4];
        double tz = -BEND_CENTER * r[7];
        // The original upper 3x3 is saved first, because the loop overwrites those entries of e
        // while later columns still need the old values.
        double m00 = e[0];
        double m10 = e[1];
        double m20 = e[2];
        double m01 = e[4];
        double m11 = e[5];
        double m21 = e[6];
        double m02 = e[8];
        double m12 = e[9];
        double m22 = e[10];
        for (int c = 0; c < 3; c++) {
            double rc0 = r[c];
            double rc1 = r[3 + c];
            double rc2 = r[6 + c];
            int col = 4 * c;
            e[col] = m00 * rc0 + m01 * rc1 + m02 * rc2;
            e[col + 1] = m10 * rc0 + m11 * rc1 + m12 * rc2;
            e[col + 2] = m20 * rc0 + m21 * rc1 + m22 * rc2;
        }
        // The translation column gains M·t using the saved, unrotated entries, which completes e =
        // e · [R | t].
        e[12] += m00 * tx + m01 * ty + m02 * tz;
        e[13] += m10 * tx + m11 * ty + m12 * tz;
        e[14] += m20 * tx + m21 * ty + m22 * tz;
    }
}
