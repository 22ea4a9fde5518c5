package daldelin.dress.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daldelin.dress.sim.SimWorkerPool;
import example.TestGame;

/** Jobs 1 and 9: the mod starts through its entrypoint with no presets; a bare /votivedress shows the help. */
class StartTest {
    @TempDir static Path dir;
    static TestGame game;
    /** The mod's log: slf4j-simple writes to whatever System.err is at each line. */
    static ByteArrayOutputStream log;

    @BeforeAll
    static void start() throws Exception {
        log = TestGame.captureLog();
        game = new TestGame(dir).start("--player", "Steve");
    }

    @AfterAll
    static void stop() {
        game.host.stop();
    }

    static String log() {
        synchronized (log) {
            return log.toString(StandardCharsets.UTF_8);
        }
    }

    @Test
    void startLogsInitAndWarnsThatThereAreNoPresets() {
        assertTrue(log().contains("init 1.0.0: потоков физики " + SimWorkerPool.defaultThreads() + ", путь вершин AUTO"), log());
        // The warning comes on the client thread once the IO thread has scanned the empty folder.
        String warn = "пресетов нет в " + dir.resolve("config/votivedress/presets") + ": платье не появится";
        for (int i = 0; i < 40 && !log().contains(warn); i++) game.host.ticks(1);
        assertTrue(log().contains(warn), log());
    }

    @Test
    void bareCommandShowsTheHelp() throws Exception {
        List<String> out = game.run("/votivedress");
        assertEquals("[DaldelinDress] /votivedress — подкоманды:", out.get(1));
        assertEquals(List.of("status", "hash", "bind", "unbind", "reload", "selfskin", "mode", "rec", "debug", "pupil"),
                out.subList(2, out.size()).stream().map(l -> l.split(" ")[0]).toList());
    }
}
