package daldelin.dress.client.config;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import daldelin.dress.core.runtime.ConfigSchema;

/**
 * Типизированный read-only снимок конфигурации мода. Публикуется через
 * статический слот {@link #current}.
 *
 * <p>Види́мость полей — {@code public final} (без гетеров/сеттеров): это снимок,
 * а не bean, читают напрямую. {@link Debug} — отдельный вложенный класс для
 * debug-флагов, чтобы {@code config.debug.gsitCopyDress} читалось как
 * вложенное.
 *
 * <p>Значения берутся из сырой мапы, поэтому {@link #value} прогоняет каждое через
 * {@link ConfigSchema#coerce}; если результата нет — берётся дефолт ключа из схемы.
 */
@Environment(EnvType.CLIENT)
public final class DressConfig {

    @Environment(EnvType.CLIENT)
    public enum ShadowMode { FACE, OFF }
    @Environment(EnvType.CLIENT)
    public enum FirstPersonHair { HIDE, SHOW }
    @Environment(EnvType.CLIENT)
    public enum GuiMode { REST, OFF }
    @Environment(EnvType.CLIENT)
    public enum CloakPolicy { HIDE_DRESS, IGNORE }
    @Environment(EnvType.CLIENT)
    public enum BreastColliderMode { AUTO, ON, OFF }
    @Environment(EnvType.CLIENT)
    public enum VertexPath { AUTO, SODIUM, VANILLA }

    /** Debug-флаги (ключи с префиксом {@code debug.}). */
    @Environment(EnvType.CLIENT)
    public static final class Debug {
        public final boolean noCull;
        public final boolean colliders;
        public final boolean penNodes;
        public final boolean logPasses;
        public final boolean verbose;
        public final String selfSkinFile;
        public final boolean gsitCopyDress;

        private Debug(Map<String, Object> raw) {
            this.noCull = (Boolean) value(raw, "debug.noCull");
            this.colliders = (Boolean) value(raw, "debug.colliders");
            this.penNodes = (Boolean) value(raw, "debug.penNodes");
            this.logPasses = (Boolean) value(raw, "debug.logPasses");
            this.verbose = (Boolean) value(raw, "debug.verbose");
            this.selfSkinFile = (String) value(raw, "debug.selfSkinFile");
            this.gsitCopyDress = (Boolean) value(raw, "debug.gsitCopyDress");
        }
    }

    public final boolean enabled;

    public final int simThreads;
    public final int maxSimulated;
    public final boolean adaptiveSimCap;
    public final double simDistance;
    public final double renderDistance;
    public final double copiesDistance;
    public final double backsideDistance;
    public final int maxDressedFull;
    public final int maxDressed;
    public final int maxShadowed;
    public final double cullMarginBlocks;

    public final ShadowMode shadow;
    public final FirstPersonHair firstPersonHair;
    public final GuiMode gui;

    public final CloakPolicy cloakPolicy;
    public final BreastColliderMode breastCollider;
    public final double chestUpWeight;

    public final int pupilSign;
    public final boolean eyes;
    public final VertexPath vertexPath;

    public final Debug debug;

    /**
     * Volatile so a snapshot published from another thread becomes visible to readers. Built from
     * an empty map, so every field takes its schema default; since value() runs for every key
     * here, a key missing from ConfigSchema fails on class initialization.
     */
    private static volatile DressConfig current = new DressConfig(Map.of());

    /**
     * @param raw сырой мап ключ->значение; может быть пустым или {@code null} —
     *            все поля тогда дефолтны
     */
    DressConfig(Map<String, Object> raw) {
        // Each cast relies on the Java type the schema gives for the key; for example, an Integer
        // where Double is expected throws ClassCastException, and a null default throws on
        // unboxing.
        this.enabled = (Boolean) value(raw, "enabled");
        this.simThreads = (Integer) value(raw, "simThreads");
        this.maxSimulated = (Integer) value(raw, "maxSimulated");
        this.adaptiveSimCap = (Boolean) value(raw, "adaptiveSimCap");
        this.simDistance = (Double) value(raw, "simDistance");
        this.renderDistance = (Double) value(raw, "renderDistance");
        this.copiesDistance = (Double) value(raw, "copiesDistance");
        this.backsideDistance = (Double) value(raw, "backsideDistance");
        this.maxDressedFull = (Integer) value(raw, "maxDressedFull");
        this.maxDressed = (Integer) value(raw, "maxDressed");
        this.maxShadowed = (Integer) value(raw, "maxShadowed");
        this.cullMarginBlocks = (Double) value(raw, "cullMarginBlocks");
        // Enum constant names must match the strings coerce or the schema default produce;
        // renaming a constant makes valueOf throw IllegalArgumentException.
        this.shadow = ShadowMode.valueOf((String) value(raw, "shadow"));
        this.firstPersonHair = FirstPersonHair.valueOf((String) value(raw, "firstPersonHair"));
        this.gui = GuiMode.valueOf((String) value(raw, "gui"));
        this.cloakPolicy = CloakPolicy.valueOf((String) value(raw, "cloakPolicy"));
        this.breastCollider = BreastColliderMode.valueOf((String) value(raw, "breastCollider"));
        this.chestUpWeight = (Double) value(raw, "chestUpWeight");
        this.pupilSign = (Integer) value(raw, "pupilSign");
        this.eyes = (Boolean) value(raw, "eyes");
        this.vertexPath = VertexPath.valueOf((String) value(raw, "vertexPath"));
        // Debug reads the same flat map, so its keys keep the "debug." prefix rather than sitting
        // in a nested map.
        this.debug = new Debug(raw);
    }

    /** Текущий снимок. Дефолт до первой публикации — Map.of(), ключи берут дефолты схемы. */
    public static DressConfig current() {
        return current;
    }

    /** Публикация нового снимка; {@code null} игнорируется. */
    static void publish(DressConfig snapshot) {
        // Skipping null keeps current non-null, because it starts with a default snapshot.
        if (snapshot != null) {
            DressConfig.current = snapshot;
        }
    }

    /**
     * Значение по ключу схемы: сырое из мапы, прогнанное через {@link ConfigSchema#coerce},
     * либо дефолт ключа. Отсутствие ключа в схеме — ошибка схемы.
     */
    private static Object value(Map<String, Object> raw, String key) {
        // Every key read in the constructors must exist in ConfigSchema, otherwise construction
        // throws instead of defaulting.
        ConfigSchema.Key schemaKey = ConfigSchema.byPath(key);
        if (schemaKey == null) {
            throw new IllegalStateException("в ConfigSchema нет ключа " + key);
        }
        // A null map skips coerce entirely; a null result from coerce, whether from a missing or
        // an uncoercible value, falls back to the schema default.
        Object coerced = raw == null ? null : ConfigSchema.coerce(schemaKey, raw.get(key));
        return coerced != null ? coerced : schemaKey.def;
    }
}
