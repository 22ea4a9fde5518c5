/*
 * An ordered JUnit suite that drives one TestGame host through the dress lifecycle, with Ann as
 * the local player and Bob beside her. The shared setup builds skins and presets for both, starts
 * the game and waits until both dresses are READY. Tests run in the order fixed by @Order, and
 * each relies on the state the previous one left: Bob leaves, the client disconnects, reconnects,
 * loses its world, and finally stops. The static log buffer keeps the mod's output, so a test can
 * check the order of its messages.
 */
package daldelin.dress.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_1921;
import net.minecraft.class_638;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import daldelin.dress.client.runtime.DressRegistry;
import daldelin.dress.client.runtime.DressState;
import example.TestGame;

/** Job 8 (lifecycle events) and the absent-bridges half of job 20, on one host: Ann local, Bob beside her. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest {
    /**
     * Shared by every test, so recordings() counts files across tests: one after the disconnect,
     * two after the stop.
     */
    @TempDir static Path dir;
    static TestGame game;
    /** The mod's SLF4J log goes to System.err; a copy is kept here. */
    static ByteArrayOutputStream log;

    @BeforeAll
    static void start() throws Exception {
        log = TestGame.captureLog();
        game = new TestGame(dir);
        Path ann = game.skin("ann", 1, 256), bob = game.skin("bob", 2, 256);
        game.preset("ann", ann);
        game.preset("bob", bob);
        game.start("--player", "Ann=" + ann, "--player", "Bob=" + bob);
        // Every test starts from both dresses READY.
        game.until(() -> ready() && game.dress("Bob").state == DressState.READY, 40);
    }

    @Test
    @Order(1)
    void absentOptionalModsLeaveEveryBridgeAbsentAndTheDressOn() throws Exception {
        List<String> status = game.run("/votivedress status");
        // Every bridge token must read name=ABSENT followed by a space, so a single present bridge
        // fails the match.
        assertTrue(status.stream().anyMatch(l -> l.matches(" мосты: (\\S+=ABSENT )+· шейдерпак нет · EMF: нет")), status::toString);
        assertTrue(status.stream().anyMatch(l -> l.startsWith(" гейт: DRESS ")), status::toString);
        assertTrue(game.host.buffers().vertices(class_1921.method_23576(game.dress("Ann").atlasId)) > 0);
    }

    @Test
    @Order(2)
    void aPlayerWhoLeftLosesHisDressAfterTheGrace() throws Exception {
        UUID bob = game.host.player("Bob").method_5667();
        game.run(":leave Bob", ":wait 20");
        assertNotNull(DressRegistry.get(bob)); // 40 ticks of grace
        game.run(":wait 40");                  // grace, then the next removal pass (every 20 ticks)
        assertNull(DressRegistry.get(bob));
        assertNotNull(game.dress("Ann"));
    }

    @Test
    @Order(3)
    void disconnectStopsTheRecordingAndClearsTheRegistry() throws Exception {
        game.run("/votivedress rec 30", ":wait 3", ":disconnect");
        // The [1-9] requires a nonzero count, so the three ticks of recording produced frames.
        game.until(() -> game.host.output().stream().anyMatch(l -> l.matches("\\[DaldelinDress] запись позы Ann: записано [1-9].*")), 5);
        assertTrue(DressRegistry.all().isEmpty());
        assertEquals(1, recordings());
    }

    @Test
    @Order(4)
    void fortyTicksWithoutAWorldClearTheRegistry() throws Exception {
        // The dresses removed by the disconnect come back after one tick.
        game.run(":connect", ":wait 1");
        assertFalse(DressRegistry.all().isEmpty());
        // The world goes away without a DISCONNECT event: only the no-world count can clear the registry.
        class_638 world = game.host.client().field_1687;
        game.host.client().field_1687 = null;
        // 35 ticks without a world stays below the 40-tick limit.
        game.run(":wait 35");
        assertFalse(DressRegistry.all().isEmpty());
        // At 45 ticks the limit has passed and the registry is empty.
        game.run(":wait 10");
        assertTrue(DressRegistry.all().isEmpty());
        // The world is restored so the last test starts with Ann READY again.
        game.host.client().field_1687 = world;
        game.until(LifecycleTest::ready, 40);
    }

    @Test
    @Order(5)
    void stoppingSavesTheRecordingBeforeIoStopsThenLogsStopped() throws Exception {
        game.run("/votivedress rec 30", ":wait 3");
        // Only output written after this point is searched.
        int from = log.toString(StandardCharsets.UTF_8).length();
        game.host.stop();
        String after = log.toString(StandardCharsets.UTF_8).substring(from);
        int saved = after.indexOf("запись позы Ann: записано");
        // A missing stop line gives indexOf -1, so saved < -1 fails as well.
        assertTrue(saved >= 0 && saved < after.indexOf("[DaldelinDress] остановлен"), after);
        assertEquals(2, recordings());
        assertTrue(DressRegistry.all().isEmpty());
        // No thread named votivedress-sim- remains once the host has stopped.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("votivedress-sim-")));
    }

    private static boolean ready() {
        // The null check comes first, because Ann has no dress until the first poll creates one.
        return game.dress("Ann") != null && game.dress("Ann").state == DressState.READY;
    }

    private static long recordings() throws Exception {
        try (Stream<Path> s = Files.list(dir.resolve("config/votivedress/recordings"))) {
            return s.filter(p -> p.toString().endsWith(".vdrec")).count();
        }
    }

}
