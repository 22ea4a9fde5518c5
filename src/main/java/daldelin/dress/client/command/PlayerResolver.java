package daldelin.dress.client.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_2172;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;

/** Ник → игрок: поиск по сущностям мира и таб-листу. */
@Environment(EnvType.CLIENT)
public final class PlayerResolver {
    private PlayerResolver() {}

    /** Найденный игрок. entity == null: профиль есть в табе, но сущности в мире нет. */
    @Environment(EnvType.CLIENT)
    static final class Target {
        final String name;
        final UUID uuid;
        final class_742 entity;

        Target(String name, UUID uuid, class_742 entity) {
            this.name = name;
            this.uuid = uuid;
            this.entity = entity;
        }
    }

    /** Ник → цель, без учёта регистра. Без ника (null) — свой игрок. Порядок: сущность в мире
     * с записью в табе → запись таба → сущность без записи в табе. Пустой ник или нет
     * совпадения — null. */
    static Target resolve(class_310 mc, String nickOrNull) {
        // A null client cannot be searched, so the result is null.
        if (mc == null) {
            return null;
        }
        // A null nick means the local player; before a world is joined that player is null, and so
        // is the result.
        if (nickOrNull == null) {
            class_742 self = mc.field_1724;
            return self == null ? null : new Target(self.method_7334().getName(), self.method_5667(), self);
        }
        // Surrounding spaces are dropped, so " Steve " matches Steve; an all-space nick ends up
        // empty.
        String nick = nickOrNull.strip();
        if (nick.isEmpty()) {
            return null;
        }
        class_638 world = mc.field_1687;
        class_634 connection = mc.method_1562();
        // 1) Сущность в мире; без записи в табе она лишь запасной вариант.
        class_742 ghost = null;
        if (world != null) {
            for (class_742 p : world.method_18456()) {
                String name = p.method_7334().getName();
                if (name == null || !name.equalsIgnoreCase(nick)) {
                    continue;
                }
                // With no connection there is no tab to check, so the first matching entity wins
                // at once.
                if (connection == null || connection.method_2871(p.method_5667()) != null) {
                    return new Target(name, p.method_5667(), p);
                }
                // Only the first tab-less match is kept as the fallback.
                if (ghost == null) {
                    ghost = p;
                }
            }
        }
        // 2) Таб: сущность берётся из мира, если она там есть.
        if (connection != null) {
            for (class_640 e : connection.method_2880()) {
                GameProfile profile = e.method_2966();
                // Entries without a name or an id are skipped, since a Target needs both.
                if (profile == null || profile.getName() == null || profile.getId() == null
                        || !profile.getName().equalsIgnoreCase(nick)) {
                    continue;
                }
                class_742 entity = null;
                if (world != null) {
                    class_1657 found = world.method_18470(profile.getId());
                    if (found instanceof class_742 p) {
                        entity = p;
                    }
                }
                // The first matching tab entry wins; entity stays null when that player is not
                // loaded in the world.
                return new Target(profile.getName(), profile.getId(), entity);
            }
        }
        // 3) Сущность без записи в табе.
        if (ghost != null) {
            return new Target(ghost.method_7334().getName(), ghost.method_5667(), ghost);
        }
        return null;
    }

    /** Текст ошибки «не найден». */
    static String notFound(String nickOrNull) {
        return nickOrNull == null
                ? "своего игрока нет: команда работает только в мире"
                : "игрок «" + nickOrNull + "» не найден";
    }

    /** Ники из таб-листа. */
    static List<String> tabNames(class_310 mc) {
        // A null client or no connection gives an empty immutable list.
        class_634 connection = mc == null ? null : mc.method_1562();
        if (connection == null) {
            return List.of();
        }
        Collection<class_640> list = connection.method_2880();
        List<String> out = new ArrayList<>(list.size());
        for (class_640 e : list) {
            GameProfile profile = e.method_2966();
            if (profile != null && profile.getName() != null) {
                out.add(profile.getName());
            }
        }
        return out;
    }

    /** Подсказчик ников: таб сервера плюс дополнительные имена. Повторы без учёта регистра
     * убираются; набранный префикс отбирает {@link class_2172#method_9265} сам. */
    static CompletableFuture<Suggestions> suggest(class_310 mc, Collection<String> extra,
            SuggestionsBuilder builder) {
        List<String> names = tabNames(mc);
        // Without extras the tab list is passed on unchanged, its own duplicates included.
        if (extra != null && !extra.isEmpty()) {
            Set<String> seen = new HashSet<>();
            for (String n : names) {
                seen.add(n.toLowerCase(Locale.ROOT));
            }
            // Copied because tabNames may return an immutable List.of().
            List<String> all = new ArrayList<>(names);
            for (String x : extra) {
                // Locale.ROOT keeps case folding independent of the user's locale. Extras are
                // deduplicated against the tab and against each other: tab [Steve] with extra
                // [steve, Alex, ALEX] gives [Steve, Alex].
                if (x != null && seen.add(x.toLowerCase(Locale.ROOT))) {
                    all.add(x);
                }
            }
            names = all;
        }
        return class_2172.method_9265(names, builder);
    }
}
