/*
 * Exercises mode, rec, debug and pupil flip through the example host on two dressed players, Ann
 * and Bob, and checks chat replies, simulation state, per-layer vertex counts, the captured log
 * and the saved properties. Setup captures the log before the game starts, so start-up messages
 * are in it too, then waits 25 ticks for both dresses. The ordered tests share the host; the debug
 * test switches every flag it turned on back off, and helpers read one status line, count atlas
 * vertices, or poll for the saved-recording line.
 */
package daldelin.dress.client.command;

import static example.TestGame.flushIo;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.*;

import net.minecraft.class_1921;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import daldelin.dress.client.config.DressConfig;
import daldelin.dress.core.DressLog;
import daldelin.dress.pose.PoseMode;
import example.TestGame;

/** Jobs 15–18: mode, rec, debug and pupil flip through the example host; Ann is the local player, both wear presets. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModeRecDebugTest {
    @TempDir static Path dir;
    static TestGame game;
    /** The mod's SLF4J log goes to System.err; a copy is kept here. */
    static ByteArrayOutputStream log;

    @BeforeAll
    static void start() throws Exception {
        log = TestGame.captureLog();
        game = new TestGame(dir);
        // Two presets, each built from the skin its player wears, so both players are dressed.
        Path ann = game.skin("ann", 1, 256), bob = game.skin("bob", 2, 256);
        game.preset("ann", ann);
        game.preset("bob", bob);
        // Twenty-five ticks give both dresses time to settle before the first test.
        game.start("--player", "Ann=" + ann, "--player", "Bob=" + bob).run(":wait 25");
    }

    @AfterAll
    static void stop() {
        game.host.stop(); // drains the IO thread before the temp dir goes
    }

    @Test
    @Order(1)
    void modeReachesTheSimulationAndHideTakesTheDressOffThroughTheGate() throws Exception {
        // The reply is index 1, after the echoed command.
        assertEquals("режим Ann: SEATED (принудительно)", game.run("/votivedress mode Ann seated").get(1));
        // The simulation takes the mode on its next step, a tick or two later.
        for (int i = 0; i < 20 && game.dress("Ann").sim.mode() != PoseMode.SEATED; i++) game.host.ticks(1);
        // Checks the status line shows the forced mode as it reached the simulation.
        assertTrue(line("/votivedress status", " режим: ").startsWith(" режим: SEATED (принудительно: SEATED)"));
        game.run("/votivedress mode Ann auto");
        // Auto removes the forced mode entirely, leaving null.
        assertNull(game.dress("Ann").sim.forcedMode());

        // The one-tick wait lets a frame draw with Bob hidden before the checks below.
        assertEquals("режим Bob: HIDE (принудительно)", game.run("/votivedress mode Bob hide", ":wait 1").get(1));
        assertTrue(line("/votivedress status Bob", " гейт: ").startsWith(" гейт: FORCED_HIDE"));
        // Hide blocks only Bob: his atlas layer gets no vertices while Ann's still does.
        assertEquals(0, drawn("Bob"));
        assertTrue(drawn("Ann") > 0);
        game.run("/votivedress mode Bob auto", ":wait 1");
        // Back on auto, Bob's dress is drawn again after one tick.
        assertTrue(drawn("Bob") > 0);

        assertEquals(List.of("> /votivedress mode Zed hide", "[error] игрок «Zed» не найден"),
                game.run("/votivedress mode Zed hide"));
    }

    @Test
    @Order(2)
    void recWritesAVdrecWithItsFrameCountAndOnlyOneRunsAtATime() throws Exception {
        // The second command is refused while the first recording runs; each command adds an echo,
        // so the replies sit at indices 1 and 3.
        List<String> out = game.run("/votivedress rec 1", "/votivedress rec 1 Bob");
        assertTrue(out.get(1).startsWith("запись позы Ann 1 с → recordings"), out::toString);
        assertTrue(out.get(3).startsWith("[error] запись позы уже идёт (одна за раз): Ann"), out::toString);
        // One second later the recording closes by itself and the IO thread reports the file.
        Matcher m = awaitSaved(40);
        // Group 1 is the frame count reported in chat.
        int frames = Integer.parseInt(m.group(1));
        assertTrue(frames > 0, m.group());
        // The recording is read as little-endian; the int at offset 8 must equal the frame count
        // from chat.
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(dir.resolve("config/votivedress/recordings").resolve(m.group(2))))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x43524456, file.getInt(0)); // "VDRC"
        assertEquals(frames, file.getInt(8));
    }

    @Test
    @Order(3)
    void recStopSavesAtOnceAndOutOfRangeSecondsAreRefused() throws Exception {
        List<String> out = game.run("/votivedress rec 0", "/votivedress rec 500");
        // The limits 1 and 120 are enforced by the integer argument itself, hence its English
        // messages.
        assertTrue(out.get(1).startsWith("[error] Integer must not be less than 1"), out::toString);
        assertTrue(out.get(3).startsWith("[error] Integer must not be more than 120"), out::toString);
        // A 60-second recording is started so the explicit stop, not the timer, ends it.
        game.run("/votivedress rec 60", ":wait 3");
        assertTrue(game.run("/votivedress rec stop").get(1).startsWith("запись остановлена"));
        // A short wait is enough, since stop saves at once.
        assertTrue(Integer.parseInt(awaitSaved(5).group(1)) > 0);
        // Once stopped, a second stop finds no recording.
        assertEquals("записи позы Ann нет", game.run("/votivedress rec stop Ann").get(1));
    }

    @Test
    @Order(4)
    void debugFlagsPersistAndTakeEffect() throws Exception {
        // Pairs of command word and properties key, used both to switch flags and to check the
        // file.
        String[][] keys = {{"nocull", "debug.noCull"}, {"colliders", "debug.colliders"}, {"pen", "debug.penNodes"},
                {"passes", "debug.logPasses"}, {"verbose", "debug.verbose"}, {"gsitcopy", "debug.gsitCopyDress"}};
        for (String[] k : keys) {
            // Each switch replies with its key and that it was saved.
            assertEquals(k[1] + " = on (сохранено)", game.run("/votivedress debug " + k[0] + " on").get(1));
        }
        game.run(":wait 25"); // passes logs at most once a second
        // Uses Ann's atlasId to pick the layer.
        assertTrue(game.host.buffers().vertices(class_1921.method_23578(game.dress("Ann").atlasId)) > 0); // no-cull layer
        // With nocull on, the layer that drawn counts gets nothing from Ann.
        assertEquals(0, drawn("Ann"));
        // The pass log line appears only because logPasses is on.
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("проходы Ann: "));
        assertTrue(DressLog.isDebugEnabled());
        DressConfig.Debug d = DressConfig.current().debug;
        assertTrue(d.noCull && d.colliders && d.penNodes && d.logPasses && d.verbose && d.gsitCopyDress);

        // Colliders stay on while pen goes off, so lines come from collider boxes alone.
        game.run("/votivedress debug pen off", ":wait 1");
        assertTrue(game.host.buffers().vertices(class_1921.method_23594()) > 0); // collider boxes alone
        game.run("/votivedress debug colliders off", "/votivedress debug pen on", ":wait 1");
        // Only key presence is checked: pen nodes on their own still request the lines buffer.
        assertTrue(game.host.buffers().buffers().containsKey(class_1921.method_23594())); // pen alone asks for lines
        for (String[] k : keys) game.run("/votivedress debug " + k[0] + " off");
        game.run(":wait 1");
        // With every flag off, no lines buffer is requested.
        assertFalse(game.host.buffers().buffers().containsKey(class_1921.method_23594()));
        assertTrue(drawn("Ann") > 0);
        assertFalse(DressLog.isDebugEnabled());
        flushIo();
        List<String> props = Files.readAllLines(props());
        // Each of the six keys is persisted as false.
        for (String[] k : keys) assertTrue(props.contains(k[1] + "=false"), props::toString);
    }

    @Test
    @Order(5)
    void pupilFlipIsSaidAndPersisted() throws Exception {
        // DressConfigStoreTest covers the alternation; here the chat line and the file's value.
        assertEquals("знак зрачков: −1 (сохранено)", game.run("/votivedress pupil flip").get(1));
        flushIo();
        // The file stores the sign as a plain -1.
        assertTrue(Files.readAllLines(props()).contains("pupilSign=-1"));
    }

    private static Path props() {
        return dir.resolve("config/votivedress/votivedress.properties");
    }


    /** The status line of that command starting with the prefix. */
    private static String line(String command, String prefix) throws Exception {
        List<String> out = game.run(command);
        // Fails with the whole output when no line has the prefix.
        return out.stream().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow(() -> new AssertionError(out));
    }

    /** Vertices the last frame drew with the player's dress atlas. */
    private static int drawn(String name) {
        // Counts only the layer made from this player's atlas, so other players' draws don't add
        // to it.
        return game.host.buffers().vertices(class_1921.method_23576(game.dress(name).atlasId));
    }

    /** Ticks until the chat line of Ann's saved recording; groups: frame count, file name. */
    private static Matcher awaitSaved(int maxTicks) throws Exception {
        // Group 2 is the file name; the "." between recordings and it matches any path separator.
        Pattern p = Pattern.compile("запись позы Ann: записано (\\d+) кадров, .* → recordings.(\\S+\\.vdrec)");
        // Runs maxTicks + 1 one-tick waits, scanning each batch of new lines.
        for (int i = 0; i <= maxTicks; i++) {
            for (String l : game.run(":wait 1")) {
                Matcher m = p.matcher(l);
                if (m.find()) return m;
            }
        }
        // Raised only when no batch held the saved line.
        throw new AssertionError("no saved recording in " + maxTicks + " ticks");
    }
}
