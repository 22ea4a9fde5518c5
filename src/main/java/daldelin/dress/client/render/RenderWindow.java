package daldelin.dress.client.render;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_742;

import org.joml.Matrix4f;

import daldelin.dress.client.Guard;
import daldelin.dress.client.DaldelinDressClient;
import daldelin.dress.client.config.DressConfig;
import daldelin.dress.client.runtime.DressRegistry;
import daldelin.dress.client.runtime.FrameClock;
import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.core.DressLog;
import daldelin.dress.core.runtime.LodBands;
import daldelin.dress.mesh.PassKind;

// Окно рендера игрока. Хуки render/renderArm зовут enter/exit, хук итоговой
// текстуры тела — recordBodyTexture. Окно хранит стек открытых входов (до
// STACK_SIZE), для каждого — матрицу входа, проход, платье и решение гейта.
@Environment(EnvType.CLIENT)
public final class RenderWindow {

    /**
     * Deepest nesting that gets its own slot. Deeper enters only raise depth, so top() returns
     * null while one of them is innermost.
     */
    static final int STACK_SIZE = 8;

    // Открытое окно. player нужен exit для проверки парности и
    // recordBodyTexture — чтобы текстура писалась только своему игроку.
    @Environment(EnvType.CLIENT)
    public static final class Entry {
        public class_742 player;
        public final Matrix4f entry = new Matrix4f();
        public boolean arm;
        public boolean valid;
        public PassKind pass;
        public DressGate.Result gate = DressGate.Result.PLAIN;
        public int gateReason = DressGate.R_NOT_READY;
        public PlayerDress dress;
        public class_2960 finalBodyTexture;

        private Entry() {}
    }

    /**
     * Slots are allocated once and reused by every enter, so enter resets each field it relies on.
     */
    private static final Entry[] STACK = new Entry[STACK_SIZE];
    private static int depth;
    private static boolean loggedRender;
    private static boolean loggedArm;
    private static boolean loggedTexture;

    static {
        for (int i = 0; i < STACK_SIZE; i++) {
            STACK[i] = new Entry();
        }
    }

    private RenderWindow() {}

    // --- хуки рендера игрока ---

    public static void enter(class_742 player, class_4587 matrices, boolean arm) {
        if (!onRenderThread()) {
            return;
        }
        int dp = depth;
        // depth grows before any early return below, including disabled hooks and failures, so
        // each exit pops exactly what its enter pushed.
        depth++;
        // глубже стека окно не открывается, но depth растёт — exit останется парным
        if (dp >= STACK_SIZE) {
            DressLog.warnOnce("render.window.depth",
                    "стек окон рендера глубже " + STACK_SIZE + ": платья и подмены в нём нет", null);
            return;
        }
        Entry slot = STACK[dp];
        slot.player = player;
        slot.arm = arm;
        // valid stays false until the gate is decided, so top() never returns a half-filled slot.
        slot.valid = false;
        slot.pass = null;
        slot.dress = null;
        slot.finalBodyTexture = null;
        slot.gate = DressGate.Result.PLAIN;
        slot.gateReason = DressGate.R_NOT_READY;
        try {
            if (Guard.hooksDisabled) {
                // The slot stays pushed but invalid, so top() returns null for it.
                slot.gateReason = DressGate.R_DISABLED;
                return;
            }
            logHookOnce(arm);
            long frame = FrameClock.frame();
            slot.entry.set(matrices.method_23760().method_23761());
            PassKind pass = arm ? PassKind.GUI : PassClassifier.classify(player);
            slot.pass = pass;
            PlayerDress d = DressRegistry.get(player.method_5667());
            slot.dress = d;
            // LOD-бэнды обновляются по расстоянию до главной камеры — только в
            // проходах тени, основном и от первого лица, и до решения гейта.
            if (d != null && !arm && (pass == PassKind.SHADOW || pass == PassKind.MAIN
                    || pass == PassKind.FIRST_PERSON)) {
                DressConfig cfg = DressConfig.current();
                if (cfg != null) {
                    LodBands.update(d.lod, distanceToMainCamera(player),
                            cfg.simDistance, cfg.renderDistance, cfg.copiesDistance, cfg.backsideDistance,
                            frame);
                }
            }
            int reason = DressGate.reason(player, d, pass);
            slot.gateReason = reason;
            // Only R_DRESS draws the dress; any other value falls back to PLAIN.
            slot.gate = reason == DressGate.R_DRESS ? DressGate.Result.DRESS : DressGate.Result.PLAIN;
            if (d != null) {
                d.lastPass = pass;
                d.lastGateReason = reason;
                d.lastGateFrame = frame;
            }
            // The gate log below runs after this, so its failures cannot close the window.
            slot.valid = true;
            // след «почему нет платья» пишется только из основного прохода и от
            // первого лица; сбой лога не трогает окно и гейт.
            if (d != null && !arm && (pass == PassKind.MAIN || pass == PassKind.FIRST_PERSON)) {
                try {
                    GateLog.observe(player, d, reason);
                } catch (Throwable t) {
                    DressLog.warnOnce("render.gate-log",
                            "сбой лога смены гейта (окно и гейт не затронуты)", t);
                }
            }
        } catch (Throwable t) {
            // при сбое окно закрыто, дальше рисует ванила
            slot.valid = false;
            slot.gate = DressGate.Result.PLAIN;
            try {
                Guard.fault("window.enter", player != null ? player.method_5667() : null, t);
            } catch (Throwable ignored) {
                // даже счётчик сбоев не должен уронить рендер
            }
        }
    }

    public static void exit(class_742 player) {
        if (!onRenderThread()) {
            return;
        }
        int dp = depth;
        if (dp == 0) {
            DressLog.warnOnce("render.window.underflow", "выход из окна рендера без входа", null);
            return;
        }
        dp--;
        depth = dp;
        // Exit of an overflowed enter: it never had a slot to clear.
        if (dp >= STACK_SIZE) {
            return;
        }
        Entry slot = STACK[dp];
        // A mismatch is only logged; depth is still popped and the slot cleared, so later pairs
        // are not shifted.
        if (slot.player != player) {
            DressLog.warnOnce("render.window.mismatch", "выход из окна рендера другого игрока", null);
        }
        // Drops references so the reused slot does not hold them until its next enter.
        slot.player = null;
        slot.dress = null;
        slot.finalBodyTexture = null;
        slot.valid = false;
        slot.gate = DressGate.Result.PLAIN;
    }

    // Текущее окно; null вне окна, вне рендер-потока и для незавершённого входа.
    public static Entry top() {
        if (!onRenderThread()) {
            return null;
        }
        int dp = depth;
        // dp > STACK_SIZE means an overflowed enter is innermost; dp == STACK_SIZE still maps to
        // the last slot.
        if (dp == 0 || dp > STACK_SIZE) {
            return null;
        }
        Entry slot = STACK[dp - 1];
        return slot.valid ? slot : null;
    }

    // Запоминает итоговую текстуру тела игрока текущего окна (не для руки);
    // id всегда возвращается без изменений.
    public static class_2960 recordBodyTexture(class_1297 entity, class_2960 id) {
        if (Guard.hooksDisabled || !(entity instanceof class_742)) {
            return id;
        }
        try {
            if (!DaldelinDressClient.operational) {
                return id;
            }
            Entry top = top();
            // Only the body window of this same player takes the texture; arm windows and other
            // entities drawn inside it are ignored.
            if (top == null || top.arm || top.player != entity) {
                return id;
            }
            top.finalBodyTexture = id;
            if (!loggedTexture) {
                loggedTexture = true;
                DressLog.infoOnce("hook.final-texture", "хук итоговая текстура активен: " + id);
            }
        } catch (Throwable t) {
            Guard.fault("record-body-texture", null, t);
        }
        return id;
    }

    /**
     * Window state is static and unsynchronised; enter, exit and top return early when this check
     * fails.
     */
    private static boolean onRenderThread() {
        class_310 mc = class_310.method_1551();
        return mc != null && mc.method_18854();
    }

    private static double distanceToMainCamera(class_742 player) {
        // Straight-line distance, e.g. offsets 3, 0, 4 give 5.0.
        double dx = FrameClock.camX() - player.method_23317();
        double dy = FrameClock.camY() - player.method_23318();
        double dz = FrameClock.camZ() - player.method_23321();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static void logHookOnce(boolean arm) {
        if (arm) {
            if (loggedArm) {
                return;
            }
            loggedArm = true;
            DressLog.infoOnce("hook.window.arm", "хук окно renderArm активен");
        } else {
            if (loggedRender) {
                return;
            }
            loggedRender = true;
            DressLog.infoOnce("hook.window.render", "хук окно render активен");
        }
    }

    // Лог смены причины гейта по игрокам: хэш-таблица на SLOTS ячеек по UUID,
    // не чаще одного сообщения в MIN_GAP_NANOS на ячейку.
    @Environment(EnvType.CLIENT)
    private static final class GateLog {
        static final int SLOTS = 64;
        static final long MIN_GAP_NANOS = 1000000000L;
        static final long[] MSB = new long[SLOTS];
        static final long[] LSB = new long[SLOTS];
        static final long[] AT = new long[SLOTS];
        static final int[] REASON = new int[SLOTS];
        static final boolean[] USED = new boolean[SLOTS];

        static void observe(class_742 player, PlayerDress d, int reason) {
            UUID id = d.uuid;
            if (id == null) {
                return;
            }
            long msb = id.getMostSignificantBits();
            long lsb = id.getLeastSignificantBits();
            long h = msb ^ lsb;
            // Shifts bind tighter than XOR, so this is h ^ (h >>> 32) ^ (h >>> 17) masked to six
            // bits; the mask needs SLOTS to be a power of two. Another UUID landing on a used slot
            // overwrites it.
            int slot = (int) (h ^ h >>> 32 ^ h >>> 17) & (SLOTS - 1);
            long now = FrameClock.frameNanos();
            if (USED[slot] && MSB[slot] == msb && LSB[slot] == lsb) {
                // A change inside the gap is not stored, so it is compared again on later frames
                // and logged once the gap has passed, if still different.
                if (REASON[slot] != reason && now - AT[slot] >= MIN_GAP_NANOS) {
                    REASON[slot] = reason;
                    AT[slot] = now;
                    String nick = player.method_7334().getName();
                    if (reason == DressGate.R_DRESS) {
                        DressLog.info(nick + ": платье снова видно");
                    } else {
                        DressLog.info(nick + ": платье скрыто — " + DressGate.describe(reason, d));
                    }
                }
                return;
            }
            // An untracked player with R_NOT_READY gets no record; a first sighting with any other
            // reason is stored without a message.
            if (reason == DressGate.R_NOT_READY) {
                return;
            }
            // новая запись: первая смена причины логируется сразу
            USED[slot] = true;
            MSB[slot] = msb;
            LSB[slot] = lsb;
            REASON[slot] = reason;
            // Backdating lets the next change pass the time check at once: with now = 5e9, AT
            // becomes 4e9, and a change at 5e9 already meets now - AT >= 1e9.
            AT[slot] = now - MIN_GAP_NANOS;
        }
    }
}
