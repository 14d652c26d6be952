/*
 * Runs one game screen for screens 20, 21, 280, 300 and 302. Each protected update method first
 * calls loadScene until GameScreen.stageLoaded is set, then advances the hero, enemies, camera and
 * cut-scene state once per frame. The matching draw method paints that state, and several draw
 * paths also advance intro steps, clouds, streaks and dialogue, so each should run once per frame.
 * Shared state lives in this object and in static fields of GameScreen and HudScreen: the
 * viewport, world bounds, fades and key codes. A death lowers lives and, except in updateStage,
 * starts a retry that respawns at frame 11. Finishing sets levelDone and may raise
 * GameScreen.currentStage before saving.
 */
package app.hud;

import javax.microedition.lcdui.Graphics;
import unnamed.Angles;
import unnamed.ImageBank;
import unnamed.Renderer;
import unnamed.SpriteRenderer;

/**
 * Level scene controller - handles scrolling and enemy spawning
 */
public final class LevelScene {
    /**
     * Spare tries. Every screen load sets it to 2, and each death takes one. The retry runs while
     * it stays at 0 or above, so from 2 the deaths leave 1, then 0, and the third leaves -1 and
     * ends the game.
     */
    private int lives;
    /**
     * Screen-300 boss, and also the walking attacker in the screen-302 intro. The boss block in
     * updateSideScroller runs only while this is non-null, and it clears the field once the death
     * animation has played.
     */
    private Enemy boss;
    /**
     * Route that loadEnemies reads in groups of five ints, starting at dataIndex. It points at one
     * of the three levelRoute arrays; screen 302 switches it to route B when the boss arena opens.
     */
    private int[] spawnData;

    /**
     * First board the hero puts down on screen 280, drawn with enemy-sheet image 54. It is null
     * while no board is out, and a new placement before the fight replaces it.
     */
    private Collision bladeRect;
    /**
     * Second board. It is only created after the fight has started and while bladeRect is already
     * out.
     */
    private Collision shieldRect;

    /**
     * Riding flags: set when the hero lands on bladeRect (Left) or shieldRect (Right). While set,
     * that board sinks scrollStep px per frame and the hero's y is pinned 3 px below the board's
     * top.
     */
    private boolean bladeHitLeft = false;
    private boolean bladeHitRight = false;

    /**
     * Falling flags: set when the hero leaves a board it was riding. That board then drops by a
     * growing step until hero.stateFrame 8, when it is discarded. hittingRight does the same for
     * shieldRect.
     */
    private boolean hitting = false;
    private boolean hittingRight = false;
    /**
     * Set the first time the hero enters state 3 on screen 280. From then on boards, hero and
     * chaserX move right each frame, the ground scrolls 12 px per frame, and clouds and streaks
     * are drawn.
     */
    private boolean fightStarted = false;

    /**
     * Pixels per frame that boards, hero and chaserX advance once the fight has started.
     */
    private int scrollSpeed = 4;
    private int frameOffset = 0;
    /**
     * Facing flag for the companion sprites drawn during the screen-280 intro; dialogue index 3
     * turns them around.
     */
    private boolean facingRight;

    /**
     * x of the walking group in the last screen-280 outro step. It is set to 170 and gains
     * moveStep per frame until it passes 370.
     */
    private int groupX = 0;
    /**
     * With groupX going from 170 in steps of 4, passing 370 takes 51 frames (174, 178, ... 374).
     */
    private int moveStep = 4;
    /**
     * Sink speed of a ridden board. updateFlight sets it each frame to 5 while the hero is above y
     * 100 and to 4 otherwise.
     */
    private int scrollStep = 4;
    /**
     * Push-back counter after chaserX reaches the hero: 0 is idle, 1 to 5 each move chaserX back,
     * and it then resets to 0.
     */
    private int pushBackTimer = 0;
    /**
     * Screen positions of the two clouds drawClouds paints. Both start off the right edge of the
     * 208-px screen.
     */
    private int cloudX = 250;
    private int cloudX2 = 250;
    private int cloudY = 30;
    private int cloudY2 = 100;

    /**
     * Result of the last checkWave scan: true only when every enemy slot was null.
     */
    private boolean waveCleared = false;
    /**
     * Stays false until the end of the screen-302 ambush intro, so the route-C enemies met before
     * the arena never trigger a reload.
     */
    private boolean wavesStarted = false;
    /**
     * Number of waves loaded so far in the screen-302 arena; checkWave stops reloading once it
     * reaches maxWaves.
     */
    private int waveCount = 1;
    /**
     * waveCount starts at 1, so the ambush group counts as wave 1, route B is loaded twice more,
     * and clearing the third wave ends the level.
     */
    private int maxWaves = 3;
    /**
     * Frames since the boss last began its state-26 attack. That attack waits until this passes
     * 300, i.e. at least 301 frames apart.
     */
    private int timer = 0;
    /**
     * Vertical shake in px for this frame: 0 or 1 while the boss's state-3 attack is in frames 23
     * to 28. drawSideScroller applies it once and then zeroes it.
     */
    private int shakeAmount = 0;

    private Collision strikeRect;
    /**
     * World x of the pursuer on screen 280. After the fight starts it gains 2 or 3 px per frame on
     * the hero, and each touch pushes it back.
     */
    private int chaserX = 70;
    /**
     * Screen x of the four 177-px ground strips scrollGround rotates; they start side by side at
     * 0, 177, 354 and 531.
     */
    private int bgX1 = 0;
    private int bgX2 = 87 + 90;
    private int bgX3 = 177 + 177;
    private int bgX4 = 177 + 177 + 177;

    // Level spawn route - format: [type, x, y, patrol_min, patrol_max, ...]
    private int[] levelRouteA = {9, 183, 256, 159, 392, 7, 350, 210, 130, 392, 9, 528, 191, 479, 775,
            7, 727, 158, 600, 840, 9, 830, 191, 700, 1000, 7, 900, 158, 800, 1150,
            9, 1200, 191, 1100, 1350, 7, 1350, 158, 1300, 1480, 9, 750, 191, 600, 800,
            7, 850, 158, 700, 900, 9, 950, 191, 800, 1000, 9, 1050, 191, 900, 1100,
            7, 800, 134, 650, 950, 7, 950, 134, 750, 1050, 7, 1100, 134, 850, 1150,
            9, 1665, 255, 1591, 1768, 7, 2000, 158, 1695, 2024, 9, 1923, 191, 1850, 2024,
            9, 2200, 120, 2111, 2312, 7, 2300, 85, 2015, 2617, 7, 2500, 85, 2015, 2617,
            9, 2408, 120, 2320, 2521, 7, 2700, 157, 2606, 2860, 9, 2680, 192, 2615, 2792,
            7, 2900, 220, 2872, 3185, 9, 2984, 255, 2880, 3177, 8, 2809, 91,
            HudScreen.worldMin, HudScreen.worldMax};

    /**
     * Route loaded in the screen-302 arena: six type-5 walkers, three starting left of the arena
     * at x -10, -30 and -50 and three beyond worldMax. loadEnemies gives enemies to the first five
     * groups only. Its worldMax entries, like those of the other routes, are read when this
     * LevelScene is constructed, as instance initialisers run then.
     */
    private int[] levelRouteB = {5, -10, 231, -10, 490,
            5, -30, 231, -30, 490,
            5, -50, 231, -50, 490,
            5, HudScreen.worldMax + 10, 231, -10, 490,
            5, HudScreen.worldMax + 30, 231, -10, 490,
            5, HudScreen.worldMax + 50, 231, -10, 490};

    /**
     * Route for the screen-302 walk before the arena. Each group is type, x, y, patrol min, patrol
     * max; loadEnemies turns every group but the last into an Enemy.
     */
    private int[] levelRouteC = {7, 260, 210, 130, 392, 7, 150, 210, 130, 392, 6, 200, 261, 130, 392,
            5, 600, 189, 472, 785, 7, 500, 134, 472, 785, 7, 640, 134, 472, 785,
            7, 700, 134, 472, 785, 5, 750, 191, 600, 800, 6, 850, 191, 700, 900,
            5, 950, 191, 800, 1000, 6, 1050, 191, 900, 1100, 7, 800, 134, 650, 950,
            7, 900, 134, 750, 1050, 7, 1000, 134, 850, 1150, 5, 1200, 191, 1050, 1300,
            7, 1650, 206, 1590, 2110, 7, 1700, 206, 1650, 2110, 7, 1750, 206, 1600, 2110,
            7, 1850, 206, 1600, 2110, 7, 1900, 206, 1600, 2110, 7, 1950, 206, 1600, 2110,
            7, 2000, 206, 1600, 2110, 7, 2050, 206, 1600, 2110, 7, 2070, 206, 1600, 2110,
            5, 2272, 191, 2200, 2500, 6, 2572, 191, 2300, 2600, 5, 2672, 191, 2400, 2700,
            6, 2772, 191, 2500, 2800, 7, 2300, 255, 2000, 2600, 7, 2700, 255, 2300, 2800,
            8, 696, 160, HudScreen.worldMin, HudScreen.worldMax};

    /**
     * Read position in spawnData. loadEnemies advances it by five per group and never rewinds it,
     * so callers set it to 0 before each reload.
     */
    private int dataIndex = 0;

    /**
     * Per-slot flags of the current route, sized spawnData.length / 5 by loadEnemies (15 on screen
     * 20). checkEnemyHits sets a slot when the hero strikes it; loadEnemies clears all of them
     * first.
     */
    private boolean[] dead;
    /**
     * Route data copied per slot by loadEnemies: type, start x and y, and patrol span.
     */
    private int[] enemyType;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyXMin;
    private int[] enemyXMax;
    /**
     * Draw order for drawSideScroller: true paints the hero after the enemies. checkEnemyHits
     * resets it for each enemy and clears it when the hero stands on tile type 4; frames 23 to 28
     * of the boss's state-3 attack also clear it.
     */
    private boolean playerInFront = true;
    /**
     * Set once the hero reaches the arena trigger x on screen 300 or 302. It stops timed spawns,
     * lets the fade build the arena and picks the arena branch in respawn.
     */
    private boolean bossSpawned = false;
    /**
     * Armed every 200 frames. On the next frame in which the hero stands or walks (state 1 or 2),
     * a type-8 enemy is placed in the last slot and the flag is cleared.
     */
    private boolean canSpawn = false;
    /**
     * levelDone and gameOver stop play and select the end screens; transition marks the 35-frame
     * retry after a lost life.
     */
    private boolean levelDone, gameOver, transition;
    /**
     * Rebuilt as a new Player by loadScene, setLevel and several intro steps, so its identity
     * changes between frames.
     */
    private Player hero;
    /**
     * Character index for every Player built for play; intro-only heroes are built with 1 instead.
     */
    private int character;

    /**
     * Static, so tileAt and isSolidAt read the tiles of whichever Background was built last.
     */
    private static Background background;
    /**
     * Extra layer drawn with background on some screens. It is static and only ever replaced in
     * this class; updates copy background's position into it when it is non-null.
     */
    private static Background overlayLayer;
    /**
     * Walk-in counter for the duel levels, cycling sprites 75, 73, 75, 74; level 5 also counts
     * frames here to switch the lower image's transform.
     */
    private int attackCount;
    /**
     * Step counter for the level-5 sting, swing and fall sequences and for intro phase 5 on screen
     * 21.
     */
    private int frameCount;
    /**
     * Scene frame counter. Retry, victory and game-over screens read it, and several steps reset
     * it to time themselves.
     */
    private int frame;
    /**
     * Enemy slots, with null meaning empty. Its length changes with each level or route build, and
     * updateBullet's sort arrays must be at least as long.
     */
    private Enemy[] enemies;
    /**
     * Sub-level of screen 21, 1 to 7, set by setLevel. It selects the branch in updateStage and
     * drawStage and some projectile paths.
     */
    private int levelId;
    /**
     * Lets a death respawn at the level-1 checkpoint (1083) or the level-4 one (875) instead of
     * the start, and switches the marker image from 5 to 6.
     */
    private boolean checkpointReached;

    // Intro sequence support
    private boolean intro;
    /**
     * Frames since the current intro phase began; updateIntro adds one per call, and some steps
     * reset it to time their next move.
     */
    private int introFrame;
    /**
     * Current intro phase. initIntroSequence only moves it forward, apart from the screen-21 case
     * at 5 or above.
     */
    private int introPhase;
    /**
     * Index of the current line within a phase; it also picks the portrait and its side.
     */
    private int dialogueIndex;
    /**
     * Last sub-step of the current screen-21 or screen-280 phase; the phase ends once subStep
     * passes it.
     */
    private int phaseMax;
    /**
     * Step within the current intro phase. Most steps wait for textDone and then queue the next
     * line.
     */
    private int subStep;
    /**
     * Sprite ids of the portraits shown beside dialogue lines, set per phase by initIntroSequence.
     */
    private int[] dialogueIds;

    // Sprite sorting/effects
    private int[] sortedDistance;
    /**
     * Enemy slot of each entry in sortedDistance after updateBullet's sort, or -1 for an empty
     * slot.
     */
    private int[] sortedIndex;
    /**
     * Thirty streaks of the screen-280 flight: position, size and colour, each rebuilt by
     * spawnEffect.
     */
    private int[] fxX;
    private int[] fxY;
    private int[] fxW;
    private int[] fxH;
    private int[] fxColor;

    // Text display
    private boolean textDone;
    /**
     * True while the dialogue text is sliding up one line after a key press.
     */
    private boolean textScroll;
    /**
     * Draw position of the dialogue text; textY moves up 6 px per frame while scrolling.
     */
    private int textX;
    private int textY;
    /**
     * textY when the current scroll began; the scroll stops once 18 px have been covered.
     */
    private int textStartY;
    /**
     * Origin of the 208x36 clip that holds the dialogue text.
     */
    private int textLeft;
    private int textTop;
    /**
     * Line being shown. say and sayAs leave it alone while it holds a line, and drawDialogue sets
     * it to null when the box closes.
     */
    private String dialogueText;

    /**
     * Once set, the screen-280 control hint is never shown again.
     */
    private boolean hintDismissed;
    private boolean hintShown;
    /**
     * Direct bullet hits on the level-5 boss. At 3 it resets and starts intro phase 5.
     */
    private int hitCount;
    /**
     * Tutorial step on screen 20, 1 to 5. updateForest advances it on keys and position, and
     * drawForest draws a control hint for steps 1, 2 and 4.
     */
    private int cutsceneStep;
    /**
     * Duel aim in degrees. It moves 2 per frame between 20 and 40, starting from 30, so it only
     * ever takes even values.
     */
    private int aimAngle = 30;
    /**
     * Direction of the aimAngle swing: up while true.
     */
    private boolean aimUp = true;
    /**
     * Level-5 swing after a combo hit; swingDir flips every frame for nine frames while it is set.
     */
    private boolean throwing;
    /**
     * Level-5 stung sequence. While true the boss picks no new attack and frameCount drives the
     * shake.
     */
    private boolean stingActive;
    /**
     * Horizontal jitter of -1, 0 or 1 added to the level-5 images.
     */
    private int swingDir;

    /**
     * Offsets added to the two level-5 images: shakeX to the lower one and shakeY to the upper one
     * when not stung.
     */
    private int shakeX, shakeY;
    /**
     * Adjusted by held keys -4 and -3 while the duel aim is drawn.
     */
    private int power = 160;
    /**
     * Adjusted by held keys -2 and -1 while the duel aim is drawn.
     */
    private int angle = 100;
    /**
     * Combo hits on the level-5 target; every third takes one hp from the boss and starts the
     * sting.
     */
    private int comboCount;


    /**
     * This only sets defaults. The level is built later by loadScene, which the update methods
     * call until GameScreen.stageLoaded is set.
     */
    public LevelScene(int index) {
        levelDone = false;
        gameOver = false;
        transition = false;

        attackCount = 0;
        frameCount = 0;
        frame = 0;

        // intro starts true; loadScene and setLevel clear it where a screen begins without a
        // cut-scene.
        intro = true;
        introFrame = 0;

        // textDone true means no box is open, so drawDialogue returns at once until say or sayAs
        // queues a line.
        textDone = true;
        textScroll = false;
        hintDismissed = false;
        hintShown = false;
        hitCount = 0;
        cutsceneStep = 0;
        throwing = false;
        stingActive = false;
        swingDir = 0;
        shakeX = 0;
        shakeY = 0;
        comboCount = 0;
        // The chosen character is only stored here; every Player for play is built from it later.
        character = index;
    }

    /**
     * Builds the current screen's world: tiles and sheets, background, viewport and world bounds,
     * hero, enemies and lives. GameScreen.resumeCounter doubles as load progress and climbs to 8
     * along the way; stageLoaded is set only when the counter ends at 6 or more, so update methods
     * keep calling this until then.
     */
    private void loadScene() {
        // Loading is spread over several calls until stageLoaded is set. The first call only sets
        // the counter to 2, the second builds the sheets, and later calls build the level for
        // currentScreen. A screen with no case below leaves the counter at 4, so this branch runs
        // again on every call.
        switch (GameScreen.resumeCounter) {
            case 0:
                GameScreen.resumeCounter = 2;
                return;
            case 2:
                HudScreen.initSheets();
                GameScreen.resumeCounter = 4;
                return;
            default:
                // levelScene is only another name for this object.
                LevelScene levelScene = this;

                switch (GameScreen.currentScreen) {
                    case 20:
                        // A failed image load is printed and the build goes on; the sheet field
                        // already holds the new ImageBank, since the assignment runs before load.
                        try {
                            (HudScreen.tileSheet = new ImageBank("map01", 48, 96)).load();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        // The counter is dropped to 4 and raised as each part is built; only its
                        // final value decides stageLoaded.
                        GameScreen.resumeCounter = 4;

                        // Fifteen slots for screen 20; drawForest replaces them with its own six
                        // when the intro ends.
                        levelScene.enemies = new Enemy[15];
                        levelScene.dead = new boolean[15];
                        background = new Background(3, 8, 1, 5);
                        GameScreen.resumeCounter = 5;

                        // A 1224-px world, with bounds set to match; background.y follows
                        // viewport.y, and updates keep the two in step afterwards.
                        HudScreen.viewport.set(0, -62, 1224, 320);
                        HudScreen.setWorldBounds(0, 1224);
                        background.y = HudScreen.viewport.y;

                        levelScene.hero = new Player(levelScene.character, 24, 255);
                        levelScene.hero.setState(1);
                        levelScene.hero.direction = 2;
                        GameScreen.resumeCounter = 6;
                        // Updates stay blocked until the screen is built, since updateFlight and
                        // updateStage return early while this is set.
                        HudScreen.updatesBlocked = false;
                        levelScene.lives = 2;

                        levelScene.intro = false;
                        GameScreen.resumeCounter = 7;
                        // intro was cleared just above, but initIntroSequence(1) sets it again and
                        // moves the hero to (100, 255) before the first animate.
                        levelScene.initIntroSequence(1);
                        levelScene.hero.animate();

                        GameScreen.resumeCounter = 8;
                        break;

                    case 21:
                        try {
                            (HudScreen.tileSheet = new ImageBank("map01", 48, 48)).load();
                            (HudScreen.enemySheet = new ImageBank("enemy", 280, 280)).load();
                        } catch (Exception exception2) {
                            exception2.printStackTrace();
                        }

                        GameScreen.resumeCounter = 4;

                        // setLevel clears and fills these slots, so the array must exist before it
                        // runs.
                        levelScene.enemies = new Enemy[15];

                        GameScreen.resumeCounter = 6;
                        (background = new Background(3, 6, 2, 3)).y = -2;
                        // setLevel(1) builds the hero, so hero.health can only be set after this
                        // call.
                        levelScene.setLevel(1);

                        GameScreen.resumeCounter = 7;

                        levelScene.lives = 2;
                        levelScene.hero.health = 10;

                        HudScreen.viewport.setPos(0, -62);
                        background.y = HudScreen.viewport.y;
                        GameScreen.resumeCounter = 8;
                        break;

                    case 280:
                        try {
                            (HudScreen.tileSheet = new ImageBank("map35", 48, 48)).load();
                        } catch (Exception exception3) {
                            exception3.printStackTrace();
                        }
                        GameScreen.resumeCounter = 4;

                        background = new Background(0, 40, -1, 0);
                        levelScene.hero = new Player(levelScene.character, 388, 232);
                        GameScreen.resumeCounter = 5;

                        // A 10000-px world. viewport.x -240 puts world x 240 at the left edge, so
                        // the hero at 388 appears at screen x 148.
                        HudScreen.viewport.set(0, 0, 10000, 240);
                        HudScreen.setWorldBounds(0, 10000);

                        HudScreen.viewport.x = -240;
                        background.x = HudScreen.viewport.x;
                        GameScreen.resumeCounter = 6;
                        // The intro companions start facing right.
                        levelScene.facingRight = true;

                        // Initialize particle arrays
                        if (levelScene.fxX == null) {
                            levelScene.fxX = new int[30];
                            levelScene.fxY = new int[30];
                            levelScene.fxW = new int[30];
                            levelScene.fxH = new int[30];
                            levelScene.fxColor = new int[30];
                        }

                        // All thirty streaks start off the right edge, between x 208 and 624.
                        for (int i = 0; i < 30; i++) {
                            levelScene.spawnEffect(i);
                        }

                        levelScene.lives = 2;
                        GameScreen.resumeCounter = 7;
                        HudScreen.beginFade(false);
                        GameScreen.resumeCounter = 8;
                        HudScreen.playMusic("2.4");
                        break;

                    case 300:
                        try {
                            (HudScreen.tileSheet = new ImageBank("map35", 48, 48)).load();
                            GameScreen.resumeCounter = 4;
                            (HudScreen.enemySheet = new ImageBank("enemy", 280, 280)).load();
                            GameScreen.resumeCounter = 5;
                            (HudScreen.enemyDataSheet = new ImageBank("enemydata")).load();
                        } catch (Exception exception4) {
                            exception4.printStackTrace();
                        }

                        background = new Background(15, 37, 8, 2);

                        GameScreen.resumeCounter = 6;
                        // A 3200-px view with bounds up to 3190; the boss trigger at x 3160 lies
                        // inside them.
                        HudScreen.viewport.set(0, -62, 3200, 320);
                        HudScreen.setWorldBounds(0, 3190);
                        levelScene.hero = new Player(levelScene.character, 80, 192);
                        levelScene.hero.direction = 6;
                        // loadEnemies, called just below, replaces this with one slot per route-A
                        // group.
                        levelScene.enemies = new Enemy[1];

                        // dataIndex is 0 on a new LevelScene, so the whole route is read from its
                        // start.
                        levelScene.spawnData = levelScene.levelRouteA;
                        levelScene.loadEnemies();

                        levelScene.lives = 2;
                        GameScreen.resumeCounter = 7;

                        HudScreen.viewport.setPos(0, -62);
                        background.y = HudScreen.viewport.y;

                        GameScreen.resumeCounter = 8;

                        // Only this screen creates strikeRect. The boss block in updateSideScroller
                        // calls strikeRect.set every frame while a boss exists.
                        levelScene.strikeRect = new Collision(0, 0, 0, 0);
                        break;

                    case 302:
                        try {
                            (HudScreen.tileSheet = new ImageBank("map35", 48, 48)).load();
                            GameScreen.resumeCounter = 4;
                            (HudScreen.enemySheet = new ImageBank("enemy", 280, 100)).load();
                            GameScreen.resumeCounter = 5;
                        } catch (Exception exception6) {
                            exception6.printStackTrace();
                        }

                        levelScene.bossSpawned = false;

                        levelScene.lives = 2;
                        levelScene.intro = false;

                        if (!levelScene.bossSpawned) {
                            background = new Background(15, 35, 6, 0);

                            GameScreen.resumeCounter = 6;

                            overlayLayer = new Background(0, 39, -1, 0);
                            GameScreen.resumeCounter = 7;
                            // On a first load introPhase is 0, so initIntroSequence(1) sets intro
                            // and the else branch builds the intro hero with character 1 at (96,
                            // 264).
                            levelScene.initIntroSequence(1);

                            if (!levelScene.intro) {
                                levelScene.hero = new Player(levelScene.character, 56, 264);
                                levelScene.hero.direction = 4;
                            } else {
                                levelScene.hero = new Player(1, 96, 264);
                            }

                            HudScreen.viewport.set(0, -62, 3200, 320);
                            HudScreen.setWorldBounds(0, 3190);
                            // Route C fills the slots for the walk before the arena.
                            levelScene.spawnData = levelScene.levelRouteC;
                            levelScene.loadEnemies();
                        } else {
                            // Boss level mode
                            background = new Background(15, 36, 7, 1);

                            GameScreen.resumeCounter = 6;

                            levelScene.hero = new Player(levelScene.character, 86, 232);
                            levelScene.hero.direction = 4;

                            HudScreen.viewport.set(0, 0, 480, 320);
                            HudScreen.setWorldBounds(10, 470);

                            levelScene.enemies = new Enemy[6];
                            levelScene.sortedDistance = new int[levelScene.enemies.length];
                            levelScene.sortedIndex = new int[levelScene.enemies.length];
                            levelScene.spawnData = levelScene.levelRouteB;
                        }

                        // Both branches end with the view at y -62.
                        HudScreen.viewport.setPos(0, -62);
                        background.y = HudScreen.viewport.y;

                        GameScreen.resumeCounter = 7;
                        GameScreen.resumeCounter = 8;
                        break;
                    default:
                        break;
                }

                // Enable world rendering
                if (GameScreen.resumeCounter >= 6) {
                    GameScreen.stageLoaded = true;
                }
                return;
        }
    }

    private void enterBossArena() {
        switch (GameScreen.currentScreen) {
            case 300:
                background = new Background(4, 38, 9, 14);
                // A fixed 480-px arena; bounds 0..480 let centerCamera and followHero scroll it
                // across the 208-px screen.
                HudScreen.viewport.set(0, 0, 480, 320);
                HudScreen.setWorldBounds(0, 480);
                // Type-18 boss at x 200 patrolling 30..450, 176 px from the hero placed at 24.
                boss = new Enemy(18, 200, 264, 0);
                boss.setPatrol(30, 450);
                hero.setPosition(24, 264);
                hero.syncScreen();
                // Route enemies are dropped so only the boss remains.
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                return;
            case 302:
                background = new Background(15, 36, 7, 1);
                hero.setPosition(86, 232);
                hero.setState(1);
                HudScreen.viewport.set(0, 0, 480, 320);
                HudScreen.setWorldBounds(10, 470);
                enemies = null;
                enemies = new Enemy[6];
                sortedDistance = new int[enemies.length];
                sortedIndex = new int[enemies.length];
                // No enemies are loaded here. The ambush intro creates six walkers directly, and
                // checkWave loads route B once they are all gone.
                spawnData = levelRouteB;
                // animate and syncScreen make the new position take effect before the next draw.
                hero.animate();
                hero.syncScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame update for screen 280. The hero places boards ahead (bladeRect, shieldRect) and
     * rides them while everything moves right and chaserX closes in from behind.
     */
    protected final void updateFlight() {
        // Until the stage is loaded, each call only advances loadScene.
        if (!GameScreen.stageLoaded) {
            loadScene();
            return;
        }
        // Nothing runs until GameScreen.loadingProgress reaches 60.
        if (GameScreen.loadingProgress < 60) {
            return;
        }
        // Riding boards sink faster while the hero is high: 5 px per frame above y 100, 4 px
        // otherwise.
        if (hero != null) {
            scrollStep = hero.worldY < 100 ? 5 : 4;
        }
        if (!gameOver && !levelDone) {
            // Retry: respawn runs at frame 11 while drawFlight shows drawRetry, and play resumes
            // after frame 34, so a retry lasts 35 frames.
            if (transition) {
                if (frame == 11) {
                    respawn();
                }
                if (frame == 34) {
                    transition = false;
                }
                frame++;
                return;
            }
            // A blocked update, a skip request or an open overlay stops play this frame.
            if (HudScreen.updatesBlocked) {
                return;
            }
            if (GameScreen.skipRequested) {
                return;
            }
            // While the overlay is open the intro is held at phase 1. Repeat calls do nothing once
            // introPhase is 1 or more, and say ignores the line while another is pending.
            if (HudScreen.overlayOpen) {
                initIntroSequence(1);
                if (this.introPhase == 1) {
                    say("Ch\u00fang ta c\u1ea7n ph\u1ea3i d\u00f9ng chong ch\u00f3ng tre \u0111\u1ec3 bay qua.", 10, 275);
                }
                return;
            }
            // updateIntro can end the intro in this same call; play then continues this frame
            // unless updates are blocked.
            if (intro) {
                updateIntro();
                if (intro) {
                    return;
                }
                if (HudScreen.updatesBlocked) {
                    return;
                }
            }
            // hintShown freezes everything below until drawFlight clears it; it is raised on the
            // first frame after frame 0.
            if (hintShown) {
                return;
            }
            if (!hintDismissed && frame > 0 && !hintShown) {
                hintShown = true;
            }
            // Reaching 120 px before the viewport's right end starts the outro phase and removes
            // both boards.
            if (hero.worldX > HudScreen.viewport.width - 120) {
                initIntroSequence(2);
                bladeRect = null;
                shieldRect = null;
                return;
            }
            // hero.update runs first, and the board logic reacts to the state and frame it leaves:
            // 3 leaves a board, 14 is the jump, 26 places a board.
            hero.update();
            switch (hero.state) {
                case 3:
                    if (!fightStarted) {
                        fightStarted = true;
                    }
                    // On leaving a ridden board its riding flag becomes a falling flag, so that
                    // board drops away while the hero moves on.
                    if (hero.stateFrame >= 0) {
                        if (bladeHitLeft) {
                            bladeHitLeft = false;
                            hitting = true;
                        }
                        if (bladeHitRight) {
                            bladeHitRight = false;
                            hittingRight = true;
                        }
                    }
                    // The drop grows with the square of stateFrame: * binds tighter than <<, so
                    // this adds 4*f*f px. At frame 3 the board moves 36 px, at frame 7 196 px.
                    if (HudScreen.isInRange(0, 7, hero.stateFrame)) {
                        if (hitting) {
                            bladeRect.y += hero.stateFrame * hero.stateFrame << 2;
                        }
                        if (hittingRight) {
                            shieldRect.y += hero.stateFrame * hero.stateFrame << 2;
                        }
                    }
                    // At frame 8 the falling board is discarded. When both boards are falling, the
                    // break after bladeRect leaves shieldRect and its flags untouched here.
                    if (hero.stateFrame == 8) {
                        if (hitting) {
                            bladeHitLeft = false;
                            hitting = false;
                            bladeRect = null;
                            break;
                        }
                        if (hittingRight) {
                            bladeHitRight = false;
                            hittingRight = false;
                            shieldRect = null;
                        }
                    }
                    break;
                case 14:
                    {
                        // Step along the jump path and land on the first board touched
                        int steps = Math.abs(hero.worldY - hero.prevY) > Math.abs(hero.worldX - hero.prevX)
                                ? Math.abs(hero.worldY - hero.prevY)
                                : Math.abs(hero.worldX - hero.prevX);
                        // The probe walks steps + 1 positions, where steps is the larger of this
                        // frame's x and y moves. dx and dy each grow by 1 per probe until they
                        // reach their own move size; for a move of 6 across and 2 down they go
                        // (1,1), (2,2), (3,2) ... (6,2).
                        int step = 0;
                        int dy = 0;
                        int dx = 0;
                        boolean landed;
                        while (true) {
                            if (step > steps) {
                                landed = false;
                                break;
                            }
                            dx++;
                            dy++;
                            if (Math.abs(hero.worldY - hero.prevY) < dy) {
                                dy = Math.abs(hero.worldY - hero.prevY);
                            }
                            if (dx > Math.abs(hero.worldX - hero.prevX)) {
                                dx = Math.abs(hero.worldX - hero.prevX);
                            }
                            // Each probe places the hitbox at the hero's current position plus the
                            // offsets; shieldRect is tested before bladeRect.
                            hero.hitbox.setPos(hero.worldX + dx, hero.worldY + dy);
                            if (shieldRect != null && Collision.intersects(hero.hitbox, shieldRect)) {
                                // Landing needs the hero's y to be no more than 5 px below the
                                // board's top, otherwise the hero goes into state 15. Example:
                                // board top 117, hero at 120 lands and is set to 120; hero at 125
                                // does not land.
                                if (hero.worldY - shieldRect.y > 5) {
                                    hero.setState(15);
                                    landed = false;
                                } else {
                                    hero.worldX = hero.worldX + dx;
                                    hero.worldY = shieldRect.y + 3;
                                    bladeHitRight = true;
                                    landed = true;
                                }
                                break;
                            }
                            if (bladeRect == null || !Collision.intersects(hero.hitbox, bladeRect)) {
                                // Neither board touched at this probe, so the next offset is
                                // tried.
                                step++;
                                continue;
                            }
                            if (hero.worldY - bladeRect.y > 5) {
                                hero.setState(15);
                                landed = false;
                            } else {
                                hero.worldX = hero.worldX + dx;
                                hero.worldY = bladeRect.y + 3;
                                bladeHitLeft = true;
                                landed = true;
                            }
                            break;
                        }
                        // A landing returns the hero to state 1; the riding flag was already set
                        // for that board.
                        if (landed) {
                            hero.setState(1);
                        }
                        break;
                    }
                case 26:
                    // Boards appear on frame 6 of state 26, centred 50 px ahead: x is worldX + 34
                    // for a 32-px board, and the top is 39 px above the hero, or at the hero's own
                    // y when it is above y 40.
                    if (hero.stateFrame == 6) {
                        if (!fightStarted) {
                            // Before the fight each placement replaces bladeRect. Afterwards the
                            // first free board is filled, and a placement with both out does
                            // nothing.
                            bladeRect = new Collision(hero.worldX + 50 - 16, hero.worldY - 39, 32, 38);
                            break;
                        }
                        if (bladeRect == null) {
                            bladeRect = new Collision(hero.worldX + 50 - 16,
                                    hero.worldY < 40 ? hero.worldY : hero.worldY - 39, 32, 38);
                            break;
                        }
                        if (shieldRect == null) {
                            shieldRect = new Collision(hero.worldX + 50 - 16,
                                    hero.worldY < 40 ? hero.worldY : hero.worldY - 39, 32, 38);
                        }
                    }
                    break;
                default:
                    break;
            }
            // A ridden board sinks scrollStep px per frame and carries the hero with it.
            if (bladeHitLeft && bladeRect != null) {
                bladeRect.y += scrollStep;
                hero.worldY = bladeRect.y + 3;
            }
            if (bladeHitRight) {
                shieldRect.y += scrollStep;
                hero.worldY = shieldRect.y + 3;
            }
            // Once the fight starts, boards and hero move right by scrollSpeed. chaserX moves 2 or
            // 3 px more each frame, so it gains on them.
            if (fightStarted) {
                if (bladeRect != null) {
                    bladeRect.x += scrollSpeed;
                }
                if (shieldRect != null) {
                    shieldRect.x += scrollSpeed;
                }
                hero.worldX += scrollSpeed;
                chaserX += scrollSpeed + (HudScreen.randomChance(2) ? 3 : 2);
                // This keeps the hero at most 84 px ahead of chaserX (worldX - 104 + 20).
                if (hero.worldX - chaserX > 84) {
                    chaserX = hero.worldX - 104 + 20;
                }
            }
            // hurt is recomputed every frame from the distance to the pursuer.
            hero.hurt = false;
            // Being within 59 px of chaserX costs one energy each frame and restarts the push-back
            // from its first value.
            if (hero.worldX - chaserX < 59) {
                hero.health--;
                hero.hurt = true;
                pushBackTimer = 1;
            }
            if (pushBackTimer > 0) {
                // Operator order makes this 15 - 2*(t-1): the push-back is 15, 13, 11, 9 and 7 px
                // over five frames, 55 px in all, after which the timer passes 5 and resets.
                chaserX -= 15 - (pushBackTimer - 1 << 1);
                pushBackTimer++;
            }
            if (pushBackTimer > 5) {
                pushBackTimer = 0;
            }
            // Camera first, then the hero's screen position, then background, so all three use
            // this frame's viewport.
            centerCamera();
            hero.syncScreen();
            background.x = HudScreen.viewport.x;
            frame++;
            // Falling to y 248 or lower empties health, so checkDeath takes a life in this same
            // frame.
            if (hero.worldY >= 248) {
                hero.health = 0;
            }
            checkDeath();
            return;
        }
        // After the level ends or the game is lost only frame advances, which times the victory or
        // game-over screen.
        frame++;
    }

    /**
     * Takes a life once health is 0 or less. With lives still at 0 or above it starts the retry;
     * otherwise it sets gameOver. Either way frame restarts at 0 for the screen that follows.
     */
    private void checkDeath() {
        if (hero.health > 0) {
            return;
        }
        if (hero.health <= 0) {
            lives--;
        }
        if (lives >= 0) {
            transition = true;
            frame = 0;
            return;
        }
        gameOver = true;
        frame = 0;
    }

    /**
     * Paints two clouds from tile-sheet images 2 and 3 at anchor 20 (TOP|LEFT) and moves them 3
     * and 2 px left per call, so they drift at different speeds as they are drawn. A cloud past x
     * -60 gets a new x from Renderer.random(250, 270) and a new y from Renderer.random(10, 100).
     */
    private void drawClouds(int layer) {
        Renderer.graphics.drawImage(HudScreen.tileSheet.getImage(2), cloudX, cloudY, 20);
        Renderer.graphics.drawImage(HudScreen.tileSheet.getImage(3), cloudX2, cloudY2, 20);
        cloudX -= 3;
        cloudX2 -= 2;
        if (cloudX < -60) {
            cloudX = Renderer.random(250, 270);
            cloudY = Renderer.random(10, 100);
        }
        if (cloudX2 < -60) {
            cloudX2 = Renderer.random(250, 270);
            cloudY2 = Renderer.random(10, 100);
        }
    }

    /**
     * This only runs after the screen-302 ambush intro has set wavesStarted. A wave counts as cleared
     * when every slot is null.
     */
    private void checkWave() {
        if (!wavesStarted) {
            return;
        }
        waveCleared = true;
        // Any non-null slot, including a dying enemy, keeps the wave open.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                waveCleared = false;
            }
        }
        // Clearing the last wave ends the level and starts frame over for the victory screen.
        if (waveCleared && waveCount >= maxWaves) {
            levelDone = true;
            frame = 0;
            // currentStage is raised to currentScreen - 19 when it is lower and under 221, then
            // saved; for screen 302 that value is 283.
            if (GameScreen.currentStage < 221 && GameScreen.currentStage < GameScreen.currentScreen - 20 + 1) {
                GameScreen.currentStage = GameScreen.currentScreen - 20 + 1;
                GameScreen.saveProgress();
            }
        }
        // Otherwise the same route is read again from its start, and waveCount counts the loads.
        if (waveCleared && waveCount < maxWaves) {
            dataIndex = 0;
            loadEnemies();
            waveCount++;
            return;
        }
    }

    /**
     * Paints screen 280: ground strips, clouds, the pursuer built from three sprite stacks at
     * chaserX, the boards, the hero and the streaks, then the intro art, the control hint and the
     * HUD. scrollGround, drawClouds, the streak loop and the hint's key check change state, so
     * this must run once per frame.
     */
    protected final void drawFlight() {
        if (HudScreen.updatesBlocked) {
            return;
        }
        // Ground scrolls 12 px per frame only during the fight.
        if (fightStarted) {
            scrollGround(12);
        } else {
            scrollGround(0);
        }
        if (fightStarted) {
            drawClouds(3);
        }
        // The pursuer's parts bob 2 px on a two-frame cycle and step through animation frames 21
        // to 24 (frame / 2 % 4 + 21).
        Frames.sprites[Frames.indexOf(197)].drawSprite(true, chaserX + HudScreen.viewport.x, 35);
        Frames.sprites[Frames.indexOf(197)].drawFrame(true, chaserX + HudScreen.viewport.x,
                35 - (frame / 2 % 2 == 0 ? 2 : 0), frame / 2 % 4 + 21);
        Frames.sprites[Frames.indexOf(200)].drawFrame(true, chaserX + HudScreen.viewport.x + 5, 203,
                frame % 4 + 21);
        Frames.sprites[Frames.indexOf(48)].drawFrame(true, chaserX + HudScreen.viewport.x, 63,
                frame / 2 % 2 + 21);
        background.update();
        if (bladeRect != null) {
            // Boards are drawn at their world x plus viewport.x and their raw y.
            Renderer.graphics.drawImage(HudScreen.enemySheet.getImage(54), bladeRect.x + HudScreen.viewport.x,
                    bladeRect.y, 20);
        }
        if (shieldRect != null) {
            Renderer.graphics.drawImage(HudScreen.enemySheet.getImage(54), shieldRect.x + HudScreen.viewport.x,
                    shieldRect.y, 20);
        }
        // The hero is drawn only in play, not during the intro or after the level is won.
        if (!intro && !levelDone) {
            hero.draw();
            // On frames 0 to 2 of state 26, two pairs of white lines slant up and down ahead of
            // the hero.
            if (hero.state == 26 && HudScreen.isInRange(0, 2, hero.stateFrame)) {
                int lineX = hero.screenX + 10;
                int lineY = hero.screenY - 42;
                Renderer.graphics.setColor(16777215);
                for (int i = 0; i < 2; i++) {
                    Renderer.graphics.drawLine(lineX, lineY - i, lineX + 20, lineY - i - 10);
                    Renderer.graphics.drawLine(lineX, lineY + i + 10, lineX + 20, lineY + i + 10 + 10);
                }
            }
        }
        // Streaks move 50 px left per draw and are rebuilt off the right edge once fully past the
        // left one; one starting at x 624 and 120 wide is gone after 15 draws.
        if (fightStarted) {
            Graphics g = Renderer.graphics;
            for (int i = 0; i < fxX.length; i++) {
                g.setColor(fxColor[i]);
                g.fillRect(fxX[i], fxY[i], fxW[i], fxH[i]);
                fxX[i] -= 50;
                if (fxX[i] + fxW[i] < 0) {
                    spawnEffect(i);
                }
            }
        }
        if (intro) {
            Graphics g = Renderer.graphics;
            if (intro) {
                // Phase 1 shows the companions at world x 310 to 380 on y 233 while the dialogue
                // runs; phase 2 is the outro art at fixed screen positions.
                switch (introPhase) {
                    case 1:
                        Frames.sprites[Frames.indexOf(190)].drawSprite(facingRight, 310 + HudScreen.viewport.x, 233);
                        Frames.sprites[Frames.indexOf(171)].drawSprite(facingRight, 360 + HudScreen.viewport.x, 233);
                        Frames.sprites[Frames.indexOf(104)].drawSprite(facingRight, 330 + HudScreen.viewport.x, 233);
                        Frames.sprites[Frames.indexOf(208)].drawSprite(facingRight, 340 + HudScreen.viewport.x, 233);
                        if (HudScreen.overlayOpen) {
                            Frames.sprites[Frames.indexOf(75)].drawSprite(facingRight, 380 + HudScreen.viewport.x,
                                    233);
                            break;
                        }
                        // Outside the overlay, the speaker sprite 75 shows only while a line is
                        // open at steps 1 and 3; step 2 shows it on its own, and steps 4 to 6 draw
                        // the hero.
                        switch (subStep) {
                            case 1:
                            case 3:
                                if (!textDone) {
                                    Frames.sprites[Frames.indexOf(75)].drawSprite(facingRight,
                                            380 + HudScreen.viewport.x, 233);
                                    // Portraits alternate sides with dialogueIndex: even indexes
                                    // at x 40 with the flag argument false, odd ones at x 168 with
                                    // it true, centred vertically on y 150.
                                    if (dialogueIndex < dialogueIds.length) {
                                        Frames.sprites[Frames.indexOf(dialogueIds[dialogueIndex])]
                                                .drawSprite(dialogueIndex % 2 != 0, dialogueIndex % 2 == 0 ? 40 : 168,
                                                150 - Frames.sprites[Frames.indexOf(dialogueIds[dialogueIndex])].height / 2);
                                        switch (dialogueIndex) {
                                            case 0:
                                            case 1:
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                                drawDialogue(dialogueText, 1670146);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            case 2:
                                Frames.sprites[Frames.indexOf(75)].drawSprite(facingRight,
                                        380 + HudScreen.viewport.x, 233);
                                break;
                            case 4:
                                hero.draw();
                                break;
                            case 5:
                                hero.draw();
                                if (!textDone) {
                                    // At step 5 only odd indexes up to 4 go to x 168; later ones
                                    // stay at x 40.
                                    Frames.sprites[Frames.indexOf(dialogueIds[dialogueIndex])]
                                            .drawSprite(dialogueIndex % 2 != 0 && dialogueIndex <= 4,
                                            dialogueIndex % 2 != 0 && dialogueIndex <= 4 ? 168 : 40,
                                            150 - Frames.sprites[Frames.indexOf(dialogueIds[dialogueIndex])].height / 2);
                                    drawDialogue(dialogueText, 1670146);
                                }
                                break;
                            case 6:
                                hero.draw();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (subStep) {
                            case 1:
                                // Steps 1 and 2 show the board image with sprite 171 standing on
                                // it at fixed screen positions.
                                Renderer.graphics.drawImage(HudScreen.enemySheet.getImage(54), 180, 177, 20);
                                Frames.sprites[Frames.indexOf(171)].drawSprite(true, 200, 180);
                                break;
                            case 2:
                                Renderer.graphics.drawImage(HudScreen.enemySheet.getImage(54), 180, 177, 20);
                                Frames.sprites[Frames.indexOf(171)].drawSprite(true, 200, 180);
                                Frames.sprites[Frames.indexOf(dialogueIds[0])].drawSprite(false, 40,
                                        150 - Frames.sprites[Frames.indexOf(dialogueIds[0])].height / 2);
                                drawDialogue(dialogueText, 1670146);
                                // At fadeAlpha 250 or more the whole 208x208 screen is painted
                                // black.
                                if (HudScreen.fadeAlpha >= 250) {
                                    Renderer.graphics.setColor(0);
                                    Renderer.graphics.fillRect(0, 0, 208, 208);
                                }
                                break;
                            case 3:
                                // The four outro sprites bob 1 px on alternate frames and switch
                                // between animation frames 21 and 22.
                                Frames.sprites[Frames.indexOf(162)].drawFrame(true, 140,
                                        175 + (introFrame % 2 == 0 ? 0 : 1), introFrame % 2 == 0 ? 21 : 22);
                                Frames.sprites[Frames.indexOf(162)].drawSprite(true, 140,
                                        175 + (introFrame % 2 == 0 ? 0 : 1));
                                Frames.sprites[Frames.indexOf(84)].drawFrame(true, 120,
                                        200 + (introFrame % 2 == 0 ? 1 : 0), introFrame % 2 == 0 ? 21 : 22);
                                Frames.sprites[Frames.indexOf(84)].drawSprite(true, 120,
                                        200 + (introFrame % 2 == 0 ? 1 : 0));
                                Frames.sprites[Frames.indexOf(205)].drawFrame(true, 95,
                                        165 + (introFrame % 2 == 0 ? 0 : 1), introFrame % 2 == 0 ? 21 : 22);
                                Frames.sprites[Frames.indexOf(205)].drawSprite(true, 95,
                                        165 + (introFrame % 2 == 0 ? 0 : 1));
                                Frames.sprites[Frames.indexOf(182)].drawFrame(true, 70,
                                        195 + (introFrame % 2 == 0 ? 1 : 0), introFrame % 2 == 0 ? 21 : 22);
                                Frames.sprites[Frames.indexOf(182)].drawSprite(true, 70,
                                        195 + (introFrame % 2 == 0 ? 1 : 0));
                                if (hero.state == 7) {
                                    Frames.sprites[Frames.indexOf(hero.spriteId)].drawFrame(hero.facingRight,
                                            hero.screenX + hero.drawOffsetX,
                                            hero.screenY - hero.drawOffsetY - HudScreen.screenShake,
                                            introFrame % 2 == 0 ? 21 : 22);
                                }
                                hero.draw();
                                if (!textDone) {
                                    Frames.sprites[Frames.indexOf(dialogueIds[0])].drawSprite(false, 40,
                                            150 - Frames.sprites[Frames.indexOf(dialogueIds[0])].height / 2);
                                    drawDialogue(dialogueText, 1670146);
                                }
                                if (HudScreen.fadeAlpha >= 250) {
                                    Renderer.graphics.setColor(0);
                                    Renderer.graphics.fillRect(0, 0, 208, 208);
                                }
                                break;
                            case 4:
                                // The group walks with groupX, each member a fixed distance behind
                                // it, cycling frames 21 to 23; the first two introFrames are
                                // painted black.
                                Frames.sprites[Frames.indexOf(163)].drawFrame(true, groupX - 30,
                                        175 + (introFrame % 2 == 0 ? 0 : 1), introFrame % 3 + 21);
                                Frames.sprites[Frames.indexOf(163)].drawSprite(true, groupX - 30,
                                        175 + (introFrame % 2 == 0 ? 0 : 1));
                                Frames.sprites[Frames.indexOf(85)].drawFrame(true, groupX - 50,
                                        200 + (introFrame % 2 == 0 ? 0 : 1), introFrame % 3 + 21);
                                Frames.sprites[Frames.indexOf(85)].drawSprite(true, groupX - 50,
                                        200 + (introFrame % 2 == 0 ? 0 : 1));
                                Frames.sprites[Frames.indexOf(206)].drawFrame(true, groupX - 75,
                                        165 + (introFrame % 2 == 0 ? 0 : 1), introFrame % 3 + 21);
                                Frames.sprites[Frames.indexOf(206)].drawSprite(true, groupX - 75,
                                        165 + (introFrame % 2 == 0 ? 0 : 1));
                                Frames.sprites[Frames.indexOf(183)].drawFrame(true, groupX - 100,
                                        195 + (introFrame % 2 == 0 ? 0 : 1), introFrame % 3 + 21);
                                Frames.sprites[Frames.indexOf(183)].drawSprite(true, groupX - 100,
                                        195 + (introFrame % 2 == 0 ? 0 : 1));
                                Frames.sprites[Frames.indexOf(66)].drawFrame(true, groupX,
                                        190 + (introFrame % 2 == 0 ? 0 : 1), introFrame % 3 + 21);
                                Frames.sprites[Frames.indexOf(66)].drawSprite(true, groupX,
                                        190 + (introFrame % 2 == 0 ? 0 : 1));
                                if (introFrame <= 1) {
                                    g.setColor(0);
                                    g.fillRect(0, 0, 208, 208);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        Graphics g = Renderer.graphics;
        // While the hint shows, updateFlight is held. Key 5 (or -5) dismisses it, and
        // hintDismissed stops it from coming back.
        if (hintShown) {
            g.setColor(0);
            g.fillRect(0, 74, 208, 60);
            g.setColor(16777215);
            // Anchor 33 is BOTTOM|HCENTER, so both lines are centred on x 104, the middle of the
            // 208-px screen.
            g.drawString("\u1ea4n ph\u00edm 5 \u0111\u1ec3 s\u1eed d\u1ee5ng b\u1ea3o b\u1ed1i", 104, 104, 33);
            g.drawString("\u1ea4n ph\u00edm 6/3 \u0111\u1ec3 nh\u1ea3y l\u00ean ph\u00eda tr\u01b0\u1edbc", 104, 122, 33);
            // Key codes -5 and 53 are the two values accepted for the select key here.
            switch (Renderer.keyCode) {
                case -5:
                case 53:
                    hintDismissed = true;
                    hintShown = false;
                    break;
                default:
                    break;
            }
        }
        // HUD and end screens are drawn last so they sit on top of the scene.
        HudScreen.drawHud();
        if (!intro) {
            HudScreen.drawLives(lives, hero.health);
        }
        if (levelDone) {
            HudScreen.drawVictory(frame);
        }
        if (gameOver) {
            HudScreen.drawGameOver(35, frame);
        }
        if (transition) {
            HudScreen.drawRetry(lives, frame);
        }
        HudScreen.drawOverlay();
    }

    /**
     * Draws the four 177-px ground strips at y 196 when either end lies in 0..208, then moves each
     * left by speed. A strip at -208 or less is placed 177 px after the one before it in the ring
     * 4, 1, 2, 3, keeping the row seamless; strips alternate transform 0 and 2. At speed 12 bgX1
     * goes 0, -12, ... -216, and is then put at bgX4 + 177.
     */
    private void scrollGround(int speed) {
        if (HudScreen.isInRange(0, 208, bgX1) || HudScreen.isInRange(0, 208, bgX1 + 177)) {
            Renderer.drawImageTransformed(HudScreen.miscSheet.getImage(18), bgX1, 196, 0);
        }
        if (HudScreen.isInRange(0, 208, bgX2) || HudScreen.isInRange(0, 208, bgX2 + 177)) {
            Renderer.drawImageTransformed(HudScreen.miscSheet.getImage(18), bgX2, 196, 2);
        }
        if (HudScreen.isInRange(0, 208, bgX3) || HudScreen.isInRange(0, 208, bgX3 + 177)) {
            Renderer.drawImageTransformed(HudScreen.miscSheet.getImage(18), bgX3, 196, 0);
        }
        if (HudScreen.isInRange(0, 208, bgX4) || HudScreen.isInRange(0, 208, bgX4 + 177)) {
            Renderer.drawImageTransformed(HudScreen.miscSheet.getImage(18), bgX4, 196, 2);
        }
        bgX1 -= speed;
        bgX2 -= speed;
        bgX3 -= speed;
        bgX4 -= speed;
        if (bgX1 <= -208) {
            bgX1 = bgX4 + 177;
        }
        if (bgX2 <= -208) {
            bgX2 = bgX1 + 177;
        }
        if (bgX3 <= -208) {
            bgX3 = bgX2 + 177;
        }
        if (bgX4 <= -208) {
            bgX4 = bgX3 + 177;
        }
    }

    /**
     * Builds one slot per five-int group of spawnData, reading from dataIndex, and creates an
     * Enemy with its patrol for every slot but the last. Callers reset dataIndex to 0 first.
     * Example: levelRouteB has 30 ints, giving 6 slots, enemies in slots 0 to 4 and slot 5 free.
     */
    private void loadEnemies() {
        dead = new boolean[spawnData.length / 5];
        enemyType = new int[spawnData.length / 5];
        enemyX = new int[spawnData.length / 5];
        enemyY = new int[spawnData.length / 5];
        enemyXMin = new int[spawnData.length / 5];
        enemyXMax = new int[spawnData.length / 5];
        enemies = new Enemy[spawnData.length / 5];
        // Screen 302 resizes the sort arrays because updateBullet indexes them by slot.
        if (GameScreen.currentScreen == 302) {
            sortedDistance = new int[spawnData.length / 5];
            sortedIndex = new int[spawnData.length / 5];
        }
        for (int i = 0; i < dead.length; i++) {
            dead[i] = false;
        }
        for (int i = 0; i < dead.length; i++) {
            enemyType[i] = spawnData[dataIndex++];
            enemyX[i] = spawnData[dataIndex++];
            enemyY[i] = spawnData[dataIndex++];
            enemyXMin[i] = spawnData[dataIndex++];
            enemyXMax[i] = spawnData[dataIndex++];
        }
        // The last slot is kept free for enemies spawned during play
        for (int i = 0; i < enemies.length - 1; i++) {
            // dead was just cleared, so this check passes for every slot here.
            if (!dead[i]) {
                enemies[i] = new Enemy(enemyType[i], enemyX[i], enemyY[i], 0);
                enemies[i].setPatrol(enemyXMin[i], enemyXMax[i]);
            }
        }
    }

    /**
     * Hero melee and contact with ordinary enemies. On frame 4 of attack state 11 it kills enemies
     * in reach by marking dead and setting state 14. Then, unless the hero is in one of the exempt
     * states or standing on tile type 4, touching a live enemy turns the hero toward it and puts
     * the hero in state 12. Dying (14), hit (4) and 0-hp enemies are skipped throughout.
     */
    private void checkEnemyHits() {
        if (enemies == null) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].state != 14 && enemies[i].state != 4 && enemies[i].hp > 0) {
                if (hero.state == 11 && hero.stateFrame == 4) {
                    // Facing right the reach is worldX to worldX + width/2 + 40; facing left it is
                    // worldX - width/2 - 80 to worldX. For a 40-px-wide enemy that is 60 px to the
                    // right or 100 px to the left.
                    if (hero.facingRight) {
                        if (HudScreen.isInRange(hero.worldX, hero.worldX + enemies[i].hitbox.width / 2 + 40,
                                enemies[i].x)) {
                            // Types 7 and 8 must be within 50 px above the hero's y; other types
                            // must hold hero.worldY - 20 inside their own y - 52 .. y span.
                            switch (enemies[i].type) {
                                case 7:
                                    if (HudScreen.isInRange(hero.worldY, hero.worldY - 50, enemies[i].y)) {
                                        dead[i] = true;
                                        enemies[i].setState(14);
                                    }
                                    break;
                                case 8:
                                    if (HudScreen.isInRange(hero.worldY, hero.worldY - 50, enemies[i].y)) {
                                        dead[i] = true;
                                        enemies[i].setState(14);
                                    }
                                    break;
                                default:
                                    if (HudScreen.isInRange(enemies[i].y - 52, enemies[i].y, hero.worldY - 20)) {
                                        dead[i] = true;
                                        enemies[i].setState(14);
                                    }
                                    break;
                            }
                        }
                    } else if (HudScreen.isInRange(hero.worldX, hero.worldX - enemies[i].hitbox.width / 2 - 80,
                            enemies[i].x)
                            && (enemies[i].type != 7 && enemies[i].type != 8
                                    || HudScreen.isInRange(hero.worldY, hero.worldY - 50, enemies[i].y))) {
                        dead[i] = true;
                        enemies[i].setState(14);
                    }
                }
                // Reset for each enemy, so after the loop it holds what the last live enemy's pass
                // left; the boss block may clear it afterwards.
                playerInFront = true;
                switch (hero.state) {
                    case 1:
                    case 2:
                        // Standing or walking with either foot on tile type 4 puts the hero behind
                        // the enemies and skips contact with this enemy.
                        if (tileAt(hero.worldX - hero.halfWidth, hero.worldY + 2) != 4
                                && tileAt(hero.worldX + hero.halfWidth, hero.worldY + 2) != 4) {
                            break;
                        }
                        playerInFront = false;
                        continue;
                    // States 6, 12, 19 and 23 to 25 take no contact knock-back.
                    case 6:
                    case 12:
                    case 19:
                    case 23:
                    case 24:
                    case 25:
                        continue;
                    default:
                        break;
                }
                if (Collision.intersects(hero.hitbox, enemies[i].hitbox) && enemies[i].state != 14
                        && enemies[i].state != 4) {
                    // The hero turns to face the enemy before being knocked back.
                    if (hero.worldX > enemies[i].x) {
                        hero.facingRight = false;
                    } else {
                        hero.facingRight = true;
                    }
                    hero.setState(12);
                }
            }
        }
    }

    /**
     * Puts the current screen back into play after a lost life; the updates call it at frame 11 of
     * the retry. Health is refilled to 10 for every screen, and each case then resets its own
     * positions, enemies and view.
     */
    private void respawn() {
        hero.health = 10;
        switch (GameScreen.currentScreen) {
            case 20:
                hero.setPosition(24, 255);
                cutsceneStep = 1;
                enemies = null;
                // Screen 20 gets the same six type-4 enemies that drawForest builds when its intro
                // ends.
                enemies = new Enemy[6];
                enemies[0] = new Enemy(4, 424, 216, 0);
                enemies[0].setPatrol(424, 426);
                enemies[1] = new Enemy(4, 520, 255, 0);
                enemies[1].setPatrol(465, 631);
                enemies[2] = new Enemy(4, 650, 255, 0);
                enemies[2].setPatrol(565, 780);
                enemies[3] = new Enemy(4, 780, 255, 0);
                enemies[3].setPatrol(665, 880);
                enemies[4] = new Enemy(4, 900, 255, 0);
                enemies[4].setPatrol(700, 1000);
                enemies[5] = new Enemy(4, 1126, 216, 0);
                enemies[5].setPatrol(1051, 1200);
                hero.setState(1);
                hero.animate();
                hero.hitTimer = 0;
                hero.hitThisFrame = false;
                hero.facingRight = true;
                background.x = 0;
                return;
            case 280:
                hero.setPosition(388, 232);
                hero.setState(1);
                hero.animate();
                hero.syncScreen();
                // -268 puts world x 268 at the left edge, so the hero at 388 shows at screen x
                // 120.
                HudScreen.viewport.x = -268;
                background.x = HudScreen.viewport.x;
                // All board flags are cleared, so play restarts before the fight with no board
                // out.
                fightStarted = false;
                bladeHitLeft = false;
                hitting = false;
                bladeRect = null;
                bladeHitRight = false;
                hittingRight = false;
                shieldRect = null;
                // chaserX 260 is the same value set when the screen-280 intro ends.
                chaserX = 260;
                break;
            case 300:
                // After the boss appears only the boss and hero are reset; before that the whole
                // of route A is reloaded and the view returns to the start.
                if (bossSpawned) {
                    boss = new Enemy(18, 200, 263, 0);
                    boss.setPosition(200, 263);
                    hero.setState(1);
                    hero.setPosition(24, 263);
                    hero.facingRight = true;
                    return;
                }
                dataIndex = 0;
                loadEnemies();
                hero.setPosition(70, 192);
                hero.setState(1);
                hero.animate();
                hero.facingRight = true;
                hero.syncScreen();
                followHero();
                HudScreen.viewport.setPos(0, -62);
                background.x = 0;
                return;
            case 302:
                if (bossSpawned) {
                    // Setting waveCount to 0 and emptying the slots makes checkWave reload route B at
                    // once and count from 1 again, provided wavesStarted is already set.
                    waveCount = 0;
                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i] = null;
                    }
                    checkWave();
                    hero.setPosition(100, 232);
                    hero.setState(1);
                    hero.facingRight = true;
                } else {
                    dataIndex = 0;
                    loadEnemies();
                    hero.setPosition(20, 264);
                    hero.setState(1);
                    hero.animate();
                    hero.facingRight = true;
                    HudScreen.viewport.setPos(0, -62);
                    background.x = 0;
                }
                hero.syncScreen();
                return;
            default:
                break;
        }
    }

    /**
     * Per-frame update for screens 300 and 302, in this order: loading, fades, intro, retry, timed
     * spawns, hero, screen triggers, fall death, melee, enemy AI, the boss, and the camera. During
     * the intro it only animates the hero; the intro steps themselves run in drawSideScroller.
     */
    protected final void updateSideScroller() {
        // Skipping is offered only outside the intro.
        if (intro) {
            GameScreen.skipAllowed = false;
        } else {
            GameScreen.skipAllowed = true;
        }
        if (!GameScreen.stageLoaded) {
            loadScene();
            return;
        }
        if (GameScreen.loadingProgress < 60) {
            return;
        }
        // A skip request or an open overlay pauses the whole update.
        if (GameScreen.skipRequested) {
            return;
        }
        if (HudScreen.overlayOpen) {
            return;
        }
        // While a fade runs the world is frozen; once fadeAlpha reaches 229 after the boss
        // trigger, the arena is built.
        if (HudScreen.fadeRunning) {
            switch (GameScreen.currentScreen) {
                case 300:
                    if (HudScreen.fadeAlpha >= 229 && bossSpawned) {
                        enterBossArena();
                        return;
                    }
                    break;
                case 302:
                    if (HudScreen.fadeAlpha >= 229 && bossSpawned) {
                        enterBossArena();
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Intro frames only animate the hero and advance frame.
        if (intro) {
            if (hero != null) {
                hero.animate();
                hero.syncScreen();
            }
            frame++;
            return;
        }
        if (!gameOver && !levelDone) {
            if (transition) {
                if (frame == 11) {
                    respawn();
                }
                if (frame == 34) {
                    transition = false;
                }
                frame++;
                return;
            }
            // A spawn is armed on frames 200, 400, 600 and so on.
            if (frame % 200 == 0 && frame > 0) {
                canSpawn = true;
            }
            // No timed spawns past x 3000 or once the boss is out.
            if (hero.worldX >= 3000 || bossSpawned) {
                canSpawn = false;
            }
            // The flyer appears 176 px ahead of the hero and 100 px above, facing left, with the
            // whole world as its patrol.
            if ((hero.state == 1 || hero.state == 2) && canSpawn) {
                enemies[enemies.length - 1] = new Enemy(8, hero.worldX + 156 + 20, hero.worldY - 100, 0);
                enemies[enemies.length - 1].facingRight = false;
                enemies[enemies.length - 1].setPatrol(HudScreen.worldMin, HudScreen.worldMax);
                canSpawn = false;
            }
            // hero.update runs after the spawn and before the screen triggers, which read the
            // hero's new x.
            hero.update();
            switch (GameScreen.currentScreen) {
                case 300:
                    // Screen 300: reaching x 3160 alive arms the boss and starts a fade; the fade
                    // branch above builds the arena.
                    if (hero.health > 0 && hero.worldX >= 3160 && !bossSpawned) {
                        bossSpawned = true;
                        HudScreen.beginFade(true);
                        return;
                    }
                    break;
                case 302:
                    if (hero.health > 0) {
                        // Screen 302 builds the arena at once at x 3180. Once bossSpawned,
                        // reaching x 240 starts the ambush intro; repeat calls do nothing since
                        // introPhase is already 2.
                        if (hero.worldX >= 3180 && !bossSpawned) {
                            bossSpawned = true;
                            enterBossArena();
                            return;
                        }
                        if (hero.worldX >= 240 && bossSpawned) {
                            initIntroSequence(2);
                        }
                        // checkWave and updateBullet run only while the hero has health.
                        checkWave();
                        updateBullet();
                    }
                    break;
                default:
                    break;
            }
            // A life is lost once the hero is in state 19 and has dropped to y 238; the health
            // check further down is what puts a 0-health hero into state 19.
            if (hero.state == 19 && hero.worldY >= 238) {
                lives--;
                if (lives >= 0) {
                    transition = true;
                    frame = 0;
                    return;
                }
                gameOver = true;
                frame = 0;
            }
            // Melee and contact are checked before the enemies move this frame.
            checkEnemyHits();
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i].update();
                    // Dying enemies are removed: types 6 and 9 once in state 14 and off screen,
                    // out of their patrol or past frame 20; other types after frame 7 of state 14.
                    switch (enemies[i].type) {
                        case 6:
                        case 9:
                            if (enemies[i].state == 14
                                    && (enemies[i].screenX > 208 || enemies[i].screenX < 0
                                            || enemies[i].stateFrame > 20
                                            || !HudScreen.isInRange(enemies[i].patrolMin, enemies[i].patrolMax,
                                                    enemies[i].x))) {
                                enemies[i] = null;
                            }
                            break;
                        default:
                            if (enemies[i].state == 14 && enemies[i].stateFrame > 7) {
                                enemies[i] = null;
                            }
                            break;
                    }
                    if (enemies[i] != null) {
                        switch (enemies[i].type) {
                            // Type 5 attacks a standing or walking hero within 80 px across and 20
                            // px down while it is in state 6 or 1. On frame 3 of that attack it
                            // puts the hero in state 23 and takes one health, if the hero is still
                            // within 80 px and in state 1, 2 or 9.
                            case 5:
                                if (!hero.hitThisFrame) {
                                    if (Math.abs(enemies[i].x - hero.worldX) < 80
                                            && (enemies[i].state == 6 || enemies[i].state == 1)
                                            && Math.abs(enemies[i].y - hero.worldY) < 20) {
                                        switch (hero.state) {
                                            case 1:
                                            case 2:
                                                // turnFrame is 4 when facing right and 1 when facing
                                                // left, here and wherever an enemy or the boss
                                                // turns.
                                                enemies[i].facingRight = enemies[i].x <= hero.worldX;
                                                enemies[i].turnFrame = enemies[i].facingRight ? 4 : 1;
                                                enemies[i].setState(3);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (enemies[i].state == 3) {
                                        switch (enemies[i].stateFrame) {
                                            case 3:
                                                switch (hero.state) {
                                                    case 1:
                                                    case 2:
                                                    case 9:
                                                        if (Math.abs(enemies[i].x - hero.worldX) < 80) {
                                                            hero.setState(23);
                                                            hero.health--;
                                                        }
                                                        continue;
                                                    default:
                                                        continue;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            // Type 6 grabs a standing or walking hero within 75 px across and 10
                            // px down, putting itself in state 3 and the hero in state 12 at once.
                            case 6:
                                if (!hero.hitThisFrame && Math.abs(enemies[i].x - hero.worldX) <= 75
                                        && (enemies[i].state == 6 || enemies[i].state == 1)
                                        && Math.abs(enemies[i].y - hero.worldY) < 10) {
                                    switch (hero.state) {
                                        case 1:
                                        case 2:
                                            enemies[i].facingRight = enemies[i].x <= hero.worldX;
                                            enemies[i].setState(3);
                                            enemies[i].turnFrame = enemies[i].facingRight ? 4 : 1;
                                            hero.setState(12);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            // Type 8 wakes into state 2 within 110 px of the hero and, once awake,
                            // is removed when more than 208 px away; it does nothing while the
                            // hero is in an exempt state.
                            case 8:
                                switch (hero.state) {
                                    case 6:
                                    case 12:
                                    case 19:
                                    case 23:
                                    case 24:
                                    case 25:
                                        continue;
                                    default:
                                        if (enemies[i].state != 14) {
                                            if (enemies[i].state != 2) {
                                                if (Math.abs(enemies[i].x - hero.worldX) <= 110) {
                                                    enemies[i].setState(2);
                                                }
                                                continue;
                                            }
                                            if (Math.abs(enemies[i].x - hero.worldX) > 208) {
                                                enemies[i] = null;
                                            }
                                        }
                                        continue;
                                }
                            default:
                                break;
                        }
                    }
                }
            }
            // Boss logic sits in a labelled block so the death case can leave it right after
            // clearing boss.
            bossUpdate: {
                if (boss != null) {
                    // timer and the per-frame hurt and shake values are updated first, before any
                    // state is chosen.
                    timer++;
                    boss.hurt = false;
                    shakeAmount = 0;
                    // hp of 0 or less forces the death state before the AI below.
                    if (boss.hp <= 0 && boss.state != 14) {
                        boss.setState(14);
                    }
                    switch (boss.state) {
                        case 1:
                        case 6:
                            // The boss acts only while the hero is on the ground (y over 186) and
                            // the boss is on screen (-40..248). A turn takes a frame: facing away
                            // it only turns, facing the hero it attacks. State 26 needs timer over
                            // 300 and resets it; state 3 is chosen when the hero is within 80 px.
                            if (hero.worldY > 186) {
                                if (HudScreen.isInRange(-40, 248, boss.screenX) && timer > 300) {
                                    if (boss.x > hero.worldX) {
                                        if (!boss.facingRight) {
                                            boss.setState(26);
                                            timer = 0;
                                            break;
                                        }
                                        boss.facingRight = false;
                                        boss.turnFrame = 1;
                                        break;
                                    }
                                    if (boss.facingRight) {
                                        boss.setState(26);
                                        timer = 0;
                                        break;
                                    }
                                    boss.facingRight = true;
                                    boss.turnFrame = 4;
                                    break;
                                }
                                if (HudScreen.isInRange(-40, 248, boss.screenX) && Math.abs(hero.worldX - boss.x) < 80) {
                                    if (boss.x > hero.worldX) {
                                        if (!boss.facingRight) {
                                            boss.setState(3);
                                            break;
                                        }
                                        boss.facingRight = false;
                                        boss.turnFrame = 1;
                                        break;
                                    }
                                    if (boss.facingRight) {
                                        boss.setState(3);
                                        break;
                                    }
                                    boss.facingRight = true;
                                    boss.turnFrame = 4;
                                }
                            }
                            break;
                        case 3:
                            // Frames 23 to 28 of the slam draw the hero behind and shake 1 px on
                            // frames 23, 26 and 27.
                            if (HudScreen.isInRange(23, 28, boss.stateFrame)) {
                                playerInFront = false;
                                shakeAmount = boss.stateFrame / 2 % 2 == 1 ? 1 : 0;
                            }
                            break;
                        case 14:
                            // After frame 9 of its death the level is won, progress raised and
                            // saved as in checkWave, and boss cleared; the labelled break leaves
                            // before boss is read again.
                            if (boss.stateFrame > 9 && !levelDone) {
                                levelDone = true;
                                if (GameScreen.currentStage < 221
                                        && GameScreen.currentStage < GameScreen.currentScreen - 20 + 1) {
                                    GameScreen.currentStage = GameScreen.currentScreen - 20 + 1;
                                    GameScreen.saveProgress();
                                }
                                frame = 0;
                                boss = null;
                                break bossUpdate;
                            }
                            break;
                        default:
                            break;
                    }
                    // boss.update and updateAttack run after the AI has chosen this frame's state.
                    boss.update();
                    boss.updateAttack();
                    // strikeRect is reset to empty each frame. It only gets a size on the hero's hit
                    // frame (state 11, frame 4) on the ground: 43x27 in front of the hero.
                    strikeRect.set(0, 0, 0, 0);
                    if (hero.state == 11 && hero.stateFrame == 4 && hero.worldY > 186) {
                        strikeRect.set(hero.facingRight ? hero.worldX : hero.worldX - 43, hero.worldY - 27, 43, 27);
                        // Each struck frame takes 1 hp from the boss and starts a screen flash.
                        if (Collision.intersects(strikeRect, boss.hitbox)) {
                            boss.hurt = true;
                            boss.hp--;
                            HudScreen.beginFlash();
                        }
                    }
                    // The hero's hitbox is refreshed before the boss's attack ranges are checked.
                    hero.updateHitbox();
                    switch (boss.state) {
                        case 3:
                            // The slam hurts in two bands on the side the boss faces: frames 23 to
                            // 28 within 66 px cost 2 health, frames 28 to 33 between 66 and 130 px
                            // cost 1. hitThisFrame keeps it to one hit per frame; a hero 100 px in
                            // front at frame 30 loses 1.
                            if (hero.worldY >= 186 && !hero.hitThisFrame) {
                                if (HudScreen.isInRange(23, 28, boss.stateFrame)) {
                                    if (boss.facingRight) {
                                        if (hero.worldX > boss.x && Math.abs(hero.worldX - boss.x) <= 66) {
                                            hero.hitThisFrame = true;
                                            hero.health -= 2;
                                        }
                                    } else if (hero.worldX < boss.x && Math.abs(hero.worldX - boss.x) <= 66) {
                                        hero.hitThisFrame = true;
                                        hero.health -= 2;
                                    }
                                }
                                if (!hero.hitThisFrame && HudScreen.isInRange(28, 33, boss.stateFrame)) {
                                    if (boss.facingRight) {
                                        if (hero.worldX > boss.x && Math.abs(hero.worldX - boss.x) > 66
                                                && Math.abs(hero.worldX - boss.x) <= 130) {
                                            hero.hitThisFrame = true;
                                            hero.health--;
                                        }
                                        break;
                                    }
                                    if (hero.worldX < boss.x && Math.abs(hero.worldX - boss.x) > 66
                                            && Math.abs(hero.worldX - boss.x) <= 130) {
                                        hero.hitThisFrame = true;
                                        hero.health--;
                                    }
                                }
                            }
                            break;
                        case 26:
                            // State 26 costs 2 health to a grounded hero within 80 px on the
                            // facing side during frames 20 to 31.
                            if (hero.worldY >= 186 && !hero.hitThisFrame && HudScreen.isInRange(20, 31, boss.stateFrame)) {
                                if (boss.facingRight) {
                                    if (hero.worldX > boss.x && Math.abs(hero.worldX - boss.x) <= 80) {
                                        hero.hitThisFrame = true;
                                        hero.health -= 2;
                                    }
                                    break;
                                }
                                if (hero.worldX < boss.x && Math.abs(hero.worldX - boss.x) <= 80) {
                                    hero.hitThisFrame = true;
                                    hero.health -= 2;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (boss.hp <= 0 && boss.state == 14 && boss.stateFrame > 10) {
                        boss = null;
                        levelDone = true;
                        frame = 0;
                    }
                }
            }
            // Camera follows after all movement; viewport.x is then held to -2992..0, a 3200-px
            // world seen through 208 px.
            followHero();
            HudScreen.viewport.x = HudScreen.clampValue(-2992, 0, HudScreen.viewport.x);
            // screenShake is reset to 0 every frame here.
            HudScreen.screenShake = 0;
            hero.syncScreen();
            switch (GameScreen.currentScreen) {
                case 300:
                case 302:
                    // Health at 0 switches the hero to state 19 once; the fall check above then
                    // counts the life.
                    if (hero.health <= 0 && hero.state != 19) {
                        hero.setState(19);
                    }
                    break;
                default:
                    break;
            }
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i].syncScreen();
                }
            }
            // Background and overlay copy the final viewport each frame, which also undoes any
            // shake added in the draw pass.
            background.x = HudScreen.viewport.x;
            background.y = HudScreen.viewport.y;
            if (overlayLayer != null) {
                overlayLayer.x = background.x;
                overlayLayer.y = background.y;
            }
            frame++;
            return;
        }
        frame++;
    }

    /**
     * Paints screens 300 and 302 and runs their intro steps. The order (ground, background, hero
     * behind, enemies, boss, hero in front, intro, HUD) sets what overlaps what. Intro dialogue
     * only advances here, as lines are closed in drawDialogue, so frames with no draw pause the
     * intro.
     */
    protected final void drawSideScroller() {
        switch (GameScreen.currentScreen) {
            case 300:
                // Screen 300's two ground images sink by two thirds of a negative screenShake;
                // with a shake of -6 they drop 4 px.
                Renderer.graphics.drawImage(HudScreen.miscSheet.getImage(18), 0,
                        255 - (HudScreen.screenShake < 0 ? (HudScreen.screenShake << 1) / 3 : 0), 36);
                Renderer.graphics.drawImage(HudScreen.miscSheet.getImage(18), 177,
                        255 - (HudScreen.screenShake < 0 ? (HudScreen.screenShake << 1) / 3 : 0), 36);
                drawClouds(3);
                break;
            case 302:
                // Screen 302 draws its two ground images at the top-left corner.
                Renderer.graphics.drawImage(HudScreen.miscSheet.getImage(18), 0, 0, 20);
                Renderer.graphics.drawImage(HudScreen.miscSheet.getImage(18), 177, 0, 20);
                break;
            default:
                break;
        }
        // shakeAmount lowers the background for one frame only, since the update resets
        // background.y from the viewport each frame.
        background.y -= shakeAmount;
        background.update();
        switch (GameScreen.currentScreen) {
            case 302:
                background.setFrame(21);
                // The screen-302 overlay animates only before the arena opens.
                if (overlayLayer != null && !bossSpawned) {
                    overlayLayer.update();
                    overlayLayer.setFrame(frame % 2 == 0 ? 21 : 22);
                }
                break;
            default:
                break;
        }
        // playerInFront decides whether the hero is drawn before or after the enemies.
        if (!playerInFront) {
            hero.draw();
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                // Only enemies with screenX inside 0..208 are drawn.
                if (enemies[i] != null && HudScreen.isInRange(0, 208, enemies[i].screenX)) {
                    enemies[i].draw();
                }
            }
        }
        switch (GameScreen.currentScreen) {
            case 300:
                if (boss != null) {
                    boss.syncScreen();
                    // Boss and hero move down by shakeAmount, matching the background.
                    boss.screenY += shakeAmount;
                    boss.draw();
                }
                break;
            default:
                break;
        }
        hero.screenY += shakeAmount;
        // The shake is used once: a draw with no update before it (a retry, a fade) adds no more.
        shakeAmount = 0;
        if (playerInFront) {
            hero.draw();
        }
        if (intro) {
            // The intro always draws with background.y at -62.
            background.y = -62;
            // Intro steps are not drawn or advanced while a skip in state 1 is under way.
            if (!GameScreen.skipRequested || GameScreen.skipState != 1) {
                introScene: switch (GameScreen.currentScreen) {
                    case 300:
                        Frames.sprites[Frames.indexOf(171)].drawSprite(true, 80 + HudScreen.viewport.x - 30,
                                192 + HudScreen.viewport.y);
                        Frames.sprites[Frames.indexOf(104)].drawSprite(true, 60 + HudScreen.viewport.x - 30,
                                192 + HudScreen.viewport.y);
                        Frames.sprites[Frames.indexOf(190)].drawSprite(true, 40 + HudScreen.viewport.x - 30,
                                192 + HudScreen.viewport.y);
                        Frames.sprites[Frames.indexOf(208)].drawSprite(true, 50 + HudScreen.viewport.x - 30,
                                192 + HudScreen.viewport.y);
                        Frames.sprites[Frames.indexOf(210)].drawSprite(true, 213 + HudScreen.viewport.x - 30,
                                258 + HudScreen.viewport.y);
                        // Each dialogue step waits for textDone, queues the next line and moves
                        // on. say ignores a line while another is pending, so step 0 can call it
                        // every frame until frame passes 10.
                        switch (subStep) {
                            case 0:
                                say("R\u1ea5t nhi\u1ec1u ng\u01b0\u1eddi gi\u1ea5y bi\u1ebft c\u1eed \u0111\u1ed9ng.", 10, 275);
                                if (frame > 10) {
                                    subStep++;
                                }
                                break;
                            case 1:
                                if (textDone) {
                                    say("Ch\u1ec9 c\u1ea7n d\u00f9ng ke\u0301o c\u0103\u0301t gi\u1ea5y robot th\u00e0nh h\u00ecnh d\u1ea1ng c\u1ee7a c\u00e1c lo\u1ea1i sinh v\u1eadt th\u00ec n\u00f3 s\u1ebd c\u1eed \u0111\u1ed9ng nh\u01b0 th\u1eadt.",
                                            10, 275);
                                    subStep++;
                                    break introScene;
                                }
                                // Portraits 79 and 72 alternate sides by subStep parity: odd steps
                                // at x 168, even steps at x 40.
                                Frames.sprites[Frames.indexOf(79)].drawSprite(subStep % 2 != 0,
                                        subStep % 2 == 0 ? 40 : 168,
                                        150 - Frames.sprites[Frames.indexOf(79)].height / 2);
                                drawDialogue(dialogueText, 1670146);
                                break;
                            case 2:
                                if (textDone) {
                                    say("Th\u1ebf ch\u00fang ta ph\u1ea3i l\u00e0m th\u1ebf n\u00e0o?", 10, 275);
                                    subStep++;
                                    break introScene;
                                }
                                Frames.sprites[Frames.indexOf(72)].drawSprite(subStep % 2 != 0,
                                        subStep % 2 == 0 ? 40 : 168,
                                        150 - Frames.sprites[Frames.indexOf(72)].height / 2);
                                drawDialogue(dialogueText, 1670146);
                                break;
                            case 3:
                                if (textDone) {
                                    say("M\u00ecnh d\u00f9ng Ki\u1ebfm c\u1eaft kh\u00fac \u0111\u1ec3 v\u01b0\u1ee3t qua.",
                                            10, 275);
                                    subStep++;
                                    break introScene;
                                }
                                Frames.sprites[Frames.indexOf(79)].drawSprite(subStep % 2 != 0,
                                        subStep % 2 == 0 ? 40 : 168,
                                        150 - Frames.sprites[Frames.indexOf(79)].height / 2);
                                drawDialogue(dialogueText, 1670146);
                                break;
                            case 4:
                                // Item show: state 7 with itemId 8 held for 40 frames, stateFrame
                                // advanced here, then back to state 1.
                                if (hero.state != 7) {
                                    hero.itemId = 8;
                                    hero.setState(7);
                                }
                                if (hero.state == 7 && hero.stateFrame > 40) {
                                    hero.setState(1);
                                    subStep++;
                                }
                                hero.stateFrame++;
                                break;
                            case 5:
                                // The line queued at step 3 is shown only now, after the item
                                // show; closing it ends the intro and starts a fade.
                                if (textDone) {
                                    GameScreen.fullScreenChange = true;
                                    intro = false;
                                    HudScreen.beginFade(true);
                                }
                                Frames.sprites[Frames.indexOf(72)].drawSprite(subStep % 2 != 1,
                                        subStep % 2 == 1 ? 40 : 168,
                                        150 - Frames.sprites[Frames.indexOf(72)].height / 2);
                                drawDialogue(dialogueText, 1670146);
                                break;
                            default:
                                break;
                        }
                        if (hero != null) {
                            hero.animate();
                            hero.syncScreen();
                        }
                        break;
                    case 302:
                        switch (introPhase) {
                            case 1:
                                Frames.sprites[Frames.indexOf(171)].drawSprite(true, 80 + HudScreen.viewport.x, 202);
                                Frames.sprites[Frames.indexOf(104)].drawSprite(true, 60 + HudScreen.viewport.x, 202);
                                Frames.sprites[Frames.indexOf(190)].drawSprite(true, 40 + HudScreen.viewport.x, 202);
                                Frames.sprites[Frames.indexOf(208)].drawSprite(true, 50 + HudScreen.viewport.x, 202);
                                if (boss != null) {
                                    boss.draw();
                                }
                                switch (subStep) {
                                    case 0:
                                        // Step 0 builds a type-5 walker at x 218 facing left. It
                                        // attacks once it has walked to x 178, and 10 frames into
                                        // the attack the first line is queued.
                                        boss = new Enemy(5, 218, 264, 0);
                                        boss.facingRight = false;
                                        boss.setPatrol(0, 228);
                                        subStep++;
                                        break;
                                    case 1:
                                        if (boss.x <= 178 && boss.state != 3) {
                                            boss.setState(3);
                                        }
                                        if (boss.state == 3 && boss.stateFrame >= 10) {
                                            say("C\u1ea9n th\u1eadn k\u1ebbo bi\u1ebfn th\u00e0nh \u0111\u00e1! K\u1ebb \u0111\u1ecbch \u0111\u00e3 s\u1eed d\u1ee5ng \"c\u00e1i \u0111\u1ea7u Gorgon\".",
                                                    10, 275);
                                            subStep++;
                                        }
                                        // The walker is updated here in the draw pass, because the
                                        // update pass only animates the hero during the intro.
                                        boss.update();
                                        boss.syncScreen();
                                        break;
                                    case 2:
                                        if (textDone) {
                                            say("C\u00e1i \u0111\u1ea7u Gorgon?", 10, 275);
                                            subStep++;
                                            break introScene;
                                        }
                                        drawDialogue(dialogueText, 1670146);
                                        break;
                                    case 3:
                                        if (textDone) {
                                            say("\u0110\u00fang th\u1ebf, n\u1ebfu b\u1ecb ch\u00f9m s\u00e1ng ph\u00e1t ra t\u1eeb m\u1eaft n\u00f3 chi\u1ebfu v\u00e0o th\u00ec s\u1ebd l\u1eadp t\u1ee9c bi\u1ebfn th\u00e0nh \u0111\u00e1!",
                                                    10, 275);
                                            subStep++;
                                            break introScene;
                                        }
                                        drawDialogue(dialogueText, 1670146);
                                        break;
                                    case 4:
                                        if (textDone) {
                                            say("Th\u1eadt \u0111\u00e1ng s\u1ee3!", 10, 275);
                                            subStep++;
                                            break introScene;
                                        }
                                        drawDialogue(dialogueText, 1670146);
                                        break;
                                    case 5:
                                        if (textDone) {
                                            say("Ch\u00fang ta s\u1eed d\u1ee5ng \"s\u00fang cao su b\u00e1ch ph\u00e1t b\u00e1ch tr\u00fang\" \u0111\u1ec3 ph\u1ea3n k\u00edch!",
                                                    10, 275);
                                            subStep++;
                                            break introScene;
                                        }
                                        drawDialogue(dialogueText, 1670146);
                                        break;
                                    case 6:
                                        if (textDone) {
                                            say("\u0110\u01b0a \"s\u00fang cao su b\u00e1ch ph\u00e1t b\u00e1ch tr\u00fang\" cho m\u00ecnh, l\u1ea7n n\u00e0y \u0111\u1ec3 m\u00ecnh!",
                                                    10, 275);
                                            subStep++;
                                            break introScene;
                                        }
                                        drawDialogue(dialogueText, 1670146);
                                        break;
                                    case 7:
                                        // Item show with itemId 11; the line queued at step 6 is
                                        // drawn at step 8.
                                        if (hero.state != 7) {
                                            hero.itemId = 11;
                                            hero.setState(7);
                                        }
                                        if (hero.state == 7 && hero.stateFrame > 40) {
                                            hero.setState(1);
                                            subStep++;
                                        }
                                        hero.stateFrame++;
                                        break;
                                    case 8:
                                        if (textDone) {
                                            say("\u1eea, nh\u1ea5t \u0111\u1ecbnh ph\u1ea3i ch\u00fa \u00fd duy tr\u00ec kho\u1ea3ng c\u00e1ch.",
                                                    10, 275);
                                            subStep++;
                                            break introScene;
                                        }
                                        drawDialogue(dialogueText, 1670146);
                                        break;
                                    case 9:
                                        if (textDone) {
                                            GameScreen.fullScreenChange = true;
                                            intro = false;
                                            // The intro hero is replaced by a Player of the chosen
                                            // character at (56, 264), and the walker is dropped.
                                            hero = new Player(character, 56, 264);
                                            hero.direction = 4;
                                            boss = null;
                                        }
                                        drawDialogue(dialogueText, 1670146);
                                        break;
                                    default:
                                        break;
                                }
                                if (hero != null) {
                                    hero.animate();
                                    hero.syncScreen();
                                }
                                break;
                            case 2:
                                // Phase 2 companions stand at world x 220 to 280 on y 169.
                                Frames.sprites[Frames.indexOf(171)].drawSprite(true, 280 + HudScreen.viewport.x, 169);
                                Frames.sprites[Frames.indexOf(75)].drawSprite(true, 260 + HudScreen.viewport.x, 169);
                                Frames.sprites[Frames.indexOf(190)].drawSprite(true, 240 + HudScreen.viewport.x, 169);
                                Frames.sprites[Frames.indexOf(208)].drawSprite(true, 220 + HudScreen.viewport.x, 169);
                                switch (subStep) {
                                    case 0:
                                        // Camera sweep: viewport.x falls 13 px per frame over
                                        // frames 0..10, rises over 20..38 and falls again over
                                        // 50..59, held to -272..0 so the 480-px arena fits the
                                        // 208-px screen.
                                        if (HudScreen.isInRange(0, 10, frame)) {
                                            HudScreen.viewport.x -= 13;
                                        }
                                        if (HudScreen.isInRange(20, 38, frame)) {
                                            HudScreen.viewport.x += 13;
                                        }
                                        if (HudScreen.isInRange(50, 59, frame)) {
                                            HudScreen.viewport.x -= 13;
                                        }
                                        HudScreen.viewport.x = HudScreen.clampValue(-272, 0, HudScreen.viewport.x);
                                        // Six walkers close in: slots 0 to 2 start at x 0, 20 and
                                        // 40 facing right, slots 3 to 5 at 420, 400 and 380 facing
                                        // left. Once created they are held in state 1 and updated
                                        // each frame.
                                        for (int i = 0; i < 6; i++) {
                                            if (enemies[i] != null) {
                                                enemies[i].setState(1);
                                                enemies[i].update();
                                                enemies[i].syncScreen();
                                            } else if (i < 3) {
                                                enemies[i] = new Enemy(5, i * 20, 231, 0);
                                                enemies[i].facingRight = true;
                                                enemies[i].setState(1);
                                                enemies[i].setPatrol(-i * 15, 480);
                                            } else {
                                                enemies[i] = new Enemy(5, 480 - i * 20, 231, 0);
                                                enemies[i].facingRight = false;
                                                enemies[i].setState(1);
                                                enemies[i].setPatrol(0, 480);
                                            }
                                        }
                                        // After frame 60 the ambush dialogue begins.
                                        if (frame > 60) {
                                            say("Kh\u00f4ng \u1ed5n r\u1ed3i, ch\u00fang ta b\u1ecb mai ph\u1ee5c r\u1ed3i.",
                                                    10, 275);
                                            subStep++;
                                        }
                                        break;
                                    case 1:
                                        if (textDone) {
                                            say("B\u00e2y gi\u1edd c\u00f3 th\u1ec3 l\u00e0m th\u1ebf n\u00e0o \u0111\u01b0\u1ee3c...k\u1ebb th\u00f9 \u0111\u00e3 bao v\u00e2y ch\u00fang ta r\u1ed3i...",
                                                    10, 275);
                                            subStep++;
                                            break introScene;
                                        }
                                        drawDialogue(dialogueText, 1670146);
                                        break;
                                    case 2:
                                        if (textDone) {
                                            say("Kh\u00f4ng c\u00f2n c\u00e1ch n\u00e0o kh\u00e1c c\u1ea3, ch\u1ec9 c\u00f2n c\u00e1ch l\u00e0 ti\u00eau di\u1ec7t h\u1ebft k\u1ebb \u0111\u1ecbch r\u1ed3i x\u00f4ng v\u00e0o th\u00f4i.",
                                                    10, 275);
                                            subStep++;
                                            break introScene;
                                        }
                                        Frames.sprites[Frames.indexOf(201)].drawSprite(subStep % 2 != 0,
                                                subStep % 2 == 0 ? 40 : 168,
                                                150 - Frames.sprites[Frames.indexOf(201)].height / 2);
                                        drawDialogue(dialogueText, 1670146);
                                        break;
                                    case 3:
                                        if (textDone) {
                                            GameScreen.fullScreenChange = true;
                                            intro = false;
                                            // wavesStarted is what lets checkWave start reloading
                                            // waves.
                                            wavesStarted = true;
                                            break introScene;
                                        }
                                        Frames.sprites[Frames.indexOf(86)].drawSprite(subStep % 2 != 0,
                                                subStep % 2 == 0 ? 40 : 168,
                                                150 - Frames.sprites[Frames.indexOf(86)].height / 2);
                                        drawDialogue(dialogueText, 1670146);
                                        break;
                                    default:
                                        break;
                                }
                                // background follows the swept viewport during this intro.
                                background.x = HudScreen.viewport.x;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // The item sprite and HUD are drawn after the scene so they stay on top.
        hero.drawItem(Renderer.graphics, hero.itemId);
        HudScreen.drawHud();
        HudScreen.drawLives(lives, hero.health);
        HudScreen.drawOverlay();
        HudScreen.drawSoftkeys();
        HudScreen.drawEffects();
        if (transition) {
            HudScreen.drawRetry(lives, frame);
        }
        if (levelDone) {
            HudScreen.drawVictory(frame);
        }
        if (gameOver) {
            HudScreen.drawGameOver(35, frame);
        }
    }

    /**
     * Builds sub-level levelId of screen 21. It empties every slot, clears the held and pressed
     * keys, then places background, bounds, hero and enemies for that level. Levels 2 and 3 hold
     * the hero in place before a single standing opponent, 4 is a run with a patrolling set, 5 a
     * one-screen boss, 6 and 7 connecting runs. enemies must exist beforehand, and the sort arrays
     * are resized to it at the end.
     */
    private void setLevel(int levelId) {
        frame = 0;
        this.levelId = levelId;
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = null;
        }
        // Clearing both key fields keeps a press from the previous level acting in the new one.
        Renderer.heldKey = Renderer.NO_KEY;
        Renderer.keyCode = Renderer.NO_KEY;
        switch (this.levelId) {
            case 1:
                // Only the first entry shows the intro; when the intro ends updateIntro calls
                // setLevel(1) again with intro already false.
                if (intro) {
                    initIntroSequence(1);
                    dialogueIndex = 0;
                }
                // Levels 1 and 4 add an overlay layer; other levels keep whatever overlayLayer
                // already holds.
                overlayLayer = new Background(0, 10, -1, 0);
                HudScreen.setWorldBounds(0, 1260);
                hero = new Player(character, 100, 256);
                // Three flyers, types 1, 2 and 3, start at y 100 with overlapping patrols up to x
                // 1200.
                enemies[0] = new Enemy(1, 300, 100, 1);
                enemies[0].setPatrol(180, 580);
                enemies[1] = new Enemy(2, 560, 100, 1);
                enemies[1].setPatrol(400, 900);
                enemies[2] = new Enemy(3, 800, 100, 1);
                enemies[2].setPatrol(700, 1200);
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].syncScreen();
                    }
                }
                hero.syncScreen();
                hero.animate();
                hero.health = 10;
                checkpointReached = false;
                break;
            case 2:
                intro = false;
                checkpointReached = false;
                background = null;
                background = new Background(3, 7, 0, 4);
                if (hero == null) {
                    hero = new Player(character, 330, 200);
                } else {
                    hero.setPosition(330, 200);
                }
                // Bounds 330..737 for the duel; updateStage moves to the next level at x 727.
                HudScreen.setWorldBounds(330, 737);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                enemies[0] = new Enemy(1, 520, 140, 1);
                // The opponent stands still facing left while the hero, unable to move, walks in
                // to x 380.
                enemies[0].patrolling = false;
                enemies[0].facingRight = false;
                frame = 0;
                hero.setState(2);
                hero.canMove = false;
                hero.facingRight = true;
                hero.direction = 0;
                attackCount = 0;
                break;
            case 3:
                intro = false;
                if (hero == null) {
                    hero = new Player(character, 330, 200);
                } else {
                    hero.setPosition(330, 200);
                }
                background = null;
                background = new Background(3, 7, 0, 4);
                HudScreen.setWorldBounds(330, 737);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                enemies[0] = new Enemy(2, 520, 140, 1);
                enemies[0].patrolling = false;
                enemies[0].facingRight = false;
                hero.setState(2);
                hero.canMove = false;
                hero.facingRight = true;
                hero.direction = 3;
                attackCount = 0;
                break;
            case 4:
                overlayLayer = new Background(0, 9, -1, 0);
                intro = false;
                background = null;
                background = new Background(3, 7, 0, 4);
                if (hero == null) {
                    hero = new Player(character, 740, 200);
                } else {
                    hero.setPosition(740, 200);
                }
                // Bounds 737..2496 for the run; the checkpoint is marked at x 870 and level 5
                // starts at x 2480.
                HudScreen.setWorldBounds(737, 2496);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                // Slot 0 is the standing opponent; slots 1 to 9 patrol the run.
                enemies[0] = new Enemy(3, 927, 140, 1);
                enemies[0].patrolling = false;
                enemies[0].facingRight = false;
                enemies[1] = new Enemy(2, 1104, 249, 0);
                enemies[1].setPatrol(1008, 1104);
                enemies[2] = new Enemy(1, 1273, 224, 0);
                enemies[2].setPatrol(1136, 1273);
                enemies[3] = new Enemy(3, 1350, 199, 0);
                enemies[3].setPatrol(1297, 1401);
                enemies[4] = new Enemy(3, 1520, 240, 0);
                enemies[4].setPatrol(1431, 1569);
                enemies[5] = new Enemy(2, 1561, 240, 0);
                enemies[5].setPatrol(1561, 1704);
                enemies[6] = new Enemy(1, 1800, 232, 0);
                enemies[6].setPatrol(1808, 1984);
                enemies[7] = new Enemy(3, 2010, 184, 0);
                enemies[7].setPatrol(2009, 2192);
                enemies[8] = new Enemy(1, 2250, 233, 0);
                enemies[8].setPatrol(2225, 2377);
                enemies[9] = new Enemy(3, 2250, 233, 0);
                enemies[9].setPatrol(2360, 2479);
                hero.setState(2);
                hero.canMove = false;
                hero.facingRight = true;
                hero.direction = 3;
                attackCount = 0;
                break;
            case 5:
                // Level 5 resets its sting, swing and shake state.
                throwing = false;
                stingActive = false;
                swingDir = 0;
                shakeX = 0;
                shakeY = 0;
                intro = false;
                background = null;
                background = new Background(0, 11, 3, 0);
                overlayLayer = new Background(0, 12, -1, 0);
                if (hero == null) {
                    hero = new Player(character, 10, 264);
                } else {
                    hero.setPosition(10, 264);
                }
                hero.setState(1);
                hero.direction = 2;
                // Level 5 fits one screen: a 208x208 view and bounds 0..208, and centerCamera
                // leaves it alone.
                HudScreen.viewport.set(0, -62, 208, 208);
                HudScreen.setWorldBounds(0, 208);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                enemies[0] = new Enemy(3, 182, 170, 1);
                enemies[0].patrolling = false;
                enemies[0].facingRight = false;
                // Three hp, and one hp per three combo hits, so nine combo hits finish it.
                enemies[0].hp = 3;
                break;
            case 6:
                // Level 6 restarts play after a lost duel: the hero walks from x 144, and
                // updateStage returns to level 2 at x 290.
                hero = new Player(character, 144, 222);
                hero.facingRight = true;
                hero.health = 10;
                HudScreen.setWorldBounds(0, 300);
                break;
            case 7:
                intro = false;
                // Level 7 starts past the checkpoint, and updateStage enters level 5 at x 1680.
                checkpointReached = true;
                background = null;
                background = new Background(3, 7, 0, 4);
                hero = new Player(character, 740, 199);
                HudScreen.setWorldBounds(800, 2496);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                hero.setState(1);
                hero.facingRight = true;
                hero.direction = 2;
                attackCount = 0;
                break;
            default:
                break;
        }
        // The hero's hit timer and per-frame hit flag are cleared for every level.
        hero.hitTimer = 0;
        hero.hitThisFrame = false;
        // The sort arrays always match the new slot count.
        sortedDistance = new int[enemies.length];
        sortedIndex = new int[enemies.length];
    }

    /**
     * Returns the tile type under world pixel (x, y) from the static background, with 8x8 px tiles
     * stored row by row. Example: (100, 260) is column 12, row 32, index 32 * columns + 12.
     */
    public static int tileAt(int x, int y) {
        int column = x / 8;
        int row;
        if ((row = y / 8) * background.columns + column > background.tiles.length
                || row * background.columns + column < 0) {
            System.out.println(new StringBuffer("x:").append(x).append(" y:").append(y).toString());
        }
        return background.tiles[row * background.columns + column];
    }

    /**
     * Same lookup as tileAt, answering whether HudScreen.isSolidType accepts that tile.
     */
    public static boolean isSolidAt(int x, int y) {
        int column = x / 8;
        int row = y / 8;
        if (HudScreen.isSolidType(background.tiles[row * background.columns + column])) {
            return true;
        }
        return false;
    }

    /**
     * Moves each enemy projectile one frame by its type and, for some types, by levelId. Steps
     * that compute a new y set shot, baseY and deltaY and leave the switch with break steer, so
     * the y is written once after it; break move skips that write.
     */
    private void updateProjectiles(int targetX, int targetY, int range) {
        for (int n = 0; n < enemies.length; n++) {
            if (enemies[n] != null && enemies[n].projectile != null) {
                // heading is Angles.angleOf of the vertical and horizontal gaps to (targetX,
                // targetY); types 3 and 5 steer by it.
                int heading = Angles.angleOf(Math.abs(enemies[n].projectile.y - targetY),
                        Math.abs(enemies[n].projectile.x - targetX));
                move: {
                    Projectile shot;
                    int baseY;
                    int deltaY;
                    steer: switch (enemies[n].projectile.type) {
                        case 1:
                            // Type 1 flies straight: 10 px per frame on level 5, 20 elsewhere.
                            if (levelId == 5) {
                                enemies[n].projectile.prevX = enemies[n].projectile.x;
                                enemies[n].projectile.prevY = enemies[n].projectile.y;
                                enemies[n].projectile.x += enemies[n].projectile.facingRight ? 10 : -10;
                                break move;
                            }
                            enemies[n].projectile.prevX = enemies[n].projectile.x;
                            enemies[n].projectile.prevY = enemies[n].projectile.y;
                            enemies[n].projectile.x += enemies[n].projectile.facingRight ? 20 : -20;
                            break move;
                        case 3:
                            // Type 3 homes: within 3 px of the target's x it snaps to that x and
                            // moves 10 px vertically; on the target's row it moves 10 px across;
                            // otherwise it moves along heading only when heading is strictly
                            // between 0 and 90, and stays put this frame at 0 or 90.
                            if (HudScreen.isInRange(targetX - 3, targetX + 3, enemies[n].projectile.x)) {
                                enemies[n].projectile.x = targetX;
                                enemies[n].projectile.y += enemies[n].projectile.y - targetY > 0 ? -10 : 10;
                                break move;
                            }
                            if (enemies[n].projectile.y == targetY) {
                                enemies[n].projectile.x += enemies[n].projectile.x - targetX > 0 ? -10 : 10;
                                break move;
                            }
                            if (heading > 0 && heading < 90) {
                                enemies[n].projectile.x += enemies[n].projectile.x - targetX > 0
                                        ? -Angles.scaledSin(heading, 10)
                                        : Angles.scaledSin(heading, 10);
                                // shot, baseY and deltaY feed the y write after the switch.
                                shot = enemies[n].projectile;
                                baseY = shot.y;
                                deltaY = enemies[n].projectile.y - targetY > 0 ? -Angles.scaledCos(heading, 10)
                                        : Angles.scaledCos(heading, 10);
                                break;
                            }
                            break move;
                        case 4:
                        case 9:
                            // Types 4 and 9 use a fixed path per level: level 1 falls along angle
                            // 20 at 20 px and bursts on the ground; level 5 falls along angle 55
                            // at 10 px; levels 2 to 4 use the paths below.
                            switch (levelId) {
                                case 1:
                                    enemies[n].projectile.prevX = enemies[n].projectile.x;
                                    enemies[n].projectile.prevY = enemies[n].projectile.y;
                                    enemies[n].projectile.x += enemies[n].projectile.facingRight
                                            ? Angles.scaledSin(20, 20)
                                            : -Angles.scaledSin(20, 20);
                                    enemies[n].projectile.y += Angles.scaledCos(20, 20);
                                    if (enemies[n].projectile.hitGround()) {
                                        HudScreen.spawnExplosion(true, enemies[n].projectile.x,
                                                enemies[n].projectile.y + 10);
                                        enemies[n].projectile = null;
                                    }
                                    break;
                                case 2:
                                case 3:
                                    // Levels 2 and 3 use angle 20 for the x step when facing right
                                    // and 60 when facing left, with angle 60 for the y step.
                                    enemies[n].projectile.prevX = enemies[n].projectile.x;
                                    enemies[n].projectile.prevY = enemies[n].projectile.y;
                                    enemies[n].projectile.x += enemies[n].projectile.facingRight
                                            ? Angles.scaledSin(20, 20)
                                            : -Angles.scaledSin(60, 20);
                                    shot = enemies[n].projectile;
                                    baseY = shot.y;
                                    deltaY = Angles.scaledCos(60, 20);
                                    break steer;
                                case 4:
                                    // Level 4 moves along angle 155 at 10 px regardless of facing.
                                    enemies[n].projectile.prevX = enemies[n].projectile.x;
                                    enemies[n].projectile.prevY = enemies[n].projectile.y;
                                    enemies[n].projectile.x += Angles.scaledCos(155, 10);
                                    shot = enemies[n].projectile;
                                    baseY = shot.y;
                                    deltaY = Angles.scaledSin(155, 10);
                                    break steer;
                                case 5:
                                    enemies[n].projectile.prevX = enemies[n].projectile.x;
                                    enemies[n].projectile.prevY = enemies[n].projectile.y;
                                    enemies[n].projectile.x += enemies[n].projectile.facingRight
                                            ? Angles.scaledSin(55, 10)
                                            : -Angles.scaledSin(55, 10);
                                    enemies[n].projectile.y += Angles.scaledCos(55, 10);
                                    break;
                                default:
                                    break;
                            }
                            break move;
                        case 5:
                            // Type 5 climbs: along angle 55 at 10 px on level 5, otherwise along
                            // heading at 20 px.
                            if (levelId == 5) {
                                enemies[n].projectile.prevX = enemies[n].projectile.x;
                                enemies[n].projectile.prevY = enemies[n].projectile.y;
                                enemies[n].projectile.x += enemies[n].projectile.facingRight
                                        ? Angles.scaledSin(55, 10)
                                        : -Angles.scaledSin(55, 10);
                                enemies[n].projectile.y -= Angles.scaledCos(55, 10);
                                break move;
                            }
                            enemies[n].projectile.prevX = enemies[n].projectile.x;
                            enemies[n].projectile.prevY = enemies[n].projectile.y;
                            enemies[n].projectile.x += enemies[n].projectile.facingRight
                                    ? Angles.scaledSin(heading, 20)
                                    : -Angles.scaledSin(heading, 20);
                            enemies[n].projectile.y -= Angles.scaledCos(heading, 20);
                            break move;
                        case 7:
                            // Type 7 drifts 3 px and drops 7 px per frame and is removed on the
                            // ground; type 8 drifts 3 px at a constant height.
                            enemies[n].projectile.prevX = enemies[n].projectile.x;
                            enemies[n].projectile.prevY = enemies[n].projectile.y;
                            enemies[n].projectile.x += enemies[n].projectile.facingRight ? 3 : -3;
                            enemies[n].projectile.y += 7;
                            enemies[n].projectile.updateBounds();
                            if (enemies[n].projectile.hitGround()) {
                                enemies[n].projectile = null;
                            }
                            break move;
                        case 8:
                            enemies[n].projectile.prevX = enemies[n].projectile.x;
                            enemies[n].projectile.prevY = enemies[n].projectile.y;
                            enemies[n].projectile.x += enemies[n].projectile.facingRight ? 3 : -3;
                            enemies[n].projectile.updateBounds();
                            break move;
                        default:
                            break move;
                    }
                    // Reached only through break steer, which left the three values set.
                    shot.y = baseY + deltaY;
                }
                // A projectile removed above skips its screen update.
                if (enemies[n].projectile != null) {
                    enemies[n].projectile.updateScreen();
                }
            }
        }
    }

    /**
     * Starts intro phase for the current screen: sets intro, introPhase and introFrame, then the
     * phase's portraits, step limit and first subStep. A phase at or below the current one is
     * ignored, except on screen 21 once the phase has reached 5, so callers may call this every
     * frame. Screen 21 also runs the first intro step at once.
     */
    private void initIntroSequence(int phase) {
        switch (GameScreen.currentScreen) {
            case 21:
                if (this.introPhase < 5 && this.introPhase >= phase) {
                    return;
                }
                break;
            default:
                if (this.introPhase >= phase) {
                    return;
                }
                break;
        }
        intro = true;
        this.introPhase = phase;
        introFrame = 0;
        switch (GameScreen.currentScreen) {
            case 20:
                switch (this.introPhase) {
                    case 1:
                        this.subStep = 0;
                        // Screen 20 places the hero at (100, 255) for its intro.
                        hero.setPosition(100, 255);
                        hero.syncScreen();
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                switch (this.introPhase) {
                    case 1:
                        // Screen 21 phase 1 has five portraits for its lines and runs steps 1 to
                        // 6.
                        dialogueIds = new int[5];
                        dialogueIds[0] = 161;
                        dialogueIds[1] = 207;
                        dialogueIds[2] = 189;
                        dialogueIds[3] = 79;
                        dialogueIds[4] = 72;
                        phaseMax = 6;
                        this.subStep = 1;
                        break;
                    case 2:
                        dialogueIds = new int[1];
                        dialogueIds[0] = 72;
                        dialogueIndex = 0;
                        phaseMax = 3;
                        this.subStep = 1;
                        break;
                    case 3:
                        dialogueIds = new int[1];
                        phaseMax = 7;
                        this.subStep = 0;
                        break;
                    case 4:
                        dialogueIds = new int[1];
                        phaseMax = 4;
                        this.subStep = 1;
                        break;
                    case 5:
                        dialogueIds = new int[1];
                        phaseMax = 2;
                        this.subStep = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 280:
                switch (this.introPhase) {
                    case 1:
                        dialogueIds = new int[8];
                        dialogueIds[0] = 72;
                        dialogueIds[1] = 95;
                        dialogueIds[2] = 161;
                        dialogueIds[3] = 79;
                        dialogueIds[4] = 72;
                        dialogueIds[5] = 185;
                        dialogueIds[6] = 72;
                        dialogueIds[7] = 169;
                        phaseMax = 6;
                        this.subStep = 1;
                        break;
                    case 2:
                        dialogueIds = new int[1];
                        dialogueIds[0] = 72;
                        phaseMax = 4;
                        this.subStep = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 300:
                this.subStep = 0;
                break;
            case 302:
                switch (this.introPhase) {
                    case 1:
                        this.subStep = 0;
                        break;
                    case 2:
                        // The ambush intro times its camera sweep from frame 0 and places the hero
                        // at (240, 231).
                        frame = 0;
                        this.subStep = 0;
                        hero.setPosition(240, 231);
                        hero.setState(1);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        switch (GameScreen.currentScreen) {
            case 21:
                updateIntro();
                break;
            default:
                break;
        }
    }

    /**
     * Resolves the hero's bullet against enemies and wall tiles. Live slots get their x distance
     * to the bullet and empty slots -1; the nested loop then orders the entries largest distance
     * first with the -1 entries last, and sortedIndex follows each swap. Example: distances 5, -1,
     * 30 at slots 0, 1, 2 become 30, 5, -1 with indexes 2, 0, 1. Enemies with attackKind 0 are
     * then tested in that order.
     */
    private void updateBullet() {
        // Without a bullet nothing runs, including the state-8 tile scan at the end.
        if (hero.bullet == null) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] == null) {
                sortedDistance[i] = -1;
                sortedIndex[i] = -1;
            } else if (hero.bullet != null) {
                sortedDistance[i] = Math.abs(hero.bullet.x - enemies[i].x);
                sortedIndex[i] = i;
            }
        }
        // Sort enemies by distance to the bullet, swapping in place
        for (int i = 0; i < sortedDistance.length; i++) {
            for (int j = 0; j < sortedDistance.length; j++) {
                if (sortedDistance[i] > sortedDistance[j]) {
                    // The swap uses addition and subtraction in place of a temporary; i and j
                    // always differ when it runs, since no value is greater than itself.
                    sortedDistance[i] += sortedDistance[j];
                    sortedDistance[j] = sortedDistance[i] - sortedDistance[j];
                    sortedDistance[i] = sortedDistance[i] - sortedDistance[j];
                    sortedIndex[i] += sortedIndex[j];
                    sortedIndex[j] = sortedIndex[i] - sortedIndex[j];
                    sortedIndex[i] = sortedIndex[i] - sortedIndex[j];
                }
            }
        }
        // Only attackKind 0 enemies can take the bullet here; the first hit or wall ends the
        // method.
        for (int i = 0; i < sortedIndex.length; i++) {
            if (sortedIndex[i] >= 0 && enemies[sortedIndex[i]] != null && enemies[sortedIndex[i]].state != 14) {
                switch (enemies[sortedIndex[i]].attackKind) {
                    case 0:
                        if (hero.bullet == null) {
                            return;
                        }
                        enemies[sortedIndex[i]].syncScreen();
                        // The hitbox is swept 24 px, one px per step, from prevX - 30 when facing
                        // right or prevX + 10 when facing left, 20 px above prevY. A hit turns the
                        // enemy toward the hero and puts it in state 4, or state 14 at 1 hp or
                        // less.
                        for (int step = 0; step < 24; step++) {
                            hero.bullet.hitbox.setPos(hero.bullet.prevX + (hero.facingRight ? step : -step) - 10
                                    + (hero.facingRight ? -20 : 20), hero.bullet.prevY - 20);
                            if (Collision.intersects(hero.bullet.hitbox, enemies[sortedIndex[i]].hitbox)) {
                                enemies[sortedIndex[i]].facingRight = enemies[sortedIndex[i]].x <= hero.worldX;
                                enemies[sortedIndex[i]].turnFrame = enemies[sortedIndex[i]].facingRight ? 4 : 1;
                                if (enemies[sortedIndex[i]].hp > 1) {
                                    enemies[sortedIndex[i]].setState(4);
                                } else {
                                    enemies[sortedIndex[i]].setState(14);
                                }
                                HudScreen.spawnExplosion(true, enemies[sortedIndex[i]].x, hero.bullet.y + 10);
                                hero.bullet = null;
                                return;
                            }
                            // Each step also scans the tiles along the bullet's width from prevX
                            // in its direction of travel; tile types 1 to 3 stop it with a burst.
                            for (int offset = 0; offset <= hero.bullet.hitbox.width; offset++) {
                                if (hero.bullet.prevX < hero.bullet.x) {
                                    switch (tileAt(hero.bullet.prevX + offset, hero.bullet.prevY)) {
                                        case 1:
                                        case 2:
                                        case 3:
                                            HudScreen.spawnExplosion(true, hero.bullet.prevX + offset,
                                                    hero.bullet.y + 10);
                                            hero.bullet = null;
                                            return;
                                        default:
                                            break;
                                    }
                                } else {
                                    switch (tileAt(hero.bullet.prevX - offset, hero.bullet.prevY)) {
                                        case 1:
                                        case 2:
                                        case 3:
                                            HudScreen.spawnExplosion(true, hero.bullet.prevX - offset,
                                                    hero.bullet.y + 10);
                                            hero.bullet = null;
                                            return;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // On frame 4 of state 8 the 25 px past the hero's front edge, 10 px above its y, are
        // scanned for tile type 2, with a burst at each match.
        if (hero.state == 8 && hero.stateFrame == 4) {
            hero.updateHitbox();
            if (hero.facingRight) {
                for (int i = 0; i < 25; i++) {
                    switch (tileAt(hero.hitbox.right() + i, hero.worldY - 10)) {
                        case 2:
                            HudScreen.spawnExplosion(true, hero.hitbox.right() + i, hero.worldY + 10);
                            hero.bullet = null;
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            for (int i = 0; i < 25; i++) {
                switch (tileAt(hero.hitbox.left() - i, hero.worldY - 10)) {
                    case 2:
                        HudScreen.spawnExplosion(true, hero.hitbox.left() - i, hero.worldY + 10);
                        hero.bullet = null;
                        break;
                    default:
                        break;
                }
            }
            return;
        }
    }

    /**
     * Puts streak i at a random place off the right edge (x 208 to 624, y 5 to 203), 20 to 120 px
     * wide and 1 or 2 px tall. A value below 6 from Renderer.random(1, 10) picks the first colour,
     * otherwise white.
     */
    private void spawnEffect(int i) {
        fxX[i] = Renderer.random(208, 624);
        fxY[i] = Renderer.random(5, 203);
        fxW[i] = Renderer.random(20, 120);
        fxH[i] = Renderer.random(1, 2);
        fxColor[i] = Renderer.random(1, 10) < 6 ? 3844050 : 16777215;
    }

    /**
     * Queues a line with no speaker label. It does nothing while dialogueText holds a line;
     * otherwise it stores the line, opens the box (textDone false) and puts the text window at
     * (10, 168).
     */
    private void say(String dialogueText, int x, int y) {
        if (this.dialogueText != "" && this.dialogueText != null) {
            return;
        }
        this.dialogueText = dialogueText;
        textDone = false;
        textScroll = false;
        textX = 10;
        textY = 168;
        textLeft = 10;
        textTop = 168;
        HudScreen.speakerId = 0;
    }

    /**
     * Same as say, but also sets HudScreen.speakerId, which picks the label drawDialogue shows.
     */
    private void sayAs(String dialogueText, int x, int y, int speaker) {
        if (this.dialogueText != "" && this.dialogueText != null) {
            return;
        }
        this.dialogueText = dialogueText;
        textDone = false;
        textScroll = false;
        textX = 10;
        textY = 168;
        textLeft = 10;
        textTop = 168;
        HudScreen.speakerId = speaker;
    }

    /**
     * Draws and handles the open dialogue box. Text wraps at 20 chars per 18-px line inside a
     * 36-px clip, so two lines show at once. Key 5 scrolls one line while text remains below the
     * window, otherwise it closes the box. Example: 50 chars make 3 lines, bottom 168 + 54 = 222
     * over 204, so the first press scrolls to textY 150 and the second closes.
     */
    private void drawDialogue(String text, int color) {
        if (textDone) {
            return;
        }
        String label = "";
        // speakerId 1 to 8 pick a label; any other value, including the 0 set by say, draws none.
        switch (HudScreen.speakerId) {
            case 1:
                label = "Nobita:";
                break;
            case 2:
                label = "Doraemon:";
                break;
            case 3:
                label = "Dorami:";
                break;
            case 4:
                label = "Shizuka:";
                break;
            case 5:
                label = "Gian:";
                break;
            case 6:
                label = "Suneo:";
                break;
            case 7:
                label = "T\u00ean tr\u1ed9m v\u01b0\u1ee3t th\u1eddi gian:";
                break;
            case 8:
                label = "T\u00ean \u0111\u1ea7u x\u1ecf tr\u1ed9m c\u1eafp:";
                break;
            default:
                break;
        }
        HudScreen.drawDialogFrame();
        // textBottom is ceil(length / 20) lines of 18 px below textY.
        int textBottom = (text.length() / 20 + (text.length() % 20 == 0 ? 0 : 1)) * 18 + textY;
        Renderer.graphics.setClip(textLeft, textTop, 208, 36);
        HudScreen.drawWrappedText(text, 20, text.length() / 20 + (text.length() % 20 == 0 ? 0 : 1), 0, textX,
                textY, 1670146);
        Renderer.graphics.setClip(0, 0, 208, 208);
        if (label != "") {
            // The label panel grows 20 px per label character.
            HudScreen.drawPanel(0, 132, label.length() * 20 + HudScreen.textOffsetY + textLeft, 24);
            Renderer.graphics.setColor(1670146);
            Renderer.graphics.drawString(label, textLeft, 139 + HudScreen.textOffsetY, 20);
        }
        switch (Renderer.keyCode) {
            case -5:
            case 53:
                // Scroll one line if more text remains, else close the box
                if (textBottom > textTop + 36) {
                    if (!textScroll) {
                        textScroll = true;
                        textStartY = textY;
                    }
                    break;
                }
                textDone = true;
                dialogueText = null;
                break;
            default:
                break;
        }
        // Scrolling moves 6 px per frame and stops after 18 px, so three frames per line.
        if (textScroll) {
            textY -= 6;
            if (textStartY - textY >= 18) {
                textScroll = false;
            }
        }
        Renderer.graphics.setClip(0, 0, 208, 208);
        // The continue marker alternates between two 18x14 regions every two frames.
        if (frame / 2 % 2 == 0) {
            SpriteRenderer.drawRegion(HudScreen.miscSheet.getImage(29), 183, 183, 0, 0, 18, 14, 20);
            return;
        }
        SpriteRenderer.drawRegion(HudScreen.miscSheet.getImage(29), 183, 183, 18, 0, 18, 14, 20);
    }

    /**
     * Advances the running intro phase by one frame for screens 21 and 280: camera moves, scripted
     * enemies, item shows and steps that wait for textDone. It first sets viewport.y from the hero
     * and ends by advancing introFrame and frame. A phase ends when a step clears intro and sets
     * fullScreenChange.
     */
    private void updateIntro() {
        if (GameScreen.skipRequested) {
            return;
        }
        updateCameraY();
        switch (GameScreen.currentScreen) {
            case 21:
                switch (introPhase) {
                    case 1:
                        switch (subStep) {
                            case 1:
                                // Camera pans 20 px per frame over introFrame 10..40 and back over
                                // 51..81, ending where it started.
                                if (HudScreen.isInRange(10, 40, introFrame)) {
                                    HudScreen.viewport.x -= 20;
                                }
                                if (HudScreen.isInRange(51, 81, introFrame)) {
                                    HudScreen.viewport.x += 20;
                                }
                                for (int i = 0; i < 3; i++) {
                                    if (enemies[i] != null) {
                                        enemies[i].update();
                                        enemies[i].syncScreen();
                                    }
                                }
                                // After the pan the first line is queued and the three flyers are
                                // removed.
                                if (introFrame > 81) {
                                    GameScreen.introDialogueShown = true;
                                    subStep++;
                                    sayAs("Nh\u00ecn k\u00eca! Th\u1eddi \u0111\u1ea1i n\u00e0y l\u00e0m g\u00ec c\u00f3 chuy\u1ec7n ng\u01b0\u1eddi bi\u1ebft bay, ch\u1eafc ch\u1eafn l\u00e0 \u0111\u00e3 d\u00f9ng chong ch\u00f3ng tre r\u1ed3i.",
                                            10, 275, HudScreen.speakerLookout);
                                    for (int i = 0; i < 3; i++) {
                                        enemies[i] = null;
                                    }
                                }
                                if (hero != null) {
                                    hero.animate();
                                }
                                break;
                            case 2:
                                if (textDone) {
                                    dialogueIndex++;
                                }
                                switch (dialogueIndex) {
                                    case 0:
                                        sayAs("Nh\u00ecn k\u00eca! Th\u1eddi \u0111\u1ea1i n\u00e0y l\u00e0m g\u00ec c\u00f3 chuy\u1ec7n ng\u01b0\u1eddi bi\u1ebft bay, ch\u1eafc ch\u1eafn l\u00e0 \u0111\u00e3 d\u00f9ng chong ch\u00f3ng tre r\u1ed3i.",
                                                10, 275, HudScreen.speakerLookout);
                                        break;
                                    case 1:
                                        sayAs("B\u1eaft \u0111\u01b0\u1ee3c b\u1ecdn ch\u00fang th\u00ec c\u00f3 th\u1ec3 t\u00ecm th\u1ea5y t\u00fai th\u1ea7n k\u00ec \u0111\u00e3 b\u1ecb m\u1ea5t.",
                                                10, 275, HudScreen.speakerCalm);
                                        break;
                                    case 2:
                                        sayAs("D\u00f9ng chong ch\u00f3ng tre bay l\u00ean kh\u00f4ng trung \u0111\u1ec3 b\u1eaft b\u1ecdn ch\u00fang!",
                                                10, 275, HudScreen.speakerBold);
                                        break;
                                    default:
                                        break;
                                }
                                if (dialogueIndex == 3) {
                                    subStep++;
                                }
                                break;
                            case 3:
                                // Step 3 stages a shot: a type-1 flyer at x 326 aims at the hero
                                // and fires, and its shot falls along angle 20; when it hits the
                                // ground the next line is queued.
                                if (enemies[0] == null) {
                                    enemies[0] = new Enemy(1, 326, 100, 1);
                                    enemies[0].facingRight = false;
                                    enemies[0].setPatrol(10, 330);
                                }
                                if (enemies[0] != null) {
                                    enemies[0].aimAt(hero.worldY);
                                    if ((HudScreen.isInRange(enemies[0].rangeMin, enemies[0].rangeMax, hero.worldX + 40)
                                            || HudScreen.isInRange(enemies[0].rangeMin, enemies[0].rangeMax,
                                                    hero.worldX - hero.halfWidth))
                                            && enemies[0].state == 2) {
                                        enemies[0].setState(3);
                                    }
                                    if (enemies[0].projectile != null) {
                                        enemies[0].projectile.prevX = enemies[0].projectile.x;
                                        enemies[0].projectile.prevY = enemies[0].projectile.y;
                                        enemies[0].projectile.x += enemies[0].projectile.facingRight
                                                ? Angles.scaledSin(20, 20)
                                                : -Angles.scaledSin(20, 20);
                                        enemies[0].projectile.y += Angles.scaledCos(20, 20);
                                        enemies[0].projectile.updateScreen();
                                        if (enemies[0].projectile.hitGround()) {
                                            HudScreen.spawnExplosion(true, enemies[0].projectile.x,
                                                    enemies[0].projectile.y + 10);
                                            enemies[0].projectile = null;
                                            subStep++;
                                            sayAs("C\u1ea9n th\u1eadn! S\u00fang tr\u00fang \u0111\u00edch!", 10, 275,
                                                    HudScreen.speakerAlert);
                                        }
                                    }
                                }
                                for (int i = 0; i < 3; i++) {
                                    if (enemies[i] != null) {
                                        enemies[i].update();
                                        enemies[i].syncScreen();
                                    }
                                }
                                break;
                            case 4:
                                if (textDone) {
                                    dialogueIndex++;
                                }
                                switch (dialogueIndex) {
                                    case 4:
                                        sayAs("Tr\u1ef1c ti\u1ebfp bay l\u00ean kh\u00f4ng trung \u0111\u1ec3 b\u1eaft b\u1ecdn ch\u00fang th\u00ec th\u1eadt nguy hi\u1ec3m, tr\u01b0\u1edbc ti\u00ean ch\u00fang ta n\u00ean s\u1eed d\u1ee5ng \u00e1o cho\u00e0ng trong su\u1ed1t l\u00e9n \u0111i sau, r\u1ed3i m\u1edbi ngh\u0129 c\u00e1ch \u0111\u1ec3 b\u1eaft b\u1ecdn ch\u00fang.",
                                                10, 275, HudScreen.doraemonFace);
                                        break;
                                    default:
                                        break;
                                }
                                if (dialogueIndex > 4) {
                                    subStep++;
                                }
                                break;
                            case 5:
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null) {
                                        enemies[i] = null;
                                    }
                                }
                                // Item show with itemId 1: held 40 frames in state 7, then frame
                                // resets and step 6 waits for key 5.
                                if (hero.state != 7) {
                                    hero.itemId = 1;
                                    hero.setState(7);
                                }
                                if (hero.state == 7 && hero.stateFrame > 40) {
                                    hero.setState(1);
                                    frame = 0;
                                    subStep++;
                                }
                                hero.stateFrame++;
                                break;
                            case 6:
                                if (Renderer.keyCode != 53 && Renderer.keyCode != -5) {
                                    break;
                                }
                                subStep++;
                                break;
                            default:
                                break;
                        }
                        if (hero != null) {
                            hero.animate();
                            hero.syncScreen();
                        }
                        // Past step 6 the intro ends and level 1 is rebuilt by setLevel(1).
                        if (subStep > phaseMax) {
                            intro = false;
                            GameScreen.fullScreenChange = true;
                            setLevel(1);
                        }
                        break;
                    case 2:
                        if (enemies[0] != null) {
                            enemies[0].think();
                            enemies[0].syncScreen();
                        }
                        switch (subStep) {
                            case 1:
                                // Phase 2: the hero walks 6 px per frame to x 380, a line follows,
                                // then item 2 is shown and the hero enters state 21; step 4 passes
                                // phaseMax 3 and ends the intro.
                                if (hero.worldX < 380) {
                                    if (hero.state != 2) {
                                        hero.setState(2);
                                    }
                                    hero.worldX += 6;
                                    if (hero.worldX >= 380) {
                                        hero.worldX = 380;
                                        hero.setState(1);
                                        sayAs("\u0110\u00e3 \u0111\u1ebfn l\u00fac t\u00f3m g\u1ecdn b\u1ecdn ch\u00fang r\u1ed3i!",
                                                10, 275, HudScreen.doraemonFace);
                                        subStep++;
                                    }
                                }
                                break;
                            case 2:
                                if (textDone) {
                                    subStep++;
                                }
                                break;
                            case 3:
                                if (hero.state != 7) {
                                    hero.itemId = 2;
                                    hero.setState(7);
                                    hero.direction = 3;
                                }
                                if (hero.state == 7 && hero.stateFrame > 40) {
                                    hero.setState(21);
                                    subStep++;
                                }
                                break;
                            default:
                                break;
                        }
                        if (subStep > phaseMax) {
                            intro = false;
                            GameScreen.fullScreenChange = true;
                        }
                        hero.animate();
                        hero.stateFrame++;
                        hero.syncScreen();
                        centerCamera();
                        break;
                    case 3:
                        // Phase 3 begins with the caught opponent still facing left: it is turned,
                        // the hero faces it and the first line is queued. Each closed line
                        // advances subStep, sayAs queues that step's line, and the portrait
                        // changes with the step.
                        if (!enemies[0].facingRight) {
                            enemies[0].facingRight = true;
                            hero.facingRight = false;
                            subStep = 1;
                            sayAs("H\u1eebm, mau n\u00f3i r\u00f5, l\u00e0m sao m\u00e0 mi l\u1ea1i c\u00f3 nh\u1eefng b\u1ea3o b\u1ed1i n\u00e0y!",
                                    10, 275, HudScreen.speakerBold);
                            hero.direction = 0;
                        }
                        hero.setState(1);
                        if (textDone) {
                            subStep++;
                        }
                        switch (subStep) {
                            case 2:
                                sayAs("\u0110\u00e2y l\u00e0 th\u1ee7 l\u0129nh c\u1ee7a b\u1ecdn ta, th\u1ee7 l\u0129nh c\u1ee7a b\u1ecdn ta c\u00f3 m\u1ed9t chi\u1ebfc t\u00fai c\u00f3 th\u1ec3 ch\u1ee9a \u0111\u01b0\u1ee3c v\u00f4 s\u1ed1 b\u1ea3o b\u1ed1i th\u1ea7n k\u00ec. S\u1eed d\u1ee5ng nh\u1eefng b\u1ea3o b\u1ed1i n\u00e0y c\u00f3 th\u1ec3 th\u1ed1ng tr\u1ecb c\u1ea3 th\u1ebf gi\u1edbi.",
                                        10, 275, HudScreen.speakerThief);
                                break;
                            case 3:
                                sayAs("\u0110\u00f3 ch\u1eafc ch\u1eafn l\u00e0 t\u00fai th\u1ea7n k\u00ec c\u1ee7a ta, b\u1ecdn mi l\u00e0 ai?",
                                        10, 275, HudScreen.doraemonFace);
                                break;
                            case 4:
                                sayAs("B\u1ecdn ta l\u00e0 nh\u1eefng t\u00ean tr\u1ed9m v\u01b0\u1ee3t th\u1eddi gian, v\u00ec tr\u1ed1n tr\u00e1nh s\u1ef1 truy \u0111u\u1ed5i c\u1ee7a c\u1ea3nh s\u00e1t n\u00ean ch\u1ea1y \u0111\u1ebfn \u0111\u00e2y.",
                                        10, 275, HudScreen.speakerThief);
                                break;
                            case 5:
                                sayAs("Th\u1ee7 l\u0129nh c\u1ee7a c\u00e1c ng\u01b0\u01a1i \u1edf \u0111\u00e2u?", 10, 275,
                                        HudScreen.doraemonFace);
                                break;
                            case 6:
                                sayAs("H\u1eafn \u0111ang \u1edf n\u01a1i s\u00e2u nh\u1ea5t c\u1ee7a c\u00e1nh r\u1eebng \u0111\u1ec3 l\u00e0m ph\u00e9p.",
                                        10, 275, HudScreen.speakerThief);
                                break;
                            case 7:
                                sayAs("Ch\u00fang ta c\u1ea7n ph\u1ea3i ng\u0103n ch\u1eb7n k\u1ebf ho\u1ea1ch c\u1ee7a h\u1eafn, l\u1ea5y t\u00fai th\u1ea7n k\u00ec v\u1ec1!",
                                        10, 275, HudScreen.doraemonFace);
                                break;
                            default:
                                break;
                        }
                        switch (subStep) {
                            case 1:
                                dialogueIds[0] = 189;
                                break;
                            case 2:
                            case 4:
                            case 6:
                                dialogueIds[0] = 72;
                                break;
                            default:
                                break;
                        }
                        // Past step 7 the opponent's slot is emptied and play resumes.
                        if (subStep > phaseMax) {
                            intro = false;
                            enemies[0] = null;
                            GameScreen.fullScreenChange = true;
                        }
                        hero.animate();
                        break;
                    case 4:
                        switch (subStep) {
                            case 1:
                                hero.setState(1);
                                dialogueIds[0] = 189;
                                if (textDone) {
                                    subStep++;
                                    introFrame = 0;
                                }
                                break;
                            case 2:
                                // Phase 4: after the first line the camera pans 20 px per frame
                                // over introFrame 0..30 and back over 41..71, then a line and the
                                // item-3 show.
                                if (HudScreen.isInRange(0, 30, introFrame)) {
                                    HudScreen.viewport.x -= 20;
                                }
                                if (HudScreen.isInRange(41, 71, introFrame)) {
                                    HudScreen.viewport.x += 20;
                                }
                                if (introFrame > 71) {
                                    subStep++;
                                    dialogueIds[0] = 72;
                                    sayAs("C\u00f3 r\u1ea5t nhi\u1ec1u k\u1ebb th\u00f9 \u1edf ph\u00eda tr\u01b0\u1edbc, hay l\u00e0 d\u00f9ng s\u00fang kh\u00f4ng kh\u00ed \u0111\u1ec3 \u0111\u1ed1i ph\u00f3.",
                                            10, 275, HudScreen.doraemonFace);
                                }
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null) {
                                        enemies[i].update();
                                    }
                                }
                                break;
                            case 3:
                                if (textDone) {
                                    subStep++;
                                    introFrame = 0;
                                }
                                break;
                            case 4:
                                if (hero.state != 7) {
                                    hero.itemId = 3;
                                    hero.setState(7);
                                }
                                if (hero.state == 7 && hero.stateFrame > 40) {
                                    hero.setState(1);
                                    subStep++;
                                    hero.direction = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        if (subStep > phaseMax) {
                            intro = false;
                            GameScreen.fullScreenChange = true;
                        }
                        hero.animate();
                        hero.syncScreen();
                        hero.stateFrame++;
                        break;
                    case 5:
                        switch (subStep) {
                            case 1:
                                dialogueIds[0] = 72;
                                // Phase 5: once the line closes the sting starts; nine frames
                                // later subStep passes 2 and the intro ends with the sting
                                // cleared.
                                if (textDone) {
                                    subStep++;
                                    stingActive = true;
                                    frameCount = 0;
                                }
                                break;
                            case 2:
                                if (frameCount > 8) {
                                    subStep++;
                                }
                                frameCount++;
                                break;
                            default:
                                break;
                        }
                        if (subStep > phaseMax) {
                            intro = false;
                            stingActive = false;
                            frameCount = 0;
                            GameScreen.fullScreenChange = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 280:
                switch (introPhase) {
                    case 1:
                        switch (subStep) {
                            case 1:
                                // Screen 280 uses say, so no speaker label is drawn. dialogueIndex
                                // 3 turns the companions and starts the camera step.
                                if (textDone) {
                                    dialogueIndex++;
                                }
                                switch (dialogueIndex) {
                                    case 1:
                                        say("Sao t\u1ef1 nhi\u00ean l\u1ea1i n\u1ed5i gi\u00f3 th\u1ebf nh\u1ec9?", 10, 275);
                                        break;
                                    case 2:
                                        say("Ch\u00fa \u00fd \u0111\u1eb1ng sau!", 10, 275);
                                        break;
                                    case 3:
                                        facingRight = false;
                                        break;
                                    default:
                                        break;
                                }
                                if (dialogueIndex == 3) {
                                    introFrame = 0;
                                    subStep++;
                                }
                                break;
                            case 2:
                                // The view moves right 10 px per frame, then back while chaserX
                                // moves the other way by the same amount.
                                if (HudScreen.isInRange(10, 30, introFrame)) {
                                    HudScreen.viewport.x += 10;
                                }
                                if (HudScreen.isInRange(31, 45, introFrame)) {
                                    chaserX += 10;
                                    HudScreen.viewport.x -= 10;
                                }
                                if (introFrame > 45) {
                                    subStep++;
                                    say("O\u00e1i ! C\u01a1n l\u1ed1c xo\u00e1y \u0111ang ti\u1ebfn l\u1ea1i \u0111\u00e2y!~", 10, 275);
                                }
                                break;
                            case 3:
                                if (textDone) {
                                    dialogueIndex++;
                                }
                                switch (dialogueIndex) {
                                    case 4:
                                        say("L\u00e0 c\u01a1n l\u1ed1c xo\u00e1y m\u00e0 k\u1ebb \u0111\u1ecbch \u0111\u00e3 s\u1eed d\u1ee5ng \"c\u01a1n b\u00e3o d\u00e2y c\u00f3t\" ch\u1ebf t\u1ea1o m\u00e0 th\u00e0nh.",
                                                10, 275);
                                        break;
                                    case 5:
                                        say("L\u00e0m th\u1ebf n\u00e0o? T\u1ed1c \u0111\u1ed9 c\u1ee7a chong ch\u00f3ng tre kh\u00f4ng \u0111\u1ee7 nhanh, n\u1ebfu c\u1ee9 nh\u01b0 th\u1ebf n\u00e0y th\u00ec m\u1ecdi ng\u01b0\u1eddi s\u1ebd b\u1ecb cu\u1ed1n r\u01a1i xu\u1ed1ng v\u1ef1c th\u1eb3m m\u1ea5t.",
                                                10, 275);
                                        break;
                                    case 6:
                                        say("D\u00f9ng \"thu\u1ed1c \u0111\u00f4ng c\u1ee9ng gi\u1ecdng n\u00f3i\", l\u1ee3i d\u1ee5ng s\u1ee9c gi\u00f3 \u0111\u1ec3 bay qua.",
                                                10, 275);
                                        break;
                                    default:
                                        break;
                                }
                                if (dialogueIndex > 6) {
                                    hero = new Player(1, 380, 233);
                                    hero.facingRight = false;
                                    hero.setState(7);
                                    hero.itemId = 6;
                                    introFrame = 0;
                                    subStep++;
                                }
                                break;
                            case 4:
                                // The step waits for the hero to leave state 7, which happens once
                                // stateFrame passes 40.
                                if (hero.state != 7) {
                                    subStep++;
                                    say("\u0110\u1ec3 t\u1edb.", 10, 275);
                                }
                                if (hero.stateFrame > 40) {
                                    hero.setState(1);
                                }
                                hero.animate();
                                hero.step();
                                hero.syncScreen();
                                hero.stateFrame++;
                                break;
                            case 5:
                                if (textDone) {
                                    subStep++;
                                }
                                // Play starts with a hero of the chosen character at (388, 232),
                                // chaserX at 260 and frame 0.
                                if (subStep > 5) {
                                    hero = new Player(character, 388, 232);
                                    intro = false;
                                    GameScreen.fullScreenChange = true;
                                    chaserX = 260;
                                    frame = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (subStep) {
                            case 1:
                                hero.screenX = 200;
                                // chaserX is recomputed each frame so its drawn x is 130 - 10 *
                                // introFrame. Once that is past -40, the next line starts.
                                chaserX = 130 - introFrame * 10 - HudScreen.viewport.x;
                                if (chaserX + HudScreen.viewport.x < -40) {
                                    subStep++;
                                    say("Cu\u1ed1i c\u00f9ng th\u00ec c\u0169ng \u0111\u00e3 tho\u00e1t kh\u1ecfi s\u1ef1 truy k\u00edch c\u1ee7a c\u01a1n l\u1ed1c r\u1ed3i, b\u00e2y gi\u1edd \u0111\u00e3 h\u1ebft gi\u00f3, m\u1ecdi ng\u01b0\u1eddi h\u00e3y d\u00f9ng chong ch\u00f3ng tre \u0111\u1ec3 bay \u0111i.",
                                            10, 275);
                                    // fadeAlpha starts at 0 for the fade in the next step.
                                    HudScreen.fadeAlpha = 0;
                                }
                                break;
                            case 2:
                                // After the line, the fade runs until fadeAlpha reaches 250; then
                                // an intro hero is placed at screen (170, 190).
                                if (textDone) {
                                    if (HudScreen.fadeAlpha >= 250) {
                                        subStep++;
                                        introFrame = 0;
                                        hero = new Player(1, 170, 190);
                                        hero.setState(4);
                                        hero.screenX = 170;
                                        hero.screenY = 190;
                                        hero.animate();
                                        hero.step();
                                        return;
                                    }
                                    HudScreen.beginFade(true);
                                }
                                break;
                            case 3:
                                if (introFrame == 0) {
                                    HudScreen.beginFade(false);
                                }
                                // At introFrame 30 the level is marked won and progress raised and
                                // saved as in checkWave.
                                if (introFrame == 30) {
                                    GameScreen.fullScreenChange = true;
                                    levelDone = true;
                                    if (GameScreen.currentStage < 221
                                            && GameScreen.currentStage < GameScreen.currentScreen - 20 + 1) {
                                        GameScreen.currentStage = GameScreen.currentScreen - 20 + 1;
                                        GameScreen.saveProgress();
                                    }
                                    HudScreen.beginFade(true);
                                    frame = 0;
                                }
                                if (introFrame > 30 && textDone && hero.state != 7) {
                                    hero.itemId = 7;
                                    hero.setState(7);
                                }
                                if (hero.stateFrame == 30 && hero.state == 7) {
                                    say("M\u1ecdi ng\u01b0\u1eddi ng\u1ed3i l\u00ean \"C\u00e2n \u0111\u1ea9u v\u00e2n\" \u0111i.", 10, 275);
                                }
                                if (hero.stateFrame > 30 && hero.state == 7 && textDone) {
                                    if (HudScreen.fadeAlpha >= 255) {
                                        frame = 0;
                                        subStep++;
                                        introFrame = 0;
                                    } else {
                                        HudScreen.beginFade(true);
                                    }
                                }
                                if (hero != null) {
                                    hero.animate();
                                    hero.step();
                                    hero.stateFrame++;
                                }
                                break;
                            case 4:
                                if (introFrame == 1) {
                                    HudScreen.beginFade(false);
                                    groupX = 170;
                                    break;
                                }
                                // groupX rises 4 per frame from 170; past 370 the level is marked
                                // won and saved.
                                groupX += moveStep;
                                if (groupX > 370) {
                                    GameScreen.fullScreenChange = true;
                                    levelDone = true;
                                    if (GameScreen.currentStage < 221
                                            && GameScreen.currentStage < GameScreen.currentScreen - 20 + 1) {
                                        GameScreen.currentStage = GameScreen.currentScreen - 20 + 1;
                                        GameScreen.saveProgress();
                                    }
                                    HudScreen.beginFade(true);
                                    frame = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Screen 280 intros move the viewport, so background follows it here.
                background.x = HudScreen.viewport.x;
                break;
            default:
                break;
        }
        // Both counters advance once per call, after the step logic.
        introFrame++;
        frame++;
    }

    /**
     * Draws the screen-21 intro dialogue over the stage. For phase 1 it also draws the companions
     * and, at step 6, a hint box. It sets hero.spriteId to 75 when it is 0.
     */
    private void drawIntroOverlay(Graphics graphics) {
        if (!intro) {
            return;
        }
        switch (introPhase) {
            case 1:
                Frames.sprites[Frames.indexOf(171)].drawSprite(true, 80 + HudScreen.viewport.x, 194);
                Frames.sprites[Frames.indexOf(104)].drawSprite(true, 60 + HudScreen.viewport.x, 194);
                Frames.sprites[Frames.indexOf(190)].drawSprite(true, 40 + HudScreen.viewport.x, 194);
                Frames.sprites[Frames.indexOf(208)].drawSprite(true, 50 + HudScreen.viewport.x, 194);
                if (hero.spriteId == 0) {
                    hero.spriteId = 75;
                }
                switch (subStep) {
                    case 2:
                    case 4:
                        if (dialogueIndex < dialogueIds.length) {
                            switch (dialogueIndex) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    drawDialogue(dialogueText, 1670146);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        return;
                    case 6:
                        Renderer.graphics.setColor(0);
                        // A black 208x80 box with two centred white lines at anchor 33.
                        Renderer.graphics.fillRect(0, 64, 208, 80);
                        Renderer.graphics.setColor(16777215);
                        graphics.drawString("\u1ea4n 5 d\u00f9ng a.cho\u00e0ng tr.su\u1ed1t", 104, 104, 33);
                        graphics.drawString("\u0111\u1ec3 tr\u00e1nh k\u1ebb th\u00f9 t\u1ea5n c\u00f4ng.", 104, 122, 33);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (subStep) {
                    case 2:
                        if (dialogueIndex < dialogueIds.length) {
                            drawDialogue(dialogueText, 1670146);
                            break;
                        }
                        return;
                    default:
                        break;
                }
                return;
            case 3:
                switch (subStep) {
                    case 1:
                        drawDialogue(dialogueText, 1670146);
                        return;
                    case 2:
                    case 4:
                    case 6:
                        drawDialogue(dialogueText, 1670146);
                        return;
                    case 3:
                    case 5:
                    case 7:
                        drawDialogue(dialogueText, 1670146);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (subStep) {
                    case 1:
                        drawDialogue(dialogueText, 1670146);
                        return;
                    case 2:
                        return;
                    case 3:
                        drawDialogue(dialogueText, 1670146);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (subStep) {
                    case 1:
                        drawDialogue(dialogueText, 1670146);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Per-frame update for screen 20: load, retry, tutorial steps, level end, then melee, hero,
     * bullet, camera and enemies. The intro runs from drawForest; here intro frames only advance
     * frame unless a skip is requested.
     */
    protected final void updateForest() {
        if (intro) {
            GameScreen.skipAllowed = false;
        } else {
            GameScreen.skipAllowed = true;
        }
        if (!GameScreen.stageLoaded) {
            loadScene();
            return;
        }
        if (GameScreen.loadingProgress < 60) {
            return;
        }
        if (!gameOver && !levelDone) {
            if (transition) {
                if (frame == 11) {
                    respawn();
                }
                if (frame == 34) {
                    transition = false;
                }
                frame++;
                return;
            }
            if (intro) {
                if (!GameScreen.skipRequested) {
                    frame++;
                }
                return;
            }
            if (levelDone) {
                frame++;
                return;
            }
            // Tutorial steps are checked from last to first, so one key press moves cutsceneStep
            // at most one step per frame: keys -4, -3, 51 or 54 take 1 to 2, key 51 takes 2 to 3,
            // reaching x 273 takes 3 to 4, and key 5 takes 4 to 5.
            if ((Renderer.keyCode == 53 || Renderer.keyCode == -5) && cutsceneStep == 4) {
                cutsceneStep = 5;
            }
            if (hero.worldX >= 273 && cutsceneStep == 3) {
                cutsceneStep = 4;
            }
            if (Renderer.keyCode == 51 && cutsceneStep == 2) {
                cutsceneStep = 3;
            }
            switch (Renderer.keyCode) {
                case -4:
                case -3:
                case 51:
                case 54:
                    if (cutsceneStep == 1) {
                        cutsceneStep = 2;
                    }
                    break;
                default:
                    break;
            }
            // Reaching 20 px before worldMax wins the level; with bounds 0..1224 that is x 1204.
            if (hero.worldX >= HudScreen.worldMax - 20) {
                levelDone = true;
                if (GameScreen.currentStage < 221 && GameScreen.currentStage < GameScreen.currentScreen - 20 + 1) {
                    GameScreen.currentStage = GameScreen.currentScreen - 20 + 1;
                    GameScreen.saveProgress();
                }
                frame = 0;
                return;
            }
            // Melee and contact run before hero.update, so they see the hero state left by the
            // previous frame.
            checkEnemyHits();
            hero.update();
            hero.syncScreen();
            updateBullet();
            centerCamera();
            background.x = HudScreen.viewport.x;
            background.y = HudScreen.viewport.y - HudScreen.screenShake;
            hero.syncScreen();
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i].update();
                    enemies[i].syncScreen();
                }
            }
            // checkDeath runs once the hero is below y 328 and acts only when health is 0 or less.
            if (hero.worldY > 328) {
                checkDeath();
            }
            frame++;
            return;
        }
        frame++;
    }

    /**
     * Paints screen 20 and runs its intro. A fill at y 250, raised by screenShake, sits under the
     * tile layer; enemies are drawn only outside the intro. The intro runs two lines, two type-4
     * enemies walking in, a warning line, an item show, a final line, then a fade after which play
     * begins.
     */
    protected final void drawForest() {
        Renderer.graphics.setColor(34999);
        Renderer.graphics.fillRect(0, 250 - HudScreen.screenShake, 208, 90);
        background.update();
        background.setFrame(21);
        if (!intro) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null && HudScreen.isInRange(-20, 228, enemies[i].screenX)) {
                    enemies[i].draw();
                }
            }
        }
        hero.draw();
        introScene: {
            // Intro steps are skipped while a skip in state 1 is under way.
            if (intro && (!GameScreen.skipRequested || GameScreen.skipState != 1)) {
                Frames.sprites[Frames.indexOf(171)].drawSprite(true, 80 + HudScreen.viewport.x, 194);
                Frames.sprites[Frames.indexOf(104)].drawSprite(true, 60 + HudScreen.viewport.x, 194);
                Frames.sprites[Frames.indexOf(190)].drawSprite(true, 40 + HudScreen.viewport.x, 194);
                Frames.sprites[Frames.indexOf(208)].drawSprite(true, 50 + HudScreen.viewport.x, 194);
                switch (subStep) {
                    case 0:
                        sayAs("\u0110\u00e2y ch\u00ednh l\u00e0 th\u1eddi \u0111\u1ea1i Babylon c\u1ed5", 10, 275,
                                HudScreen.doraemonFace);
                        subStep++;
                        break;
                    case 1:
                        if (textDone) {
                            sayAs("M\u1ed9t c\u00e1nh r\u1eebng th\u1eadt l\u1edbn.", 10, 275, HudScreen.speakerCalm);
                            subStep++;
                            break introScene;
                        }
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null) {
                                enemies[i].animate();
                                enemies[i].move();
                                enemies[i].syncScreen();
                                enemies[i].draw();
                            }
                        }
                        drawDialogue(dialogueText, 1670146);
                        break;
                    case 2:
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null) {
                                enemies[i].animate();
                                enemies[i].move();
                                enemies[i].syncScreen();
                                enemies[i].draw();
                            }
                        }
                        if (textDone) {
                            enemies = new Enemy[2];
                            enemies[0] = new Enemy(4, 180, 217, 0);
                            enemies[0].facingRight = false;
                            enemies[1] = new Enemy(4, 200, 217, 0);
                            enemies[1].facingRight = false;
                            frame = 0;
                            subStep++;
                            break introScene;
                        }
                        drawDialogue(dialogueText, 1670146);
                        break;
                    case 3:
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null) {
                                enemies[i].animate();
                                enemies[i].move();
                                enemies[i].syncScreen();
                                enemies[i].draw();
                            }
                        }
                        // The two entering enemies step 3 px on alternate pairs of frames and drop
                        // to y 255 once at x 220 or less; after frame 20 they stop and the warning
                        // line is queued.
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i].state != 6) {
                                enemies[i].setState(6);
                            }
                            enemies[i].x -= enemies[i].stateFrame / 2 % 2 == 1 ? 3 : 0;
                            if (enemies[i].x <= 220) {
                                enemies[i].y = 255;
                            }
                        }
                        if (frame > 20) {
                            enemies[0].setState(1);
                            enemies[1].setState(1);
                            sayAs("B\u1ea7y kh\u1ec9 \u0111ang t\u1ea5n c\u00f4ng v\u1ec1 h\u01b0\u1edbng ch\u00fang ta!", 10, 275,
                                    HudScreen.speakerLookout);
                            subStep++;
                        }
                        break;
                    case 4:
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null) {
                                enemies[i].animate();
                                enemies[i].move();
                                enemies[i].syncScreen();
                                enemies[i].draw();
                            }
                        }
                        // Item show with itemId 3; after stateFrame 50 the last line is queued.
                        if (textDone) {
                            hero.setState(7);
                            hero.itemId = 3;
                            subStep++;
                            break introScene;
                        }
                        drawDialogue(dialogueText, 1670146);
                        break;
                    case 5:
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null) {
                                enemies[i].animate();
                                enemies[i].move();
                                enemies[i].syncScreen();
                                enemies[i].draw();
                            }
                        }
                        if (hero.stateFrame > 50) {
                            sayAs("Khi c\u1ea7n thi\u1ebft, th\u00ec s\u1eed d\u1ee5ng s\u00fang kh\u00f4ng kh\u00ed \u0111\u1ec3 \u0111\u1ea3m b\u1ea3o s\u1ef1 an to\u00e0n cho ch\u00fang ta.",
                                    10, 275, HudScreen.doraemonFace);
                            hero.setState(1);
                            subStep++;
                        }
                        break;
                    case 6:
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null) {
                                enemies[i].animate();
                                enemies[i].move();
                                enemies[i].syncScreen();
                                enemies[i].draw();
                            }
                        }
                        if (textDone) {
                            // A fade starts once and resets frame; nine frames later the intro
                            // ends and play begins with six type-4 enemies, the same set respawn
                            // builds.
                            if (!HudScreen.fadeRunning) {
                                HudScreen.beginFade(true);
                                frame = 0;
                            }
                            if (frame >= 9) {
                                intro = false;
                                GameScreen.fullScreenChange = true;
                                enemies[0] = null;
                                enemies[1] = null;
                                hero.setPosition(24, 255);
                                cutsceneStep = 1;
                                enemies = null;
                                enemies = new Enemy[6];
                                enemies[0] = new Enemy(4, 424, 216, 0);
                                enemies[0].setPatrol(424, 426);
                                enemies[1] = new Enemy(4, 520, 255, 0);
                                enemies[1].setPatrol(465, 631);
                                enemies[2] = new Enemy(4, 650, 255, 0);
                                enemies[2].setPatrol(565, 780);
                                enemies[3] = new Enemy(4, 780, 255, 0);
                                enemies[3].setPatrol(665, 880);
                                enemies[4] = new Enemy(4, 900, 255, 0);
                                enemies[4].setPatrol(700, 1000);
                                enemies[5] = new Enemy(4, 1126, 216, 0);
                                enemies[5].setPatrol(1051, 1200);
                                sortedDistance = new int[enemies.length];
                                sortedIndex = new int[enemies.length];
                            }
                            break;
                        }
                        drawDialogue(dialogueText, 1670146);
                        break;
                    default:
                        break;
                }
                hero.animate();
                hero.step();
                hero.syncScreen();
                hero.stateFrame++;
            }
        }
        HudScreen.drawEffects();
        // Control hints shown during the tutorial steps
        if (cutsceneStep == 1) {
            HudScreen.drawSpriteFrame(HudScreen.enemySheet.getImage(44), 64 + HudScreen.viewport.x,
                    215 - HudScreen.screenShake + HudScreen.viewport.y, 43, 43, 3, 3);
            HudScreen.drawSpriteFrame(HudScreen.enemySheet.getImage(44), 64 + HudScreen.viewport.x + 38,
                    215 - HudScreen.screenShake + HudScreen.viewport.y, 43, 43, 4, 3);
            HudScreen.drawSpriteFrame(HudScreen.miscSheet.getImage(42), 64 + HudScreen.viewport.x,
                    215 - HudScreen.screenShake + HudScreen.viewport.y, 11, 15, 8, 3);
        }
        if (cutsceneStep == 2) {
            HudScreen.drawSpriteFrame(HudScreen.enemySheet.getImage(44), 201 + HudScreen.viewport.x,
                    192 - HudScreen.screenShake + HudScreen.viewport.y, 43, 43, 3, 3);
            HudScreen.drawSpriteFrame(HudScreen.enemySheet.getImage(44), 201 + HudScreen.viewport.x + 38,
                    162 - HudScreen.screenShake + HudScreen.viewport.y, 43, 43, 2, 3);
            HudScreen.drawSpriteFrame(HudScreen.miscSheet.getImage(42), 201 + HudScreen.viewport.x,
                    192 - HudScreen.screenShake + HudScreen.viewport.y, 11, 15, 5, 3);
        }
        if (cutsceneStep == 4) {
            HudScreen.drawSpriteFrame(HudScreen.enemySheet.getImage(44), 363 + HudScreen.viewport.x,
                    191 - HudScreen.screenShake + HudScreen.viewport.y, 43, 43, 3, 3);
            HudScreen.drawSpriteFrame(HudScreen.miscSheet.getImage(42), 363 + HudScreen.viewport.x,
                    191 - HudScreen.screenShake + HudScreen.viewport.y, 11, 15, 7, 3);
        }
        HudScreen.drawLives(lives, hero.health);
        if (levelDone) {
            HudScreen.drawVictory(frame);
        }
        if (gameOver) {
            HudScreen.drawGameOver(35, frame);
        }
        if (transition) {
            HudScreen.drawRetry(lives, frame);
        }
        HudScreen.drawHud();
        HudScreen.drawOverlay();
        HudScreen.drawSoftkeys();
    }

    /**
     * Per-frame update for screen 21, dispatching on levelId: 1 is the flyer run, 2 to 4 the duels
     * and the run, 5 the boss, 6 and 7 connecting runs. After that it moves the camera, copies it
     * to the backgrounds and handles death according to levelId and checkpoint.
     */
    protected final void updateStage() {
        if (intro) {
            GameScreen.skipAllowed = false;
        } else {
            GameScreen.skipAllowed = true;
        }
        if (!GameScreen.stageLoaded) {
            loadScene();
            return;
        }
        if (GameScreen.loadingProgress < 60) {
            return;
        }
        if (GameScreen.skipRequested) {
            return;
        }
        if (!gameOver && !levelDone) {
            if (HudScreen.updatesBlocked) {
                return;
            }
            // On frame 1 an open overlay holds the update.
            if (frame == 1 && HudScreen.overlayOpen) {
                return;
            }
            switch (levelId) {
                case 1:
                    {
                        if (intro) {
                            updateIntro();
                            if (intro) {
                                break;
                            }
                        }
                        // Enemy 5 turns to face the hero once the hero is past x 867.
                        if (hero.worldX >= 867 && enemies[5] != null) {
                            if (hero.worldX > enemies[5].x) {
                                enemies[5].facingRight = true;
                            } else {
                                enemies[5].facingRight = false;
                            }
                        }
                        // At x 1250 the duel level starts with its walk-in intro.
                        if (hero.worldX >= 1250) {
                            setLevel(2);
                            initIntroSequence(2);
                        }
                        // Passing x 1083 marks the level-1 checkpoint.
                        if (hero.worldX > 1083) {
                            checkpointReached = true;
                        }
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null) {
                                enemies[i].update();
                                // Only slots 3 to 5 knock the hero back on contact here, and the
                                // enemy returns to state 1.
                                if (HudScreen.isInRange(3, 5, i) && Collision.intersects(hero.hitbox, enemies[i].hitbox)
                                        && hero.state != 12 && hero.state != 6 && hero.state != 19) {
                                    if (hero.worldX > enemies[i].x) {
                                        hero.facingRight = false;
                                    } else {
                                        hero.facingRight = true;
                                    }
                                    hero.setState(12);
                                    enemies[i].setState(1);
                                }
                            }
                        }
                        // hero.update runs after the enemy pass; projectiles then steer toward a
                        // point 10 px above the hero's y.
                        hero.update();
                        updateProjectiles(hero.worldX, hero.worldY - 10, 10);
                        // Type 3 knocks the hero back and ends the scan; type 7 turns a type-4
                        // shooter toward the hero; 7 and 9 then knock the hero back unless in
                        // state 6; other types end the scan without effect. Projectiles outside
                        // screen rows 0..208 are removed.
                        projectileHits: for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null && enemies[i].projectile != null) {
                                if (hero.hitbox.contains(enemies[i].projectile.x, enemies[i].projectile.y)
                                        && hero.state != 19) {
                                    switch (enemies[i].projectile.type) {
                                        case 3:
                                            hero.setState(12);
                                            enemies[i].projectile = null;
                                            break projectileHits;
                                        case 7:
                                            if (enemies[i].type == 4 && enemies[i].x < hero.worldX) {
                                                enemies[i].facingRight = true;
                                            }
                                            break;
                                        case 9:
                                            break;
                                        default:
                                            break projectileHits;
                                    }
                                    if (hero.state != 6) {
                                        hero.setState(12);
                                        enemies[i].projectile = null;
                                    }
                                    break;
                                }
                                if (!HudScreen.isInRange(0, 208, enemies[i].projectile.screenY)) {
                                    enemies[i].projectile = null;
                                }
                            }
                        }
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null) {
                                // An enemy in state 2 aims at the hero's y and attacks when either
                                // side of the hero is inside its range, unless the hero is in
                                // state 6 or 12 or was hit this frame: types 1 and 2 go to state
                                // 3, type 3 to state 15.
                                switch (enemies[i].state) {
                                    case 2:
                                        enemies[i].aimAt(hero.worldY);
                                        if (!HudScreen.isInRange(enemies[i].rangeMin, enemies[i].rangeMax,
                                                hero.worldX + hero.halfWidth)
                                                && !HudScreen.isInRange(enemies[i].rangeMin, enemies[i].rangeMax,
                                                        hero.worldX - hero.halfWidth)
                                                || hero.state == 6 || hero.state == 12 || hero.hitThisFrame) {
                                            break;
                                        }
                                        switch (enemies[i].type) {
                                            case 1:
                                            case 2:
                                                enemies[i].setState(3);
                                                continue;
                                            case 3:
                                                enemies[i].setState(15);
                                                continue;
                                            default:
                                                continue;
                                        }
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    }
                case 2:
                case 3:
                case 4:
                    {
                        if (intro) {
                            updateIntro();
                            if (intro) {
                                break;
                            }
                        }
                        // At x 727 levels 2 and 3 move to the next level; level 4 goes to level 5
                        // at x 2480 and marks its checkpoint at 870.
                        switch (levelId) {
                            case 2:
                            case 3:
                                if (hero.worldX >= 727) {
                                    levelId++;
                                    setLevel(levelId);
                                }
                                break;
                            case 4:
                                if (hero.worldX >= 2480) {
                                    setLevel(5);
                                }
                                if (hero.worldX >= 870) {
                                    checkpointReached = true;
                                }
                                break;
                            default:
                                break;
                        }
                        // The opponent in slot 0 thinks every frame.
                        if (enemies[0] != null) {
                            enemies[0].think();
                            switch (enemies[0].type) {
                                case 3:
                                    switch (enemies[0].state) {
                                        case 2:
                                            // A fleeing type-3 opponent runs 6 px per frame and is
                                            // removed once 300 px past the hero.
                                            if (enemies[0].facingRight) {
                                                hero.direction = 0;
                                                enemies[0].x += 6;
                                            }
                                            if (enemies[0].x > hero.worldX + 300) {
                                                enemies[0] = null;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // On level 4, slots 10 to 13 turn to face the hero when filled.
                        if (levelId == 4) {
                            if (hero.worldX >= 867 && enemies[10] != null) {
                                if (hero.worldX > enemies[10].x) {
                                    enemies[10].facingRight = true;
                                } else {
                                    enemies[10].facingRight = false;
                                }
                            }
                            if (enemies[11] != null) {
                                if (hero.worldX > enemies[11].x) {
                                    enemies[11].facingRight = true;
                                } else {
                                    enemies[11].facingRight = false;
                                }
                            }
                            if (enemies[13] != null) {
                                if (hero.worldX > enemies[13].x) {
                                    enemies[13].facingRight = true;
                                } else {
                                    enemies[13].facingRight = false;
                                }
                            }
                            if (enemies[12] != null) {
                                if (hero.worldX > enemies[12].x) {
                                    enemies[12].facingRight = true;
                                } else {
                                    enemies[12].facingRight = false;
                                }
                            }
                            // Type-4 enemies with attackKind 4 fire within 100 px when not already
                            // attacking or shooting; attackKind 0 enemies knock the hero back on
                            // contact; any enemy below screen y 208 is removed.
                            for (int i = 1; i < enemies.length; i++) {
                                if (enemies[i] != null) {
                                    switch (enemies[i].type) {
                                        case 4:
                                            switch (enemies[i].attackKind) {
                                                case 4:
                                                    if (Math.abs(hero.worldX - enemies[i].x) < 100
                                                            && enemies[i].state != 3
                                                            && enemies[i].projectile == null) {
                                                        enemies[i].setState(3);
                                                    }
                                                    if (enemies[i].x < hero.worldX) {
                                                        enemies[i].facingRight = true;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    enemies[i].update();
                                    switch (enemies[i].attackKind) {
                                        case 0:
                                            if (enemies[i].state != 14 && enemies[i].state != 4
                                                    && Collision.intersects(hero.hitbox, enemies[i].hitbox)
                                                    && hero.state != 12 && hero.state != 6 && hero.state != 19) {
                                                if (hero.worldX > enemies[i].x) {
                                                    hero.facingRight = false;
                                                } else {
                                                    hero.facingRight = true;
                                                }
                                                hero.setState(12);
                                                enemies[i].setState(1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (enemies[i].screenY > 208) {
                                        enemies[i] = null;
                                    }
                                }
                            }
                        }
                        hero.update();
                        updateBullet();
                        // Walk-in to the duel spot at 6 px per frame with sprites 75, 73, 75, 74
                        // cycling; reaching 380 (787 on level 4) puts the hero in state 21.
                        switch (levelId) {
                            case 2:
                            case 3:
                                if (enemies[0] != null && enemies[0].state == 2 && hero.worldX < 380) {
                                    hero.worldX += 6;
                                    switch (attackCount % 4) {
                                        case 0:
                                        case 2:
                                            hero.spriteId = 75;
                                            break;
                                        case 1:
                                            hero.spriteId = 73;
                                            break;
                                        case 3:
                                            hero.spriteId = 74;
                                            break;
                                        default:
                                            break;
                                    }
                                    attackCount++;
                                    if (hero.worldX >= 380) {
                                        hero.worldX = 380;
                                        hero.setState(21);
                                        attackCount = 0;
                                    }
                                }
                                break;
                            case 4:
                                if (levelId == 4 && hero.worldX < 787 && introPhase < 4) {
                                    hero.worldX += 6;
                                    switch (attackCount % 4) {
                                        case 0:
                                        case 2:
                                            hero.spriteId = 75;
                                            break;
                                        case 1:
                                            hero.spriteId = 73;
                                            break;
                                        case 3:
                                            hero.spriteId = 74;
                                            break;
                                        default:
                                            break;
                                    }
                                    attackCount++;
                                    if (hero.worldX >= 787) {
                                        hero.worldX = 787;
                                        hero.setState(21);
                                        attackCount = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // At the fixed spot, key 5 throws (state 10) when the hero waits in state
                        // 21, the opponent is in state 2 and has no projectile out.
                        if (hero.worldX == 380 && (levelId == 2 || levelId == 3) || hero.worldX == 787 && levelId == 4) {
                            switch (Renderer.keyCode) {
                                case -5:
                                case 53:
                                    if (enemies[0] != null && hero.state == 21 && enemies[0].projectile == null
                                            && enemies[0].state == 2) {
                                        hero.setState(10);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            switch (hero.state) {
                                case 1:
                                case 17:
                                case 21:
                                    // Swing the aim angle back and forth between 20 and 40
                                    if (aimUp) {
                                        aimAngle += 2;
                                    } else {
                                        aimAngle -= 2;
                                    }
                                    if (aimAngle >= 40) {
                                        aimAngle = 40;
                                        aimUp = false;
                                    }
                                    if (aimAngle <= 20) {
                                        aimAngle = 20;
                                        aimUp = true;
                                    }
                                    break;
                                // Throw state 10: the line grows over frames 0..5 and shrinks over
                                // 6..11 along aimAngle, 23 px per frame. At frame 6 an aimAngle of
                                // 29 to 31 catches: state 16 and opponent state 5; since the angle
                                // only takes even values, only 30 qualifies. Otherwise at frame 8
                                // the opponent counterattacks.
                                case 10:
                                    hero.aimBase = 175;
                                    if (HudScreen.isInRange(0, 5, hero.stateFrame)) {
                                        hero.aimDx = hero.facingRight
                                                ? (1 + hero.stateFrame) * Angles.scaledCos(aimAngle, 23) + 30
                                                : -(1 + hero.stateFrame) * Angles.scaledCos(aimAngle, 23);
                                        hero.aimDy = (1 + hero.stateFrame) * Angles.scaledSin(aimAngle, 23)
                                                + (aimAngle > 27 ? 14 : 9);
                                    }
                                    if (HudScreen.isInRange(6, 11, hero.stateFrame)) {
                                        if (hero.stateFrame == 6 && HudScreen.isInRange(29, 31, aimAngle)) {
                                            hero.setState(16);
                                            enemies[0].setState(5);
                                        } else if (hero.stateFrame == 8) {
                                            if (levelId == 4) {
                                                enemies[0].setState(10);
                                            } else {
                                                enemies[0].setState(3);
                                            }
                                        }
                                        hero.aimDx = hero.facingRight
                                                ? (12 - hero.stateFrame) * Angles.scaledCos(aimAngle, 23) + 30
                                                : -(12 - hero.stateFrame) * Angles.scaledCos(aimAngle, 23);
                                        hero.aimDy = (12 - hero.stateFrame) * Angles.scaledSin(aimAngle, 23)
                                                + (aimAngle > 27 ? 14 : 9);
                                    }
                                    break;
                                case 16:
                                    switch (enemies[0].type) {
                                        case 1:
                                        case 2:
                                            if (HudScreen.isInRange(11, 21, hero.stateFrame)) {
                                                hero.aimDx = hero.facingRight
                                                        ? (22 - hero.stateFrame) * Angles.scaledCos(aimAngle, 15)
                                                        : -(22 - hero.stateFrame) * Angles.scaledCos(aimAngle, 15);
                                                hero.aimDy = (22 - hero.stateFrame) * Angles.scaledSin(aimAngle, 15) - 5;
                                                enemies[0].x -= Angles.scaledCos(aimAngle, 13);
                                                enemies[0].y += Angles.scaledSin(aimAngle, 13);
                                            }
                                            if (HudScreen.isInRange(0, 10, hero.stateFrame)) {
                                                hero.aimDx = hero.facingRight ? 4 * Angles.scaledCos(aimAngle, 40)
                                                        : -4 * Angles.scaledCos(aimAngle, 40);
                                                hero.aimDy = 4 * Angles.scaledSin(aimAngle, 40) - 5;
                                            }
                                            if (hero.stateFrame != 6 && hero.stateFrame != 8 && hero.stateFrame != 10) {
                                                break;
                                            }
                                            enemies[0].hitFlash = 8;
                                            break;
                                        case 3:
                                            if (HudScreen.isInRange(0, 21, hero.stateFrame)) {
                                                hero.aimDx = hero.facingRight ? 4 * Angles.scaledCos(aimAngle, 40)
                                                        : -4 * Angles.scaledCos(aimAngle, 40);
                                                hero.aimDy = 4 * Angles.scaledSin(aimAngle, 40) - 5;
                                            }
                                            switch (hero.stateFrame) {
                                                case 6:
                                                case 8:
                                                case 10:
                                                case 12:
                                                case 14:
                                                case 16:
                                                case 18:
                                                    enemies[0].hitFlash = 8;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // A caught opponent (state 7) is placed at (350, 199); on level 2 that
                            // also starts intro phase 3.
                            if (enemies[0] != null && enemies[0].state == 7) {
                                if (levelId == 2) {
                                    initIntroSequence(3);
                                }
                                enemies[0].setPosition(350, 199);
                            }
                        }
                        updateProjectiles(hero.worldX, hero.worldY - 10, 10);
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null && enemies[i].projectile != null) {
                                // Type-7 shots hit by box overlap and cause state 12; others hit
                                // when the hero's box holds the shot's point and cause state 17.
                                // Type-4 shots also end on the ground.
                                switch (enemies[i].projectile.type) {
                                    case 7:
                                        if (Collision.intersects(enemies[i].projectile.hitbox, hero.hitbox)) {
                                            hero.setState(12);
                                            enemies[i].projectile = null;
                                        }
                                        break;
                                    default:
                                        if (hero.hitbox.contains(enemies[i].projectile.x, enemies[i].projectile.y)) {
                                            hero.setState(17);
                                            enemies[i].projectile = null;
                                        }
                                        break;
                                }
                                if (enemies[i].projectile != null) {
                                    switch (enemies[i].projectile.type) {
                                        case 4:
                                            if (enemies[i].projectile.hitGround()) {
                                                enemies[i].projectile = null;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        if (enemies[0] != null) {
                            switch (enemies[0].type) {
                                case 1:
                                case 2:
                                    // After a catch the hero may move, and the left bound follows
                                    // 104 px behind the hero once it reaches mid-screen.
                                    if (enemies[0].state == 7) {
                                        hero.canMove = true;
                                        hero.direction = 0;
                                        if (hero.screenX >= 104) {
                                            HudScreen.setWorldBounds(hero.worldX - 104, HudScreen.worldMax);
                                        }
                                    }
                                    break;
                                case 3:
                                    // A type-3 opponent 290 px ahead has escaped: a line is
                                    // queued, intro phase 4 starts and the hero is freed.
                                    if (enemies[0].x > hero.worldX + 290) {
                                        sayAs("H\u1eafn \u0111\u00e3 c\u1edfi \u0111\u01b0\u1ee3c S\u1ee3i d\u00e2y c\u00f3 ph\u00e9p v\u00e0 b\u1ecf ch\u1ea1y r\u1ed3i, ch\u00fang ta mau \u0111u\u1ed5i theo!",
                                                10, 275, HudScreen.speakerBold);
                                        initIntroSequence(4);
                                        hero.canMove = true;
                                        enemies[0] = null;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // With slot 0 empty the hero is always free to move.
                        if (enemies[0] == null) {
                            hero.canMove = true;
                        }
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i] != null) {
                                enemies[i].syncScreen();
                            }
                        }
                        break;
                    }
                case 5:
                    {
                        if (!HudScreen.updatesBlocked) {
                            if (intro) {
                                updateIntro();
                                break;
                            }
                            // With no hp left the boss stops moving.
                            if (enemies[0] != null) {
                                if (enemies[0].hp > 0) {
                                    enemies[0].think();
                                } else {
                                    enemies[0].speed = 0;
                                }
                            }
                            hero.update();
                            // After 30 frames in a state, with no sting and no shot out, the boss
                            // picks an attack by height: its y more than 30 over the hero's gives
                            // state 9, more than 30 under gives state 10, otherwise state 3.
                            if (enemies[0].stateFrame > 30 && !stingActive && enemies[0].projectile == null) {
                                if (enemies[0].y > hero.worldY + 30) {
                                    enemies[0].setState(9);
                                } else if (enemies[0].y < hero.worldY - 30) {
                                    enemies[0].setState(10);
                                } else {
                                    enemies[0].setState(3);
                                }
                            }
                            updateProjectiles(hero.worldX, hero.worldY - 10, 10);
                            if (enemies[0] != null && enemies[0].projectile != null
                                    && Collision.intersects(hero.hitbox, enemies[0].projectile.hitbox)) {
                                hero.setState(12);
                                enemies[0].projectile = null;
                            }
                            if (enemies[0] != null && enemies[0].projectile != null) {
                                enemies[0].projectile.updateScreen();
                                // Shots leaving screen x 0..208 or world y 0..258 are removed.
                                if (!HudScreen.isInRange(0, 208, enemies[0].projectile.screenX)
                                        || !HudScreen.isInRange(0, 258, enemies[0].projectile.y)) {
                                    enemies[0].projectile = null;
                                }
                            }
                            if (enemies[0].projectile != null) {
                                switch (enemies[0].projectile.type) {
                                    case 4:
                                        if (enemies[0].projectile.hitGround()) {
                                            HudScreen.spawnExplosion(true, enemies[0].projectile.x,
                                                    enemies[0].projectile.y + 10);
                                            enemies[0].projectile = null;
                                        }
                                        break;
                                    case 5:
                                        if (enemies[0].projectile.finished()) {
                                            enemies[0].projectile = null;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Three direct hits queue a line and start intro phase 5.
                            if (hitCount >= 3) {
                                hitCount = 0;
                                say("S\u00fang kh\u00f4ng kh\u00ed kh\u00f3 m\u00e0 l\u00e0m b\u1ecdn n\u00e0y b\u1ecb th\u01b0\u01a1ng \u0111\u01b0\u1ee3c, c\u00f3 c\u00e1ch kh\u00e1c kh\u00f4ng?",
                                        10, 275);
                                initIntroSequence(5);
                            }
                            // Bullet hits are judged by position: x 142 or more with the hero at y
                            // 100..110 counts a combo and bursts at x 172; x 152 or more with the
                            // hero at y 160..170 counts a direct hit.
                            if (hero.bullet != null && !stingActive) {
                                if (hero.bullet.x >= 142 && HudScreen.isInRange(100, 110, hero.worldY)) {
                                    comboCount++;
                                    throwing = true;
                                    HudScreen.spawnExplosion(true, 172, hero.bullet.y + 10);
                                    frameCount = 0;
                                    hero.bullet = null;
                                }
                                if (hero.bullet != null && hero.bullet.x >= 152
                                        && HudScreen.isInRange(160, 170, hero.worldY)) {
                                    hitCount++;
                                    enemies[0].setState(11);
                                    HudScreen.spawnExplosion(true, enemies[0].screenX, hero.bullet.y + 10);
                                    hero.bullet = null;
                                }
                            }
                            if (enemies[0] != null) {
                                // Every third combo takes one hp and starts the sting, unless that
                                // was the last hp.
                                if (comboCount >= 3) {
                                    enemies[0].hp--;
                                    stingActive = true;
                                    comboCount = 0;
                                    if (enemies[0].hp <= 0) {
                                        stingActive = false;
                                        frameCount = 0;
                                        hero.direction = 0;
                                    }
                                }
                                // Defeat: over frames 0..5 shakeY grows 8 px per frame, a burst
                                // comes at frame 5, 6..12 take it back, then from frame 14 the
                                // boss and image drop 15 px per frame until the boss passes y 238,
                                // when the level is won and updates blocked.
                                if (enemies[0].hp <= 0) {
                                    enemies[0].spriteId = 147;
                                    if (HudScreen.isInRange(0, 5, frameCount)) {
                                        shakeY += 8;
                                    }
                                    if (frameCount == 5) {
                                        HudScreen.spawnExplosion(true, enemies[0].x, enemies[0].y - 40);
                                    }
                                    if (HudScreen.isInRange(6, 12, frameCount)) {
                                        shakeY -= 8;
                                    }
                                    if (frameCount > 13) {
                                        shakeY += 15;
                                        enemies[0].y += 15;
                                    }
                                    if (enemies[0].y > 238) {
                                        levelDone = true;
                                        if (GameScreen.currentStage < 221
                                                && GameScreen.currentStage < GameScreen.currentScreen - 20 + 1) {
                                            GameScreen.currentStage = GameScreen.currentScreen - 20 + 1;
                                            GameScreen.saveProgress();
                                        }
                                        HudScreen.updatesBlocked = true;
                                        frame = 0;
                                    }
                                    frameCount++;
                                }
                            }
                            // Sting: shakeX grows 4 px per frame over frames 0..15, the boss
                            // jitters 4 px over 16..25, shakeX shrinks over 25..40, and it ends
                            // after frame 40.
                            if (stingActive) {
                                if (HudScreen.isInRange(0, 15, frameCount)) {
                                    shakeX += 4;
                                }
                                if (HudScreen.isInRange(16, 25, frameCount)) {
                                    enemies[0].spriteId = 147;
                                    enemies[0].x += frameCount % 2 == 0 ? -4 : 4;
                                }
                                if (HudScreen.isInRange(25, 40, frameCount)) {
                                    shakeX -= 4;
                                }
                                if (frameCount > 40) {
                                    stingActive = false;
                                }
                            }
                            // swingDir alternates -1 and 1 each frame while throwing, then returns
                            // to 0 after frame 8.
                            if (throwing) {
                                swingDir = frameCount % 2 == 0 ? -1 : 1;
                                if (frameCount > 8) {
                                    throwing = false;
                                    swingDir = 0;
                                }
                            }
                            if (stingActive || throwing) {
                                frameCount++;
                            }
                            attackCount++;
                            if (enemies[0] != null) {
                                enemies[0].syncScreen();
                            }
                            System.out.println(new StringBuffer("Y: ").append(hero.worldY).append(" rolex:").append(hero.screenX)
                                    .append("  roleY").append(hero.screenY).append(" mapy:")
                                    .append(background.y).append(" rectx:").append(HudScreen.viewport.x)
                                    .append(" recty:").append(HudScreen.viewport.y).toString());
                        }
                        break;
                    }
                case 6:
                    // Level 6 returns to the duel at x 290.
                    if (hero.worldX >= 290) {
                        setLevel(2);
                        hero.state = 2;
                        intro = false;
                        hero.direction = 3;
                        GameScreen.fullScreenChange = true;
                    }
                    hero.update();
                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] != null) {
                            this.enemies[i].update();
                            this.enemies[i].syncScreen();
                        }
                    }
                    break;
                case 7:
                    hero.update();
                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] != null) {
                            this.enemies[i].update();
                            this.enemies[i].syncScreen();
                        }
                    }
                    // Level 7 enters level 5 at x 1680.
                    if (hero.worldX >= 1680) {
                        setLevel(5);
                    }
                    break;
                default:
                    break;
            }
            // Outside intros the camera centres the hero; during a duel the view shifts 40 px
            // more, so the hero shows at screen x 63 instead of 103.
            if (!intro) {
                centerCamera();
                switch (levelId) {
                    case 2:
                    case 3:
                    case 4:
                        if (this.enemies[0] != null && this.enemies[0].state != 7) {
                            HudScreen.viewport.x -= 40;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                switch (levelId) {
                    case 2:
                        if (this.enemies[0] != null && this.enemies[0].state != 7) {
                            HudScreen.viewport.x -= 40;
                            break;
                        }
                        centerCamera();
                        break;
                    default:
                        break;
                }
            }
            // Background and overlay copy the final viewport, with y raised by screenShake.
            background.x = HudScreen.viewport.x;
            background.y = HudScreen.viewport.y - HudScreen.screenShake;
            if (overlayLayer != null) {
                overlayLayer.x = background.x;
                overlayLayer.y = background.y;
            }
            // Death lowers lives once and clears every shot. Level 1 restarts at 1083 or 100 by
            // checkpoint; duels go through level 6; level 4 past its checkpoint and level 5
            // restart in level 4 at (875, 232); with no lives left the game is over.
            if (!hero.dead && hero.health <= 0) {
                hero.dead = true;
            }
            if (hero.dead) {
                lives--;
                if (lives >= 0) {
                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] != null && this.enemies[i].projectile != null) {
                            this.enemies[i].projectile = null;
                        }
                    }
                    switch (levelId) {
                        case 1:
                            if (checkpointReached) {
                                hero.respawn(1083, 223, character);
                                break;
                            }
                            hero.respawn(100, 256, character);
                            for (int i = 0; i < this.enemies.length; i++) {
                                if (this.enemies[i] != null && this.enemies[i].projectile != null) {
                                    this.enemies[i].projectile = null;
                                }
                            }
                            break;
                        case 2:
                        case 3:
                            setLevel(6);
                            break;
                        case 4:
                            if (checkpointReached) {
                                setLevel(4);
                                this.enemies[0] = null;
                                hero.respawn(875, 232, character);
                                hero.direction = 2;
                                HudScreen.setWorldBounds(800, 2496);
                                break;
                            }
                            setLevel(6);
                            break;
                        case 5:
                            setLevel(4);
                            HudScreen.setWorldBounds(800, 2496);
                            this.enemies[0] = null;
                            hero.respawn(875, 232, character);
                            hero.direction = 2;
                            break;
                        default:
                            break;
                    }
                } else {
                    gameOver = true;
                    frame = 0;
                }
            }
            hero.syncScreen();
            for (int i = 0; i < this.enemies.length; i++) {
                if (this.enemies[i] != null) {
                    this.enemies[i].syncScreen();
                }
            }
            frame++;
            // frame wraps from 1001 back to 0.
            if (frame > 1000) {
                frame = 0;
            }
            return;
        }
        frame++;
    }

    /**
     * Side-scroller camera that leaves room ahead of the hero. At either world edge with the hero
     * on that side of the middle it does nothing. The result is clamped to the world bounds.
     */
    private void followHero() {
        updateCameraY();
        if (HudScreen.viewport.x == -HudScreen.worldMin && hero.screenX <= 103) {
            return;
        }
        if (HudScreen.viewport.x == 208 - HudScreen.worldMax && hero.screenX >= 103) {
            return;
        }
        // Facing right the hero is kept at or left of screen x 69: already there, the view snaps
        // so it sits at 69; further right, the view eases 12 px per frame in states 2, 3 and 14
        // and 6 px otherwise, snapping once it overshoots. Facing left the same holds for x 138.
        if (hero.facingRight) {
            if (hero.screenX > 69) {
                switch (hero.state) {
                    case 2:
                    case 3:
                    case 14:
                        HudScreen.viewport.x -= 12;
                        break;
                    default:
                        HudScreen.viewport.x -= 6;
                        break;
                }
                hero.syncScreen();
                if (hero.screenX <= 69) {
                    HudScreen.viewport.x += -hero.screenX + 69;
                }
            } else {
                HudScreen.viewport.x += -hero.screenX + 69;
            }
        } else if (hero.screenX < 138) {
            switch (hero.state) {
                case 2:
                case 3:
                case 14:
                    HudScreen.viewport.x += 12;
                    break;
                default:
                    HudScreen.viewport.x += 6;
                    break;
            }
            hero.syncScreen();
            if (hero.screenX >= 138) {
                HudScreen.viewport.x += -hero.screenX + 138;
            }
        } else {
            HudScreen.viewport.x += -hero.screenX + 138;
        }
        // With worldMax 3190, the right clamp stops viewport.x at -2982.
        if (-HudScreen.viewport.x < HudScreen.worldMin) {
            HudScreen.viewport.x = -HudScreen.worldMin;
        }
        if (-HudScreen.viewport.x + 208 > HudScreen.worldMax) {
            HudScreen.viewport.x = 208 - HudScreen.worldMax;
        }
    }

    /**
     * Sets viewport.y so the hero's y maps to screen y 104, held to -62..0. Example: hero at y 255
     * gives -151, clamped to -62; at y 130 it gives -26.
     */
    private void updateCameraY() {
        if (hero != null) {
            HudScreen.viewport.y = 104 - hero.worldY;
        }
        HudScreen.viewport.y = HudScreen.clampValue(-62, 0, HudScreen.viewport.y);
    }

    /**
     * Puts the hero at screen x 103 unless a world edge is reached; level 5 keeps its fixed view.
     * Example: bounds 0..1224 and hero at 600 give viewport.x -497; at 50 the result 53 is clamped
     * to 0.
     */
    private void centerCamera() {
        if (levelId == 5) {
            return;
        }
        updateCameraY();
        if (HudScreen.viewport.x == -HudScreen.worldMin && hero.screenX <= 103) {
            return;
        }
        if (HudScreen.viewport.x == 208 - HudScreen.worldMax && hero.screenX >= 103) {
            return;
        }
        HudScreen.viewport.x += -hero.screenX + 103;
        if (-HudScreen.viewport.x < HudScreen.worldMin) {
            HudScreen.viewport.x = -HudScreen.worldMin;
        }
        if (-HudScreen.viewport.x + 208 > HudScreen.worldMax) {
            HudScreen.viewport.x = 208 - HudScreen.worldMax;
        }
    }

    /**
     * Paints screen 21 per levelId. Level 1 shows the checkpoint and flyers with light cones;
     * duels show the aim arc, aim line and thrown line; level 5 shows the boss and two images
     * moved by swingDir and the shake offsets; levels 6 and 7 show the run. Effects, HUD and end
     * screens follow.
     */
    protected final void drawStage(Graphics graphics) {
        Renderer.graphics.setColor(34999);
        if (hero != null) {
            // The hero is synced first so all drawing uses this frame's view.
            hero.syncScreen();
        }
        Renderer.graphics.fillRect(0, 250 - HudScreen.screenShake, 208, 90);
        background.update();
        if (overlayLayer != null) {
            overlayLayer.update();
            overlayLayer.setFrame(frame / 2 % 2 == 0 ? 21 : 22);
        }
        background.setFrame(21);
        switch (levelId) {
            case 1:
                {
                    if (this.checkpointReached) {
                        // Checkpoint marker at x 1083: image 6 once checkpointReached, else 5. Anchor
                        // 36 is LEFT|BOTTOM.
                        graphics.drawImage(HudScreen.miscSheet.getImage(6), 1083 + HudScreen.viewport.x,
                                223 - HudScreen.screenShake + HudScreen.viewport.y, 36);
                    } else {
                        graphics.drawImage(HudScreen.miscSheet.getImage(5), 1083 + HudScreen.viewport.x,
                                223 - HudScreen.screenShake + HudScreen.viewport.y, 36);
                    }
                    // During the intro only the first three slots are drawn.
                    for (int i = 0; i < (intro ? 3 : enemies.length); i++) {
                        if (enemies[i] != null) {
                            enemies[i].draw();
                            if (levelId == 1 && i <= 2) {
                                // Searchlight cone below the flying enemies
                                Graphics g = Renderer.graphics;
                                // Each cone starts 3 px to the facing side of the flyer, 45 px
                                // above its screen y plus bob, and runs 200 px down to a 60-px
                                // base that spans 20 to 80 px toward the facing side.
                                int beamX = enemies[i].screenX + (enemies[i].facingRight ? 3 : -3);
                                int beamY = enemies[i].screenY - 45 + enemies[i].bobOffset - HudScreen.screenShake;
                                g.setColor(16446981);
                                if (!enemies[i].facingRight) {
                                    g.drawLine(beamX, beamY, beamX - 80, beamY + 200);
                                    g.drawLine(beamX - 80, beamY + 200, beamX - 80 + 60, beamY + 200);
                                    g.drawLine(beamX, beamY, beamX - 80 + 60, beamY + 200);
                                } else {
                                    g.drawLine(beamX, beamY, beamX + 80, beamY + 200);
                                    g.drawLine(beamX + 80, beamY + 200, beamX + 80 - 60, beamY + 200);
                                    g.drawLine(beamX, beamY, beamX + 80 - 60, beamY + 200);
                                }
                            }
                        }
                    }
                    hero.draw();
                    if (intro) {
                        drawIntroOverlay(Renderer.graphics);
                    }
                    break;
                }
            case 2:
            case 3:
            case 4:
                {
                    // The aim widgets show only at the duel spot, facing the opponent (direction
                    // 3), with the opponent not yet caught and the hero alive; held keys -4, -3,
                    // -2 and -1 change power and angle.
                    if ((hero.worldX == 380 && (levelId == 2 || levelId == 3) || hero.worldX == 787 && levelId == 4)
                            && enemies[0] != null && !intro && hero.direction == 3 && enemies[0].state != 7
                            && hero.health > 0) {
                        HudScreen.drawArc(Renderer.graphics, 21, 122, 280, 300, 17, 20, 232202);
                        switch (Renderer.heldKey) {
                            case -4:
                                power++;
                                break;
                            case -3:
                                power--;
                                break;
                            case -2:
                                angle++;
                                break;
                            case -1:
                                angle--;
                                break;
                            default:
                                break;
                        }
                        HudScreen.drawAimLine(hero.screenX + 10, hero.screenY - 15, aimAngle, 130, 16777215);
                        HudScreen.drawArc(graphics, 124, 64, 6, 6, 0, 360,
                                hero.stateFrame % 2 == 0 ? 0 : 16777215);
                    }
                    // Duel levels show the checkpoint marker at x 877.
                    graphics.drawImage(HudScreen.miscSheet.getImage(checkpointReached ? 6 : 5), 877 + HudScreen.viewport.x,
                            233 - HudScreen.screenShake + HudScreen.viewport.y, 36);
                    // Enemies with screenX in -100..308 are drawn.
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null && HudScreen.isInRange(-100, 308, enemies[i].screenX)) {
                            enemies[i].draw();
                        }
                    }
                    hero.draw();
                    // The thrown line runs from (screenX + 10, screenY - 15) to the point aimDx
                    // across and aimDy up, drawn three px thick in two colours.
                    if ((hero.state == 10 || hero.state == 16) && hero.stateFrame != 0) {
                        int startX = hero.screenX + 10;
                        int startY = hero.screenY - 15;
                        int endX = hero.screenX + hero.aimDx - 5;
                        int endY = hero.screenY - hero.aimDy - 13;
                        graphics.setColor(16762368);
                        graphics.drawLine(startX, startY, endX, endY);
                        graphics.setColor(7556617);
                        graphics.drawLine(startX, startY + 1, endX, endY + 1);
                        graphics.drawLine(startX, startY - 1, endX, endY - 1);
                    }
                    if (intro) {
                        drawIntroOverlay(graphics);
                    }
                    break;
                }
            case 5:
                {
                    if (this.enemies[0] != null) {
                        enemies[0].draw();
                    }
                    System.out.println("123");
                    hero.draw();
                    if (!HudScreen.updatesBlocked) {
                        // While stung, the upper image flips between tile images 35 and 37 every
                        // frame.
                        if (stingActive) {
                            graphics.drawImage(HudScreen.tileSheet.getImage(frameCount % 2 == 0 ? 35 : 37),
                                    202 + swingDir - 60 + 32, 61 - HudScreen.screenShake + HudScreen.viewport.y, 20);
                        } else {
                            graphics.drawImage(HudScreen.tileSheet.getImage(35), 202 + swingDir - 60 + 32,
                                    61 - HudScreen.screenShake + shakeY + HudScreen.viewport.y, 20);
                        }
                        // The lower image switches transform by attackCount parity each frame.
                        Renderer.drawImageTransformed(HudScreen.tileSheet.getImage(36), 199 + swingDir - 60 + 32,
                                68 - HudScreen.screenShake + shakeX + HudScreen.viewport.y, 20,
                                attackCount % 2 == 0 ? 2 : 0);
                        if (intro) {
                            drawIntroOverlay(graphics);
                        }
                    }
                    break;
                }
            case 6:
            case 7:
                // Level 6 shows the reached-checkpoint marker at x 145.
                if (levelId == 6) {
                    graphics.drawImage(HudScreen.miscSheet.getImage(6), 145 + HudScreen.viewport.x,
                            223 - HudScreen.screenShake + HudScreen.viewport.y, 36);
                }
                for (int i = 0; i < this.enemies.length; i++) {
                    if (this.enemies[i] != null && HudScreen.isInRange(-20, 228, this.enemies[i].screenX)) {
                        this.enemies[i].draw();
                    }
                }
                hero.draw();
                break;
            default:
                break;
        }
        // Effects, HUD and end screens are drawn over every level.
        HudScreen.drawEffects();
        HudScreen.drawHud();
        HudScreen.drawLives(lives, hero.health);
        HudScreen.drawOverlay();
        if (levelDone) {
            HudScreen.drawVictory(frame);
        }
        if (gameOver) {
            HudScreen.drawGameOver(35, frame);
        }
        graphics.setColor(0);
    }
}
