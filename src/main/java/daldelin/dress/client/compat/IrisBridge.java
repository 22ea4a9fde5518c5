/*
 * Reports, through two queries that take no arguments, whether Iris is rendering its shadow pass
 * and whether a shader pack is active. When the class loads, Holder obtains the IrisApi singleton
 * once and binds both instance methods to it, so later calls pass no receiver. A null singleton or
 * any lookup error goes to Reflect.fail and leaves both handles null. Both queries answer false
 * unless the bridge is OK and the handle exists, and probe invokes both handles to log their
 * values.
 */
package daldelin.dress.client.compat;

import java.lang.invoke.MethodHandle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_746;

import daldelin.dress.core.DressLog;

/**
 * Мост <b>Iris</b> через {@link Reflect}: узнаёт, идёт ли проход {@code SHADOW} и включён ли
 * шейдерпак. Нет Iris или ошибка — оба метода отвечают {@code false}.
 */
@Environment(EnvType.CLIENT)
public final class IrisBridge {
    static final Reflect.Bridge B = Reflect.bridge("iris", "iris",
        "проход SHADOW не распознаётся: платье выключено до перезапуска", true);

    static {
        Reflect.registerProbe(B, IrisBridge::probe);
        Holder.load();
    }

    @Environment(EnvType.CLIENT)
    private static final class Holder {
        // IrisApi#isRenderingShadowPass() := boolean, привязан к синглтону
        static final MethodHandle SHADOW;
        // IrisApi#isShaderPackInUse() := boolean, привязан к синглтону
        static final MethodHandle PACK;

        static {
            MethodHandle sh = null, pk = null;
            // When Iris is marked absent, nothing is looked up and both queries keep answering
            // false.
            if (B.state != Reflect.State.ABSENT)
                try {
                    Class<?> api = Reflect.type(B, "net.irisshaders.iris.api.v0.IrisApi");
                    // The singleton is fetched only once, here at class load, and stays bound into
                    // both handles for the life of the class.
                    Object inst = (Object) Reflect.staticMethod(B, api, "getInstance", api).invokeExact();
                    // Instance-методы биндим в синглтон: вызываются без аргументов.
                    if (inst == null) throw new IllegalStateException("IrisApi.getInstance() == null");
                    sh = Reflect.virtualMethod(B, api, "isRenderingShadowPass", boolean.class).bindTo(inst);
                    pk = Reflect.virtualMethod(B, api, "isShaderPackInUse", boolean.class).bindTo(inst);
                    B.state = Reflect.State.OK;
                }
                catch(Throwable t) {
                    Reflect.fail(B, "init", t);
                    // Resets both, so a failure after the first bind does not leave the shadow
                    // handle usable on its own.
                    sh = pk = null;
                }
            SHADOW = sh;
            PACK = pk;
        }

        static void load() {}
    }

    private IrisBridge() {}

    /** Правда, когда Iris рисует проход теней. */
    public static boolean shadowPass() {
        MethodHandle h = Holder.SHADOW;
        // The state check comes on top of the null check, so once the state leaves OK the handle
        // is no longer invoked.
        if (h == null || B.state != Reflect.State.OK) return false;
        try {
            return (boolean) h.invokeExact();
        }
        catch(Throwable t) {
            Reflect.fail(B, "isRenderingShadowPass", t);
            return false;
        }
    }

    /** Правда, когда включён шейдерпак. Вне моста — false. */
    public static boolean shaderPackInUse() {
        MethodHandle h = Holder.PACK;
        // Same guard as shadowPass: a missing handle or a non-OK state gives false without calling
        // Iris.
        if (h == null || B.state != Reflect.State.OK) return false;
        try {
            return (boolean) h.invokeExact();
        }
        catch(Throwable t) {
            Reflect.fail(B, "isShaderPackInUse", t);
            return false;
        }
    }

    /**
     * Formats like the other bridges: "—" for a null state, the bare name for OK or an empty
     * detail, and otherwise the name with the detail in parentheses.
     */
    public static String state() {
        Reflect.State s = B.state;
        String d = B.detail;
        return s == null ? "—" : (d == null || d.isEmpty() || s == Reflect.State.OK) ? s.name() : s.name() + " (" + d + ")";
    }

    // Проба моста: дёргает оба хэндла и пишет результат в отладочный лог.
    private static void probe(class_746 self) throws Throwable {
        MethodHandle sh = Holder.SHADOW, pk = Holder.PACK;
        // The probe fails fast if either handle is missing, and includes the bridge detail in the
        // message.
        if (sh == null || pk == null) throw new IllegalStateException("хэндлы IrisApi не созданы: " + B.detail);
        try
        {
            boolean shadow = (boolean) sh.invokeExact();
            boolean pack = (boolean) pk.invokeExact();
            DressLog.debug("мост iris: shadowPass=" + shadow + " shaderPack=" + pack);
        }
        catch(Throwable t)
        {
            // Records the failure on the bridge and then rethrows, so the caller of the probe also
            // sees the error.
            Reflect.fail(B, "probe", t);
            throw t;
        }
    }
}
