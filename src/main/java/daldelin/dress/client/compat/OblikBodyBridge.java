/*
 * Reads one player's body state from an optional external body mod through reflective
 * MethodHandles and copies it into a reusable BreastState for drawing. The handles are resolved
 * once, in Holder's static initializer, on the first access to Holder. Every failure routes
 * through Reflect.fail on the shared descriptor B, whose state and detail decide what available()
 * and status() report. read() clears its output first, fills it only when every gate passes, and
 * sets active last. probe() runs the same handles once on the given player and logs what it read.
 */
package daldelin.dress.client.compat;

import java.lang.invoke.MethodHandle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1738;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_742;
import net.minecraft.class_746;

import daldelin.dress.core.DressLog;
import daldelin.dress.pose.BreastState;

/**
 * Мост к Oblik: через рефлексию (MethodHandle) читает состояние груди игрока и признаки
 * брони в слоте груди.
 */
@Environment(EnvType.CLIENT)
public final class OblikBodyBridge {

    /**
     * Descriptor shared by this whole class: Holder's initializer sets its state to OK,
     * Reflect.fail records failures on it, and available() and status() read its state and detail.
     */
    static final Reflect.Bridge B = Reflect.bridge("oblik", "votiveoblik",
            "грудь Oblik не читается: коллайдер груди выключен",
            false);
    /**
     * Key passed to DressLog.warnOnce, so the missing-armor-handles warning is logged under one
     * fixed key.
     */
    private static final String ARMOR_KEY = "oblik.armor";

    static {
        // Registration is wrapped so that an error here is only logged and does not abort static
        // initialization of this class.
        try { Reflect.registerProbe(B, OblikBodyBridge::probe); } catch (Throwable t) { DressLog.warn("мост oblik: самопроверка не зарегистрирована", t); }
    }

    private OblikBodyBridge() {}

    /** Все дескрипторы получены и мост не помечен сломанным. Хэндлы лежат в {@link Holder},
     *  который инициализируется при первом обращении. */
    public static boolean available() {
        try {
            // Reading Holder.GET_BY_UUID triggers Holder's static initializer on first use. The
            // null check covers the ABSENT case, where the initializer leaves every handle null.
            return Holder.GET_BY_UUID != null && B.state == Reflect.State.OK;
        } catch (Throwable t) {
            // A throw here means Holder itself could not be initialized or loaded; the failure is
            // recorded only while the state is still OK.
            if (B.state == Reflect.State.OK) Reflect.fail(B, "holder", t);
            return false;
        }
    }

    /**
     * Заполняет {@code out} состоянием груди {@code player}; {@code out.active=false} —
     * рисовать ничего не надо.
     */
    public static void read(class_742 player, float tickDelta, BreastState out) {
        // Clearing first means every early return below leaves an inactive, all-zero state.
        clear(out);
        if (!available()) return;
        try {
            class_746 me = class_310.method_1551().field_1724;
            // The local entity comes from field_1724 of method_1551(); when it is null the check
            // is skipped, and when method_5756 returns true nothing is drawn.
            if (me != null && player.method_5756(me)) return;
            // invokeExact needs the call-site type to match the handle type exactly, so the casts
            // give (Object)Object. Reflect must therefore supply handles already adapted to Object
            // parameters and returns, and the same holds for every invokeExact below.
            Object body = (Object) Holder.GET_BY_UUID.invokeExact((Object) player.method_5667());
            // A null body means the mod holds no data for this UUID; either that or a false from
            // CAN_HAVE leaves the output inactive.
            if (body == null || !((boolean) Holder.CAN_HAVE.invokeExact(body))) return;
            net.minecraft.class_1799 chest = player.method_6118(class_1304.field_6174);
            // GET_ARMOR is null when the optional armor handles failed to resolve; the else branch
            // then derives coverage from the chest item alone.
            Object armor = Holder.GET_ARMOR == null
                    ? null : (Object) Holder.GET_ARMOR.invokeExact((Object) chest);
            boolean covers; boolean hides; float resist;
            if (armor != null) {
                covers = (boolean) Holder.COVERS.invokeExact( armor);
                hides = (boolean) Holder.HIDES.invokeExact( armor);
                // RESIST's result is passed through method_15363 with bounds 0 and 1 before it
                // feeds the physics flag below.
                resist = class_3532.method_15363((float) Holder.RESIST.invokeExact( armor), 0f, 1f);
            } else {
                // запасной признак: грудь прикрывает броня, надетая в слот груди
                covers = chest.method_7909() instanceof class_1738 ai && ai.method_7685() == class_1304.field_6174;
                // On the fallback path nothing is ever force-hidden. A resistance of 0 keeps
                // physics allowed under covering armor whenever HAS_PHYSICS is true.
                hides = false;
                resist = 0f;
            }
            // Leaves the cleared, inactive state whenever the armor config always hides the chest.
            if (hides) return;
            // Skips only when the body's show-in-armor setting is off and the chest is covered;
            // with the setting on, covered chests are still drawn.
            if (!((boolean) Holder.SHOW_IN_ARMOR.invokeExact( body)) && covers) return;
            Object left = (Object) Holder.LEFT_PHYSICS.invokeExact( body);
            Object right = (Object) Holder.RIGHT_PHYSICS.invokeExact( body);
            Object breasts = (Object) Holder.GET_BREASTS.invokeExact( body);
            float bL = (float) Holder.SIZE.invokeExact( left, tickDelta);
            // drawnSize only gates the early return; it is not written to out. Examples: bL 0.3
            // gives 0.45 and is kept; bL 0.6 gives 0.9, which is capped to 0.7; bL 0.8 gives 1.2,
            // capped to 0.7, then reset to 0.8 on the next line; bL 0.01 gives 0.015, which is
            // below 0.02, so the method returns.
            float drawnSize = bL * 1.5f;
            if (drawnSize > 0.7f) drawnSize = 0.7f;
            if (bL > 0.7f) drawnSize = bL;
            if (drawnSize < 0.02f) return;
            boolean uniboob = (boolean) Holder.UNIBOOB.invokeExact( breasts);
            out.bust = (float) Holder.BUST.invokeExact( body);
            out.cleavage = (float) Holder.CLEAVAGE.invokeExact( breasts);
            out.xOff = (float) Holder.X_OFF.invokeExact( breasts);
            out.yOff = (float) Holder.Y_OFF.invokeExact( breasts);
            out.zOff = (float) Holder.Z_OFF.invokeExact( breasts);
            out.uniboob = uniboob;
            out.armorCovered = covers;
            // под бронёй с полным сопротивлением физику отключаем
            out.physics = (boolean) Holder.HAS_PHYSICS.invokeExact( body) && (!covers || resist < 1f);
            out.sizeL = bL;
            out.sizeR = (float) Holder.SIZE.invokeExact( right, tickDelta);
            out.bounceYL = class_3532.method_16439(tickDelta,
                    (float) Holder.PRE_BOUNCE_Y.invokeExact( left),
                    (float) Holder.BOUNCE_Y.invokeExact( left));
            out.bounceRotL = class_3532.method_16439(tickDelta,
                    (float) Holder.PRE_BOUNCE_ROT.invokeExact( left),
                    (float) Holder.BOUNCE_ROT.invokeExact( left));
            // With uniboob, the right side copies the left bounce values and the right physics
            // object is not asked for bounce, although sizeR was still read from it above.
            if (uniboob) {
                out.bounceYR = out.bounceYL; out.bounceRotR = out.bounceRotL;
            } else {
                out.bounceYR = class_3532.method_16439(tickDelta,
                        (float) Holder.PRE_BOUNCE_Y.invokeExact( right),
                        (float) Holder.BOUNCE_Y.invokeExact( right));
                out.bounceRotR = class_3532.method_16439(tickDelta,
                        (float) Holder.PRE_BOUNCE_ROT.invokeExact( right),
                        (float) Holder.BOUNCE_ROT.invokeExact( right));
            }
            // Set only after every field is filled, so an exception anywhere above never leaves
            // active true.
            out.active = true;
        } catch (Throwable t) {
            clear(out);                       // не вышло посреди заполнения — частичному не верим
            Reflect.fail(B, "read", t);
        }
    }

    public static String status() {
        // ABSENT is checked before available(), so an absent mod reports "absent" rather than
        // "broken".
        if (B.state == Reflect.State.ABSENT) return "absent";
        if (!available()) {
            return "broken: " + (B.detail != null && !B.detail.isEmpty() ? B.detail : "держатель не создан");
        }
        // Two "ok" variants tell whether armor coverage comes from the mod's armor config or from
        // the chest-slot fallback.
        return Holder.GET_ARMOR == null ? "ok, броня по запасному признаку" : "ok";
    }

    /**
     * Resets every field that read() writes, so values from an earlier player or frame cannot leak
     * into a skipped one.
     */
    private static void clear(BreastState out) {
        out.active = false; out.physics = false; out.uniboob = false; out.armorCovered = false;
        out.bust = 0f; out.cleavage = 0f; out.xOff = 0f; out.yOff = 0f; out.zOff = 0f;
        out.sizeL = 0f; out.sizeR = 0f;
        out.bounceYL = 0f; out.bounceYR = 0f; out.bounceRotL = 0f; out.bounceRotR = 0f;
    }

    /** Самопроверка: дёргаем все хэндлы на нашем игроке и пишем в лог, что прочиталось. */
    private static void probe(class_746 player) throws Throwable {
        // The probe refuses to run on unresolved handles and puts B.detail in the message.
        if (!available()) throw new IllegalStateException("хэндлы Oblik не созданы: " + B.detail);
        try {
            Object body = (Object) Holder.GET_BY_UUID.invokeExact((Object) player.method_5667());
            if (Holder.GET_ARMOR != null) {
                Object armor = (Object) Holder.GET_ARMOR.invokeExact((Object) player.method_6118(class_1304.field_6174));
                if (armor != null) {
                    boolean c = (boolean) Holder.COVERS.invokeExact( armor);
                    boolean h = (boolean) Holder.HIDES.invokeExact( armor);
                    float r = (float) Holder.RESIST.invokeExact( armor);
                    DressLog.debug("мост oblik: броня covers=" + c + " hides=" + h + " resist=" + r);
                }
            }
            // Armor handles are exercised before this check, so they are tested even when the
            // player has no body data.
            if (body == null) {
                DressLog.debug("мост oblik: у своего игрока нет BodyData — члены груди не проверены");
                return;
            }
            boolean can = (boolean) Holder.CAN_HAVE.invokeExact( body);
            float bust = (float) Holder.BUST.invokeExact( body);
            boolean phys = (boolean) Holder.HAS_PHYSICS.invokeExact( body);
            boolean show = (boolean) Holder.SHOW_IN_ARMOR.invokeExact( body); // та же настройка, что гейт состояния
            Object breasts = (Object) Holder.GET_BREASTS.invokeExact( body);
            Object left = (Object) Holder.LEFT_PHYSICS.invokeExact( body);
            Object right = (Object) Holder.RIGHT_PHYSICS.invokeExact( body);
            // read() would dereference these objects, so the probe treats a null among them as a
            // hard failure.
            if (breasts == null || left == null || right == null) {
                throw new IllegalStateException("BodyData без Breasts/BreastPhysics");
            }
            float x = (float) Holder.X_OFF.invokeExact( breasts);
            float y = (float) Holder.Y_OFF.invokeExact( breasts);
            float z = (float) Holder.Z_OFF.invokeExact( breasts);
            float cleavage = (float) Holder.CLEAVAGE.invokeExact( breasts);
            boolean uni = (boolean) Holder.UNIBOOB.invokeExact( breasts);
            // A tick delta of 0 is enough to exercise the handle; the size value is only logged.
            float size = (float) Holder.SIZE.invokeExact( left, 0f);
            // The four bounce values are summed so all four handles are called but appear as a
            // single log value.
            float sum = (float) Holder.PRE_BOUNCE_Y.invokeExact( right) + (float) Holder.BOUNCE_Y.invokeExact( right)
                    + (float) Holder.PRE_BOUNCE_ROT.invokeExact( right) + (float) Holder.BOUNCE_ROT.invokeExact( right);
            DressLog.debug("мост oblik: can=" + can + " bust=" + bust + " physics=" + phys
                    + " showInArmor=" + show + " off=(" + x + ", " + y + ", " + z + ") cleavage=" + cleavage
                    + " uniboob=" + uni + " size=" + size + " bounceΣ=" + sum);
        } catch (Throwable t) {
            Reflect.fail(B, "probe", t);
            // After marking the bridge failed, the original error is rethrown so whoever runs the
            // probe also receives it.
            throw t;
        }
    }

    /** Ленивые MethodHandle к API Oblik; хэндлы брони необязательны. */
    @Environment(EnvType.CLIENT)
    private static final class Holder {
        /**
         * Each field is final and assigned exactly once at the end of the static block; a null
         * means that handle is unavailable.
         */
        static final MethodHandle GET_BY_UUID, CAN_HAVE, HAS_PHYSICS, SHOW_IN_ARMOR, UNIBOOB, BUST,
                X_OFF, Y_OFF, Z_OFF, CLEAVAGE, PRE_BOUNCE_Y, BOUNCE_Y, PRE_BOUNCE_ROT, BOUNCE_ROT,
                GET_BREASTS, LEFT_PHYSICS, RIGHT_PHYSICS, SIZE, GET_ARMOR, COVERS, HIDES, RESIST;
        static {
            // Locals hold the handles while lookups may throw, because static finals cannot be
            // reassigned in a catch block; the end of the block copies them over in one place.
            MethodHandle gbu = null, cbh = null, hbp = null, sia = null, iub = null, bs = null,
                    xo = null, yo = null, zo = null, cl = null, pby = null, by = null,
                    pbr = null, br = null, gb = null, lp = null, rp = null, gbs = null,
                    ga = null, cb = null, hb = null, ra = null;
            // When the mod is absent, no lookup is attempted and every handle stays null.
            if (B.state != Reflect.State.ABSENT) {
                try {
                    Class<?> bd = Reflect.type(B, "com.daldelin.oblik.body.BodyData");
                    Class<?> breasts = Reflect.type(B, "com.daldelin.oblik.body.Breasts");
                    Class<?> bp = Reflect.type(B, "com.daldelin.oblik.body.BreastPhysics");
                    gbu = Reflect.staticMethod(B, bd, "getByUuid", bd, java.util.UUID.class);
                    cbh = Reflect.virtualMethod(B, bd, "canHaveBreasts", boolean.class);
                    bs = Reflect.virtualMethod(B, bd, "getBustSize", float.class);
                    hbp = Reflect.virtualMethod(B, bd, "hasBreastPhysics", boolean.class);
                    sia = Reflect.virtualMethod(B, bd, "showBreastsInArmor", boolean.class);
                    gb = Reflect.virtualMethod(B, bd, "getBreasts", breasts);
                    lp = Reflect.virtualMethod(B, bd, "getLeftBreastPhysics", bp);
                    rp = Reflect.virtualMethod(B, bd, "getRightBreastPhysics", bp);
                    xo = Reflect.virtualMethod(B, breasts, "getXOffset", float.class);
                    yo = Reflect.virtualMethod(B, breasts, "getYOffset", float.class);
                    zo = Reflect.virtualMethod(B, breasts, "getZOffset", float.class);
                    cl = Reflect.virtualMethod(B, breasts, "getCleavage", float.class);
                    iub = Reflect.virtualMethod(B, breasts, "isUniboob", boolean.class);
                    gbs = Reflect.virtualMethod(B, bp, "getBreastSize", float.class, float.class);
                    pby = Reflect.virtualMethod(B, bp, "getPreBounceY", float.class);
                    by = Reflect.virtualMethod(B, bp, "getBounceY", float.class);
                    pbr = Reflect.virtualMethod(B, bp, "getPreBounceRotation", float.class);
                    br = Reflect.virtualMethod(B, bp, "getBounceRotation", float.class);
                    // OK is set only after all eighteen core handles resolved; any throw jumps to
                    // the catch before this line.
                    B.state = Reflect.State.OK;
                } catch (Throwable t) {
                    Reflect.fail(B, "init", t);
                    // частично полученный набор не оставляем
                    gbu = cbh = hbp = sia = iub = bs = xo = yo = zo = cl = pby = by = pbr = br =
                            gb = lp = rp = gbs = null;
                }
                // Armor handles are looked up only when the core set survived, since gbu is
                // non-null only in that case.
                if (gbu != null) {
                    try {
                        Class<?> bh = Reflect.type(B, "com.daldelin.oblik.body.BodyHelper");
                        Class<?> genderArmor = Reflect.type(B, "com.daldelin.oblik.body.IGenderArmor");
                        ga = Reflect.staticMethod(B, bh, "getArmorConfig", genderArmor,
                                class_1799.class);
                        cb = Reflect.virtualMethod(B, genderArmor, "coversBreasts", boolean.class);
                        hb = Reflect.virtualMethod(B, genderArmor, "alwaysHidesBreasts", boolean.class);
                        ra = Reflect.virtualMethod(B, genderArmor, "physicsResistance", float.class);
                    } catch (Throwable t) {
                        // без хэндлов брони работаем на запасном признаке
                        ga = cb = hb = ra = null;
                        // Logged through warnOnce with ARMOR_KEY, and the message names the
                        // fallback rules used instead.
                        DressLog.warnOnce(ARMOR_KEY, "мост oblik: нет BodyHelper/IGenderArmor ("
                                + t + "): признак брони — ArmorItem в слоте груди, сопротивление физике 0", null);
                    }
                    // The version comes from FabricLoader's mod container and is "?" when no
                    // container is found; the suffix notes fallback armor mode.
                    DressLog.info("мост oblik: votiveoblik " + net.fabricmc.loader.api.FabricLoader
                            .getInstance().getModContainer("votiveoblik")
                            .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?")
                            + (ga != null ? "" : ", броня по запасному признаку"));
                }
            }
            // The single assignment point for the finals; after a core failure every field here is
            // null, which available() detects through GET_BY_UUID.
            GET_BY_UUID = gbu; CAN_HAVE = cbh; HAS_PHYSICS = hbp; SHOW_IN_ARMOR = sia; UNIBOOB = iub; BUST = bs;
            X_OFF = xo; Y_OFF = yo; Z_OFF = zo; CLEAVAGE = cl; PRE_BOUNCE_Y = pby; BOUNCE_Y = by;
            PRE_BOUNCE_ROT = pbr; BOUNCE_ROT = br; GET_BREASTS = gb; LEFT_PHYSICS = lp; RIGHT_PHYSICS = rp;
            SIZE = gbs; GET_ARMOR = ga; COVERS = cb; HIDES = hb; RESIST = ra;
        }
    }
}
