/*
 * Detects copies of a player: an entity whose UUID has no entry in the connection's listed
 * players, but whose profile name belongs to a listed player. Names resolve through a static
 * name-to-UUID index shared by all calls. The index is rebuilt lazily when the handler changes,
 * when the listing size changes, or once REBUILD_NANOS has passed. Every index hit is checked
 * again against the live listing and the profile name, so a stale entry cannot give a false match.
 */
package daldelin.dress.client.runtime;

import com.mojang.authlib.GameProfile;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_742;

/**
 * Распознаёт копии игроков, созданные GSit: UUID сущности нет в списке игроков,
 * но её имя принадлежит игроку из списка.
 */
@Environment(EnvType.CLIENT)
public final class PlayerIdentity {
    /** Не чаще раза в секунду пересобираем индекс имён без изменения списка. */
    private static final long REBUILD_NANOS = 1000000000L;
    /**
     * Profile name to UUID; if two listed entries share a name, rebuild keeps the one iterated
     * last.
     */
    private static final HashMap<String, UUID> NAMES = new HashMap<>();
    /**
     * Compared by identity to detect a new connection handler; the weak reference does not keep an
     * old handler reachable.
     */
    private static WeakReference<class_634> indexOwner = new WeakReference<>(null);
    /**
     * A size is never negative, so the first check is never judged fresh.
     */
    private static int indexSize = -1;
    private static long indexBuiltNanos;

    private PlayerIdentity() {}

    public static boolean isGsitCopy(class_742 player) {
        if (player == null) {
            return false;
        }
        class_634 handler = class_310.method_1551().method_1562();
        if (handler == null) {
            return false;
        }
        Collection<class_640> listed = handler.method_45732();
        if (listed == null) {
            return false;
        }
        // A UUID present in the listing is a real listed player, not a copy.
        if (isListed(handler, listed, player.method_5667())) {
            return false;
        }
        GameProfile profile = player.method_7334();
        String name = profile == null ? null : profile.getName();
        if (name != null && !name.isEmpty()) {
            // Tries the current index first, even if stale, because listedName confirms a hit
            // against live data.
            if (listedName(handler, listed, name)) {
                return true;
            }
            long now = System.nanoTime();
            // For example, with 10 listed entries and an index built 0.4 s ago by the same
            // handler, a miss returns false at once; at 1.2 s, or when the count is 11, the index
            // is rebuilt and the lookup is repeated.
            boolean fresh = indexOwner.get() == handler && indexSize == listed.size()
                    && now - indexBuiltNanos < REBUILD_NANOS;
            if (fresh) {
                return false;
            }
            rebuild(handler, listed, now);
            return listedName(handler, listed, name);
        }
        return false;
    }

    private static boolean isListed(class_634 handler, Collection<class_640> listed, UUID id) {
        // An entry found by UUID counts only if it is also in the listed collection.
        class_640 entry = handler.method_2871(id);
        return entry != null && listed.contains(entry);
    }

    private static boolean listedName(class_634 handler, Collection<class_640> listed, String name) {
        UUID id = NAMES.get(name);
        if (id == null) {
            return false;
        }
        class_640 entry = handler.method_2871(id);
        if (entry != null && listed.contains(entry)) {
            GameProfile profile = entry.method_2966();
            // Rejects a stale index entry whose UUID now carries a different profile name.
            return profile != null && name.equals(profile.getName());
        }
        return false;
    }

    private static void rebuild(class_634 handler, Collection<class_640> listed, long now) {
        NAMES.clear();
        int count = 0;
        for (class_640 entry : listed) {
            // Counts every entry, including those skipped for incomplete profiles, so indexSize
            // can match listed.size() in the freshness check.
            count++;
            GameProfile profile = entry.method_2966();
            if (profile != null && profile.getName() != null && profile.getId() != null) {
                NAMES.put(profile.getName(), profile.getId());
            }
        }
        indexSize = count;
        indexBuiltNanos = now;
        if (indexOwner.get() != handler) {
            indexOwner = new WeakReference<>(handler);
        }
    }
}
