/*
 * Registers the client-side /votivedress command tree with Brigadier and implements each
 * subcommand as a static method. Each method reads the wearer registry, the skin tracker, the
 * preset index and the config, and writes §-coloured lines to chat. Every executes callback goes
 * through run, which turns any exception into a log warning, an error line and a result of 0, and
 * every Tab suggester goes through suggestSafely. The status panel is built in one reused
 * StringBuilder that flush cuts into lines, with risky fields wrapped by part or value so one
 * failure marks only that field. emit then sends the lines to chat and one colourless record to
 * the log, while reload and selfskin do their file work on the DressIo executor and hop back to
 * the game thread through the client's execute before touching shared state.
 */
package daldelin.dress.client.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import daldelin.dress.client.DressIo;
import daldelin.dress.client.Guard;
import daldelin.dress.client.DaldelinDressClient;
import daldelin.dress.client.compat.EmfGuard;
import daldelin.dress.client.compat.EquipmentLibBridge;
import daldelin.dress.client.compat.FirstPersonBridge;
import daldelin.dress.client.compat.IrisBridge;
import daldelin.dress.client.compat.OblikBodyBridge;
import daldelin.dress.client.compat.PlayerAnimBridge;
import daldelin.dress.client.compat.PortalsBridge;
import daldelin.dress.client.compat.Reflect;
import daldelin.dress.client.compat.TransformBridges;
import daldelin.dress.client.config.DressConfig;
import daldelin.dress.client.config.DressConfigStore;
import daldelin.dress.client.pose.PoseSampler;
import daldelin.dress.client.preset.PresetRepository;
import daldelin.dress.client.render.DressFeatureRenderer;
import daldelin.dress.client.render.DressGate;
import daldelin.dress.client.render.Sinks;
import daldelin.dress.client.runtime.DressRegistry;
import daldelin.dress.client.runtime.DressState;
import daldelin.dress.client.runtime.FrameClock;
import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.client.runtime.PlayerIdentity;
import daldelin.dress.client.runtime.SimScheduler;
import daldelin.dress.client.skin.SkinWatcher;
import daldelin.dress.core.DressLog;
import daldelin.dress.mesh.PassKind;
import daldelin.dress.pose.GuardAction;
import daldelin.dress.pose.PoseFrameCodec;
import daldelin.dress.pose.PoseMode;
import daldelin.dress.preset.Preset;
import daldelin.dress.sim.SimDiag;
import daldelin.dress.sim.SimWorkerPool;
import daldelin.dress.skin.PngHeader;
import daldelin.dress.skin.SkinHash;

/**
 * Клиентская команда {@code /votivedress}: статус носителя, хэш скина, привязки пресетов,
 * перезагрузка конфига и пресетов, скин из файла, принудительный режим позы, запись позы
 * и переключатели отладки. Вывод — строки с §-цветами в системный чат.
 */
@Environment(EnvType.CLIENT)
public final class DressCommands {

    /**
     * The literal the player types, and also the name that run puts into its log lines.
     */
    private static final String ROOT = "votivedress";

    /** §-цвета чата. */
    private static final String HEAD = "§6";   // заголовок
    private static final String LABEL = "§7";  // подпись до значения
    private static final String VALUE = "§f";  // значение
    private static final String OK = "§a";     // успех
    private static final String WARN = "§e";   // предупреждение
    private static final String ERR = "§c";    // сбой

    /** Предельный размер PNG для скина из файла. */
    private static final long SELF_SKIN_MAX_BYTES = 4L * 1024 * 1024;

    /** Пределы длительности записи позы в секундах. */
    private static final int REC_MIN_SECONDS = 1;
    /**
     * Both bounds go into IntegerArgumentType.integer, so Brigadier rejects a seconds argument
     * outside 1..120 before recStart is reached.
     */
    private static final int REC_MAX_SECONDS = 120;

    /** Потолок частоты кадров для оценки размера записи. */
    private static final int REC_MAX_FPS = 144;

    /** Окно «недавно» в кадрах: для свежести позы и выхода фичи. */
    private static final long RECENT_FRAMES = 60;

    /** Наибольший возраст снимка в кадрах, при котором симуляция считается шагающей. */
    private static final long STEP_FRESH_FRAMES = 2;

    /** Подкоманды debug и их ключи в конфиге. */
    private static final String[][] DEBUG_KEYS = {
            {"nocull", "debug.noCull"},
            {"colliders", "debug.colliders"},
            {"pen", "debug.penNodes"},
            {"passes", "debug.logPasses"},
            {"verbose", "debug.verbose"},
            {"gsitcopy", "debug.gsitCopyDress"},
    };

    /**
     * Each name becomes a literal child under mode <nick>. The switch in mode maps every name but
     * auto to a PoseMode, and auto falls to the default branch, which yields null and clears a
     * forced mode.
     */
    private static final String[] MODES = {"auto", "follow", "seated", "freeze", "hide"};

    /** Имена и описания кодов гейта и тексты кодов выхода фичи, по коду. */
    private static final String[] GATE_NAME = new String[16];
    /**
     * The three tables are indexed directly by code, so every R_ code used in the static block
     * must lie in 0..15 and every X_ code in 0..7, or class initialisation fails with
     * ArrayIndexOutOfBoundsException. Lookups check the range and fall back to «код N».
     */
    private static final String[] GATE_TEXT = new String[16];
    private static final String[] EXIT_TEXT = new String[8];

    static {
        // Fills the lookup tables once, when the class is initialised. A code that gets no entry
        // keeps a null slot, and gateName, gateText and exitText then print the raw number or «?»
        // for it.
        gate(DressGate.R_DRESS, "DRESS", "платье");
        gate(DressGate.R_NOT_READY, "NOT_READY", "скин не готов");
        gate(DressGate.R_DISABLED, "DISABLED", "выключено (конфиг, сбой инициализации или хуков)");
        gate(DressGate.R_BRIDGE, "BRIDGE", "сломан мост");
        gate(DressGate.R_EMERGE, "EMERGE", "копия выхода из портала");
        gate(DressGate.R_COPY, "COPY", "копия GSit");
        gate(DressGate.R_TRANSFORM, "TRANSFORM", "превращение (дракон или волк)");
        gate(DressGate.R_EMF, "EMF", "ресурспак заменил модель игрока");
        gate(DressGate.R_FORCED_HIDE, "FORCED_HIDE", "скрыто командой mode hide");
        gate(DressGate.R_INVISIBLE, "INVISIBLE", "невидимость");
        gate(DressGate.R_CLOAK, "CLOAK", "плащ с физикой");
        gate(DressGate.R_GUI_OFF, "GUI_OFF", "GUI выключен в конфиге");
        gate(DressGate.R_SHADOW_OFF, "SHADOW_OFF", "тень платья выключена (конфиг или лимит толпы)");
        gate(DressGate.R_DISTANCE, "DISTANCE", "дальше renderDistance");
        gate(DressGate.R_CROWD, "CROWD", "лимит носителей (maxDressed)");
        gate(DressGate.R_QUARANTINE, "QUARANTINE", "карантин после ошибок рендера");
        exit(DressGate.X_NONE, "—");
        exit(DressGate.X_NO_WINDOW, "нет окна");
        exit(DressGate.X_GATE, "гейт окна");
        exit(DressGate.X_FOREIGN_TEXTURE, "чужая текстура тела (CPM или ETF)");
        exit(DressGate.X_BODY_HIDDEN, "тело скрыто (TooManyPlayers)");
        exit(DressGate.X_SWIM_FP, "плавание в первом лице");
        exit(DressGate.X_NO_POSE, "отказ снятия позы");
        exit(DressGate.X_ERROR, "ошибка в фиче");
    }

    /** §-код цвета, снимается для лога. */
    private static final Pattern COLOR = Pattern.compile("§.");

    /**
     * All state and behaviour are static, so no instance is ever made.
     */
    private DressCommands() {}

    /**
     * Builds the whole tree under one root literal and registers it at the end, and the bare root
     * runs help. Every executes lambda passes its body to run together with a short name for log
     * lines. Optional nick arguments are separate branches, so status, hash and rec without a nick
     * pass null, which goes on to PlayerResolver.resolve.
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        LiteralArgumentBuilder<FabricClientCommandSource> root =
                ClientCommandManager.literal(ROOT)
                        .executes(c -> run(c.getSource(), "help", () -> help(c.getSource())));

        root.then(ClientCommandManager.literal("status")
                .executes(c -> run(c.getSource(), "status",
                        () -> status(c.getSource(), null)))
                .then(nick().executes(c -> run(c.getSource(), "status",
                        () -> status(c.getSource(), StringArgumentType.getString(c, "nick")))))
        );

        root.then(ClientCommandManager.literal("hash")
                .executes(c -> run(c.getSource(), "hash",
                        () -> hash(c.getSource(), null)))
                .then(nick().executes(c -> run(c.getSource(), "hash",
                        () -> hash(c.getSource(), StringArgumentType.getString(c, "nick")))))
        );

        // bind needs both arguments, so only the preset node executes. Tab on the preset offers
        // the names from PresetRepository.names().
        root.then(ClientCommandManager.literal("bind")
                .then(nick().then(ClientCommandManager.argument("preset", StringArgumentType.word())
                        .suggests((c, b) -> suggestSafely(b, builder ->
                                class_2172.method_9265(PresetRepository.names(), builder)))
                        .executes(c -> run(c.getSource(), "bind",
                                () -> bind(c.getSource(), StringArgumentType.getString(c, "nick"),
                                        StringArgumentType.getString(c, "preset")))))));

        // This nick node is not made by nick(): Tab offers the keys of the bind map. On execute
        // the nick is not resolved to a player, so a bind for a player who is not present can
        // still be removed.
        root.then(ClientCommandManager.literal("unbind")
                .then(ClientCommandManager.argument("nick", StringArgumentType.word())
                        .suggests((c, b) -> suggestSafely(b, builder ->
                                PlayerResolver.suggest(c.getSource().getClient(),
                                        SkinWatcher.binds().keySet(), builder)))
                        .executes(c -> run(c.getSource(), "unbind",
                                () -> unbind(c.getSource(), StringArgumentType.getString(c, "nick")))))
        );

        root.then(ClientCommandManager.literal("reload")
                .executes(c -> run(c.getSource(), "reload",
                        () -> reload(c.getSource()))));

        // A greedy string takes the rest of the input, so a path with spaces fits in one argument.
        // Tab offers only off.
        root.then(ClientCommandManager.literal("selfskin")
                .then(ClientCommandManager.argument("path", StringArgumentType.greedyString())
                        .suggests((c, b) -> suggestSafely(b, builder ->
                                class_2172.method_9265(List.of("off"), builder)))
                        .executes(c -> run(c.getSource(), "selfskin",
                                () -> selfSkin(c.getSource(), StringArgumentType.getString(c, "path")))))
        );

        // One nick node gets a literal child per mode name. m is a new variable on each loop pass,
        // so each lambda keeps its own mode name.
        RequiredArgumentBuilder<FabricClientCommandSource, String> modeNick = nick();
        for (var m : MODES) {
            modeNick.then(ClientCommandManager.literal(m)
                    .executes(c -> run(c.getSource(), "mode",
                            () -> mode(c.getSource(), StringArgumentType.getString(c, "nick"), m))));
        }
        root.then(ClientCommandManager.literal("mode").then(modeNick));

        // stop is a literal and seconds an integer argument under the same rec node. The word stop
        // cannot parse as an integer, so the two branches never compete for the same input.
        root.then(ClientCommandManager.literal("rec")
                .then(ClientCommandManager.literal("stop")
                        .executes(c -> run(c.getSource(), "rec",
                                () -> recStop(c.getSource(), null)))
                        .then(nick().executes(c -> run(c.getSource(), "rec",
                                () -> recStop(c.getSource(), StringArgumentType.getString(c, "nick")))))
                )
                .then(ClientCommandManager.argument("seconds",
                        IntegerArgumentType.integer(REC_MIN_SECONDS, REC_MAX_SECONDS))
                        .executes(c -> run(c.getSource(), "rec",
                                () -> recStart(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "seconds"), null)))
                        .then(nick().executes(c -> run(c.getSource(), "rec",
                                () -> recStart(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "seconds"),
                                        StringArgumentType.getString(c, "nick")))))
                ));

        LiteralArgumentBuilder<FabricClientCommandSource> debug = ClientCommandManager.literal("debug");
        for (var key : DEBUG_KEYS) {
            // The config key is copied out of the row so that each on/off lambda captures the key
            // of its own subcommand.
            var path = key[1];
            debug.then(ClientCommandManager.literal(key[0])
                    .then(ClientCommandManager.literal("on")
                            .executes(c -> run(c.getSource(), "debug",
                                    () -> debug(c.getSource(), path, true))))
                    .then(ClientCommandManager.literal("off")
                            .executes(c -> run(c.getSource(), "debug",
                                    () -> debug(c.getSource(), path, false)))));
        }
        root.then(debug);

        root.then(ClientCommandManager.literal("pupil")
                .then(ClientCommandManager.literal("flip")
                        .executes(c -> run(c.getSource(), "pupil",
                                () -> pupilFlip(c.getSource())))));

        dispatcher.register(root);
    }

    /**
     * Builds a new nick argument on every call, so each subcommand gets its own node. Tab asks
     * PlayerResolver.suggest with null as the extra name set, unlike unbind, which passes the bind
     * keys.
     */
    private static RequiredArgumentBuilder<FabricClientCommandSource, String> nick() {
        return ClientCommandManager.argument("nick", StringArgumentType.word())
                .suggests((c, b) -> suggestSafely(b, builder ->
                        PlayerResolver.suggest(c.getSource().getClient(), null, builder)));
    }

    /**
     * Подсказчик Tab под try/catch: сбой пишется в лог один раз, а Tab получает пустой набор.
     */
    private static CompletableFuture<Suggestions> suggestSafely(
            SuggestionsBuilder builder, Suggest f) {
        // Any throwable from the suggester, including a failure while building the future, is
        // caught here. The fixed key cmd.suggest means a suggester that fails on every keystroke
        // is logged once, while Tab still gets an empty result.
        try {
            return f.get(builder);
        } catch (Throwable t) {
            DressLog.warnOnce("cmd.suggest", "подсказки /votivedress: " + describe(t), t);
            return Suggestions.empty();
        }
    }

    /**
     * Обёртка тела команды: исключение пишется в лог и строкой ошибки в чат, команда
     * возвращает 0.
     */
    private static int run(FabricClientCommandSource src, String name, Body body) {
        // The body's own result is passed through: 1 for most successes and 0 where a subcommand
        // refuses. Only a thrown exception is turned into 0 here.
        try {
            return body.run();
        } catch (Throwable t) {
            DressLog.warn("команда /" + ROOT + " " + name + ": " + describe(t), t);
            // Sending the error can fail as well. That second throwable is swallowed so run still
            // returns 0 and never throws back into Brigadier.
            try {
                src.sendError(class_2561.method_43470("ошибка: " + describe(t)));
            } catch (Throwable e) {
                // ошибку показать некуда — она уже в логе
            }
            return 0;
        }
    }

    /**
     * Fixed text only, one chat line per subcommand, and it always returns 1.
     */
    private static int help(FabricClientCommandSource src) {
        say(src, "§6[DaldelinDress] §f/votivedress — подкоманды:");
        say(src, "§fstatus [ник]§7 — скин, гейт, полосы, режим, шаг, пул, мосты, путь вершин");
        say(src, "§fhash [ник]§7 — размер, slim, sha256 полный и по регионам, совпавший пресет");
        say(src, "§fbind <ник> <пресет>§7 — привязать пресет по нику до перезапуска клиента");
        say(src, "§funbind <ник>§7 — снять привязку");
        say(src, "§freload§7 — перечитать конфиг и пресеты, носители → SETTLING");
        say(src, "§fselfskin <путь|off>§7 — скин своего игрока из PNG (сохраняется)");
        say(src, "§fmode <ник> <auto|follow|seated|freeze|hide>§7 — принудительный режим позы");
        say(src, "§frec <сек> [ник] · rec stop [ник]§7 — запись позы в config/votivedress/recordings");
        say(src, "§fdebug <nocull|colliders|pen|passes|verbose|gsitcopy> <on|off>§7 — отладка (сохраняется)");
        say(src, "§fpupil flip§7 — сменить знак зрачков (сохраняется)");
        return 1;
    }

    /**
     * Панель состояния носителя. Каждая строка — отдельное сообщение в чат; вся панель
     * уходит в лог одной записью без цветов.
     */
    private static int status(FabricClientCommandSource src, String nick) {
        // Resolves the target, then builds the panel in a fixed order: header, skin, gate with
        // exit and LOD, mode with snapshot and level, step, pool, bridges, a misc line, render
        // diagnostics and pose sampler. A player without a wearer gets a shorter panel.
        var mc = src.getClient();
        var t = PlayerResolver.resolve(mc, nick);
        // A null target means no player matched the nick; notFound builds the message and the
        // command returns 0.
        if (t == null) {
            src.sendError(class_2561.method_43470(PlayerResolver.notFound(nick)));
            return 0;
        }
        var d = DressRegistry.get(t.uuid);
        // The frame number is read once, so every age and freshness check in the panel is measured
        // against the same frame.
        var frame = FrameClock.frame();

        var lines = new ArrayList<String>(12);
        var sb = new StringBuilder(256);
        // Only the first 8 characters of the UUID string are shown, followed by an ellipsis.
        sb.append(HEAD).append("[DaldelinDress] ").append(VALUE).append(t.name)
                .append(LABEL).append(" (").append(t.uuid.toString(), 0, 8).append("…) — ");

        // Without a wearer the panel keeps the header, a likely reason, both bridge lines, the
        // vertex path, the hook summary and the suppressed log count. It still returns 1, since
        // the command itself worked.
        if (d == null) {
            sb.append(VALUE).append("носителя нет");
            // flush returns the text and empties sb, so the next line always starts from a blank
            // builder.
            lines.add(flush(sb));
            sb.append(' ').append(LABEL).append("причина: ");
            value(sb, "причина", () -> noDressReason(t));
            lines.add(flush(sb));
            appendBridges(sb, lines);
            sb.append(' ').append(LABEL).append("вершины: ");
            value(sb, "Sinks", Sinks::activePathName);
            sb.append(' ').append(LABEL).append("· хуки: ");
            value(sb, "Guard", Guard::summary);
            sb.append(' ').append(LABEL).append("· подавлено строк лога: ")
                    .append(VALUE).append(DressLog.suppressed());
            lines.add(flush(sb));
            emit(src, lines);
            return 1;
        }

        var preset = d.preset;
        sb.append(VALUE).append(d.state).append(LABEL).append(", пресет ")
                .append(VALUE).append(preset == null ? "—" : preset.name)
                .append(LABEL).append(", поколение ").append(VALUE).append(d.generation);
        if (d.forcedBinding) {
            sb.append(LABEL).append(" (привязка)");
        }
        lines.add(flush(sb));

        // Скин: хэш и размер берутся из трекера.
        var info = d.track.info;
        // info stays null until the tracker has hashed the skin. In that case only the source from
        // d.track is shown. When a reason and a preset match are both set, the reason is printed
        // and the match is skipped.
        sb.append(' ').append(LABEL).append("скин: ").append(VALUE)
                .append(d.sourceSkinId == null ? "—" : d.sourceSkinId);
        if (info == null) {
            sb.append(' ').append(LABEL).append("· хэш не посчитан");
        } else {
            sb.append(' ').append(LABEL).append("· ").append(VALUE)
                    .append(info.width).append('×').append(info.height)
                    .append(info.slimPixel ? " slim" : " wide")
                    .append(' ').append(LABEL).append("· ").append(VALUE)
                    .append(shortHex(info.fullHex));
            if (info.reason != null) {
                sb.append(' ').append(WARN).append('(').append(info.reason).append(')');
            } else if (info.match != null) {
                sb.append(' ').append(LABEL).append("совпадение ").append(VALUE).append(info.match);
            }
        }
        sb.append(' ').append(LABEL).append("· источник ").append(VALUE)
                .append(info != null ? info.source : d.track.source);
        // The bind map is keyed by lower-case nick, the same way as the lookup in unbind. The
        // lookup runs under part, so a failure there only marks this piece.
        part(sb, "SkinWatcher.binds", x -> {
            String bound = SkinWatcher.binds().get(t.name.toLowerCase(Locale.ROOT));
            if (bound != null) {
                x.append(' ').append(LABEL).append("· привязка → ").append(VALUE).append(bound);
            }
        });
        lines.add(flush(sb));
        // Freshness is checked only for a READY wearer whose entity is loaded. A negative
        // lastSampledFrame means the pose was never sampled. A gap above RECENT_FRAMES warns with
        // the count: at frame 500 against 400 the line reads 100 frames.
        if (d.state == DressState.READY && t.entity != null) {
            if (d.lastSampledFrame < 0) {
                lines.add(" " + WARN + "поза ещё не снималась (первое лицо без firstperson?)");
            } else if (frame - d.lastSampledFrame > RECENT_FRAMES) {
                lines.add(" " + WARN + "поза не снималась " + (frame - d.lastSampledFrame)
                        + " кадров (первое лицо без firstperson?)");
            }
        }

        // Гейт: для игрока в прорисовке — живой вердикт DressGate, иначе последний записанный.
        final int[] gate = {-1};
        sb.append(' ').append(LABEL).append("гейт: ");
        // gate is a one-element array so this lambda can hand the code out. If the lambda throws
        // before it stores a value, gate stays -1 and level later prints —.
        part(sb, "DressGate", x -> {
            String note = "";
            // With a loaded entity the gate is evaluated now for the MAIN pass. Otherwise the last
            // recorded code is shown together with the frame it came from.
            if (t.entity != null) {
                gate[0] = DressGate.reason(t.entity, d, PassKind.MAIN);
            } else {
                gate[0] = d.lastGateReason;
                note = LABEL + " (последний, кадр " + d.lastGateFrame + ", игрок вне прорисовки)";
            }
            x.append(VALUE).append(gateName(gate[0]));
            // R_DRESS means the dress passes the gate, so no explanation follows its name.
            if (gate[0] != DressGate.R_DRESS) {
                x.append(LABEL).append(" — ").append(VALUE).append(gateText(gate[0], d));
            }
            x.append(note);
        });
        int exit = d.lastExitReason;
        // An exit code counts only if it was recorded within the last RECENT_FRAMES frames. At
        // frame 1000 an exit at frame 950 is shown, while one at 900, or X_NONE, prints —.
        boolean recentExit = exit != DressGate.X_NONE && d.lastExitFrame >= frame - RECENT_FRAMES;
        sb.append(' ').append(LABEL).append("· выход фичи: ")
                .append(VALUE).append(recentExit ? exitText(exit) : "—");
        sb.append(' ').append(LABEL).append("· проход: ")
                .append(VALUE).append(d.lastPass == null ? "—" : d.lastPass.name())
                .append(LABEL).append(" (кадр ").append(d.lastGateFrame).append(')');

        // LOD: дистанция, полосы и место в толпе.
        var lod = d.lod;
        // NaN means no distance is known and prints —. Otherwise one decimal is shown with
        // Locale.ROOT, so the separator is always a dot, e.g. 12.3 бл.
        sb.append(' ').append(LABEL).append("· ").append(VALUE)
                .append(Double.isNaN(lod.distance) ? "—" : String.format(Locale.ROOT, "%.1f", lod.distance))
                .append(" бл");
        // A negative lod.frame means the LOD bands were never computed, so the four marks would
        // carry no meaning and are replaced by a note.
        if (lod.frame < 0) {
            sb.append(' ').append(LABEL).append("· полосы: ").append(VALUE).append("не считались");
        } else {
            sb.append(' ').append(LABEL).append("· полосы: физика ").append(mark(lod.sim))
                    .append(LABEL).append(" платье ").append(mark(lod.render))
                    .append(LABEL).append(" копии ").append(mark(lod.copies))
                    .append(LABEL).append(" изнанка ").append(mark(lod.backside));
        }
        // After the rank, full chooses between полное and только лицо, shadowed adds a shadow
        // note, and a wearer that is not dressed gets the over-limit warning in yellow.
        sb.append(' ').append(LABEL).append("· толпа: ранг ").append(VALUE).append(lod.rank)
                .append(LABEL).append(" (").append(VALUE)
                .append(lod.full ? "полное" : "только лицо");
        if (lod.shadowed) {
            sb.append(", тень");
        }
        if (!lod.dressed) {
            sb.append(WARN).append(", вне лимита");
        }
        sb.append(LABEL).append(')');
        lines.add(flush(sb));

        // Симуляция: режим, снимок и уровень.
        var sim = d.sim;
        // The simulation, snapshot and forced mode are read into locals once, so every use below,
        // including the lambdas, refers to the same objects.
        var snap = d.frameSnapshot;
        var forced = d.forcedMode;
        sb.append(' ').append(LABEL).append("режим: ");
        value(sb, "DressSim.mode", () -> sim == null ? "—" : sim.mode());
        sb.append(LABEL).append(" (принудительно: ").append(VALUE)
                .append(forced == null ? "нет" : forced.name()).append(LABEL).append(") · сиденье ")
                .append(VALUE).append(snap == null ? "—"
                        : String.format(Locale.ROOT, "%.2f", snap.seatWeight));
        sb.append(' ').append(LABEL).append("· снимок: ").append(VALUE);
        if (snap == null) {
            sb.append("нет");
        } else {
            // The age is clamped at 0, so a snapshot whose frame index is ahead of the current
            // frame shows 0 rather than a negative number.
            sb.append("seq ").append(snap.seq).append(LABEL).append(", возраст ")
                    .append(VALUE).append(Math.max(0, frame - snap.pose.frameIndex)).append(" кадр.");
        }
        sb.append(' ').append(LABEL).append("· уровень ");
        // level reads gate[0] as stored by the gate part above, so the gate step must stay before
        // this one.
        value(sb, "уровень", () -> level(d, gate[0], frame));
        lines.add(flush(sb));

        sb.append(' ').append(LABEL).append("шаг: ");
        if (sim == null) {
            sb.append(VALUE).append("симуляции нет");
        } else {
            // appendStep runs under part, so a failing SimDiag getter replaces only the step text
            // with a red mark.
            part(sb, "SimDiag", x -> appendStep(x, d, sim.diag()));
        }
        lines.add(flush(sb));

        sb.append(' ').append(LABEL).append("пул: ");
        // SimScheduler writes its own line, and appendPool trims it so the label is not doubled.
        part(sb, "пул", DressCommands::appendPool);
        lines.add(flush(sb));

        appendBridges(sb, lines);
        sb.append(' ').append(LABEL).append("вершины: ");
        value(sb, "Sinks", Sinks::activePathName);
        sb.append(' ').append(LABEL).append("· плащ: ")
                .append(VALUE).append(d.hasPhysicsCloak ? "с физикой" : "нет");
        sb.append(' ').append(LABEL).append("· грудь: ")
                .append(VALUE).append(d.lastPose.breast.active ? "вкл" : "выкл");
        sb.append(' ').append(LABEL).append("· запись позы: ");
        // The recorder status is shown only when the running recording belongs to this player;
        // otherwise нет.
        value(sb, "PoseRecorder", () -> PoseRecorder.isRecording(t.uuid)
                ? PoseRecorder.status() : "нет");
        sb.append(' ').append(LABEL).append("· хуки: ");
        value(sb, "Guard", Guard::summary);
        sb.append(' ').append(LABEL).append("· подавлено строк лога: ")
                .append(VALUE).append(DressLog.suppressed());
        lines.add(flush(sb));

        sb.append(' ').append(LABEL);
        // The render diagnostics and the pose sampler each write a whole line of their own. part
        // keeps a failure to that one line.
        part(sb, "RenderDiag", x -> d.render.diag.appendStatus(x));
        lines.add(flush(sb));

        sb.append(' ').append(LABEL);
        part(sb, "PoseSampler", PoseSampler::appendStatus);
        lines.add(flush(sb));

        // The panel goes to chat line by line and to the log as one colourless record.
        emit(src, lines);
        return 1;
    }

    /** Вероятная причина отсутствия носителя у игрока. */
    private static String noDressReason(PlayerResolver.Target t) {
        // The first matching check wins, from the most global to the most specific: init failure,
        // config off, no presets, entity not loaded, GSit copy without the debug override, and
        // otherwise a skin not yet polled. A null config skips the enabled check and counts as the
        // gsitcopy override being off.
        DressConfig cfg = DressConfig.current();
        if (!DaldelinDressClient.operational) {
            return "мод выключен сбоем инициализации — смотри latest.log";
        }
        if (cfg != null && !cfg.enabled) {
            return "мод выключен в конфиге (enabled = false)";
        }
        if (PresetRepository.isEmpty()) {
            return "пресетов нет в config/votivedress/presets";
        }
        if (t.entity == null) {
            return "игрок вне прорисовки, записи в реестре нет";
        }
        if (PlayerIdentity.isGsitCopy(t.entity)
                && (cfg == null || !cfg.debug.gsitCopyDress)) {
            return "копия GSit (debug gsitcopy off)";
        }
        return "скин ещё не опрошен — носитель появится на ближайшем клиентском тике";
    }

    /**
     * Строка «шаг»: время последнего шага симуляции, подшаги, счётчики стражей и сбоев,
     * оставшееся время блокировки физики.
     */
    private static void appendStep(StringBuilder sb, PlayerDress d, SimDiag g) {
        // Nanoseconds are divided by 1e6 and shown in milliseconds with one decimal, e.g. 2 345
        // 000 ns prints 2.3 мс. Each counter comes from SimDiag as it is.
        sb.append(VALUE).append(String.format(Locale.ROOT, "%.1f", g.lastAdvanceNanos() / 1e6))
                .append(" мс").append(' ').append(LABEL)
                .append("· подшагов ").append(VALUE).append(g.lastSubsteps()).append(LABEL)
                .append(" (сброшено ").append(VALUE).append(g.lastDroppedSubsteps()).append(LABEL).append(')')
                .append(" · шагов ").append(VALUE).append(g.advances()).append(' ')
                .append(LABEL).append("· стражи RESET ").append(VALUE)
                .append(g.guardCount(GuardAction.RESET)).append(' ').append(LABEL)
                .append("· PAUSE ").append(VALUE).append(g.guardCount(GuardAction.PAUSE)).append(' ')
                .append(LABEL).append("· SHIFT_ROOT ").append(VALUE)
                .append(g.guardCount(GuardAction.SHIFT_ROOT)).append(' ').append(LABEL)
                .append("· RESEAT ").append(VALUE).append(g.guardCount(GuardAction.RESEAT))
                .append(' ').append(LABEL).append("· NaN ").append(VALUE).append(g.nanNodeResets())
                .append(' ').append(LABEL).append("· сбоев ").append(VALUE).append(g.faults());
        // The class of the last fault is appended in brackets only when it is neither null nor
        // empty.
        String fault = g.lastFaultClass();
        if (fault != null && !fault.isEmpty()) {
            sb.append(LABEL).append(" (").append(VALUE).append(fault).append(LABEL).append(')');
        }
        // The remaining block time is rounded up to whole seconds: 1 500 000 000 ns prints 2 с and
        // 1 ns prints 1 с. A deadline already in the past prints nothing.
        long blockedNs = d.simBlockedUntilNanos - System.nanoTime();
        if (blockedNs > 0) {
            sb.append(' ').append(WARN).append("· физика выключена ещё ")
                    .append((blockedNs + 999_999_999L) / 1_000_000_000L).append(" с");
        }
    }

    /** Строка пула из SimScheduler без её собственного префикса «пул: ». */
    private static void appendPool(StringBuilder sb) {
        // SimScheduler writes into a separate builder, because its line begins with the same пул:
        // label that status already printed. The five-character prefix is cut when present, and
        // anything else is kept unchanged.
        var line = new StringBuilder(160);
        SimScheduler.appendStatus(line);
        String text = line.toString();
        if (text.startsWith("пул: ")) {
            text = text.substring(5);
        }
        sb.append(VALUE).append(text);
    }

    /** Состояние мостов совместимости — двумя строками. */
    private static void appendBridges(StringBuilder sb, List<String> lines) {
        // Uses the shared builder and flushes it twice, adding two lines: a summary with shader
        // pack and EMF, then one status per bridge. The caller must have flushed its own pending
        // text first, as both call sites do.
        sb.append(' ').append(LABEL).append("мосты: ");
        value(sb, "Reflect", Reflect::summary);
        sb.append(' ').append(LABEL).append("· шейдерпак ");
        value(sb, "IrisBridge.pack", () -> IrisBridge.shaderPackInUse() ? "да" : "нет");
        sb.append(' ').append(LABEL).append("· EMF: ").append(VALUE)
                .append(EmfGuard.playerModelReplaced
                        ? "модель игрока заменена ресурспаком" : "нет");
        lines.add(flush(sb));
        sb.append(' ').append(LABEL).append("детали: playerAnimator ");
        value(sb, "PlayerAnimBridge", PlayerAnimBridge::status);
        sb.append(' ').append(LABEL).append("· oblik ");
        value(sb, "OblikBodyBridge", OblikBodyBridge::status);
        sb.append(' ').append(LABEL).append("· iris ");
        value(sb, "IrisBridge", IrisBridge::state);
        sb.append(' ').append(LABEL).append("· firstperson ");
        value(sb, "FirstPersonBridge", FirstPersonBridge::state);
        sb.append(' ').append(LABEL).append("· portals ");
        value(sb, "PortalsBridge", PortalsBridge::state);
        sb.append(' ').append(LABEL).append("· превращения ");
        value(sb, "TransformBridges", TransformBridges::state);
        sb.append(' ').append(LABEL).append("· equipmentlib ");
        value(sb, "EquipmentLibBridge", EquipmentLibBridge::state);
        lines.add(flush(sb));
    }

    /**
     * Уровень работы платья: L0 — симуляция шагает, L1 — свежий снимок без шага,
     * L2 — снимка нет или он старше 0,5 с, L3 — гейт не пропускает платье.
     */
    private static String level(PlayerDress d, int gate, long frame) {
        // A gate below 0 means no code is known, because the gate part failed, and gives —. The
        // checks then run from worst to best: a blocked gate is L3, a missing or too old snapshot
        // is L2, and L0 needs a sim band, a simulation, a snapshot at most STEP_FRESH_FRAMES old
        // and an expired physics block. Everything else is L1.
        if (gate < 0) {
            return "—";
        }
        if (gate != DressGate.R_DRESS) {
            return "L3";
        }
        var snap = d.frameSnapshot;
        if (snap == null) {
            return "L2";
        }
        // Snapshot age is measured in nanoseconds against the frame clock, while the stepping test
        // counts frames. For example, frame 102 against a snapshot from frame 100 is within 2 and
        // can still step, but frame 103 cannot.
        long ageNs = FrameClock.frameNanos() - snap.pose.timeNanos;
        if (ageNs > DressFeatureRenderer.CARRY_MAX_AGE_NANOS) {
            return "L2";
        }
        boolean stepping = d.lod.sim && d.sim != null
                && frame - snap.pose.frameIndex <= STEP_FRESH_FRAMES
                && System.nanoTime() >= d.simBlockedUntilNanos;
        return stepping ? "L0" : "L1";
    }

    /**
     * There are three outcomes. With a full hash, three lines show preset matches by the full and
     * the region hash. State NONE means the default skin and no hash. Any other state requests an
     * out-of-turn decode and asks the player to retry. A missing player or wearer returns 0.
     */
    private static int hash(FabricClientCommandSource src, String nick) {
        var t = PlayerResolver.resolve(src.getClient(), nick);
        if (t == null) {
            src.sendError(class_2561.method_43470(PlayerResolver.notFound(nick)));
            return 0;
        }
        var d = DressRegistry.get(t.uuid);
        if (d == null) {
            src.sendError(class_2561.method_43470("у игрока «" + t.name
                    + "» нет носителя платья: " + noDressReason(t)));
            return 0;
        }
        var info = d.track.info;
        var state = d.state;

        if (info != null && info.fullHex != null) {
            // A null index, or a missing region hash, makes that lookup null, which presetMark
            // shows as a red cross.
            var index = PresetRepository.current();
            var full = index == null ? null : index.byFull(info.fullHex);
            var region = index == null || info.regionHex == null ? null
                    : index.byRegion(info.regionHex);

            var lines = new ArrayList<String>(3);
            var sb = new StringBuilder(200);
            sb.append(HEAD).append("[DaldelinDress] hash ").append(VALUE).append(t.name)
                    .append(LABEL).append(": ").append(VALUE).append(info.width)
                    .append('×').append(info.height)
                    .append(info.slimPixel ? " slim" : " wide")
                    .append(LABEL).append(", id ").append(VALUE)
                    .append(d.sourceSkinId == null ? "—" : d.sourceSkinId)
                    .append(LABEL).append(", состояние ").append(VALUE).append(state)
                    .append(LABEL).append(", источник ").append(VALUE).append(info.source);
            if (info.reason != null) {
                sb.append(' ').append(WARN).append('(').append(info.reason).append(')');
            }
            lines.add(flush(sb));
            sb.append(' ').append(LABEL).append("полный:  ").append(VALUE)
                    .append(info.fullHex).append(' ').append(presetMark(full));
            lines.add(flush(sb));
            sb.append(' ').append(LABEL).append("регионы: ").append(VALUE)
                    .append(info.regionHex == null ? "—" : info.regionHex)
                    .append(' ').append(presetMark(region));
            lines.add(flush(sb));
            emit(src, lines);
            return 1;
        }
        if (state == DressState.NONE) {
            say(src, "§7hash §f" + t.name + "§7: дефолтный скин — хэш не считается");
            return 1;
        }
        // Хэша ещё нет: запросить внеочередной декод без фильтров.
        SkinWatcher.requestHash(t.name);
        say(src, WARN + "хэш ещё не посчитан: состояние " + state
                + LABEL + " — декод без фильтров запрошен, повтори /votivedress hash через ~0.5 с");
        return 1;
    }

    /**
     * Green tick with the preset name for a match, red cross for none.
     */
    private static String presetMark(PresetRepository.Entry e) {
        return e == null ? ERR + "✗" : OK + "✓ " + e.name;
    }

    /**
     * Strings of up to 16 characters come back as they are. Longer ones keep 8 characters at each
     * end, so a 64-character SHA-256 hex becomes 8 + … + 8, 17 characters in all.
     */
    private static String shortHex(String hex) {
        if (hex == null) {
            return "—";
        }
        return hex.length() <= 16 ? hex : hex.substring(0, 8) + "…" + hex.substring(hex.length() - 8);
    }

    /**
     * Turns a stored preset digest into hex with SkinHash.hex so it can be compared with the
     * tracker's hex strings. A preset without that digest gives null, which never matches.
     */
    private static String hexOrNull(byte[] digest) {
        return digest == null ? null : SkinHash.hex(digest);
    }

    /**
     * Resolves the player and the preset and stores the bind under the preset's own name. Only
     * after that are hashes compared, so a mismatch warns but the bind stays. With no wearer or no
     * hash yet, the check is skipped silently and 1 is returned.
     */
    private static int bind(FabricClientCommandSource src, String nick, String presetName) {
        var t = PlayerResolver.resolve(src.getClient(), nick);
        if (t == null) {
            src.sendError(class_2561.method_43470(PlayerResolver.notFound(nick)));
            return 0;
        }
        var index = PresetRepository.current();
        var entry = index == null ? null : index.byName(presetName);
        if (entry == null) {
            src.sendError(class_2561.method_43470("пресета «" + presetName
                    + "» нет; загружены: " + joinNames()));
            return 0;
        }
        SkinWatcher.bind(t.name, entry.name);
        say(src, OK + "привязка " + t.name + " → " + entry.name
                + " до перезапуска клиента");

        // Несовпадение хэша скина с пресетом только предупреждает: привязка остаётся.
        var d = DressRegistry.get(t.uuid);
        var info = d == null ? null : d.track.info;
        if (info == null || info.fullHex == null) {
            return 1;
        }
        String full = hexOrNull(entry.preset.header.skinSha256Full);
        String region = hexOrNull(entry.preset.header.skinSha256Region);
        // The comparison ignores case, so upper-case and lower-case hex match. A match on either
        // the full or the region hash suppresses the warning.
        boolean fullMatch = full != null && full.equalsIgnoreCase(info.fullHex);
        boolean regionMatch = region != null && info.regionHex != null
                && region.equalsIgnoreCase(info.regionHex);
        if (!fullMatch && !regionMatch) {
            say(src, WARN + "хэш скина не совпадает с пресетом: ткань и волосы лягут мимо рисунка");
        }
        return 1;
    }

    /**
     * Joins the preset names with commas. With none loaded it returns ни одного, so the error text
     * never ends in an empty list.
     */
    private static String joinNames() {
        var sb = new StringBuilder();
        for (String n : PresetRepository.names()) {
            sb.append(sb.length() == 0 ? "" : ", ").append(n);
        }
        return sb.length() == 0 ? "ни одного" : sb.toString();
    }

    /**
     * The lower-cased nick is the map key. It is checked before SkinWatcher.unbind, so the reply
     * shows whether a bind existed before the call.
     */
    private static int unbind(FabricClientCommandSource src, String nick) {
        boolean had = SkinWatcher.binds().containsKey(nick.toLowerCase(Locale.ROOT));
        SkinWatcher.unbind(nick);
        say(src, had ? OK + "привязка снята" : "§7привязки не было");
        return 1;
    }

    /**
     * Перечитать конфиг на IO-потоке, затем на игровом потоке применить его и перечитать
     * пресеты; итог каждого шага сообщается в чат.
     */
    private static int reload(FabricClientCommandSource src) {
        var mc = src.getClient();
        // The old config is captured on the game thread before loading starts, so afterConfigLoad
        // can compare thread counts and self-skin paths between the old and the new config.
        var before = DressConfig.current();
        DressIo.executor().execute(() -> {
            // Any throwable from loading is kept, not thrown, so the game thread can report it.
            // loadError is then copied into the effectively final error for the lambda.
            Throwable loadError = null;
            try {
                DressConfigStore.load();
            } catch (Throwable t) {
                loadError = t;
            }
            var error = loadError;
            // The result is handed to the game thread through mc.execute, and again under run, so
            // a failure while applying it still reaches chat and the log.
            mc.execute(() -> run(src, "reload", () -> afterConfigLoad(src, mc, before, error)));
        });
        return 1;
    }

    /** Конфиг прочитан (или упал) — на игровом потоке. */
    private static int afterConfigLoad(FabricClientCommandSource src, class_310 mc,
            DressConfig before, Throwable error) {
        // Presets are reloaded whether or not the config loaded. A config error is only logged and
        // reported, and the rest of the config branch is skipped.
        if (error != null) {
            DressLog.warn("reload: конфиг не перечитан: " + describe(error), error);
            src.sendError(class_2561.method_43470("конфиг не перечитан: " + describe(error)));
        } else {
            DressConfig after = DressConfig.current();
            DressLog.setDebugEnabled(after.debug.verbose);
            var msg = new StringBuilder("§a").append("конфиг перечитан");
            // Пул физики пересоздаётся только при смене числа потоков.
            int was = before == null ? -1 : threadsFor(before);
            int now = threadsFor(after);
            if (was != now) {
                // The new pool is built before the swap. If replacePool throws, this pool is
                // closed asynchronously and the error goes into the same chat message.
                SimWorkerPool pool = new SimWorkerPool(now);
                try {
                    SimScheduler.replacePool(pool);
                    msg.append(LABEL).append(" · потоков физики ").append(VALUE)
                            .append(was < 0 ? "?" : String.valueOf(was)).append(" → ").append(now);
                } catch (Throwable t) {
                    pool.closeAsync();
                    DressLog.warn("reload: пул физики не заменён: " + describe(t), t);
                    msg.append(ERR).append(" · пул физики не заменён: ").append(describe(t));
                }
            }
            // Runs on every successful config load, whether or not the pool was replaced.
            SimScheduler.onConfigChanged();
            // Скин из файла применяется сразу, если путь в конфиге изменился.
            String selfBefore = before == null ? "" : before.debug.selfSkinFile;
            String selfAfter = after.debug.selfSkinFile;
            if (!Objects.equals(selfBefore, selfAfter)) {
                Path p = null;
                if (selfAfter != null && !selfAfter.isEmpty()) {
                    try {
                        p = Paths.get(selfAfter);
                    } catch (InvalidPathException e) {
                        msg.append(WARN).append(" · debug.selfSkinFile не разобран: ")
                                .append(e.getMessage());
                    }
                }
                SkinWatcher.setSelfSkin(p);
                msg.append(LABEL).append(" · скин из файла: ").append(VALUE)
                        .append(p == null ? "выкл" : p.toString());
            }
            say(src, msg.toString());
        }
        // whenComplete receives either the report lines or a failure. The callback is sent to the
        // game thread through mc.execute, whichever thread completes the future.
        PresetRepository.reloadAsync()
                .whenComplete((lines, failure) -> mc.execute(
                        () -> run(src, "reload", () -> afterPresets(src, lines, failure))));
        return 1;
    }

    /** Пресеты перечитаны (или упали) — на игровом потоке. */
    private static int afterPresets(FabricClientCommandSource src, List<String> lines,
            Throwable failure) {
        // The failure arrives wrapped by the future, so unwrap finds the real cause for the log
        // and the chat. On success every wearer is resettled and each report line is echoed, while
        // an empty list warns that no dress will appear.
        if (failure != null) {
            Throwable cause = unwrap(failure);
            DressLog.warn("reload: пресеты не перечитаны: " + describe(cause), cause);
            src.sendError(class_2561.method_43470("пресеты не перечитаны: " + describe(cause)));
            return 0;
        }
        SkinWatcher.resettleAll();
        if (lines == null || lines.isEmpty()) {
            say(src, WARN + "пресетов нет в config/votivedress/presets: платье не появится");
        } else {
            for (var l : lines) {
                say(src, VALUE + l);
            }
        }
        return 1;
    }

    /**
     * A positive simThreads wins. Zero, a negative value or a null config fall back to
     * SimWorkerPool.defaultThreads().
     */
    private static int threadsFor(DressConfig cfg) {
        return cfg != null && cfg.simThreads > 0 ? cfg.simThreads : SimWorkerPool.defaultThreads();
    }

    /** Скин своего игрока из PNG с диска: файл проверяется на IO-потоке, применяется на игровом. */
    private static int selfSkin(FabricClientCommandSource src, String arg) {
        // The argument is stripped and unquoted first, so a quoted path with spaces works. off, in
        // any letter case, clears the saved path and the file skin at once, without touching the
        // disk.
        String path = unquote(arg.strip());
        if (path.isEmpty()) {
            src.sendError(class_2561.method_43470("нужен путь к PNG или off"));
            return 0;
        }
        if (path.equalsIgnoreCase("off")) {
            DressConfigStore.set("debug.selfSkinFile", "");
            SkinWatcher.setSelfSkin(null);
            say(src, OK + "скин из файла выключен" + LABEL + " (сохранено)");
            return 1;
        }
        var mc = src.getClient();
        // remote is read on the game thread before the hop. When method_1542 returns false,
        // success adds a warning that only this player sees the dress from the file.
        boolean remote = !mc.method_1542();
        DressIo.executor().execute(() -> {
            Path file = null;
            String error = null;
            int w = 0;
            int h = 0;
            try {
                // The path is made absolute and normalised, so error messages and the saved config
                // hold the full path.
                var p = Paths.get(path).toAbsolutePath().normalize();
                if (!Files.isRegularFile(p)) {
                    error = "файла нет: " + p;
                } else if (Files.size(p) > SELF_SKIN_MAX_BYTES) {
                    error = "файл больше 4 МБ: " + p;
                } else {
                    byte[] head;
                    try (InputStream in = Files.newInputStream(p)) {
                        // Only the first 24 bytes are read, enough for the PNG signature and the
                        // IHDR width and height. A negative result from PngHeader.size means that
                        // check failed.
                        head = in.readNBytes(24);
                    }
                    long size = PngHeader.size(head);
                    if (size < 0) {
                        error = "не PNG (сигнатура или IHDR): " + p;
                    } else {
                        w = PngHeader.width(size);
                        h = PngHeader.height(size);
                        // Only square sizes that are positive multiples of 64 pass: 64×64 and
                        // 128×128 are accepted, while 64×32 and 96×96 are refused.
                        if (w <= 0 || w != h || w % 64 != 0) {
                            error = "скин " + w + "×" + h + ": нужен квадрат со стороной, кратной 64";
                        } else {
                            file = p;
                        }
                    }
                }
            } catch (InvalidPathException | IOException | SecurityException e) {
                error = "файл не прочитан: " + describe(e);
            } catch (Throwable t) {
                error = "ошибка: " + describe(t);
                DressLog.warn("selfskin: " + describe(t), t);
            }
            // Copies into effectively final locals for the game-thread lambda. ok is non-null
            // whenever err is null, because every branch that leaves file unset sets an error.
            var err = error;
            var ok = file;
            int size = w;
            // Результат применяется на игровом потоке.
            mc.execute(() -> run(src, "selfskin", () -> {
                if (err != null) {
                    src.sendError(class_2561.method_43470(err));
                    return 0;
                }
                // Saving and applying happen only after every check has passed, so a refused file
                // changes neither the config nor the current skin.
                DressConfigStore.set("debug.selfSkinFile", ok.toString());
                SkinWatcher.setSelfSkin(ok);
                say(src, OK + "скин из файла: " + size + "×" + size
                        + LABEL + ", проверка через ~0.5 с — смотри /votivedress hash");
                if (remote) {
                    say(src, WARN + "платье из файла видишь только ты");
                }
                return 1;
            }));
        });
        return 1;
    }

    /**
     * Resolves the player and wearer and maps the mode name. Nothing is saved to config, so the
     * forced mode lasts only as long as this wearer object.
     */
    private static int mode(FabricClientCommandSource src, String nick, String name) {
        var t = PlayerResolver.resolve(src.getClient(), nick);
        if (t == null) {
            src.sendError(class_2561.method_43470(PlayerResolver.notFound(nick)));
            return 0;
        }
        var d = DressRegistry.get(t.uuid);
        if (d == null) {
            src.sendError(class_2561.method_43470("у игрока «" + t.name
                    + "» нет носителя платья: " + noDressReason(t)));
            return 0;
        }
        // auto reaches the default branch and yields null, which clears any forced mode.
        PoseMode m = switch (name) {
            case "follow" -> PoseMode.FOLLOW;
            case "seated" -> PoseMode.SEATED;
            case "freeze" -> PoseMode.FREEZE;
            case "hide" -> PoseMode.HIDE;
            default -> null; // auto
        };
        // Stored on the wearer even when there is no simulation, so status shows it and HIDE still
        // takes effect.
        d.forcedMode = m;
        // HIDE в симуляцию не передаётся: он действует через гейт.
        var sim = d.sim;
        if (sim != null) {
            sim.setForcedMode(m == PoseMode.HIDE ? null : m);
        }
        say(src, OK + "режим " + t.name + ": "
                + (m == null ? "авто" : m.name() + " (принудительно)"));
        return 1;
    }

    /** Локальная запись позы носителя в состоянии READY; одновременно идёт только одна запись. */
    private static int recStart(FabricClientCommandSource src, int seconds, String nick) {
        // Requires a READY wearer with a preset. A missing wearer, another state or a null preset
        // returns 0, naming the state.
        var t = PlayerResolver.resolve(src.getClient(), nick);
        if (t == null) {
            src.sendError(class_2561.method_43470(PlayerResolver.notFound(nick)));
            return 0;
        }
        var d = DressRegistry.get(t.uuid);
        Preset preset = d == null ? null : d.preset;
        if (d == null || d.state != DressState.READY || preset == null) {
            src.sendError(class_2561.method_43470("запись позы: носитель «" + t.name
                    + "» не READY (" + (d == null ? "носителя нет" : d.state) + ")"));
            return 0;
        }
        // Scans every registered wearer to keep to one recording at a time. A refusal shows the
        // running recording's status.
        for (var other : DressRegistry.all()) {
            if (PoseRecorder.isRecording(other.uuid)) {
                src.sendError(class_2561.method_43470(
                        "запись позы уже идёт (одна за раз): " + PoseRecorder.status()
                                + " — /votivedress rec stop"));
                return 0;
            }
        }
        // Хэш скина передаётся в запись, если он известен полностью.
        var info = d.track.info;
        // The hex is parsed to bytes only when it has exactly 64 characters, a full SHA-256 of 32
        // bytes. Otherwise the recorder gets null.
        byte[] sha = info != null && info.fullHex != null && info.fullHex.length() == 64
                ? HexFormat.of().parseHex(info.fullHex) : null;
        // PoseRecorder.start can still refuse, and the message names both cases it may refuse for.
        if (!PoseRecorder.start(t.uuid, t.name, seconds, preset.name, sha,
                preset.header.slim)) {
            src.sendError(class_2561.method_43470("запись позы не началась: запись " + t.name
                    + " уже идёт или секунд вне (0, 120]"));
            return 0;
        }
        // Оценка размера файла: 560 байт на кадр при частоте не выше REC_MAX_FPS.
        int fps = Math.max(1, Math.min(src.getClient().method_47599(), REC_MAX_FPS));
        double mb = (double) seconds * fps * PoseFrameCodec.RECORD_BYTES / (1024.0 * 1024.0);
        // The file name in this message is built from the local time at this moment, formatted
        // with STAMP.
        say(src, OK + "запись позы " + t.name + " " + seconds
                + " с → recordings\\" + t.name + "-"
                + LocalDateTime.now().format(STAMP) + ".vdrec"
                + LABEL + String.format(Locale.ROOT,
                " (~%.1f МБ при %d кадрах/с)", mb, fps));
        return 1;
    }

    /**
     * Static fields are set during class initialisation, before any command can run, so declaring
     * STAMP after recStart has no effect on it.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);

    /** Досрочный останов записи позы игрока. */
    private static int recStop(FabricClientCommandSource src, String nick) {
        // Returns 0 when the player has no recording. stop only asks the recorder to end early,
        // and the path and frame count arrive later.
        var t = PlayerResolver.resolve(src.getClient(), nick);
        if (t == null) {
            src.sendError(class_2561.method_43470(PlayerResolver.notFound(nick)));
            return 0;
        }
        if (!PoseRecorder.isRecording(t.uuid)) {
            say(src, "§7записи позы §f" + t.name + "§7 нет");
            return 0;
        }
        PoseRecorder.stop(t.uuid);
        say(src, OK + "запись остановлена" + LABEL
                + " — путь и число кадров придут строкой после записи файла");
        return 1;
    }

    private static int debug(FabricClientCommandSource src, String path, boolean on) {
        // The value is saved through DressConfigStore under the key taken from DEBUG_KEYS. Of the
        // six flags only verbose is applied at once here.
        DressConfigStore.set(path, on);
        // verbose сразу переключает отладочный лог.
        if ("debug.verbose".equals(path)) {
            DressLog.setDebugEnabled(on);
        }
        say(src, OK + path + " = " + (on ? "on" : "off") + LABEL + " (сохранено)");
        return 1;
    }

    /** Переключает знак зрачков и сохраняет его в конфиг. */
    private static int pupilFlip(FabricClientCommandSource src) {
        // A stored sign below 0 becomes 1. Anything else, including 0 or a missing config, becomes
        // -1, so repeated calls toggle between -1 and 1.
        DressConfig cfg = DressConfig.current();
        int next = cfg != null && cfg.pupilSign < 0 ? 1 : -1;
        DressConfigStore.set("pupilSign", next);
        say(src, OK + "знак зрачков: " + (next < 0 ? "−1" : "1")
                + LABEL + " (сохранено)");
        return 1;
    }

    /** Тело команды; может бросить. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface Body {
        /**
         * Checked exceptions are allowed, so bodies need no try blocks of their own, and run
         * catches everything.
         */
        int run() throws Exception;
    }

    /** Подсказки Tab — тоже под try/catch ({@link #suggestSafely}). */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface Suggest {
        /**
         * Any throwable is allowed, and suggestSafely catches it.
         */
        CompletableFuture<Suggestions> get(SuggestionsBuilder builder) throws Throwable;
    }

    /** Подкомпонента паспорта под try/catch: сбой одного поля не роняет весь {@code status}. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface Part {
        /**
         * Writes straight into the shared builder. If it throws, part cuts away whatever it had
         * written.
         */
        void append(StringBuilder sb) throws Throwable;
    }

    /** Значение поля {@code status}; сбой помечается в строке. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface Value {
        /**
         * Any object is allowed, and value appends it with StringBuilder.append(Object), so null
         * prints as null.
         */
        Object get() throws Throwable;
    }

    private static void say(FabricClientCommandSource src, String line) {
        // Every line is sent as feedback, while refusals use sendError instead.
        src.sendFeedback(class_2561.method_43470(line));
    }

    /**
     * В чат — с цветом, в лог одной записью без цвета. Тег модуля в начале первой строки
     * для лога снимается.
     */
    private static void emit(FabricClientCommandSource src, List<String> lines) {
        // Each line goes to chat with its colours. For the log, COLOR removes each § together with
        // the character after it, the first line loses its [DaldelinDress] tag, and the lines are
        // joined with newlines into one info record.
        var log = new StringBuilder(512);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            say(src, line);
            String plain = COLOR.matcher(line).replaceAll("");
            if (i == 0 && plain.startsWith("[DaldelinDress] ")) {
                plain = plain.substring("[DaldelinDress] ".length());
            }
            if (i > 0) {
                log.append('\n');
            }
            log.append(plain);
        }
        DressLog.info(log.toString());
    }

    /**
     * Taking the text and clearing the builder in one step lets the panel code reuse a single
     * builder for every line.
     */
    private static String flush(StringBuilder sb) {
        String s = sb.toString();
        sb.setLength(0);
        return s;
    }

    /** Подкомпонента под try/catch: сбой одного поля не роняет весь {@code status}. */
    private static void part(StringBuilder sb, String what, Part p) {
        // mark is the builder length before the call. On failure the partial text is cut back to
        // it and replaced by a red field name and exception class, e.g. DressGate:
        // NullPointerException. The warnOnce key includes the field name, so each field's failure
        // is logged once.
        int mark = sb.length();
        try {
            p.append(sb);
        } catch (Throwable t) {
            sb.setLength(mark);
            sb.append(ERR).append(what).append(": ").append(t.getClass().getSimpleName());
            DressLog.warnOnce("cmd.status." + what,
                    "status: " + what + " — " + describe(t), t);
        }
    }

    private static void value(StringBuilder sb, String what, Value v) {
        // Writes the value after the VALUE colour, with the same rollback on failure that part
        // gives.
        part(sb, what, x -> x.append(VALUE).append(v.get()));
    }

    private static String mark(boolean on) {
        // Green tick for true, red cross for false.
        return on ? OK + "✓" : ERR + "✗";
    }

    /**
     * Called only from the static block, with both texts stored at the same index.
     */
    private static void gate(int code, String name, String text) {
        GATE_NAME[code] = name;
        GATE_TEXT[code] = text;
    }

    private static void exit(int code, String text) {
        EXIT_TEXT[code] = text;
    }

    /**
     * Codes outside 0..15, or codes without an entry, print as код N, e.g. -1 prints код -1.
     */
    private static String gateName(int code) {
        return code >= 0 && code < GATE_NAME.length && GATE_NAME[code] != null
                ? GATE_NAME[code] : "код " + code;
    }

    /** Описание кода гейта; для NOT_READY добавляется состояние, для BRIDGE — сломанные мосты. */
    private static String gateText(int code, PlayerDress d) {
        String base = code >= 0 && code < GATE_TEXT.length && GATE_TEXT[code] != null
                ? GATE_TEXT[code] : "?";
        // The wearer state is appended to NOT_READY.
        if (code == DressGate.R_NOT_READY) {
            return base + " (" + d.state + ")";
        }
        // Only bridges that gate rendering and are in FAILED state are listed.
        if (code == DressGate.R_BRIDGE) {
            StringBuilder names = new StringBuilder();
            for (var b : Reflect.all()) {
                if (b.gate && b.state == Reflect.State.FAILED) {
                    names.append(names.length() == 0 ? " " : ", ").append(b.name);
                }
            }
            // When no gating bridge is FAILED, a fixed hint is added. Otherwise the names are
            // joined with a leading space and commas, as in « a, b».
            return base + (names.length() == 0
                    ? " (превращения, Iris или порталы)" : names.toString());
        }
        return base;
    }

    /**
     * Same range and null check as gateName, for the eight exit codes.
     */
    private static String exitText(int code) {
        return code >= 0 && code < EXIT_TEXT.length && EXIT_TEXT[code] != null
                ? EXIT_TEXT[code] : "код " + code;
    }

    /** Имя класса исключения и сообщение, если оно есть. */
    private static String describe(Throwable t) {
        // An empty message counts as no message, so the result is just the simple class name, e.g.
        // IOException and not IOException: .
        String m = t.getMessage();
        return t.getClass().getSimpleName() + (m == null || m.isEmpty() ? "" : ": " + m);
    }

    /** Снимает парные кавычки вокруг пути. */
    private static String unquote(String s) {
        // Quotes are removed only when both ends carry the same kind, "a" or 'a'. A single quote
        // character or a mismatched pair is returned as it is, and the text inside is stripped
        // again.
        if (s.length() >= 2) {
            char a = s.charAt(0);
            char b = s.charAt(s.length() - 1);
            if ((a == '"' && b == '"') || (a == '\'' && b == '\'')) {
                return s.substring(1, s.length() - 1).strip();
            }
        }
        return s;
    }

    /** Разворачивает обёртки {@code CompletionException} и {@code ExecutionException}. */
    private static Throwable unwrap(Throwable t) {
        // Loops until no wrapper is left, e.g. a CompletionException around an ExecutionException
        // around an IOException yields the IOException. A wrapper without a cause is returned as
        // it is.
        Throwable c = t;
        while ((c instanceof CompletionException
                || c instanceof ExecutionException)
                && c.getCause() != null) {
            c = c.getCause();
        }
        return c;
    }
}
