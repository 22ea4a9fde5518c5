package daldelin.dress.core.runtime;

/**
 * Ранжирование кандидатов: сначала по ключу срочности, затем по расстоянию.
 *
 *   key 0 — starve >= STARVE_HARD
 *   key 1 — self
 *   key 2 — starve >= STARVE_SOFT
 *   key 3 — остальные
 */
public final class SchedulePolicy {

    /** Максимум кандидатов. */
    public static final int MAX_CANDIDATES = 64;

    public static final int STARVE_SOFT = 3;
    public static final int STARVE_HARD = 6;

    public final double[] dist = new double[MAX_CANDIDATES];
    public final boolean[] self = new boolean[MAX_CANDIDATES];
    public final int[] starve = new int[MAX_CANDIDATES];
    /** Выходной порядок индексов кандидатов. */
    public final int[] order = new int[MAX_CANDIDATES];
    public int count;

    private final int[] key = new int[MAX_CANDIDATES];

    /** Сортирует индексы вставкой в order[] и возвращает, сколько первых брать при данном cap. */
    public int rank(int cap) {
        // A negative count means no candidates; more than MAX_CANDIDATES is clamped.
        final int n = count < 0 ? 0 : Math.min(count, MAX_CANDIDATES);
        for (int i = 0; i < n; i++) {
            key[i] = keyOf(i);
            // вставка i в order[0..i): держим порядок по (key, dist)
            int j = i - 1;
            // The strict comparison keeps the sort stable, so equal key and distance keep index
            // order. Double.compare puts NaN distances last within a key.
            while (j >= 0 && before(i, order[j])) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = i;
        }
        // order is filled even when cap is zero or negative.
        return cap <= 0 ? 0 : Math.min(n, cap);
    }

    private int keyOf(int i) {
        final int s = starve[i];
        // Hard starvation outranks self; soft starvation only outranks the rest.
        if (s >= STARVE_HARD) return 0;
        if (self[i]) return 1;
        if (s >= STARVE_SOFT) return 2;
        return 3;
    }

    /** Строго ли a раньше b: сначала по ключу, затем по расстоянию. */
    private boolean before(int a, int b) {
        if (key[a] != key[b]) return key[a] < key[b];
        return Double.compare(dist[a], dist[b]) < 0;
    }
}
