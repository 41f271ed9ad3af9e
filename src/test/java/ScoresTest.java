/*
 * Drives the running game by keys into the Scores screen, checks that scrollOffset stops at both
 * ends, then returns with 5.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 10: the Scores screen scrolls its picture from 0 to -90 in steps of 20; 5 goes back. */
public class ScoresTest {

    @Test
    public void scrollsBetweenZeroAndMinusNinetyAndFiveGoesBack() throws Exception {
        GameDriver game = GameDriver.start();
        // Two presses of 8 move the menu cursor to the third entry, and 5 opens it.
        game.key(Canvas.KEY_NUM8);
        game.key(Canvas.KEY_NUM8);
        game.key(Canvas.KEY_NUM5);
        assertEquals(GameDriver.STATE_SCORES, game.integer("gameState"));
        game.key(Canvas.KEY_NUM2);
        // Pressing 2 at the top leaves the offset at 0.
        assertEquals(0, game.integer("scrollOffset"));
        for (int i = 0; i < 5; i++) {
            game.key(Canvas.KEY_NUM8);
        }
        // Five steps of 20 would reach -100, but the offset stops at -90.
        assertEquals(-90, game.integer("scrollOffset"));
        // the 210 px picture now ends at y 120, the bottom of the playfield
        assertEquals(game.colourOf(15), game.pixel(game.frame(), 5, 119));
        game.key(Canvas.KEY_NUM2);
        assertEquals(-70, game.integer("scrollOffset"));
        game.key(Canvas.KEY_NUM5);
        assertEquals(GameDriver.STATE_MAIN_MENU, game.integer("gameState"));
    }
}
