package daldelin.dress.client;

import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dress.core.DressLog;

/**
 * Учёт сбоев в хуках мода: счётчик на имя хука, дедупликация предупреждений и выключение хуков
 * после серии сбоев делегатов миксинов.
 */
@Environment(EnvType.CLIENT)
public final class Guard {

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private Guard() {
    }

    /// Поднимается, когда сбои делегатов миксинов достигли {@link #DELEGATE_FAULT_LIMIT}; не сбрасывается до перезапуска.
    public static volatile boolean hooksDisabled;
    /// Какой хук довёл счётчик делегатов до порога {@link #DELEGATE_FAULT_LIMIT} — для `status`.
    private static volatile String disabledBy;
    /// Порог сбоев делегатов, после которого поднимается {@link #hooksDisabled}.
    static final int DELEGATE_FAULT_LIMIT = 3;
    /// Сколько последних uuid на хук помнит дедупликация предупреждений.
    static final int RECENT_IDS = 32;
    /// Имена хуков, чьи сбои идут в счётчик делегатов миксинов.
    private static final String[] DELEGATE_HOOKS = {"substitute", "record-body-texture", "culling"};
    /// Имя хука, если оно не передано.
    private static final String UNNAMED = "?";

    /**
     * One Hook per name, created on first fault and kept for the session; summary lists every name
     * in this map.
     */
    private static final ConcurrentHashMap<String, Hook> HOOKS = new ConcurrentHashMap<>();

    /// Сбои делегатов за сессию.
    private static final AtomicInteger DELEGATE_FAULTS = new AtomicInteger();

    /**
     * Учёт и дедупликация сбоев одного хука.
     */
    @Environment(EnvType.CLIENT)
    private static final class Hook {

        final String name;
        /// Ключ однократного предупреждения для сбоев без сущности.
        final String onceKey;
        /// Ключ однократного предупреждения на сущность.
        final String entityKey;
        /// Хук — делегат миксина: его сбои идут в {@link #DELEGATE_FAULTS}.
        final boolean delegate;
        /**
         * Counts every fault, including repeats that produce no new warning.
         */
        final AtomicLong count = new AtomicLong();
        /// Было ли уже подробное предупреждение о сбое без сущности.
        volatile boolean warned;
        /// Кольцо последних uuid, на которых хук сбоил; доступ под локом хука.
        private final UUID[] recent = new UUID[RECENT_IDS];
        /**
         * Next slot to overwrite. Once all 32 slots are filled, the oldest uuid is replaced, so an
         * id absent for 32 other ids counts as unseen again.
         */
        private int recentNext;

        Hook(String name) {
            this.name = name;
            onceKey = "hook:" + name;
            entityKey = "guard:" + name;
            delegate = isDelegate(name);
        }

        /// Был ли uuid среди недавних; если нет — запоминает его в кольце.
        synchronized boolean seenOrRemember(UUID id) {
            // Empty slots hold null and never match, because the id passed in is never null.
            for (int i = 0; i < recent.length; i++)
                if (id.equals(recent[i]))
                    return true;
            recent[recentNext] = id;
            // Wraps around: after slot 31 comes slot 0.
            recentNext = recentNext + 1 == recent.length ? 0 : recentNext + 1;
            return false;
        }
    }

    /**
     * Фиксирует сбой хука. Сбои без сущности предупреждают по ключу хука; сбои с сущностью — один раз
     * на каждый uuid из недавних. Сбои делегатов миксинов на пороге {@link #DELEGATE_FAULT_LIMIT}
     * выключают хуки. {@code idOrNull} — uuid сущности или {@code null}. Собственные ошибки глушатся.
     */
    public static void fault(String hook, UUID idOrNull, Throwable t) {
        // fault is called from catch blocks in render and init code, so nothing thrown here may
        // escape.
        try {
            // A null name is counted under "?".
            Hook state = hook(hook == null ? UNNAMED : hook);
            state.count.incrementAndGet();
            if (idOrNull == null) {
                // Only the first fault without an entity builds a message with the exception text.
                // Later ones pass just the key.
                if (state.warned)
                    DressLog.warnOnce(state.onceKey, state.onceKey, t);
                else {
                    DressLog.warnOnce(state.onceKey, state.onceKey + " — сбой: " + t, t);
                    state.warned = true;
                }
            }
            else if (!state.seenOrRemember(idOrNull))
                DressLog.warnOnceFor(idOrNull, state.entityKey, state.onceKey + " — сбой у " + idOrNull + ": " + t, t);
            if (state.delegate) {
                int n = DELEGATE_FAULTS.incrementAndGet();
                // Checks for equality, not ">=", so disabling and its warning happen exactly once.
                // The counter is shared, so three faults from any mix of delegate hooks reach the
                // limit.
                if (n == DELEGATE_FAULT_LIMIT) {
                    // disabledBy is written before the volatile flag, so a reader that sees
                    // hooksDisabled also sees the name.
                    disabledBy = state.name;
                    hooksDisabled = true;
                    DressLog.warn(state.onceKey + " — " + n + " сбоя делегатов миксинов за сессию: хуки DaldelinDress выключены до перезапуска клиента (платья и подмены текстуры нет)");
                }
            }
        }
        catch (Throwable ignored) {
            // сбой самого стража глушим молча
        }
    }

    /// Строка для {@code /votivedress status}: число сбоев по хукам и причина выключения хуков.
    public static String summary() {
        // TreeMap orders hooks by name so the status line stays stable. Counts are read one by one
        // and may change while the line is built.
        TreeMap<String, Long> sorted = new TreeMap<>();
        for (var e : HOOKS.entrySet())
            sorted.put(e.getKey(), e.getValue().count.get());
        StringBuilder sb = new StringBuilder("стражи: ");
        if (sorted.isEmpty())
            sb.append("сбоев нет");
        else {
            boolean first = true;
            for (var e : sorted.entrySet()) {
                if (!first)
                    sb.append(" · ");
                sb.append(e.getKey()).append(' ').append(e.getValue());
                first = false;
            }
        }
        if (hooksDisabled)
            sb.append(" · хуки выключены (").append(disabledBy == null ? UNNAMED : disabledBy).append(')');
        return sb.toString();
    }

    private static Hook hook(String name) {

        Hook state = HOOKS.get(name);
        // A plain get on the common path. computeIfAbsent keeps a single Hook per name when two
        // threads fault at once.
        return state != null ? state : HOOKS.computeIfAbsent(name, Hook::new);
    }

    /**
     * Matches exactly and is case-sensitive.
     */
    private static boolean isDelegate(String hook) {
        for (String d : DELEGATE_HOOKS)
            if (d.equals(hook))
                return true;
        return false;
    }
}
