package daldelin.dress.core.runtime;

import java.util.Arrays;

import daldelin.dress.core.DressLog;

/**
 * Здоровье джоба и адаптивный потолок слотов симуляции: скользящее окно по кадрам, быстрое
 * понижение потолка под нагрузкой и медленное повышение после долгой чистоты.
 *
 * <p>Сигналы кадра: число слотов, занятых слотов, выполненных шагов и шагов со сбросом
 * подшагов, а также долгий ли шаг относительно периода кадра ({@link #LONG_STEP_FRACTION}).
 */
public final class JobHealth {

    /** Размер скользящего окна, с. */
    public static final double WINDOW_SEC = 2.0;
    /** Пауза после смены потолка, с. */
    public static final double COOLDOWN_SEC = 5.0;
    /** Сколько должна длиться чистота перед повышением потолка, с. */
    public static final double PROMOTE_CLEAN_SEC = 10.0;
    /** Занятость окна, начиная с которой потолок на ступень вниз. */
    public static final double BUSY_DEMOTE = 0.5;
    /** Доля сброшенных подшагов в окне, начиная с которой потолок на ступень вниз (при перегрузке). */
    public static final double DROP_DEMOTE = 0.25;
    /** Занятость бакета, выше которой он не считается чистым. */
    public static final double BUSY_CLEAN = 0.1;
    /** Шаг дольше этой доли периода кадра считается долгим. */
    public static final double LONG_STEP_FRACTION = 0.5;

    /** Минимум слотов в окне, чтобы решать о понижении. */
    public static final int MIN_SAMPLES = 30;

    /** Ёмкость кольца кадров (степень двойки). */
    static final int FRAME_RING = 1024;
    /** Шаг бакета, нс (250 мс). */
    static final long BUCKET_NANOS = 250_000_000L;
    /** Число бакетов долгой чистоты. */
    static final int CLEAN_BUCKETS = 40;

    /** Метка «не было». */
    private static final long NEVER = Long.MIN_VALUE;
    private static final long WINDOW_NANOS = Math.round(WINDOW_SEC * 1e9);
    private static final long COOLDOWN_NANOS = Math.round(COOLDOWN_SEC * 1e9);
    private static final long PROMOTE_NANOS = Math.round(PROMOTE_CLEAN_SEC * 1e9);

    // --- окно (очередь кадров + инкрементальные суммы) -------------------------------------

    private final long[] fTime = new long[FRAME_RING];
    private final int[] fSlots = new int[FRAME_RING];
    private final int[] fBusy = new int[FRAME_RING];
    private final int[] fAdv = new int[FRAME_RING];
    private final int[] fDrop = new int[FRAME_RING];
    /** Долгий ли шаг ({@link #LONG_STEP_FRACTION}) в кадре. */
    private final boolean[] fLong = new boolean[FRAME_RING];
    /**
     * Invariant: each w* sum equals the sum over the fSize frames starting at fHead; only
     * pushFrame and dropOldest change them.
     */
    private int fHead, fSize;
    private long wSlots, wBusy, wAdv, wDrop;
    private int wLong;

    // --- долгая чистота (кольцо бакетов) ----------------------------------------------------

    private final long[] bSlots = new long[CLEAN_BUCKETS];
    private final long[] bBusy = new long[CLEAN_BUCKETS];
    private long bOrigin;
    /**
     * MIN_VALUE means not started; the next bucketsTo sets the origin.
     */
    private long bCurrent = Long.MIN_VALUE;

    // --- состояние --------------------------------------------------------------------------

    private long observedSince = NEVER;
    /** Время последнего кадра. */
    private long lastNow = NEVER;
    private long lastChange = NEVER;
    /** Последний кадр со сбросом подшагов под перегрузкой. */
    private long lastOverloadDrop = NEVER;
    /** Смена потолка извне: следующий кадр отметит время смены. */
    private boolean stampChange;
    private int capMax;
    private int cap;
    /** Число шагов со сбросом подшагов без перегрузки джоба. */
    private long fpsDrop;
    /** Причина последней смены потолка. */
    private String reason = "смен не было";

    /**
     * @param capMax стартовый предел потолка
     */
    public JobHealth(int capMax) {
        this.capMax = Math.max(0, capMax);
        this.cap = this.capMax;
    }

    /**
     * Новый предел потолка. Если потолок с ним не совпадает, потолок встаёт на предел.
     *
     * @param capMax предел; отрицательный считается нулём
     */
    public void setCapMax(int capMax) {
        int max = Math.max(0, capMax);
        if (max == this.capMax) return;
        this.capMax = max;
        if (cap != max) {
            String msg = cap + " → " + max + ": сменился capMax (конфиг или пул)";
            cap = max;
            // There is no clock here, so the next onFrame stamps the change and starts the
            // cooldown. The cap moves to the new limit even upward: a cap demoted to 2 jumps to 5
            // when the limit goes from 3 to 5.
            stampChange = true;
            reason = msg;
        }
    }

    /**
     * Кадр: пополнить окна и решить о потолке.
     *
     * @param now          время кадра, нс
     * @param slots        число слотов в кадре
     * @param busy         из них занятых
     * @param advDone      выполнено шагов
     * @param advDrop      из них со сбросом подшагов
     * @param framePeriod  период кадра, нс ({@code ≤ 0} — неизвестен)
     * @param maxAdvance   самый долгий шаг, нс
     * @param adaptive     включён ли адаптивный потолок; выключен — потолок равен пределу
     * @return текущий потолок
     */
    public int onFrame(long now, int slots, int busy, int advDone, int advDrop,
                       long framePeriod, long maxAdvance, boolean adaptive) {
        if (!adaptive) {
            // Выключено — окна пусты, потолок на пределе.
            resetWindows();
            stampChange = false;
            if (cap != capMax) {
                reason = cap + " → " + capMax + ": адаптивный потолок выключен";
                cap = capMax;
                lastChange = now;
            }
            lastNow = now;
            return cap;
        }
        // Время пошло назад — окна сбрасываются, время смены не может быть в будущем.
        if (lastNow != NEVER && now < lastNow) {
            resetWindows();
            // A negative now - lastChange would hold the cooldown until the clock passed the old
            // stamp. Clamping restarts a full cooldown from now.
            if (lastChange != NEVER && lastChange > now) lastChange = now;
        }
        lastNow = now;
        if (stampChange) {
            lastChange = now;
            stampChange = false;
        }
        // Resets clear this, so promotion needs 10 s of observation since the last reset.
        if (observedSince == NEVER) observedSince = now;

        int s = Math.max(0, slots);
        // These clamps keep busy ≤ slots and drop ≤ advances, so the window ratios stay within
        // 0..1.
        int b = Math.min(Math.max(0, busy), s);
        int adv = Math.max(0, advDone);
        int drop = Math.min(Math.max(0, advDrop), adv);
        // At 60 fps (16 666 667 ns), a step counts as long above 8 333 333.5 ns.
        boolean longStep = framePeriod > 0 && maxAdvance > framePeriod * LONG_STEP_FRACTION;

        // --- окно: вытолкнуть старые, добавить кадр, бакет чистоты --------------------------
        long horizon = now - WINDOW_NANOS;
        while (fSize > 0 && fTime[fHead] <= horizon) dropOldest();
        pushFrame(now, s, b, adv, drop, longStep);
        // This must run before indexing, because the first call moves bCurrent from MIN_VALUE to
        // 0.
        bucketsTo(now);
        int cur = (int) Math.floorMod(bCurrent, (long) CLEAN_BUCKETS);
        bSlots[cur] += s;
        bBusy[cur] += b;

        // Перегрузка — в окне есть занятые слоты или долгие шаги. Сброс подшагов без неё
        // считается просадкой FPS, а не виной джоба.
        boolean overload = wBusy > 0 || wLong > 0;
        if (drop > 0) {
            if (overload) lastOverloadDrop = now;
            else fpsDrop += drop;
        }

        // --- пауза после смены ----------------------------------------------------------------
        if (lastChange != NEVER && now - lastChange < COOLDOWN_NANOS) return cap;

        // --- понижение под нагрузкой ----------------------------------------------------------
        if (cap > 1 && wSlots >= MIN_SAMPLES) {
            boolean busyHigh = wBusy >= BUSY_DEMOTE * wSlots;
            boolean dropHigh = overload && wAdv > 0 && wDrop >= DROP_DEMOTE * wAdv;
            if (busyHigh || dropHigh) {
                long busyPct = Math.round(100 * (double) wBusy / wSlots);
                long dropPct = wAdv > 0 ? Math.round(100 * (double) wDrop / wAdv) : 0;
                change(cap - 1, now, "шаг не успевает (занято " + busyPct + " % мест, сброс подшагов "
                        + dropPct + " %)");
                return cap;
            }
        }

        // --- повышение после долгой чистоты ---------------------------------------------------
        // Наблюдаем не меньше PROMOTE_CLEAN_SEC, столько же нет сбросов под перегрузкой
        // и все бакеты чисты.
        if (cap < capMax && now - observedSince >= PROMOTE_NANOS
                && (lastOverloadDrop == NEVER || now - lastOverloadDrop >= PROMOTE_NANOS)
                && bucketsClean()) {
            change(cap + 1, now, "нагрузка спала");
        }
        return cap;
    }

    /** Текущий потолок. */
    public int cap() {
        return cap;
    }

    /** Текущий предел. */
    public int capMax() {
        return capMax;
    }

    /** Число шагов со сбросом подшагов без перегрузки джоба. */
    public long advancesWithFpsDrop() {
        return fpsDrop;
    }

    /** Причина последней смены потолка: откуда, куда и почему. */
    public String lastChangeReason() {
        return reason;
    }

    private void change(int to, long now, String why) {
        String msg = cap + " → " + to + ": " + why;
        cap = to;
        lastChange = now;
        reason = msg;
        // Only demotion and promotion are logged; setCapMax and the adaptive-off path are not.
        DressLog.info("потолок физики " + msg);
    }

    // --- окна ---------------------------------------------------------------------------------

    private void pushFrame(long t, int s, int b, int adv, int drop, boolean longStep) {
        // Above 512 fps, 1024 frames cover less than 2 s, so the window shortens.
        if (fSize == FRAME_RING) dropOldest(); // предохранитель от переполнения кольца
        // The mask works as a modulo only because FRAME_RING is a power of two.
        int i = (fHead + fSize) & (FRAME_RING - 1);
        fTime[i] = t;
        fSlots[i] = s;
        fBusy[i] = b;
        fAdv[i] = adv;
        fDrop[i] = drop;
        fLong[i] = longStep;
        fSize++;
        wSlots += s;
        wBusy += b;
        wAdv += adv;
        wDrop += drop;
        if (longStep) wLong++;
    }

    private void dropOldest() {
        int i = fHead;
        wSlots -= fSlots[i];
        wBusy -= fBusy[i];
        wAdv -= fAdv[i];
        wDrop -= fDrop[i];
        if (fLong[i]) wLong--;
        fHead = (fHead + 1) & (FRAME_RING - 1);
        fSize--;
    }

    // --- бакеты чистоты ---------------------------------------------------------------------

    /** Довести кольцо бакетов до времени {@code now}, обнуляя пропущенные. */
    private void bucketsTo(long now) {
        if (bCurrent == Long.MIN_VALUE) {
            bOrigin = now;
            bCurrent = 0;
            Arrays.fill(bSlots, 0L);
            Arrays.fill(bBusy, 0L);
            return;
        }
        long id = Math.floorDiv(now - bOrigin, BUCKET_NANOS);
        long gap = id - bCurrent;
        if (gap <= 0) return;
        // A long pause zeroes all 40 buckets once; a 3 s gap zeroes 12.
        long n = Math.min(gap, CLEAN_BUCKETS);
        for (long k = 1; k <= n; k++) {
            int j = (int) Math.floorMod(bCurrent + k, (long) CLEAN_BUCKETS);
            bSlots[j] = 0;
            bBusy[j] = 0;
        }
        bCurrent = id;
    }

    /** Нет ни одного бакета с занятостью выше {@link #BUSY_CLEAN}. */
    private boolean bucketsClean() {
        for (int j = 0; j < CLEAN_BUCKETS; j++) {
            // An empty bucket counts as clean. 3 busy of 20 slots gives 3 > 2.0, which is not
            // clean.
            if (bBusy[j] > BUSY_CLEAN * bSlots[j]) return false;
        }
        return true;
    }

    // --- сброс --------------------------------------------------------------------------------

    /**
     * Сбросить окно кадров, бакеты и отсчёты наблюдения. {@link #cap} и {@link #reason}
     * сохраняются.
     */
    private void resetWindows() {
        // lastChange and fpsDrop also survive.
        fHead = fSize = 0;
        wSlots = wBusy = wAdv = wDrop = 0;
        wLong = 0;
        bCurrent = Long.MIN_VALUE;
        observedSince = NEVER;
        lastOverloadDrop = NEVER;
    }
}
