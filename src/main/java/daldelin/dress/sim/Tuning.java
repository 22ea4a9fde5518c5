package daldelin.dress.sim;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import daldelin.dress.core.DressLog;

/**
 * Неизменяемый набор ключей доводки DaldelinDress. Значения по умолчанию читаются из
 * {@link #RESOURCE} в classpath; отсутствующий или нечитаемый файл даёт {@link #empty()}.
 */
public final class Tuning {

    /** Ресурс по умолчанию в classpath ядра. */
    public static final String RESOURCE = "votivedress/tuning.properties";

    /**
     * One shared instance for every empty result. of() and load() return it instead of allocating.
     */
    private static final Tuning EMPTY = new Tuning(Collections.emptyMap());

    /** Значения, разобранные однажды, и потокобезопасно; {@code null} до первого обращения. */
    private static volatile Tuning defaults;

    private final Map<String, String> values;

    private Tuning(Map<String, String> values) {
        this.values = values;
    }

    /**
     * {@link #RESOURCE} в classpath ядра, разобранный однажды. Пустой тюнинг, если файла нет
     * либо при ошибке чтения.
     */
    public static Tuning defaults() {
        // Double-checked locking. The volatile field publishes the parsed instance, so load() runs
        // at most once. A failed or missing file caches EMPTY and is never retried.
        Tuning t = defaults;
        if (t == null) {
            synchronized (Tuning.class) {
                t = defaults;
                if (t == null) defaults = t = load();
            }
        }
        return t;
    }

    /** Тюнинг из набора свойств; {@code null} и пустой набор дают {@link #empty()}. */
    public static Tuning of(Properties p) {
        if (p == null || p.isEmpty()) return EMPTY;
        Map<String, String> m = new LinkedHashMap<>();
        for (String name : p.stringPropertyNames()) {
            String v = p.getProperty(name);
            // Keys and values are trimmed. Two names that differ only by surrounding spaces
            // collapse into one key, and which value survives is not defined.
            if (v != null) m.put(name.trim(), v.trim());
        }
        // A TreeMap keeps keys sorted, so keys() and toString() give a stable order.
        return m.isEmpty() ? EMPTY : new Tuning(Collections.unmodifiableMap(new TreeMap<>(m)));
    }

    /** Тюнинг без единого значения: любой запрос дефолтный. */
    public static Tuning empty() {
        return EMPTY;
    }

    /** Число как есть; битое значение, принятое за дефолт, пишется в лог однократно. */
    public double get(String key, double fallback) {
        String v = values.get(key);
        if (v == null || v.isEmpty()) return fallback;
        try {
            double d = Double.parseDouble(v);
            // NaN is rejected and logged. "Infinity" and "-Infinity" parse and are returned as
            // they are.
            if (!Double.isNaN(d)) return d;
        } catch (NumberFormatException ignored) {
        }
        bad(key, v, Double.toString(fallback));
        return fallback;
    }

    /** Целое; принимает и дробную запись без остатка. */
    public int getInt(String key, int fallback) {
        String v = values.get(key);
        if (v == null || v.isEmpty()) return fallback;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException ignored) {
        }
        try {
            double d = Double.parseDouble(v);
            // Accepts an exact whole number in any double form: "3.0" and "1e3" give 3 and 1000,
            // while "2.5" or "3e10" fall back.
            if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) return (int) d;
        } catch (NumberFormatException ignored) {
        }
        bad(key, v, Integer.toString(fallback));
        return fallback;
    }

    /** true/false в любом регистре, 1/0 тоже. */
    public boolean getBool(String key, boolean fallback) {
        String v = values.get(key);
        if (v == null || v.isEmpty()) return fallback;
        if (v.equalsIgnoreCase("true") || v.equals("1")) return true;
        if (v.equalsIgnoreCase("false") || v.equals("0")) return false;
        bad(key, v, Boolean.toString(fallback));
        return fallback;
    }

    /** Есть ли ключ в наборе, каким бы ни было значение. */
    public boolean has(String key) {
        return values.containsKey(key);
    }

    /** Нет ни одного ключа: все запросы отвечают дефолтами. */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    public Set<String> keys() {
        return values.keySet();
    }

    /**
     * Копия с одним переопределением; исходный набор не меняется.
     */
    public Tuning with(String key, double value) {
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("пустой ключ Tuning");
        Map<String, String> m = new TreeMap<>(values);
        // The value is stored as text through Double.toString, so get() parses back exactly the
        // same double.
        m.put(key.trim(), Double.toString(value));
        return new Tuning(Collections.unmodifiableMap(m));
    }

    @Override
    public String toString() {
        return "Tuning" + values;
    }

    /** Разбор {@link #RESOURCE} из classpath в UTF-8. */
    private static Tuning load() {
        ClassLoader cl = Tuning.class.getClassLoader();
        InputStream in = cl == null
                ? ClassLoader.getSystemResourceAsStream(RESOURCE)
                : cl.getResourceAsStream(RESOURCE);
        if (in == null) return EMPTY;
        Properties p = new Properties();
        // Properties.load(InputStream) would read ISO-8859-1. The UTF-8 reader keeps non-Latin
        // values intact. Closing the reader also closes the stream.
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException | IllegalArgumentException e) {
            DressLog.warnOnce("tuning.read",
                    "не прочитан " + RESOURCE + ": числа документов", e);
            return EMPTY;
        }
        Tuning t = of(p);
        if (!t.isEmpty()) DressLog.info(RESOURCE + ": " + t.values.size() + " ключей доводки");
        return t;
    }

    private static void bad(String key, String value, String fallback) {
        // The warnOnce key includes the tuning key, so each bad key is logged once, whichever
        // getter hit it.
        DressLog.warnOnce("tuning.value." + key,
                "битое значение " + key + " = \"" + value + "\" в " + RESOURCE
                        + ": берётся умолчание " + fallback, null);
    }
}
