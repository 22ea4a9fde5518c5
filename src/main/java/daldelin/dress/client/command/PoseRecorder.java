package daldelin.dress.client.command;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import daldelin.dress.client.DressIo;
import daldelin.dress.client.compat.OblikBodyBridge;
import daldelin.dress.client.compat.PlayerAnimBridge;
import daldelin.dress.client.compat.Reflect;
import daldelin.dress.core.DressLog;
import daldelin.dress.mesh.PassKind;
import daldelin.dress.pose.PoseFrame;
import daldelin.dress.pose.PoseFrameCodec;

/**
 * Запись кадров позы игрока в файл .vdrec (config/votivedress/recordings).
 *
 * Кадры копятся в памяти, файл пишется одной порцией по завершении через IO-поток.
 * Берутся только проходы {@link PassKind#MAIN} и {@link PassKind#FIRST_PERSON}, не больше
 * одной записи на номер кадра; длина записи — до {@link #MAX_SECONDS}. Одна запись на игрока.
 * Сбой сохранения пишется в лог и чат.
 */
@Environment(EnvType.CLIENT)
public final class PoseRecorder {
    /** Предельная длина записи, секунды. */
    private static final double MAX_SECONDS = 120.0;
    /** Частота кадров, под которую выделяется буфер. */
    private static final double BUFFER_FPS = 144.0;
    /** Потолок числа кадров в буфере (MAX_SECONDS × BUFFER_FPS). */
    private static final int MAX_RECORDS = 17280;

    /** Смещения полей шапки, которые дописываются в finish: число записей и маска проходов. */
    private static final int OFF_RECORD_COUNT = 8;
    /**
     * Header layout: magic int at 0, two shorts at 4 and 6, record count int at 8, millis long at
     * 12, slim byte at 20, pass mask byte at 21, so the fixed part is 22 bytes.
     */
    private static final int OFF_PASS_KINDS = 21;
    private static final int FIXED_HEADER = 22; // шапка до первой строки
    private static final int SHA_BYTES = 32;
    /** Биты маски проходов в шапке ({@link #OFF_PASS_KINDS}). */
    private static final int PASS_MAIN = 1;
    private static final int PASS_FIRST_PERSON = 2;
    private static final int MAX_NAME_BYTES = 256;
    private static final int MAX_NOTE_BYTES = 4096;
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss",
            Locale.ROOT);

    @Environment(EnvType.CLIENT)
    private static final class Rec {
        final UUID id;
        final String name;
        /** Имя файла без расширения — считается при старте. */
        final String baseFileName;
        final ByteBuffer buf;
        final long startNanos;
        final long durationNanos;
        /** Номер последнего взятого кадра — отсекает повторную отдачу того же кадра. */
        long lastFrame = Long.MIN_VALUE;
        int count;
        int passKinds;

        Rec(UUID id, String name, String baseFileName, ByteBuffer buf, long startNanos, long durationNanos) {
            this.id = id;
            this.name = name;
            this.baseFileName = baseFileName;
            this.buf = buf;
            this.startNanos = startNanos;
            this.durationNanos = durationNanos;
        }
    }

    /** Идущие записи. */
    private static final ArrayList<Rec> ACTIVE = new ArrayList<>();

    /** Номер кадра последнего sweep в onSample: дедлайны проверяются раз на кадр. */
    private static long lastSweepFrame = Long.MIN_VALUE;
    /** Предупреждение о вызове не с рендер-треда выдаётся один раз. */
    private static boolean threadWarned;

    private PoseRecorder() {
    }

    /**
     * Начать запись — false, если аргументы негодны, вызов не с рендер-треда или запись
     * этого игрока уже идёт.
     *
     * @param seconds длина записи, до {@link #MAX_SECONDS}
     * @param presetName пресет для шапки (null — пустая строка)
     * @param skinSha256OrNull sha256 скина для шапки; null или не 32 байта — пишутся нули
     * @param slim тонкая модель рук
     */
    public static boolean start(UUID id, String name, double seconds, String presetName,
            byte[] skinSha256OrNull, boolean slim) {
        // The form !(seconds > 0.0) also rejects NaN, which fails every comparison.
        if (id == null || !(seconds > 0.0) || seconds > MAX_SECONDS || !onRenderThread("start")) {
            return false;
        }
        long now = System.nanoTime();
        sweep(now); // просроченная запись не должна блокировать старт новой
        if (find(id) != null) {
            return false; // одна запись на игрока; не перезаписываем идущую
        }

        // A blank name falls back to the UUID string, which then also names the file.
        String nick = name == null || name.isBlank() ? id.toString() : name;
        byte[] nickUtf = utf8(nick, MAX_NAME_BYTES);
        byte[] presetUtf = utf8(presetName == null ? "" : presetName, MAX_NAME_BYTES);
        // Заметка — версии мода и состояние мостов.
        byte[] noteUtf = utf8(note(), MAX_NOTE_BYTES);
        // Frames reserved: 10 s gives ceil(10 × 144) = 1440; the cap of 17280 is reached at 120 s.
        int records = (int) Math.min(Math.ceil(seconds * BUFFER_FPS), MAX_RECORDS);
        // Each string has a 2-byte length prefix. A 5-byte nick, an empty preset and a 40-byte
        // note give 22+2+5+2+0+32+2+40 = 105 bytes.
        int header = FIXED_HEADER + 2 + nickUtf.length + 2 + presetUtf.length + SHA_BYTES
                + 2 + noteUtf.length;
        // The same 560 is the per-frame size checked in onSample; at the cap the frame area is
        // 17280 × 560 = 9,676,800 bytes.
        ByteBuffer buf = ByteBuffer.allocate(header + records * PoseFrameCodec.RECORD_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(PoseFrameCodec.MAGIC); // "VDRC"
        buf.putShort((short) PoseFrameCodec.VERSION);
        buf.putShort((short) PoseFrameCodec.RECORD_BYTES);
        buf.putInt(-1); // recordCount — finish
        buf.putLong(System.currentTimeMillis());
        buf.put((byte) (slim ? 1 : 0));
        buf.put((byte) 0); // passKinds — finish
        putString(buf, nickUtf);
        putString(buf, presetUtf);
        if (skinSha256OrNull != null && skinSha256OrNull.length == SHA_BYTES) {
            buf.put(skinSha256OrNull);
        } else {
            buf.put(new byte[SHA_BYTES]);
        }
        putString(buf, noteUtf);
        // Записанная шапка должна совпасть с рассчитанной длиной.
        if (buf.position() != header) {
            // Thrown before the record is added to ACTIVE, so no half-started record is left
            // behind.
            throw new IllegalStateException("VDRC header layout");
        }

        // Имя файла — по времени старта; дедлайн идёт от System.nanoTime.
        String base = safeName(nick) + "-" + LocalDateTime.now().format(STAMP);
        // 1.5 s becomes 1,500,000,000 ns; rounding up never shortens the requested length.
        long duration = (long) Math.ceil(seconds * 1e9);
        ACTIVE.add(new Rec(id, nick, base, buf, now, duration));
        DressLog.info("запись позы " + nick + " " + String.format(Locale.ROOT, "%.1f", seconds)
                + " с → recordings/" + base + ".vdrec (буфер " + records + " кадров)");
        return true;
    }

    /**
     * Кадр позы игрока. Пишется только для {@link PassKind#MAIN} и
     * {@link PassKind#FIRST_PERSON} и только с рендер-треда.
     */
    public static void onSample(UUID id, PoseFrame pose, PassKind pass) {
        if (ACTIVE.isEmpty()) {
            return; // самый частый случай: записи нет
        }
        if (pass != PassKind.MAIN && pass != PassKind.FIRST_PERSON) {
            return;
        }
        if (!onRenderThread("onSample")) {
            return;
        }
        Rec r = null;
        try {
            if (pose.frameIndex != lastSweepFrame) { // sweep один раз на номер кадра
                lastSweepFrame = pose.frameIndex;
                sweep(pose.timeNanos);
            }
            r = find(id);
            if (r == null || pose.frameIndex == r.lastFrame) {
                return; // нет записи или кадр уже взят
            }
            // Past the deadline the sample is dropped and the record is closed, so nothing after
            // the deadline is written.
            if (pose.timeNanos - r.startNanos > r.durationNanos) {
                finish(r);
                return;
            }
            if (r.buf.remaining() >= PoseFrameCodec.RECORD_BYTES) { // места на кадр нет — не пишем
                PoseFrameCodec.write(pose, r.buf);
                r.lastFrame = pose.frameIndex;
                r.count++;
                // Only one frame per index is taken. When MAIN and FIRST_PERSON both arrive in one
                // frame, the first to arrive is stored and sets its bit.
                r.passKinds |= pass == PassKind.MAIN ? PASS_MAIN : PASS_FIRST_PERSON;
            }
            // The record is closed as soon as another frame cannot fit, without waiting for the
            // deadline.
            if (r.buf.remaining() < PoseFrameCodec.RECORD_BYTES) {
                finish(r); // буфер заполнен
            }
        } catch (Throwable t) {
            // Сбой кадра закрывает запись; набранные кадры сохраняются.
            DressLog.warn("запись позы: сбой кадра — запись закрывается", t);
            // finish removes the record before anything that can throw, so a record it already
            // removed is not finished a second time.
            if (r != null && ACTIVE.contains(r)) {
                finishQuietly(r);
            }
        }
    }

    /** Остановить запись игрока и сохранить набранное; с чужого потока — перенос на рендер-тред. */
    public static void stop(UUID id) {
        if (id == null) {
            return;
        }
        // From another thread the call is queued onto the render thread and re-enters here.
        if (!onRenderThreadOrDefer(() -> stop(id))) {
            return;
        }
        Rec r = find(id);
        if (r != null) {
            finishQuietly(r);
        }
    }

    public static void stopAll() {
        if (!onRenderThreadOrDefer(PoseRecorder::stopAll)) {
            return;
        }
        // Walked backwards because each finish removes an entry; the size check keeps the index
        // valid.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            if (i < ACTIVE.size()) {
                finishQuietly(ACTIVE.get(i));
            }
        }
    }

    public static boolean isRecording(UUID id) {
        // Off the render thread this reports false without looking at ACTIVE.
        if (id == null || ACTIVE.isEmpty() || !onRenderThread("isRecording")) {
            return false;
        }
        sweep(System.nanoTime()); // иначе запись, пережившая дедлайн, числится идущей
        return find(id) != null;
    }

    /** Сводка по каждой идущей записи. */
    public static String status() {
        if (ACTIVE.isEmpty()) {
            return "нет";
        }
        if (!onRenderThread("status")) {
            return "недоступно вне рендер-треда";
        }
        long now = System.nanoTime();
        sweep(now);
        if (ACTIVE.isEmpty()) {
            return "нет";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ACTIVE.size(); i++) {
            Rec r = ACTIVE.get(i);
            if (i > 0) {
                sb.append(" · ");
            }
            sb.append(r.name).append(' ')
                    .append(String.format(Locale.ROOT, "%.1f/%.1f с",
                            (now - r.startNanos) / 1e9, r.durationNanos / 1e9))
                    .append(", ").append(r.count).append(" кадров");
        }
        return sb.toString();
    }

    /** Завершает все записи с прошедшим дедлайном. */
    private static void sweep(long nowNanos) {
        for (int i = ACTIVE.size() - 1; i >= 0; i--) { // вниз: finish удаляет текущую
            if (i < ACTIVE.size()) {
                Rec r = ACTIVE.get(i);
                if (nowNanos - r.startNanos > r.durationNanos) {
                    finishQuietly(r);
                }
            }
        }
    }

    private static Rec find(UUID id) {
        final int n = ACTIVE.size();
        for (int i = 0; i < n; i++) {
            Rec r = ACTIVE.get(i);
            // r.id is never null, because start rejects a null id.
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    /** {@link #finish} без исключений: сбой пишется в лог, запись всё равно убирается из ACTIVE. */
    private static void finishQuietly(Rec r) {
        try {
            finish(r);
        } catch (Throwable t) {
            // Removed again in case finish threw before its own removal; removing an absent entry
            // changes nothing.
            ACTIVE.remove(r);
            DressLog.warn("запись позы " + r.name + ": финализация не удалась", t);
        }
    }

    private static void finish(Rec r) {
        ACTIVE.remove(r); // до IO: повторный finish не запишет файл дважды
        ByteBuffer buf = r.buf;
        // Absolute puts leave position at the end of the written frames.
        buf.putInt(OFF_RECORD_COUNT, r.count);
        buf.put(OFF_PASS_KINDS, (byte) r.passKinds);
        // Only the bytes written so far are copied, so the unused tail is dropped and the IO
        // thread gets its own array.
        byte[] bytes = Arrays.copyOf(buf.array(), buf.position());
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("votivedress").resolve("recordings");
        String name = r.name;
        String base = r.baseFileName;
        int count = r.count;
        try {
            // Файл пишется в IO-потоке, не в рендер-треде.
            DressIo.executor().execute(() -> writeFile(dir, base, bytes, name, count));
        } catch (Throwable t) {
            DressLog.warn("запись позы " + name + " не сохранена: IO-поток недоступен", t);
            chat("§cзапись позы " + name + " не сохранена: IO-поток недоступен");
        }
    }

    private static void writeFile(Path dir, String base, byte[] bytes, String name, int count) {
        try {
            Files.createDirectories(dir);
            // CREATE_NEW: при занятом имени берётся суффикс -1..-99.
            Path file = null;
            // Tries base, base-1 … base-99; a collision on the hundredth name rethrows and reaches
            // the outer catch as a save failure.
            for (int k = 0; file == null; k++) {
                Path candidate = dir.resolve(k == 0 ? base + ".vdrec" : base + "-" + k + ".vdrec");
                try {
                    Files.write(candidate, bytes, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                    file = candidate;
                } catch (FileAlreadyExistsException e) {
                    if (k >= 99) {
                        throw e;
                    }
                    // занято — берём следующее имя
                }
            }
            String mb = String.format(Locale.ROOT, "%.1f", bytes.length / (1024.0 * 1024.0));
            DressLog.info("запись позы " + name + ": записано " + count + " кадров, " + mb + " МБ → " + file);
            chat("§aзапись позы " + name + ": записано " + count + " кадров, " + mb
                    + " МБ → recordings/" + file.getFileName()
                    + (count == 0 ? " §e(кадров нет: игрок не рисовался в MAIN или первом лице)" : ""));
        } catch (IOException | RuntimeException e) {
            DressLog.warn("запись позы " + name + " не сохранена: " + e, e);
            chat("§cзапись позы " + name + " не сохранена: " + e.getMessage());
        }
    }

    /** Вывод в чат переносится на главный поток клиента. */
    private static void chat(String msg) {
        try {
            class_310 client = class_310.method_1551();
            // Called from the IO thread, so the chat output is posted to the client thread; the
            // null check skips output while field_1705 is unset.
            client.execute(() -> {
                try {
                    if (client.field_1705 != null) {
                        client.field_1705.method_1743().method_1812(
                                class_2561.method_43470("§7[DaldelinDress] " + msg));
                    }
                } catch (Throwable t) {
                    DressLog.warn("запись позы: ответ в чат не выведен", t);
                }
            });
        } catch (Throwable t) {
            DressLog.warn("запись позы: ответ в чат не выведен", t);
        }
    }

    private static boolean onRenderThread(String where) {
        class_310 client = class_310.method_1551();
        if (client != null && client.method_18854()) {
            return true;
        }
        // After the first rejection, threadWarned skips the warnOnce call entirely.
        if (!threadWarned) {
            threadWarned = true;
            DressLog.warnOnce("pose.recorder.thread",
                    "PoseRecorder." + where + " вызван не с рендер-треда ("
                    + Thread.currentThread().getName() + "): вызов отклонён", null);
        }
        return false;
    }

    /** true — вызов уже на рендер-треде; иначе действие переносится туда и возвращается false. */
    private static boolean onRenderThreadOrDefer(Runnable action) {
        class_310 client = class_310.method_1551();
        // Without a client the action is dropped, not deferred.
        if (client == null) {
            return false;
        }
        if (client.method_18854()) {
            return true;
        }
        try {
            client.execute(action);
        } catch (Throwable t) {
            DressLog.warn("запись позы: перенос на рендер-тред не удался", t);
        }
        return false;
    }

    /** Заметка для шапки: версия мода и состояние мостов. */
    private static String note() {
        StringBuilder sb = new StringBuilder("votivedress ");
        try {
            sb.append(FabricLoader.getInstance().getModContainer("votivedress")
                    .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?"));
        } catch (Throwable t) {
            sb.append('?');
        }
        try {
            sb.append("; мосты: ").append(Reflect.summary());
        } catch (Throwable t) {
            sb.append("; мосты: ?");
        }
        sb.append("; playerAnimator: ").append(PlayerAnimBridge.status());
        sb.append("; oblik: ").append(OblikBodyBridge.status());
        return sb.toString();
    }

    private static void putString(ByteBuffer buf, byte[] utf) {
        buf.putShort((short) utf.length);
        buf.put(utf);
    }

    /** UTF-8 не длиннее maxBytes; обрезка не посреди многобайтного символа. */
    private static byte[] utf8(String s, int maxBytes) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length <= maxBytes) {
            return b;
        }
        int n = maxBytes;
        // b[n] is the first byte past the limit. If it continues a character, the cut moves back
        // to that character's start. With maxBytes 4 and "abcд" (61 62 63 D0 B4), b[4] is a
        // continuation byte, so n becomes 3 and "abc" is kept.
        while (n > 0 && (b[n] & 0xC0) == 0x80) {
            n--; // пропускаем байты продолжения
        }
        return Arrays.copyOf(b, n);
    }

    /** Символы вне [A-Za-z0-9_-] заменяются на "_", не длиннее 64; пустое имя — "player". */
    private static String safeName(String nick) {
        StringBuilder sb = new StringBuilder(nick.length());
        // Each character maps to exactly one, so "Ник.Name" becomes "____Name"; output stops at 64
        // characters.
        for (int i = 0; i < nick.length() && sb.length() < 64; i++) {
            char c = nick.charAt(i);
            sb.append(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || c == '_' || c == '-' ? c : '_');
        }
        return sb.length() == 0 ? "player" : sb.toString();
    }
}
