/*
 * Follows the music through a game, using track, which reads the player's MIDI track name, and
 * musicState. The opening track plays on the intro, and the shooting track starts after it,
 * looped. Pause and Resume stop and start the player. Last, the boss is set up on the event thread
 * with one health left and a bullet on it, and the boss track must start.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Job 12: a new game plays the opening track, the first bullet starts the shooting track looped,
 * the warp after the boss plays the boss track, and pausing stops the music.
 */
public class MusicTest {

    @Test
    public void eachTrackStartsWhereTheGameCallsForItAndPauseStopsIt() throws Exception {
        final GameDriver game = GameDriver.start();
        game.newGame();
        assertEquals("open_bgm", game.track());
        assertEquals(Player.STARTED, game.musicState());

        game.skipIntro();
        GameDriver.waitUntil(5000, () -> "shooting2".equals(game.track()));
        assertEquals(Player.STARTED, game.musicState());
        // iLoopCount is read from the player object itself; −1 means the track loops without end.
        assertEquals(-1, ((Number) GameDriver.get(game.get("music"), "iLoopCount")).intValue());

        game.command(GameDriver.COMMAND_PAUSE);
        // Pausing takes the player back to PREFETCHED, not CLOSED, so Resume can start it again.
        GameDriver.waitUntil(5000, () -> game.musicState() == Player.PREFETCHED);
        game.command(GameDriver.COMMAND_RESUME);
        GameDriver.waitUntil(5000, () -> game.musicState() == Player.STARTED);

        // the boss flies in with one health left and the next bullet brings it down
        game.onGameThread(() -> {
            game.call("startBossFlight", 0);
            game.set("bossX", 40);
            game.set("bossHealth", 1);
            // bossX of 40 and a bullet at (50, 42) put the bullet inside the boss's hit box for
            // the next frame.
            game.bulletAt(50, 42);
        });
        GameDriver.waitUntil(10000, () -> "bossdie".equals(game.track()));
        assertEquals(Player.STARTED, game.musicState());
    }
}
