/*
 * Builds read-only lookup tables from one preset for TargetEvaluator, which reads its
 * package-private fields directly. It checks that the cloth count matches the sheets, rows and
 * columns, derives the hip (pin) row and verifies it against the header. It then fills per-node
 * cloth row, column, flags and frame selector, plus hair flags, group and yaw weights. Every
 * distinct hair weight goes into one table with an extra chest slot at the end, and each node
 * keeps short slot indices into it. TrigCache is built over that table.
 */
package daldelin.dress.sim;

import java.util.Arrays;

import daldelin.dress.preset.ClothData;
import daldelin.dress.preset.HairData;
import daldelin.dress.preset.Preset;
import daldelin.dress.preset.PresetFormat;
import daldelin.dress.preset.PresetHeader;

public final class TargetTables {

    /**
     * Cloth node index = sheet·sn + row·cols + col, with sn = rows·cols nodes per sheet.
     */
    final int pin, cols, rows, sheets, sn;
    final int clothN;
    final int hairN;

    
    final float[] clothRl;
    final float[] hairRl;
    final float[] frontW, leftW;

    
    final byte[] frameSel;
    final byte[] clothRow;
    final byte[] clothCol;
    final boolean[] clothFree;
    final boolean[] clothAlive;
    /**
     * Indexed by frame selector: the torso is 1, the three blend rows take rowTorsoF at
     * pin..pin+2, and the pelvis is 0.
     */
    final double[] shearF;
    final boolean[] hairAnchor, hairFree;
    final byte[] hairGroup;
    final float[] hairWDown;
    final float[] hairWUp;
    final double[] wYaw;
    final double[] wYawCompat;

    /** Карты поворотов {@link TrigCache}: узел ссылается на слот косинуса/синуса по весу. */
    final short[] slotYaw, slotYawCompat, slotDown, slotUp;
    private final double[] trigWeights;
    private final int chestSlot;

    public static TargetTables of(Preset p) {
        return new TargetTables(p);
    }

    private TargetTables(Preset p) {
        if (p == null) throw new IllegalArgumentException("пресет = null");
        final PresetHeader header = p.header;
        final ClothData cloth = p.cloth;
        final HairData hair = p.hair;

        cols = header.c;
        rows = header.nr;
        sheets = header.kt;
        sn = rows * cols;
        clothN = cloth.n;
        hairN = hair.n;
        if (clothN != sheets * sn) {
            throw new IllegalArgumentException("ткань: n = " + clothN + ", ожидалось kt·nr·c = " + sheets * sn);
        }

        pin = derivePin(cloth.rl, header.pin, rows, cols);

        // Each row's factor must equal the formula value exactly, as a float.
        for (int r = 0; r < rows; r++) {
            final float want = PresetFormat.rowTorsoF(r, pin);
            if (cloth.rowTorsoF[r] != want) {
                throw new IllegalArgumentException("rowTorsoF[" + r + "] = " + cloth.rowTorsoF[r]
                        + ", ожидалось " + want);
            }
        }
        // Rows pin, pin+1 and pin+2 must all exist to supply the three blend shear factors.
        if (pin + 2 >= rows) {
            throw new IllegalArgumentException("pin " + pin + ": нет трёх рядов смеси в " + rows);
        }

        
        // These are the preset's own arrays, assigned by reference.
        clothRl = cloth.rl;
        frontW = cloth.frontW;
        leftW = cloth.leftW;
        hairRl = hair.rl;
        hairWDown = hair.wDown;
        hairWUp = hair.wUp;

        
        shearF = new double[] {
                1.0,
                cloth.rowTorsoF[pin],
                cloth.rowTorsoF[pin + 1],
                cloth.rowTorsoF[pin + 2],
                0.0,
        };
        frameSel = new byte[clothN];
        clothRow = new byte[clothN];
        clothCol = new byte[clothN];
        clothFree = new boolean[clothN];
        clothAlive = new boolean[clothN];
        // Alive, non-free nodes always take the torso frame. Others take the torso above pin,
        // blends 1..3 on rows pin..pin+2, and the pelvis past them. For example, with cols = 8 and
        // rows = 10, node 173 is row 1, col 5.
        for (int i = 0; i < clothN; i++) {
            final int r = (i % sn) / cols;
            clothRow[i] = (byte) r;
            clothCol[i] = (byte) (i % cols);
            final boolean alive = (cloth.flags[i] & PresetFormat.CLOTH_ALIVE) != 0;
            final boolean free = (cloth.flags[i] & PresetFormat.CLOTH_FREE) != 0;
            clothAlive[i] = alive;
            clothFree[i] = free;
            // 0 — торс, 1..3 — ряды смеси от pin, 4 — таз.
            frameSel[i] = (byte) (alive && !free ? ShearFrame.TORSO : r < pin ? ShearFrame.TORSO : r <= pin + 2 ? (r - pin + 1) : ShearFrame.PELVIS);
        }

        hairAnchor = new boolean[hairN];
        hairFree = new boolean[hairN];
        hairGroup = new byte[hairN];
        wYaw = new double[hairN];
        wYawCompat = new double[hairN];
        for (int i = 0; i < hairN; i++) {
            hairAnchor[i] = (hair.flags[i] & PresetFormat.HAIR_ANCHOR) != 0;
            hairFree[i] = (hair.flags[i] & PresetFormat.HAIR_FREE) != 0;
            hairGroup[i] = hair.group[i];
            wYaw[i] = hair.wYaw[i];
            // A yaw weight of exactly 1 is kept; otherwise the weight comes from rest height, for
            // example y = 20.5 gives sat(0.5).
            wYawCompat[i] = hair.wYaw[i] == 1.0f ? 1.0 : SeatShape.sat((hair.rl[3 * i + 1] - 17.5) / 6.0);
        }

        
        
        
        // Room for four weights per hair node plus the chest slot.
        final double[] uniq = new double[4 * hairN + 1];
        int n = 0;
        for (int i = 0; i < hairN; i++) {
            n = add(uniq, n, wYaw[i]);
            n = add(uniq, n, wYawCompat[i]);
            n = add(uniq, n, hairWDown[i]);
            n = add(uniq, n, hairWUp[i]);
        }
        // The chest slot sits after every distinct weight and holds NaN, which equals nothing, and
        // slot() searches only below it.
        chestSlot = n;
        uniq[n++] = Double.NaN;
        // Slot indices are stored as short, which bounds the table size.
        if (n > Short.MAX_VALUE) {
            throw new IllegalArgumentException("слишком много весов наклона волос: " + n);
        }
        trigWeights = Arrays.copyOf(uniq, n);
        slotYaw = new short[hairN];
        slotYawCompat = new short[hairN];
        slotDown = new short[hairN];
        slotUp = new short[hairN];
        for (int i = 0; i < hairN; i++) {
            // Every weight looked up here was added above, so slot() finds it.
            slotYaw[i] = slot(trigWeights, chestSlot, wYaw[i]);
            slotYawCompat[i] = slot(trigWeights, chestSlot, wYawCompat[i]);
            slotDown[i] = slot(trigWeights, chestSlot, hairWDown[i]);
            slotUp[i] = slot(trigWeights, chestSlot, hairWUp[i]);
        }
    }

    /** Новый кэш синусов/косинусов по весам этих таблиц. */
    public TrigCache newTrigCache() {
        return new TrigCache(trigWeights, chestSlot);
    }

    public int pin() { return pin; }
    public int cols() { return cols; }
    public int rows() { return rows; }
    public int sheets() { return sheets; }

    public int clothCount() { return clothN; }
    public int hairCount() { return hairN; }

    public int frameSel(int node) { return frameSel[node]; }
    public double shearF(int sel) { return shearF[sel]; }
    public int clothRow(int node) { return clothRow[node]; }
    public int clothCol(int node) { return clothCol[node]; }
    public int clothSheet(int node) { return node / sn; }
    public boolean clothFree(int node) { return clothFree[node]; }
    public boolean clothAlive(int node) { return clothAlive[node]; }
    
    /**
     * Columns wrap, so col = -1 gives cols - 1; rows and sheets are not wrapped.
     */
    public int nid(int sheet, int row, int col) {
        return sheet * sn + row * cols + Math.floorMod(col, cols);
    }

    /** Вес поворота узла волос: compat — wYawCompat, иначе wYaw. */
    public double hairYawWeight(int node, boolean compat) {
        return compat ? wYawCompat[node] : wYaw[node];
    }

    /** Число слотов весов, включая слот груди. */
    public int trigSlots() {
        return trigWeights.length;
    }

    /** Ряд бедра: единственный с {@code rl.y == 12}, и он обязан совпасть с {@code HEAD.pin}. */
    private static int derivePin(float[] rl, int headerPin, int rows, int cols) {
        int found = -1;
        for (int r = 0; r < rows; r++) {
            // Only the first node of each row in sheet 0 is tested, by exact float equality.
            if (rl[3 * (r * cols) + 1] == 12.0f) {
                if (found >= 0) throw new IllegalArgumentException(
                        "ряд бедра неоднозначен: rl.y = 12 у рядов " + found + " и " + r);
                found = r;
            }
        }
        if (found < 0) throw new IllegalArgumentException(
                "не найден ряд бедра: нет ряда с rl.y = 12");
        if (found != headerPin) throw new IllegalArgumentException(
                "ряд бедра " + found + " не совпал с HEAD.pin " + headerPin);
        return found;
    }

    /**
     * Linear search by ==, so a value already present is not added twice.
     */
    private static int add(double[] uniq, int n, double v) {
        for (int i = 0; i < n; i++) if (uniq[i] == v) return n;
        uniq[n] = v;
        return n + 1;
    }

    /**
     * Searches only the first count entries, which excludes the chest slot.
     */
    private static short slot(double[] uniq, int count, double v) {
        for (int i = 0; i < count; i++) if (uniq[i] == v) return (short) i;
        throw new IllegalStateException("вес " + v + " не попал в таблицу уникальных");
    }
}
