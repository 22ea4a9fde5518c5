/*
 * Keeps a registry of bridges to optional mods, each with an OK, ABSENT or FAILED state and a
 * failure detail. Callers create a bridge, resolve classes and handles through the lookup helpers,
 * and set OK themselves when resolution succeeds. Every error goes to fail, which keeps only the
 * first cause, logs it once and, for gate bridges, shows a chat message. Probes registered per
 * bridge run once each from selfCheck, and anyGateFailed scans a separate array that holds just
 * the gate bridges.
 */
package daldelin.dress.client.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

import daldelin.dress.core.DressLog;

@Environment(EnvType.CLIENT)
public final class Reflect {

    @Environment(EnvType.CLIENT)
    public enum State {
        OK,
        ABSENT,
        FAILED
    }

    @Environment(EnvType.CLIENT)
    public interface Probe {
        void run(class_746 self) throws Throwable;
    }

    @Environment(EnvType.CLIENT)
    public static final class Bridge {
        public final String name;
        public final String modId;
        public final String consequence;
        public final boolean gate;

        /**
         * Written by the owning code and by fail, and read from any thread. FAILED with a null
         * detail means the bridge was never set up, not that something threw.
         */
        public volatile State state;
        public volatile String detail;

        /**
         * Lets announce show the chat message at most once per bridge.
         */
        private final AtomicBoolean announced = new AtomicBoolean();

        private Bridge(String name, String modId, String consequence, boolean gate, State state) {
            this.name = name;
            this.modId = modId;
            this.consequence = consequence;
            this.gate = gate;
            this.state = state;
        }

        @Override
        public String toString() {
            return this.name + '=' + this.state;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Check {
        final Bridge bridge;
        final Probe probe;
        /**
         * Set before the probe runs, so a probe that throws is not retried on the next selfCheck.
         */
        volatile boolean ran;

        Check(Bridge bridge, Probe probe) {
            this.bridge = bridge;
            this.probe = probe;
        }
    }

    private static final CopyOnWriteArrayList<Bridge> BRIDGES = new CopyOnWriteArrayList<>();
    private static final Collection<Bridge> VIEW = Collections.unmodifiableCollection(BRIDGES);
    private static final CopyOnWriteArrayList<Check> CHECKS = new CopyOnWriteArrayList<>();

    /**
     * Holds only the gate bridges and is replaced as a whole under the BRIDGES lock, so
     * anyGateFailed can read it without locking.
     */
    private static volatile Bridge[] gates = new Bridge[0];

    private static volatile boolean selfChecked;

    private Reflect() {}

    public static Bridge bridge(String name, String modId, String consequence, boolean gate) {
        // A null or empty modId counts as loaded. A loaded mod starts as FAILED, not OK, until its
        // setup succeeds, so a bridge that was never set up reads as broken.
        boolean loaded = modId == null || modId.isEmpty() || FabricLoader.getInstance().isModLoaded(modId);
        Bridge b = new Bridge(
                name == null ? "?" : name,
                modId,
                consequence == null ? "" : consequence,
                gate,
                loaded ? State.FAILED : State.ABSENT);
        synchronized (BRIDGES) {
            BRIDGES.add(b);
            // Grows the gate array by one and publishes it through the volatile field; the lock
            // keeps two concurrent gate registrations from losing one of them.
            if (gate) {
                Bridge[] g = Arrays.copyOf(gates, gates.length + 1);
                g[g.length - 1] = b;
                gates = g;
            }
        }
        return b;
    }


    public static Class<?> type(Bridge b, String fqcn) throws ReflectiveOperationException {
        return Class.forName(fqcn, false, Reflect.class.getClassLoader());
    }

    public static MethodHandle staticMethod(
            Bridge b,
            Class<?> owner,
            String name,
            Class<?> ret,
            Class<?>... args)
            throws ReflectiveOperationException {
        MethodType exact = MethodType.methodType(ret, args);
        String where = where(b, "static " + owner.getName() + '#' + name + exact);
        MethodHandle h;
        try {
            h = MethodHandles.publicLookup().findStatic(owner, name, exact);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new ReflectiveOperationException(where + ": " + e, e);
        }
        // The returned handle has every reference type erased to Object while primitives stay,
        // e.g. a boolean method taking a UUID becomes (Object)boolean, so callers must invoke it
        // with Object arguments.
        return erased(h, exact.erase(), where);
    }

    public static MethodHandle virtualMethod(
            Bridge b,
            Class<?> owner,
            String name,
            Class<?> ret,
            Class<?>... args)
            throws ReflectiveOperationException {
        MethodType exact = MethodType.methodType(ret, args);
        String where = where(b, owner.getName() + '#' + name + exact);
        MethodHandle h;
        try {
            h = MethodHandles.publicLookup().findVirtual(owner, name, exact);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new ReflectiveOperationException(where + ": " + e, e);
        }
        // The receiver becomes a leading parameter, so a no-argument getData returning ByteBuffer
        // is expected as (Object)Object after erasure.
        return erased(h, exact.insertParameterTypes(0, Object.class).erase(), where);
    }

    public static MethodHandle staticGetter(Bridge b, Class<?> owner, String field, Class<?> type)
            throws ReflectiveOperationException {
        String where = where(b, "static " + owner.getName() + '.' + field + ':' + type.getName());
        MethodHandle h;
        try {
            h = MethodHandles.publicLookup().findStaticGetter(owner, field, type);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new ReflectiveOperationException(where + ": " + e, e);
        }
        return erased(h, MethodType.methodType(type).erase(), where);
    }

    /**
     * An ABSENT bridge is ignored, and a FAILED bridge that already has a detail keeps it, so only
     * the first cause is logged. A FAILED bridge with a null detail gets one here. Any error while
     * reporting is swallowed, so fail never throws into a caller's catch block.
     */
    public static void fail(Bridge b, String where, Throwable t) {
        if (b == null) {
            return;
        }
        try {
            if (b.state == State.ABSENT) {
                return;
            }
            if (b.state == State.FAILED && b.detail != null) {
                return;
            }
            // A WrongMethodTypeException gets a prefix saying the invokeExact call shape did not
            // match the handle's erased type.
            String shape = (t instanceof WrongMethodTypeException)
                    ? "форма invokeExact не совпала со стёртым типом хэндла — "
                    : "";
            String d = (where == null ? "?" : where) + ": " + shape + describe(t);
            b.state = State.FAILED;
            b.detail = d;
            DressLog.warnOnce("bridge:" + b.name, "мост " + b.name + " отключён: " + d + ". " + b.consequence, t);
            if (b.gate) {
                announce(b);
            }
        } catch (Throwable ignore) {
        }
    }

    public static void registerProbe(Bridge b, Probe p) {
        if (b == null || p == null) {
            return;
        }
        CHECKS.add(new Check(b, p));
    }


    /**
     * Runs each pending probe once and skips ABSENT bridges; a probe that throws goes to fail.
     * Every FAILED bridge still without a detail is then marked as never initialized, and FAILED
     * gate bridges are announced. Null input does nothing, and an internal error is logged once
     * rather than thrown.
     */
    public static void selfCheck(class_746 self) {
        if (self == null) {
            return;
        }
        try {
            boolean ranAny = false;
            for (Check c : CHECKS) {
                if (c.ran || c.bridge.state == State.ABSENT) {
                    continue;
                }
                c.ran = true;
                ranAny = true;
                try {
                    c.probe.run(self);
                } catch (Throwable t) {
                    fail(c.bridge, "самопроверка", t);
                }
            }
            for (Bridge b : BRIDGES) {
                if (b.state != State.FAILED) {
                    continue;
                }
                if (b.detail == null) {
                    b.detail = "держатель не инициализирован: мост не вызывался и самопроверка его не вызвала";
                    DressLog.warnOnce(
                            "bridge:" + b.name, "мост " + b.name + " отключён: " + b.detail + ". " + b.consequence, null);
                }
                if (b.gate) {
                    announce(b);
                }
            }
            // Logs the summary on the first call and afterwards only when some probe ran, so
            // repeated calls stay quiet.
            if (ranAny || !selfChecked) {
                selfChecked = true;
                DressLog.info("самопроверка мостов: " + summary());
            }
        } catch (Throwable t) {
            DressLog.warnOnce("bridge:selfCheck", "самопроверка мостов упала: " + t, t);
        }
    }


    public static boolean anyGateFailed() {
        Bridge[] g = gates;
        for (int i = 0; i < g.length; i++) {
            if (g[i].state == State.FAILED) {
                return true;
            }
        }
        return false;
    }

    public static Collection<Bridge> all() {
        return VIEW;
    }

    public static String summary() {
        StringBuilder sb = new StringBuilder();
        for (Bridge b : BRIDGES) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(b.name).append('=').append(b.state);
        }
        return sb.length() == 0 ? "мостов нет" : sb.toString();
    }


    private static MethodHandle erased(MethodHandle h, MethodType expected, String where) throws ReflectiveOperationException {
        // Converts the handle to its own erased type, then compares that with the type the caller
        // expects, so a mismatch surfaces while resolving instead of at call time.
        MethodHandle e = h.asType(h.type().erase());
        if (!e.type().equals(expected)) {
            throw new ReflectiveOperationException(
                    where + ": стёртый тип " + e.type() +
                    " не равен ожидаемому " + expected);
        }
        return e;
    }

    private static String where(Bridge b, String member) {
        return (b == null ? "?" : b.name) + ": " + member;
    }

    private static String describe(Throwable t) {
        if (t == null) {
            return "без исключения";
        }
        String m = t.getMessage();
        return m == null ? t.getClass().getSimpleName() : t.getClass().getSimpleName() + ": " + m;
    }

    /**
     * Queues the chat message on the client's executor and returns if method_1551 gives null. The
     * task rechecks the state, which may have changed meanwhile. With no player yet, the announced
     * flag stays unset, so a later call can still show the message.
     */
    private static void announce(Bridge b) {
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return;
        }
        mc.execute(() -> {
            try {
                class_746 p = mc.field_1724;
                if (p == null || b.state != State.FAILED || !b.announced.compareAndSet(false, true)) {
                    return;
                }
                p.method_7353(class_2561.method_43470(
                        "DaldelinDress: мост " + b.name + " сломан — платье выключено"), false);
            } catch (Throwable ignore) {
            }
        });
    }
}
