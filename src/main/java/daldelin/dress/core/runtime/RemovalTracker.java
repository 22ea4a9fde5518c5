package daldelin.dress.core.runtime;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Тайминг удаления платьев по UUID: грейс после выгрузки, отмена при повторной загрузке
 * и отсев давно не виденных записей.
 */
public final class RemovalTracker {

    /** Сколько тиков ждать после выгрузки, прежде чем платье пора удалять. */
    public static final int GRACE_TICKS = 40;
    /** Сколько тиков платье может не появляться, прежде чем считается устаревшим. */
    public static final int STALE_TICKS = 200;

    /**
     * Marks a field as unset; a real tick equal to Long.MIN_VALUE would read as unset.
     */
    private static final long NONE = Long.MIN_VALUE;

    /**
     * Состояние трекинга одного платья.
     * dueTick — тик, с которого платье пора удалять (ставится только выгрузкой);
     * registeredCall — номер последнего вызова due(), в котором uuid был в registered.
     */
    private static final class Entry {
        long lastSeen = NONE;
        long unloadTick = NONE;
        long dueTick = NONE;
        long registeredCall = NONE;
    }

    private final LinkedHashMap<UUID, Entry> entries = new LinkedHashMap<>();
    private long dueCalls;

    /**
     * Платье видно: обновляет lastSeen и отменяет отложенное удаление,
     * если выгрузка была раньше этого тика.
     */
    public void seen(UUID id, long tick) {
        if (id == null) return;
        Entry e = entry(id);
        touch(e, tick);
        // Only a tick after the unload cancels; a sighting on the unload tick itself keeps the
        // removal pending.
        if (e.dueTick != NONE && tick > e.unloadTick) cancel(e);
    }

    /**
     * Выгрузка сущности: удаление откладывается на GRACE_TICKS.
     */
    public void onUnload(UUID id, long tick) {
        if (id == null) return;
        Entry e = entry(id);
        e.unloadTick = tick;
        e.dueTick = tick + GRACE_TICKS;
    }

    /**
     * Загрузка сущности: обновляет lastSeen и отменяет отложенное удаление.
     */
    public void onLoad(UUID id, long tick) {
        if (id == null) return;
        Entry e = entry(id);
        touch(e, tick);
        cancel(e);
    }

    /**
     * Пишет в out UUID, которые пора удалять: истёк грейс после выгрузки, либо платье
     * зарегистрировано, но давно не видно. Возвращает число записанных.
     */
    public int due(long tick, Iterable<UUID> registered, UUID[] out) {
        // A fresh number per call lets registeredCall == call mark this call's registered set
        // without building a separate set.
        final long call = ++dueCalls;
        if (registered != null) {
            for (UUID id : registered) {
                if (id == null) continue;
                Entry e = entry(id);
                // A new id starts its stale window here, so it is reported only after STALE_TICKS
                // without a sighting.
                if (e.lastSeen == NONE) e.lastSeen = tick;
                e.registeredCall = call;
            }
        }
        int n = 0;
        final int cap = out == null ? 0 : out.length;
        final Iterator<Map.Entry<UUID, Entry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<UUID, Entry> me = it.next();
            final Entry e = me.getValue();
            final boolean registeredNow = e.registeredCall == call;
            // Example: unload at 100 gives dueTick 140. It is reported from due(140) on, every
            // call, until onLoad, a later seen, forget or clear.
            final boolean pendingDue = e.dueTick != NONE && tick >= e.dueTick;
            final boolean stale = e.lastSeen == NONE || tick - e.lastSeen >= STALE_TICKS;
            if (pendingDue || (registeredNow && stale)) {
                // Ids beyond out's length are not written or counted; they stay tracked and return
                // on the next call.
                if (n < cap) out[n++] = me.getKey();
            } else if (!registeredNow && e.dueTick == NONE && stale) {
                // не зарегистрировано, не ждёт удаления и устарело — запись больше не нужна
                it.remove();
            }
        }
        return n;
    }

    public void forget(UUID id) {
        if (id != null) entries.remove(id);
    }

    public void clear() {
        entries.clear();
    }

    int trackedCount() {
        return entries.size();
    }

    private Entry entry(UUID id) {
        Entry e = entries.get(id);
        if (e == null) {
            e = new Entry();
            entries.put(id, e);
        }
        return e;
    }

    private static void touch(Entry e, long tick) {
        // lastSeen never moves back.
        if (e.lastSeen == NONE || tick > e.lastSeen) e.lastSeen = tick;
    }

    private static void cancel(Entry e) {
        e.dueTick = NONE;
        e.unloadTick = NONE;
    }
}
