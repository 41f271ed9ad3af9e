/*
 * Up from Start wraps the cursor to 3, Exit, and the frame shows the cursor's colour, image 17, on
 * Exit's row at 49 + 3 × 15 + 2 = 96. Down wraps back to 0, and two more downs reach 2, Scores. 5
 * then enters STATE_SCORES.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2: up and down move the cursor round Start, Settings, Scores and Exit; 5 picks one. */
public class MainMenuTest {

    @Test
    public void cursorWrapsRoundTheFourEntriesAndFivePicksOne() throws Exception {
        GameDriver game = GameDriver.start();
        game.key(Canvas.KEY_NUM2);
        assertEquals(3, game.integer("menuCursor"));
        assertEquals(game.colourOf(17), game.pixel(game.frame(), 32, 49 + 3 * 15 + 2));
        game.key(Canvas.KEY_NUM8);
        assertEquals(0, game.integer("menuCursor"));
        game.key(Canvas.KEY_NUM8);
        game.key(Canvas.KEY_NUM8);
        game.key(Canvas.KEY_NUM5);
        assertEquals(GameDriver.STATE_SCORES, game.integer("gameState"));
    }
}
