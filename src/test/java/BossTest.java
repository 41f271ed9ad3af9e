/*
 * Drives stage 1 to its boss and on to stage 2. On the game thread it pushes the phase and wave
 * timers far out, cancels the pending spawn, clears the three enemy slots and sets none left, then
 * waits for the boss to enter. Ten bullets, each placed on the boss and followed by one painted
 * frame, record the boss health before every hit and after the last. The test then waits through
 * the banner, the warp and the new stage's intro. Last, it checks score, stage type, enemy count
 * and the stage number and year drawn.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 5: with no enemies left the boss flies in, ten hits bring it down for 3000, the banner and
 * warp show, and the next stage starts with the next stage type and era.
 */
public class BossTest {

    @Test
    public void tenHitsBringTheBossDownAndTheNextStageStarts() throws Exception {
        final GameDriver game = GameDriver.start();
        game.newGame();
        game.skipIntro();
        game.onGameThread(() -> {
            // Both timers are set to a million so no new spawn or wave comes in while the enemy
            // count is forced to zero.
            game.call("setPhaseTimer", Long.valueOf(1000000L));
            game.call("setWaveTimer", Long.valueOf(1000000L));
            game.set("spawnPending", false);
            boolean[] alive = (boolean[]) game.get("enemyAlive");
            for (int e = 0; e < 3; e++) {
                alive[e] = false;
            }
            game.set("enemiesLeft", 0);
        });
        GameDriver.waitUntil(5000, () -> game.flag("bossEntering"));
        // Eleven slots hold the health before each of the ten hits plus the value after the last,
        // so the expected sequence is 10, 9, … down to 0.
        final int[] health = new int[11];
        final int[] score = new int[1];
        game.onGameThread(() -> {
            score[0] = game.integer("score");
            for (int hit = 0; hit < 10; hit++) {
                health[hit] = game.integer("bossHealth");
                // The bullet is put at an offset from the boss's position, inside its hit box, and
                // frameHere runs the frame that finds it.
                game.bulletAt(game.integer("bossX") + 10, game.integer("bossY") - 4);
                game.frameHere();
            }
            health[10] = game.integer("bossHealth");
        });
        for (int hit = 0; hit <= 10; hit++) {
            assertEquals(10 - hit, health[hit]);
        }
        GameDriver.waitUntil(5000, () -> game.flag("showStageBanner"));
        // The score captured before the hits is the baseline, so only the 3000 for the kill is
        // checked.
        assertEquals(score[0] + 3000, game.integer("score"));
        GameDriver.waitUntil(5000, () -> game.integer("warpPhase") > 20);
        // As in newGame, stateEntered turning false marks that the new stage's first frame has
        // run.
        GameDriver.waitUntil(10000, () -> game.integer("stageNumber") == 2 && !game.flag("stateEntered"));
        assertEquals(1, game.integer("stageType"));
        assertEquals(24, game.integer("enemiesLeft"));
        Image intro = game.frame();
        assertEquals(2, game.number(intro, 82, 45, 2));
        assertEquals(1940, game.number(intro, 65, 75, 4));
    }
}
