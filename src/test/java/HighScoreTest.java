/*
 * Ends a game with a score of 70000 and reads record 1 of the TIME_PILOT store straight back, then
 * checks the saved value. The test then goes back to the menu and picks Exit. After restart, the
 * same in-memory store gives the new canvas its highScore, and the menu draws it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 7: a beaten high score is stored, shown in the menu, and read back after a new start. */
public class HighScoreTest {

    @Test
    public void highScoreAbove65535IsStoredAndReadBackAfterANewStart() throws Exception {
        final GameDriver game = GameDriver.start();
        game.newGame();
        // the last life is lost with 70000 points; no extra life is due below 110000
        game.onGameThread(() -> {
            game.set("score", 70000);
            // With the next bonus at 110000, no life is granted at 70000, so lives goes from 0 to
            // −1.
            game.set("nextBonusScore", 110000);
            game.set("lives", 0);
            game.set("deathState", 1);
        });
        GameDriver.waitUntil(10000, () -> game.integer("gameState") == GameDriver.STATE_GAMEOVER
                && game.integer("lives") == -1 && game.integer("highScore") == 70000);

        RecordStore store = RecordStore.openRecordStore("TIME_PILOT", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        int stored = 0;
        // The bytes are folded from last to first, so byte 0 is the least significant. 70000 is
        // 0x011170, so it needs bytes 0x70, 0x11 and 0x01; two bytes could hold no more than
        // 65535.
        for (int i = record.length - 1; i >= 0; i--) {
            stored = stored << 8 | record[i] & 0xff;
        }
        assertEquals(70000, stored);

        // back to the menu, Exit, and the host starts the MIDlet again
        game.waitUntil(5000, () -> ((Long) game.call("getPhaseTimer")).longValue() < 0L);
        game.key(Canvas.KEY_NUM5);
        game.waitForState(GameDriver.STATE_MAIN_MENU, 5000);
        game.key(Canvas.KEY_NUM2);
        game.key(Canvas.KEY_NUM5);
        GameDriver again = game.restart();
        assertEquals(70000, again.integer("highScore"));
        // The menu draws the high score as six digits at (37, 17).
        assertEquals(70000, again.number(again.frame(), 37, 17, 6));
    }
}
