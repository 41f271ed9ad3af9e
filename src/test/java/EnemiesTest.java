/*
 * Checks enemy entry, turning and every scoring event in one run on the event thread. The first
 * spawn is awaited frame by frame, and then spawning and waves are stopped. Enemy 0 is then
 * reused, and its position, heading and state are rewritten before each event. Bullet 0 is placed
 * with bulletAt, or bullets 0 to 2 are written by hand, and one painted frame resolves each event.
 * The score is recorded after each step and checked afterwards as a running total.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4: enemies enter from the edges and turn toward the player; hits, waves, powerups and
 * shot-down bombs and shots score.
 */
public class EnemiesTest {

    @Test
    public void enemiesEnterTurnTowardThePlayerAndScore() throws Exception {
        final GameDriver game = GameDriver.start();
        game.newGame();
        game.skipIntro();
        final int[] entered = new int[2];
        final int[] seen = new int[8];
        game.onGameThread(() -> {
            boolean[] alive = (boolean[]) game.get("enemyAlive");
            // Frames are painted here, on the event thread, until the first spawn fills slot 0, so
            // its entry point is read before any frame moves it.
            while (!alive[0]) {
                game.frameHere();
            }
            entered[0] = ((int[]) game.get("enemyPlaneX"))[0];
            entered[1] = ((int[]) game.get("enemyPlaneY"))[0];
            // no more spawns or waves; enemy 0 now flies west, away from the player at the centre
            game.call("setPhaseTimer", Long.valueOf(1000000L));
            game.call("setWaveTimer", Long.valueOf(1000000L));
            game.set("spawnPending", false);
            alive[1] = false;
            alive[2] = false;
            ((int[]) game.get("enemyPlaneX"))[0] = 20;
            ((int[]) game.get("enemyPlaneY"))[0] = 20;
            ((int[]) game.get("enemyHeading"))[0] = 8;
            ((boolean[]) game.get("enemyCounted"))[0] = true;
            game.set("activeEnemies", 1);
            // Setting aimCounter to aimInterval makes the next frame a turning frame, so exactly
            // one heading step is taken.
            game.set("aimCounter", game.integer("aimInterval"));
            game.frameHere();
            seen[0] = ((int[]) game.get("enemyHeading"))[0];

            // a hit: 100 points and one fewer to go
            ((int[]) game.get("enemyPlaneX"))[0] = 100;
            ((int[]) game.get("enemyPlaneY"))[0] = 64;
            ((int[]) game.get("enemyHeading"))[0] = 8;
            ((int[]) game.get("enemyState"))[0] = 0;
            // The score and enemy count are reset so the hit shows as plain values: 0 to 100, and
            // 24 to 23.
            game.set("score", 0);
            game.set("enemiesLeft", 24);
            game.bulletAt(95, 62);
            game.frameHere();
            seen[1] = game.integer("score");
            seen[2] = game.integer("enemiesLeft");

            // a wave of three wingmen, all hit at once: 3 x 100 and 2000 for the wave
            game.call("setupWingmen");
            int[] wingmanX = (int[]) game.get("wingmanX");
            int[] wingmanY = (int[]) game.get("wingmanY");
            for (int w = 0; w < 3; w++) {
                ((int[]) game.get("bulletX"))[w] = wingmanX[w] - 3;
                ((int[]) game.get("bulletY"))[w] = wingmanY[w];
                ((boolean[]) game.get("bulletActive"))[w] = true;
            }
            game.frameHere();
            // Running total: 100 + 3 × 100 + 2000 for the whole wave = 2400.
            seen[3] = game.integer("score");

            // a powerup caught by the plane: 1000 for the first
            game.set("powerupActive", true);
            game.set("powerupX", 55);
            game.set("powerupY", 58);
            game.frameHere();
            seen[4] = game.integer("score");

            // a bomb, a special shot and a homing shot, each shot down for 100
            game.set("bombActive", true);
            // Each bullet sits a pixel or two off its target, inside the hit box, and each target
            // shot down adds 100: 3500, 3600, 3700.
            game.set("bombStage", 5);
            game.set("bombX", 30);
            game.set("bombY", 100);
            game.bulletAt(31, 100);
            game.frameHere();
            seen[5] = game.integer("score");
            game.set("specialShotActive", true);
            game.set("specialShotStage", 0);
            game.set("specialShotHeading", 0);
            game.set("specialShotX", 30);
            game.set("specialShotY", 100);
            game.bulletAt(28, 99);
            game.frameHere();
            seen[6] = game.integer("score");
            game.set("homingActive", true);
            game.set("homingStage", 0);
            game.set("homingX", 30);
            game.set("homingY", 100);
            game.bulletAt(31, 101);
            game.frameHere();
            seen[7] = game.integer("score");
        });
        // it came in from outside the 120 x 120 playfield
        assertTrue(entered[0] < 0 || entered[0] > 120 || entered[1] < 0 || entered[1] > 120);
        // from (20, 20) the way to the centre is heading 15; from 8 that is up, one step a turn
        assertEquals(9, seen[0]);
        assertEquals(100, seen[1]);
        assertEquals(23, seen[2]);
        assertEquals(2400, seen[3]);
        assertEquals(3400, seen[4]);
        assertEquals(3500, seen[5]);
        assertEquals(3600, seen[6]);
        assertEquals(3700, seen[7]);
    }
}
