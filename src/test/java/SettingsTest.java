/*
 * Walks from the main menu into Settings by keys, turns the music off, goes back, starts a game
 * and checks that no music player exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 9: Settings turns the music off, its second entry goes back, and a new game stays silent. */
public class SettingsTest {

    @Test
    public void musicTurnedOffInSettingsStartsNoPlayerInANewGame() throws Exception {
        final GameDriver game = GameDriver.start();
        game.key(Canvas.KEY_NUM8);
        game.key(Canvas.KEY_NUM5);
        assertEquals(GameDriver.STATE_SETTINGS, game.integer("gameState"));
        // The cursor starts on the music entry, so 5 toggles it.
        game.key(Canvas.KEY_NUM5);
        Image settings = game.frame();
        // the music entry now shows its "off" picture, 116 in place of 115
        assertEquals(game.colourOf(116), game.pixel(settings, 85, 55));
        assertFalse(game.flag("musicEnabled"));

        game.key(Canvas.KEY_NUM8);
        // 8 moves to the second entry, which leads back to the main menu.
        game.key(Canvas.KEY_NUM5);
        assertEquals(GameDriver.STATE_MAIN_MENU, game.integer("gameState"));
        game.key(Canvas.KEY_NUM2);
        game.newGame();
        game.skipIntro();
        // The music check waits until shootingMusicPending is false, so it runs only after the
        // game has handled its pending music start; the wait is bounded by 5000.
        GameDriver.waitUntil(5000, () -> !game.flag("shootingMusicPending"));
        assertNull(game.get("music"));
    }
}
