// Stand-in for Fabric Loader's loader implementation (behind FabricLoader.getInstance()): the mods come
// from every fabric.mod.json on the classpath plus ids the host marks loaded; config dir = game dir/config.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    /** Entrypoint key -> class names, in classpath order. */
    private final Map<String, List<String>> entrypoints = new LinkedHashMap<>();
    private volatile Path gameDir = Path.of("");

    private FabricLoaderImpl() {
        try {
            ClassLoader cl = FabricLoaderImpl.class.getClassLoader();
            for (Enumeration<URL> e = cl.getResources("fabric.mod.json"); e.hasMoreElements(); ) {
                URL url = e.nextElement();
                try (InputStream in = url.openStream()) {
                    readModJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), url.toString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Host: the game directory; {@link #getConfigDir()} is its {@code config} subfolder. */
    public void setGameDir(Path dir) {
        gameDir = dir;
    }

    /** Host: marks a mod loaded that has no fabric.mod.json here (for example {@code sodium}). */
    public synchronized void addMod(String id, String version) {
        mods.put(id, container(version));
    }

    @Override
    public Path getConfigDir() {
        // Only resolves the path; Fabric Loader's getConfigDir also creates the folder when it is
        // missing.
        return gameDir.resolve("config");
    }

    /**
     * Only ids read from fabric.mod.json files or given to addMod count; Fabric Loader also
     * reports built-in mods such as minecraft and java.
     */
    @Override
    public synchronized boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public synchronized Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /**
     * Builds new instances on every call, through the no-argument constructor only; Fabric Loader
     * creates each entrypoint instance once, also accepts method and field references through
     * language adapters, and reports failures as EntrypointException.
     */
    @Override
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (String name : entrypoints.getOrDefault(key, List.of())) {
            try {
                out.add(Class.forName(name, true, FabricLoaderImpl.class.getClassLoader())
                        .asSubclass(type).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("entrypoint " + key + " " + name + ": " + e, e);
            }
        }
        return out;
    }

    private static ModContainer container(String version) {
        Version v = () -> version;
        ModMetadata meta = () -> v;
        return () -> meta;
    }

    @SuppressWarnings("unchecked")
    private void readModJson(String text, String where) {
        Object root = new Json(text, where).value();
        // Only a string id and version are checked; Fabric Loader validates more, such as the
        // characters an id may use.
        if (!(root instanceof Map<?, ?> m) || !(m.get("id") instanceof String id)
                || !(m.get("version") instanceof String version)) {
            throw new IllegalArgumentException(where + ": needs string \"id\" and \"version\"");
        }
        mods.put(id, container(version));
        if (m.get("entrypoints") instanceof Map<?, ?> eps) {
            for (var e : ((Map<String, Object>) eps).entrySet()) {
                List<String> names = entrypoints.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
                // An entry is a class name or an object whose "value" is one.
                for (Object o : e.getValue() instanceof List<?> l ? l : List.of(e.getValue())) {
                    // An object's "adapter" is ignored here; Fabric Loader uses it to choose the
                    // language adapter that builds the entry.
                    names.add(o instanceof Map<?, ?> om ? (String) om.get("value") : (String) o);
                }
            }
        }
    }

    /** Just enough JSON for fabric.mod.json: objects, arrays, strings; other values kept as their text. */
    private static final class Json {
        private final String s;
        private final String where;
        private int i;

        Json(String s, String where) {
            this.s = s;
            this.where = where;
        }

        Object value() {
            ws();
            char c = peek();
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (peek() == '}') {
                    i++;
                    return m;
                }
                do {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (skip(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (peek() == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    ws();
                } while (skip(','));
                expect(']');
                return l;
            }
            if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            return s.substring(start, i);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = next()) != '"'; ) {
                if (c == '\\') {
                    c = next();
                    switch (c) {
                        case 'n' -> c = '\n';
                        case 't' -> c = '\t';
                        case 'r' -> c = '\r';
                        case 'b' -> c = '\b';
                        case 'f' -> c = '\f';
                        case 'u' -> {
                            c = (char) Integer.parseInt(s.substring(i, Math.min(i + 4, s.length())), 16);
                            i += 4;
                        }
                        default -> { }
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean skip(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!skip(c)) {
                throw new IllegalArgumentException(where + ": expected '" + c + "' at " + i);
            }
        }

        private char peek() {
            if (i >= s.length()) {
                throw new IllegalArgumentException(where + ": unexpected end");
            }
            return s.charAt(i);
        }

        private char next() {
            char c = peek();
            i++;
            return c;
        }
    }
}
