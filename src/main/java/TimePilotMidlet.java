/*
 * Runs a 120x120 scrolling shooter on a MIDP canvas: the MIDlet shows one canvas and starts one
 * thread, and that thread only sleeps and asks for repaints, so the world advances inside paint.
 * Each paint stamps frameTime and switches on gameState (loading and title, main menu, settings,
 * scores, play, game over); the play state first moves and collides every object and then draws
 * it. Key and command callbacks change the key mask, flags and timer deadlines, which the next
 * paint reads. Objects live in fixed parallel arrays indexed by slot, and 16-entry heading tables
 * turn a heading into a per-frame pixel step. The best score is kept as a four-byte record in the
 * record store.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Owns the display and the single game thread, and passes start, pause and destroy events on to
 * the canvas by setting its fields.
 */
public class TimePilotMidlet extends MIDlet {

    /**
     * Both are built with the MIDlet itself, so one canvas and all its game state last for the
     * MIDlet's whole lifetime and survive pause and resume.
     */
    private Display display = Display.getDisplay(this);
    private GameCanvas canvas = new GameCanvas(this);
    /**
     * Started once in startApp; destroyApp interrupts it to cut its sleep short.
     */
    private Thread gameThread;

    /**
     * Asks for the whole screen for the canvas; the canvas still blacks out everything outside its
     * 120x120 playfield on each paint.
     */
    public TimePilotMidlet() {
        canvas.setFullScreenMode(true);
    }

    /**
     * startApp runs on first launch and again after each pause. firstPaint stays true until the
     * first paint has run, so it tells the two cases apart: the first time the thread is created
     * and started, and later calls only do the resume bookkeeping.
     */
    public void startApp() {
        if (canvas.firstPaint) {
            display.setCurrent(this.canvas);
            gameThread = new Thread(canvas);
            gameThread.start();
        } else {
            display.setCurrent(this.canvas);
            canvas.resumeGame();
        }
    }

    /**
     * Records when the pause began, so the next play-state paint can add the time away to every
     * deadline. resumeCommandsShown is cleared unless the player had already paused by command, so
     * that paint also swaps in the Resume and Quit commands and holds the game paused.
     */
    public void pauseApp() {
        canvas.pauseTime = System.currentTimeMillis();
        if (!canvas.paused) {
            canvas.resumeCommandsShown = false;
        }
        if (canvas.gameState == GameCanvas.STATE_GAMING) {
            canvas.returnPending = true;
        }
    }

    /**
     * Ends the game thread, waking it if it waits on a paint that the host no longer serves, and
     * releases the music player.
     */
    public void destroyApp(boolean unconditional) {
        // The flag is set before the interrupt. The interrupt ends the thread's sleep, and the
        // loop then finds destroyed already true and returns without painting again.
        canvas.destroyed = true;
        try {
            gameThread.interrupt();
            // Exceptions from either call are swallowed, so destroyApp itself does not throw.
            canvas.music.close();
        } catch (Exception e) {
        }
    }

    /**
     * The whole game: it is the Runnable the thread runs, the key, command and player listener,
     * and the painter. Every field below is shared by those callbacks and by paint, and paint is
     * where nearly all of it changes.
     */
    private static class GameCanvas extends Canvas
            implements CommandListener, Runnable, PlayerListener {

        /**
         * Start point of a new bullet for each of the 16 player headings, in playfield pixels;
         * fireBullet copies the pair for the current movementDir. The points lie a few pixels
         * around (60, 64), where enemies aim; for heading 0 the bullet starts 9 px to the right of
         * it.
         */
        private static final int BULLET_START_POS_HEADING_0_X = 69;
        private static final int BULLET_START_POS_HEADING_0_Y = 63;
        private static final int BULLET_START_POS_HEADING_1_X = 70;
        private static final int BULLET_START_POS_HEADING_1_Y = 57;
        private static final int BULLET_START_POS_HEADING_2_X = 66;
        private static final int BULLET_START_POS_HEADING_2_Y = 57;
        private static final int BULLET_START_POS_HEADING_3_X = 62;
        private static final int BULLET_START_POS_HEADING_3_Y = 53;
        private static final int BULLET_START_POS_HEADING_4_X = 59;
        private static final int BULLET_START_POS_HEADING_4_Y = 54;
        private static final int BULLET_START_POS_HEADING_5_X = 55;
        private static final int BULLET_START_POS_HEADING_5_Y = 53;
        private static final int BULLET_START_POS_HEADING_6_X = 52;
        private static final int BULLET_START_POS_HEADING_6_Y = 57;
        private static final int BULLET_START_POS_HEADING_7_X = 50;
        private static final int BULLET_START_POS_HEADING_7_Y = 58;
        private static final int BULLET_START_POS_HEADING_8_X = 48;
        private static final int BULLET_START_POS_HEADING_8_Y = 63;
        private static final int BULLET_START_POS_HEADING_9_X = 49;
        private static final int BULLET_START_POS_HEADING_9_Y = 71;
        private static final int BULLET_START_POS_HEADING_10_X = 50;
        private static final int BULLET_START_POS_HEADING_10_Y = 72;
        private static final int BULLET_START_POS_HEADING_11_X = 52;
        private static final int BULLET_START_POS_HEADING_11_Y = 74;
        private static final int BULLET_START_POS_HEADING_12_X = 59;
        private static final int BULLET_START_POS_HEADING_12_Y = 74;
        private static final int BULLET_START_POS_HEADING_13_X = 66;
        private static final int BULLET_START_POS_HEADING_13_Y = 73;
        private static final int BULLET_START_POS_HEADING_14_X = 66;
        private static final int BULLET_START_POS_HEADING_14_Y = 73;
        private static final int BULLET_START_POS_HEADING_15_X = 69;
        private static final int BULLET_START_POS_HEADING_15_Y = 71;

        /**
         * Milliseconds the thread sleeps between repaint requests. A frame therefore lasts at
         * least this long, and every per-frame pixel speed in the game is tied to it.
         */
        private static final short GAME_SPEED = 70;

        /**
         * Values of gameState. paint switches on them twice: once for each state's update and
         * background drawing, and once for the overlays drawn on top.
         */
        private static final int STATE_TITLE = 0;
        private static final int STATE_GAMING = 1;
        private static final int STATE_GAMEOVER = 3;
        private static final int STATE_MAIN_MENU = 4;
        private static final int STATE_SCORES = 5;
        private static final int STATE_LOGO_TO_MENU = 6;
        private static final int STATE_LOGO_TO_SCORES = 7;
        private static final int STATE_SETTINGS = 8;

        /**
         * Indexes into commands. The three Command objects are made once and then added to or
         * removed from the canvas as play is paused, resumed or left.
         */
        private static final int COMMAND_PAUSE = 0;
        private static final int COMMAND_RESUME = 1;
        private static final int COMMAND_QUIT = 2;

        /**
         * Player death runs NONE, then FADING (set by a collision), then REMOVED, then DONE, one
         * step per drawPlayer call, which is one per frame. DONE starts the exit countdown in
         * paint.
         */
        private static final int DEATH_STATE_NONE = 0;
        private static final int DEATH_STATE_FADING = 1;
        private static final int DEATH_STATE_REMOVED = 2;
        private static final int DEATH_STATE_DONE = 3;

        /**
         * turnDirection values: CLOCKWISE steps movementDir up by one per frame and
         * COUNTERCLOCKWISE steps it down, until targetMovementDir is reached.
         */
        private static final int TURN_NONE = 0;
        private static final int TURN_CLOCKWISE = 1;
        private static final int TURN_COUNTERCLOCKWISE = 2;

        // Headings are 16 steps: 0 is east, 4 north, 8 west, 12 south.
        private static final int DIR_EAST = 0;
        private static final int DIR_NORTH_EAST = 2;
        private static final int DIR_NORTH = 4;
        private static final int DIR_NORTH_WEST = 6;
        private static final int DIR_WEST = 8;
        private static final int DIR_SOUTH_WEST = 10;
        private static final int DIR_SOUTH = 12;
        private static final int DIR_SOUTH_EAST = 14;

        /**
         * Sizes of the fixed slot arrays: 15 bullets reused as a ring, 3 enemy slots and 3
         * wingmen. SCREENWIDTH and SCREENHEIGHT are the playfield size, which offsetX and offsetY
         * centre on the real screen.
         */
        private static final int BULLET_LIMIT = 15;
        private static final int MAX_ENEMIES = 3;
        private static final int MAX_WINGMEN = 3;
        private static final int SCREENWIDTH = 120;
        private static final int SCREENHEIGHT = 120;

        /**
         * Life cycle for enemies and wingmen: ACTIVE and SHADOW swap every frame while the plane
         * flies and can be hit, EXPLODING is set by a hit, and REMOVED follows one frame later,
         * after which the slot is freed.
         */
        private static final int ENEMY_STATE_ACTIVE = 0;
        private static final int ENEMY_STATE_SHADOW = 1;
        private static final int ENEMY_STATE_EXPLODING = 2;
        private static final int ENEMY_STATE_REMOVED = 3;

        /**
         * Points for each destroyed plane or enemy shot, and the extra bonus for destroying all
         * three planes of a wingman formation.
         */
        private static final int SCORE_PER_ENEMY = 100;
        private static final int SCORE_PER_WAVE = 2000;

        /**
         * specialShotStage 0 means flying and hittable, 1 means hit: that stage draws image 43
         * once and ends the shot. The frame constants are image indexes: the special shot uses
         * eight images from 97 chosen by heading / 2, the homing shot swaps 105 and 106, and the
         * bomb uses 72.
         */
        private static final int SPECIAL_SHOT_STAGE_APPROACH = 0;
        private static final int SPECIAL_SHOT_FRAME_A = 97;
        private static final int HOMING_SHOT_FRAME_A = 105;
        private static final int HOMING_SHOT_FRAME_B = 106;
        private static final int BOMB_FALLING_FRAME = 72;

        private long randomSeed;
        /**
         * True from construction until the first paint; startApp uses it to start the thread only
         * once, and paint uses it for one-time setup.
         */
        private boolean firstPaint;
        private Graphics graphics;
        /**
         * Left and top margins that centre the 120x120 playfield. Every draw adds them, so game
         * code works in playfield coordinates 0..119. Example: a 176x208 screen gives offsetX 28
         * and offsetY 44.
         */
        private int offsetX;
        private int offsetY;
        private int[] spareSlots;
        /**
         * 123 slots, one per resource image 000.png to 122.png. The title state fills them in four
         * batches, and drawSprite loads any slot that is still null.
         */
        private Image[] images;
        /**
         * The current background music player. playMusic closes and replaces it, and several state
         * changes close it; it is null until a playMusic call succeeds in creating one.
         */
        private Player music;
        private Player effectPlayer;
        private Command[] commands;
        private RecordStore recordStore;
        private Random random;
        private int screenWidth;
        private int screenHeight;
        /**
         * Set when the app is hidden or paused during play; the next play-state paint consumes it
         * to shift the timers and bring up the paused command set.
         */
        private boolean returnPending;
        private boolean titleShown;
        private int gameState;
        /**
         * True on the first paint of a state: that paint runs the state's entry setup and clears
         * it. Most state changes set it together with gameState.
         */
        private boolean stateEntered;
        /**
         * Loading progress in the title state: 100 to 103 each load one image batch, 106 starts a
         * short timer, and 108 means loading is done.
         */
        private int loadStage;
        // Timers hold a deadline based on frameTime; the getters return the time left.
        private long phaseTimer;
        private long transitionTimer;
        private long waveTimer;
        private long spawnTimer;
        /**
         * Time left on each timer when play was paused; resuming turns them back into deadlines,
         * so the time spent paused does not count.
         */
        private long savedPhaseTimer;
        private long savedTransitionTimer;
        private long savedWaveTimer;
        private long savedSpawnTimer;
        /**
         * Clock time when the app was last hidden or paused. When play returns, paint adds now
         * minus pauseTime plus 200 ms to every deadline.
         */
        private long pauseTime;
        /**
         * Clock time of the current paint, read once at its start. All deadlines, and the
         * clock-based picks of spawn edge, pickup column and boss side, are measured against it.
         */
        private long frameTime;
        /**
         * Player heading 0..15. The player stays at the screen centre; this value drives the drift
         * of everything else through dirDeltaX and dirDeltaY.
         */
        private int movementDir;
        // Bits: 1 left, 2 up, 4 right, 8 down.
        private int keyMask;
        /**
         * keyMask just before the last release. A two-bit value here (3, 6, 9 or 12) makes
         * keyReleased delay re-reading the keys.
         */
        private int lastKeyMask;
        private int targetMovementDir;
        private int turnDirection;
        /**
         * Eight background objects in playfield pixels. scrollClouds moves and wraps them and sets
         * cloudVisible, and paint draws the visible ones with one of two image pairs.
         */
        private int[] cloudX;
        private int[] cloudY;
        private boolean[] cloudVisible;
        /**
         * Two image choices per cloud kind: entry 0 for stage types 0 to 3, entry 1 for stage type
         * 4.
         */
        private int[] cloudSpriteA;
        private int[] cloudSpriteB;
        /**
         * Per-heading step in pixels, stored negated. Objects add dirDelta[movementDir] to drift
         * against the player's flight, and movers subtract dirDelta[their own heading] to travel
         * along it. Heading 0 gives (-4, 0), so while flying east the world slides 4 px left per
         * frame.
         */
        private int[] dirDeltaX;
        private int[] dirDeltaY;
        /**
         * Bullet speed per heading, 13 px on the axes. moveBullets subtracts it and adds the world
         * drift, so a bullet fired east while flying east moves 13 - 4 = 9 px right per frame.
         */
        private int[] bulletDeltaX;
        private int[] bulletDeltaY;
        /**
         * One of the DEATH_STATE values; collisions test only while it is NONE, so the player can
         * be hit once per life.
         */
        private int deathState;
        /**
         * Frame counter with two uses. In the title state it climbs from 6 to 86 in steps of 5 as
         * a minimum title time; in play, the values 100 and 101 delay re-reading the keys after a
         * two-key release.
         */
        private int fadeCounter;
        /**
         * Counts frames up to aimInterval; enemies turn toward the centre once every aimInterval +
         * 1 frames.
         */
        private int aimCounter;
        /**
         * Counts 0..4; the special shot turns one step every fifth frame.
         */
        private int specialAimCounter;
        private int score;
        private int initialStage;
        /**
         * Set with the last boss explosion frame in drawBoss. The update step consumes it once
         * bossDead is true, turning the player east and starting the stage banner.
         */
        private boolean bossExploding;
        /**
         * True from the end of the boss score display until the next stage starts. While it is
         * true, clouds, planes and bullets are not drawn, and the banner and warp sequence run.
         */
        private boolean bossDead;
        /**
         * -1 holds the warp back; 0..33 are frames of the warp bars, and 34 ends the stage. The
         * player drawing also reads it to choose the flashing images.
         */
        private int warpPhase;
        /**
         * Half-widths of the six warp bar rows, changed at fixed warp frames.
         */
        private int[] barHeights;
        /**
         * Counts bonus lives earned; nextBonusScore is the next threshold, starting at 10000 and
         * rising by 50000 each time.
         */
        private int extraLives;
        private int nextBonusScore;
        /**
         * -1 when idle; counts 0..22 frames of the stage banner shown after a boss.
         */
        private int bannerCounter;
        private int highScore;
        /**
         * Parallel bullet arrays indexed by ring slot; bulletActive marks the slots moveBullets
         * moves and paint draws.
         */
        private int[] bulletX;
        private int[] bulletY;
        private int[] bulletHeading;
        private boolean[] bulletActive;
        /**
         * Ring index of the slot the next bullet takes. It wraps at BULLET_LIMIT and takes that
         * slot whether or not its bullet is still flying.
         */
        private int nextBulletSlot;
        private boolean needsRedraw;
        /**
         * Counts the shots of a burst: four frames fire one bullet each, then one frame fires none
         * and the count resets.
         */
        private int burstCounter;
        /**
         * Parallel enemy slot arrays indexed 0..2. enemyAlive marks a used slot, enemyState holds
         * its life stage and enemyHeading its 0..15 heading.
         */
        private int[] enemyPlaneX;
        private int[] enemyPlaneY;
        private int[] enemyState;
        /**
         * True for enemies that count toward activeEnemies and maxEnemies. Only counted enemies
         * turn toward the centre, drop bombs, and fire special or homing shots.
         */
        private boolean[] enemyCounted;
        /**
         * Number of counted enemies spawned and not yet hit. spawnEnemy raises it, and each hit on
         * a counted enemy lowers it at once.
         */
        private int activeEnemies;
        private boolean[] enemyAlive;
        private int[] enemyHeading;
        /**
         * Left by spawnEnemy at the slot it filled, or at MAX_ENEMIES when no slot was free.
         */
        private int currentEnemySlot;
        /**
         * Set when the phase timer runs out; the next frame spawns one enemy and re-arms the
         * timer.
         */
        private boolean spawnPending;
        /**
         * Offsets from (60, 64) to the top-left of the player's 6x6 hit box, per heading; every
         * entry is 3, so the box starts at (57, 61).
         */
        private short[] playerHitOffsetX;
        private short[] playerHitOffsetY;
        /**
         * Offsets from (60, 64) to the top-left of the player image, per heading.
         */
        private short[] playerOffsetX;
        private short[] playerOffsetY;
        /**
         * Indexed by stage type, then heading: the offset from an enemy's position to its image
         * and hit box corner, and the hit box width and height.
         */
        private short[][] frameOffsetX;
        private short[][] frameOffsetY;
        private short[][] hitWidth;
        private short[][] hitHeight;
        /**
         * First image of each stage type's plane frames, used for ACTIVE; the Alt table is used
         * for SHADOW.
         */
        private int[] planeSpriteBase;
        private int[] planeSpriteBaseAlt;
        /**
         * -1 means no game is running, and a new game sets 2. A life is taken when a death leads
         * to the game-over state, and a value below 0 there means the game is over.
         */
        private int lives;
        /**
         * Planes still to destroy before the boss appears. It starts at 24 per stage, and reaching
         * 0 schedules the boss.
         */
        private int enemiesLeft;
        /**
         * True while the boss is on screen and drawn, from startBossFlight until the last frame of
         * its explosion.
         */
        private boolean bossEntering;
        /**
         * Set when the boss has been scheduled; the boss appears when the transition timer runs
         * out.
         */
        private boolean bossSpawnPending;
        /**
         * Starts at 10 and loses 1 per bullet; the drawn frames change below 10 and again below 5.
         */
        private int bossHealth;
        private int bossX;
        private int bossY;
        /**
         * 0 while the boss travels east, 1 while it travels west; updateBossFlight flips it when
         * the boss passes x 160 or -40.
         */
        private int bossSide;
        private int bossAnimState;
        /**
         * Boss hit box and drawing tables per stage type 0..4; bossY minus bossOffsetY is the top
         * of the boss box.
         */
        private int[] bossWidth;
        private int[] bossHeight;
        private short[] bossOffsetY;
        /**
         * Four entries each, for stage types 0 to 3; drawBoss reads them only outside stage type
         * 4.
         */
        private short[] bossGunOffsetX1;
        private short[] bossGunOffsetY1;
        private short[] bossGunOffsetX2;
        private short[] bossGunOffsetY2;
        private short[] bossGunOffsetX3;
        private short[] bossGunOffsetX4;
        /**
         * Boss images for stage types 0 to 3: A and B are the two animation frames while flying
         * west (bossSide 1), C and D while flying east.
         */
        private short[] bossFramesA;
        private short[] bossFramesB;
        private short[] bossFramesC;
        private short[] bossFramesD;
        private boolean bossDying;
        /**
         * Set by every bullet hit on the boss; only stage type 4 reads it, showing image 96 for
         * one frame and then clearing it.
         */
        private boolean hitReaction;
        /**
         * Frames since the boss explosion finished: frames 1..5 show the 3000 points, and frame 10
         * marks the boss dead.
         */
        private int explosionCounter;
        /**
         * The single boss shot: position, heading and whether it is flying; fireShot starts it and
         * moveBullets moves and ends it.
         */
        private int bossShotX;
        private int bossShotY;
        private int bossShotHeading;
        private boolean bossShotActive;
        /**
         * Raised when the wave timer has run out; the next frame places a wingman formation and a
         * pickup.
         */
        private boolean spawnWaveFlag;
        private int[] wingmanX;
        private int[] wingmanY;
        /**
         * One heading shared by all three wingmen, set by setupWingmen; moveEnemies does not turn
         * them.
         */
        private int wingmanHeading;
        private int[] wingmanState;
        private boolean[] wingmanActive;
        /**
         * True while a formation is in flight. setupWingmen does nothing while it is set; it is
         * cleared when any wingman leaves the area or the last one is destroyed.
         */
        private boolean wingmenPlaced;
        /**
         * Wingmen of the current formation not yet destroyed; reaching 0 pays the formation bonus.
         */
        private int wingmenRemaining;
        /**
         * Shows the 2000-point text for 5 frames at the last wingman's position.
         */
        private boolean rewardShown;
        private int rewardX;
        private int rewardY;
        private int rewardCounter;
        /**
         * A falling pickup that zig-zags; powerupFrame swaps between 0 and 1 every 5 ticks and
         * picks both the image and the fall speed.
         */
        private boolean powerupActive;
        private int powerupX;
        private int powerupY;
        private int powerupFrame;
        private int powerupTicks;
        /**
         * Pickups collected this stage, capped at 5; each pickup scores 1000 times the new count.
         */
        private int bonusMultiplier;
        private boolean powerupCollected;
        private int bonusCounter;
        /**
         * Frames between enemy turns, minus one; 4 in the first loop of stages, one less per loop,
         * never below 1.
         */
        private int aimInterval;
        /**
         * An enemy's step is dirDelta * enemySpeedLevel / enemyDivisor; both values come from the
         * stage type and the loop count when a stage starts.
         */
        private int enemySpeedLevel;
        private int enemyDivisor;
        /**
         * Indexed by stageType: base enemy speed and base cap on counted enemies for each of the
         * five stage designs.
         */
        private int[] speedLevelPerStage;
        /**
         * 1-based stage count across loops; stageType = (stageNumber + 4) % 5 picks which of the
         * five designs it uses.
         */
        private int stageNumber;
        private int stageType;
        /**
         * Cap on counted enemies at once for this stage, at most MAX_ENEMIES.
         */
        private int maxEnemies;
        private int[] maxEnemiesPerStage;
        /**
         * Set when the boss is destroyed. While set, firing and steering stop, collisions are
         * skipped and destroyAllOnScreen runs each frame; the next stage entry then advances
         * stageNumber.
         */
        private boolean stageCleared;
        /**
         * Frames since the player's death animation finished; it reaches exitDelay before the
         * game-over state is entered.
         */
        private int exitCounter;
        /**
         * Special shot of stage types 2 and 3: it flies along its heading and turns toward the
         * centre every fifth frame.
         */
        private boolean specialShotActive;
        private int specialShotStage;
        private int specialShotHeading;
        private int specialShotX;
        private int specialShotY;
        /**
         * Indexed by heading / 2 (0..7): the offset from the shot position to its box corner and
         * the box size.
         */
        private int[] specialShotOffsetX;
        private int[] specialShotOffsetY;
        private int[] specialShotHitW;
        private int[] specialShotHitH;
        /**
         * Homing shot of stage type 4: it keeps its launch heading; homingStage 0 and 1 swap its
         * two frames, 2 means hit and 3 ended.
         */
        private boolean homingActive;
        private int homingStage;
        private int homingHeading;
        private int homingX;
        private int homingY;
        /**
         * Bomb of stage type 0: moveEnemies raises bombStage to 5, lifting the bomb 4 px per frame
         * on the way, so it climbs for four frames and then drops 4 px per frame; 6 means hit and
         * 7 ended.
         */
        private boolean bombActive;
        private int bombHeading;
        private int bombStage;
        private int bombX;
        private int bombY;
        /**
         * True while play is paused by command or by returning from a hide; paint then shows only
         * the paused screen.
         */
        private boolean paused;
        /**
         * True from stage entry until the phase timer first runs out. It blocks firing, shows the
         * stage intro text and lengthens the boss delay from 2 s to 5 s.
         */
        private boolean stageIntro;
        private boolean skipPaint;
        /**
         * Shows the post-boss banner with stage number and score.
         */
        private boolean showStageBanner;
        /**
         * When set, the game-over screen draws the final and best scores.
         */
        private boolean gameOverShown;
        private boolean stageStarted;
        private boolean musicPending;
        private boolean resetPending;
        /**
         * Set from the settings screen each time it is painted; playMusic does nothing while it is
         * false.
         */
        private boolean musicEnabled;
        /**
         * Chooses the top-left HUD content: lives icon and count while true, score while false.
         */
        private boolean showLives;
        private int exitDelay;
        /**
         * True for the first stage of a game, which gets longer opening timers (9.2 s phase, 15.8
         * s wave).
         */
        private boolean gameOpening;
        /**
         * False between placing a formation and arming the next wave timer; guards against
         * re-arming it each frame.
         */
        private boolean waveTimerSet;
        private int screenSlide;
        /**
         * Set to 3 when a plane is destroyed outside a cleared stage and counted down by one per
         * frame.
         */
        private int invulnerableTimer;
        private boolean pauseCommandPending;
        private long lastBonusTime;
        private long lastWaveTime;
        private boolean shootingMusicPending;
        /**
         * 1 just after a new game starts and -1 once the looping shooting music has started; any
         * value other than 1 lets paint restart the music each frame.
         */
        private int musicTrack;
        private boolean explosionFlash;
        /**
         * Main menu entry 0..3: play, settings, scores, exit.
         */
        private int menuCursor;
        /**
         * 0 means music on, 1 off; the settings screen applies it to musicEnabled.
         */
        private int musicOption;
        private int optionCursor;
        /**
         * Vertical offset of the scores image, between -90 and 0 in steps of 20.
         */
        private int scrollOffset;
        private Runtime runtime;
        /**
         * Counts paints between System.gc calls.
         */
        private int gcCounter;
        private TimePilotMidlet midlet;
        /**
         * Set by the exit menu entry; the game thread then ends the MIDlet.
         */
        private boolean exitRequested;
        /**
         * Tells how play is re-entered: true after the player's own Resume or Quit, false when a
         * pause or hide came first, in which case the next paint swaps in Resume and Quit and
         * holds play paused.
         */
        private boolean resumeCommandsShown;
        /**
         * True until the shooting music takes over; a return from a hide while it is set restarts
         * the opening music.
         */
        private boolean openingMusicPending;
        private boolean loseLifeFlag;
        private boolean roundOver;
        private long pauseMusicTime;
        private long resumeMusicTime;
        private boolean shootingMusicStarted;
        /**
         * Set by destroyApp; the game thread returns once it sees it.
         */
        private boolean destroyed;
        /**
         * The MIDlet, used by the game thread to call notifyDestroyed.
         */
        private final TimePilotMidlet owner;

        /**
         * Loads the image on first use. If the load fails, the slot stays null and the load is
         * retried at the next draw. Coordinates are relative to the centred playfield.
         */
        public void drawSprite(int i, int x, int y) {
            if (images[i] == null) {
                loadImage(i);
            }
            graphics.drawImage(images[i], offsetX + x, offsetY + y, 0);
        }

        /**
         * Draws exactly as drawSprite does, loading the image first if needed.
         */
        public void drawSpriteAt(int i, int x, int y) {
            if (images[i] == null) {
                loadImage(i);
            }
            graphics.drawImage(images[i], offsetX + x, offsetY + y, 0);
        }

        /**
         * Builds a three-digit, zero-padded resource name: 7 becomes /007.png, 45 becomes /045.png
         * and 120 stays /120.png. A failed load is swallowed and leaves the slot null.
         */
        public void loadImage(int i) {
            try {
                String index;
                if (i < 10) {
                    index = "00" + i;
                } else if (i < 100) {
                    index = "0" + i;
                } else {
                    index = "" + i;
                }
                images[i] = Image.createImage("/" + index + ".png");
            } catch (Exception e) {
            }
        }

        /**
         * Stores a value as four bytes, low byte first, in record 1 of the named store, so the
         * whole int survives and 70000 reads back as 70000. On read, any failure, including a
         * store with no record, returns defaultValue unchanged. On write, the passed value is
         * returned whether or not it was stored.
         */
        public int readOrWriteInt(boolean read,
                String rmsName,
                int defaultValue) {
            try {
                if (read) {
                    byte[] bytes = readRecord(rmsName);
                    // Masking with 0xff, 0xff00 and 0xff0000 undoes the sign extension of Java's
                    // signed bytes. Bytes 0x10, 0x27, 0x00 and 0x00 give 10000.
                    defaultValue = bytes[0] & 0xff | bytes[1] << 8 & 0xff00 | bytes[2] << 16 & 0xff0000
                            | bytes[3] << 24;
                } else {
                    // Writing splits the value with shifts and 0xff masks: 70000, which is
                    // 0x00011170, becomes the bytes 0x70, 0x11, 0x01, 0x00.
                    byte[] bytes = new byte[4];
                    bytes[0] = (byte) (defaultValue & 0xff);
                    bytes[1] = (byte) (defaultValue >> 8 & 0xff);
                    bytes[2] = (byte) (defaultValue >> 16 & 0xff);
                    bytes[3] = (byte) (defaultValue >> 24 & 0xff);
                    writeRecord(rmsName, bytes, 4);
                }
            } catch (Exception rmse) {
            }
            return defaultValue;
        }

        public void update() {
        }

        /**
         * Zero clears the timer instead of setting a deadline equal to frameTime. A cleared
         * timer's getter returns -frameTime, which reads as expired wherever the code tests for a
         * negative value. Calls from key or command callbacks measure from the last paint's
         * frameTime. The other three setters follow the same rule.
         */
        public void setPhaseTimer(long millis) {
            if (millis == 0L) {
                phaseTimer = 0L;
            } else {
                phaseTimer = frameTime + millis;
            }
        }

        /**
         * Milliseconds until the deadline, negative once it has passed. Example: set to 700 at
         * frameTime 10000, a paint at 10500 reads 200 and one at 10750 reads -50.
         */
        public long getPhaseTimer() {
            return phaseTimer - frameTime;
        }

        public void setTransitionTimer(long millis) {
            if (millis == 0L) {
                transitionTimer = 0L;
            } else {
                transitionTimer = frameTime + millis;
            }
        }

        public long getTransitionTimer() {
            return transitionTimer - frameTime;
        }

        public void setWaveTimer(long millis) {
            if (millis == 0L) {
                waveTimer = 0L;
            } else {
                waveTimer = frameTime + millis;
            }
        }

        public long getWaveTimer() {
            return waveTimer - frameTime;
        }

        public void setSpawnTimer(long millis) {
            if (millis == 0L) {
                spawnTimer = 0L;
            } else {
                spawnTimer = frameTime + millis;
            }
        }

        public long getSpawnTimer() {
            return spawnTimer - frameTime;
        }

        /**
         * Chooses the shorter way round the 16-step circle and takes the first step at once; paint
         * takes one more step per frame through turnDirection, and a tie steps down. Example: from
         * 0 to 12, stepping up takes 12 steps and down 4, so movementDir goes 0, 15, 14, 13, 12.
         */
        public void setHeading(int heading) {
            targetMovementDir = heading;
            if (movementDir != heading) {
                if ((heading - movementDir + 16) % 16 >= (movementDir - heading + 16) % 16) {
                    turnCounterClockwise(targetMovementDir);
                    turnDirection = TURN_COUNTERCLOCKWISE;
                } else {
                    turnClockwise(targetMovementDir);
                    turnDirection = TURN_CLOCKWISE;
                }
            }
        }

        /**
         * Steps once toward the target, wrapping 15 to 0. When already there, it ends the turn so
         * paint stops calling it; that happens on the call after the arriving step.
         */
        private void turnClockwise(int targetMovementDir) {
            if (movementDir != targetMovementDir) {
                movementDir++;
                if (movementDir > 15) {
                    movementDir -= 16;
                }
            } else {
                turnDirection = TURN_NONE;
            }
        }

        /**
         * Steps once toward the target, wrapping 0 to 15, and ends the turn on the call after
         * arrival.
         */
        private void turnCounterClockwise(int targetMovementDir) {
            if (movementDir != targetMovementDir) {
                movementDir--;
                if (movementDir < 0) {
                    movementDir += 16;
                }
            } else {
                turnDirection = TURN_NONE;
            }
        }

        // Background objects drift against the flight direction and wrap around the screen.
        private void scrollClouds() {
            // Alternate clouds move at 2/3 and 1/2 of the drift for depth. Integer division
            // truncates toward zero, so a -3 step gives -2 and -1, while a -4 step gives -2 for
            // both.
            cloudX[0] = cloudX[0] + dirDeltaX[movementDir] * 2 / 3;
            cloudY[0] = cloudY[0] + dirDeltaY[movementDir] * 2 / 3;
            cloudX[1] = cloudX[1] + dirDeltaX[movementDir] / 2;
            cloudY[1] = cloudY[1] + dirDeltaY[movementDir] / 2;
            cloudX[2] = cloudX[2] + dirDeltaX[movementDir] / 2;
            cloudY[2] = cloudY[2] + dirDeltaY[movementDir] / 2;
            cloudX[3] = cloudX[3] + dirDeltaX[movementDir] * 2 / 3;
            cloudY[3] = cloudY[3] + dirDeltaY[movementDir] * 2 / 3;
            cloudX[4] = cloudX[4] + dirDeltaX[movementDir] / 2;
            cloudY[4] = cloudY[4] + dirDeltaY[movementDir] / 2;
            cloudX[5] = cloudX[5] + dirDeltaX[movementDir] * 2 / 3;
            cloudY[5] = cloudY[5] + dirDeltaY[movementDir] * 2 / 3;
            cloudX[6] = cloudX[6] + dirDeltaX[movementDir] / 2;
            cloudY[6] = cloudY[6] + dirDeltaY[movementDir] / 2;
            cloudX[7] = cloudX[7] + dirDeltaX[movementDir] * 2 / 3;
            cloudY[7] = cloudY[7] + dirDeltaY[movementDir] * 2 / 3;
            // Clouds wrap between -20 and 140, a 20 px band beyond each edge. cloudVisible skips
            // drawing for clouds outside x -20..119 or y -10..119.
            for (int i = 0; i <= 7; i++) {
                if (cloudX[i] > 140) {
                    cloudX[i] = -20;
                } else if (cloudX[i] < -20) {
                    cloudX[i] = 140;
                }
                if (cloudY[i] > 140) {
                    cloudY[i] = -20;
                } else if (cloudY[i] < -20) {
                    cloudY[i] = 140;
                }
                if (cloudX[i] >= -20 && cloudX[i] < 120 && cloudY[i] >= -10 && cloudY[i] < 120) {
                    cloudVisible[i] = true;
                } else {
                    cloudVisible[i] = false;
                }
            }
        }

        /**
         * Bullets end outside x -5..125 or y 0..120, which frees their slot for the ring.
         */
        private void moveBullets() {
            for (int i = 0; i < BULLET_LIMIT; i++) {
                if (bulletActive[i]) {
                    bulletX[i] += -bulletDeltaX[bulletHeading[i]] + dirDeltaX[movementDir];
                    bulletY[i] += -bulletDeltaY[bulletHeading[i]] + dirDeltaY[movementDir];
                    if (bulletX[i] >= -5 && bulletX[i] <= 125 && bulletY[i] >= 0 && bulletY[i] <= 120) {
                        bulletActive[i] = true;
                    } else {
                        bulletActive[i] = false;
                    }
                }
            }
            // The boss shot moves twice the plane step along its own heading plus the drift, and
            // ends outside x -10..120 or y 0..120.
            if (bossShotActive) {
                bossShotX += -dirDeltaX[bossShotHeading] * 2 + dirDeltaX[movementDir];
                bossShotY += -dirDeltaY[bossShotHeading] * 2 + dirDeltaY[movementDir];
                if (bossShotX >= -10 && bossShotX <= 120 && bossShotY >= 0 && bossShotY <= 120) {
                    bossShotActive = true;
                } else {
                    bossShotActive = false;
                }
            }
        }

        /**
         * Copies the start point for the current heading into the ring slot and marks it active;
         * nothing happens once the player has been hit. Example: with nextBulletSlot 14, the
         * bullet takes slot 14 and the index wraps to 0, so slot 0 is taken next.
         */
        private void fireBullet() {
            if (deathState == DEATH_STATE_NONE) {
                switch (movementDir) {
                    case 0:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_0_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_0_Y;
                        break;
                    case 1:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_1_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_1_Y;
                        break;
                    case 2:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_2_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_2_Y;
                        break;
                    case 3:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_3_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_3_Y;
                        break;
                    case 4:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_4_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_4_Y;
                        break;
                    case 5:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_5_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_5_Y;
                        break;
                    case 6:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_6_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_6_Y;
                        break;
                    case 7:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_7_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_7_Y;
                        break;
                    case 8:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_8_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_8_Y;
                        break;
                    case 9:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_9_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_9_Y;
                        break;
                    case 10:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_10_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_10_Y;
                        break;
                    case 11:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_11_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_11_Y;
                        break;
                    case 12:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_12_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_12_Y;
                        break;
                    case 13:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_13_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_13_Y;
                        break;
                    case 14:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_14_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_14_Y;
                        break;
                    case 15:
                        bulletX[nextBulletSlot] = BULLET_START_POS_HEADING_15_X;
                        bulletY[nextBulletSlot] = BULLET_START_POS_HEADING_15_Y;
                        break;
                    default:
                        break;
                }
                bulletHeading[nextBulletSlot] = movementDir;
                bulletActive[nextBulletSlot] = true;
                nextBulletSlot++;
                if (nextBulletSlot >= BULLET_LIMIT) {
                    nextBulletSlot -= BULLET_LIMIT;
                }
            }
        }

        // Places a new enemy at one of eight screen edges in the first free slot.
        private void spawnEnemy(int edge, int uncounted) {
            // uncounted only takes effect when at most one counted place is left: with maxEnemies
            // 3 and activeEnemies 1, two places are free, so the new enemy is counted regardless.
            // An enemy is also left uncounted when activeEnemies has already reached maxEnemies.
            currentEnemySlot = 0;
            int searching = 1;
            if (maxEnemies - activeEnemies > 1) {
                uncounted = 0;
            }
            // Scans slots 0..2 for the first free one; if all three are in use, the loop ends
            // without spawning.
            while (searching != 0) {
                if (!enemyAlive[currentEnemySlot]) {
                    // Edges 0..7 are the four corners and four edge midpoints, just off-screen,
                    // each with a heading across the field: 0 top-left heading south-east, 1 top
                    // middle south, 2 top-right south-west, 3 left middle east, 4 right middle
                    // west, 5 bottom-left north-east, 6 bottom middle north, 7 bottom-right
                    // north-west.
                    switch (edge) {
                        case 0:
                            enemyPlaneX[currentEnemySlot] = -10;
                            enemyPlaneY[currentEnemySlot] = -10;
                            enemyAlive[currentEnemySlot] = true;
                            enemyHeading[currentEnemySlot] = DIR_SOUTH_EAST;
                            enemyState[currentEnemySlot] = ENEMY_STATE_ACTIVE;
                            if (uncounted == 0 && activeEnemies < maxEnemies) {
                                activeEnemies++;
                                enemyCounted[currentEnemySlot] = true;
                                break;
                            }
                            enemyCounted[currentEnemySlot] = false;
                            break;
                        case 1:
                            enemyPlaneX[currentEnemySlot] = 60;
                            enemyPlaneY[currentEnemySlot] = -10;
                            enemyAlive[currentEnemySlot] = true;
                            enemyState[currentEnemySlot] = ENEMY_STATE_ACTIVE;
                            enemyHeading[currentEnemySlot] = DIR_SOUTH;
                            if (uncounted == 0 && activeEnemies < maxEnemies) {
                                activeEnemies++;
                                enemyCounted[currentEnemySlot] = true;
                                break;
                            }
                            enemyCounted[currentEnemySlot] = false;
                            break;
                        case 2:
                            enemyPlaneX[currentEnemySlot] = 130;
                            enemyPlaneY[currentEnemySlot] = -10;
                            enemyAlive[currentEnemySlot] = true;
                            enemyState[currentEnemySlot] = ENEMY_STATE_ACTIVE;
                            enemyHeading[currentEnemySlot] = DIR_SOUTH_WEST;
                            if (uncounted == 0 && activeEnemies < maxEnemies) {
                                activeEnemies++;
                                enemyCounted[currentEnemySlot] = true;
                                break;
                            }
                            enemyCounted[currentEnemySlot] = false;
                            break;
                        case 3:
                            enemyPlaneX[currentEnemySlot] = -10;
                            enemyPlaneY[currentEnemySlot] = 64;
                            enemyAlive[currentEnemySlot] = true;
                            enemyState[currentEnemySlot] = ENEMY_STATE_ACTIVE;
                            enemyHeading[currentEnemySlot] = DIR_EAST;
                            if (uncounted == 0 && activeEnemies < maxEnemies) {
                                activeEnemies++;
                                enemyCounted[currentEnemySlot] = true;
                                break;
                            }
                            enemyCounted[currentEnemySlot] = false;
                            break;
                        case 4:
                            enemyPlaneX[currentEnemySlot] = 130;
                            enemyPlaneY[currentEnemySlot] = 64;
                            enemyAlive[currentEnemySlot] = true;
                            enemyState[currentEnemySlot] = ENEMY_STATE_ACTIVE;
                            enemyHeading[currentEnemySlot] = DIR_WEST;
                            if (uncounted == 0 && activeEnemies < maxEnemies) {
                                activeEnemies++;
                                enemyCounted[currentEnemySlot] = true;
                                break;
                            }
                            enemyCounted[currentEnemySlot] = false;
                            break;
                        case 5:
                            enemyPlaneX[currentEnemySlot] = -10;
                            enemyPlaneY[currentEnemySlot] = 130;
                            enemyAlive[currentEnemySlot] = true;
                            enemyState[currentEnemySlot] = ENEMY_STATE_ACTIVE;
                            enemyHeading[currentEnemySlot] = DIR_NORTH_EAST;
                            if (uncounted == 0 && activeEnemies < maxEnemies) {
                                activeEnemies++;
                                enemyCounted[currentEnemySlot] = true;
                                break;
                            }
                            enemyCounted[currentEnemySlot] = false;
                            break;
                        case 6:
                            enemyPlaneX[currentEnemySlot] = 60;
                            enemyPlaneY[currentEnemySlot] = 130;
                            enemyAlive[currentEnemySlot] = true;
                            enemyState[currentEnemySlot] = ENEMY_STATE_ACTIVE;
                            enemyHeading[currentEnemySlot] = DIR_NORTH;
                            if (uncounted == 0 && activeEnemies < maxEnemies) {
                                activeEnemies++;
                                enemyCounted[currentEnemySlot] = true;
                                break;
                            }
                            enemyCounted[currentEnemySlot] = false;
                            break;
                        case 7:
                            enemyPlaneX[currentEnemySlot] = 130;
                            enemyPlaneY[currentEnemySlot] = 130;
                            enemyAlive[currentEnemySlot] = true;
                            enemyState[currentEnemySlot] = ENEMY_STATE_ACTIVE;
                            enemyHeading[currentEnemySlot] = DIR_NORTH_WEST;
                            if (uncounted == 0 && activeEnemies < maxEnemies) {
                                activeEnemies++;
                                enemyCounted[currentEnemySlot] = true;
                                break;
                            }
                            enemyCounted[currentEnemySlot] = false;
                            break;
                        default:
                            break;
                    }
                    searching = 0;
                    continue;
                }
                currentEnemySlot++;
                if (currentEnemySlot >= MAX_ENEMIES) {
                    searching = 0;
                }
            }
        }

        /**
         * Moves every enemy, wingman, pickup and enemy shot one frame and applies their edge
         * rules. Enemy positions also decide when bombs, special shots and homing shots are
         * launched.
         */
        private void moveEnemies() {
            for (int e = 0; e < MAX_ENEMIES; e++) {
                if (enemyAlive[e]) {
                    // A hit plane stops flying and only drifts with the background while its
                    // explosion frames play.
                    if (enemyState[e] != ENEMY_STATE_ACTIVE && enemyState[e] != ENEMY_STATE_SHADOW) {
                        enemyPlaneX[e] += dirDeltaX[movementDir];
                        enemyPlaneY[e] += dirDeltaY[movementDir];
                    } else {
                        // The heading is rounded down to even, so planes fly in 8 directions
                        // though they turn in 16 steps. Example, stage 1 (speed 1, divisor 2) with
                        // heading 0: -(-4 * 1) / 2 = 2 px east per frame, plus the drift.
                        enemyPlaneX[e] += -(dirDeltaX[enemyHeading[e] / 2 * 2] * enemySpeedLevel) / enemyDivisor
                                + dirDeltaX[movementDir];
                        enemyPlaneY[e] += -(dirDeltaY[enemyHeading[e] / 2 * 2] * enemySpeedLevel) / enemyDivisor
                                + dirDeltaY[movementDir];
                    }
                    // ACTIVE and SHADOW swap every frame; both can be hit, and drawEnemyPlane
                    // picks a different image base for each.
                    if (enemyState[e] == ENEMY_STATE_ACTIVE) {
                        enemyState[e] = ENEMY_STATE_SHADOW;
                    } else if (enemyState[e] == ENEMY_STATE_SHADOW) {
                        enemyState[e] = ENEMY_STATE_ACTIVE;
                    }
                    // A plane leaving past x 140 re-enters at -20, and one leaving before -20
                    // re-enters at 140. Its y is mirrored about 60 (always for a left exit, only
                    // when y is under 60 for a right exit), clamped to -20..140, and the plane
                    // re-aims at the centre. Example: leaving at (141, 10) re-enters at (-20,
                    // 110).
                    if (enemyPlaneX[e] > 140) {
                        enemyPlaneX[e] = -20;
                        if (enemyPlaneY[e] < 60) {
                            enemyPlaneY[e] = -enemyPlaneY[e] + 120;
                        }
                        if (enemyPlaneY[e] > 140) {
                            enemyPlaneY[e] = 140;
                        } else if (enemyPlaneY[e] < -20) {
                            enemyPlaneY[e] = -20;
                        }
                        enemyHeading[e] = computeTargetHeading(e);
                    } else if (enemyPlaneX[e] < -20) {
                        enemyPlaneX[e] = 140;
                        enemyPlaneY[e] = -enemyPlaneY[e] + 120;
                        if (enemyPlaneY[e] > 140) {
                            enemyPlaneY[e] = 140;
                        } else if (enemyPlaneY[e] < -20) {
                            enemyPlaneY[e] = -20;
                        }
                        enemyHeading[e] = computeTargetHeading(e);
                    }
                    // Vertical exits work the same way with x mirrored in both directions: leaving
                    // at (30, 141) re-enters at (90, -20).
                    if (enemyPlaneY[e] > 140) {
                        enemyPlaneY[e] = -20;
                        enemyPlaneX[e] = -enemyPlaneX[e] + 120;
                        if (enemyPlaneX[e] > 140) {
                            enemyPlaneX[e] = 140;
                        } else if (enemyPlaneX[e] < -20) {
                            enemyPlaneX[e] = -20;
                        }
                        enemyHeading[e] = computeTargetHeading(e);
                    } else if (enemyPlaneY[e] < -20) {
                        enemyPlaneY[e] = 140;
                        enemyPlaneX[e] = -enemyPlaneX[e] + 120;
                        if (enemyPlaneX[e] > 140) {
                            enemyPlaneX[e] = 140;
                        } else if (enemyPlaneX[e] < -20) {
                            enemyPlaneX[e] = -20;
                        }
                        enemyHeading[e] = computeTargetHeading(e);
                    }
                    // Bomb drop, stage type 0 only: a counted, unhit plane flying nearly level
                    // (headings 0, 1, 15 or 7, 8, 9) while inside x 10..20 or 100..110. startBomb
                    // ignores the call while a bomb is in flight.
                    if (stageType == 0
                            && (enemyPlaneX[e] >= 10 && enemyPlaneX[e] <= 20 || enemyPlaneX[e] >= 100 && enemyPlaneX[e] <= 110)
                            && enemyCounted[e] && enemyState[e] < ENEMY_STATE_EXPLODING
                            && (enemyHeading[e] == 0 || enemyHeading[e] == 1 || enemyHeading[e] == 7
                            || enemyHeading[e] == 8 || enemyHeading[e] == 9 || enemyHeading[e] == 15)) {
                        startBomb(enemyPlaneX[e], enemyPlaneY[e], enemyHeading[e]);
                    }
                    // Special or homing launch: a counted, unhit plane just inside an edge band
                    // and heading inward, for example x 0..5 in the upper half with heading 0, 14
                    // or 15. Stage types 2 and 3 launch the special shot and type 4 the homing
                    // shot; each starter ignores the call while its shot is in flight.
                    int x = enemyPlaneX[e];
                    int y = enemyPlaneY[e];
                    int h = enemyHeading[e];
                    if (x >= 0 && x <= 5 && y >= 0 && y <= 64 && (h == 0 || h >= 14)
                            || x >= 0 && x <= 5 && y >= 64 && y <= 120 && h >= 0 && h <= 2
                            || x >= 115 && x <= 120 && y >= 0 && y <= 64 && h >= 8 && h <= 10
                            || x >= 115 && x <= 120 && y >= 64 && y <= 120 && h >= 6 && h <= 8
                            || x >= 0 && x <= 60 && y >= 0 && y <= 5 && h >= 12 && h <= 14
                            || x >= 60 && x <= 120 && y >= 0 && y <= 5 && h >= 10 && h <= 12
                            || x >= 0 && x <= 60 && y >= 107 && y <= 120 && h >= 2 && h <= 4
                            || x >= 60 && x <= 120 && y >= 107 && y <= 120 && h >= 4 && h <= 6) {
                        if (enemyCounted[e] && enemyState[e] < ENEMY_STATE_EXPLODING && (stageType == 2 || stageType == 3)) {
                            startSpecialShot(x, y, h);
                        } else if (enemyCounted[e] && enemyState[e] < ENEMY_STATE_EXPLODING && stageType == 4) {
                            startHoming(x, y, h);
                        }
                    }
                }
            }
            // Wingmen move like enemies with the shared wingmanHeading, but they do not wrap.
            for (int w = 0; w < MAX_WINGMEN; w++) {
                if (wingmanActive[w]) {
                    if (wingmanState[w] != ENEMY_STATE_ACTIVE && wingmanState[w] != ENEMY_STATE_SHADOW) {
                        wingmanX[w] += dirDeltaX[movementDir];
                        wingmanY[w] += dirDeltaY[movementDir];
                    } else {
                        wingmanX[w] += -(dirDeltaX[wingmanHeading / 2 * 2] * enemySpeedLevel) / enemyDivisor
                                + dirDeltaX[movementDir];
                        wingmanY[w] += -(dirDeltaY[wingmanHeading / 2 * 2] * enemySpeedLevel) / enemyDivisor
                                + dirDeltaY[movementDir];
                    }
                    if (wingmanState[w] == ENEMY_STATE_ACTIVE) {
                        wingmanState[w] = ENEMY_STATE_SHADOW;
                    } else if (wingmanState[w] == ENEMY_STATE_SHADOW) {
                        wingmanState[w] = ENEMY_STATE_ACTIVE;
                    }
                    // Leaving -20..139 on either axis removes this wingman and lets setupWingmen
                    // run again.
                    if (wingmanX[w] < -20 || wingmanX[w] >= 140 || wingmanY[w] < -20 || wingmanY[w] >= 140) {
                        wingmanActive[w] = false;
                        wingmenPlaced = false;
                    }
                }
            }
            // Pickup zig-zag: in frame 0 it falls 2 px per frame and in frame 1 1 px. Every fifth
            // tick the frame flips and x jumps 6 px left (into frame 1) or right (back into frame
            // 0).
            if (powerupActive) {
                if (powerupFrame == 0) {
                    powerupTicks++;
                    if (powerupTicks == 5) {
                        powerupFrame = 1;
                        powerupX += -6 + dirDeltaX[movementDir];
                        powerupTicks = 0;
                    } else {
                        powerupX += dirDeltaX[movementDir];
                    }
                    powerupY += 2 + dirDeltaY[movementDir];
                } else if (powerupFrame == 1) {
                    powerupTicks++;
                    if (powerupTicks == 5) {
                        powerupFrame = 0;
                        powerupX += 6 + dirDeltaX[movementDir];
                        powerupTicks = 0;
                    } else {
                        powerupX += dirDeltaX[movementDir];
                    }
                    powerupY += 1 + dirDeltaY[movementDir];
                }
                if (powerupX >= -30 && powerupX < 150 && powerupY >= -30 && powerupY < 140) {
                    powerupActive = true;
                } else {
                    powerupActive = false;
                }
            }
            // The special shot moves at 4/3 of the plane step along its even heading. Leaving the
            // area also starts a 4 s spawn timer, which startSpecialShot waits for.
            if (specialShotActive) {
                specialShotX += -dirDeltaX[specialShotHeading / 2 * 2] * 4 / 3 + dirDeltaX[movementDir];
                specialShotY += -dirDeltaY[specialShotHeading / 2 * 2] * 4 / 3 + dirDeltaY[movementDir];
                if (specialShotX >= -10 && specialShotX < 130 && specialShotY >= -10 && specialShotY < 130) {
                    specialShotActive = true;
                } else {
                    specialShotActive = false;
                    setSpawnTimer(4000L);
                }
            }
            // The homing shot swaps its two frames and moves at 3/2 of the step along its launch
            // heading; it ends outside -10..129 on either axis.
            if (homingActive) {
                if (homingStage == 0) {
                    homingStage = 1;
                } else if (homingStage == 1) {
                    homingStage = 0;
                }
                homingX += -dirDeltaX[homingHeading] * 3 / 2 + dirDeltaX[movementDir];
                homingY += -dirDeltaY[homingHeading] * 3 / 2 + dirDeltaY[movementDir];
                if (homingX >= -10 && homingX < 130 && homingY >= -10 && homingY < 130) {
                    homingActive = true;
                } else {
                    homingActive = false;
                }
            }
            // Both parts of the bomb's path keep the horizontal step of its launch heading plus
            // the drift.
            if (bombActive) {
                if (bombStage < 5) {
                    bombStage++;
                }
                if (bombStage < 5) {
                    bombX += -dirDeltaX[bombHeading] + dirDeltaX[movementDir];
                    bombY += dirDeltaY[movementDir] - 4;
                } else {
                    bombX += -dirDeltaX[bombHeading] + dirDeltaX[movementDir];
                    bombY += dirDeltaY[movementDir] + 4;
                }
                if (bombX >= -10 && bombX < 130 && bombY >= -10 && bombY < 130) {
                    bombActive = true;
                } else {
                    bombActive = false;
                }
            }
        }

        /**
         * Turns each counted enemy one step toward the centre; uncounted enemies keep their
         * heading until they re-aim at an edge wrap.
         */
        private void aimEnemies() {
            for (int e = 0; e < MAX_ENEMIES; e++) {
                if (enemyAlive[e] && enemyCounted[e]) {
                    turnTowardHeading(computeTargetHeading(e), e);
                }
            }
        }

        // Heading from the given object towards the screen centre; -1 is the boss shot, -2 the special shot.
        public int computeTargetHeading(int index) {
            // Stays 0 when the object sits exactly at (60, 64).
            int heading = 0;
            int eX = 0, eY = 0;
            if (index >= 0) {
                eX = enemyPlaneX[index];
                eY = enemyPlaneY[index];
            } else if (index == -1) {
                eX = bossShotX;
                eY = bossShotY;
            } else if (index == -2) {
                eX = specialShotX;
                eY = specialShotY;
            }
            // x 60 is handled apart so the slope below never divides by zero.
            if (eX == 60) {
                if (eY > 64) {
                    heading = 4;
                }
                if (eY < 64) {
                    heading = 12;
                }
            } else {
                // Integer division truncates toward zero. fraction is the slope dy/dx, and
                // fractionEight is four times it, which splits slopes below 1 into finer bands.
                // Example: an enemy at (-10, -10) gives dy -74, dx -70, fraction 1 and heading 15;
                // one at (130, 64) gives fraction 0, fractionEight 0 and heading 9.
                int fraction = (eY - 64) / (eX - 60);
                int fractionEight = (eY - 64) * 4 / (eX - 60);
                if (fraction >= 0 && fraction < 1) {
                    if (fractionEight == 0) {
                        if (eX > 60) {
                            heading = 9;
                        }
                        if (eX < 60) {
                            heading = 1;
                        }
                    } else if (fractionEight >= 1) {
                        if (eX > 60) {
                            heading = 8;
                        }
                        if (eX < 60) {
                            heading = 0;
                        }
                    } else if (fractionEight <= -1) {
                        if (eX > 60) {
                            heading = 10;
                        }
                        if (eX < 60) {
                            heading = 2;
                        }
                    }
                } else if (fraction >= 1 && fraction < 2) {
                    if (eX > 60) {
                        heading = 7;
                    }
                    if (eX < 60) {
                        heading = 15;
                    }
                } else if (fraction >= 2 && fraction < 5) {
                    if (eX > 60) {
                        heading = 6;
                    }
                    if (eX < 60) {
                        heading = 14;
                    }
                } else if (fraction >= 5) {
                    if (eX > 60) {
                        heading = 5;
                    }
                    if (eX < 60) {
                        heading = 13;
                    }
                } else if (fraction <= -5) {
                    if (eX > 60) {
                        heading = 13;
                    }
                    if (eX < 60) {
                        heading = 5;
                    }
                } else if (fraction <= -2 && fraction > -5) {
                    if (eX > 60) {
                        heading = 12;
                    }
                    if (eX < 60) {
                        heading = 4;
                    }
                } else if (fraction > -2 && fraction <= -1) {
                    if (eX > 60) {
                        heading = 11;
                    }
                    if (eX < 60) {
                        heading = 3;
                    }
                }
            }
            return heading;
        }

        /**
         * Snaps to the target when the numeric difference is at most 1; otherwise steps one way
         * round, the shorter way, with ties stepping down. Example: from 3 toward 10, up takes 7
         * and down 9, so the heading becomes 4. From 15 toward 0 the difference is 15, so it steps
         * up and wraps to 0.
         */
        public void turnTowardHeading(int heading, int e) {
            if (enemyHeading[e] != heading) {
                if (enemyHeading[e] - heading >= -1 && enemyHeading[e] - heading <= 1) {
                    enemyHeading[e] = heading;
                } else if ((heading - enemyHeading[e] + 16) % 16 >= (enemyHeading[e] - heading + 16) % 16) {
                    enemyHeading[e]--;
                    if (enemyHeading[e] < 0) {
                        enemyHeading[e] += 16;
                    }
                } else {
                    enemyHeading[e]++;
                    if (enemyHeading[e] > 15) {
                        enemyHeading[e] -= 16;
                    }
                }
            }
        }

        /**
         * Tests each active bullet against every enemy, wingman, the boss and the three enemy shot
         * kinds, then tests the player's box against the same planes plus the pickup and every
         * enemy shot. A hit only sets the target's hit stage and adds points; the draw step plays
         * out explosions and frees slots.
         */
        public void checkCollisions() {
            // Player box corner: (60 - 3, 60 - 3 + 4) = (57, 61) for every heading, sized 6x6
            // below.
            int x = 60 - playerHitOffsetX[movementDir];
            int y = 60 - playerHitOffsetY[movementDir] + 4;
            for (int b = 0; b < BULLET_LIMIT; b++) {
                if (bulletActive[b]) {
                    int bx = bulletX[b];
                    int by = bulletY[b];
                    int e = 0;
                    // Enemy box: position minus the frame offset for the stage type and heading,
                    // sized by hitWidth and hitHeight; a bullet is a 2x2 box. The three enemy
                    // slots and three wingmen are written out one by one.
                    if (enemyAlive[e] && enemyState[e] <= ENEMY_STATE_SHADOW
                            && rectsOverlap(enemyPlaneX[e] - frameOffsetX[stageType][enemyHeading[e]], enemyPlaneY[e] - frameOffsetY[stageType][enemyHeading[e]],
                                    hitWidth[stageType][enemyHeading[e]], hitHeight[stageType][enemyHeading[e]], bx, by, 2, 2)) {
                        // enemiesLeft drops for every plane, counted or not, but activeEnemies
                        // only for counted ones, so it stays equal to the counted enemies not yet
                        // hit.
                        enemyState[e] = ENEMY_STATE_EXPLODING;
                        enemiesLeft--;
                        bulletActive[b] = false;
                        score += SCORE_PER_ENEMY;
                        if (enemyCounted[e]) {
                            activeEnemies--;
                        }
                    }
                    e = 1;
                    if (enemyAlive[e] && enemyState[e] <= ENEMY_STATE_SHADOW
                            && rectsOverlap(enemyPlaneX[e] - frameOffsetX[stageType][enemyHeading[e]], enemyPlaneY[e] - frameOffsetY[stageType][enemyHeading[e]],
                                    hitWidth[stageType][enemyHeading[e]], hitHeight[stageType][enemyHeading[e]], bx, by, 2, 2)) {
                        enemyState[e] = ENEMY_STATE_EXPLODING;
                        enemiesLeft--;
                        bulletActive[b] = false;
                        score += SCORE_PER_ENEMY;
                        if (enemyCounted[e]) {
                            activeEnemies--;
                        }
                    }
                    e = 2;
                    if (enemyAlive[e] && enemyState[e] <= ENEMY_STATE_SHADOW
                            && rectsOverlap(enemyPlaneX[e] - frameOffsetX[stageType][enemyHeading[e]], enemyPlaneY[e] - frameOffsetY[stageType][enemyHeading[e]],
                                    hitWidth[stageType][enemyHeading[e]], hitHeight[stageType][enemyHeading[e]], bx, by, 2, 2)) {
                        enemyState[e] = ENEMY_STATE_EXPLODING;
                        enemiesLeft--;
                        bulletActive[b] = false;
                        score += SCORE_PER_ENEMY;
                        if (enemyCounted[e]) {
                            activeEnemies--;
                        }
                    }
                    // Wingmen also count toward enemiesLeft. Destroying the last of three pays
                    // 2000 on top of the 100 and shows the reward text at that wingman.
                    int w = 0;
                    if (wingmanActive[w] && wingmanState[w] <= ENEMY_STATE_SHADOW
                            && rectsOverlap(wingmanX[w] - frameOffsetX[stageType][wingmanHeading], wingmanY[w] - frameOffsetY[stageType][wingmanHeading],
                                    hitWidth[stageType][wingmanHeading], hitHeight[stageType][wingmanHeading], bx, by, 2, 2)) {
                        wingmanState[w] = ENEMY_STATE_EXPLODING;
                        enemiesLeft--;
                        bulletActive[b] = false;
                        wingmenRemaining--;
                        score += SCORE_PER_ENEMY;
                        if (wingmenRemaining == 0) {
                            wingmenPlaced = false;
                            score += SCORE_PER_WAVE;
                            rewardShown = true;
                            rewardX = wingmanX[w];
                            rewardY = wingmanY[w];
                        }
                    }
                    w = 1;
                    if (wingmanActive[w] && wingmanState[w] <= ENEMY_STATE_SHADOW
                            && rectsOverlap(wingmanX[w] - frameOffsetX[stageType][wingmanHeading], wingmanY[w] - frameOffsetY[stageType][wingmanHeading],
                                    hitWidth[stageType][wingmanHeading], hitHeight[stageType][wingmanHeading], bx, by, 2, 2)) {
                        wingmanState[w] = ENEMY_STATE_EXPLODING;
                        enemiesLeft--;
                        bulletActive[b] = false;
                        wingmenRemaining--;
                        score += SCORE_PER_ENEMY;
                        if (wingmenRemaining == 0) {
                            wingmenPlaced = false;
                            score += SCORE_PER_WAVE;
                            rewardShown = true;
                            rewardX = wingmanX[w];
                            rewardY = wingmanY[w];
                        }
                    }
                    w = 2;
                    if (wingmanActive[w] && wingmanState[w] <= ENEMY_STATE_SHADOW
                            && rectsOverlap(wingmanX[w] - frameOffsetX[stageType][wingmanHeading], wingmanY[w] - frameOffsetY[stageType][wingmanHeading],
                                    hitWidth[stageType][wingmanHeading], hitHeight[stageType][wingmanHeading], bx, by, 2, 2)) {
                        wingmanState[w] = ENEMY_STATE_EXPLODING;
                        enemiesLeft--;
                        bulletActive[b] = false;
                        wingmenRemaining--;
                        score += SCORE_PER_ENEMY;
                        if (wingmenRemaining == 0) {
                            wingmenPlaced = false;
                            score += SCORE_PER_WAVE;
                            rewardShown = true;
                            rewardX = wingmanX[w];
                            rewardY = wingmanY[w];
                        }
                    }
                    // The boss loses one health per bullet and starts exploding at 0.
                    // bossAnimState 0 and 1 are its flight frames; 2 and above are its explosion.
                    // Setting stageCleared here makes paint clear the rest of the screen through
                    // destroyAllOnScreen on each later frame.
                    if (bossEntering && bossAnimState <= 1
                            && rectsOverlap(bossX, bossY - bossOffsetY[stageType], bossWidth[stageType], bossHeight[stageType], bx, by, 2, 2)) {
                        bossHealth--;
                        hitReaction = true;
                        bulletActive[b] = false;
                        if (bossHealth <= 0) {
                            bossAnimState = 2;
                            stageCleared = true;
                            destroyAllOnScreen();
                        }
                    }
                    // A hit special shot moves to stage 1; drawActiveShots then draws its last
                    // frame and ends it.
                    if (specialShotActive && specialShotStage == SPECIAL_SHOT_STAGE_APPROACH
                            && rectsOverlap(specialShotX - specialShotOffsetX[specialShotHeading / 2], specialShotY - specialShotOffsetY[specialShotHeading / 2],
                                    specialShotHitW[specialShotHeading / 2], specialShotHitH[specialShotHeading / 2], bx, by, 2, 2)) {
                        bulletActive[b] = false;
                        specialShotStage = 1;
                        score += SCORE_PER_ENEMY;
                    }
                    // Homing shots and bombs are hittable until their hit stage; the hit stage
                    // makes the draw step end them.
                    if (homingActive && homingStage <= 1
                            && rectsOverlap(homingX, homingY, 4, 6, bx, by, 2, 2)) {
                        bulletActive[b] = false;
                        homingStage = 2;
                        score += SCORE_PER_ENEMY;
                    }
                    if (bombActive && bombStage <= 5
                            && rectsOverlap(bombX, bombY, 6, 3, bx, by, 2, 2)) {
                        bulletActive[b] = false;
                        bombStage = 6;
                        score += SCORE_PER_ENEMY;
                    }
                }
            }
            // Player collisions are tested only while deathState is NONE, so at most one hit is
            // taken. Ramming a plane still destroys it and scores 100.
            for (int e = 0; e < MAX_ENEMIES; e++) {
                if (enemyAlive[e] && enemyState[e] <= ENEMY_STATE_SHADOW && deathState == DEATH_STATE_NONE
                        && rectsOverlap(enemyPlaneX[e] - frameOffsetX[stageType][enemyHeading[e]], enemyPlaneY[e] - frameOffsetY[stageType][enemyHeading[e]],
                                hitWidth[stageType][enemyHeading[e]], hitHeight[stageType][enemyHeading[e]], x, y, 6, 6)) {
                    deathState = DEATH_STATE_FADING;
                    enemyState[e] = ENEMY_STATE_EXPLODING;
                    enemiesLeft--;
                    score += SCORE_PER_ENEMY;
                    if (enemyCounted[e]) {
                        activeEnemies--;
                    }
                }
            }
            for (int w = 0; w < MAX_WINGMEN; w++) {
                if (wingmanActive[w] && wingmanState[w] <= ENEMY_STATE_SHADOW && deathState == DEATH_STATE_NONE
                        && rectsOverlap(wingmanX[w] - frameOffsetX[stageType][wingmanHeading], wingmanY[w] - frameOffsetY[stageType][wingmanHeading],
                                hitWidth[stageType][wingmanHeading], hitHeight[stageType][wingmanHeading], x, y, 6, 6)) {
                    deathState = DEATH_STATE_FADING;
                    wingmanState[w] = ENEMY_STATE_EXPLODING;
                    enemiesLeft--;
                    score += SCORE_PER_ENEMY;
                    wingmenRemaining--;
                    if (wingmenRemaining == 0) {
                        wingmenPlaced = false;
                        rewardShown = true;
                        rewardX = wingmanX[w];
                        score += SCORE_PER_WAVE;
                        rewardY = wingmanY[w];
                    }
                }
            }
            // Touching the boss kills the player and destroys the boss at once, which clears the
            // stage.
            if (bossEntering && bossAnimState <= 1 && deathState == DEATH_STATE_NONE
                    && rectsOverlap(bossX, bossY - bossOffsetY[stageType], bossWidth[stageType], bossHeight[stageType], x, y, 6, 6)) {
                deathState = DEATH_STATE_FADING;
                bossHealth = 0;
                bossAnimState = 2;
                stageCleared = true;
                destroyAllOnScreen();
            }
            // Example: the third pickup of a stage scores 3000, and from the fifth on each scores
            // 5000.
            if (powerupActive && deathState == DEATH_STATE_NONE
                    && rectsOverlap(powerupX, powerupY, 16, 16, x, y, 6, 6)) {
                powerupActive = false;
                powerupCollected = true;
                bonusMultiplier++;
                if (bonusMultiplier > 5) {
                    bonusMultiplier = 5;
                }
                score += bonusMultiplier * 1000;
            }
            // The boss shot and the special shot kill the player without scoring; homing shots and
            // bombs also score 100 when they hit the player.
            if (bossShotActive && deathState == DEATH_STATE_NONE
                    && rectsOverlap(x, y, 6, 6, bossShotX, bossShotY, 2, 2)) {
                deathState = DEATH_STATE_FADING;
                bossShotActive = false;
            }
            if (specialShotActive && deathState == DEATH_STATE_NONE && specialShotStage == SPECIAL_SHOT_STAGE_APPROACH
                    && rectsOverlap(x, y, 6, 6, specialShotX - specialShotOffsetX[specialShotHeading / 2],
                            specialShotY - specialShotOffsetY[specialShotHeading / 2], specialShotHitW[specialShotHeading / 2], specialShotHitH[specialShotHeading / 2])) {
                deathState = DEATH_STATE_FADING;
                specialShotStage = 1;
            }
            if (homingActive && homingStage <= 1 && deathState == DEATH_STATE_NONE
                    && rectsOverlap(x, y, 6, 6, homingX, homingY, 4, 6)) {
                deathState = DEATH_STATE_FADING;
                homingStage = 2;
                score += SCORE_PER_ENEMY;
            }
            if (bombActive && bombStage <= 5 && deathState == DEATH_STATE_NONE
                    && rectsOverlap(x, y, 6, 6, bombX, bombY, 6, 3)) {
                deathState = DEATH_STATE_FADING;
                bombStage = 6;
                score += SCORE_PER_ENEMY;
            }
        }

        /**
         * True when the left or right edge of box 2 lies within box 1's x span, edges included,
         * and its top or bottom edge lies within box 1's y span. Example: box 1 at (0, 0) sized
         * 10x10 and box 2 at (9, 9) sized 2x2 overlap; box 2 at (11, 5) does not.
         */
        public boolean rectsOverlap(int x1, int y1, int width1, int height1,
                int x2, int y2, int width2, int height2) {
            return (((x2 >= x1 && x2 <= x1 + width1)
                    || (x2 + width2 >= x1 && x2 + width2 <= x1 + width1))
                    && ((y2 >= y1 && y2 <= y1 + height1)
                    || (y2 + height2 >= y1 && y2 + height2 <= y1 + height1)));
        }

        /**
         * Puts the boss just off the left edge (side 0) or right edge (side 1) at y 46 with full
         * health. Any other side value leaves the position as it was but still marks the boss
         * entering.
         */
        public void startBossFlight(int side) {
            bossEntering = true;
            bossHealth = 10;
            switch (side) {
                case 0:
                    bossX = -20;
                    bossY = 46;
                    bossSide = 0;
                    bossAnimState = 0;
                    break;
                case 1:
                    bossX = 140;
                    bossY = 46;
                    bossSide = 1;
                    bossAnimState = 1;
                    break;
                default:
                    break;
            }
        }

        public void updateBossFlight() {
            int direction = 0;
            // Only the two flight states move the boss; once an explosion state is set this does
            // nothing.
            if (bossEntering && bossAnimState < 2) {
                if (bossAnimState == 0) {
                    bossAnimState = 1;
                } else if (bossAnimState == 1) {
                    bossAnimState = 0;
                }
                if (bossSide == 0) {
                    direction = DIR_EAST;
                } else if (bossSide == 1) {
                    direction = DIR_WEST;
                }
                if (bossAnimState != 0 && bossAnimState != 1) {
                    bossX += dirDeltaX[movementDir];
                    bossY += dirDeltaY[movementDir];
                } else {
                    // The boss moves +4 px per frame for heading 0 and -4 for heading 8, plus drift.
                    bossX += -dirDeltaX[direction] + dirDeltaX[movementDir];
                    bossY += dirDeltaY[movementDir];
                }
                // Past x 160 or before -40 the boss turns round, 20 px higher each time, and its y
                // wraps between -20 and 140.
                if (bossX > 160) {
                    bossY -= 20;
                    bossSide = 1;
                } else if (bossX < -40) {
                    bossY -= 20;
                    bossSide = 0;
                }
                if (bossY > 140) {
                    bossY = -20;
                } else if (bossY < -20) {
                    bossY = 140;
                }
                // The boss fires while inside an edge band: x -10..0 or 110..120, or y 0..5 or
                // 105..110. fireShot ignores this while a shot is in flight.
                if (bossX >= -10 && bossX <= 0 || bossX >= 110 && bossX <= 120
                        || bossY >= 0 && bossY <= 5 || bossY >= 105 && bossY <= 110) {
                    fireShot();
                }
            }
        }

        private void fireShot() {
            if (!bossShotActive) {
                // The position must be set first, because computeTargetHeading(-1) reads
                // bossShotX and bossShotY. The shot starts at the boss's horizontal middle.
                bossShotX = bossX + bossWidth[stageType] / 2;
                bossShotY = bossY;
                // Takes the aim heading one step higher. Example: a boss at (-10, 46) of width 30
                // fires from (5, 46); dy -18 and dx -55 give fraction 0 and fractionEight 1, so
                // heading 0, and the shot flies on heading 1.
                bossShotHeading = (computeTargetHeading(-1) + 1) % 16;
                bossShotActive = true;
            }
        }

        /**
         * type 0..10 picks the column: x = type * 10 + 10, so 10..110, starting at y -5. One
         * pickup at a time, and none while the player is hit, the boss is present or the stage is
         * cleared.
         */
        private void spawnPowerup(int type) {
            if (!powerupActive && deathState == DEATH_STATE_NONE && !bossEntering && !stageCleared) {
                powerupFrame = 0;
                powerupActive = true;
                powerupX = type * 10 + 10;
                powerupY = -5;
                powerupTicks = 0;
            }
        }

        /**
         * Places the three-plane formation just outside the edge ahead of the player, heading back
         * across the field; player headings are grouped in pairs, so flying on 0 or 1 puts them at
         * the right edge heading west. Does nothing while a formation is placed.
         */
        private void setupWingmen() {
            if (!wingmenPlaced) {
                switch (movementDir) {
                    case 0:
                    case 1:
                        wingmanX[0] = 130;
                        wingmanY[0] = 64;
                        wingmanX[1] = 120;
                        wingmanY[1] = 54;
                        wingmanX[2] = 120;
                        wingmanY[2] = 74;
                        wingmanHeading = DIR_WEST;
                        break;
                    case 2:
                    case 3:
                        wingmanX[0] = 130;
                        wingmanY[0] = -10;
                        wingmanX[1] = 110;
                        wingmanY[1] = -10;
                        wingmanX[2] = 130;
                        wingmanY[2] = 10;
                        wingmanHeading = DIR_SOUTH_WEST;
                        break;
                    case 4:
                    case 5:
                        wingmanX[0] = 45;
                        wingmanY[0] = 0;
                        wingmanX[1] = 60;
                        wingmanY[1] = -10;
                        wingmanX[2] = 75;
                        wingmanY[2] = 0;
                        wingmanHeading = DIR_SOUTH;
                        break;
                    case 6:
                    case 7:
                        wingmanX[0] = -10;
                        wingmanY[0] = -10;
                        wingmanX[1] = 10;
                        wingmanY[1] = -10;
                        wingmanX[2] = -10;
                        wingmanY[2] = 10;
                        wingmanHeading = DIR_SOUTH_EAST;
                        break;
                    case 8:
                    case 9:
                        wingmanX[0] = 0;
                        wingmanY[0] = 54;
                        wingmanX[1] = -10;
                        wingmanY[1] = 64;
                        wingmanX[2] = 0;
                        wingmanY[2] = 74;
                        wingmanHeading = DIR_EAST;
                        break;
                    case 10:
                    case 11:
                        wingmanX[0] = -10;
                        wingmanY[0] = 110;
                        wingmanX[1] = -10;
                        wingmanY[1] = 130;
                        wingmanX[2] = 10;
                        wingmanY[2] = 130;
                        wingmanHeading = DIR_NORTH_EAST;
                        break;
                    case 12:
                    case 13:
                        wingmanX[0] = 45;
                        wingmanY[0] = 120;
                        wingmanX[1] = 60;
                        wingmanY[1] = 130;
                        wingmanX[2] = 75;
                        wingmanY[2] = 120;
                        wingmanHeading = DIR_NORTH;
                        break;
                    case 14:
                    case 15:
                        wingmanX[0] = 110;
                        wingmanY[0] = 130;
                        wingmanX[1] = 130;
                        wingmanY[1] = 130;
                        wingmanX[2] = 130;
                        wingmanY[2] = 110;
                        wingmanHeading = DIR_NORTH_WEST;
                        break;
                    default:
                        break;
                }
                // All three restart as flying planes, so the formation bonus needs three new
                // kills.
                for (int i = 0; i < MAX_WINGMEN; i++) {
                    wingmanState[i] = ENEMY_STATE_ACTIVE;
                    wingmanActive[i] = true;
                }
                wingmenRemaining = MAX_WINGMEN;
                wingmenPlaced = true;
            }
        }

        // Destroys every enemy, wingman and shot currently on screen.
        private void destroyAllOnScreen() {
            for (int e = 0; e < MAX_ENEMIES; e++) {
                // Everything cleared here is scored and taken off enemiesLeft as if shot. Paint
                // calls this on every frame while stageCleared is set, and spawning is blocked
                // then, so nothing stays on screen.
                if (enemyAlive[e] && enemyState[e] <= ENEMY_STATE_SHADOW) {
                    enemyState[e] = ENEMY_STATE_EXPLODING;
                    enemiesLeft--;
                    score += SCORE_PER_ENEMY;
                    if (enemyCounted[e]) {
                        activeEnemies--;
                    }
                }
            }
            for (int w = 0; w < MAX_WINGMEN; w++) {
                if (wingmanActive[w] && wingmanState[w] <= ENEMY_STATE_SHADOW) {
                    wingmanState[w] = ENEMY_STATE_EXPLODING;
                    enemiesLeft--;
                    score += SCORE_PER_ENEMY;
                    wingmenRemaining--;
                    if (wingmenRemaining == 0) {
                        wingmenPlaced = false;
                        rewardShown = true;
                        score += SCORE_PER_WAVE;
                        rewardX = wingmanX[w];
                        rewardY = wingmanY[w];
                    }
                }
            }
            // Enemy shots in flight switch to their hit stages and score 100 each, and the draw
            // step ends them; the boss shot simply disappears.
            if (specialShotActive && specialShotStage == SPECIAL_SHOT_STAGE_APPROACH) {
                specialShotStage = 1;
                score += SCORE_PER_ENEMY;
            }
            if (homingActive && homingStage < 2) {
                homingStage = 2;
                score += SCORE_PER_ENEMY;
            }
            if (bombActive && bombStage < 6) {
                bombStage = 6;
                score += SCORE_PER_ENEMY;
            }
            bossShotActive = false;
        }

        /**
         * Starts only when no special shot is flying and the spawn timer has run out; the shot
         * starts at the launching plane with its heading.
         */
        private void startSpecialShot(int x, int y, int heading) {
            if (!specialShotActive && getSpawnTimer() < 0L) {
                specialShotX = x;
                specialShotY = y;
                specialShotHeading = heading;
                specialShotStage = SPECIAL_SHOT_STAGE_APPROACH;
                specialShotActive = true;
            }
        }

        /**
         * Starts only when no bomb is flying, at the plane's position and with its heading.
         */
        private void startBomb(int x, int y, int heading) {
            if (!bombActive) {
                bombX = x;
                bombY = y;
                bombHeading = heading;
                bombStage = 0;
                bombActive = true;
            }
        }

        /**
         * Turns the special shot one step toward the centre; paint calls this every fifth frame.
         */
        private void updateSpecialAim() {
            if (specialShotActive) {
                turnSpecialShot(computeTargetHeading(-2));
            }
        }

        /**
         * Same turning rule as turnTowardHeading, applied to specialShotHeading.
         */
        public void turnSpecialShot(int heading) {
            if (specialShotHeading != heading) {
                if (specialShotHeading - heading >= -1 && specialShotHeading - heading <= 1) {
                    specialShotHeading = heading;
                } else if ((heading - specialShotHeading + 16) % 16 >= (specialShotHeading - heading + 16) % 16) {
                    specialShotHeading--;
                    if (specialShotHeading < 0) {
                        specialShotHeading += 16;
                    }
                } else {
                    specialShotHeading++;
                    if (specialShotHeading > 15) {
                        specialShotHeading -= 16;
                    }
                }
            }
        }

        /**
         * Starts at the plane's position shifted by (-1, -2) and keeps the plane's heading.
         */
        private void startHoming(int x, int y, int heading) {
            if (!homingActive) {
                homingX = x - 1;
                homingY = y - 2;
                this.homingHeading = heading;
                homingStage = 0;
                homingActive = true;
            }
        }

        /**
         * Draw step for enemies, run by paint after the update step. A hit plane shows image 44
         * for one frame and image 45 the next, and its slot is freed on that second frame, so
         * spawnEnemy can reuse the slot from the frame after. Flying planes are drawn by heading
         * and state.
         */
        private void updateEnemyStates() {
            for (int e = 0; e < MAX_ENEMIES; e++) {
                if (enemyAlive[e]) {
                    if (enemyState[e] != ENEMY_STATE_ACTIVE && enemyState[e] != ENEMY_STATE_SHADOW) {
                        if (enemyState[e] == ENEMY_STATE_EXPLODING) {
                            if (!stageCleared) {
                                // A plane destroyed in a cleared stage leaves invulnerableTimer as
                                // it was.
                                invulnerableTimer = 3;
                            }
                            enemyState[e] = ENEMY_STATE_REMOVED;
                            drawSprite(44, enemyPlaneX[e] - frameOffsetX[stageType][enemyHeading[e]],
                                    enemyPlaneY[e] - frameOffsetY[stageType][enemyHeading[e]]);
                        } else if (enemyState[e] == ENEMY_STATE_REMOVED) {
                            enemyAlive[e] = false;
                            drawSprite(45, enemyPlaneX[e] - frameOffsetX[stageType][enemyHeading[e]],
                                    enemyPlaneY[e] - frameOffsetY[stageType][enemyHeading[e]]);
                        }
                    } else {
                        drawEnemyPlane(enemyHeading[e], enemyState[e], enemyPlaneX[e], enemyPlaneY[e]);
                    }
                }
            }
        }

        /**
         * Stage types 0, 1 and 3 use eight images per base, one per heading pair (base + heading /
         * 2), and type 4 uses one image per state. Stage type 2 draws image 78 first, shifted
         * right by a heading-dependent amount, then one of five plane images chosen by heading
         * group.
         */
        private void drawEnemyPlane(int heading, int state, int x, int y) {
            if (stageType != 0 && stageType != 1 && stageType != 3) {
                // Heading groups for type 2: 0; 1, 2, 14, 15; 3 to 5 and 11 to 13; 6, 7, 9, 10;
                // and 8.
                if (stageType == 2) {
                    if (state == ENEMY_STATE_ACTIVE) {
                        switch (heading) {
                            case 0:
                                drawSprite(78, x - frameOffsetX[stageType][heading] + 10, y - frameOffsetY[stageType][heading]);
                                drawSprite(planeSpriteBase[stageType], x - frameOffsetX[stageType][heading], y - frameOffsetY[stageType][heading]);
                                break;
                            case 1:
                            case 2:
                            case 14:
                            case 15:
                                drawSprite(78, x - frameOffsetX[stageType][heading] + 7, y - frameOffsetY[stageType][heading]);
                                drawSprite(planeSpriteBase[stageType] + 1, x - frameOffsetX[stageType][heading], y - frameOffsetY[stageType][heading]);
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 11:
                            case 12:
                            case 13:
                                drawSprite(78, x - frameOffsetX[stageType][heading] + 7, y - frameOffsetY[stageType][heading]);
                                drawSprite(planeSpriteBase[stageType] + 2, x - frameOffsetX[stageType][heading], y - frameOffsetY[stageType][heading]);
                                break;
                            case 6:
                            case 7:
                            case 9:
                            case 10:
                                drawSprite(78, x - frameOffsetX[stageType][heading] + 7, y - frameOffsetY[stageType][heading]);
                                drawSprite(planeSpriteBase[stageType] + 3, x - frameOffsetX[stageType][heading], y - frameOffsetY[stageType][heading]);
                                break;
                            case 8:
                                drawSprite(78, x - frameOffsetX[stageType][heading] + 7, y - frameOffsetY[stageType][heading]);
                                drawSprite(planeSpriteBase[stageType] + 4, x - frameOffsetX[stageType][heading], y - frameOffsetY[stageType][heading]);
                                break;
                            default:
                                break;
                        }
                    } else if (state == ENEMY_STATE_SHADOW) {
                        switch (heading) {
                            case 0:
                                drawSprite(78, x - frameOffsetX[stageType][heading] + 3, y - frameOffsetY[stageType][heading]);
                                drawSprite(planeSpriteBaseAlt[stageType], x - frameOffsetX[stageType][heading], y - frameOffsetY[stageType][heading]);
                                break;
                            case 1:
                            case 2:
                            case 14:
                            case 15:
                                drawSprite(78, x - frameOffsetX[stageType][heading], y - frameOffsetY[stageType][heading]);
                                drawSprite(planeSpriteBaseAlt[stageType] + 1, x - frameOffsetX[stageType][heading], y - frameOffsetY[stageType][heading]);
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 11:
                            case 12:
                            case 13:
                                drawSprite(78, x - frameOffsetX[stageType][heading], y - frameOffsetY[stageType][heading]);
                                drawSprite(planeSpriteBaseAlt[stageType] + 2, x - frameOffsetX[stageType][heading], y - frameOffsetY[stageType][heading]);
                                break;
                            case 6:
                            case 7:
                            case 9:
                            case 10:
                                drawSprite(78, x - frameOffsetX[stageType][heading], y - frameOffsetY[stageType][heading]);
                                drawSprite(planeSpriteBaseAlt[stageType] + 3, x - frameOffsetX[stageType][heading], y - frameOffsetY[stageType][heading]);
                                break;
                            case 8:
                                drawSprite(78, x - frameOffsetX[stageType][heading], y - frameOffsetY[stageType][heading]);
                                drawSprite(planeSpriteBaseAlt[stageType] + 4, x - frameOffsetX[stageType][heading], y - frameOffsetY[stageType][heading]);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (stageType == 4) {
                    if (state == ENEMY_STATE_ACTIVE) {
                        drawSprite(planeSpriteBaseAlt[stageType],
                                x - frameOffsetX[stageType][heading],
                                y - frameOffsetY[stageType][heading]);
                    } else {
                        drawSprite(planeSpriteBase[stageType],
                                x - frameOffsetX[stageType][heading],
                                y - frameOffsetY[stageType][heading]);
                    }
                }
            } else if (state == ENEMY_STATE_ACTIVE) {
                // For stage types 0, 1 and 3 both base tables hold the same value, so ACTIVE and
                // SHADOW draw the same image.
                drawSprite(planeSpriteBase[stageType] + heading / 2,
                        x - frameOffsetX[stageType][heading],
                        y - frameOffsetY[stageType][heading]);
            } else if (state == ENEMY_STATE_SHADOW) {
                drawSprite(planeSpriteBaseAlt[stageType] + heading / 2,
                        x - frameOffsetX[stageType][heading],
                        y - frameOffsetY[stageType][heading]);
            }
        }

        /**
         * Same explosion and drawing steps as updateEnemyStates, applied to the wingmen with their
         * shared heading.
         */
        private void updateWingmen() {
            for (int w = 0; w < MAX_WINGMEN; w++) {
                if (wingmanActive[w]) {
                    if (wingmanState[w] != ENEMY_STATE_ACTIVE && wingmanState[w] != ENEMY_STATE_SHADOW) {
                        if (wingmanState[w] == ENEMY_STATE_EXPLODING) {
                            if (!stageCleared) {
                                invulnerableTimer = 3;
                            }
                            wingmanState[w] = ENEMY_STATE_REMOVED;
                            drawSprite(44, wingmanX[w] - frameOffsetX[stageType][wingmanHeading],
                                    wingmanY[w] - frameOffsetY[stageType][wingmanHeading]);
                        } else if (wingmanState[w] == ENEMY_STATE_REMOVED) {
                            wingmanActive[w] = false;
                            drawSprite(45, wingmanX[w] - frameOffsetX[stageType][wingmanHeading],
                                    wingmanY[w] - frameOffsetY[stageType][wingmanHeading]);
                        }
                    } else {
                        drawEnemyPlane(wingmanHeading, wingmanState[w], wingmanX[w], wingmanY[w]);
                    }
                }
            }
        }

        /**
         * Draws the boss and advances its explosion. For stage types 0 to 3 the image comes from
         * direction and animation frame; health 5 to 9 adds an overlay on frame 0, and 1 to 4 adds
         * one on both frames. The explosion takes two frames: state 2 draws image 45, state 3
         * draws 46, scores 3000 and ends the boss.
         */
        private void drawBoss() {
            if (bossEntering) {
                if (stageType != 4) {
                    // bossSide 1 flies west and uses frames A and B with overlays 47 and 48;
                    // bossSide 0 flies east and uses C and D with 49 and 50.
                    if (bossSide == 1 && bossHealth == 10) {
                        if (bossAnimState == 0) {
                            drawSprite(bossFramesA[stageType], bossX, bossY - bossOffsetY[stageType]);
                        } else if (bossAnimState == 1) {
                            drawSprite(bossFramesB[stageType], bossX, bossY - bossOffsetY[stageType]);
                        }
                    } else if (bossSide == 1 && bossHealth < 10 && bossHealth > 4) {
                        if (bossAnimState == 0) {
                            drawSprite(bossFramesA[stageType], bossX, bossY - bossOffsetY[stageType]);
                            drawSprite(47, bossX + bossGunOffsetX1[stageType], bossY - bossOffsetY[stageType] + bossGunOffsetY1[stageType]);
                        } else if (bossAnimState == 1) {
                            drawSprite(bossFramesB[stageType], bossX, bossY - bossOffsetY[stageType]);
                        }
                    } else if (bossSide == 1 && bossHealth < 5 && bossHealth > 0) {
                        if (bossAnimState == 0) {
                            drawSprite(bossFramesA[stageType], bossX, bossY - bossOffsetY[stageType]);
                            drawSprite(47, bossX + bossGunOffsetX1[stageType], bossY - bossOffsetY[stageType] + bossGunOffsetY1[stageType]);
                        } else if (bossAnimState == 1) {
                            drawSprite(bossFramesB[stageType], bossX, bossY - bossOffsetY[stageType]);
                            drawSprite(48, bossX + bossGunOffsetX2[stageType], bossY - bossOffsetY[stageType] + bossGunOffsetY2[stageType]);
                        }
                    } else if (bossSide == 0 && bossHealth == 10) {
                        if (bossAnimState == 0) {
                            drawSprite(bossFramesC[stageType], bossX, bossY - bossOffsetY[stageType]);
                        } else if (bossAnimState == 1) {
                            drawSprite(bossFramesD[stageType], bossX, bossY - bossOffsetY[stageType]);
                        }
                    } else if (bossSide == 0 && bossHealth < 10 && bossHealth > 4) {
                        if (bossAnimState == 0) {
                            drawSprite(bossFramesC[stageType], bossX, bossY - bossOffsetY[stageType]);
                            drawSprite(49, bossX + bossGunOffsetX3[stageType], bossY - bossOffsetY[stageType] + bossGunOffsetY1[stageType]);
                        } else if (bossAnimState == 1) {
                            drawSprite(bossFramesD[stageType], bossX, bossY - bossOffsetY[stageType]);
                        }
                    } else if (bossSide == 0 && bossHealth < 5 && bossHealth > 0) {
                        if (bossAnimState == 0) {
                            drawSprite(bossFramesC[stageType], bossX, bossY - bossOffsetY[stageType]);
                            drawSprite(49, bossX + bossGunOffsetX3[stageType], bossY - bossOffsetY[stageType] + bossGunOffsetY1[stageType]);
                        } else if (bossAnimState == 1) {
                            drawSprite(bossFramesD[stageType], bossX, bossY - bossOffsetY[stageType]);
                            drawSprite(50, bossX + bossGunOffsetX4[stageType], bossY - bossOffsetY[stageType] + bossGunOffsetY2[stageType]);
                        }
                    } else if (bossAnimState == 2) {
                        drawSprite(45, bossX + 1, bossY - bossOffsetY[stageType]);
                        bossAnimState = 3;
                    } else if (bossAnimState == 3) {
                        drawSprite(46, bossX - 4, bossY - bossOffsetY[stageType]);
                        bossExploding = true;
                        score += 3000;
                        bossDying = true;
                        bossAnimState = 4;
                        bossEntering = false;
                    }
                } else if (bossAnimState != 0 && bossAnimState != 1) {
                    if (bossAnimState == 2) {
                        drawSprite(45, bossX + 1, bossY - bossOffsetY[stageType]);
                        bossAnimState = 3;
                    } else if (bossAnimState == 3) {
                        drawSprite(46, bossX - 4, bossY - bossOffsetY[stageType]);
                        score += 3000;
                        bossExploding = true;
                        bossDying = true;
                        bossAnimState = 4;
                        bossEntering = false;
                    }
                } else if (!hitReaction) {
                    drawSprite(95, bossX, bossY - bossOffsetY[stageType]);
                } else {
                    drawSprite(96, bossX, bossY - bossOffsetY[stageType]);
                    hitReaction = false;
                }
            }
        }

        /**
         * Draws the player by heading from image 17; after a hit it draws image 44 and then 45
         * while advancing deathState, and once DONE it draws nothing.
         */
        private void drawPlayer() {
            if (deathState == DEATH_STATE_NONE) {
                drawSprite(17 + movementDir, 60 - playerOffsetX[movementDir], 60 - playerOffsetY[movementDir] + 4);
            } else if (deathState == DEATH_STATE_FADING) {
                drawSprite(44, 60 - playerOffsetX[movementDir], 60 - playerOffsetY[movementDir] + 4);
                deathState = DEATH_STATE_REMOVED;
            } else if (deathState == DEATH_STATE_REMOVED) {
                drawSprite(45, 60 - playerOffsetX[movementDir], 60 - playerOffsetY[movementDir] + 4);
                deathState = DEATH_STATE_DONE;
            }
        }

        /**
         * Draws the three enemy shot kinds and ends each one on the frame after it is hit, drawing
         * image 43 on that frame.
         */
        private void drawActiveShots() {
            if (specialShotActive) {
                if (specialShotStage == SPECIAL_SHOT_STAGE_APPROACH) {
                    drawSprite(SPECIAL_SHOT_FRAME_A + specialShotHeading / 2,
                            specialShotX - specialShotOffsetX[specialShotHeading / 2],
                            specialShotY - specialShotOffsetY[specialShotHeading / 2]);
                } else if (specialShotStage == 1) {
                    drawSprite(43,
                            specialShotX - specialShotOffsetX[specialShotHeading / 2],
                            specialShotY - specialShotOffsetY[specialShotHeading / 2]);
                    specialShotStage = 2;
                    specialShotActive = false;
                    setSpawnTimer(4000L);
                }
            }
            if (homingActive) {
                if (homingStage == 0) {
                    drawSprite(HOMING_SHOT_FRAME_A, homingX, homingY);
                } else if (homingStage == 1) {
                    drawSprite(HOMING_SHOT_FRAME_B, homingX, homingY);
                } else if (homingStage == 2) {
                    drawSprite(43, homingX, homingY);
                    homingStage = 3;
                    homingActive = false;
                }
            }
            if (bombActive) {
                if (bombStage <= 5) {
                    drawSprite(BOMB_FALLING_FRAME, bombX, bombY);
                } else if (bombStage == 6) {
                    drawSprite(43, bombX, bombY);
                    bombStage = 7;
                    bombActive = false;
                }
            }
        }

        // Draws a number with the digit images 0..9, most significant digit first, 8 pixels apart.
        public void drawNumber(int x, int y, int value, int digits) {
            // Digit d is value % 10^(d+1) / 10^d. Example: 2000 with 4 digits draws 2, 0, 0, 0;
            // 123456 with 4 digits keeps only 3456, and a negative value draws zeros. It reads
            // images 0..9 directly, so they must already be loaded.
            for (int d = digits - 1; d >= 0; d--) {
                if (value >= 0) {
                    graphics.drawImage(images[value % power(10, d + 1) / power(10, d)],
                            offsetX + (x + (digits - d - 1) * 8), offsetY + y, 0);
                } else {
                    graphics.drawImage(images[0], offsetX + (x + (digits - d - 1) * 8), offsetY + y, 0);
                }
            }
        }

        /**
         * m to the power n by repeated multiplication, for n >= 0; n 0 gives 1. Example: power(10,
         * 3) multiplies twice, 100 then 1000.
         */
        public int power(int m, int n) {
            int mm = m;
            if (n == 0) {
                return 1;
            }
            for (int i = 0; i < n - 1; i++) {
                m = m * mm;
            }
            return m;
        }

        /**
         * Centres the image across the playfield: x = 60 - width / 2.
         */
        public void drawCenteredImage(int id, int y) {
            if (images[id] == null) {
                loadImage(id);
            }
            int width = images[id].getWidth();
            graphics.drawImage(images[id], offsetX + (SCREENWIDTH / 2 - width / 2), offsetY + y, 0);
        }

        /**
         * Aligns the image with the right edge of the playfield, 10 px above its bottom.
         */
        public void drawBottomRightImage(int id) {
            if (images[id] == null) {
                loadImage(id);
            }
            int width = images[id].getWidth();
            int height = images[id].getHeight();
            graphics.drawImage(images[id], offsetX + (SCREENWIDTH - width), offsetY + (SCREENHEIGHT - height - 10), 0);
        }

        /**
         * Sets all start values and the per-heading and per-stage tables; the first game state is
         * entered by paint.
         */
        public GameCanvas(TimePilotMidlet owner) {
            this.owner = owner;
            firstPaint = true;
            spareSlots = new int[3];
            // One slot per resource image, 000 to 122.
            images = new Image[123];
            // Indexed by COMMAND_PAUSE, COMMAND_RESUME and COMMAND_QUIT; none is added here, and
            // paint adds Pause on the first play frame.
            commands = new Command[]{
                        new Command("暂停", Command.SCREEN, 1),
                        new Command("继续", Command.SCREEN, 1),
                        new Command("退出", Command.SCREEN, 2),};
            returnPending = false;
            titleShown = false;
            // The first title paint sees this flag and clears the screen.
            stateEntered = true;
            phaseTimer = 0L;
            transitionTimer = 0L;
            waveTimer = 0L;
            spawnTimer = 0L;
            // Gives the timers a base before the first paint replaces it.
            frameTime = System.currentTimeMillis();
            movementDir = DIR_EAST;
            turnDirection = TURN_NONE;
            cloudX = new int[8];
            cloudY = new int[8];
            cloudVisible = new boolean[8];
            cloudSpriteA = new int[]{
                        41, 107
                    };
            cloudSpriteB = new int[]{
                        42, 108
                    };
            // Both tables are indexed by heading, as are the bullet tables below.
            dirDeltaX = new int[]{-4, -4, -3, -2, 0, 2, 3, 4, 4, 4, 3, 2, 0, -2, -3, -4};
            dirDeltaY = new int[]{0, 2, 3, 4, 4, 4, 3, 2, 0, -2, -3, -4, -4, -4, -3, -2};
            bulletDeltaX = new int[]{-13, -12, -9, -6, 0, 6, 9, 12, 13, 12, 9, 6, 0, -6, -9, -12};
            bulletDeltaY = new int[]{0, 6, 9, 12, 13, 12, 9, 6, 0, -6, -9, -12, -13, -12, -9, -6};
            bossExploding = false;
            bossDead = false;
            warpPhase = 0;
            barHeights = new int[]{
                0, 0, 0, 0, 0, 0
            };
            extraLives = 0;
            nextBonusScore = 10000;
            bannerCounter = -1;
            bulletX = new int[BULLET_LIMIT];
            bulletY = new int[BULLET_LIMIT];
            bulletHeading = new int[BULLET_LIMIT];
            bulletActive = new boolean[BULLET_LIMIT];
            nextBulletSlot = 0;
            needsRedraw = false;
            burstCounter = 0;
            enemyPlaneX = new int[MAX_ENEMIES];
            enemyPlaneY = new int[MAX_ENEMIES];
            enemyState = new int[MAX_ENEMIES];
            enemyCounted = new boolean[MAX_ENEMIES];
            enemyAlive = new boolean[MAX_ENEMIES];
            enemyHeading = new int[MAX_ENEMIES];
            currentEnemySlot = 0;
            spawnPending = false;
            playerHitOffsetX = new short[]{
                3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3
            };
            playerHitOffsetY = new short[]{
                3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3
            };
            playerOffsetX = new short[]{
                7, 7, 7, 6, 6, 6, 7, 7, 7, 7, 7, 6, 6, 6, 7, 7
            };
            playerOffsetY = new short[]{
                4, 5, 6, 7, 7, 7, 6, 5, 4, 6, 6, 7, 7, 7, 6, 6
            };
            frameOffsetX = new short[][]{
                {7, 7, 7, 7, 8, 8, 7, 7, 7, 7, 7, 7, 8, 8, 7, 7},
                {8, 8, 8, 8, 7, 7, 8, 8, 8, 8, 7, 7, 7, 7, 7, 7},
                {8, 6, 6, 6, 6, 6, 6, 6, 8, 6, 6, 6, 6, 6, 6, 6},
                {7, 7, 6, 6, 5, 5, 6, 6, 7, 7, 6, 6, 5, 5, 6, 6},
                {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7}
            };
            frameOffsetY = new short[][]{
                {4, 4, 6, 6, 6, 6, 6, 6, 4, 4, 6, 6, 6, 6, 6, 6},
                {3, 3, 6, 6, 6, 6, 6, 6, 3, 3, 6, 6, 6, 6, 6, 6},
                {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4},
                {4, 4, 6, 6, 6, 6, 6, 6, 4, 4, 6, 6, 6, 6, 6, 6},
                {4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4}
            };
            hitWidth = new short[][]{
                {15, 15, 14, 14, 16, 16, 14, 14, 15, 15, 14, 14, 16, 16, 14, 14},
                {16, 16, 16, 16, 15, 15, 16, 16, 16, 16, 15, 15, 15, 15, 15, 15},
                {16, 13, 13, 13, 13, 13, 13, 13, 16, 13, 13, 13, 13, 13, 13, 13},
                {15, 15, 13, 13, 11, 11, 13, 13, 15, 15, 12, 12, 11, 11, 12, 12},
                {15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15}
            };
            hitHeight = new short[][]{
                {8, 8, 15, 15, 14, 14, 15, 15, 8, 8, 15, 15, 14, 14, 15, 15},
                {7, 7, 12, 12, 13, 13, 12, 12, 7, 7, 13, 13, 13, 13, 13, 13},
                {8, 8, 8, 9, 9, 9, 8, 8, 8, 8, 8, 9, 9, 9, 8, 8},
                {8, 8, 13, 13, 13, 13, 13, 13, 8, 8, 13, 13, 13, 13, 13, 13},
                {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8}
            };
            // Image bases per stage type; the two tables differ only for type 4, where the states
            // use images 87 and 88.
            planeSpriteBase = new int[]{52, 60, 73, 79, 87};
            planeSpriteBaseAlt = new int[]{52, 60, 73, 79, 88};
            // -1 means no game is in progress, so entering play starts a new game.
            lives = -1;
            bossEntering = false;
            bossSpawnPending = false;
            bossWidth = new int[]{30, 32, 30, 30, 32};
            bossHeight = new int[]{16, 10, 10, 10, 16};
            bossOffsetY = new short[]{8, 5, 5, 5, 8};
            bossGunOffsetX1 = new short[]{15, 14, 13, 15};
            bossGunOffsetY1 = new short[]{8, 1, 2, 2};
            bossGunOffsetX2 = new short[]{15, 14, 13, 15};
            bossGunOffsetY2 = new short[]{6, 0, 0, 0};
            bossGunOffsetX3 = new short[]{5, 8, 7, 7};
            bossGunOffsetX4 = new short[]{2, 5, 4, 4};
            bossFramesA = new short[]{68, 70, 89, 93};
            bossFramesB = new short[]{68, 70, 90, 93};
            bossFramesC = new short[]{69, 71, 91, 94};
            bossFramesD = new short[]{69, 71, 92, 94};
            hitReaction = false;
            wingmanX = new int[MAX_WINGMEN];
            wingmanY = new int[MAX_WINGMEN];
            wingmanState = new int[MAX_WINGMEN];
            wingmanActive = new boolean[MAX_WINGMEN];
            // Indexed by stageType; each stage start adds one per completed loop of five stages to
            // both values.
            speedLevelPerStage = new int[]{1, 1, 2, 2, 3};
            maxEnemiesPerStage = new int[]{1, 1, 2, 2, 3};
            stageCleared = false;
            exitCounter = 0;
            specialShotActive = false;
            specialShotOffsetX = new int[]{4, 4, 1, 4, 4, 4, 1, 4};
            specialShotOffsetY = new int[]{1, 4, 4, 4, 1, 4, 4, 4};
            specialShotHitW = new int[]{9, 8, 3, 8, 9, 8, 3, 8};
            specialShotHitH = new int[]{3, 8, 9, 8, 3, 8, 9, 8};
            homingActive = false;
            bombActive = false;
            paused = false;
            stageIntro = true;
            skipPaint = false;
            showStageBanner = false;
            gameOverShown = false;
            musicEnabled = true;
            showLives = true;
            gameOpening = true;
            invulnerableTimer = 0;
            pauseCommandPending = true;
            shootingMusicPending = true;
            exitRequested = false;
            resumeCommandsShown = false;
            openingMusicPending = true;
            loseLifeFlag = false;
            roundOver = false;
            shootingMusicStarted = false;
            // Centres the playfield; a screen narrower or shorter than 120 gets no margin on that
            // axis.
            screenWidth = getWidth();
            screenHeight = getHeight();
            if (screenWidth >= SCREENWIDTH) {
                offsetX = (screenWidth - SCREENWIDTH) / 2;
            } else {
                offsetX = 0;
            }
            if (screenHeight >= SCREENHEIGHT) {
                offsetY = (screenHeight - SCREENHEIGHT) / 2;
            } else {
                offsetY = 0;
            }
            this.random = new Random(randomSeed);
        }

        /**
         * Only play needs resume work: the next paint shifts the timers and holds the game paused.
         */
        public void resumeGame() {
            if (gameState == STATE_GAMING) {
                returnPending = true;
            }
        }

        /**
         * Reseeds randomSeed from the clock and enters the title state; paint calls it on its
         * first run.
         */
        private void resetToTitle() {
            randomSeed = System.currentTimeMillis();
            gameState = STATE_TITLE;
        }

        /**
         * The loop only paces frames; the game advances in paint. repaint queues a paint and
         * serviceRepaints waits for it to finish, so outside the title state a frame is one sleep
         * plus one whole paint.
         */
        public void run() {
            while (true) {
                try {
                    Thread.sleep(GAME_SPEED);
                } catch (Exception e) {
                }
                // Once the menu sets exitRequested, this loop asks for the MIDlet to be destroyed
                // and ends. It also ends once destroyApp has run.
                if (exitRequested) {
                    this.owner.notifyDestroyed();
                    return;
                }
                if (destroyed) {
                    return;
                }
                repaint();
                // In the title state the thread does not wait for the paint to finish.
                if (gameState != STATE_TITLE) {
                    serviceRepaints();
                }
            }
        }

        public void showNotify() {
        }

        /**
         * Same bookkeeping as pauseApp when the canvas is hidden, and the music is stopped and its
         * resources released; the next play-state music calls start it again.
         */
        public void hideNotify() {
            if (gameState == STATE_GAMING) {
                returnPending = true;
                pauseTime = System.currentTimeMillis();
            }
            if (!paused) {
                resumeCommandsShown = false;
            }
            try {
                if (music.getState() != Player.CLOSED) {
                    music.stop();
                    music.deallocate();
                }
            } catch (Exception ex) {
            }
        }

        /**
         * While playing, each direction key sets its bit, and 1, 3, 7 and 9 set two bits; the
         * resulting mask maps to one of 8 headings. Masks with opposing bits, such as 5, match no
         * case and keep the current heading.
         */
        protected void keyPressed(int keyCode) {
            if (gameState == STATE_GAMING) {
                if (!paused) {
                    if (keyCode == KEY_NUM2 || getGameAction(keyCode) == UP) {
                        keyMask |= 2;
                    } else if (keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT) {
                        keyMask |= 1;
                    } else if (keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) {
                        keyMask |= 8;
                    } else if (keyCode == KEY_NUM6 || getGameAction(keyCode) == RIGHT) {
                        keyMask |= 4;
                    } else if (keyCode == KEY_NUM1) {
                        keyMask |= 2;
                        keyMask |= 1;
                    } else if (keyCode == KEY_NUM3) {
                        keyMask |= 2;
                        keyMask |= 4;
                    } else if (keyCode == KEY_NUM7) {
                        keyMask |= 8;
                        keyMask |= 1;
                    } else if (keyCode == KEY_NUM9) {
                        keyMask |= 8;
                        keyMask |= 4;
                    }
                    // Steering is locked once the player is hit or the stage is cleared, but the
                    // bits are still recorded.
                    if (deathState == DEATH_STATE_NONE && !stageCleared) {
                        switch (keyMask) {
                            case 1:
                                setHeading(DIR_WEST);
                                break;
                            case 2:
                                setHeading(DIR_NORTH);
                                break;
                            case 3:
                                setHeading(DIR_NORTH_WEST);
                                break;
                            case 4:
                                setHeading(DIR_EAST);
                                break;
                            case 6:
                                setHeading(DIR_NORTH_EAST);
                                break;
                            case 8:
                                setHeading(DIR_SOUTH);
                                break;
                            case 9:
                                setHeading(DIR_SOUTH_WEST);
                                break;
                            case 12:
                                setHeading(DIR_SOUTH_EAST);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if ((gameState == STATE_GAMEOVER) && (lives < 0) && (getPhaseTimer() < 0L)) {
                if ((keyCode == KEY_NUM5) || (getGameAction(keyCode) == FIRE)) {
                    gameState = STATE_MAIN_MENU;
                    stateEntered = true;
                }
            } else if (gameState == STATE_MAIN_MENU) {
                // The cursor wraps across the four entries: up from 0 gives 3, down from 3 gives
                // 0.
                if (keyCode == KEY_NUM2 || getGameAction(keyCode) == UP) {
                    menuCursor--;
                    menuCursor = (menuCursor + 4) % 4;
                }
                if (keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) {
                    menuCursor++;
                    menuCursor = menuCursor % 4;
                }
                // Play sets stateEntered so the play state runs its entry setup; lives is -1 from
                // the menu entry, so that setup starts a new game.
                if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) {
                    switch (menuCursor) {
                        case 0:
                            gameState = STATE_GAMING;
                            stateEntered = true;
                            break;
                        case 1:
                            gameState = STATE_SETTINGS;
                            break;
                        case 2:
                            gameState = STATE_SCORES;
                            break;
                        case 3:
                            exitRequested = true;
                            break;
                        default:
                            break;
                    }
                }
            } else if (gameState == STATE_SETTINGS) {
                // Up and down both toggle between the two settings entries.
                if (keyCode == KEY_NUM2 || getGameAction(keyCode) == UP
                        || keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) {
                    optionCursor++;
                    optionCursor = optionCursor % 2;
                }
                if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) {
                    switch (optionCursor) {
                        case 0:
                            musicOption++;
                            musicOption = musicOption % 2;
                            break;
                        case 1:
                            gameState = STATE_MAIN_MENU;
                            break;
                        default:
                            break;
                    }
                }
            } else if (gameState == STATE_SCORES) {
                // Scrolls the scores image by 20 px, clamped to -90..0.
                if (keyCode == KEY_NUM2 || getGameAction(keyCode) == UP) {
                    scrollOffset += 20;
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }
                }
                if (keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) {
                    scrollOffset -= 20;
                    if (scrollOffset < -90) {
                        scrollOffset = -90;
                    }
                }
                if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) {
                    gameState = STATE_MAIN_MENU;
                }
            }
        }

        /**
         * While steering is allowed, clears the released key's bits, stops any turn in progress
         * and steers by whatever is still held.
         */
        protected void keyReleased(int keyCode) {
            if (gameState == STATE_GAMING && deathState == DEATH_STATE_NONE && !stageCleared) {
                lastKeyMask = keyMask;
                if (keyCode == KEY_NUM2 || getGameAction(keyCode) == UP) {
                    keyMask &= ~2;
                }
                if (keyCode == KEY_NUM4 || getGameAction(keyCode) == LEFT) {
                    keyMask &= ~1;
                }
                if (keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) {
                    keyMask &= ~8;
                }
                if (keyCode == KEY_NUM6 || getGameAction(keyCode) == RIGHT) {
                    keyMask &= ~4;
                }
                // Releasing a two-bit key clears the whole mask.
                if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
                    keyMask = 0;
                }
                if (turnDirection == TURN_CLOCKWISE || turnDirection == TURN_COUNTERCLOCKWISE) {
                    turnDirection = TURN_NONE;
                }
                // After a two-bit mask nothing is applied at once: paint moves fadeCounter from
                // 100 to 101 on the next frame and applies keyMask on the one after.
                if ((lastKeyMask != 3) && (lastKeyMask != 6) && (lastKeyMask != 9) && (lastKeyMask != 12)) {
                    switch (keyMask) {
                        case 1:
                            setHeading(DIR_WEST);
                            break;
                        case 2:
                            setHeading(DIR_NORTH);
                            break;
                        case 3:
                            setHeading(DIR_NORTH_WEST);
                            break;
                        case 4:
                            setHeading(DIR_EAST);
                            break;
                        case 6:
                            setHeading(DIR_NORTH_EAST);
                            break;
                        case 8:
                            setHeading(DIR_SOUTH);
                            break;
                        case 9:
                            setHeading(DIR_SOUTH_WEST);
                            break;
                        case 12:
                            setHeading(DIR_SOUTH_EAST);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Delays re-reading the keys after a diagonal is released.
                    fadeCounter = 100;
                }
            }
        }

        /**
         * Pause saves each timer's remaining time, and Resume turns those back into deadlines from
         * the last paint's frameTime. Quit clears the play objects as the game-over entry does and
         * goes to the main menu.
         */
        public void commandAction(Command c, Displayable s) {
            if (c == commands[COMMAND_PAUSE] && gameState == STATE_GAMING) {
                this.removeCommand(commands[COMMAND_PAUSE]);
                this.addCommand(commands[COMMAND_RESUME]);
                this.addCommand(commands[COMMAND_QUIT]);
                paused = true;
                resumeCommandsShown = false;
                savedPhaseTimer = getPhaseTimer();
                savedTransitionTimer = getTransitionTimer();
                savedWaveTimer = getWaveTimer();
                savedSpawnTimer = getSpawnTimer();
            } else if (c == commands[COMMAND_RESUME] && gameState == STATE_GAMING) {
                paused = false;
                resumeCommandsShown = true;
                removeCommand(commands[COMMAND_RESUME]);
                removeCommand(commands[COMMAND_QUIT]);
                this.addCommand(commands[COMMAND_PAUSE]);
                setPhaseTimer(savedPhaseTimer);
                setTransitionTimer(savedTransitionTimer);
                setWaveTimer(savedWaveTimer);
                setSpawnTimer(savedSpawnTimer);
            } else if (c == commands[COMMAND_QUIT] && gameState == STATE_GAMING) {
                paused = false;
                stateEntered = true;
                resumeCommandsShown = true;
                removeCommand(commands[COMMAND_RESUME]);
                removeCommand(commands[COMMAND_QUIT]);
                gameState = STATE_MAIN_MENU;
                // gameOverShown and the 300 ms timer are set as for a lost game; the main menu
                // entry then sets lives to -1, so the next Play starts a new game.
                setPhaseTimer(300L);
                gameOverShown = true;
                keyMask = 0;
                for (int b = 0; b < BULLET_LIMIT; b++) {
                    bulletActive[b] = false;
                }
                for (int e = 0; e < MAX_ENEMIES; e++) {
                    enemyAlive[e] = false;
                }
                for (int i = 0; i < MAX_WINGMEN; i++) {
                    wingmanActive[i] = false;
                }
                deathState = DEATH_STATE_NONE;
                movementDir = DIR_EAST;
                bossEntering = false;
                powerupActive = false;
                bossShotActive = false;
                specialShotActive = false;
                hitReaction = false;
                homingActive = false;
                bombActive = false;
                stageIntro = true;
                showLives = true;
                invulnerableTimer = 0;
            }
        }

        /**
         * Replaces the current player with a MIDI player for the named resource and starts it;
         * looptimes -1 loops without end. Each step is guarded on its own, so a missing resource
         * leaves music null or stopped without throwing.
         */
        public void playMusic(String name, int looptimes) {
            if (musicEnabled) {
                if (music != null) {
                    music.close();
                    music = null;
                }
                try {
                    DataInputStream is = new DataInputStream(
                            this.getClass().getResourceAsStream(name));
                    try {
                        music = Manager.createPlayer(is, "audio/midi");
                    } catch (Exception e) {
                    }
                    try {
                        music.realize();
                    } catch (Exception e) {
                    }
                } catch (Exception ex) {
                }
                try {
                    music.prefetch();
                } catch (Exception e) {
                }
                try {
                    music.setLoopCount(looptimes);
                } catch (Exception e) {
                }
                try {
                    music.start();
                } catch (Exception e) {
                }
            }
        }

        public void playerUpdate(Player player, String event, Object eventData) {
        }

        /**
         * Opens the named store, creating it if needed, and stores data as record 1: added when
         * the store is empty, since the first record of a new store gets ID 1, and overwritten
         * otherwise. Returns false if any step, closing included, fails.
         */
        private final boolean writeRecord(String recordName, byte[] data, int size) {
            RecordStore rs = null;
            boolean success = false;
            try {
                RecordStore.listRecordStores();
                rs = RecordStore.openRecordStore(recordName, true);
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, size);
                } else {
                    rs.setRecord(1, data, 0, size);
                }
                success = true;
            } catch (Exception e) {
                success = false;
            } finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (Exception rmse) {
                    success = false;
                }
            }
            return success;
        }

        /**
         * Returns record 1 of the named store, or null when it cannot be read, as with a store
         * just created that holds no record.
         */
        private final byte[] readRecord(String recordName) {
            RecordStore rs = null;
            byte[] info = null;
            try {
                rs = RecordStore.openRecordStore(recordName, true);
                info = rs.getRecord(1);
            } catch (Exception e) {
                info = null;
            } finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (Exception rmse) {
                }
            }
            return info;
        }

        /**
         * One frame: the first switch runs the current state's update and background drawing, the
         * second draws the overlays for play and game over, then System.gc runs every eighth paint
         * and the margins are masked.
         */
        public void paint(Graphics g) {
            int i = 0;
            // A Graphics is valid only during the paint it is passed to, so each paint puts it in
            // the field that every drawing helper uses. On the first paint, the high score is also
            // read, giving 0 when no record exists, and loading starts at stage 100.
            this.graphics = g;
            if (firstPaint) {
                firstPaint = false;
                resetToTitle();
                graphics.setColor(0, 0, 0);
                // Clears the whole screen, margins included.
                graphics.fillRect(0, 0, SCREENWIDTH + offsetX * 2, SCREENHEIGHT + offsetY * 2);
                graphics.setColor(255, 255, 255);
                highScore = readOrWriteInt(true, "TIME_PILOT", 0);
                loadStage = 100;
            }
            frameTime = System.currentTimeMillis();
            switch (gameState) {
                case STATE_TITLE:
                    // fadeCounter restarts at 6 here and must reach exactly 86 before the menu
                    // opens, which takes 16 frames.
                    if (stateEntered) {
                        fadeCounter = 6;
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, SCREENWIDTH + offsetX * 2, SCREENHEIGHT + offsetY * 2);
                        graphics.setColor(255, 255, 255);
                        stateEntered = false;
                    }
                    // Images are loaded in batches over several frames while a loading picture is shown.
                    if (loadStage == 100) {
                        // Batch 0..16 holds images 0..9 that drawNumber reads without loading. A
                        // failed load ends its batch at that image; the rest stay null until
                        // drawSprite loads them.
                        try {
                            drawBottomRightImage(120);
                            for (int i1 = 0; i1 < 17; i1++) {
                                String index;
                                if (i1 < 10) {
                                    index = "00" + i1;
                                } else if (i1 < 100) {
                                    index = "0" + i1;
                                } else {
                                    index = "" + i1;
                                }
                                images[i1] = Image.createImage("/" + index + ".png");
                            }
                        } catch (Exception e) {
                        }
                        loadStage = 101;
                    } else if (loadStage == 101) {
                        // Each stage loads one batch per paint and shows a different loading
                        // image.
                        try {
                            drawBottomRightImage(121);
                            for (int i1 = 17; i1 < 52; i1++) {
                                String index;
                                if (i1 < 10) {
                                    index = "00" + i1;
                                } else if (i1 < 100) {
                                    index = "0" + i1;
                                } else {
                                    index = "" + i1;
                                }
                                images[i1] = Image.createImage("/" + index + ".png");
                            }
                        } catch (Exception e) {
                        }
                        loadStage = 102;
                    } else if (loadStage == 102) {
                        try {
                            drawBottomRightImage(122);
                            for (int i1 = 52; i1 < 73; i1++) {
                                String index;
                                if (i1 < 10) {
                                    index = "00" + i1;
                                } else if (i1 < 100) {
                                    index = "0" + i1;
                                } else {
                                    index = "" + i1;
                                }
                                images[i1] = Image.createImage("/" + index + ".png");
                            }
                        } catch (Exception e) {
                        }
                        loadStage = 103;
                    } else if (loadStage == 103) {
                        try {
                            drawBottomRightImage(121);
                            for (int i1 = 73; i1 < 123; i1++) {
                                String index;
                                if (i1 < 10) {
                                    index = "00" + i1;
                                } else if (i1 < 100) {
                                    index = "0" + i1;
                                } else {
                                    index = "" + i1;
                                }
                                images[i1] = Image.createImage("/" + index + ".png");
                            }
                        } catch (Exception e) {
                        }
                        loadStage = 106;
                    } else if (loadStage == 106) {
                        drawBottomRightImage(120);
                        setPhaseTimer(200L);
                        titleShown = true;
                        loadStage = 108;
                    }
                    // Runs 6, 11, ..., 86 and stops there.
                    if (fadeCounter < 86) {
                        fadeCounter += 5;
                    }
                    graphics.setColor(0, 0, 0);
                    // The menu opens once the timer has run out, loading is finished and the
                    // counter has reached 86.
                    if (getPhaseTimer() < 0L && loadStage == 108 && fadeCounter == 86) {
                        gameState = STATE_MAIN_MENU;
                        stateEntered = true;
                    }
                    break;
                case STATE_GAMING:
                    // Back from a hide or pause: every deadline moves by the time away plus 200
                    // ms. Example: after 5 s away, a spawn timer with 1 s left has 6.2 s left.
                    if (returnPending) {
                        phaseTimer += System.currentTimeMillis() - pauseTime + 200L;
                        transitionTimer += System.currentTimeMillis() - pauseTime + 200L;
                        waveTimer += System.currentTimeMillis() - pauseTime + 200L;
                        spawnTimer += System.currentTimeMillis() - pauseTime + 200L;
                        // Unless the player resumed by command, Resume and Quit replace Pause and
                        // the shifted remaining times are saved for them.
                        if (!paused && !resumeCommandsShown) {
                            removeCommand(commands[COMMAND_PAUSE]);
                            addCommand(commands[COMMAND_RESUME]);
                            addCommand(commands[COMMAND_QUIT]);
                            savedPhaseTimer = getPhaseTimer();
                            savedTransitionTimer = getTransitionTimer();
                            savedWaveTimer = getWaveTimer();
                            savedSpawnTimer = getSpawnTimer();
                        }
                        if (musicEnabled) {
                            if (openingMusicPending) {
                                playMusic("open_bgm.mid", 1);
                                openingMusicPending = false;
                            } else if (bossDead && turnDirection == TURN_NONE) {
                                playMusic("bossdie.mid", 1);
                            }
                        }
                        // Play stays paused until the player chooses Resume.
                        if (!resumeCommandsShown) {
                            paused = true;
                        }
                        returnPending = false;
                    }
                    if (!paused) {
                        if (stateEntered) {
                            // lives below 0 means a new game: 2 spare lives, 24 planes before the
                            // boss, score 0, stage 1 and the opening music.
                            if (lives < 0) {
                                shootingMusicPending = true;
                                lives = 2;
                                enemiesLeft = 24;
                                score = 0;
                                stageNumber = 1;
                                stageCleared = false;
                                extraLives = 0;
                                nextBonusScore = 10000;
                                gameOpening = true;
                                musicTrack = 1;
                                openingMusicPending = true;
                                playMusic("open_bgm.mid", 1);
                            }
                            // Clouds return to fixed start positions on every stage entry,
                            // including a restart after a death.
                            cloudX[0] = 20;
                            cloudY[0] = 20;
                            cloudX[1] = 90;
                            cloudY[1] = 40;
                            cloudX[2] = 40;
                            cloudY[2] = 10;
                            cloudX[3] = 70;
                            cloudY[3] = 100;
                            cloudX[4] = 110;
                            cloudY[4] = 30;
                            cloudX[5] = 50;
                            cloudY[5] = 120;
                            cloudX[6] = 46;
                            cloudY[6] = 70;
                            cloudX[7] = -10;
                            cloudY[7] = 0;
                            for (i = 0; i <= 7; i++) {
                                cloudVisible[i] = true;
                            }
                            stateEntered = false;
                            needsRedraw = true;
                            turnDirection = TURN_NONE;
                            movementDir = DIR_EAST;
                            activeEnemies = 0;
                            burstCounter = 0;
                            fadeCounter = 0;
                            aimCounter = 0;
                            specialAimCounter = 0;
                            bonusMultiplier = 0;
                            // stageCleared is set when the boss is destroyed, so reaching here with
                            // it set moves to the next stage with a fresh count of 24.
                            if (stageCleared) {
                                stageNumber++;
                                enemiesLeft = 24;
                                stageCleared = false;
                                if (warpPhase != -1) {
                                    warpPhase = 0;
                                }
                            }
                            // Example: stage 7 has stageType 1 and loop 1, so speed 2 over divisor
                            // 3, up to 2 counted enemies, and enemies turn every fourth frame
                            // (aimInterval 3).
                            stageType = (stageNumber + 4) % 5;
                            int loop = (stageNumber - 1) / 5;
                            enemySpeedLevel = speedLevelPerStage[stageType] + loop;
                            // Up to level 3 the divisor is one higher, so planes move slower than
                            // a full step; from level 4 the ratio is 1.
                            if (enemySpeedLevel <= 3) {
                                enemyDivisor = enemySpeedLevel + 1;
                            } else {
                                enemyDivisor = enemySpeedLevel;
                            }
                            // The cap grows by one per loop but stops at the three enemy slots.
                            maxEnemies = maxEnemiesPerStage[stageType] + loop;
                            if (maxEnemies > MAX_ENEMIES) {
                                maxEnemies = MAX_ENEMIES;
                            }
                            aimInterval = 4 - loop;
                            if (aimInterval < 1) {
                                aimInterval = 1;
                            }
                            spawnPending = false;
                            spawnWaveFlag = false;
                            wingmenPlaced = false;
                            // The first stage of a game waits 9.2 s before its first spawn instead
                            // of 3.7 s; in both cases the first wingman wave is due 6.6 s after
                            // that.
                            if (gameOpening) {
                                setPhaseTimer(9200L);
                                setWaveTimer(15800L);
                            } else {
                                setPhaseTimer(3700L);
                                setWaveTimer(10300L);
                            }
                            // Special shots cannot start during the first 5 s of a stage.
                            setSpawnTimer(5000L);
                            rewardShown = false;
                            powerupCollected = false;
                            bossDying = false;
                            bossSpawnPending = false;
                            waveTimerSet = true;
                            bonusCounter = 0;
                            rewardCounter = 0;
                            explosionCounter = 0;
                            exitCounter = 0;
                            warpPhase = -1;
                            bossDead = false;
                            initialStage = stageType;
                            stageStarted = true;
                            gameOverShown = false;
                            musicPending = true;
                            resetPending = true;
                        }
                        // Keeps the looping music going once the stage has begun, unless the
                        // player is dead or the boss is down.
                        if (musicEnabled && musicTrack != 1 && !stageIntro && deathState != DEATH_STATE_DONE && !bossDead) {
                            try {
                                music.setLoopCount(-1);
                                music.start();
                            } catch (Exception e) {
                            }
                        }
                        if (!skipPaint) {
                            // With no planes left, the boss is scheduled once: 2 s later, or 5 s
                            // if the intro is still running.
                            if (enemiesLeft <= 0) {
                                enemiesLeft = 0;
                                if (!bossSpawnPending && !bossEntering && !stageIntro) {
                                    setTransitionTimer(2000L);
                                    bossSpawnPending = true;
                                }
                                if (!bossSpawnPending && !bossEntering && stageIntro) {
                                    setTransitionTimer(5000L);
                                    bossSpawnPending = true;
                                }
                            }
                            // The boss side comes from the clock second: even seconds from the
                            // left, odd from the right.
                            if (bossSpawnPending && !bossDying && !stageCleared && getTransitionTimer() < 0L) {
                                bossSpawnPending = false;
                                startBossFlight((int) (frameTime / 1000L % 2L));
                            }
                            // Second frame after a two-key release: the held keys are applied now,
                            // and the counter then moves past 101 and stops.
                            if (fadeCounter >= 100 && fadeCounter <= 101) {
                                if (fadeCounter == 101) {
                                    switch (keyMask) {
                                        case 1:
                                            setHeading(DIR_WEST);
                                            break;
                                        case 2:
                                            setHeading(DIR_NORTH);
                                            break;
                                        case 3:
                                            setHeading(DIR_NORTH_WEST);
                                            break;
                                        case 4:
                                            setHeading(DIR_EAST);
                                            break;
                                        case 6:
                                            setHeading(DIR_NORTH_EAST);
                                            break;
                                        case 8:
                                            setHeading(DIR_SOUTH);
                                            break;
                                        case 9:
                                            setHeading(DIR_SOUTH_WEST);
                                            break;
                                        case 12:
                                            setHeading(DIR_SOUTH_EAST);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                fadeCounter++;
                            }
                            if (invulnerableTimer > 0) {
                                invulnerableTimer--;
                            }
                            // A due wave places wingmen and drops a pickup in a clock-chosen
                            // column, then allows the wave timer to be armed again.
                            if (spawnWaveFlag && !bossDying && !stageCleared) {
                                waveTimerSet = false;
                                setupWingmen();
                                spawnPowerup((int) (frameTime / 100L % 11L));
                                spawnWaveFlag = false;
                            }
                            // Once the formation is gone, the next wave is due 7 s later. Stage
                            // type 4 gets no waves, since the flag below is raised only outside
                            // it.
                            if (!wingmenPlaced && !waveTimerSet) {
                                setWaveTimer(7000L);
                                waveTimerSet = true;
                            }
                            if (stageType != 4 && getWaveTimer() < 0L && waveTimerSet) {
                                spawnWaveFlag = true;
                            }
                            // The spawn is handled before the timer test below, so an expired
                            // timer spawns on the following frame, and each spawn arms the timer
                            // again at 700 ms. The edge 0..7 and the uncounted choice 0..1 come
                            // from the clock.
                            if (spawnPending && !bossDying && !stageCleared) {
                                setPhaseTimer(700L);
                                spawnEnemy((int) (frameTime / 100L % 8L), (int) (frameTime / 100L % 2L));
                                spawnPending = false;
                                showLives = false;
                            }
                            // The first expiry of a stage also ends its intro and the game's
                            // opening.
                            if (getPhaseTimer() < 0L) {
                                spawnPending = true;
                                stageIntro = false;
                                gameOpening = false;
                            }
                            // Black clears the full screen, then the playfield is filled with the
                            // stage type's colour.
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, 0, SCREENWIDTH + offsetX * 2, SCREENHEIGHT + offsetY * 2);
                            graphics.setColor(255, 255, 255);
                            switch (stageType) {
                                case 0:
                                    graphics.setColor(10, 116, 246);
                                    break;
                                case 1:
                                    graphics.setColor(0, 57, 187);
                                    break;
                                case 2:
                                    graphics.setColor(1, 105, 99);
                                    break;
                                case 3:
                                    graphics.setColor(90, 0, 90);
                                    break;
                                case 4:
                                    graphics.setColor(0, 0, 0);
                                    break;
                                default:
                                    break;
                            }
                            graphics.fillRect(offsetX, offsetY, SCREENWIDTH, SCREENHEIGHT);
                            if (!bossDead) {
                                for (i = 0; i < BULLET_LIMIT; i++) {
                                    if (bulletActive[i]) {
                                        // The first active bullet while shootingMusicPending is
                                        // set starts the looping shooting music once.
                                        if (shootingMusicPending) {
                                            musicTrack = -1;
                                            shootingMusicStarted = true;
                                            openingMusicPending = false;
                                            playMusic("shooting2.mid", -1);
                                            shootingMusicPending = false;
                                        }
                                        graphics.setColor(255, 255, 255);
                                        graphics.fillRect(offsetX + bulletX[i], offsetY + bulletY[i], 2, 2);
                                    }
                                }
                                if (bossShotActive) {
                                    graphics.setColor(255, 255, 0);
                                    graphics.fillRect(offsetX + bossShotX, offsetY + bossShotY, 2, 2);
                                }
                            }
                            // Collisions use the positions drawn in the previous frame; this
                            // frame's moves come after.
                            if (!stageCleared) {
                                checkCollisions();
                            }
                            // After the boss explosion ends, the player turns toward east.
                            // warpPhase -1 holds off the warp until bannerCounter finishes.
                            if (bossDead && bossExploding) {
                                bossExploding = false;
                                warpPhase = -1;
                                setHeading(DIR_EAST);
                                bannerCounter = 0;
                            }
                            // The stage banner shows for 22 frames. If the player was also killed,
                            // that counts as a death: one life is taken in the game-over state.
                            // Otherwise warpPhase 0 starts the warp.
                            if (bossDead && bannerCounter >= 0) {
                                if (bannerCounter < 22) {
                                    showStageBanner = true;
                                    bannerCounter++;
                                } else if (deathState == DEATH_STATE_DONE) {
                                    bannerCounter = -1;
                                    gameState = STATE_GAMEOVER;
                                    stateEntered = true;
                                    lives--;
                                    exitCounter = 0;
                                    showStageBanner = false;
                                } else {
                                    bannerCounter = -1;
                                    warpPhase = 0;
                                    showStageBanner = false;
                                }
                            }
                            // Time-warp effect: widening and narrowing white bars.
                            if (bossDead && turnDirection == TURN_NONE && warpPhase >= 0) {
                                // At 34 the game-over state is entered with lives still 0 or more;
                                // it sets a zero timer and returns straight to play, and
                                // stageCleared is still set, so that entry starts the next stage.
                                if (warpPhase == 34) {
                                    gameState = STATE_GAMEOVER;
                                    stateEntered = true;
                                } else {
                                    graphics.setColor(255, 255, 255);
                                    // Bars are skipped on every frame where warpPhase % 3 is 1.
                                    // Row 64 - k uses barHeights[k] for k 0..5, and row 63 + k
                                    // repeats it for k 2..5; each bar is 2 * height wide, centred
                                    // on x 60.
                                    if (warpPhase % 3 != 1) {
                                        for (int i1 = 0; i1 <= 5; i1++) {
                                            graphics.fillRect(offsetX + (60 - barHeights[i1]), offsetY + (64 - i1),
                                                    barHeights[i1] * 2, 1);
                                        }
                                        for (i = 2; i <= 5; i++) {
                                            graphics.fillRect(offsetX + (60 - barHeights[i]), offsetY + (63 + i),
                                                    barHeights[i] * 2, 1);
                                        }
                                    }
                                    // The key frames widen the bars to 60 by phase 9 and narrow
                                    // them back to 0 by phase 24, which also leaves all six at 0
                                    // for the next warp; phases 25 to 33 draw nothing.
                                    if (warpPhase == 3) {
                                        barHeights[0] = 20;
                                    }
                                    if (warpPhase == 5) {
                                        barHeights[0] = 40;
                                    }
                                    if (warpPhase == 6) {
                                        barHeights[0] = 50;
                                        barHeights[1] = 15;
                                    }
                                    if (warpPhase == 8) {
                                        barHeights[0] = 60;
                                        barHeights[1] = 30;
                                    }
                                    if (warpPhase == 9) {
                                        barHeights[0] = 60;
                                        barHeights[1] = 40;
                                        barHeights[2] = 20;
                                    }
                                    if (warpPhase == 11) {
                                        barHeights[2] = 30;
                                        barHeights[3] = 10;
                                    }
                                    if (warpPhase == 12) {
                                        barHeights[3] = 15;
                                        barHeights[4] = 5;
                                        barHeights[5] = 3;
                                    }
                                    if (warpPhase == 15) {
                                        barHeights[5] = 0;
                                        barHeights[4] = 0;
                                        barHeights[3] = 10;
                                    }
                                    if (warpPhase == 17) {
                                        barHeights[2] = 20;
                                        barHeights[3] = 0;
                                    }
                                    if (warpPhase == 18) {
                                        barHeights[1] = 30;
                                        barHeights[2] = 0;
                                    }
                                    if (warpPhase == 20) {
                                        barHeights[0] = 50;
                                        barHeights[1] = 15;
                                    }
                                    if (warpPhase == 21) {
                                        barHeights[0] = 40;
                                        barHeights[1] = 0;
                                    }
                                    if (warpPhase == 23) {
                                        barHeights[0] = 20;
                                    }
                                    if (warpPhase == 24) {
                                        barHeights[0] = 0;
                                    }
                                    warpPhase++;
                                }
                            }
                            // Continues any turn one step per frame.
                            if (turnDirection == TURN_CLOCKWISE) {
                                turnClockwise(targetMovementDir);
                            }
                            if (turnDirection == TURN_COUNTERCLOCKWISE) {
                                turnCounterClockwise(targetMovementDir);
                            }
                            if (stageCleared) {
                                destroyAllOnScreen();
                            }
                            scrollClouds();
                            moveBullets();
                            if (aimCounter == aimInterval) {
                                aimEnemies();
                                aimCounter = 0;
                            } else {
                                aimCounter++;
                            }
                            if (specialAimCounter == 4) {
                                updateSpecialAim();
                                specialAimCounter = 0;
                            } else {
                                specialAimCounter++;
                            }
                            moveEnemies();
                            // bossAnimState 4 is the finished explosion, for which
                            // updateBossFlight does nothing.
                            if (bossEntering || bossAnimState == 4) {
                                updateBossFlight();
                            }
                            // Auto-fire: bullets come on four frames in a row, then one frame
                            // without a shot, and only after the intro while the stage is not
                            // cleared.
                            if (burstCounter < 4 && !stageCleared && !stageIntro) {
                                fireBullet();
                                burstCounter++;
                                needsRedraw = false;
                            } else {
                                burstCounter = 0;
                                stageStarted = true;
                                needsRedraw = false;
                            }
                            if (enemiesLeft <= 0) {
                                enemiesLeft = 0;
                            }
                        }
                        break;
                    }
                    // Paused: the music stops and only image 51 is shown on black.
                    if (musicEnabled) {
                        try {
                            music.stop();
                        } catch (Exception e) {
                        }
                    }
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, SCREENWIDTH + offsetX * 2, SCREENHEIGHT + offsetY * 2);
                    graphics.setColor(255, 255, 255);
                    drawSprite(51, 38, 51);
                    break;
                case STATE_GAMEOVER:
                    // Game-over entry closes the music and clears all play objects. With lives
                    // left it sets a zero timer, so the check below returns to play in the same
                    // paint; otherwise it holds the result screen for at least 300 ms before fire
                    // is taken.
                    if (stateEntered) {
                        try {
                            music.close();
                        } catch (Exception e) {
                        }
                        if (lives >= 0) {
                            setPhaseTimer(0L);
                        } else {
                            setPhaseTimer(300L);
                            gameOverShown = true;
                            paused = false;
                            titleShown = true;
                        }
                        stateEntered = false;
                        keyMask = 0;
                        for (int i1 = 0; i1 < BULLET_LIMIT; i1++) {
                            bulletActive[i1] = false;
                        }
                        for (int i1 = 0; i1 < MAX_ENEMIES; i1++) {
                            enemyAlive[i1] = false;
                        }
                        for (i = 0; i < MAX_WINGMEN; i++) {
                            wingmanActive[i] = false;
                        }
                        deathState = DEATH_STATE_NONE;
                        movementDir = DIR_EAST;
                        bossEntering = false;
                        powerupActive = false;
                        bossShotActive = false;
                        specialShotActive = false;
                        hitReaction = false;
                        homingActive = false;
                        bombActive = false;
                        stageIntro = true;
                        showLives = true;
                        invulnerableTimer = 0;
                    }
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, SCREENWIDTH + offsetX * 2, SCREENHEIGHT + offsetY * 2);
                    graphics.setColor(255, 255, 255);
                    // Set when the last life is lost; the record check below runs on each such
                    // paint, so the new best is written on the first one and matches the score
                    // after that.
                    if (gameOverShown) {
                        removeCommand(commands[COMMAND_PAUSE]);
                        try {
                            music.close();
                        } catch (Exception e) {
                        }
                        drawCenteredImage(16, 30);
                        // The record is written only when beaten, and all four bytes of it
                        // persist.
                        if (score > highScore) {
                            highScore = score;
                            try {
                                readOrWriteInt(false, "TIME_PILOT", highScore);
                            } catch (Exception e) {
                            }
                        }
                        drawSprite(38, 10, 60);
                        drawSprite(11, 10, 80);
                    }
                    // With lives left this fires on the entry paint itself, since a cleared timer
                    // reads negative.
                    if (lives >= 0 && getPhaseTimer() < 0L) {
                        gameState = STATE_GAMING;
                        stateEntered = true;
                    }
                    break;
                case STATE_MAIN_MENU:
                    // Menu entry ends any game: lives -1 makes the next Play a new game, and the
                    // music is closed.
                    if (stateEntered) {
                        stateEntered = false;
                        lives = -1;
                        showStageBanner = false;
                        paused = false;
                        try {
                            music.close();
                        } catch (Exception e) {
                        }
                        stageNumber = 1;
                        fadeCounter = 0;
                    }
                    // Removing a command the canvas does not hold is ignored, so this runs on
                    // every menu frame; pauseCommandPending makes the next play frame add Pause
                    // again.
                    removeCommand(commands[COMMAND_PAUSE]);
                    pauseCommandPending = true;
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, SCREENWIDTH + offsetX * 2, SCREENHEIGHT + offsetY * 2);
                    graphics.setColor(255, 255, 255);
                    drawSprite(11, 36, 5);
                    drawCenteredImage(12, 26);
                    drawSprite(13, 20, 108);
                    // The cursor image sits 15 px apart per entry, one pixel below each entry
                    // image at 48, 63, 78 and 93.
                    drawSprite(17, 30, 49 + menuCursor * 15);
                    drawCenteredImage(109, 48);
                    drawCenteredImage(110, 63);
                    drawCenteredImage(111, 78);
                    drawCenteredImage(112, 93);
                    // Best score in six digits.
                    drawNumber(37, 17, highScore, 6);
                    break;
                case STATE_SCORES:
                    if (stateEntered) {
                        stateEntered = false;
                    }
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, SCREENWIDTH + offsetX * 2, SCREENHEIGHT + offsetY * 2);
                    graphics.setColor(255, 255, 255);
                    // scrollOffset moves the scores image up by as much as 90 px.
                    drawSprite(15, 0, scrollOffset);
                    break;
                // Slides image 12 from y 10 to 35 in 5 px steps, six frames, then opens the menu.
                case STATE_LOGO_TO_MENU:
                    if (stateEntered) {
                        stateEntered = false;
                        screenSlide = 10;
                    }
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, SCREENWIDTH + offsetX * 2, SCREENHEIGHT + offsetY * 2);
                    graphics.setColor(255, 255, 255);
                    drawSprite(12, 11, screenSlide);
                    screenSlide += 5;
                    if (screenSlide == 40) {
                        gameState = STATE_MAIN_MENU;
                        stateEntered = true;
                    }
                    break;
                // Slides image 12 from y 40 up to 15 in 5 px steps, six frames, then opens the
                // scores.
                case STATE_LOGO_TO_SCORES:
                    if (stateEntered) {
                        stateEntered = false;
                        screenSlide = 40;
                    }
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, SCREENWIDTH + offsetX * 2, SCREENHEIGHT + offsetY * 2);
                    graphics.setColor(255, 255, 255);
                    drawSprite(12, 11, screenSlide);
                    screenSlide -= 5;
                    if (screenSlide == 10) {
                        gameState = STATE_SCORES;
                        stateEntered = true;
                    }
                    break;
                // The option cursor sits at y 48 or 78, image 115 or 116 shows the music setting,
                // and the setting takes effect on every paint of this screen.
                case STATE_SETTINGS:
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, SCREENWIDTH + offsetX * 2, SCREENHEIGHT + offsetY * 2);
                    graphics.setColor(255, 255, 255);
                    drawCenteredImage(113, 20);
                    graphics.drawImage(images[17], offsetX + 10, offsetY + (48 + optionCursor * 30), 0);
                    graphics.drawImage(images[114], offsetX + 30, offsetY + 50, 0);
                    graphics.drawImage(images[115 + musicOption], offsetX + 80, offsetY + 50, 0);
                    graphics.drawImage(images[117], offsetX + 30, offsetY + 80, 0);
                    switch (musicOption) {
                        case 0:
                            musicEnabled = true;
                            break;
                        case 1:
                            musicEnabled = false;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            switch (gameState) {
                case STATE_GAMING:
                    // pauseCommandPending true means the Pause command is not attached yet. The main
                    // menu sets it again, so each new game adds Pause once.
                    if (pauseCommandPending) {
                        addCommand(commands[COMMAND_PAUSE]);
                        setCommandListener(this);
                        pauseCommandPending = false;
                    }
                    if (!skipPaint) {
                        if (!paused) {
                            if (!bossDead) {
                                // Stage type 4 uses the second cloud image pair.
                                if (stageType == 4) {
                                    i = 1;
                                } else {
                                    i = 0;
                                }
                                // Clouds are drawn before shots and planes, so everything else
                                // appears over them.
                                if (cloudVisible[0]) {
                                    drawSprite(cloudSpriteB[i], cloudX[0], cloudY[0]);
                                }
                                if (cloudVisible[1]) {
                                    drawSprite(cloudSpriteA[i], cloudX[1], cloudY[1]);
                                }
                                if (cloudVisible[2]) {
                                    drawSprite(cloudSpriteA[i], cloudX[2], cloudY[2]);
                                }
                                if (cloudVisible[3]) {
                                    drawSprite(cloudSpriteB[i], cloudX[3], cloudY[3]);
                                }
                                if (cloudVisible[4]) {
                                    drawSprite(cloudSpriteA[i], cloudX[4], cloudY[4]);
                                }
                                if (cloudVisible[5]) {
                                    drawSprite(cloudSpriteB[i], cloudX[5], cloudY[5]);
                                }
                                if (cloudVisible[6]) {
                                    drawSprite(cloudSpriteA[i], cloudX[6], cloudY[6]);
                                }
                                if (cloudVisible[7]) {
                                    drawSprite(cloudSpriteB[i], cloudX[7], cloudY[7]);
                                }
                                // These draw calls also advance explosion and hit stages, so
                                // drawing is what moves those stages on each frame.
                                drawActiveShots();
                                updateEnemyStates();
                                updateWingmen();
                                drawBoss();
                                if (powerupActive) {
                                    if (powerupFrame == 0) {
                                        drawSprite(39, powerupX, powerupY);
                                    } else if (powerupFrame == 1) {
                                        drawSprite(40, powerupX, powerupY);
                                    }
                                }
                                // Formation reward text stays 5 frames; the pickup score stays 3
                                // frames at the pickup's last position.
                                if (rewardShown) {
                                    rewardCounter++;
                                    drawNumber(rewardX - 8, rewardY + 10, SCORE_PER_WAVE, 4);
                                    if (rewardCounter == 5) {
                                        rewardCounter = 0;
                                        rewardShown = false;
                                    }
                                }
                                if (powerupCollected) {
                                    bonusCounter++;
                                    drawNumber(powerupX - 4, powerupY + 10, bonusMultiplier * 1000, 4);
                                    if (bonusCounter == 3) {
                                        bonusCounter = 0;
                                        powerupCollected = false;
                                    }
                                }
                                // After the boss explosion its 3000 points show for 5 frames; at
                                // frame 10 the boss counts as dead, which stops cloud and plane
                                // drawing and lets the next update start the banner.
                                if (bossDying) {
                                    explosionCounter++;
                                    if (explosionCounter <= 5) {
                                        drawNumber(bossX, bossY + 5, 3000, 4);
                                    } else if (explosionCounter == 10) {
                                        explosionCounter = 0;
                                        bossDying = false;
                                        bossDead = true;
                                        showLives = true;
                                    }
                                }
                            }
                            // The music is closed while the player turns east and the banner
                            // plays.
                            if (bossDead && warpPhase == -1 && turnDirection == TURN_NONE) {
                                try {
                                    music.close();
                                } catch (Exception e) {
                                }
                            }
                            // During the warp the player image flashes with images 33 and 34: 33
                            // on even phases up to 17, 34 on even phases 18 to 23, and 34 on every
                            // frame from 24. Phase 1 starts the warp music. warpPhase -1 takes the
                            // drawPlayer branch, since -1 % 2 is -1 in Java.
                            if (bossDead && turnDirection == TURN_NONE) {
                                if (warpPhase == 1) {
                                    openingMusicPending = false;
                                    playMusic("bossdie.mid", 1);
                                    explosionFlash = false;
                                }
                                if (warpPhase / 2 > 11) {
                                    explosionFlash = true;
                                    drawSprite(34, 60 - playerOffsetX[movementDir], 60 - playerOffsetY[movementDir] + 4);
                                } else if (warpPhase / 2 > 8 && warpPhase / 2 <= 11 && warpPhase % 2 == 0) {
                                    explosionFlash = true;
                                    drawSprite(34, 60 - playerOffsetX[movementDir], 60 - playerOffsetY[movementDir] + 4);
                                } else if (warpPhase / 2 <= 8 && warpPhase % 2 == 0) {
                                    explosionFlash = true;
                                    drawSprite(33, 60 - playerOffsetX[movementDir], 60 - playerOffsetY[movementDir] + 4);
                                } else {
                                    drawPlayer();
                                }
                            } else {
                                drawPlayer();
                            }
                            // One bonus life per threshold: 10000, then 60000, 110000 and so on,
                            // checked once per frame.
                            if (score >= nextBonusScore) {
                                extraLives++;
                                lives++;
                                nextBonusScore += 50000;
                            }
                            // After the death animation the game waits 10 frames, or 30 when no
                            // spare life is left, before the game-over state takes a life. A death
                            // in a cleared stage is handled by the banner logic instead.
                            if (deathState == DEATH_STATE_DONE) {
                                exitCounter++;
                                try {
                                    music.close();
                                } catch (Exception e) {
                                }
                                if (lives == 0) {
                                    exitDelay = 30;
                                } else {
                                    exitDelay = 10;
                                }
                                if (exitCounter == exitDelay && !stageCleared) {
                                    gameState = STATE_GAMEOVER;
                                    stateEntered = true;
                                    lives--;
                                    exitCounter = 0;
                                }
                            }
                            // showLives true shows the lives icon and count. It becomes false at
                            // the first spawn of a stage, and the score is shown instead.
                            if (showLives) {
                                drawSprite(17, 10, 5);
                                if (lives >= 0) {
                                    drawNumber(30, 5, lives, 2);
                                }
                            } else {
                                drawNumber(15, 5, score, 6);
                            }
                            // Stage indicator: the stage type's first plane image, plus image 78
                            // for type 2, then the planes left before the boss.
                            drawSprite(planeSpriteBase[stageType], 72, 5);
                            if (stageType == 2) {
                                drawSprite(78, 77, 5);
                            }
                            drawNumber(90, 5, enemiesLeft, 3);
                            // The intro text shows while more than 700 ms remain: stage number and
                            // a four-digit value per stage type. It also keeps
                            // shootingMusicPending set, so the first shot after the intro starts
                            // the shooting music.
                            if (stageIntro && getPhaseTimer() > 700L) {
                                shootingMusicPending = true;
                                drawSprite(35, 34, 45);
                                drawNumber(82, 45, stageNumber, 2);
                                drawSprite(37, 44, 75);
                                switch (stageType) {
                                    case 0:
                                        i = 1910;
                                        break;
                                    case 1:
                                        i = 1940;
                                        break;
                                    case 2:
                                        i = 1970;
                                        break;
                                    case 3:
                                        i = 1983;
                                        break;
                                    case 4:
                                        i = 2001;
                                        break;
                                    default:
                                        break;
                                }
                                drawNumber(65, 75, i, 4);
                            }
                        }
                    } else {
                        skipPaint = false;
                    }
                    // The post-boss banner is drawn over everything else, with the stage number
                    // and the score.
                    if (showStageBanner && !paused) {
                        drawSprite(35, 8, 45);
                        drawNumber(48, 45, stageNumber, 2);
                        drawSprite(36, 72, 45);
                        drawSprite(38, 20, 75);
                        drawNumber(60, 75, score, 6);
                    }
                    break;
                case STATE_GAMEOVER:
                    // Final and best score beside the images drawn by the first switch.
                    if (gameOverShown) {
                        drawNumber(70, 60, score, 6);
                        drawNumber(70, 80, highScore, 6);
                    }
                    break;
                default:
                    break;
            }
            // Calls System.gc on the first paint and then every eighth: gcCounter runs from 1 to 8
            // between calls.
            if (gcCounter % 8 != 0) {
                gcCounter++;
            } else {
                System.gc();
                gcCounter = 1;
            }
            // Masks everything outside the 120x120 play area.
            graphics.setColor(0, 0, 0);
            // These bars cover the left, right, top and bottom margins, with 30 px of extra
            // height.
            graphics.fillRect(0, 0, offsetX, screenHeight + 30);
            graphics.fillRect(offsetX + SCREENWIDTH, 0, offsetX, screenHeight + 30);
            graphics.fillRect(0, 0, screenWidth, offsetY);
            graphics.fillRect(0, offsetY + SCREENHEIGHT, screenWidth, offsetY + 30);
        }
    }
}
