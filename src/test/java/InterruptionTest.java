/*
 * Interrupts a game twice: once by making a Form current for 2 s, and once by pausing and
 * restarting the MIDlet. The phase timer is read on the event thread before and after each gap.
 * waitFrames gives the canvas two frames to handle its return. Each return must leave the game
 * paused with Resume and Quit shown. After Resume, the time left must be close to the time left
 * before the game was left.
 */
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Job 13: when the host hides the canvas or pauses the MIDlet during play, on return the game is
 * paused with Resume and Quit shown, and its timers are moved on by the time away; Resume goes on
 * with the time left as it was when the game was left.
 */
public class InterruptionTest {

    @Test
    public void returnFromTheHostFindsTheGamePausedWithItsTimersMovedOn() throws Exception {
        final GameDriver game = GameDriver.start();
        Display display = Display.getDisplay(game.access.midlet);
        game.newGame();
        final long[] left = new long[2];
        game.onGameThread(() -> left[0] = ((Long) game.call("getPhaseTimer")).longValue());
        // the host shows a screen of its own for 2 s, then the game again
        display.setCurrent(new Form("call"));
        Thread.sleep(2000);
        display.setCurrent((Canvas) game.canvas);
        game.waitFrames(2);
        assertPausedWithResumeAndQuit(game);
        game.onGameThread(() -> left[1] = ((Long) game.call("getPhaseTimer")).longValue());
        // the time away is not taken off the time left (frames since the return may be)
        assertTrue(left[0] + " then " + left[1], left[1] > left[0] - 1000);

        // time on the pause screen does not count either; the stage intro is still showing
        Thread.sleep(1000);
        final long[] resumed = new long[1];
        game.command(GameDriver.COMMAND_RESUME);
        game.onGameThread(() -> resumed[0] = ((Long) game.call("getPhaseTimer")).longValue());
        // Within 500 ms of the value before leaving, although 2 s away and 1 s paused have passed.
        assertTrue(left[0] + " then " + resumed[0], Math.abs(resumed[0] - left[0]) < 500);
        assertTrue(game.flag("stageIntro"));

        game.command(GameDriver.COMMAND_PAUSE);
        game.command(GameDriver.COMMAND_QUIT);
        game.waitForState(GameDriver.STATE_MAIN_MENU, 2000);
        game.newGame();
        // pauseApp runs on the event thread, and startApp comes from the test thread 500 ms later.
        game.onGameThread(() -> game.access.pauseApp());
        Thread.sleep(500);
        game.access.startApp();
        game.waitFrames(2);
        assertPausedWithResumeAndQuit(game);
    }

    /**
     * Paused means the paused flag is set and both Resume and Quit are among the commands the
     * canvas shows.
     */
    private static void assertPausedWithResumeAndQuit(GameDriver game) {
        assertTrue(game.flag("paused"));
        Command[] commands = (Command[]) game.get("commands");
        List<Object> shown = Arrays.asList(game.shownCommands());
        assertTrue(shown.contains(commands[GameDriver.COMMAND_RESUME]) && shown.contains(commands[GameDriver.COMMAND_QUIT]));
    }
}
