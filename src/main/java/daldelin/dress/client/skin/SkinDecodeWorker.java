/*
 * Decodes a player's skin off the game thread and prepares what is needed to dress it. PNG bytes
 * are size-checked from the header before decoding, then hashed and matched against the current
 * preset index by forced name, full hash or region hash. A match is then gated on size, slim shape
 * and player model. A surviving match gets a composed texture and mesh, reused through a small LRU
 * cache, plus a new simulation when the preset differs from the one seen at submit. Each non-stale
 * outcome, errors included, lands in a DecodeResult that SkinWatcher applies on the game thread.
 */
package daldelin.dress.client.skin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import daldelin.dress.client.DressIo;
import daldelin.dress.client.Guard;
import daldelin.dress.client.preset.PresetRepository;
import daldelin.dress.core.DressLog;
import daldelin.dress.mesh.DressMesh;
import daldelin.dress.preset.Preset;
import daldelin.dress.preset.PresetHeader;
import daldelin.dress.sim.DressSim;
import daldelin.dress.sim.SnapshotExchange;
import daldelin.dress.skin.PngHeader;
import daldelin.dress.skin.SkinHash;
import daldelin.dress.skin.SkinImage;
import daldelin.dress.skin.SkinInfo;
import daldelin.dress.texture.ComposeOptions;
import daldelin.dress.texture.ComposeResult;
import daldelin.dress.texture.DressCompositor;

/**
 * Декод скина на IO-потоке: PNG-декод, SkinHash, сборка SkinBuild
 * (композиция + меш) и DressSim; результат уходит на игровой поток.
 *
 * <p>Любое исключение, включая {@code OutOfMemoryError}, ловится и кладётся
 * в {@link DecodeResult}.</p>
 */
@Environment(EnvType.CLIENT)
public final class SkinDecodeWorker {

    static final int MAX_SIDE = 2048;
    /**
     * 4L << 20 is 4 MiB (4,194,304 bytes); the long literal keeps the comparison with Files.size
     * in long arithmetic.
     */
    static final long MAX_FILE_BYTES = 4L << 20;

    static final int CACHE_CAPACITY = 4;

    /**
     * BuildCache has no synchronization, and clearing is submitted to the IO pool like the decode
     * tasks that read and fill it.
     */
    private static final BuildCache BUILDS = new BuildCache(CACHE_CAPACITY);

    private SkinDecodeWorker() {
    }

    /** Отправить задачу в IO-пул; если пул её не принял, ошибка доставляется на игровой поток. */
    public static void submit(DecodeJob job) {
        if (job == null) throw new IllegalArgumentException("SkinDecodeWorker.submit: job == null");
        try {
            DressIo.executor().execute(() -> run(job));
        } catch (RuntimeException rejected) {
            // пул отверг задачу — отдаём ошибку через apply на игровом потоке
            DecodeResult result = new DecodeResult(job.dress, job.dress.uuid, job.generation, job.sourceId);
            fillError(result, job, rejected.getClass().getSimpleName(), rejected);
            // With no client instance the rejection result is dropped.
            class_310 mc = class_310.method_1551();
            if (mc != null) {
                mc.method_18858(() -> apply(result));
            }
        }
    }

    /** Очистить билд-кэш на IO-потоке. */
    public static void clearCacheAsync() {
        try {
            DressIo.executor().execute(BUILDS::clear);
        } catch (RuntimeException rejected) {
            DressLog.debug("кэш сборок: IO-поток не принял очистку ("
                + rejected.getClass().getSimpleName() + ")");
        }
    }

    /**
     * decode returns null only when the job turned stale mid-way, and then nothing is posted; a
     * Throwable escaping decode or post is logged once per player instead of vanishing in the
     * pool.
     */
    static void run(DecodeJob job) {
        // сбой вне штатных веток decode() не должен молча пропасть в пуле
        try {
            // задача устарела до старта
            if (job.stale()) return;
            DecodeResult result = decode(job);
            if (result != null) post(result);
        } catch (Throwable t) {
            DressLog.warnOnceFor(job.dress.uuid, "decode-task",
                "декод " + job + ": сбой задачи вне шагов", t);
        }
    }

    static DecodeResult decode(DecodeJob job) {
        // Only the identity fields are set here; info, build, sim and exchange stay null until
        // their step is reached.
        DecodeResult r = new DecodeResult(job.dress, job.dress.uuid, job.generation, job.sourceId);
        long t0 = System.nanoTime();
        long tCompose = 0L, tSim = 0L;
        boolean cached = false;

        try {
            SkinImage img;
            if (job.kind == DecodeJob.Kind.IMAGE) {
                // уже декодированный канвас: проверяем только стороны
                img = job.image;
                if (!sideOk(img.width, img.height)) {
                    return sizeRejected(r, job, img.width, img.height);
                }
            } else {
                // Every non-IMAGE job other than PNG is read from disk through the size-capped
                // readFile.
                byte[] png = job.kind == DecodeJob.Kind.PNG ? job.png : readFile(job.file);
                // Width and height are extracted from this value below; a negative value marks an
                // unreadable header and yields PNG_HEADER.
                long size = PngHeader.size(png);
                if (size < 0) {
                    fillError(r, job, "PNG_HEADER", null);
                    return r;
                }

                // Sides come from the header alone, so a header claiming 100000x100000 is rejected
                // as SIZE before NativeImages.decode allocates anything.
                int pngWidth = PngHeader.width(size);
                int pngHeight = PngHeader.height(size);
                // отсечь гигантский размер до выделения канваса
                if (!sideOk(pngWidth, pngHeight)) {
                    return sizeRejected(r, job, pngWidth, pngHeight);
                }

                img = NativeImages.decode(new ByteArrayInputStream(png));
            }
            // Slim requires a square skin whose side is a multiple of 64 and a zero alpha at (55,
            // 20) scaled by side/64; a 128x128 skin checks (110, 40), and a 64x32 skin is never
            // slim.
            int width = img.width, height = img.height;
            // slim: прозрачный пиксель (55, 20) в масштабе 64 на квадратном скине
            boolean slim = width == height && width % 64 == 0
                && SkinImage.a(img.get(55 * (width / 64), 20 * (width / 64))) == 0;
            SkinInfo info = new SkinInfo(width, height, slim,
                SkinHash.full(img), SkinHash.region(img), job.kind.source);
            r.info = info;

            PresetRepository.Index repo = PresetRepository.current();
            PresetRepository.Entry entry;
            // match is set before each lookup, so it names the lookup that succeeded; when every
            // lookup misses it becomes NONE with a NO_PRESET or NO_MATCH reason.
            if (job.forcedPreset != null) {
                // принудительный пресет: размер и slim сверяются так же, как при авто-матче
                entry = repo.byName(job.forcedPreset);
                info.match = "FORCED";
            } else {
                entry = repo.byFull(info.fullHex);
                info.match = "FULL";
                if (entry == null && info.regionHex != null) {
                    entry = repo.byRegion(info.regionHex);
                    info.match = "REGION";
                }
            }
            if (entry == null) {
                info.match = "NONE";
                info.reason = job.forcedPreset != null
                    ? "NO_PRESET " + job.forcedPreset : "NO_MATCH";
                return r;
            }

            // чужой размер или slim — не подменяем
            PresetHeader ph = entry.preset.header;
            // Even a forced preset must agree with the skin on both sides and on slim, or the
            // result carries only info and a reason.
            if (width != ph.skinW || height != ph.skinH) {
                info.reason = "SIZE";
                return r;
            }
            if (slim != ph.slim) {
                info.reason = "SLIM";
                return r;
            }
            // для FILE-задачи (файл с диска) гейт модели игрока неприменим
            if (job.kind != DecodeJob.Kind.FILE && job.modelSlim != ph.slim) {
                info.reason = "MODEL";
                return r;
            }
            // устаревшую задачу не собираем
            if (job.stale()) return null;

            // ключ кэша — первые 16 hex полного хэша + ссылка на пресет
            String hash16 = info.fullHex.substring(0, 16);
            // A hash shorter than 16 hex characters makes substring throw, which the catch turns
            // into an error result. Compose time is measured only on a miss; a hit just sets
            // cached for the debug line.
            SkinBuild build = BUILDS.get(hash16, entry.preset);
            if (build == null) {
                long tc0 = System.nanoTime();
                ComposeResult compose = DressCompositor.compose(img, entry.preset, entry.hand, new ComposeOptions());
                build = new SkinBuild(entry.preset, compose, DressMesh.build(entry.preset, compose), entry.tables, hash16);
                BUILDS.put(build);
                tCompose = System.nanoTime() - tc0;
            } else {
                cached = true;
            }
            r.build = build;
            r.presetName = entry.name;

            // DressSim и SnapshotExchange создаются, только если пресет сменился с момента отправки
            if (job.presetAtSubmit != entry.preset) {
                if (job.stale()) return null;
                if (job.simParams == null) {
                    // без simParams DressSim здесь не создаётся — только предупреждение
                    DressLog.warnOnce("decode-no-sim-params",
                        "декод " + job + ": нет simParams — DressSim создаст запасной путь планировщика", null);
                } else {
                    long tsim0 = System.nanoTime();
                    r.sim = new DressSim(entry.preset, entry.tables, job.simParams);
                    // The exchange is sized by the preset's cloth and hair counts, matching the
                    // DressSim built just above.
                    r.exchange = new SnapshotExchange(entry.preset.cloth.n, entry.preset.hair.n);
                    tSim = System.nanoTime() - tsim0;
                }
            }
        } catch (Throwable t) {
            // This catches everything, including OutOfMemoryError; fillError also drops any build
            // or sim already attached, so a failed result never carries half-built parts.
            fillError(r, job, t.getClass().getSimpleName(), t);
        }

        if (DressLog.isDebugEnabled())
            DressLog.debug("декод " + job + ": " + r
                    + ", всего " + ms(System.nanoTime() - t0) + " мс"
                    + (r.build == null ? "" : cached ? ", сборка из кэша"
                    : ", композиция и меш " + ms(tCompose) + " мс")
                    + (r.sim == null ? "" : ", DressSim " + ms(tSim) + " мс"));
        return r;
    }

    /** Передать результат на игровой поток; без клиента ничего не делает. */
    static void post(DecodeResult result) {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        // apply runs on the game thread; without a client the result is silently discarded.
        mc.execute(() -> apply(result));
    }

    private static void apply(DecodeResult result) {
        try {
            SkinWatcher.applyDecoded(result);
        } catch (Throwable t) {
            // A failure while applying is reported through Guard.fault tagged with the player's
            // uuid.
            Guard.fault("skin.apply", result.uuid, t);
        }
    }

    /** Записать ошибку и сбросить частичные результаты. */
    private static void fillError(DecodeResult r, DecodeJob job, String error, Throwable cause) {
        r.error = error;
        r.cause = cause;
        r.build = null;
        r.presetName = null;
        r.sim = null;
        r.exchange = null;
        // Failures before info exists, such as PNG_HEADER or a read error, get a fresh info with
        // the error as reason; an existing reason such as SIZE is kept, otherwise it becomes
        // "ERROR <name>".
        if (r.info == null) {
            r.info = SkinInfo.reason(error);
            r.info.source = job.kind.source;
        } else if (r.info.reason == null) {
            r.info.reason = "ERROR " + error;
        }
    }

    /** Кривой/гигантский размер — SIZE до любой композиции. */
    private static DecodeResult sizeRejected(DecodeResult r, DecodeJob job, int w, int h) {
        // Sides are printed unsigned, so a header value with the top bit set appears as a large
        // number rather than a negative one.
        SkinInfo info = SkinInfo.reason("SIZE " + Integer.toUnsignedString(w) + "x" + Integer.toUnsignedString(h));
        info.width = w;
        info.height = h;
        info.source = job.kind.source;
        r.info = info;
        return r;
    }

    private static boolean sideOk(int width, int height) {
        // Zero or negative sides fail; 2048 passes, 2049 does not.
        return width > 0 && height > 0 && width <= MAX_SIDE && height <= MAX_SIDE;
    }

    /** {@code Files.size} до {@code readAllBytes}: гигантский файл не дочитывается. */
    private static byte[] readFile(Path file) throws IOException {
        // A file of exactly 4,194,304 bytes is still read; one byte more throws IOException, which
        // decode records as an error.
        long size = Files.size(file);
        if (size > MAX_FILE_BYTES) throw new IOException("файл " + file + ": " + size
            + " байт > " + MAX_FILE_BYTES);
        return Files.readAllBytes(file);
    }

    private static String ms(long nanos) {
        // Locale.ROOT keeps '.' as the decimal separator; 1,234,567 ns prints as "1.2".
        return String.format(Locale.ROOT, "%.1f", nanos / 1e6);
    }

    /**
     * Билд-кэш: LRU на {@code CACHE_CAPACITY} записей (слот 0 — самый свежий,
     * {@code slots[size - 1]} — первый кандидат на вытеснение).
     */
    @Environment(EnvType.CLIENT)
    static final class BuildCache {

        /**
         * Entries fill slots[0..size-1] with no gaps; slots at size and above are null.
         */
        private final SkinBuild[] slots;
        private int size;

        BuildCache(int capacity) {
            this.slots = new SkinBuild[capacity];
        }

        /** Попадание — билд всплывает в слот 0; иначе {@code null}. */
        SkinBuild get(String hash16, Preset preset) {
            // The scan covers at most CACHE_CAPACITY entries; a hit at i shifts slots 0..i-1 right
            // by one and puts the hit first, so [A,B,C] with a hit on C becomes [C,A,B].
            for (int i = 0; i < size; i++) {
                SkinBuild build = slots[i];
                if (build.matches(hash16, preset)) {
                    System.arraycopy(slots, 0, slots, 1, i);
                    slots[0] = build;
                    return build;
                }
            }
            return null;
        }

        void put(SkinBuild build) {
            int i = 0;
            // запись с тем же ключом заменяется на месте, без дубликатов
            while (i < size && !slots[i].matches(build.hash16, build.preset)) i++;
            // On a miss the cache grows if there is room and the new entry takes the freed tail
            // slot; when full, i is the last index, so the shift overwrites it. [A,B,C,D] plus E
            // gives [E,A,B,C] and D is evicted.
            if (i == size) {
                if (size < slots.length) size++;
                i = size - 1; // LRU-вытеснение: последнего с конца долой
            }
            System.arraycopy(slots, 0, slots, 1, i);
            slots[0] = build;
        }

        void clear() {
            // Nulling the slots releases the old builds along with resetting size.
            Arrays.fill(slots, null);
            size = 0;
        }

        int size() {
            return size;
        }
    }
}
