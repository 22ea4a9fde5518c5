package daldelin.dress.preset;

import java.util.Arrays;

/**
 * Счётчики: {@code CNTR}.
 */
public final class PresetCounters {
    /** Имена счётчиков, отсортированные для двоичного поиска. */
    public final String[] keys;
    /** Значения, параллельно {@link #keys}. */
    public final long[] values;

    /**
     * keys must be non-null and sorted in natural String order, or binarySearch results are
     * undefined. values must be at least as long as keys.
     */
    PresetCounters(String[] keys, long[] values) {
        this.keys = keys; this.values = values;
    }

    /** Позиция счётчика по имени, {@code -1}, если его нет. */
    public int indexOf(String key) {
        int i = Arrays.binarySearch(keys, key);
        // Collapses binarySearch's negative insertion point to -1.
        return i < 0 ? -1 : i;
    }

    public boolean has(String key) {
        return indexOf(key) >= 0;
    }

    /** Значение по имени. {@code IllegalArgumentException} — счётчика нет. */
    public long get(String key) {
        int i = indexOf(key);
        if (i < 0) throw new IllegalArgumentException("нет счётчика " + key);
        return values[i];
    }

    public int size() {
        return keys.length;
    }
}
