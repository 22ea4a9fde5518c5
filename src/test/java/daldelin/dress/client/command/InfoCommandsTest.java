/*
 * Checks the read-only commands status and hash, plus Tab completion, on one host with three
 * players: Alice with a matching preset, Bob with a 64×64 skin, and Carl started without a skin
 * path. Setup waits only for Alice to be READY; the hash test itself waits for Bob's hash after
 * requesting it. The ordered tests read state and change no config.
 */
package daldelin.dress.client.command;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import daldelin.dress.client.runtime.DressState;
import example.TestGame;

/** Jobs 10, 11 and 19: status, hash and Tab. Alice wears her preset, Bob's 64×64 skin has none, Carl has the default skin. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InfoCommandsTest {
    @TempDir static Path dir;
    static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new TestGame(dir);
        Path alice = game.skin("alice", 1, 256);
        game.preset("alice", alice);
        game.preset("zed", game.skin("zed", 2, 256));
        // Carl is given with no "=path", which is how the host gets a player on the default skin.
        game.start("--player", "Alice=" + alice, "--player", "Bob=" + game.skin("bob", 3, 64), "--player", "Carl");
        // Only Alice is awaited; Bob stays without a hash until the hash command asks for one.
        game.until(() -> game.dress("Alice") != null && game.dress("Alice").state == DressState.READY, 60);
    }

    @AfterAll
    static void stop() {
        game.host.stop();
    }


    @Test
    @Order(1)
    void statusShowsThePanelAndRejectsAnUnknownNick() throws Exception {
        String panel = String.join("\n", game.run("/votivedress status"));
        // Each fragment is looked up in the joined panel, and a missing one names itself in the
        // failure.
        for (String part : List.of("[DaldelinDress] Alice (", "READY, пресет alice", "скин: ", "256×256 wide",
                "совпадение FULL", "гейт: DRESS", "полосы: физика", "режим: ", "снимок: ", "уровень L", "шаг: ",
                "пул: ", "мосты: ", "вершины: ", "запись позы: нет", "хуки: "))
            assertTrue(panel.contains(part), part + " missing in\n" + panel);
        // An unknown nick gives the echo plus one error line.
        assertEquals(List.of("> /votivedress status Nobody", "[error] игрок «Nobody» не найден"),
                game.run("/votivedress status Nobody"));
    }

    @Test
    @Order(2)
    void hashShowsSizesHashesAndMatchedPresets() throws Exception {
        List<String> out = game.run("/votivedress hash");
        assertTrue(out.get(1).startsWith("[DaldelinDress] hash Alice: 256×256 wide"), out.get(1));
        // Sixty-four lowercase hex digits followed by ✓ and the preset that matched.
        assertTrue(out.get(2).matches(" полный:  [0-9a-f]{64} ✓ alice"), out.get(2));
        assertTrue(out.get(3).matches(" регионы: [0-9a-f]{64} ✓ alice"), out.get(3));
    }

    @Test
    @Order(3)
    void hashRequestsADecodeFirstAndSkipsTheDefaultSkin() throws Exception {
        // Bob's 64×64 skin was prefiltered by size, so no hash yet: the request decodes it without filters.
        assertTrue(game.run("/votivedress hash Bob").get(1).startsWith("хэш ещё не посчитан: состояние UNBOUND"));
        // Waits for the decode started by the previous command to fill in the full hash.
        game.until(() -> game.dress("Bob").track.info.fullHex != null, 60);
        // The lowercase name resolves to Bob as well.
        List<String> out = game.run("/votivedress hash bob");
        assertTrue(out.get(1).startsWith("[DaldelinDress] hash Bob: 64×64 wide"), out.get(1));
        // Both hash lines end in ✗ because no loaded preset matches Bob's skin.
        assertTrue(out.get(2).endsWith(" ✗") && out.get(3).endsWith(" ✗"), String.join("\n", out));
        // Carl's default skin is reported as not hashed instead of waiting on a decode.
        assertEquals("hash Carl: дефолтный скин — хэш не считается", game.run("/votivedress hash Carl").get(1));
    }

    @Test
    @Order(4)
    void tabSuggestsPlayersPresetsAndOff() throws Exception {
        // Each completion gives an echo and a [tab] line: an empty argument lists every player,
        // "b" narrows to Bob, the argument after a player lists presets, and selfskin offers only
        // off.
        assertEquals(List.of("> :tab /votivedress status ", "[tab] Alice Bob Carl",
                        "> :tab /votivedress mode b", "[tab] Bob",
                        "> :tab /votivedress bind Bob ", "[tab] alice zed",
                        "> :tab /votivedress selfskin ", "[tab] off"),
                game.run(":tab /votivedress status ", ":tab /votivedress mode b", ":tab /votivedress bind Bob ",
                        ":tab /votivedress selfskin "));
    }
}
