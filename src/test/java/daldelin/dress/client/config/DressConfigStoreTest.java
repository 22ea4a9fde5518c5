/*
 * Tests DressConfigStore against a fresh game directory per test: a first load that writes
 * defaults, commands that publish a new snapshot at once and persist through DressIo, a load that
 * coerces, clamps and drops values, an unreadable file that leaves the snapshot alone, and set
 * rejecting bad keys and values. setUp points Fabric at the temp directory and starts DressIo;
 * tearDown drains queued writes and publishes an empty-map config so the next test starts from
 * defaults.
 */
package daldelin.dress.client.config;

import static example.TestGame.flushIo;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldelin.dress.client.DressIo;
import daldelin.dress.client.command.DressCommands;

class DressConfigStoreTest {

    /**
     * Not static, so each test gets its own directory.
     */
    @TempDir Path game;
    Path file;

    @BeforeEach
    void setUp() {
        // Makes the store resolve config/votivedress under this test's directory.
        FabricLoaderImpl.INSTANCE.setGameDir(game);
        file = game.resolve("config/votivedress/votivedress.properties");
        // Started per test, since writes go through its queue.
        DressIo.start();
    }

    @AfterEach
    void tearDown() throws Exception {
        // A write still queued would recreate the temp dir after JUnit deletes it.
        flushIo();
        // Publishes a config built from an empty map, so no value set here carries into the next
        // test.
        DressConfig.publish(new DressConfig(Map.of()));
    }


    @Test
    void commandsPublishAtOnceAndPersistForTheNextLoad() throws Exception {
        // With no file present, load creates it with default values.
        DressConfigStore.load(); // first start: no file yet
        assertTrue(Files.readAllLines(file).contains("pupilSign=1"));
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        DressCommands.register(dispatcher);
        List<String> errors = new ArrayList<>();
        // Feedback is dropped and errors are collected; these commands work with a null client.
        FabricClientCommandSource src = new FabricClientCommandSource() {
            @Override public void sendFeedback(class_2561 m) { }
            @Override public void sendError(class_2561 m) { errors.add(m.getString()); }
            @Override public class_310 getClient() { return null; }
        };

        // Two quick flips must alternate, so each one sees the previous one's snapshot.
        assertEquals(1, dispatcher.execute("votivedress pupil flip", src));
        assertEquals(-1, DressConfig.current().pupilSign);
        assertEquals(1, dispatcher.execute("votivedress pupil flip", src));
        assertEquals(1, DressConfig.current().pupilSign);
        assertEquals(1, dispatcher.execute("votivedress debug pen on", src));
        // None of the three commands reported an error.
        assertEquals(List.of(), errors);
        flushIo();
        assertTrue(Files.readAllLines(file).contains("debug.penNodes=true"));

        // Resets the live snapshot, so the true value after load can come only from the file.
        DressConfig.publish(new DressConfig(Map.of()));
        DressConfigStore.load();
        assertTrue(DressConfig.current().debug.penNodes);
    }

    @Test
    void loadKeepsOnlyCoercedSchemaValuesAndAppliesCrossRules() throws Exception {
        Files.createDirectories(file.getParent());
        // Each entry tests one rule: 100 is above maxDressed's range, simDistance exceeds
        // renderDistance, "maybe" is not a boolean, and bogus is no key.
        Files.writeString(file, "maxDressed=100\nrenderDistance=40\nsimDistance=100\neyes=maybe\nbogus=1\n");
        DressConfigStore.load();
        DressConfig c = DressConfig.current();
        assertEquals(64, c.maxDressed);          // clamped to the key's range
        // simDistance 100 is cut to the renderDistance of 40.
        assertEquals(40.0, c.simDistance);       // trimmed to renderDistance
        // Trimmed even though absent, so cross rules apply to defaults as well as to stored
        // values.
        assertEquals(40.0, c.backsideDistance);  // absent, its default 48 trimmed too
        assertTrue(c.eyes);                      // bad value -> default

        // The rewrite after a set carries the cleaned values, never the bad or unknown ones, and a
        // Windows path survives the properties escaping.
        DressConfigStore.set("debug.selfSkinFile", "C:\\skins\\me.png");
        flushIo();
        List<String> lines = Files.readAllLines(file);
        // The rewrite holds the coerced values; simDistance is written as 40, not 40.0.
        assertTrue(lines.containsAll(List.of("maxDressed=64", "simDistance=40", "eyes=true")), lines::toString);
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("bogus")));
        DressConfigStore.load();
        // Reloading gives back the path with both backslashes intact.
        assertEquals("C:\\skins\\me.png", DressConfig.current().debug.selfSkinFile);
    }

    @Test
    void unreadableFileThrowsAndKeepsTheSnapshot() throws IOException {
        // Load then finds a directory where it expects a file.
        Files.createDirectories(file); // a directory where the file belongs
        DressConfig before = DressConfig.current();
        // The IOException reaches the caller.
        assertThrows(IOException.class, DressConfigStore::load);
        // Same instance, so a failed load publishes nothing.
        assertSame(before, DressConfig.current());
    }

    @Test
    void setRejectsUnknownKeysAndValuesThatDoNotCoerce() {
        DressConfig before = DressConfig.current();
        // Unknown keys are refused.
        assertThrows(IllegalArgumentException.class, () -> DressConfigStore.set("nope", true));
        // 0 is not an accepted pupilSign; only 1 and −1 appear elsewhere in these tests.
        assertThrows(IllegalArgumentException.class, () -> DressConfigStore.set("pupilSign", 0));
        assertSame(before, DressConfig.current());
    }
}
