package daldelin.dress.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_4588;

import daldelin.dress.client.config.DressConfig;
import daldelin.dress.client.render.sodium.SodiumQuadSink;
import daldelin.dress.client.runtime.FrameClock;
import daldelin.dress.core.DressLog;
import daldelin.dress.mesh.PassAffine;

// Выбор PassSink: Sodium-путь, если он разрешён конфигом и поднялся, иначе
// ванильный. Проба Sodium ленивая и однократная; после сбоя связывания
// Sodium-путь отключается до перезапуска.
@Environment(EnvType.CLIENT)
public final class Sinks {

    static final byte PATH_NONE = 0;
    public static final byte PATH_SODIUM = 1;
    static final byte PATH_VANILLA = 2;

    // сколько разных классов VertexConsumer логируем при отказе Sodium-пути
    private static final int TRYOF_WARN_CLASSES = 16;
    private static final VanillaQuadSink VANILLA = new VanillaQuadSink();

    private static boolean sodiumTried;
    private static boolean sodiumProbed;      // Sodium найден, пробник запускался
    private static PassSink sodium;           // non-null — Sodium-путь поднялся (проба прошла)
    // кадр сбоя связывания Sodium; в этом кадре Sodium-путь не выбирается
    private static long sodiumFailFrame = Long.MIN_VALUE;
    private static byte active = PATH_NONE; // путь последнего select — диагностика
    private static boolean pathLogged;
    // предупреждение «просили SODIUM, а его нет» — один раз
    private static boolean noSodiumWarned;
    private static final Class<?>[] TRYOF_WARNED = new Class[TRYOF_WARN_CLASSES];
    private static int tryOfWarnedCount;

    private Sinks() {}

    public static PassSink select(class_4588 consumer, PassAffine transform, int light, int overlay) {
        DressConfig.VertexPath vertexPath = DressConfig.current().vertexPath;

        // Sodium-путь пробуется всегда, кроме явного VANILLA в конфиге
        if (vertexPath != DressConfig.VertexPath.VANILLA) {
            // Probed once, on the first select whose config is not VANILLA; a later config change
            // never probes again.
            if (!sodiumTried) {
                sodiumTried = true;
                sodium = probeSodium();
            }
            PassSink sink = sodium;
            if (sink != null && FrameClock.frame() != sodiumFailFrame) {
                // A refused consumer falls back to vanilla for this call only; the next select
                // asks Sodium again.
                if (sink.begin(consumer, transform, light, overlay)) {
                    active = PATH_SODIUM;
                    return sink;
                }
                // Sodium не принял этот consumer — ванильный путь
                warnTryOfNull(consumer);
            } else if (vertexPath == DressConfig.VertexPath.SODIUM && sink == null && !noSodiumWarned) {
                noSodiumWarned = true;
                DressLog.warnOnce("render.nosodium",
                        "vertexPath=SODIUM, Sodium недоступен — ванильный путь", null);
            }
        } else if (!pathLogged) {
            pathLogged = true;
            DressLog.info("render: vertexPath=VANILLA (конфиг)");
        }
        // запасной путь: конфиг VANILLA, Sodium нет или он отказал
        VANILLA.begin(consumer, transform, light, overlay);
        // VANILLA is one shared instance, so each select rebinds it to the new consumer and
        // transform.
        active = PATH_VANILLA;
        return VANILLA;
    }

    // true, если в текущем кадре был сбой связывания Sodium
    public static boolean failedThisFrame() {
        return sodiumFailFrame != Long.MIN_VALUE && FrameClock.frame() == sodiumFailFrame;
    }

    public static String activePathName() {
        return active == PATH_SODIUM ? "SODIUM" : active == PATH_VANILLA ? "VANILLA" : "—";
    }

    // Сбой связывания Sodium API: Sodium-путь отключается до перезапуска,
    // кадр сбоя запоминается.
    static void onSodiumLinkage(LinkageError linkage, long frame) {
        DressLog.warnOnce("render.sodium.linkage",
                "Sodium API не связался — ванильный путь до перезапуска", linkage);
        // With sodium null and sodiumTried still true, select stays on the vanilla path until
        // restart.
        sodium = null;
        sodiumFailFrame = frame;
    }

    static boolean sodiumProbed() {
        return sodiumProbed;
    }

    // Однократная проба Sodium; null — ванильный путь.
    private static PassSink probeSodium() {
        PassSink s = null;
        try {
            if (FabricLoader.getInstance().isModLoaded("sodium")) {
                // Set before create, so it stays true when Sodium is loaded but create throws.
                sodiumProbed = true;
                s = SodiumQuadSink.create();
            }
        } catch (Throwable failure) {
            DressLog.warnOnce("render.sodium.probe",
                    "Sodium API недоступен — ванильный путь", failure);
            s = null;
        }
        // Shares pathLogged with the VANILLA config message, so at most one path line is logged.
        if (!pathLogged) {
            pathLogged = true;
            DressLog.info(s != null ? "render: vertexPath=SODIUM"
                    : "render: vertexPath=VANILLA (Sodium нет или пробник не прошёл)");
        }
        return s;
    }

    // Предупреждает один раз на класс consumer'а, не больше TRYOF_WARN_CLASSES классов.
    private static void warnTryOfNull(class_4588 consumer) {
        Class<?> type = consumer.getClass();
        for (int i = 0; i < tryOfWarnedCount; i++) {
            if (TRYOF_WARNED[i] == type) {
                return;
            }
        }
        // Once 16 classes are recorded, further classes are not warned about.
        if (tryOfWarnedCount == TRYOF_WARN_CLASSES) {
            return;
        }
        TRYOF_WARNED[tryOfWarnedCount++] = type;
        DressLog.warnOnce("render.tryOf." + type.getName(),
                "tryOf == null: ванильный путь для " + type.getName(), null);
    }
}
