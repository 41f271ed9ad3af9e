/*
 * Kills the plane with a placed enemy, checks the life lost and that the stage goes on, then tests
 * the bonus-life rule and the game-over path. Every field write and every frame runs on the event
 * thread through onGameThread. The test thread only polls fields with waitUntil. The bonus check
 * forces a large score for a single frame, so exactly one life can be granted. A forced last death
 * then leads to the game-over screen, where 5 returns to the menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 6: a collision kills the plane and takes a life while the stage goes on; 10000 and every
 * 50000 more give a life, one a frame; with no life left the game-over screen leads to the menu.
 */
public class DeathTest {

    @Test
    public void deathsTakeLivesScoreGivesThemAndTheLastEndsTheGame() throws Exception {
        final GameDriver game = GameDriver.start();
        game.newGame();
        game.skipIntro();
        // Values read on the game thread are stored here for assertions on the test thread.
        final int[] seen = new int[4];
        game.onGameThread(() -> {
            game.call("setPhaseTimer", Long.valueOf(1000000L));
            game.set("spawnPending", false);
            // an enemy flies into the plane at the centre
            boolean[] alive = (boolean[]) game.get("enemyAlive");
            // Only enemy 0 is alive, placed at (60, 64) heading 0, so the next frame's collision
            // is with it.
            alive[1] = false;
            alive[2] = false;
            alive[0] = true;
            ((int[]) game.get("enemyState"))[0] = 0;
            ((int[]) game.get("enemyHeading"))[0] = 0;
            ((int[]) game.get("enemyPlaneX"))[0] = 60;
            ((int[]) game.get("enemyPlaneY"))[0] = 64;
            game.set("enemiesLeft", 20);
            game.frameHere();
            seen[0] = game.integer("deathState");
        });
        // hit: the same frame already draws the first frame of the explosion
        assertEquals(2, seen[0]);
        GameDriver.waitUntil(5000, () -> game.integer("lives") == 1);
        GameDriver.waitUntil(5000, () -> game.integer("gameState") == GameDriver.STATE_GAMING
                && game.integer("deathState") == 0);
        assertEquals(1, game.integer("stageNumber"));
        // One of the twenty enemies set before the hit is gone, so the collision also counts as a
        // kill.
        assertEquals(19, game.integer("enemiesLeft"));

        // With 1 life and a score of 200000, one frame grants one life only: lives goes to 2, and
        // the next threshold moves from 10000 by one step of 50000 to 60000.
        game.onGameThread(() -> {
            game.set("score", 200000);
            game.frameHere();
            seen[1] = game.integer("lives");
            seen[2] = game.integer("nextBonusScore");
            // Score 1234 with no lives left and deathState 1 starts the final death; that score
            // must then appear in both six-digit fields of the game-over picture.
            game.set("score", 1234);
            game.set("lives", 0);
            game.set("deathState", 1);
        });
        assertEquals(2, seen[1]);
        assertEquals(60000, seen[2]);
        GameDriver.waitUntil(10000, () -> game.integer("lives") == -1
                && game.integer("gameState") == GameDriver.STATE_GAMEOVER);
        Image over = game.frame();
        assertEquals(1234, game.number(over, 70, 60, 6));
        assertEquals(1234, game.number(over, 70, 80, 6));
        // The key is sent only after the game-over phase timer has run below zero, so that 5 leads
        // to the menu.
        GameDriver.waitUntil(5000, () -> ((Long) game.call("getPhaseTimer")).longValue() < 0L);
        game.key(Canvas.KEY_NUM5);
        assertEquals(GameDriver.STATE_MAIN_MENU, game.integer("gameState"));
    }
}
