/*
 * Starts the MIDlet and checks the loaded image table, the stored high score and the first menu
 * frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: the MIDlet starts, loads every image behind the loading pictures and shows the menu. */
public class StartTest {

    @Test
    public void startLoadsEveryImageAndShowsTheMenuWithHighScoreZero() throws Exception {
        GameDriver game = GameDriver.start();
        Image[] images = (Image[]) game.get("images");
        // Indices 0 to 122 must all be filled.
        for (int i = 0; i < 123; i++) {
            assertNotNull("image " + i, images[i]);
        }
        assertEquals(0, game.integer("highScore"));
        Image menu = game.frame();
        assertEquals(GameDriver.STATE_MAIN_MENU, game.integer("gameState"));
        // The high score drawn on the menu must read 0 as well.
        assertEquals(0, game.number(menu, 37, 17, 6));
        // the four entries and the cursor beside Start
        assertEquals(game.colourOf(109), game.pixel(menu, 60, 50));
        assertEquals(game.colourOf(112), game.pixel(menu, 60, 95));
        assertEquals(game.colourOf(17), game.pixel(menu, 32, 51));
    }
}
