/*
 * Pauses a new game with the Pause command. It checks the paused flag, that Resume and Quit are
 * shown in place of Pause, and the pause picture at one pixel. After 1 s it resumes and compares
 * the phase timer with the value saved at pause. Last, it pauses again and quits, which must end
 * in the menu with no lives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** Job 8: Pause stops the game behind its picture, Resume keeps the timers, Quit goes to the menu. */
public class PauseTest {

    @Test
    public void pauseResumeWithTheTimersAsTheyWereAndQuit() throws Exception {
        final GameDriver game = GameDriver.start();
        game.newGame();
        Command[] commands = (Command[]) game.get("commands");
        game.command(GameDriver.COMMAND_PAUSE);
        assertTrue(game.flag("paused"));
        List<Object> shown = Arrays.asList(game.shownCommands());
        assertTrue(shown.contains(commands[GameDriver.COMMAND_RESUME]) && shown.contains(commands[GameDriver.COMMAND_QUIT]));
        assertTrue(!shown.contains(commands[GameDriver.COMMAND_PAUSE]));
        // savedPhaseTimer holds the time left as it stood when the pause began.
        long left = ((Long) game.get("savedPhaseTimer")).longValue();
        // The pixel at (40, 53) must have the colour of image 51 while paused.
        assertEquals(game.colourOf(51), game.pixel(game.frame(), 40, 53));

        Thread.sleep(1000);
        final long[] resumed = new long[1];
        game.command(GameDriver.COMMAND_RESUME);
        game.onGameThread(() -> resumed[0] = ((Long) game.call("getPhaseTimer")).longValue());
        assertTrue(!game.flag("paused"));
        // the time spent paused does not count: the time left is as it was, less a frame or two
        assertTrue(left + " then " + resumed[0], resumed[0] <= left && resumed[0] > left - 500);

        game.command(GameDriver.COMMAND_PAUSE);
        game.command(GameDriver.COMMAND_QUIT);
        // Two frames are awaited so the quit has taken effect before the state and lives are read.
        game.waitFrames(2);
        assertEquals(GameDriver.STATE_MAIN_MENU, game.integer("gameState"));
        assertEquals(-1, game.integer("lives"));
    }
}
