/*
 * Starts a game and checks its opening values and the stage and year drawn in the intro. It then
 * holds down to watch the plane turn the shorter way. After skipping the intro it counts a burst
 * of bullets, checks the scenery drift, and samples colours from a painted frame. The bullet and
 * cloud state is read on the event thread between frames, and the assertions run afterwards on the
 * test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 3: a new game starts with 2 lives on stage 1 with 24 enemies to go, shows stage and year,
 * turns the plane the shorter way toward the key held, fires bursts and drifts the scenery.
 */
public class FlyingTest {

    @Test
    public void newGameShowsItsIntroTurnsFiresAndDrifts() throws Exception {
        final GameDriver game = GameDriver.start();
        game.newGame();
        assertEquals(2, game.integer("lives"));
        assertEquals(1, game.integer("stageNumber"));
        assertEquals(24, game.integer("enemiesLeft"));
        Image intro = game.frame();
        assertEquals(1, game.number(intro, 82, 45, 2));
        assertEquals(1910, game.number(intro, 65, 75, 4));

        // from east (0) to south (12) the shorter way is down through 15, 14 and 13
        game.press(Canvas.KEY_NUM8);
        // The direction has already moved one step by the time press returns; the rest of the turn
        // is polled.
        assertEquals(15, game.integer("movementDir"));
        GameDriver.waitUntil(2000, () -> game.integer("movementDir") == 12);
        game.display().keyReleased(Canvas.KEY_NUM8);

        game.skipIntro();
        final int[] burst = new int[2];
        final int[] sceneryY = new int[2];
        game.onGameThread(() -> {
            // A burst counter of 0 starts a fresh burst. Bullet slots run modulo 15, so the count
            // adds 15 before the modulo; from slot 13 to slot 2, for example, (2 − 13 + 15) % 15 =
            // 4.
            game.set("burstCounter", 0);
            burst[0] = game.integer("nextBulletSlot");
            for (int i = 0; i < 5; i++) {
                game.frameHere();
            }
            burst[1] = game.integer("nextBulletSlot");
            ((int[]) game.get("cloudY"))[0] = 60;
            game.frameHere();
            sceneryY[1] = ((int[]) game.get("cloudY"))[0];
        });
        // four bullets in five frames, fired south
        assertEquals(4, (burst[1] - burst[0] + 15) % 15);
        assertEquals(12, ((int[]) game.get("bulletHeading"))[burst[0]]);
        // flying south, the scenery drifts up: 2/3 of the 4 px step
        assertEquals(58, sceneryY[1]);
        final int[] bullet = new int[2];
        final Image[] flying = new Image[1];
        game.onGameThread(() -> {
            // The newest bullet is one slot behind nextBulletSlot; adding 14 modulo 15 steps back
            // one and wraps slot 0 to 14.
            int last = (game.integer("nextBulletSlot") + 14) % 15;
            bullet[0] = ((int[]) game.get("bulletX"))[last];
            bullet[1] = ((int[]) game.get("bulletY"))[last];
            flying[0] = game.frameHere();
        });
        // stage type 0 has a blue sky, and bullets are white
        int sky = 0;
        // Counts bottom-row pixels of the sky colour; more than half of the 120 must match.
        for (int x = 0; x < 120; x++) {
            sky += game.pixel(flying[0], x, 119) == 0x0a74f6 ? 1 : 0;
        }
        assertTrue(sky > 60);
        assertEquals(0xffffff, game.pixel(flying[0], bullet[0], bullet[1]));
    }
}
