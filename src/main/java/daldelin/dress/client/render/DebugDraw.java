package daldelin.dress.client.render;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import daldelin.dress.client.config.DressConfig;
import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.core.math.Frame;
import daldelin.dress.mesh.PassAffine;
import daldelin.dress.pose.BodyFrames;
import daldelin.dress.sim.Colliders;

/**
 * Debug-визуал коллайдеров и точек пересечения:
 * <ul>
 *   <li><b>Коробки</b> — направленный параллелепипед, 12 рёбер из восьми углов ({@link Frame#toWorld});
 *       цвет по виду коллайдера (см. {@link #colorOf}).</li>
 *   <li><b>Точки пересечения</b> — красный крест на узле, чья позиция лежит ВНУТРИ хотя бы одной
 *       коробки, проверка в локальном пространстве коробки ({@link Frame#toLocal}).</li>
 * </ul>
 * Всё рисуется слоем {@link net.minecraft.class_1921#method_23594} через то же {@link PassAffine}-преобразование.
 */
@Environment(EnvType.CLIENT)
public final class DebugDraw {

    private DebugDraw() {
    }

    /** Полудлина луча креста пересечения по каждой оси. */
    static final double CROSS_HALF_PX = 0.15;

    // ==================== ПАЛИТРА (ARGB) ==================

    static final int COLOR_LEG = 0xFF30E040;
    static final int COLOR_BODY = 0xFF3050FF;
    static final int COLOR_HAIR = 0xFF40D0FF;
    static final int COLOR_HEAD = 0xFFFFE030;
    static final int COLOR_ARM = 0xFFFF9020;
    static final int COLOR_SEAT = 0xFFA040FF;
    static final int COLOR_BREAST = 0xFFFF70C0;
    /** красный крест пересечения (узел внутри коробки) */
    static final int COLOR_PEN = 0xFFFF2020;

    // ==================== ЗАПИСЬ В МИР ====================

    /**
     * Рисует коробки и пересечения для одного игрока (позы — {@link PlayerDress#currentFrames};
     * {@code xf} — аффинное преобразование текущего прохода). Ничего не делает, когда оба
     * debug-флага конфига выключены или коллайдеров нет.
     */
    public static void draw(PlayerDress d, float[] pCloth, float[] pHair, class_4587 m, class_4597 vcp, PassAffine xf) {
        if (d == null || vcp == null || xf == null) return;
        DressConfig cfg = DressConfig.current();
        boolean boxes = cfg.debug.colliders;
        boolean pen = cfg.debug.penNodes;
        if (!boxes && !pen) return;
        BodyFrames frames = d.currentFrames;
        double seat = DressFeatureRenderer.seatWeight(DressFeatureRenderer.usableSnapshot(d.frameSnapshot, d.mesh),
                frames);
        // Boxes are collected once so both penetration passes and the box pass reuse the same set
        // for this frame.
        List<BoxRec> list = new ArrayList<>();
        Colliders.forEachBox(frames, seat, (kind, frame, x0, y0, z0, x1, y1, z1) ->
                list.add(new BoxRec(kind, frame, x0, y0, z0, x1, y1, z1)));
        // The line buffer is requested only when there is at least one box to draw.
        if (list.isEmpty()) return;
        Lines lines = new Lines(vcp.getBuffer(class_1921.method_23594()), xf);

        if (boxes) {
            for (BoxRec b : list) drawBox(lines, b);
        }
        // Пересечения проверяются отдельно для ткани и для волос.
        if (pen) {
            // Null position arrays are allowed here; drawPenetrations returns early on them.
            drawPenetrations(lines, list, pCloth);
            drawPenetrations(lines, list, pHair);
        }
    }

    /** Один коллайдер для отрисовки (из {@link Colliders#forEachBox}). */
    @Environment(EnvType.CLIENT)
    private record BoxRec(int kind, Frame frame, double x0, double y0, double z0, double x1, double y1, double z1) {
    }

    /** Восемь углов направленной коробки (в мировых координатах) + 12 рёбер. */
    private static void drawBox(Lines lines, BoxRec b) {
        // Corner index i encodes its bits as bit 0 → x, bit 1 → y, bit 2 → z (clear means the min
        // bound, set means the max bound); e.g. i = 5 (binary 101) is (x1, y0, z1), stored at
        // c[15..17].
        double[] c = new double[24]; // 8 углов × xyz
        for (int i = 0; i < 8; i++) {
            double lx = (i & 1) == 0 ? b.x0 : b.x1;
            double ly = (i & 2) == 0 ? b.y0 : b.y1;
            double lz = (i & 4) == 0 ? b.z0 : b.z1;
            b.frame.toWorld(lx, ly, lz, c, 3 * i);
        }
        int color = colorOf(b.kind);
        // Each edge is drawn once, from the corner with that bit clear to the corner with it set;
        // 4 corners per axis × 3 axes gives exactly 12 edges.
        for (int i = 0; i < 8; i++) {
            if ((i & 1) == 0) lines.segment(c, 3 * i, c, 3 * (i | 1), color); // -X ⇄ +X рёбра
            if ((i & 2) == 0) lines.segment(c, 3 * i, c, 3 * (i | 2), color); // -Y ⇄ +Y рёбра
            if ((i & 4) == 0) lines.segment(c, 3 * i, c, 3 * (i | 4), color); // -Z ⇄ +Z рёбра
        }
    }

    /**
     * Красный крест на каждом узле, чья позиция лежит строго внутри хотя бы одной коробки
     * (проверка в локальном пространстве коробки). Нечисловые позиции пропускаются.
     */
    private static void drawPenetrations(Lines lines, List<BoxRec> boxes, float[] p) {
        if (p == null) return;
        double[] local = new double[3];
        double[] A = new double[3];
        double[] B = new double[3];
        // Positions are packed xyz triples; a trailing incomplete triple is ignored by the i + 2
        // bound.
        for (int i = 0; i + 2 < p.length; i += 3) {
            double x = p[i], y = p[i + 1], z = p[i + 2];
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) continue;
            for (BoxRec b : boxes) {
                b.frame.toLocal(x, y, z, local, 0);
                // The comparisons are strict, so a node lying exactly on a face, or any node of a
                // box with zero thickness, is not marked.
                boolean inside = local[0] > b.x0 && local[0] < b.x1
                        && local[1] > b.y0 && local[1] < b.y1
                        && local[2] > b.z0 && local[2] < b.z1;
                if (!inside) continue;
                for (int axis = 0; axis < 3; axis++) { // три луча креста по мировым осям
                    // A and B are reset for every axis, so each ray offsets only one coordinate;
                    // each ray is 2 × 0.15 = 0.3 long, in coordinates before xf is applied.
                    A[0] = x; A[1] = y; A[2] = z;
                    B[0] = x; B[1] = y; B[2] = z;
                    A[axis] -= CROSS_HALF_PX;
                    B[axis] += CROSS_HALF_PX;
                    lines.segment(A, 0, B, 0, COLOR_PEN);
                }
                break; // узел уже помечен; остальные коробки не проверяем
            }
        }
    }

    /** Цвет коробки по виду коллайдера; неизвестный вид — белый. */
    private static int colorOf(int kind) {
        return switch (kind) {
            case Colliders.KIND_LEG -> COLOR_LEG;
            case Colliders.KIND_BODY -> COLOR_BODY;
            case Colliders.KIND_HAIR -> COLOR_HAIR;
            case Colliders.KIND_HEAD -> COLOR_HEAD;
            case Colliders.KIND_ARM -> COLOR_ARM;
            case Colliders.KIND_SEAT -> COLOR_SEAT;
            case Colliders.KIND_BREAST -> COLOR_BREAST;
            default -> 0xFFFFFFFF;
        };
    }

    // ===== Запись GL LINES с нормалью =====

    /** Запись отрезков LINES: вершины через {@link PassAffine}, нормаль — направление отрезка. */
    @Environment(EnvType.CLIENT)
    private static final class Lines {
        private final class_4588 vc;
        private final PassAffine xf;
        private final float[] pa = new float[3];
        private final float[] pb = new float[3];

        Lines(class_4588 vc, PassAffine xf) {
            this.vc = vc;
            this.xf = xf;
        }

        /** Один отрезок: начало (a + ao) → конец (b + bo), по 3 числа xyz, цвет ARGB. */
        void segment(double[] a, int ao, double[] b, int bo, int argb) {
            // Both ends go through xf first, so the normal below is the direction in transformed
            // space, not in the input space.
            xf.pos((float) a[ao], (float) a[ao + 1], (float) a[ao + 2], pa, 0);
            xf.pos((float) b[bo], (float) b[bo + 1], (float) b[bo + 2], pb, 0);
            float dx = pb[0] - pa[0], dy = pb[1] - pa[1], dz = pb[2] - pa[2];
            float len2 = dx * dx + dy * dy + dz * dz;
            float nx = 0, ny = 1, nz = 0; // вырожденный отрезок ⇒ нормаль по умолчанию вверх
            // This limit is on the squared length, so segments shorter than about 1e-6 keep the
            // upward default.
            if (len2 >= 1.0e-12f) {
                float inv = (float) (1.0 / Math.sqrt(len2));
                nx = dx * inv;
                ny = dy * inv;
                nz = dz * inv;
            }
            // Both vertices carry the same colour and normal, so a segment is written as exactly
            // one pair.
            vc.method_22912(pa[0], pa[1], pa[2]).method_39415(argb).method_22914(nx, ny, nz);
            vc.method_22912(pb[0], pb[1], pb[2]).method_39415(argb).method_22914(nx, ny, nz);
        }
    }
}
