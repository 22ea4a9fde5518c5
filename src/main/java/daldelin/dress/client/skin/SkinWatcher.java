package daldelin.dress.client.skin;

import java.nio.ByteBuffer;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8685;

import daldelin.dress.client.Guard;
import daldelin.dress.client.compat.SkinChangerBridge;
import daldelin.dress.client.config.DressConfig;
import daldelin.dress.client.preset.PresetRepository;
import daldelin.dress.client.runtime.DressRegistry;
import daldelin.dress.client.runtime.DressState;
import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.client.runtime.PlayerIdentity;
import daldelin.dress.client.runtime.SimScheduler;
import daldelin.dress.core.DressLog;
import daldelin.dress.mesh.MeshEmitter;
import daldelin.dress.pose.PoseMode;
import daldelin.dress.sim.TargetEvaluator;
import daldelin.dress.skin.PngHeader;
import daldelin.dress.skin.SettleTracker;
import daldelin.dress.skin.SkinInfo;
import daldelin.dress.texture.BlinkClock;
import daldelin.dress.texture.EyePainter;

/**
 * Следит за скинами игроков мира и превращает их в платья: определяет источник скина
 * (A — PNG skin_changer, B — текстура с GPU, C — свой скин из файла), ждёт, пока скин
 * устоится, отправляет декод в {@link SkinDecodeWorker} и применяет его итог к
 * {@link PlayerDress}. Всё, кроме декода, — на клиентском потоке.
 */
@Environment(EnvType.CLIENT)
public final class SkinWatcher {

    /** Через сколько тиков повторить, если текстура ещё не загружена или PNG не отдан. */
    static final int RETRY_TICKS = 20;
    /** Сколько тиков держится ошибка декода до повтора. */
    static final int ERROR_RETRY_TICKS = 200;

    /** Ник в нижнем регистре → имя пресета; живёт до перезапуска клиента. */
    private static final HashMap<String, String> BINDS = new HashMap<>();
    /** Свой скин из файла или null. */
    private static volatile Path selfSkin;
    /**
     * Monotonic, never reset, so retry deadlines of surviving dresses stay valid across worlds.
     */
    private static int tick;

    private SkinWatcher() {
    }

    /** Применить сохранённый в конфиге {@code debug.selfSkinFile}. */
    public static void init(Executor io) {
        // io is not kept: decoding and file reads already go through SkinDecodeWorker, so nothing
        // here blocks. The registry is still empty, so there is no dress to resettle.
        String file = DressConfig.current().debug.selfSkinFile;
        try {
            selfSkin = file == null || file.isEmpty() ? null : Paths.get(file);
        } catch (InvalidPathException e) {
            DressLog.warn("debug.selfSkinFile не разобран, скин из файла выключен: " + e.getMessage());
        }
        SkinSubstitution.setSelfSkinModelActive(selfSkin != null);
    }

    /** Опрос скинов всех игроков мира; создаёт носителей и отправляет декоды. */
    public static void tick(class_310 client) {
        tick++;
        class_638 world = client.field_1687;
        if (world == null) return;
        PresetRepository.Index repo = PresetRepository.current();
        boolean copies = DressConfig.current().debug.gsitCopyDress;
        List<class_742> players = world.method_18456();
        for (int i = 0, n = players.size(); i < n; i++) {
            class_742 p = players.get(i);
            // One player's fault must not stop the poll of the others.
            try {
                if (!copies && PlayerIdentity.isGsitCopy(p)) continue;
                PlayerDress d = DressRegistry.getOrCreate(p);
                if (d != null) poll(client, p, d, repo);
            } catch (Throwable t) {
                Guard.fault("skin.poll", p.method_5667(), t);
            }
        }
    }

    private static void poll(class_310 client, class_742 p, PlayerDress d, PresetRepository.Index repo) {
        class_8685 skin = p.method_52814();
        class_2960 id = skin.comp_1626();
        SkinTrack tr = d.track;
        class_1044 tex = null;
        int kind;
        if (p == client.field_1724 && selfSkin != null) {
            kind = SettleTracker.SRC_C;
        } else if (SkinChangerBridge.isEffectId(id)) {
            kind = SettleTracker.EFFECT;
        } else if (SkinChangerBridge.isDefaultId(id)) {
            kind = SettleTracker.NONE;
        } else {
            tex = client.method_1531().method_34590(id, null);
            kind = tex == null ? SettleTracker.WAIT
                : SkinChangerBridge.isSkinTexture(tex) ? SettleTracker.SRC_A : SettleTracker.SRC_B;
        }
        // A and B compare the texture object by reference, so a re-uploaded skin counts as new;
        // C compares the path.
        if (tr.settle.observe(id, kind, kind == SettleTracker.SRC_C ? selfSkin : tex)) {
            d.sourceSkinId = id;
            tr.holdError = false;
            tr.retryTick = 0;
            // The job in flight decodes the old skin; its result must not mark the new pair ready.
            if (d.state == DressState.DECODING) {
                d.generation++;
                d.state = DressState.SETTLING;
            }
        }
        if (!tr.settle.decodable()) {
            if (kind != SettleTracker.NONE) {
                // An effect keeps the build, so the dress comes back without a decode.
                d.state = kind == SettleTracker.EFFECT ? DressState.EFFECT : DressState.SETTLING;
            } else if (d.state != DressState.NONE) {
                releaseDress(d);
                // hash reports a default skin only while info is null.
                tr.info = null;
            }
            return;
        }
        if (tr.settle.atReadyPair()) {
            // Only a return from an effect or a wait is settled here; ERROR set by the scheduler
            // stays, or it would retry the sim every frame.
            if (d.state == DressState.EFFECT || d.state == DressState.SETTLING) {
                d.state = d.mesh != null ? DressState.READY : DressState.UNBOUND;
            }
            return;
        }
        if (d.state == DressState.DECODING) return;
        if (tr.holdError) {
            if (tick < tr.retryTick) return;
            tr.holdError = false;
        }
        if (tr.settle.stableTicks() < SettleTracker.SETTLE_TICKS || tick < tr.retryTick) {
            d.state = DressState.SETTLING;
            return;
        }
        submit(p, d, repo, kind, id, tex, skin.comp_1629() == class_8685.class_7920.field_41122);
    }

    private static void submit(class_742 p, PlayerDress d, PresetRepository.Index repo, int kind,
                               class_2960 id, class_1044 tex, boolean slim) {
        SkinTrack tr = d.track;
        String forced = tr.forcedPreset = BINDS.get(p.method_7334().getName().toLowerCase(Locale.ROOT));
        // A hash request skips the size and model prefilters, so the worker hashes any skin.
        boolean force = tr.hashRequested;
        DecodeJob job;
        if (kind == SettleTracker.SRC_A) {
            ByteBuffer data = SkinChangerBridge.data(tex);
            if (data == null) {
                // Not there yet; if the bridge died meanwhile, the next tick sees source B.
                tr.retryTick = tick + RETRY_TICKS;
                d.state = DressState.SETTLING;
                return;
            }
            byte[] png = new byte[data.remaining()];
            data.duplicate().get(png);
            long size = PngHeader.size(png);
            int w = PngHeader.width(size), h = PngHeader.height(size);
            // A broken header is left to the worker, which reports it as an error.
            if (!force && size >= 0 && !repo.acceptsModel(w, h, slim)) {
                prefiltered(d, repo, w, h, 'A');
                return;
            }
            job = DecodeJob.png(d, d.generation, id, png, slim, forced);
        } else if (kind == SettleTracker.SRC_B) {
            GpuSkinReader.Result r = GpuSkinReader.read(tex, repo, force);
            if (r.notUploaded) {
                tr.retryTick = tick + RETRY_TICKS;
                d.state = DressState.SETTLING;
                return;
            }
            // Marking the pair ready also for skins nobody can dress spares a readback every tick.
            if (r.image == null || !force && !repo.acceptsModel(r.w, r.h, slim)) {
                prefiltered(d, repo, r.w, r.h, 'B');
                return;
            }
            job = DecodeJob.image(d, d.generation, id, r.image, slim, forced);
        } else {
            job = DecodeJob.file(d, d.generation, id, selfSkin, forced);
        }
        // SkinSubstitution reads the letter here; the worker writes it only into SkinInfo.
        tr.source = job.kind.source;
        // The worker reuses the current sim when the matched preset is this same object.
        job.presetAtSubmit = d.preset;
        job.simParams = SimScheduler.paramsSnapshot();
        d.state = DressState.DECODING;
        SkinDecodeWorker.submit(job);
    }

    /** Под размер и модель скина пресета нет — UNBOUND без декода. */
    private static void prefiltered(PlayerDress d, PresetRepository.Index repo, int w, int h, char source) {
        SkinInfo info = SkinInfo.reason(repo.hasSize(w, h) ? "MODEL" : "SIZE");
        info.width = w;
        info.height = h;
        info.source = source;
        d.track.info = info;
        unbound(d);
    }

    /** Применить итог декода (игровой поток). */
    static void applyDecoded(DecodeResult r) {
        PlayerDress d = r.dress;
        // Removal, a skin change and every resettle bump the generation, so this also drops
        // results for dresses that left the registry.
        if (d.generation != r.generation) return;
        SkinTrack tr = d.track;
        tr.info = r.info;
        tr.hashRequested = false;
        if (r.error != null) {
            d.state = DressState.ERROR;
            tr.holdError = true;
            tr.retryTick = tick + ERROR_RETRY_TICKS;
            // The ready pair no longer describes the dress: a return to it decodes again.
            tr.settle.clearReady();
            DressLog.warnOnceFor(d.uuid, "skin-decode", "скин " + d.uuid + ": декод не удался ("
                + r.error + "), повтор через " + ERROR_RETRY_TICKS / 20 + " с", r.cause);
            return;
        }
        SkinBuild b = r.build;
        if (b == null) {
            unbound(d);
            return;
        }
        // The preset goes first: acquireAtlas skips the reprint only for the dress's own preset.
        d.preset = b.preset;
        d.mesh = b.mesh;
        // A copy, because EyeUpdater paints into the body in place and builds are shared
        // between players through the build cache.
        DressTextures.uploadBody(d, b.composed.body.copy());
        DressTextures.acquireAtlas(d, b.composed.atlas, b.hash16);
        // The same mesh object: the feature renderer checks emitter.mesh() == mesh. No
        // LegDisplace, because EmitPolicy never turns leg displacement on.
        d.emitter = new MeshEmitter(b.mesh, new TargetEvaluator(b.tables), b.mesh.clothNodes(), b.mesh.hairNodes());
        d.eyes = new EyePainter(b.preset.eyes, b.preset.header.su);
        d.eyeRows = b.composed.eyeRows;
        d.blink = new BlinkClock(d.uuid.getLeastSignificantBits());
        d.eyeKey = Integer.MIN_VALUE;
        // Without a new sim the preset is unchanged and the running sim is kept.
        if (r.sim != null) {
            PoseMode m = d.forcedMode;
            // Same rule as SimScheduler.createSim: HIDE acts through the gate only.
            if (m != null && m != PoseMode.HIDE) r.sim.setForcedMode(m);
            d.sim = r.sim;
            d.exchange = r.exchange;
            d.frameSnapshot = null;
        }
        d.substCache = d.modelCache = null;
        d.forcedBinding = "FORCED".equals(r.info.match);
        d.state = DressState.READY;
        tr.settle.markReady();
    }

    /** Освободить текстуры и сборку носителя; повтор для уже освобождённого безопасен. */
    public static void releaseDress(PlayerDress d) {
        drop(d);
        d.track.settle.clearReady();
        d.state = DressState.NONE;
    }

    /** Все носители заново устаиваются против текущих пресетов. */
    public static void resettleAll() {
        List<PlayerDress> all = DressRegistry.all();
        for (int i = 0, n = all.size(); i < n; i++) resettle(all.get(i));
    }

    /** Пресеты перечитаны: старые объекты пресетов больше не годятся ни сборкам, ни симам. */
    public static void onPresetsReloaded() {
        // With an empty index tick stops, but SETTLING dresses are no longer drawn.
        resettleAll();
    }

    /** Сброс при смене мира; привязки и свой скин из файла остаются. */
    public static void reset() {
        // The only per-world state lives in the dresses themselves; those that survived the switch
        // settle again.
        resettleAll();
    }

    /** Привязки: ник в нижнем регистре → имя пресета (только чтение). */
    public static Map<String, String> binds() {
        return Collections.unmodifiableMap(BINDS);
    }

    /** Привязать пресет к нику до перезапуска клиента. */
    public static void bind(String nick, String preset) {
        BINDS.put(nick.toLowerCase(Locale.ROOT), preset);
        resettle(nick, false);
    }

    /** Снять привязку ника. */
    public static void unbind(String nick) {
        BINDS.remove(nick.toLowerCase(Locale.ROOT));
        resettle(nick, false);
    }

    /** Внеочередной декод без предфильтров размера и модели, чтобы посчитать хэш. */
    public static void requestHash(String nick) {
        resettle(nick, true);
    }

    /** Свой скин из файла или {@code null} — выключить. */
    public static void setSelfSkin(Path fileOrNull) {
        selfSkin = fileOrNull;
        SkinSubstitution.setSelfSkinModelActive(fileOrNull != null);
        // A new path is a new pair anyway; the resettle also rereads the same path after an edit.
        class_746 me = class_310.method_1551().field_1724;
        PlayerDress d = me == null ? null : DressRegistry.get(me.method_5667());
        if (d != null) resettle(d);
    }

    /** Носители игроков мира с этим ником (без учёта регистра) устаиваются заново. */
    private static void resettle(String nick, boolean hash) {
        class_638 world = class_310.method_1551().field_1687;
        if (world == null) return;
        List<class_742> players = world.method_18456();
        // Every match: a GSit copy carries the same name as its player.
        for (int i = 0, n = players.size(); i < n; i++) {
            class_742 p = players.get(i);
            PlayerDress d = DressRegistry.get(p.method_5667());
            if (d != null && nick.equalsIgnoreCase(p.method_7334().getName())) {
                d.track.hashRequested |= hash;
                resettle(d);
            }
        }
    }

    private static void resettle(PlayerDress d) {
        // Stale jobs in flight are dropped; the tracker is already stable, so the next tick
        // submits again.
        d.generation++;
        d.track.settle.clearReady();
        d.track.holdError = false;
        d.track.retryTick = 0;
        if (d.state != DressState.NONE) d.state = DressState.SETTLING;
    }

    private static void unbound(PlayerDress d) {
        drop(d);
        d.state = DressState.UNBOUND;
        // Ready here means handled: this pair is not decoded again until it changes.
        d.track.settle.markReady();
    }

    private static void drop(PlayerDress d) {
        DressTextures.release(d);
        d.preset = null;
        d.mesh = null;
        d.emitter = null;
        d.eyes = null;
        d.blink = null;
        d.eyeRows = null;
        d.sim = null;
        d.exchange = null;
        d.frameSnapshot = null;
        d.substCache = d.modelCache = null;
        d.forcedBinding = false;
    }
}
