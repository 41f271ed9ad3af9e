/*
 * Each test takes its own detached canvas from one started host, writes the fields a rule reads,
 * calls the rule by name and compares the result or the fields afterwards. Helpers wrap the
 * repeated set, call and read steps, so each assertion is one input and one expected value. The
 * tests write into the arrays that get returns and rely on those writes reaching the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, tried on a canvas made as the MIDlet makes its own but that no
 * thread paints, so each call sees only what the test set.
 */
public class RulesTest {

    /**
     * Started once for the whole class and shared; the tests only use it to make fresh canvases.
     */
    private static GameDriver game;
    /**
     * Replaced at the start of every test, so values one test writes never carry into the next.
     */
    private GameDriver canvas;

    @BeforeClass
    public static void startHost() throws Exception {
        game = GameDriver.start();
    }

    /**
     * JUnit makes a new instance per test, so a test that skipped this call would find canvas
     * null.
     */
    private void fresh() throws Exception {
        canvas = game.detached();
    }

    /**
     * Places enemy slot 0 and asks for the heading from there; (60,64) gives 0, so each pair below
     * is an offset from that point, e.g. (0,0) is 60 less in x and 64 less in y.
     */
    private int headingFrom(int x, int y) {
        ((int[]) canvas.get("enemyPlaneX"))[0] = x;
        ((int[]) canvas.get("enemyPlaneY"))[0] = y;
        return ((Integer) canvas.call("computeTargetHeading", 0)).intValue();
    }

    @Test
    public void targetHeadingPointsAtTheCentreFromEachSlopeBand() throws Exception {
        fresh();
        // the x == 60 column: below, above, and the centre itself
        assertEquals(4, headingFrom(60, 100));
        // Headings run 0 to 15, so opposite offsets differ by 8: 36 below the centre gives 4 and
        // 44 above gives 12.
        assertEquals(12, headingFrom(60, 20));
        assertEquals(0, headingFrom(60, 64));
        // |dy/dx| below 1/4, then the two shallow bands split by the sign of 4 dy / dx
        assertEquals(1, headingFrom(0, 60));
        assertEquals(9, headingFrom(120, 60));
        assertEquals(0, headingFrom(0, 40));
        assertEquals(8, headingFrom(120, 88));
        assertEquals(2, headingFrom(20, 74));
        assertEquals(10, headingFrom(100, 54));
        // slopes 1, 2..4 and 5 or more, each side
        assertEquals(15, headingFrom(0, 0));
        assertEquals(7, headingFrom(120, 128));
        assertEquals(14, headingFrom(40, 4));
        assertEquals(6, headingFrom(80, 124));
        assertEquals(13, headingFrom(50, 0));
        assertEquals(5, headingFrom(70, 128));
        // slopes -5 or less, -2..-4 and -1, each side
        assertEquals(13, headingFrom(70, 0));
        assertEquals(5, headingFrom(50, 128));
        // (80,4) lies 20 right of and 60 above the centre, a slope of -3 in the -2..-4 band,
        // giving 12; (40,124) mirrors it as 4.
        assertEquals(12, headingFrom(80, 4));
        assertEquals(4, headingFrom(40, 124));
        assertEquals(11, headingFrom(120, 0));
        assertEquals(3, headingFrom(0, 128));
    }

    /**
     * Starts from a plane that is not turning and returns its heading and turnDirection right
     * after setHeading.
     */
    private int[] setHeadingFrom(int from, int to) {
        canvas.set("movementDir", from);
        canvas.set("turnDirection", 0);
        canvas.call("setHeading", to);
        return new int[] {canvas.integer("movementDir"), canvas.integer("turnDirection")};
    }

    @Test
    public void planeTurnsTheShorterWayAndTakesTheFirstStepAtOnce() throws Exception {
        fresh();
        // turnDirection 1 raises the heading, 2 lowers it
        assertEquals("[15, 2]", java.util.Arrays.toString(setHeadingFrom(0, 12)));
        assertEquals("[1, 1]", java.util.Arrays.toString(setHeadingFrom(0, 4)));
        // From 15, heading 2 is 3 steps up across the wrap, so the first step lands on 0.
        assertEquals("[0, 1]", java.util.Arrays.toString(setHeadingFrom(15, 2)));
        // a tie of eight steps goes down
        assertEquals("[15, 2]", java.util.Arrays.toString(setHeadingFrom(0, 8)));
        assertEquals("[6, 0]", java.util.Arrays.toString(setHeadingFrom(6, 6)));
        // paint keeps stepping until the target, then the turn ends
        setHeadingFrom(0, 12);
        // Only three steps remain from 15 to 12; the fourth call shows that a call at the target
        // neither moves the heading nor leaves the turn open.
        for (int i = 0; i < 4; i++) {
            canvas.call("turnCounterClockwise", 12);
        }
        assertEquals(12, canvas.integer("movementDir"));
        assertEquals(0, canvas.integer("turnDirection"));
    }

    /**
     * Returns slot 0's heading after a single turnTowardHeading call, so each case shows one step.
     */
    private int turnEnemy(int from, int to) {
        ((int[]) canvas.get("enemyHeading"))[0] = from;
        canvas.call("turnTowardHeading", to, 0);
        return ((int[]) canvas.get("enemyHeading"))[0];
    }

    @Test
    public void enemiesTurnOneStepTheShorterWayAndSnapTheLastStep() throws Exception {
        fresh();
        // From 2, target 12 is 10 steps up or 6 down, so one step down gives 1; target 8 is 6 up,
        // giving 3.
        assertEquals(1, turnEnemy(2, 12));
        assertEquals(3, turnEnemy(2, 8));
        assertEquals(15, turnEnemy(0, 8));
        // One step short, the turn lands on the target in either direction; 15 to 0 and 0 to 15
        // step across the wrap.
        assertEquals(6, turnEnemy(5, 6));
        assertEquals(5, turnEnemy(6, 5));
        assertEquals(0, turnEnemy(15, 0));
        assertEquals(15, turnEnemy(0, 15));
        assertEquals(7, turnEnemy(7, 7));
    }

    private boolean overlap(int... r) {
        return ((Boolean) canvas.call("rectsOverlap", r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7])).booleanValue();
    }

    @Test
    public void boxesOverlapWhenAnEdgeOfTheSecondLiesInTheFirst() throws Exception {
        fresh();
        // Edges count as touching: a second box starting at 10,10 meets the first's far corner and
        // one ending at 0,0 meets its near corner, while a start at 11 on either axis misses.
        assertTrue(overlap(0, 0, 10, 10, 10, 10, 2, 2));
        assertTrue(overlap(0, 0, 10, 10, -2, -2, 2, 2));
        assertFalse(overlap(0, 0, 10, 10, 11, 5, 2, 2));
        assertFalse(overlap(0, 0, 10, 10, 5, 11, 2, 2));
        // a second box reaching past both sides of the first is missed, so order matters
        assertTrue(overlap(0, 0, 10, 10, 5, 5, 2, 2));
        assertFalse(overlap(5, 5, 2, 2, 0, 0, 10, 10));
    }

    @Test
    public void timersStoreDeadlinesAndReadAsTimeLeftAndZeroClears() throws Exception {
        fresh();
        for (String timer : new String[] {"Phase", "Transition", "Wave", "Spawn"}) {
            canvas.set("frameTime", Long.valueOf(10000L));
            canvas.call("set" + timer + "Timer", Long.valueOf(700L));
            // The field holds the deadline 10000 + 700, not the duration.
            assertEquals(timer, 10700L, ((Long) canvas.get(timer.toLowerCase() + "Timer")).longValue());
            canvas.set("frameTime", Long.valueOf(10070L));
            // Reading gives the deadline minus the frame time: 10700 - 10070 = 630.
            assertEquals(timer, 630L, ((Long) canvas.call("get" + timer + "Timer")).longValue());
            canvas.call("set" + timer + "Timer", Long.valueOf(0L));
            // Setting 0 stores 0 rather than 10070, so the read is 0 - 10070 and a cleared timer
            // reads negative.
            assertEquals(timer, -10070L, ((Long) canvas.call("get" + timer + "Timer")).longValue());
        }
    }

    /**
     * Packs one slot's alive flag, position, heading and counted flag, plus the shared
     * activeEnemies, into one string.
     */
    private String enemy(int slot) {
        return ((boolean[]) canvas.get("enemyAlive"))[slot] + " " + ((int[]) canvas.get("enemyPlaneX"))[slot] + ","
                + ((int[]) canvas.get("enemyPlaneY"))[slot] + " " + ((int[]) canvas.get("enemyHeading"))[slot] + " "
                + ((boolean[]) canvas.get("enemyCounted"))[slot] + " " + canvas.integer("activeEnemies");
    }

    @Test
    public void spawnedEnemiesAreCountedWhilePlacesAreFreeAndNeedAFreeSlot() throws Exception {
        fresh();
        canvas.set("maxEnemies", 2);
        // two places free: an uncounted request is counted all the same
        canvas.call("spawnEnemy", 0, 1);
        assertEquals("true -10,-10 14 true 1", enemy(0));
        canvas.call("spawnEnemy", 4, 0);
        assertEquals("true 130,64 8 true 2", enemy(1));
        // no place left: a counted request comes uncounted
        canvas.call("spawnEnemy", 6, 0);
        // activeEnemies stays at 2, the limit, because the uncounted enemy adds nothing to it.
        assertEquals("true 60,130 4 false 2", enemy(2));
        // all three slots busy: nothing is placed
        canvas.call("spawnEnemy", 1, 0);
        assertEquals("true -10,-10 14 true 2", enemy(0));
        assertEquals("true 130,64 8 true 2", enemy(1));
        assertEquals("true 60,130 4 false 2", enemy(2));
    }

    @Test
    public void waveBonusComesOnceForTheWholeWave() throws Exception {
        fresh();
        canvas.call("setupWingmen");
        int[] wingmanX = (int[]) canvas.get("wingmanX");
        int[] wingmanY = (int[]) canvas.get("wingmanY");
        int[] bulletX = (int[]) canvas.get("bulletX");
        int[] bulletY = (int[]) canvas.get("bulletY");
        boolean[] bulletActive = (boolean[]) canvas.get("bulletActive");
        // two are shot down, the third rams the plane
        for (int w = 0; w < 2; w++) {
            bulletX[w] = wingmanX[w] - 3;
            bulletY[w] = wingmanY[w];
            bulletActive[w] = true;
        }
        // Moving wingman 2 onto 60,64 is what makes it ram the plane.
        wingmanX[2] = 60;
        wingmanY[2] = 64;
        canvas.call("checkCollisions");
        // 2300 is 100 for each of the three wingmen plus a single 2000 wave bonus.
        assertEquals(3 * 100 + 2000, canvas.integer("score"));
        assertEquals(1, canvas.integer("deathState"));
        // A second collision pass and clearing the screen add nothing, so no kill and no bonus is
        // paid twice.
        canvas.call("checkCollisions");
        canvas.call("destroyAllOnScreen");
        assertEquals(3 * 100 + 2000, canvas.integer("score"));
    }

    @Test
    public void powerupsPayTheirCountTimesAThousandUpToFive() throws Exception {
        fresh();
        // The powerup is re-armed at 55,58 before each pass, so all six passes pick it up.
        for (int i = 0; i < 6; i++) {
            canvas.set("powerupActive", true);
            canvas.set("powerupX", 55);
            canvas.set("powerupY", 58);
            canvas.call("checkCollisions");
        }
        // The pay grows by 1000 per pickup and stops at 5000 with the multiplier at 5, so the
        // sixth pickup pays 5000 again, 20000 in all.
        assertEquals(1000 + 2000 + 3000 + 4000 + 5000 + 5000, canvas.integer("score"));
        assertEquals(5, canvas.integer("bonusMultiplier"));
    }

    @Test
    public void everyEnemyShotKillsThePlane() throws Exception {
        // Each row names the shot's active flag, then its x field and value, then its y field and
        // value, all within a few pixels of 60,64.
        String[][] shots = {
            {"bossShotActive", "bossShotX", "58", "bossShotY", "62"},
            {"specialShotActive", "specialShotX", "62", "specialShotY", "63"},
            {"homingActive", "homingX", "58", "homingY", "62"},
            {"bombActive", "bombX", "58", "bombY", "62"},
        };
        for (String[] shot : shots) {
            // A fresh canvas per shot keeps an earlier death from satisfying a later assert.
            fresh();
            canvas.set(shot[0], true);
            canvas.set(shot[1], Integer.parseInt(shot[2]));
            canvas.set(shot[3], Integer.parseInt(shot[4]));
            canvas.call("checkCollisions");
            assertEquals(shot[0], 1, canvas.integer("deathState"));
        }
    }
}
