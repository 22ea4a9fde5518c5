package daldelin.dress.client.runtime;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_742;

import daldelin.dress.client.DressLifecycle;
import daldelin.dress.client.command.PoseRecorder;
import daldelin.dress.client.preset.PresetRepository;
import daldelin.dress.client.skin.DressTextures;
import daldelin.dress.client.skin.SkinWatcher;

/**
 * Реестр {@link PlayerDress} по UUID. Мутации допускаются только на рендер-треде.
 */
@Environment(EnvType.CLIENT)
public final class DressRegistry {

    /**
     * This is a plain HashMap. Writers go through requireRenderThread, but get() does not check
     * the thread.
     */
    private static final HashMap<UUID, PlayerDress> MAP = new HashMap<>();
    /** Неизменяемый снимок значений {@code MAP}; пересобирается при каждой мутации. */
    private static List<PlayerDress> VIEW = List.of();

    private DressRegistry() {
    }

    public static PlayerDress get(UUID id) {
        return id == null ? null : MAP.get(id);
    }

    /**
     * Вернуть запись игрока, создав её при первом обращении.
     * Пока текущий пресет пуст — null.
     */
    public static PlayerDress getOrCreate(class_742 player) {
        requireRenderThread("getOrCreate");
        if (PresetRepository.current().isEmpty()) {
            return null;
        }
        UUID id = player.method_5667();
        PlayerDress dress = MAP.get(id);
        if (dress == null) {
            dress = new PlayerDress(id);
            MAP.put(id, dress);
            // The snapshot is rebuilt only when a new record is added. Lists already returned by
            // all() stay unchanged.
            VIEW = List.copyOf(MAP.values());
        }
        return dress;
    }

    /** Удалить запись игрока и освободить её скин. */
    public static void remove(UUID id) {
        requireRenderThread("remove");
        PlayerDress dress = id == null ? null : MAP.remove(id);
        if (dress == null) {
            return;
        }
        VIEW = List.copyOf(MAP.values());
        // The generation is bumped so code still holding this record can tell it was removed.
        dress.generation++;
        try {
            SkinWatcher.releaseDress(dress);
        } finally {
            // Pose recording stops even if releasing the skin throws.
            PoseRecorder.stop(id);
        }
    }

    /**
     * Удалить все записи и очистить текстуры.
     *
     * <p>Ошибка освобождения одного игрока не прерывает цикл. Первая ошибка
     * бросается после очистки текстур, остальные прикрепляются к ней как
     * {@code suppressed}; checked-исключение оборачивается в
     * {@code IllegalStateException}.
     */
    public static void clearAll() {
        requireRenderThread("clearAll");
        // The snapshot is taken before clearing, so the loop still visits every record.
        List<PlayerDress> old = VIEW;
        MAP.clear();
        VIEW = List.of();
        Throwable first = null;
        for (PlayerDress dress : old) {
            dress.generation++;
            try {
                SkinWatcher.releaseDress(dress);
            } catch (Throwable t) {
                if (first == null) {
                    first = t;
                } else {
                    first.addSuppressed(t);
                }
            }
        }
        try {
            DressTextures.clearAll();
        } catch (Throwable t) {
            if (first == null) {
                first = t;
            } else {
                first.addSuppressed(t);
            }
        }
        // Unchecked throwables are rethrown as-is, with the later failures attached as suppressed.
        if (first instanceof RuntimeException re) {
            throw re;
        }
        if (first instanceof Error er) {
            throw er;
        }
        if (first != null) {
            throw new IllegalStateException("DressRegistry.clearAll", first);
        }
    }

    /** Срез живого набора для рендер-итерации. */
    public static List<PlayerDress> all() {
        return VIEW;
    }

    /** Бросает, если вызвано не на рендер-треде (когда он уже известен). */
    private static void requireRenderThread(String op) {
        Thread rt = DressLifecycle.renderThread();
        // Until the render thread is known, any thread passes.
        if (rt != null && Thread.currentThread() != rt) {
            throw new IllegalStateException(
                    "DressRegistry." + op + " не на рендер-треде: "
                            + Thread.currentThread().getName());
        }
    }
}
