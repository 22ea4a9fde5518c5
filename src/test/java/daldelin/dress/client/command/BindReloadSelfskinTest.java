/*
 * Drives one shared game host through ordered console commands for bind and unbind, reload and
 * selfskin, and checks the chat output, each player's dress state and preset, and the saved
 * properties file. Setup builds skins and the presets alice and carol, starts Alice and Bob, and
 * waits until Alice is READY on alice and Bob is UNBOUND. Each test relies on the state the one
 * before it left: bindings removed, selfskin back to an empty path, and the third preset dora that
 * the reload test adds. The helpers is, runUntil and saved poll dress state, slice new output
 * lines and read the config after flushIo.
 */
package daldelin.dress.client.command;

import static example.TestGame.flushIo;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import daldelin.dress.client.config.DressConfig;
import daldelin.dress.client.preset.PresetRepository;
import daldelin.dress.client.runtime.DressState;
import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.client.skin.SkinWatcher;
import daldelin.dress.sim.SimWorkerPool;
import example.TestGame;

/** Jobs 12, 13 and 14: bind/unbind, reload and selfskin. Alice (local) wears preset alice, Bob's skin matches none. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BindReloadSelfskinTest {
    /**
     * Static, so every test shares one game directory; the config file lives at
     * config/votivedress/votivedress.properties under it.
     */
    @TempDir static Path dir;
    static TestGame game;
    /**
     * Kept so the selfskin test can point at a file whose hash belongs to the carol preset.
     */
    static Path carolSkin;

    @BeforeAll
    static void start() throws Exception {
        game = new TestGame(dir);
        Path alice = game.skin("alice", 1, 256);
        carolSkin = game.skin("carol", 3, 256);
        game.preset("alice", alice);
        game.preset("carol", carolSkin);
        game.start("--player", "Alice=" + alice, "--player", "Bob=" + game.skin("bob", 2, 256));
        // Both conditions must hold in the same check, with 60 as the bound handed to until.
        game.until(() -> is("Alice", DressState.READY, "alice") && is("Bob", DressState.UNBOUND, null), 60);
    }

    @AfterAll
    static void stop() throws Exception {
        flushIo();
        game.host.stop();
    }

    /**
     * Returns false while the player has no dress yet. A null preset matches only a null
     * expectation; otherwise the preset's name is compared, so is("Bob", UNBOUND, null) holds only
     * while Bob's dress carries no preset.
     */
    static boolean is(String name, DressState state, String preset) {
        PlayerDress d = game.dress(name);
        return d != null && d.state == state && (d.preset == null ? preset == null : d.preset.name.equals(preset));
    }


    /** Runs the lines, then ticks until a line holding {@code last} came out; returns all lines. */
    static List<String> runUntil(String last, String... lines) throws Exception {
        // The output list keeps growing across tests, so this starting index limits the search and
        // the returned slice to lines from this call; with 40 earlier lines, the result runs from
        // index 40 to the end.
        int from = game.host.output().size();
        game.run(lines);
        // The reply can come out on a later tick than the command, so output is polled until a
        // line contains the marker.
        game.until(() -> game.host.output().stream().skip(from).anyMatch(l -> l.contains(last)), 60);
        List<String> out = game.host.output();
        return out.subList(from, out.size());
    }


    /** The saved debug.selfSkinFile line, once every queued write is done. */
    static boolean saved(String selfSkin) throws Exception {
        // Flushes queued IO writes first; otherwise the file could still hold the value from
        // before the last set.
        flushIo();
        return Files.readAllLines(dir.resolve("config/votivedress/votivedress.properties")).contains("debug.selfSkinFile=" + selfSkin);
    }

    @Test
    @Order(1)
    void bindRedressesWithTheNamedPresetUntilUnbind() throws Exception {
        // The lowercase name still resolves to Bob. The second line is the mismatch warning,
        // because Bob's skin hash is not carol's.
        assertEquals(List.of("> /votivedress bind bob carol", "привязка Bob → carol до перезапуска клиента",
                "хэш скина не совпадает с пресетом: ткань и волосы лягут мимо рисунка"), game.run("/votivedress bind bob carol"));
        // The binding takes effect on later ticks, moving Bob from UNBOUND to READY with carol.
        game.until(() -> is("Bob", DressState.READY, "carol"), 60);
        String status = String.join("\n", game.run("/votivedress status Bob"));
        assertTrue(status.contains("READY, пресет carol, поколение") && status.contains("(привязка)")
                && status.contains("привязка → carol"), status);

        // Index 1 is the first reply line; index 0 is the echoed "> command".
        assertEquals("привязка снята", game.run("/votivedress unbind Bob").get(1));
        game.until(() -> is("Bob", DressState.UNBOUND, null), 60);
        // A second unbind gets a plain reply rather than an error.
        assertEquals("привязки не было", game.run("/votivedress unbind Bob").get(1));
    }

    @Test
    @Order(2)
    void bindWarnsOnlyOnAMismatchAndRejectsAnUnknownPreset() throws Exception {
        // Alice's skin matches alice, so the reply is the single binding line without the warning.
        assertEquals(List.of("> /votivedress bind Alice alice", "привязка Alice → alice до перезапуска клиента"),
                game.run("/votivedress bind Alice alice"));
        // The error lists the loaded presets; dora is not yet on disk at this point.
        assertEquals(List.of("> /votivedress bind Bob dora", "[error] пресета «dora» нет; загружены: alice, carol"),
                game.run("/votivedress bind Bob dora"));
        game.run("/votivedress unbind Alice");
        // After unbinding Alice the bind list is empty, which shows the rejected dora bind added
        // no entry.
        assertEquals(0, SkinWatcher.binds().size());
    }

    @Test
    @Order(3)
    void reloadRereadsConfigAndPresetsRebuildsThePoolAndResettles() throws Exception {
        game.until(() -> is("Alice", DressState.READY, "alice"), 60);
        PlayerDress alice = game.dress("Alice");
        // Stored so the resettle can be proved by a larger generation after reload.
        int generation = alice.generation;
        int was = SimWorkerPool.defaultThreads();
        // Picks a count that differs from the current default: 1 becomes 2, anything else becomes
        // 1, so the reload must report a change.
        int now = was == 1 ? 2 : 1;
        Path file = dir.resolve("config/votivedress/votivedress.properties");
        // Edits the file in place; this relies on the stored file holding simThreads=0.
        Files.writeString(file, Files.readString(file).replace("simThreads=0", "simThreads=" + now));
        // Dora is written before the reload, so the preset count goes from 2 to 3.
        game.preset("dora", game.skin("dora", 4, 256));

        // The preset summary line is the last output of a reload, so its prefix marks the end.
        List<String> out = runUntil("пресетов: ", "/votivedress reload");
        assertTrue(out.contains("конфиг перечитан · потоков физики " + was + " → " + now), String.join("\n", out));
        assertTrue(out.contains("пресетов: 3 (alice ✓, carol ✓, dora ✓)"), String.join("\n", out));
        assertTrue(alice.generation > generation, "Alice resettled");
        game.until(() -> is("Alice", DressState.READY, "alice"), 60);
        // Same instance: Alice's dress now holds the object from the reloaded repository, not the
        // one it had before.
        assertSame(PresetRepository.current().byName("alice").preset, alice.preset);
        assertTrue(String.join("\n", game.run("/votivedress status")).contains("пул: " + now + " поток"));

        // The same thread count keeps the pool.
        assertTrue(runUntil("пресетов: ", "/votivedress reload").contains("конфиг перечитан"));
    }

    @Test
    @Order(4)
    void selfskinDressesTheOwnPlayerFromAFileUntilOff() throws Exception {
        List<String> out = runUntil("скин из файла", "/votivedress selfskin " + carolSkin);
        // Index 1 is the first reply line; the 256×256 size comes from carol's skin.
        assertTrue(out.get(1).startsWith("скин из файла: 256×256"), String.join("\n", out));
        // The path is published to the live config at once and then also checked on disk.
        assertEquals(carolSkin.toString(), DressConfig.current().debug.selfSkinFile);
        assertTrue(saved(carolSkin.toString()));
        game.until(() -> is("Alice", DressState.READY, "carol"), 60);
        // The track's source marker reads 'C' once Alice is dressed from the file.
        assertEquals('C', game.dress("Alice").track.info.source);

        assertEquals("скин из файла выключен (сохранено)", game.run("/votivedress selfskin off").get(1));
        // Switching off stores an empty path.
        assertTrue(saved(""));
        game.until(() -> is("Alice", DressState.READY, "alice"), 60);
    }

    @Test
    @Order(5)
    void selfskinRejectsAMissingFileANonPngAndA64x32Png() throws Exception {
        // Has a .png name but text bytes, so the signature check rejects it.
        Path text = Files.writeString(dir.resolve("text.png"), "not a png");
        Path wide = dir.resolve("wide.png");
        // A blank 64×32 ARGB image is a valid PNG that fails the square, multiple-of-64 rule.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", wide.toFile());
        // Three commands run in one call; the wait ends on the error for the last one.
        List<String> out = runUntil("скин 64×32", "/votivedress selfskin " + dir.resolve("none.png"),
                "/votivedress selfskin " + text, "/votivedress selfskin " + wide);
        // Only error lines are kept, and they come out in command order.
        assertEquals(List.of("[error] файла нет: " + dir.resolve("none.png"), "[error] не PNG (сигнатура или IHDR): " + text,
                "[error] скин 64×32: нужен квадрат со стороной, кратной 64"), out.stream().filter(l -> l.startsWith("[error]")).toList());
        // No rejected file reached the config; the empty value is the one the previous test saved.
        assertEquals("", DressConfig.current().debug.selfSkinFile);
        assertTrue(saved(""));
        assertTrue(is("Alice", DressState.READY, "alice"));
    }
}
