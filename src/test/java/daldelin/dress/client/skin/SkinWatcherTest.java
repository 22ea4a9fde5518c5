/*
 * Runs the skin watcher end to end through one scripted test host that all tests share: four
 * players start with a preset-matching skin, an unmatched skin or no skin file, and each test
 * ticks the host and checks the dress states and builds that result. The static game and its
 * dresses carry state from one test to the next, so later tests depend on dresses that earlier
 * ones made ready, such as Al's build.
 */
package daldelin.dress.client.skin;

import static example.TestGame.flushIo;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_2960;
import net.minecraft.class_742;
import net.minecraft.class_8685;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import daldelin.dress.client.runtime.DressState;
import daldelin.dress.client.runtime.PlayerDress;
import daldelin.dress.skin.SettleTracker;
import example.TestGame;

/**
 * The order is required because tests reuse the dresses and bindings that earlier tests leave
 * behind.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SkinWatcherTest {

    @TempDir static Path dir;
    static TestGame game;
    static Path a, b;

    @BeforeAll
    static void start() throws Exception {
        game = new TestGame(dir);
        // Seeds 1, 2 and 3 give three different 256-pixel skins, and only a and b get baked
        // presets, so skin u matches none.
        a = game.skin("a", 1, 256);
        b = game.skin("b", 2, 256);
        Path none = game.skin("u", 3, 256);
        game.preset("pa", a);
        game.preset("pb", b);
        // Me and Al share skin a, Bob carries the unmatched skin, and Steve gets no skin file at
        // all.
        game.start("--player", "Me=" + a, "--player", "Bob=" + none, "--player", "Steve", "--player", "Al=" + a);
    }

    /** Ticks one at a time until the player's dress is in that state, at most max ticks. */
    static PlayerDress until(String name, DressState s, int max) {
        // A missing dress counts as not yet in the state, so the loop keeps ticking until the
        // player's dress appears.
        for (int i = 0; i < max && (game.dress(name) == null || game.dress(name).state != s); i++) game.host.ticks(1);
        PlayerDress d = game.dress(name);
        // Comparing against null when there is no dress makes the failure name the player instead
        // of throwing a NullPointerException.
        assertEquals(s, d == null ? null : d.state, name);
        return d;
    }


    @Test
    @Order(1)
    void skinsBecomeDresses() {
        PlayerDress me = until("Me", DressState.READY, 60);
        assertEquals("pa", me.preset.name);
        assertNotNull(me.mesh);
        assertSame(me.mesh, me.emitter.mesh());
        assertNotNull(me.eyes);
        assertNotNull(me.bodyTexture);
        assertEquals('B', me.track.source);
        assertFalse(me.forcedBinding);
        // Bob's skin has no baked preset, so his dress stops unbound with this reason.
        assertEquals("NO_MATCH", until("Bob", DressState.UNBOUND, 20).track.info.reason);
        PlayerDress steve = game.dress("Steve");
        assertEquals(DressState.NONE, steve.state);
        assertNull(steve.track.info);
        until("Al", DressState.READY, 20);
    }

    @Test
    @Order(2)
    void oneDecodeAfterSettlingAndAStaleResultIsDropped() throws Exception {
        game.run(":join Cy=" + a);
        // After exactly SETTLE_TICKS ticks the skin is still settling, and the next tick starts
        // the decode.
        game.host.ticks(SettleTracker.SETTLE_TICKS);
        PlayerDress cy = game.dress("Cy");
        assertEquals(DressState.SETTLING, cy.state);
        game.host.ticks(1);
        assertEquals(DressState.DECODING, cy.state);
        // The result now waits in the client's task queue; a hash request makes it stale.
        flushIo();
        SkinWatcher.requestHash("cy");
        game.host.ticks(1);
        assertNull(cy.mesh);
        assertEquals(DressState.DECODING, cy.state);
        assertEquals("pa", until("Cy", DressState.READY, 20).preset.name);
    }

    @Test
    @Order(3)
    void anEffectKeepsTheBuildAndComesBackWithoutADecode() {
        PlayerDress al = game.dress("Al");
        Object mesh = al.mesh;
        class_742 p = game.host.player("Al");
        class_8685 own = p.method_52814();
        // Swaps in a hidden-visibility texture and passes one component of the player's own
        // textures through unchanged.
        p.setSkinTextures(new class_8685(class_2960.method_60655("skin_changer", "visibility/hidden"),
                null, null, null, own.comp_1629(), false));
        game.host.ticks(1);
        assertEquals(DressState.EFFECT, al.state);
        // The mesh is the same object, so the effect state keeps the build instead of freeing it.
        assertSame(mesh, al.mesh);
        p.setSkinTextures(own);
        game.host.ticks(1);
        assertEquals(DressState.READY, al.state);
        // Going back to the player's own textures restores READY with that same mesh, so no new
        // decode ran.
        assertSame(mesh, al.mesh);
    }

    @Test
    @Order(4)
    void selfSkinFileIsSourceCAndAFailedReadIsHeldThenRetried() throws Exception {
        Path self = Files.copy(b, dir.resolve("self.png"));
        Path away = dir.resolve("self.away");
        game.run("/votivedress selfskin " + self);
        flushIo(); // the command checked the file; the watcher switches at the next tick
        // Moving the file away after the command's check makes the watcher's read fail.
        Files.move(self, away);
        PlayerDress me = until("Me", DressState.ERROR, 30);
        Files.move(away, self);
        // Five ticks after the file is back, the error is still held and no retry has run.
        game.host.ticks(5);
        assertEquals(DressState.ERROR, me.state);
        // Stands for the 10 s hold running out.
        me.track.retryTick -= SkinWatcher.ERROR_RETRY_TICKS;
        until("Me", DressState.READY, 20);
        assertEquals("pb", me.preset.name);
        // Source 'C' marks the self-skin file, where Me showed 'B' in the first test.
        assertEquals('C', me.track.source);
    }

    @Test
    @Order(5)
    void aWorldChangeFreesEveryBuildAndKeepsBindings() throws Exception {
        game.run("/votivedress bind Al pb");
        PlayerDress old = until("Al", DressState.READY, 30);
        assertTrue(old.forcedBinding);
        // The body id is kept so the freed texture can be looked up after the disconnect.
        class_2960 body = old.bodyId;
        game.run(":disconnect");
        assertEquals(DressState.NONE, old.state);
        assertNull(old.preset);
        assertNull(old.mesh);
        assertNull(old.emitter);
        assertNull(old.sim);
        assertNull(old.bodyTexture);
        assertNull(old.atlasId);
        assertFalse(old.forcedBinding);
        // The texture manager returns the null default, which shows the body texture was
        // unregistered.
        assertNull(game.host.client().method_1531().method_34590(body, null));
        SkinWatcher.releaseDress(old); // a second release is harmless
        game.run(":connect");
        PlayerDress al = until("Al", DressState.READY, 40);
        // Reconnecting builds a new dress object, but the forced binding to pb survives the world
        // change.
        assertNotSame(old, al);
        assertEquals("pb", al.preset.name);
        assertTrue(al.forcedBinding);
    }
}
