/*
 * Starts a host with the entity_model_features mod and a resource pack that holds a player.jem,
 * and checks that a READY dress is gated off and draws nothing. Then it reruns EmfGuard's reload
 * listener over a lookup that finds no files and checks that the dress is drawn again. The second
 * test depends on the first test's host state.
 */
package daldelin.dress.client.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import daldelin.dress.client.runtime.DressState;
import example.TestGame;

/** Job 20, EMF half: Entity Model Features loaded and a resource pack replacing the player model. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EmfGuardTest {
    @TempDir static Path dir;
    static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new TestGame(dir);
        Path ann = game.skin("ann", 1, 256);
        game.preset("ann", ann);
        // The cem path inside the pack where the guard looks for a player model.
        Path jem = dir.resolve("pack/assets/minecraft/optifine/cem/player.jem");
        Files.createDirectories(jem.getParent());
        Files.writeString(jem, "{\"models\": []}");
        game.start("--player", "Ann=" + ann, "--mod", "entity_model_features", "--resource-pack", dir.resolve("pack").toString());
        // Ticks at most 40 times until Ann is READY; running out is not an error here, since the
        // first test asserts READY itself.
        for (int i = 0; i < 40 && !(game.dress("Ann") != null && game.dress("Ann").state == DressState.READY); i++) game.host.ticks(1);
        // One more tick so a frame is drawn with the gate applied.
        game.run(":wait 1");
    }

    @AfterAll
    static void stop() {
        game.host.stop();
    }

    @Test
    @Order(1)
    void aPackWithPlayerJemTurnsTheReadyDressOff() throws Exception {
        // The dress itself stays READY; only the gate keeps it off.
        assertEquals(DressState.READY, game.dress("Ann").state);
        List<String> status = game.run("/votivedress status");
        assertTrue(status.stream().anyMatch(l -> l.startsWith(" гейт: EMF — ресурспак заменил модель игрока")), status::toString);
        assertTrue(status.stream().anyMatch(l -> l.endsWith("EMF: модель игрока заменена ресурспаком")), status::toString);
        // Ann's atlas layer receives no vertices.
        assertEquals(0, drawn());
    }

    @Test
    @Order(2)
    void aReloadWithoutThePackBringsTheDressBack() throws Exception {
        // F3+T after the pack was taken out: the guard's listener reruns over a manager without the file.
        for (IdentifiableResourceReloadListener l : ResourceManagerHelper.get(class_3264.field_14188).getReloadListeners()) {
            // The lookup returns empty for every id, so the guard sees no player.jem.
            if (l instanceof EmfGuard g) g.method_14491(id -> Optional.empty());
        }
        List<String> status = game.run(":wait 1", "/votivedress status");
        // The gate is back to DRESS after one tick.
        assertTrue(status.stream().anyMatch(l -> l.startsWith(" гейт: DRESS ")), status::toString);
        assertTrue(drawn() > 0);
    }

    private static int drawn() {
        // Same atlas layer as in the first test, so the two counts compare directly.
        class_2960 atlas = game.dress("Ann").atlasId;
        return game.host.buffers().vertices(class_1921.method_23576(atlas));
    }
}
