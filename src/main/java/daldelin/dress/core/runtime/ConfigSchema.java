package daldelin.dress.core.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Формальная схема ключей конфига: каждый ключ задан {@code путь + тип + дефолт + допустимый
 * диапазон или перечисление + момент применения}. Здесь же приведение сырых значений к типу
 * ключа ({@link #coerce}) и межключевые правила ({@link #applyCrossRules}).
 */
public final class ConfigSchema {

    /** Тип значения ключа. */
    public enum Type { BOOL, INT, DOUBLE, ENUM, STRING }

    /** Когда вступает в силу новое значение ключа. */
    public enum Apply { NEXT_FRAME, NEXT_STEP, IMMEDIATE, RELOAD }

    /** Границ числу нет. */
    private static final double NO_RANGE = Double.NaN;

    /**
     * Один ключ. {@code INT} бывает диапазоном ({@link #min}&hellip;{@link #max}) или
     * перечислением чисел ({@link #values} с их строковыми именами) — как {@code pupilSign}.
     * Перечисления сравниваются без учёта регистра.
     */
    public static final class Key {

        public final String path;
        public final Type type;
        /** {@link Boolean} / {@link Integer} / {@link Double} / {@link String}. */
        public final Object def;
        /** Диапазон чисел; для {@link Type#BOOL}/{@link Type#ENUM}/{@link Type#STRING} — {@link #NO_RANGE}. */
        public final double min, max;
        /** Для {@link Type#ENUM} — допустимые строки; для перечисления чисел — их имена; иначе {@code null}. */
        public final String[] values;
        private final int[] allowed;
        public final Apply apply;

        private Key(String path, Type type, Object def, double min, double max, String[] values, int[] allowed, Apply apply) {
            this.path = path;
            this.type = type;
            this.def = def;
            this.min = min;
            this.max = max;
            this.values = values;
            this.allowed = allowed;
            this.apply = apply;
        }

        @Override public String toString() {
            return path;
        }
    }

    /**
     * Голое десятичное число: «0.5» да, «0.5x» / «1,5» / «NaN» / «Infinity» / «8 » нет
     * (пробелы по краям срезаются до проверки).
     */
    private static final Pattern NUMBER = Pattern.compile("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?");

    /**
     * Paths must be unique, because the static block below aborts class initialization on a
     * repeat. applyCrossRules walks keys in this order.
     */
    public static final Key[] KEYS = {
            // Главный рубильник.
            bool("enabled", true, Apply.NEXT_FRAME),

            // Потоки и бюджеты. simThreads — размер пула, меняется только перезагрузкой.
            integer("simThreads", 0, 0, 4, Apply.RELOAD),
            integer("maxSimulated", 3, 0, 8, Apply.NEXT_FRAME),
            integer("maxDressedFull", 3, 1, 16, Apply.NEXT_FRAME),
            integer("maxDressed", 8, 1, 64, Apply.NEXT_FRAME),
            integer("maxShadowed", 2, 0, 16, Apply.NEXT_FRAME),
            bool("adaptiveSimCap", true, Apply.NEXT_FRAME),

            // LOD-дистанции, блоков. sim/copies/backside не выше render — см. applyCrossRules.
            real("simDistance", 32.0, 0, 128, Apply.NEXT_FRAME),
            real("renderDistance", 64.0, 0, 256, Apply.NEXT_FRAME),
            real("copiesDistance", 32.0, 0, 256, Apply.NEXT_FRAME),
            real("backsideDistance", 48.0, 0, 256, Apply.NEXT_FRAME),
            real("cullMarginBlocks", 0.6, 0, 2, Apply.NEXT_FRAME),

            // Камера и слои.
            oneOf("shadow", "FACE", Apply.NEXT_FRAME, "FACE", "OFF"),
            oneOf("firstPersonHair", "HIDE", Apply.NEXT_FRAME, "HIDE", "SHOW"),
            oneOf("gui", "REST", Apply.NEXT_FRAME, "REST", "OFF"),
            oneOf("cloakPolicy", "HIDE_DRESS", Apply.NEXT_FRAME, "HIDE_DRESS", "IGNORE"),

            // Коллайдеры.
            oneOf("breastCollider", "AUTO", Apply.NEXT_STEP, "AUTO", "ON", "OFF"),
            real("chestUpWeight", 0.5, 0, 1, Apply.NEXT_STEP),

            // Глаза. pupilSign — только -1 или 1.
            intOneOf("pupilSign", 1, Apply.NEXT_FRAME, -1, 1),
            bool("eyes", true, Apply.NEXT_FRAME),

            // Путь буфера вершин.
            oneOf("vertexPath", "AUTO", Apply.NEXT_FRAME, "AUTO", "SODIUM", "VANILLA"),

            // Диагностика.
            bool("debug.noCull", false, Apply.NEXT_FRAME),
            bool("debug.colliders", false, Apply.NEXT_FRAME),
            bool("debug.penNodes", false, Apply.NEXT_FRAME),
            bool("debug.logPasses", false, Apply.NEXT_FRAME),
            bool("debug.verbose", false, Apply.IMMEDIATE),
            text("debug.selfSkinFile", "", Apply.IMMEDIATE),
            bool("debug.gsitCopyDress", false, Apply.NEXT_FRAME),
    };

    /**
     * Межключевые правила — те, что нельзя выразить границами одного ключа:
     * {@code simDistance}/{@code copiesDistance}/{@code backsideDistance} не выше
     * {@code renderDistance}, {@code maxDressedFull}/{@code maxShadowed} не выше
     * {@code maxDressed}. Превышающие значения урезаются в {@code values} на месте.
     *
     * @return пути урезанных ключей; пусто — правила уже выполнены.
     */
    public static List<String> applyCrossRules(Map<String, Object> values) {
        ArrayList<String> trimmed = new ArrayList<>();
        if (values == null) return trimmed;
        // Both caps come from the coerced value or the default, clamped to the key's range, so the
        // dressed cap is at least 1.
        double render = numeric(values, "renderDistance");
        double dressed = numeric(values, "maxDressed");
        for (Key k : KEYS) {
            double cap;
            if (contains(NOT_ABOVE_RENDER, k.path)) cap = render;
            else if (contains(NOT_ABOVE_DRESSED, k.path)) cap = dressed;
            else continue;
            // A missing or unparseable key counts as its default, so a default above the cap gets
            // written in. With renderDistance 40, an absent backsideDistance (default 48) is added
            // as 40.0. The map must accept put whenever a trim happens.
            if (numeric(values, k.path) > cap) {
                // Without the Object cast, the conditional would promote both branches to double
                // and INT keys would receive a Double. Here maxShadowed gets Integer 3 when
                // maxDressed is 3.
                values.put(k.path, k.type == Type.INT ? (Object) (int) cap : cap);
                trimmed.add(k.path);
            }
        }
        return trimmed;
    }

    private static final String[] NOT_ABOVE_RENDER = { "simDistance", "copiesDistance", "backsideDistance" };
    private static final String[] NOT_ABOVE_DRESSED = { "maxDressedFull", "maxShadowed" };

    /** Значение числового ключа; не приводится — дефолт. */
    private static double numeric(Map<String, Object> values, String path) {
        // The path must name an INT or DOUBLE key of the schema.
        Key k = BY_PATH.get(path);
        Object c = coerce(k, values.get(path));
        return ((Number) (c != null ? c : k.def)).doubleValue();
    }

    private static boolean contains(String[] paths, String path) {
        for (String p : paths) if (p.equals(path)) return true;
        return false;
    }

    private static final Map<String, Key> BY_PATH = new HashMap<>();

    static {
        // BY_PATH must be declared above this block. A repeated path throws here and the class
        // fails to initialize.
        for (Key k : KEYS) if (BY_PATH.put(k.path, k) != null)
            throw new IllegalStateException("повтор ключа схемы " + k.path);
    }

    private ConfigSchema() { }

    /** Ключ по пути или {@code null}. */
    public static Key byPath(String path) {
        return path == null ? null : BY_PATH.get(path);
    }

    /**
     * Приводит сырое значение к типу ключа — {@code Boolean} / {@code Integer} / {@code Double} /
     * {@code String}; числа зажимаются в диапазон ключа. Не приводится — {@code null}.
     */
    public static Object coerce(Key k, Object raw) {
        if (k == null || raw == null) return null;
        return switch (k.type) {
            case BOOL -> toBool(raw);
            case INT -> toInt(k, raw);
            case DOUBLE -> toDouble(k, raw);
            case ENUM -> toEnum(k, raw);
            // Only String instances pass; numbers and booleans are not converted.
            case STRING -> raw instanceof String s ? s : null;
        };
    }

    /** Совпадает ли приведённое значение с дефолтом ключа. */
    public static boolean isDefault(Key k, Object value) {
        Object c = coerce(k, value);
        // The comparison is made after coercion, so simThreads "-5" clamps to 0 and counts as
        // default. A value that cannot be coerced is never default.
        return c != null && c.equals(k.def);
    }

    /**
     * Текст значения: целые дробные пишутся без точки ({@code 0.0 → "0"}, {@code 0.5 → "0.5"});
     * не приводится — {@code null}.
     */
    public static String format(Key k, Object value) {
        Object c = coerce(k, value);
        if (c == null) return null;
        if (k.type != Type.DOUBLE) return c.toString();
        double v = (double) c;
        // Whole values below 1e15 print as integers, so 64.0 becomes "64". Larger ones fall to
        // Double.toString, so 1e15 becomes "1.0E15".
        return v == Math.rint(v) && Math.abs(v) < 1e15
                ? Long.toString((long) v)
                : Double.toString(v);
    }

    private static Boolean toBool(Object raw) {
        if (raw instanceof Boolean b) return b;
        if (raw instanceof String s) {
            String t = s.strip();
            // Only true/false in any case are accepted; "1" or "yes" give null.
            if (t.equalsIgnoreCase("true")) return Boolean.TRUE;
            if (t.equalsIgnoreCase("false")) return Boolean.FALSE;
        }
        return null;
    }

    /** Только целые; перечисление чисел — точное совпадение, диапазон — зажим. */
    private static Integer toInt(Key k, Object raw) {
        double v = number(raw);
        // Fractions are rejected ("2.5" gives null), but "2.0" and "2e0" give 2.
        if (Double.isNaN(v) || v != Math.rint(v)) return null;
        // A listed key rejects instead of clamping: pupilSign "0" gives null, "-1.0" gives -1.
        if (k.allowed != null) {
            for (int a : k.allowed) if (a == v) return a;
            return null;
        }
        // Clamping comes before the cast so the int is always in range; an infinite Number lands
        // on a bound.
        return (int) Math.max(k.min, Math.min(k.max, v));
    }

    private static Double toDouble(Key k, Object raw) {
        double v = number(raw);
        if (Double.isNaN(v)) return null;
        // Infinities clamp to the bounds; renderDistance "1e3" gives 256.0.
        return Math.max(k.min, Math.min(k.max, v));
    }

    /** Допустимая строка в написании схемы; принимает и {@link Enum} по {@link Enum#name()}. */
    private static String toEnum(Key k, Object raw) {
        String s = raw instanceof String str ? str.strip() : raw instanceof Enum<?> e ? e.name() : null;
        if (s == null) return null;
        // The schema's spelling is returned, so "face" becomes "FACE".
        for (String v : k.values) if (v.equalsIgnoreCase(s)) return v;
        return null;
    }

    /** Число из {@link Number} или строки по {@link #NUMBER}; иначе NaN. */
    private static double number(Object raw) {
        if (raw instanceof Number n) return n.doubleValue();
        if (raw instanceof String s) {
            String t = s.strip();
            // The pattern also rejects "+1", "01", ".5" and "5.".
            if (NUMBER.matcher(t).matches()) return Double.parseDouble(t);
        }
        return Double.NaN;
    }

    private static Key bool(String path, boolean def, Apply apply) {
        return new Key(path, Type.BOOL, def, NO_RANGE, NO_RANGE, null, null, apply);
    }

    private static Key integer(String path, int def, int min, int max, Apply apply) {
        return new Key(path, Type.INT, def, min, max, null, null, apply);
    }

    /** Целое из перечисления: диапазон — от наименьшего до наибольшего допустимого. */
    private static Key intOneOf(String path, int def, Apply apply, int... allowed) {
        String[] names = new String[allowed.length];
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        for (int i = 0; i < allowed.length; i++) {
            names[i] = Integer.toString(allowed[i]);
            lo = Math.min(lo, allowed[i]);
            hi = Math.max(hi, allowed[i]);
        }
        // The array is cloned, so later writes to the caller's array do not change the key. For
        // -1, 1 the range is -1 to 1 and the names are "-1", "1".
        return new Key(path, Type.INT, def, lo, hi, names, allowed.clone(), apply);
    }

    private static Key real(String path, double def, double min, double max, Apply apply) {
        return new Key(path, Type.DOUBLE, def, min, max, null, null, apply);
    }

    private static Key oneOf(String path, String def, Apply apply, String... values) {
        return new Key(path, Type.ENUM, def, NO_RANGE, NO_RANGE, values, null, apply);
    }

    private static Key text(String path, String def, Apply apply) {
        return new Key(path, Type.STRING, def, NO_RANGE, NO_RANGE, null, null, apply);
    }
}
