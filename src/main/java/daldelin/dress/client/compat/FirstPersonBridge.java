/*
 * Asks the firstperson mod, by reflection, whether it is drawing the player model in first person,
 * what its model offset is, and whether it considers the player to be swimming. When the class
 * loads, Holder resolves five handles once: a static API check, the core's static instance field,
 * its logic-handler getter, and the handler's offset and isSwimming methods. Success sets the
 * bridge to OK, and any failure sets all five handles to null. isSwimming and offset follow the
 * same chain, from core instance to logic handler to the target method, and stop at any null link;
 * offset also requires renderingPlayer to be true. When the bridge is not OK, queries fall back to
 * false, or to vanilla swimming.
 */
package daldelin.dress.client.compat;

import java.lang.invoke.MethodHandle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_746;

import daldelin.dress.core.DressLog;

/**
 * Мост <b>firstperson</b> через {@link Reflect}: узнаёт, рисует ли firstperson модель игрока
 * в первом лице, его смещение модели и его признак плавания.
 * При отсутствии мода или ошибке мост отвечает {@code false} (isSwimming — ванильным значением).
 */
@Environment(EnvType.CLIENT)
public final class FirstPersonBridge {
    static final Reflect.Bridge B = Reflect.bridge("firstperson", "firstperson",
        "первое лицо не распознаётся: волосы у камеры не прячутся, смещение firstperson не вычитается из позы", false);

    static {
        Reflect.registerProbe(B, FirstPersonBridge::probe);
        Holder.load();
    }

    @Environment(EnvType.CLIENT)
    private static final class Holder {
        // FirstPersonAPI.isRenderingPlayer() := boolean
        static final MethodHandle RENDERING;
        // FirstPersonModelCore.instance := FirstPersonModelCore
        static final MethodHandle INSTANCE;
        // FirstPersonModelCore#getLogicHandler() := LogicHandler
        static final MethodHandle LOGIC;
        // LogicHandler#getOffset() := Vec3d
        static final MethodHandle OFFSET;
        // LogicHandler#isSwimming(player) := boolean
        static final MethodHandle SWIMMING;

        static {
            MethodHandle rendering = null, instance = null, logic = null, offset = null, swimming = null;
            // When the mod is marked absent, no lookup is tried and every handle stays null.
            if (B.state != Reflect.State.ABSENT)
                try {
                    Class<?> api = Reflect.type(B, "dev.tr7zw.firstperson.api.FirstPersonAPI");
                    Class<?> core = Reflect.type(B, "dev.tr7zw.firstperson.FirstPersonModelCore");
                    Class<?> lh = Reflect.type(B, "dev.tr7zw.firstperson.LogicHandler");
                    rendering = Reflect.staticMethod(B, api, "isRenderingPlayer", boolean.class);
                    // A getter for the static field: it takes no arguments and reads the field's
                    // current value on every call, so a core created later is still seen.
                    instance = Reflect.staticGetter(B, core, "instance", core);
                    logic = Reflect.virtualMethod(B, core, "getLogicHandler", lh);
                    offset = Reflect.virtualMethod(B, lh, "getOffset", class_243.class);
                    swimming = Reflect.virtualMethod(B, lh, "isSwimming", boolean.class, class_1657.class);
                    B.state = Reflect.State.OK;
                }
                catch(Throwable t) {
                    Reflect.fail(B, "init", t);
                    // Clears every handle so no partial set survives, even where earlier lookups
                    // had succeeded.
                    rendering = instance = logic = offset = swimming = null;
                }
            RENDERING = rendering;
            INSTANCE = instance;
            LOGIC = logic;
            OFFSET = offset;
            SWIMMING = swimming;
        }

        static void load() {}
    }

    private FirstPersonBridge() {}

    /** Правда, когда firstperson рисует модель игрока в режиме первого лица. */
    public static boolean renderingPlayer() {
        MethodHandle h = Holder.RENDERING;
        // Requires both a resolved handle and an OK state, so a bridge whose state is no longer OK
        // stops calling into the mod.
        if (h == null || B.state != Reflect.State.OK) return false;
        try {
            return (boolean) h.invokeExact();
        }
        catch(Throwable t) {
            Reflect.fail(B, "isRenderingPlayer", t);
            return false;
        }
    }

    /**
     * Плавает ли игрок по мнению firstperson. Без моста или при ошибке —
     * ванильный {@code method_20232()}.
     */
    public static boolean isSwimming(class_1657 p) {
        if (p == null) return false;
        MethodHandle sw = Holder.SWIMMING;
        // Falls back to the player's own method_20232, so the answer stays meaningful when
        // firstperson is missing or has failed; only a null player yields false outright.
        if (sw == null || B.state != Reflect.State.OK) return p.method_20232();
        try
        {
            Object core = (Object) Holder.INSTANCE.invokeExact();
            if (core == null) return p.method_20232();
            Object logic = (Object) Holder.LOGIC.invokeExact(core);
            if (logic == null) return p.method_20232();
            // Only this last call comes from firstperson; a null core or handler above falls back
            // to the vanilla value rather than to false.
            return (boolean) sw.invokeExact(logic, (Object) p);
        }
        catch(Throwable t)
        {
            Reflect.fail(B, "isSwimming", t);
            return p.method_20232();
        }
    }

    /**
     * Смещение модели firstperson в первом лице. Заполняет {@code out3[0..2]} (X,Y,Z)
     * и отдаёт true; иначе false, {@code out3} не трогаем.
     */
    public static boolean offset(double[] out3) {
        // renderingPlayer already returns false unless the bridge is OK, so no separate state
        // check is needed here; outside first-person model rendering the result is simply false.
        if (out3 == null || out3.length < 3 || !renderingPlayer()) return false;
        MethodHandle off = Holder.OFFSET;
        if (off == null) return false;
        try
        {
            Object core = (Object) Holder.INSTANCE.invokeExact();
            if (core == null) return false;
            Object logic = (Object) Holder.LOGIC.invokeExact(core);
            if (logic == null) return false;
            // null или не Vec3d — смещения нет
            Object o = (Object) off.invokeExact(logic);
            // The pattern match rejects null as well as other types, and out3 stays untouched in
            // both cases.
            if (!(o instanceof class_243 v)) return false;
            // Copied in X, Y, Z order into the first three slots; any slots after index 2 are left
            // as they were.
            out3[0] = v.field_1352;
            out3[1] = v.field_1351;
            out3[2] = v.field_1350;
            return true;
        }
        catch(Throwable t)
        {
            Reflect.fail(B, "getOffset", t);
            return false;
        }
    }

    public static String state() {
        Reflect.State s = B.state;
        String d = B.detail;
        return s == null ? "—" : (d == null || d.isEmpty() || s == Reflect.State.OK) ? s.name() : s.name() + " (" + d + ")";
    }

    // Проба моста: дёргает все хэндлы и пишет результат в отладочный лог.
    private static void probe(class_746 self) throws Throwable {
        MethodHandle rendering = Holder.RENDERING, instance = Holder.INSTANCE, logic = Holder.LOGIC;
        MethodHandle offset = Holder.OFFSET, swimming = Holder.SWIMMING;
        // The probe requires all five handles, unlike the queries, which each need only their own
        // chain.
        if (rendering == null || instance == null || logic == null || offset == null || swimming == null)
            throw new IllegalStateException("хэндлы firstperson не созданы: " + B.detail);
        try
        {
            boolean on = (boolean) rendering.invokeExact();
            Object core = (Object) instance.invokeExact();
            if (core == null) throw new IllegalStateException("FirstPersonModelCore.instance == null");
            Object lh = (Object) logic.invokeExact(core);
            if (lh == null) throw new IllegalStateException("getLogicHandler() == null");
            Object off = (Object) offset.invokeExact(lh);
            // A null offset is accepted; only a value of the wrong type counts as an error.
            if (off != null && !(off instanceof class_243)) throw new IllegalStateException("getOffset() не Vec3d: " + off.getClass().getName());
            // Short-circuits when there is no player, so isSwimming is not called and false is
            // logged.
            boolean swim = self != null && (boolean) swimming.invokeExact(lh, (Object) self);
            DressLog.debug("мост firstperson: renderingPlayer=" + on + " offset=" + off + " swimming=" + swim);
        }
        catch(Throwable t)
        {
            Reflect.fail(B, "probe", t);
            throw t;
        }
    }
}
