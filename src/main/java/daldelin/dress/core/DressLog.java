package daldelin.dress.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Throttled log hub for the foundation layer.
 *
 * <p>The hot paths (every entity, every render frame) must not spam the log.
 * {@link #warnOnce} coalesces repeats by key — the first sighting of a
 * condition is logged, the rest are counted — and {@link #suppressed()}
 * reports how many repeats were dropped.
 *
 * <p>Lines go to a {@link Sink}; until another one is installed, warnings and
 * errors print to stderr and everything else to stdout. Keeping this class
 * free of logging libraries means the foundation jar carries no logging
 * dependency of its own.
 */
public final class DressLog {

    /**
     * Levels are ordered: the default sink sends WARN and ERROR (level >= WARN) to stderr, so any
     * new level must keep that ordering.
     */
    public static final int DEBUG = 0, INFO = 1, WARN = 2, ERROR = 3;

    /** Prefix put in front of every emitted line. */
    public static final String PREFIX = "[DaldelinDress] ";

    /** Upper bound on the per-entity once-key set before LRU eviction kicks in. */
    public static final int MAX_ENTITY_ONCE_KEYS = 512;

    /** Where lines go. */
    public interface Sink {
        void log(int level, String message, Throwable cause);
    }

    /**
     * Volatile so a sink installed on one thread is seen by every emitting thread without a lock.
     */
    private static volatile Sink sink = (lv, m, t) -> {
        java.io.PrintStream out = lv >= WARN ? System.err : System.out;
        out.println(m);
        if (t != null) {
            t.printStackTrace();
        }
    };

    private static volatile boolean debug;

    /**
     * Concurrent set whose add returns true for exactly one caller per key, so two racing callers
     * still log once. Keys stay until resetForTests.
     */
    private static final Set<String> ONCE = ConcurrentHashMap.newKeySet();

    /** Access-ordered LRU of "key:uuid" entries — bounded so an endless stream
     *  of distinct dressed entities cannot leak memory through the log hub. */
    private static final LinkedHashMap<String, Boolean> ENTITY_ONCE =
            new LinkedHashMap<String, Boolean>(64, 0.75f, true) {
                // Runs after each put. With access order the eldest entry is the least recently
                // touched key, which caps the map at MAX_ENTITY_ONCE_KEYS entries.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> e) {
                    return size() > MAX_ENTITY_ONCE_KEYS;
                }
            };

    private static final AtomicLong SUPPRESSED = new AtomicLong();

    private DressLog() {}

    public static void setSink(Sink s) {
        if (s != null) {
            sink = s;
        }
    }

    public static void setDebugEnabled(boolean on) {
        debug = on;
    }

    public static boolean isDebugEnabled() {
        return debug;
    }

    public static void debug(String msg) {
        if (debug) {
            emit(DEBUG, "[debug] " + msg, null);
        }
    }

    public static void info(String msg) {
        emit(INFO, msg, null);
    }

    public static void warn(String msg) {
        emit(WARN, msg, null);
    }

    public static void warn(String msg, Throwable t) {
        emit(WARN, msg, t);
    }

    public static void error(String msg, Throwable t) {
        emit(ERROR, msg, t);
    }

    /** Logs {@code msg} only the first time {@code key} is seen; later hits
     *  bump {@link #suppressed()} instead. */
    public static void warnOnce(String key, String msg, Throwable t) {
        if (ONCE.add(key)) {
            emit(WARN, msg, t);
        } else {
            SUPPRESSED.incrementAndGet();
        }
    }

    /** Info-level sibling of {@link #warnOnce}, for first-occurrence notices
     *  that are not faults. */
    public static void infoOnce(String key, String msg) {
        // Shares ONCE with warnOnce, so a key already used by either method suppresses the other.
        if (ONCE.add(key)) {
            emit(INFO, msg, null);
        } else {
            SUPPRESSED.incrementAndGet();
        }
    }

    /**
     * Per-entity variant: keyed by {@code key + ":" + uuid}, with the keys
     * held in a bounded access-ordered LRU (see {@link #MAX_ENTITY_ONCE_KEYS})
     * so unbounded entity churn cannot leak. An evicted key's next sighting
     * simply warns again, the only cost of the eviction.
     */
    public static void warnOnceFor(UUID id, String key, String msg, Throwable t) {
        // A null id still builds a key, since string concatenation yields "key:null".
        String k = key + ':' + id;
        boolean fresh;
        // An access-ordered LinkedHashMap reorders even when an existing key is put, so every
        // touch needs the lock. emit stays outside it so a slow sink never blocks other threads
        // here.
        synchronized (ENTITY_ONCE) {
            // put returns null only for an absent key. A repeat put also moves the key to most
            // recent, so entities that keep warning are evicted last.
            fresh = ENTITY_ONCE.put(k, Boolean.TRUE) == null;
        }
        if (fresh) {
            emit(WARN, msg, t);
        } else {
            SUPPRESSED.incrementAndGet();
        }
    }

    public static long suppressed() {
        return SUPPRESSED.get();
    }

    /** Distinct once-keys tracked (telemetry / bound checks). */
    public static int onceKeys() {
        return ONCE.size();
    }

    /** Test hook: start from a clean slate so ordering cannot leak between cases. */
    static void resetForTests() {
        ONCE.clear();
        synchronized (ENTITY_ONCE) {
            ENTITY_ONCE.clear();
        }
        SUPPRESSED.set(0);
    }

    /**
     * Sink failures are swallowed and that line is lost.
     */
    private static void emit(int level, String msg, Throwable t) {
        try {
            // Every line carries PREFIX, e.g. debug("x") emits "[DaldelinDress] [debug] x".
            sink.log(level, PREFIX + msg, t);
        } catch (Throwable ignored) {
            // the log hub must never break what it observes
        }
    }
}
