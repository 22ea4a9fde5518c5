/*
 * Asks two optional mods, through gate bridges, whether a player is currently transformed. Each
 * nested holder resolves two static boolean methods that take a UUID and marks its bridge OK. The
 * class initializer registers both probes, then forces both holders to load. transforming ORs the
 * answers and returns true whenever a mod is loaded but its bridge is not OK or a call throws, so
 * a broken bridge reads as transforming.
 */
package daldelin.dress.client.compat;

import java.lang.invoke.MethodHandle;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_746;

import daldelin.dress.core.DressLog;

@Environment(EnvType.CLIENT)
public final class TransformBridges {

    static final Reflect.Bridge DRAGONS = Reflect.bridge(
        "dragons", "votivedragons",
        "превращение в дракона не распознаётся: платье выключено до перезапуска",
        true
    );

    static final Reflect.Bridge MAGIC = Reflect.bridge(
        "magicskills", "votivemagicskills",
        "превращение в волка и морфы не распознаются: платье выключено до перезапуска",
        true
    );

    @Environment(EnvType.CLIENT)
    private static final class Dragons {
        static final MethodHandle ACTIVE;
        static final MethodHandle IS_DRAGON;

        static {
            MethodHandle active = null;
            MethodHandle isDragon = null;
            if (DRAGONS.state != Reflect.State.ABSENT) {
                try {
                    Class<?> controller = Reflect.type(
                        DRAGONS,
                        "daldelin.dragons.client.transform.TransformController");
                    Class<?> state = Reflect.type(
                        DRAGONS,
                        "daldelin.dragons.client.state.DragonClientState");
                    active = Reflect.staticMethod(DRAGONS, controller, "active", boolean.class, UUID.class);
                    isDragon = Reflect.staticMethod(DRAGONS, state, "isDragon", boolean.class, UUID.class);
                    DRAGONS.state = Reflect.State.OK;
                } catch (Throwable t) {
                    Reflect.fail(DRAGONS, "init", t);
                    isDragon = null;
                    active = null;
                }
            }
            ACTIVE = active;
            IS_DRAGON = isDragon;
        }

        /**
         * Calling this forces the holder's static initializer to run.
         */
        static void load() {}
    }

    @Environment(EnvType.CLIENT)
    private static final class Magic {
        static final MethodHandle MORPH;
        static final MethodHandle WOLF;

        static {
            MethodHandle morph = null;
            MethodHandle wolf = null;
            if (MAGIC.state != Reflect.State.ABSENT) {
                try {
                    Class<?> morphState = Reflect.type(MAGIC, "daldelin.magic.client.morph.MorphState");
                    Class<?> formState = Reflect.type(MAGIC, "daldelin.magic.client.state.FormState");
                    morph = Reflect.staticMethod(MAGIC, morphState, "active", boolean.class, UUID.class);
                    wolf = Reflect.staticMethod(MAGIC, formState, "isWolf", boolean.class, UUID.class);
                    MAGIC.state = Reflect.State.OK;
                } catch (Throwable t) {
                    Reflect.fail(MAGIC, "init", t);
                    morph = null;
                    wolf = null;
                }
            }
            MORPH = morph;
            WOLF = wolf;
        }

        static void load() {}
    }
    private TransformBridges() {}

    static {
        // Probes are registered before the holders load, so a bridge whose setup failed still gets
        // a probe that reports its detail.
        Reflect.registerProbe(DRAGONS, TransformBridges::probeDragons);
        Reflect.registerProbe(MAGIC, TransformBridges::probeMagic);
        Dragons.load();
        Magic.load();
    }

    /**
     * A null id gives false; the magic bridge is asked only when the dragons check returns false.
     */
    public static boolean transforming(UUID id) {
        if (id == null) {
            return false;
        }
        return dragons(id) || magic(id);
    }

    private static boolean dragons(UUID id) {
        var active = Dragons.ACTIVE;
        var isDragon = Dragons.IS_DRAGON;
        // The handles are read before the state because touching the holder is what can turn a
        // loaded mod's state from FAILED to OK.
        Reflect.State s = DRAGONS.state;
        if (s == Reflect.State.ABSENT) {
            return false;
        }
        // Example: the mod is loaded but its class lookup failed, which leaves state FAILED and
        // both handles null, so this returns true.
        if (active == null || isDragon == null || s != Reflect.State.OK) {
            return true;
        }
        try {
            // The argument is cast to Object to match the handle's erased (Object)boolean type
            // exactly.
            return (boolean) active.invokeExact((Object) id) || (boolean) isDragon.invokeExact((Object) id);
        } catch (Throwable t) {
            Reflect.fail(DRAGONS, "transforming", t);
            return true;
        }
    }

    private static boolean magic(UUID id) {
        var morph = Magic.MORPH;
        var wolf = Magic.WOLF;
        Reflect.State s = MAGIC.state;
        if (s == Reflect.State.ABSENT) {
            return false;
        }
        // Same rule as the dragons check: a loaded mod whose bridge is unusable counts as
        // transforming.
        if (morph == null || wolf == null || s != Reflect.State.OK) {
            return true;
        }
        try {
            return (boolean) morph.invokeExact((Object) id) || (boolean) wolf.invokeExact((Object) id);
        } catch (Throwable t) {
            Reflect.fail(MAGIC, "transforming", t);
            return true;
        }
    }

    public static String state() {
        return "dragons=" + describe(DRAGONS) + " magicskills=" + describe(MAGIC);
    }

    /**
     * Prints only the state name when OK or when there is no detail, otherwise the name with the
     * detail in parentheses; a null state prints a dash.
     */
    private static String describe(Reflect.Bridge b) {
        var s = b.state;
        var detail = b.detail;
        if (s == null) return "—";
        return detail == null || detail.isEmpty() || s == Reflect.State.OK
            ? s.name() : s.name() + " (" + detail + ")";
    }


    private static void probeDragons(class_746 self) throws Throwable {
        // Throws with the bridge's recorded detail, which selfCheck passes to fail; since that
        // detail is already set, fail leaves it as it is.
        if (Dragons.ACTIVE == null || Dragons.IS_DRAGON == null) {
            throw new IllegalStateException("хэндлы DaldelinDragons не созданы: " + DRAGONS.detail);
        }
        UUID id = self != null ? self.method_5667() : new UUID(0, 0);
        // Each handle is called once with the player's id, and the results are only logged at
        // debug level.
        try {
            boolean a = (boolean) Dragons.ACTIVE.invokeExact((Object) id);
            boolean d = (boolean) Dragons.IS_DRAGON.invokeExact((Object) id);
            DressLog.debug("мост dragons: active=" + a + " isDragon=" + d);
        } catch (Throwable t) {
            Reflect.fail(DRAGONS, "probe", t);
            // Rethrown after recording so selfCheck's own catch sees it; its second call to fail
            // changes nothing because the detail is set.
            throw t;
        }
    }

    /**
     * Follows the same sequence as probeDragons, using the morph and wolf handles.
     */
    private static void probeMagic(class_746 self) throws Throwable {
        if (Magic.MORPH == null || Magic.WOLF == null) {
            throw new IllegalStateException("хэндлы DaldelinMagicSkills не созданы: " + MAGIC.detail);
        }
        UUID id = self != null ? self.method_5667() : new UUID(0, 0);
        try {
            boolean m = (boolean) Magic.MORPH.invokeExact((Object) id);
            boolean w = (boolean) Magic.WOLF.invokeExact((Object) id);
            DressLog.debug("мост magicskills: morph=" + m + " wolf=" + w);
        } catch (Throwable t) {
            Reflect.fail(MAGIC, "probe", t);
            throw t;
        }
    }
}
