/*
 * From the menu, up once wraps the cursor to Exit, as MainMenuTest shows, and 5 picks it. The test
 * then waits until the host's current MIDlet is no longer TimePilotMidlet and checks that the
 * launcher came back.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Job 11: the menu's last entry asks the host to destroy the MIDlet. */
public class ExitTest {

    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        GameDriver game = GameDriver.start();
        game.key(Canvas.KEY_NUM2);
        game.key(Canvas.KEY_NUM5);
        // the host has ended the MIDlet once its launcher is current again
        GameDriver.waitUntil(5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof TimePilotMidlet));
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
