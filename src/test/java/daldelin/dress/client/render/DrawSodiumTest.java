/*
 * One test starts its own host with Sodium loaded and Alice dressed, waits 25 ticks, and checks
 * that status reports the Sodium vertex path, that every counted vertex arrived through push in
 * whole quads, and that Alice's body texture is the dress's. game is assigned inside the test, so
 * the AfterAll stop depends on that test having run.
 */
package daldelin.dress.client.render;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import net.minecraft.CountingVertexConsumers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.TestGame;

/** Job 5 on the Sodium vertex path: its own host, since Sodium is loaded from the start. */
class DrawSodiumTest {
    @TempDir static Path dir;
    static TestGame game;

    @AfterAll
    static void stop() {
        game.host.stop();
    }

    @Test
    void readyDressIsDrawnThroughSodiumsVertexWriter() throws Exception {
        game = new TestGame(dir);
        Path skin = game.skin("alice", 1, 256);
        game.preset("alice", skin);
        game.start("--mod", "sodium", "--player", "Alice=" + skin);
        // Twenty-five ticks for Alice's dress to reach READY and draw.
        game.host.ticks(25);
        String s = String.join("\n", game.run("/votivedress status Alice"));
        assertTrue(s.contains("гейт: DRESS · выход фичи: —") && s.contains("вершины: SODIUM"), s);
        int pushed = 0, vertices = 0;
        // Sums over every buffer the last frame used.
        for (CountingVertexConsumers.Buffer b : game.host.buffers().buffers().values()) {
            pushed += b.pushed;
            vertices += b.vertices;
        }
        // Every vertex came in through VertexBufferWriter.push, in whole quads.
        assertTrue(pushed > 0 && pushed % 4 == 0);
        // Equal totals mean no vertex came in any way other than push.
        assertEquals(pushed, vertices);
        // The host drew Alice's body with the dress's own body texture.
        assertEquals(game.dress("Alice").bodyId, game.host.bodyTexture("Alice"));
    }
}
