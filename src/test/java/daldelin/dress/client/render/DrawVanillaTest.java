/*
 * Runs one host with Alice dressed and checks, in order: vanilla drawing and widened culling, slot
 * priority for a starved second player, pool stepping until three faults block physics, eye
 * painting and its partial upload, the render window stack and the feature's exit reasons, and the
 * gate's reasons up to quarantine and hooks disabled for the session. Tests change shared state,
 * config, dress fields or window entries, and most restore it; the last one leaves the hooks off.
 * Helpers read status, sum drawn vertices, parse the step count and read the body texture back
 * from GL.
 */
package daldelin.dress.client.render;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.CountingVertexConsumers;
import net.minecraft.class_1007;
import net.minecraft.class_1011;
import net.minecraft.class_238;
import net.minecraft.class_742;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import daldelin.dress.client.Guard;
import daldelin.dress.client.config.DressConfigStore;
import daldelin.dress.client.runtime.FrameClock;
import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.mesh.PassKind;
import example.ExampleHost;
import example.TestGame;

/** Jobs 5, 6, 7 on the vanilla vertex path, then the window's and the gate's rules, on one host. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DrawVanillaTest {
    @TempDir static Path dir;
    static TestGame game;
    /**
     * Bob's skin has its own preset so he can join dressed in the slot test.
     */
    static Path skin, bobSkin;
    static class_742 alice;
    static PlayerDress dress;

    @BeforeAll
    static void start() throws Exception {
        game = new TestGame(dir);
        skin = game.skin("alice", 1, 256);
        game.preset("alice", skin);
        bobSkin = game.skin("bob", 2, 256);
        game.preset("bob", bobSkin);
        game.start("--player", "Alice=" + skin);
        game.host.ticks(25);
        alice = game.host.player("Alice");
        dress = game.dress("Alice");
    }

    @AfterAll
    static void stop() {
        game.host.stop(); // lets the IO thread finish its config writes before the temp dir goes
    }

    static String status() throws Exception {
        return String.join("\n", game.run("/votivedress status Alice"));
    }

    static int drawn() {
        // Sums vertices over every buffer, not one layer.
        return game.host.buffers().buffers().values().stream().mapToInt(b -> b.vertices).sum();
    }

    static long steps() throws Exception {
        // Takes the number after "· шагов" in Alice's status as the step count.
        Matcher m = Pattern.compile("· шагов (\\d+)").matcher(status());
        assertTrue(m.find());
        return Long.parseLong(m.group(1));
    }

    @Test @Order(1)
    void readyDressIsDrawnOnTheVanillaPath() throws Exception {
        String s = status();
        assertTrue(s.contains("гейт: DRESS · выход фичи: —") && s.contains("вершины: VANILLA"), s);
        // Vanilla output also comes in whole quads of four vertices.
        assertTrue(drawn() > 0 && drawn() % 4 == 0);
        assertEquals(dress.bodyId, game.host.bodyTexture("Alice"));
        class_238 box = alice.method_5830(), wide = DressCulling.expand(alice, box);
        // The expanded box is wider on x than the entity's own box.
        assertTrue(wide.field_1320 - wide.field_1323 > box.field_1320 - box.field_1323);
    }

    @Test @Order(2)
    void aDressLeftOutOfTheSlotsGainsPriorityUntilItSteps() throws Exception {
        // One simulation slot, so Bob competes with Alice for it.
        DressConfigStore.set("maxSimulated", 1);
        game.run(":join Bob=" + bobSkin);
        game.until(() -> game.dress("Bob") != null && game.dress("Bob").sim != null, 40);
        // One slot, and Alice (self) outranks Bob until Bob has starved long enough.
        game.until(() -> game.dress("Bob").sim.diag().advances() > 0, 40);
        // Bob leaves and the slots go back to 3 for the later tests.
        game.run(":leave Bob");
        DressConfigStore.set("maxSimulated", 3);
    }

    @Test @Order(3)
    void physicsStepsOnThePoolUntilThreeFaultsBlockIt() throws Exception {
        // The first count before waiting for new steps.
        long before = steps();
        // L0 needs a step within 2 frames; a loaded machine may only reach L1 (fresh snapshot).
        for (int i = 0; i < 30 && (steps() == before || !status().contains("уровень L0")); i++) game.host.ticks(1);
        // At least one step ran during the wait.
        assertTrue(steps() > before);
        // Either L0 or L1 is accepted, since the wait above can end on time without reaching L0.
        assertTrue(status().matches("(?s).*уровень L[01].*"));
        // SimJob marks a failed step this way; the scheduler counts it on the next frame end.
        for (int i = 0; i < 2; i++) {
            dress.faultPending = true;
            // Each fault is counted at the end of the following frame.
            game.host.ticks(1);
        }
        // Two faults don't block physics.
        assertFalse(status().contains("физика выключена"));
        // The third fault blocks it.
        dress.faultPending = true;
        game.host.ticks(1);
        // Waits up to 20 ticks for a running job to finish so the step count holds still.
        for (int i = 0; i < 20 && dress.jobRunning.get(); i++) game.host.ticks(1);
        String s = status();
        assertTrue(s.contains("физика выключена ещё") && !s.contains("уровень L0"), s);
        long blocked = steps();
        game.host.ticks(4);
        // Four ticks later the count is unchanged, so no steps run while blocked.
        assertEquals(blocked, steps());
    }

    @Test @Order(4)
    void eyesFollowTheHeadAndPupilFlipAndOffPaintsTheOpenKey() throws Exception {
        // Row 50 is compared to the skin file in the next assertion.
        BufferedImage png = ImageIO.read(skin.toFile());
        class_1011 gl = bodyInGl();
        // The pupil moved off centre: the iris row in the GL texture is no longer the skin's.
        assertFalse(sameAsSkin(gl, png, 50));
        // The pupil offset is eyeKey % 1000 − 500 and follows the head's sign: with eyeKey 1520 it
        // is 520 − 500 = 20, positive, as a positive headPsi demands.
        assertEquals(Math.signum(dress.currentFrames.headPsi), Math.signum(dress.eyeKey % 1000 - 500));
        game.run("/votivedress pupil flip");
        game.host.ticks(2);
        // After a flip and two ticks the offset takes the opposite sign.
        assertEquals(-Math.signum(dress.currentFrames.headPsi), Math.signum(dress.eyeKey % 1000 - 500));
        // Flips back so the sign is 1 again.
        game.run("/votivedress pupil flip");

        int corner = dress.bodyImage.get(0, 0);
        // Inverts one corner pixel in the CPU image only; it reaches GL only if the whole image is
        // uploaded.
        dress.bodyImage.set(0, 0, ~corner);
        DressConfigStore.set("eyes", false);
        game.host.ticks(2);
        gl = bodyInGl();
        // With eyes off, rows 47, 48 and 50 match the skin again.
        for (int y : new int[] {47, 48, 50}) assertTrue(sameAsSkin(gl, png, y), "row " + y);
        assertEquals(abgr(corner), gl.method_4315(0, 0), "only the eyes' rectangle is uploaded");
        // Restores the pixel and turns eyes back on for the later tests.
        dress.bodyImage.set(0, 0, corner);
        DressConfigStore.set("eyes", true);
    }

    @Test @Order(5)
    void windowNestsPairsExitsAndTheFeatureDrawsOnlyItsOwnBody() {
        var m = new net.minecraft.class_4587();
        // Two nested entries for the same player; the inner one sets arm.
        RenderWindow.enter(alice, m, false);
        RenderWindow.enter(alice, m, true);
        assertTrue(RenderWindow.top().arm);
        RenderWindow.exit(alice);
        // Exiting the inner entry shows the outer one, whose arm is false.
        assertFalse(RenderWindow.top().arm);
        RenderWindow.exit(null); // mismatched: still pops, so later pairs are not shifted
        assertNull(RenderWindow.top());
        // Enters STACK_SIZE + 1 times; after overflowing, top reports null.
        for (int i = 0; i <= RenderWindow.STACK_SIZE; i++) RenderWindow.enter(alice, m, false);
        assertNull(RenderWindow.top());
        // One exit is enough for top to return an entry again.
        RenderWindow.exit(alice);
        assertNotNull(RenderWindow.top());
        // The remaining STACK_SIZE exits empty the stack.
        for (int i = 0; i < RenderWindow.STACK_SIZE; i++) RenderWindow.exit(alice);
        assertNull(RenderWindow.top());

        // Finds the DressFeatureRenderer among Alice's renderer features.
        var feature = ((class_1007) game.host.client().method_1561().method_3953(alice)).field_4738.stream()
                .filter(f -> f instanceof DressFeatureRenderer).findFirst().get();
        CountingVertexConsumers out = new CountingVertexConsumers();
        // Called outside any window, so it exits with X_NO_WINDOW.
        feature.method_4199(m, out, 0xF000F0, alice, 0, 0, 0, 0, 0, 0);
        assertEquals(DressGate.X_NO_WINDOW, dress.lastExitReason);
        RenderWindow.enter(alice, m, false);
        // The recorded body texture is STEVE, not the dress's, so the call below exits as foreign.
        RenderWindow.recordBodyTexture(alice, ExampleHost.STEVE);
        feature.method_4199(m, out, 0xF000F0, alice, 0, 0, 0, 0, 0, 0);
        RenderWindow.exit(alice);
        assertEquals(DressGate.X_FOREIGN_TEXTURE, dress.lastExitReason);
        // Neither call wrote anything.
        assertTrue(out.buffers().isEmpty());
    }

    @Test @Order(6)
    void gateKeepsTheDressOffAndRepeatedErrorsQuarantineIt() throws Exception {
        // Forced hide shows in the gate after one tick and draws nothing.
        game.run("/votivedress mode Alice hide");
        game.host.ticks(1);
        assertTrue(status().contains("гейт: FORCED_HIDE"));
        assertEquals(0, drawn());
        game.run("/votivedress mode Alice auto");
        // Invisibility is checked by status at once, without a tick.
        alice.invisible = true;
        assertTrue(status().contains("гейт: INVISIBLE"));
        alice.invisible = false;
        // A render distance of 1 puts Alice out of range.
        DressConfigStore.set("renderDistance", 1.0);
        game.host.ticks(1);
        assertTrue(status().contains("гейт: DISTANCE"));
        DressConfigStore.set("renderDistance", 64.0);
        game.host.ticks(1);
        // Back at 64 the dress is drawn again.
        assertTrue(drawn() > 0);

        // Three emission errors within 120 frames quarantine this dress; they are no mixin-delegate faults.
        Exception boom = new IllegalStateException("test");
        // Two errors in the same frame still leave the gate at R_DRESS.
        for (int i = 0; i < 2; i++) DressFeatureRenderer.onEmitError(dress, boom, FrameClock.frame());
        assertEquals(DressGate.R_DRESS, DressGate.reason(alice, dress, PassKind.MAIN));
        DressFeatureRenderer.onEmitError(dress, boom, FrameClock.frame());
        // The third error quarantines this dress.
        assertEquals(DressGate.R_QUARANTINE, DressGate.reason(alice, dress, PassKind.MAIN));
        // Three faults of any mixin delegates turn every hook off for the session.
        Guard.fault("culling", null, boom);
        // Two faults leave the hooks on.
        Guard.fault("substitute", null, boom);
        assertFalse(Guard.hooksDisabled);
        // The third fault disables every hook, and status names it.
        Guard.fault("record-body-texture", null, boom);
        class_238 box = alice.method_5830();
        // With hooks disabled, expand returns the given box unchanged.
        assertSame(box, DressCulling.expand(alice, box));
        game.host.ticks(1);
        String s = status();
        assertTrue(s.contains("гейт: DISABLED") && s.contains("хуки выключены (record-body-texture)"), s);
        // Disabled hooks leave nothing drawn.
        assertEquals(0, drawn());
    }

    /** The body texture's level 0 as the GL store holds it. */
    static class_1011 bodyInGl() {
        // A 256×256 image; the texture is bound, then level 0 is read into it.
        class_1011 img = new class_1011(class_1011.class_1012.field_4997, 256, 256, false);
        dress.bodyTexture.method_23207();
        img.method_4327(0, false);
        return img;
    }

    /** Both eyes' span of row y (x 36..43 and 52..59) as in the skin. */
    static boolean sameAsSkin(class_1011 gl, BufferedImage png, int y) {
        // Checks x from 36 to 59 but skips 44 to 51, the gap between the eyes.
        for (int x = 36; x < 60; x++)
            if ((x < 44 || x >= 52) && gl.method_4315(x, y) != abgr(png.getRGB(x, y))) return false;
        return true;
    }

    static int abgr(int argb) {
        // Swaps the red and blue bytes while keeping alpha and green: 0xFF112233 becomes
        // 0xFF332211.
        return (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }
}
