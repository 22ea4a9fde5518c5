/*
 * Decides, for one player and one render pass, whether the custom dress mesh is drawn or the plain
 * model is kept. reason runs a fixed chain of checks and returns the first refusal code, or
 * R_DRESS when every check passes. The checks cover dress readiness, config and hooks, failed gate
 * bridges, the pass kind and the per-player flags. evaluate collapses that code into the two-value
 * Result. describe turns a code into the readable text, and portalDistance supplies the camera
 * distance used only by the nested portal pass.
 */
package daldelin.dress.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_742;

import daldelin.dress.client.Guard;
import daldelin.dress.client.DaldelinDressClient;
import daldelin.dress.client.compat.EmfGuard;
import daldelin.dress.client.compat.Reflect;
import daldelin.dress.client.compat.TransformBridges;
import daldelin.dress.client.config.DressConfig;
import daldelin.dress.client.runtime.DressState;
import daldelin.dress.client.runtime.FrameClock;
import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.client.runtime.PlayerIdentity;
import daldelin.dress.mesh.PassKind;
import daldelin.dress.pose.PoseMode;

/**
 * Решение о рендере платья для игрока в данном пассе: код отказа
 * либо {@link #R_DRESS}. Проверки идут в строгом порядке, срабатывает первая.
 */
@Environment(EnvType.CLIENT)
public final class DressGate {
    // --- коды отказов ---
    public static final int R_DRESS = 0;
    /**
     * Codes 1 to 15 rise in the same order that reason tests them, so a lower code always means an
     * earlier check fired.
     */
    public static final int R_NOT_READY = 1;
    public static final int R_DISABLED = 2;
    public static final int R_BRIDGE = 3;           // упал gate-мост
    public static final int R_EMERGE = 4;
    public static final int R_COPY = 5;             // GSit-копия
    public static final int R_TRANSFORM = 6;        // дракон/волк
    public static final int R_EMF = 7;              // ресурспак заменил модель игрока
    public static final int R_FORCED_HIDE = 8;      // mode hide (команда)
    public static final int R_INVISIBLE = 9;
    public static final int R_CLOAK = 10;           // CloakPolicy.HIDE_DRESS + плащ с физикой
    public static final int R_GUI_OFF = 11;
    public static final int R_SHADOW_OFF = 12;
    public static final int R_DISTANCE = 13;
    public static final int R_CROWD = 14;           // лимит носителей
    public static final int R_QUARANTINE = 15;      // карантин после ошибок рендера

    public static final int X_NONE = 0;
    public static final int X_NO_WINDOW = 1;
    public static final int X_GATE = 2;
    public static final int X_FOREIGN_TEXTURE = 3;
    public static final int X_BODY_HIDDEN = 4;
    public static final int X_SWIM_FP = 5;
    public static final int X_NO_POSE = 6;
    public static final int X_ERROR = 7;

    @Environment(EnvType.CLIENT)
    public enum Result {
        DRESS,
        PLAIN,
    }

    private DressGate() {}

    /** Код отказа; {@link #R_DRESS} = идём рисовать. Строгий порядок — первое срабатывание. */
    public static int reason(class_742 player, PlayerDress dress, PassKind pass) {
        // A null dress short-circuits before any field is read. Readiness needs the READY state
        // plus a non-null mesh and body texture.
        if (dress == null
            || dress.state != DressState.READY
            || dress.mesh == null
            || dress.bodyTexture == null) {
            return R_NOT_READY;
        }
        DressConfig cfg = DressConfig.current();
        // cfg is null-checked before its fields are read; any of the four global switches being
        // off refuses every pass.
        if (cfg == null || !cfg.enabled || !DaldelinDressClient.operational || Guard.hooksDisabled) {
            return R_DISABLED;
        }
        // Любой упавший gate-мост выключает платье целиком.
        if (Reflect.anyGateFailed()) {
            return R_BRIDGE;
        }
        // From here on the checks no longer depend on global state alone: they use the pass and
        // this player's dress.
        if (pass == PassKind.EMERGE) return R_EMERGE;
        if (!cfg.debug.gsitCopyDress && PlayerIdentity.isGsitCopy(player)) return R_COPY;
        if (TransformBridges.transforming(dress.uuid)) return R_TRANSFORM;
        if (EmfGuard.playerModelReplaced) return R_EMF;
        if (dress.forcedMode == PoseMode.HIDE) return R_FORCED_HIDE;
        // This is the player flag that describe reports as invisibility.
        if (player.method_5767()) return R_INVISIBLE;
        if (cfg.cloakPolicy == DressConfig.CloakPolicy.HIDE_DRESS && dress.hasPhysicsCloak) {
            return R_CLOAK;
        }
        // The GUI pass skips the shadow, distance and crowd checks; only the config GUI mode can
        // refuse it.
        if (pass == PassKind.GUI) {
            if (cfg.gui == DressConfig.GuiMode.OFF) return R_GUI_OFF;
        } else {
            // The shadow pass is refused either by config or when the dress LOD marks it as
            // unshadowed.
            if (pass == PassKind.SHADOW && (cfg.shadow == DressConfig.ShadowMode.OFF || !dress.lod.shadowed)) {
                return R_SHADOW_OFF;
            }
            // The nested portal pass measures the real camera distance instead of using the LOD
            // render flag. The negated comparison makes NaN a refusal, because NaN <= x is false;
            // for example, a distance of 40 against a renderDistance of 32 gives R_DISTANCE.
            if (pass == PassKind.PORTAL_NESTED) {
                // дистанция NaN (камеры нет) тоже считается отказом
                if (!(portalDistance(player) <= cfg.renderDistance)) return R_DISTANCE;
            } else if (!dress.lod.render) return R_DISTANCE;
            // The crowd limit applies to every non-GUI pass, including shadow, after the distance
            // check.
            if (!dress.lod.dressed) return R_CROWD;
        }
        // The default of -1 never exceeds a frame number. With disabledUntilFrame 500, frame 499
        // is refused and frame 500 draws again.
        if (dress.render.disabledUntilFrame > FrameClock.frame()) return R_QUARANTINE;
        return R_DRESS;
    }

    /**
     * Every refusal code maps to PLAIN, so callers lose which check fired; use reason for that.
     */
    public static Result evaluate(class_742 player, PlayerDress dress, PassKind pass) {
        return reason(player, dress, pass) == R_DRESS ? Result.DRESS : Result.PLAIN;
    }

    /** Дистанция камера→игрок или NaN, если камеры ещё нет. */
    private static double portalDistance(class_742 player) {
        // NaN is returned whenever the client, its game renderer or its camera is not yet
        // available.
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1773 == null || client.field_1773.method_19418() == null) {
            return Double.NaN;
        }
        class_243 camera = client.field_1773.method_19418().method_19326();
        if (camera == null) return Double.NaN;
        // This is a plain Euclidean distance between camera and player positions; for example,
        // offsets 3, 4 and 0 give 5.
        double dx = camera.field_1352 - player.method_23317();
        double dy = camera.field_1351 - player.method_23318();
        double dz = camera.field_1350 - player.method_23321();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Словесное описание кода отказа. */
    static String describe(int reason, PlayerDress dress) {
        // Unknown codes fall to default and print the raw number.
        return switch (reason) {
            case R_DRESS -> "платье";
            // When a dress exists, the text includes its current state to show which readiness
            // step is missing.
            case R_NOT_READY -> "скин не готов (" + (dress == null ? "нет носителя" : String.valueOf(dress.state)) + ")";
            case R_DISABLED -> "выключено (конфиг, сбой инициализации или хуков)";
            case R_BRIDGE -> "сломан мост " + failedGateBridges() + " (превращения, Iris или порталы)";
            case R_EMERGE -> "копия выхода из портала";
            case R_COPY -> "копия GSit";
            case R_TRANSFORM -> "превращение (дракон или волк)";
            case R_EMF -> "ресурспак заменил модель игрока";
            case R_FORCED_HIDE -> "скрыто командой mode hide";
            case R_INVISIBLE -> "невидимость";
            case R_CLOAK -> "плащ с физикой";
            case R_GUI_OFF -> "GUI выключен в конфиге";
            case R_SHADOW_OFF -> "тень платья выключена (конфиг или лимит толпы)";
            case R_DISTANCE -> "дальше renderDistance";
            case R_CROWD -> "лимит носителей (maxDressed)";
            case R_QUARANTINE -> "карантин после ошибок рендера";
            default -> "код " + reason;
        };
    }

    /**
     * Joins the names of gate bridges in FAILED state, separated by spaces, and returns "?" when
     * none are found at call time.
     */
    private static String failedGateBridges() {
        StringBuilder sb = new StringBuilder();
        for (Reflect.Bridge b : Reflect.all()) {
            if (b.gate && b.state == Reflect.State.FAILED) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(b.name);
            }
        }
        return sb.length() == 0 ? "?" : sb.toString();
    }
}
