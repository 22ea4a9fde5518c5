package daldelin.dress.client.config;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import daldelin.dress.client.DressIo;
import daldelin.dress.core.DressLog;
import daldelin.dress.core.runtime.ConfigSchema;

/**
 * Файл конфига мода {@code config/votivedress/votivedress.properties}: плоские ключи
 * {@link ConfigSchema#KEYS} в UTF-8. Читается при старте и по {@code /votivedress reload},
 * меняется командами через {@link #set}; каждый раз публикует новый {@link DressConfig}.
 */
@Environment(EnvType.CLIENT)
public final class DressConfigStore {

    private static final Object LOCK = new Object();

    /** Приведённые значения из файла и {@link #set}; не меняется после публикации, только заменяется. */
    private static Map<String, Object> raw = new LinkedHashMap<>();

    private DressConfigStore() {
    }

    /**
     * Читает файл и публикует снимок до возврата; нет файла — все значения по умолчанию и файл
     * с ними. Неизвестные ключи и неприводимые значения пишутся в лог и пропускаются.
     *
     * @throws IOException файл есть, но не читается
     */
    public static void load() throws IOException {
        synchronized (LOCK) {
            Path file = file();
            boolean missing = Files.notExists(file);
            Map<String, Object> map = new LinkedHashMap<>();
            if (!missing) {
                Properties p = new Properties();
                // Same idiom as sim/Tuning: a UTF-8 reader, since Properties.load(InputStream) reads ISO-8859-1.
                try (Reader r = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                    p.load(r);
                }
                List<String> unknown = new ArrayList<>();
                for (String name : p.stringPropertyNames())
                    if (ConfigSchema.byPath(name) == null) unknown.add(name);
                if (!unknown.isEmpty())
                    DressLog.warn("конфиг " + file + ": неизвестные ключи пропущены " + unknown);
                // Walking the schema keeps the map in schema order and holds only coerced values,
                // so a later write never meets a bad one.
                for (ConfigSchema.Key k : ConfigSchema.KEYS) {
                    String v = p.getProperty(k.path);
                    if (v == null) continue;
                    Object c = ConfigSchema.coerce(k, v);
                    if (c != null) map.put(k.path, c);
                    else DressLog.warn("конфиг: " + k.path + " = \"" + v + "\" не подходит — берётся умолчание " + k.def);
                }
            }
            List<String> trimmed = ConfigSchema.applyCrossRules(map);
            if (!trimmed.isEmpty())
                DressLog.warn("конфиг: урезаны по межключевым правилам " + trimmed);
            DressConfig cfg = new DressConfig(map);
            DressConfig.publish(cfg);
            raw = map;
            // Nothing else applies a persisted debug.verbose at startup.
            DressLog.setDebugEnabled(cfg.debug.verbose);
            if (missing) write(file, map);
        }
    }

    /**
     * Меняет один ключ: новый снимок публикуется сразу, файл пишется на IO-потоке.
     *
     * @throws IllegalArgumentException ключа нет в схеме или значение к нему не приводится
     */
    public static void set(String path, Object value) {
        ConfigSchema.Key k = ConfigSchema.byPath(path);
        if (k == null) throw new IllegalArgumentException("нет ключа конфига " + path);
        Object c = ConfigSchema.coerce(k, value);
        if (c == null) throw new IllegalArgumentException("значение " + value + " не подходит ключу " + path);
        Path file = file();
        synchronized (LOCK) {
            // Copy-on-write: a snapshot handed to the IO thread is never changed afterwards.
            Map<String, Object> copy = new LinkedHashMap<>(raw);
            copy.put(path, c);
            ConfigSchema.applyCrossRules(copy);
            // Published synchronously, so two quick pupil flips read each other's result.
            DressConfig.publish(new DressConfig(copy));
            raw = copy;
            // Submitted under the lock, so the single IO thread writes snapshots in publish order.
            DressIo.executor().execute(() -> write(file, copy));
        }
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("votivedress").resolve("votivedress.properties");
    }

    /** Все ключи схемы по порядку; сбой записи — только предупреждение в лог. */
    private static void write(Path file, Map<String, Object> values) {
        StringBuilder sb = new StringBuilder();
        for (ConfigSchema.Key k : ConfigSchema.KEYS) {
            // Properties.load treats a backslash as an escape, so a Windows selfSkinFile path
            // would lose its separators unless they are doubled.
            String v = ConfigSchema.format(k, values.getOrDefault(k.path, k.def));
            sb.append(k.path).append('=').append(v.replace("\\", "\\\\")).append('\n');
        }
        try {
            Files.createDirectories(file.getParent());
            // A temp file plus an atomic move, so a crash mid-write never leaves a half file.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, sb, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            DressLog.warn("конфиг не сохранён в " + file + ": " + e, e);
        }
    }
}
