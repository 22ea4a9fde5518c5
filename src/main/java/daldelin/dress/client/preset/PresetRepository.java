package daldelin.dress.client.preset;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import daldelin.dress.client.Guard;
import daldelin.dress.client.skin.NativeImages;
import daldelin.dress.client.skin.SkinDecodeWorker;
import daldelin.dress.client.skin.SkinWatcher;
import daldelin.dress.core.DressLog;
import daldelin.dress.preset.Preset;
import daldelin.dress.preset.PresetFormatException;
import daldelin.dress.preset.PresetReader;
import daldelin.dress.preset.PresetValidator;
import daldelin.dress.sim.TargetTables;
import daldelin.dress.skin.SkinHash;
import daldelin.dress.skin.SkinImage;

/**
 * Хранилище пресетов на клиенте: читает подкаталоги каталога пресетов, собирает неизменный
 * {@link Index} и публикует его в одном поле.
 *
 * <h3>Каталог</h3>
 * Каждый подкаталог с {@code preset.bin} — один пресет; имя пресета — имя папки. Хеши внутри
 * {@link Entry} — LE-hex из бинаря. Скан нерекурсивный: один {@code Files.list}.
 *
 * <h3>Потоки</h3>
 * {@link #reloadAsync} читает и разбирает пресеты на IO-{@link Executor}, на клиентский поток
 * возвращается только для публикации поля {@link #current}. Порядок: обновить индекс →
 * {@code SkinDecodeWorker.clearCacheAsync()} → {@code SkinWatcher.onPresetsReloaded()}.
 *
 * <h3>Сбои</h3>
 * Сбой разбора пропускает только его пресет, остальные загружаются.
 */
@Environment(EnvType.CLIENT)
public final class PresetRepository {

    /** Ключ md5-провенанса ручного слоя в шапке пресета. */
    static final String HAND_PROVENANCE_KEY = "skin_under_hand.png";
    /** Порог непрозрачности пикселя ручного слоя: alpha ≥ 128. */
    static final int HAND_ALPHA_MIN = 128;

    /**
     * These fields are volatile so that a reload on another thread sees the values set by init.
     */
    private static volatile Path root;
    private static volatile Executor io;

    /** Текущий неизменный индекс. Стартово пустой. */
    private static volatile Index current = Index.EMPTY;

    private PresetRepository() {
    }

    /** Привязка каталога пресетов и IO-исполнителя. */
    public static void init(Path directory, Executor ioExecutor) {
        // Nulls are rejected here so that reloadAsync can treat a null field as "init not called".
        if (directory == null || ioExecutor == null) {
            throw new IllegalArgumentException("PresetRepository.init: null");
        }
        root = directory;
        io = ioExecutor;
    }

    /**
     * Пере-скан каталога на IO-исполнителе с публикацией нового индекса; затем сбрасывается кэш
     * скинов через {@link SkinDecodeWorker#clearCacheAsync()} и уведомляется
     * {@code SkinWatcher.onPresetsReloaded}. Future получает строки сводки после публикации;
     * завершается ошибкой, если не вызван init, исполнитель отказал или упал весь скан.
     */
    public static CompletableFuture<List<String>> reloadAsync() {
        // The volatile fields are read once into locals so that the null check and the task both
        // use the same pair, even if init runs concurrently.
        Path dir = root;
        Executor exec = io;
        if (dir == null || exec == null) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("PresetRepository.init не вызван"));
        }
        CompletableFuture<List<String>> done = new CompletableFuture<>();
        try {
            exec.execute(() -> {
                try {
                    List<String> lines = new ArrayList<>();
                    Index index = load(dir, lines);
                    publish(index, lines, done);
                } catch (Throwable t) {
                    // Сбой всего скана.
                    DressLog.error("пресеты: загрузка из " + dir + " сорвалась", t);
                    // The published index is left untouched on a whole-scan failure, so readers
                    // keep the previous one.
                    done.completeExceptionally(t);
                }
            });
        } catch (RuntimeException rejected) { // Executor отказал принять задачу
            done.completeExceptionally(rejected);
        }
        return done;
    }

    // ---- доступ к индексу ----------------------------------------------------------------

    /** Актуальный индекс. */
    public static Index current() {
        // Callers should hold the returned reference across related lookups, because a reload may
        // replace the field between calls.
        return current;
    }

    /** Пуст ли индекс. */
    public static boolean isEmpty() {
        return current.isEmpty();
    }

    /** Список имён пресетов (read-only, по возрастанию). */
    public static Collection<String> names() {
        return current.names();
    }

    // ---- скан (IO-поток) -----------------------------------------------------------------

    /** Полный пере-скан каталога; сводка и проблемы дописываются в {@code lines}. */
    static Index load(Path dir, List<String> lines) throws IOException {
        long t0 = System.nanoTime();
        List<Entry> list = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        // Name order makes "first wins" on duplicate hashes deterministic and meets the sorted
        // precondition of Index.of.
        for (Path sub : sortedSubdirs(dir)) {
            String name = sub.getFileName().toString();
            try {
                // Any IOException or RuntimeException from one preset, including validation, only
                // drops that preset.
                list.add(loadOne(sub, name, problems));
            } catch (PresetFormatException e) {
                skipped(name, e.getMessage(), e, problems);
            } catch (IOException | RuntimeException e) {
                // сбой одного пресета не должен сорвать загрузку остальных
                skipped(name, e.getClass().getSimpleName() + ": " + e.getMessage(), e, problems);
            }
        }
        Index index = Index.of(list);
        // Одна строка-сводка + строка на каждую проблему.
        StringBuilder head = new StringBuilder("пресетов: ").append(list.size());
        if (list.isEmpty()) {
            head.append(" (нет в ").append(dir).append(')');
        } else {
            head.append(" (");
            for (int i = 0; i < list.size(); i++) {
                head.append(i == 0 ? "" : ", ").append(list.get(i).name).append(" ✓");
            }
            head.append(')');
        }
        lines.add(head.toString());
        lines.addAll(problems);
        DressLog.info("пресеты: загружено " + list.size() + " из " + dir + " за "
                + ((System.nanoTime() - t0) / 1_000_000) + " мс");
        return index;
    }

    /** Один пресет: разбор, сверка имени из HEAD с папкой, валидация, ручной слой. */
    private static Entry loadOne(Path sub, String name, List<String> problems) throws IOException,
            PresetFormatException {
        ByteBuffer bb = ByteBuffer.wrap(Files.readAllBytes(sub.resolve("preset.bin")))
                .order(ByteOrder.LITTLE_ENDIAN);
        Preset p = PresetReader.read(bb);
        // A header name that differs from the folder name is not fatal; the folder name stays the
        // lookup key.
        if (!p.name.equals(name)) {
            // Пресет всё равно грузится под именем папки, но с предупреждением.
            warn(name, "HEAD.presetName «" + p.name + "» не совпадает с именем папки", problems);
        }
        PresetValidator.validate(p);
        SkinImage hand = loadHand(sub, name, p, problems);
        Entry e = new Entry(name, p, hand, TargetTables.of(p));
        DressLog.info("пресет " + e.describe());
        return e;
    }

    /**
     * Ручной слой: {@code hand.png} или {@code null}. Несовпадение размера со скином → WARN и
     * {@code null}. Несовпадение md5 с провенансом пресета — только WARN.
     */
    private static SkinImage loadHand(Path sub, String name, Preset p, List<String> problems)
            throws IOException {
        String baked = provenanceMd5(p, HAND_PROVENANCE_KEY);   // md5 слоя, с которым запечён пресет
        Path hp = sub.resolve("hand.png");
        if (!Files.isRegularFile(hp)) {
            // An empty baked md5 counts the same as no provenance entry.
            if (baked != null && !baked.isEmpty()) {
                warn(name, "нет hand.png, а пресет запечён с ручным слоем (md5 " + baked
                        + ") — слой не применяется", problems);
            }
            return null;
        }
        byte[] bytes = Files.readAllBytes(hp);
        // The md5 is taken over the raw file bytes, not the decoded pixels, so a re-encoded but
        // identical image still mismatches.
        String md5 = md5Hex(bytes);
        // An empty or absent baked md5 disables the check; a mismatch only warns and the layer is
        // still used.
        if (baked != null && !baked.isEmpty() && !baked.equals(md5)) {
            warn(name, "ручной слой поменян без перезапекания: md5 hand.png " + md5
                    + ", в пресете " + baked, problems);
        }
        SkinImage hand = NativeImages.decodeRaw(new ByteArrayInputStream(bytes));
        // The hand layer must match the skin exactly in both dimensions; otherwise the preset
        // loads without a layer.
        if (hand.width != p.header.skinW || hand.height != p.header.skinH) {
            warn(name, "hand.png " + hand.width + "x" + hand.height
                    + ": размер не совпал со скином " + p.header.skinW + "x" + p.header.skinH
                    + " — слой пропущен", problems);
            return null;
        }
        return hand;
    }

    /** md5 провенанса ключа или null (ключа нет / секций нет). */
    private static String provenanceMd5(Preset p, String key) {
        String[] keys = p.header.provenanceKeys;
        String[] md5 = p.header.provenanceMd5;
        if (keys == null || md5 == null) {
            return null;
        }
        // Only pairs present in both arrays are searched; surplus keys or md5 values are ignored.
        for (int i = 0; i < keys.length && i < md5.length; i++) {
            if (key.equals(keys[i])) {
                return md5[i];
            }
        }
        return null;
    }

    private static String md5Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("MD5").digest(bytes));   // сверка-диагностика, не пароль
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("нет MD5 в JDK", e);
        }
    }

    /** Подкаталоги каталога, отсортированные по имени; без рекурсии. */
    private static List<Path> sortedSubdirs(Path dir) throws IOException {
        // A missing or non-directory root yields no presets rather than an error, and the summary
        // then reports the empty directory.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {   // поток Files.list нужно закрывать
            return s.filter(Files::isDirectory)
                    .sorted((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()))
                    .toList();
        }
    }

    /** Проблема пресета: WARN в лог + строка в сводку. */
    private static void warn(String name, String msg, List<String> problems) {
        DressLog.warn("пресет " + name + ": " + msg);
        problems.add(name + ": " + msg);
    }

    /** Пресет пропущен: WARN с исключением в лог + строка в сводку. */
    private static void skipped(String name, String msg, Throwable t, List<String> problems) {
        DressLog.warn("пресет " + name + " пропущен: " + msg, t);
        problems.add(name + ": " + msg);
    }

    // ---- публикация (клиентский поток) ---------------------------------------------------

    /** index → clearCacheAsync → onPresetsReloaded → (future). */
    private static void publish(Index index, List<String> lines,
                                CompletableFuture<List<String>> done) {
        // The summary is frozen before switching threads, so the future's list is immutable and
        // detached from the scan.
        List<String> result = List.copyOf(lines);
        class_310 mc = class_310.method_1551();
        // With no client instance, publishing happens on the IO thread, and the skin cache clear
        // and watcher notification are skipped.
        if (mc == null) { // клиента нет — публикуем сразу
            current = index;
            done.complete(result);
            return;
        }
        mc.execute(() -> {
            // Сбой кэша или вотчера не отменяет уже опубликованный индекс и сводку.
            try {
                // The index is set before the cache clear and watcher call, so both already see
                // the new presets.
                current = index;
                SkinDecodeWorker.clearCacheAsync();
                SkinWatcher.onPresetsReloaded();
            } catch (Throwable t) {
                Guard.fault("presets.publish", null, t);
            }
            // The future completes only after publication, even when the cache or watcher threw,
            // so callers always observe the new index.
            done.complete(result);
        });
    }

    /**
     * Загруженный пресет: имя папки, разобранный пресет, ручной слой {@code hand.png} или
     * {@code null}, клиентские таблицы, LE-hex sha256 полного скина и регионов, число пикселей
     * ручного слоя с alpha ≥ {@link #HAND_ALPHA_MIN} (0, если слоя нет).
     */
    @Environment(EnvType.CLIENT)
    public static final class Entry {

        public final String name;
        public final Preset preset;
        public final SkinImage hand;
        public final TargetTables tables;
        public final String fullHex;
        public final String regionHex;
        public final int handOpaquePx;

        private Entry(String name, Preset preset, SkinImage hand, TargetTables tables) {
            this.name = name;
            this.preset = preset;
            this.hand = hand;
            this.tables = tables;
            this.fullHex = SkinHash.hex(preset.header.skinSha256Full);
            this.regionHex = SkinHash.hex(preset.header.skinSha256Region);
            // For example, a 64×64 layer with 300 pixels at alpha ≥ 128 gives 300, and no layer
            // gives 0.
            this.handOpaquePx = hand == null ? 0 : opaque(hand);
        }

        private static int opaque(SkinImage img) {
            int n = 0;
            for (int c : img.argb) {
                // The threshold is inclusive, so alpha 128 counts and 127 does not.
                if (SkinImage.a(c) >= HAND_ALPHA_MIN) {
                    n++;
                }
            }
            return n;
        }

        /** Краткая сводка пресета для лога загрузки. */
        String describe() {
            return name + ": sha " + fullHex.substring(0, 8) + "…, " + preset.header.skinW
                    + '×' + preset.header.skinH + (preset.header.slim ? " slim" : " wide")
                    + ", лент " + preset.ribbons.locks
                    + (hand == null ? ", без ручного слоя" : ", ручной слой " + handOpaquePx + " px");
        }
    }

    /** Неизменный индекс пресетов с поиском по имени, хешам и размерам скина. */
    @Environment(EnvType.CLIENT)
    public static final class Index {

        static final Index EMPTY = new Index(List.of());

        private final List<Entry> entries;
        private final List<String> names;
        private final Map<String, Entry> byName = new HashMap<>();
        private final Map<String, Entry> byFull = new HashMap<>();
        private final Map<String, Entry> byRegion = new HashMap<>();
        /**
         * Lookups over these arrays are linear scans, which is acceptable because there is one key
         * per preset.
         */
        private final long[] sizes;        // (w<<32 | h) всех пресетов
        private final long[] slimSizes;    // по моделям
        private final long[] wideSizes;

        private Index(List<Entry> sorted) {
            // The copy makes entries immutable, so the index can be read from any thread without
            // locking.
            this.entries = List.copyOf(sorted);
            List<String> n = new ArrayList<>(sorted.size());
            long[] all = new long[sorted.size()];
            long[] slim = new long[sorted.size()];
            long[] wide = new long[sorted.size()];
            int ns = 0;
            int nw = 0;
            for (int i = 0; i < sorted.size(); i++) {
                Entry e = sorted.get(i);
                n.add(e.name);
                // При совпадении ключа слот держит первый по имени, о дубле — WARN.
                byName.putIfAbsent(e.name, e);
                putFirst(byFull, e.fullHex, e, "полный sha256");
                putFirst(byRegion, e.regionHex, e, "sha256 регионов");
                long key = sizeKey(e.preset.header.skinW, e.preset.header.skinH);
                all[i] = key;
                if (e.preset.header.slim) {
                    slim[ns++] = key;
                } else {
                    wide[nw++] = key;
                }
            }
            this.names = List.copyOf(n);
            this.sizes = all;
            // The arrays are trimmed to the filled counts; slim plus wide always equals the size
            // of all.
            this.slimSizes = Arrays.copyOf(slim, ns);
            this.wideSizes = Arrays.copyOf(wide, nw);
        }

        /** Индекс из пресетов, уже отсортированных по имени. */
        static Index of(List<Entry> sortedByName) {
            // All empty scans share the same EMPTY instance.
            return sortedByName.isEmpty() ? EMPTY : new Index(sortedByName);
        }

        /** Дубль ключа — WARN с обоими именами; остаётся первый. */
        private static void putFirst(Map<String, Entry> m, String key, Entry e, String what) {
            Entry prev = m.putIfAbsent(key, e);
            if (prev != null) {
                DressLog.warn("пресеты " + prev.name + " и " + e.name + ": совпал " + what + " "
                        + key.substring(0, 16) + "… — берётся " + prev.name);
            }
        }

        private static long sizeKey(int w, int h) {
            // The mask keeps a negative h from sign-extending into the width bits. For example,
            // w=64 and h=32 give 0x00000040_00000020, while an unmasked h=-1 would set all 64
            // bits.
            return ((long) w << 32) | (h & 0xffff_ffffL);
        }

        private static boolean contains(long[] keys, long key) {
            for (long k : keys) {
                if (k == key) {
                    return true;
                }
            }
            return false;
        }

        public boolean isEmpty() {
            return entries.isEmpty();
        }

        public int size() {
            return entries.size();
        }

        public Entry byName(String name) {
            // A null name yields null rather than a HashMap lookup.
            return name == null ? null : byName.get(name);
        }

        /** По LE-hex полного sha256 скина. */
        public Entry byFull(String fullHex) {
            return fullHex == null ? null : byFull.get(fullHex);
        }

        /** По LE-hex sha256 регионов. */
        public Entry byRegion(String regionHex) {
            return regionHex == null ? null : byRegion.get(regionHex);
        }

        /** Есть ли хоть один пресет с такими размерами скина (любой модели). */
        public boolean hasSize(int w, int h) {
            return contains(sizes, sizeKey(w, h));
        }

        /** Есть ли пресет с такими размерами скина для данной модели. */
        public boolean acceptsModel(int w, int h, boolean slim) {
            return contains(slim ? slimSizes : wideSizes, sizeKey(w, h));
        }

        public List<String> names() {
            return names;
        }

        public List<Entry> entries() {
            return entries;
        }
    }
}
