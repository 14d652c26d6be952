/*
 * Runs three stages chosen by GameScreen.currentScreen. 0x16 (22) is a shooter where the player
 * moves freely and fights flocks, a bomber, single enemies and a boss. 0x17 (23) and 0x104 (260)
 * are four-column scrolling runs with a falling hazard and gates that launch dashes, and 260 ends
 * in a soldier fight. Each update method first calls loadStage until GameScreen.stageLoaded is
 * set, then waits for loadingProgress 60 and no pending skip, then runs the intro, the retry
 * sequence or the stage's gameplay. render draws the same fields and also drives the scripted
 * intros, advancing introStep and clearing inIntro when they end. checkRoundEnd turns an empty
 * health bar into a retry (waveActive, with resetRound at frame 11) or a game over, and the shared
 * frame counter times all these phases.
 */
package app.hud;

import javax.microedition.lcdui.Graphics;

import unnamed.Angles;
import unnamed.ImageBank;
import unnamed.Renderer;
import unnamed.SpriteRenderer;

/**
 * Gameplay scene for stages 22, 23 and 260.
 *
 * Most methods branch on GameScreen.currentScreen to run the
 * stage-specific part of loading, updating, intro playback and drawing.
 */
public final class PlayScene {
    /**
     * 52 px columns times 4 = 208, the screen width used everywhere. The centering term (208 -
     * (columnWidth << 2)) / 2 therefore evaluates to 0 for stage 23.
     */
    private int columnWidth;
    /**
     * Counts lane passes. updateBattle adds one each time an active lane scrolls below y 208, and
     * loadStage and resetRound (stages 23 and 260) set it back to 0.
     */
    private int lapCount;
    /**
     * Spare lives. checkRoundEnd takes one each time health reaches 0. Starting from 2 the player
     * gets three rounds: the third loss drives the value to -1 and sets gameOver.
     */
    private int lives;
    /**
     * Picked with Renderer.random(1, 4) whenever the falling hazard respawns. In stage 23,
     * drawEffects uses it to choose sprite set 17 + bombType - 1 and its animation, handling the
     * values 1 to 4.
     */
    private int bombType;
    /**
     * Enemy shots of stage 22, one per enemies slot and parallel to it. A y of 238 or more means
     * the slot is parked, so it is not moved, drawn or tested.
     */
    private Collision[] leftShots;
    /**
     * Partner of leftShots at the same index, with the same 238 parking rule. An enemy in its
     * attack state fires again only when both of its shots are parked.
     */
    private Collision[] rightShots;
    /**
     * Player shots. A y of -30 or less marks a free slot that the fire code may reuse. Stage 22
     * builds eight 13x20 boxes and stage 260 builds five 14x25 boxes.
     */
    private Collision[] playerShots;
    /**
     * Set for a shot that struck something during the current tick. Stage 22 parks the shot as
     * soon as it is set, and each newly fired shot clears it.
     */
    private boolean[] bulletContactMask;
    /**
     * Stage 22 copy of each shot's y, taken before the shot moves, so the hit test can replay
     * every pixel between the old and the new position.
     */
    private int[] savedShotY;
    /**
     * One of two copies of the scrolling background. bottomLane is kept directly above topLane.
     * Their y values are either leapfrogged (stage 22) or derived from the viewport every tick
     * (stages 23 and 260).
     */
    private Background topLane;
    private Background bottomLane;
    /**
     * Extra background that drawCarrier moves onto a lane's position each time it is drawn. Only
     * stages 23 and 260 create it.
     */
    private Background carrier;
    /**
     * Stage 260 boxes that follow the lanes each tick. render draws a lane's carrier only while
     * that lane's box overlaps HudScreen.playArea.
     */
    private Collision topLaneBox;
    private Collision bottomLaneBox;
    /**
     * Which lanes scroll in the stage 22 leapfrog of updateBattle. render also skips the top lane
     * and its carrier while topActive is false.
     */
    private boolean topActive;
    private boolean bottomActive;
    /**
     * Shared tick counter. Phase changes (retry, clear, game over, intro steps) set it to 0 and
     * then time their steps against it. During play it wraps to 0 once it passes 1000.
     */
    private int frame;
    private Player player;
    /**
     * Player y measured from the top of the lane being tested. It is used as the pixel row for
     * tileAt and is only accepted when strictly between 0 and the lane height.
     */
    private int laneOffset;
    /**
     * Lane column of the player, clamped to 1..4 after input. Stage 260 turns it into x = column *
     * 40 + 20 (60, 100, 140, 180), while stage 23 uses columnWidth instead.
     */
    private int column;
    private int character;
    /**
     * Current enemy slots, where null means empty. Stage 22 has one slot that is refilled at
     * random, and stage 260 has the five soldiers from spawnSoldiers.
     */
    private Lance[] enemies;
    private Lance[] enemyPool;
    /**
     * Ticks since each stage 22 enemy appeared. Once the count passes 100, the enemy stops
     * attacking and leaves sideways.
     */
    private int[] enemyTimers;
    /**
     * Pixels per tick that the viewport (or the stage 22 lanes) advance: 4 in stages 22 and 23, 5
     * in stage 260.
     */
    private int scrollSpeed;
    /**
     * Stage 22 pickups dropped by destroyed kind-13 enemies, in three slots. dropState is 0 for
     * free, 1 for falling and collectible, 2 for collected.
     */
    private int[] dropX;
    private int[] dropY;
    private int[] dropState;
    /**
     * 1 while a drop is rising after touching the floor line at y 194, 0 while it falls.
     */
    private int[] dropBouncing;
    private Collision[] dropBoxes;
    /**
     * Current rise speed of a bouncing drop. It counts down from 10 to 1, so one bounce lifts the
     * drop 10 + 9 + ... + 1 = 55 px before it falls again.
     */
    private int[] dropBounce;
    /**
     * Value passed as the last argument when drawing a drop. render steps it through 0, 5, 3, 6 on
     * every frame.
     */
    private int[] dropFrame;
    /**
     * Positions of the bomber's four shots in stage 22. Inactive shots are not moved, drawn or
     * tested against the player.
     */
    private int[] spreadShotX;
    private int[] spreadShotY;
    private boolean[] spreadShotActive;
    /**
     * Per-shot directions for the fan pattern: 45 + 30 * i gives 45, 75, 105 and 135.
     */
    private int[] spreadAngles;
    /**
     * Stage 22 bomber. It descends from y 0 until it passes 60, then fires its four shots each
     * time the previous burst has fully left the play area.
     */
    private boolean bomberActive;
    private int bomberX;
    private int bomberY;
    /**
     * Ticks the bomber slot has been empty while no bomber shots are live. A new bomber may appear
     * once the count exceeds spawnDelay.
     */
    private int bomberIdleTimer;
    /**
     * Recounted on every stage 22 tick as the shots of the current pattern still inside playArea.
     * The bomber only fires or respawns while it is 0.
     */
    private int liveShotCount;
    private int shotSpeed;
    /**
     * 1 sends the four shots along spreadAngles. 2 sends them one behind another along aimAngle
     * toward the player. Each new bomber picks one of the two at random.
     */
    private int shotPattern;
    private int aimAngle;
    private Collision bomberBox;
    /**
     * A firing bomber waits until fireTimer exceeds fireDelay, so with 20 there are 21 counted
     * ticks between bursts.
     */
    private int fireDelay;
    private int fireTimer;
    /**
     * Idle ticks required before a new flock or bomber. It is recomputed from
     * HudScreen.elapsedSeconds on every stage 22 tick, and resetRound puts it back to 40.
     */
    private int spawnDelay;
    /**
     * Five-member flock of stage 22. Index 0 leads, and the other members are placed behind it on
     * every tick.
     */
    private int[] flockX;
    private int[] flockY;
    /**
     * Positions of members that broke formation to dive at the player. A diving member is drawn
     * and checked against the player here, separately from its formation point.
     */
    private int[] diveX;
    private int[] diveY;
    private Collision[] flockBoxes;
    /**
     * True for a member alive in formation. It is cleared when the member is shot, touches the
     * player or leaves playArea.
     */
    private boolean[] flockAlive;
    private boolean[] flockDiving;
    private int flockAngle;
    private int flockIdleTimer;
    /**
     * Members still in play this tick. A new flock may spawn only when this drops to 0.
     */
    private int flockCount;
    /**
     * Direction of each diving member, fixed when its dive starts.
     */
    private int[] diveAngles;
    /**
     * While set, the update methods skip gameplay and render plays the stage's scripted intro or
     * ending. render clears it at the final step.
     */
    private boolean inIntro;
    private boolean playerVisible;
    /**
     * Which scripted sequence runs: 1 at stage start, and 2 for the stage 23 ending.
     */
    private int introStage;
    /**
     * Current step within the intro. render advances it as messages are closed or frame counts
     * pass.
     */
    private int introStep;
    /**
     * Sprite ids for the stage 22 intro line-up. Index 0 is the figure drawn at the centre, and
     * indices 1 to 5 stand in a row.
     */
    private int[] introSprites;
    /**
     * Stage 23 object created for the ending. The player rises toward its hitY, and reaching it
     * puts the player back into flight.
     */
    private Lance launchPad;
    /**
     * 0 normally, and -4 on a stage 22 tick where the player moves up. Because it is subtracted,
     * shots then rise 12 px instead of 8, and the per-pixel hit sweep widens to 12 steps to match.
     */
    private int climbBoost;
    /**
     * Stage 22 boss (kind 17), and during the intro a demonstration enemy. While it exists and is
     * descending (state 12), flock, bomber and enemy spawning pause.
     */
    private Lance blockTank;
    /**
     * Boss orbit angle in degrees, bounced between 0 and 180 by 3 per tick. It is 90 after a
     * reset.
     */
    private int bossAngle;
    private Collision[] bossLeftShots;
    private Collision[] bossRightShots;
    private boolean bossAngleRising;
    /**
     * Starts at 120 in stage 23 and grows by 15 on each tick the player touches a tile 6 in the
     * bottom lane.
     */
    private int penalty;
    /**
     * Switches a stage into its final phase: in stage 22 after 120 elapsed seconds (boss), in
     * stage 23 near the top of the level (ending), and in stage 260 when the lanes pass y 320
     * (soldier fight).
     */
    private boolean battleStarted;
    /**
     * Set when the stage is won. The update methods then only count frames, which render uses for
     * the victory screen.
     */
    private boolean levelClear;
    /**
     * The y where the boss ended its descent, at least 80. The orbit's vertical radius is this
     * value minus 30.
     */
    private int bossOrbitY;
    /**
     * Single enemy hazard box shared by stages 23 and 260, used as a falling bomb or a soldier's
     * throw. A y of 238 parks it, and once it passes 228 canShoot is re-armed.
     */
    private Collision hitDummy;
    /**
     * Ticks since the hazard was last fired in stage 260. Soldiers need more than 20, and the
     * scrolling phase needs more than 50.
     */
    private int shotCounter;
    /**
     * True when the hazard may be fired again. It is cleared on firing and set when the hazard
     * passes 228, hits the player or is destroyed by a shot.
     */
    private boolean canShoot;
    /**
     * Direction of the stage 260 boss patrol between x 53 and 191.
     */
    private boolean bossMovingRight;
    /**
     * Added to the hazard's fall speed: +3 while the stage 23 player runs (state 32) and -3 while
     * flying (state 33).
     */
    private int bulletSpeedBias;
    /**
     * Column the player stood in when the laser was aimed. The laser only hurts if the player is
     * still in that column at stateTime 11.
     */
    private int aimedColumn;
    /**
     * Ring of scorch marks left where stage 260 shots destroyed the hazard. burstFrame 0 to 3
     * animates, 4 is the settled look, and a y of -30 marks a free entry.
     */
    private int[] burstX;
    private int[] burstY;
    private int[] burstFrame;
    /**
     * Next burst entry to write. It wraps to 0 once it reaches 9, so entries 0 to 8 are the ones
     * written.
     */
    private int burstIndex;
    /**
     * Laser of the stage 260 boss. tick sets it, and render draws it twice, 6 px apart.
     */
    private int laserAngle;
    private int laserLength;
    private int laserX;
    private int laserY;
    private boolean laserOn;
    /**
     * Stage 22 auto-fire period in frames. It starts at 16, drops by 4 for each collected drop,
     * and never goes below 4.
     */
    private int autoFireInterval;
    private int idleTicks;
    /**
     * True during a gate dash or flight. While set, normal forward scrolling stops and scrollState
     * drives the viewport.
     */
    private boolean dashing;
    /**
     * Six gate pairs. The even index is an x used to pick the landing column (x / 40), and the odd
     * index is a y offset from the lane top.
     */
    private int[] gatePoints;
    /**
     * Pixels per tick the viewport moves back while flying (scrollState 1): 12 in a gate dash and
     * 3 in stage 23 flight.
     */
    private int scrollStep;
    /**
     * Dash phase: 0 waits 10 ticks before take-off, 1 is flying, and 2 has landed and waits 10
     * ticks before normal scrolling resumes.
     */
    private int scrollState;
    /**
     * Ticks spent in the current dash phase. It is reset to 0 whenever the player is not dashing
     * and on each landing.
     */
    private int stateTimer;
    /**
     * Damage cooldown for tile 5, with values 0 ready, 1 just hurt and 2 waiting. Standing on the
     * tile hurts in one call, where 1 turns into 2. The next call turns 2 back into 0, so damage
     * lands every other tick.
     */
    private int contactState;
    /**
     * Retry sequence after a lost life. For 35 ticks the updates skip play; resetRound runs at
     * frame 11 and the flag clears at frame 34.
     */
    private boolean waveActive;
    /**
     * Set once lives fall below 0. The update methods then only count frames, which render uses
     * for the game-over screen.
     */
    private boolean gameOver;

    /**
     * Only values shared by all three stages get defaults here. The per-stage arrays, lanes and
     * player are built in loadStage, and the update methods keep calling it until
     * GameScreen.stageLoaded is set.
     */
    public PlayScene(int character) {
        this.columnWidth = 52;
        this.topActive = true;
        this.bottomActive = false;
        this.frame = 0;
        this.laneOffset = 0;
        // Bounce speeds for the three drops start at 10, the same value the drop code restores
        // after each bounce.
        this.dropBounce = new int[]{10, 10, 10};
        this.dropFrame = new int[3];
        this.shotSpeed = 6;
        this.fireDelay = 20;
        this.fireTimer = 0;
        this.spawnDelay = 40;
        this.flockX = new int[5];
        this.flockY = new int[5];
        this.diveX = new int[5];
        this.diveY = new int[5];
        this.flockAlive = new boolean[5];
        this.flockDiving = new boolean[5];
        this.flockIdleTimer = 0;
        this.flockCount = 0;
        this.diveAngles = new int[5];
        this.inIntro = false;
        this.playerVisible = true;
        this.climbBoost = 0;
        this.bossAngle = 90;
        this.bossAngleRising = false;
        this.penalty = 0;
        this.battleStarted = false;
        this.levelClear = false;
        this.shotCounter = 0;
        this.canShoot = true;
        this.bossMovingRight = false;
        this.burstIndex = 0;
        this.laserOn = false;
        // Sixteen-frame auto-fire period, the same value resetRound restores for stage 22.
        this.autoFireInterval = 16;
        this.idleTicks = 0;
        this.dashing = false;
        // Read as (x, y) pairs. For example (180, 60) is a gate 60 px below the lane top that
        // lands in column 180 / 40 = 4, and (100, 859) lands in column 2.
        this.gatePoints = new int[]{180, 60, 137, 379, 100, 859, 140, 1458, 102, 1938, 100, 2421};
        this.scrollStep = 12;
        this.contactState = 0;
        this.waveActive = false;
        this.gameOver = false;

        this.character = character;
    }

    /**
     * Loads the current stage step by step, using GameScreen.resumeCounter as the phase.
     */
    private void loadStage() {
        // Phases 0 and 2 each use up one call and return. After that no case matches, so the next
        // call reaches the stage switch. A fresh load therefore goes 0, 2, 4 and builds the whole
        // stage on the third call.
        switch (GameScreen.resumeCounter) {
            case 0:
                GameScreen.resumeCounter = 2;
                return;
            case 2:
                // The sheets are prepared and the fade starts one call before any stage image is
                // loaded.
                HudScreen.initSheets();
                HudScreen.beginFade(false);
                GameScreen.resumeCounter = 4;
                return;
        }

        switch (GameScreen.currentScreen) {
            case 0x16:
                this.scrollSpeed = 4;
                // Image loading failures are caught and ignored, so the stage is still built if a
                // sheet did not load. The resumeCounter values written along the way are
                // overwritten later, and each branch ends at 8.
                try {
                    HudScreen.tileSheet = new ImageBank("map01", 48, 20);
                    HudScreen.tileSheet.load();
                    GameScreen.resumeCounter = 4;

                    HudScreen.enemySheet = new ImageBank("enemy", 280, 280);
                    HudScreen.enemySheet.load();
                    GameScreen.resumeCounter = 5;
                } catch (Exception exception) {
                }

                // Both lanes start at their default position. Only topActive is set, so bottomLane
                // joins the scroll once topLane reaches y 0 in updateBattle.
                this.topLane = new Background(1, 42, -1, 0);
                this.bottomLane = new Background(1, 42, -1, 0);

                this.player = new Player(5, 104, 188);
                this.player.setState(18);
                this.player.health = 10;
                // Two spare lives give three rounds in total; see checkRoundEnd.
                this.lives = 2;

                // The play area reaches 31 px past each side of the 208 px screen (x -31 to 239),
                // so flocks that spawn between -30 and 238 start inside it.
                HudScreen.playArea = new Collision(-31, 0, 270, 208);
                GameScreen.resumeCounter = 6;

                this.playerShots = new Collision[8];
                this.savedShotY = new int[8];
                this.bulletContactMask = new boolean[8];
                // A single enemy slot with a single pair of enemy shots. leftShots, rightShots and
                // enemyTimers are indexed in parallel with enemies and share its length.
                this.enemies = new Lance[1];
                this.leftShots = new Collision[1];
                this.rightShots = new Collision[1];
                this.enemyTimers = new int[1];
                this.enemyPool = new Lance[20];
                this.enemyPool[0] = new Lance(13, 0, 0, 0);
                GameScreen.resumeCounter = 7;

                // In stage 22 the viewport is exactly the screen, with no vertical scroll range.
                HudScreen.viewport.set(0, 0, 208, 208);

                // All shots start parked at y -30, which marks them as free.
                for (int shotIndex = 0; shotIndex < this.playerShots.length; ++shotIndex) {
                    this.playerShots[shotIndex] = new Collision(0, 0, 13, 20);
                    this.playerShots[shotIndex].setPos(0, -30);
                }

                // Runs once for the single slot, and the enemy shots start parked at y 238.
                for (int slot = 0; slot <= 0; ++slot) {
                    this.leftShots[0] = new Collision(0, 0, 13, 20);
                    this.rightShots[0] = new Collision(0, 0, 13, 20);
                    this.leftShots[0].y = 238;
                    this.rightShots[0].y = 238;
                }

                this.bomberActive = false;
                this.bomberX = 0;
                this.bomberY = -30;

                // The four bomber shots start inactive and off-screen at y -30.
                this.spreadAngles = new int[4];
                this.spreadShotActive = new boolean[4];
                this.spreadShotY = new int[4];
                this.spreadShotX = new int[4];

                for (int shotIndex = 0; shotIndex < this.spreadAngles.length; ++shotIndex) {
                    this.spreadAngles[shotIndex] = 45 + shotIndex * 30;
                    this.spreadShotY[shotIndex] = -30;
                    this.spreadShotActive[shotIndex] = false;
                }

                this.dropX = new int[3];
                this.dropY = new int[3];
                this.dropState = new int[3];
                this.dropBouncing = new int[3];
                this.dropBoxes = new Collision[3];
                this.bossLeftShots = new Collision[3];
                this.bossRightShots = new Collision[3];

                // Three shot pairs for the boss's six-shot volley, all starting parked.
                for (int shotIndex = 0; shotIndex < this.bossLeftShots.length; ++shotIndex) {
                    this.bossLeftShots[shotIndex] = new Collision(0, 238, 13, 20);
                    this.bossRightShots[shotIndex] = new Collision(0, 238, 13, 20);
                }

                // 18x13 boxes parked off-screen. They are later placed at (x - 9, y - 6), which
                // centres them on the point where the sprite is drawn.
                this.bomberBox = new Collision(0, -30, 18, 13);
                this.flockBoxes = new Collision[5];

                for (int slot = 0; slot < this.flockBoxes.length; ++slot) {
                    this.flockBoxes[slot] = new Collision(0, -30, 18, 13);
                }

                // inIntro stops updateBattle until render has played the intro through.
                this.startIntro(1);
                this.gameOver = false;
                this.levelClear = false;
                GameScreen.resumeCounter = 8;
                break;

            case 0x17:
                this.scrollSpeed = 4;

                try {
                    HudScreen.tileSheet = new ImageBank("map24", 69, 69);
                    HudScreen.tileSheet.load();
                    HudScreen.enemySheet = new ImageBank("enemy", 280, 280);
                    HudScreen.enemySheet.load();
                } catch (Exception exception) {
                }

                GameScreen.resumeCounter = 4;
                this.battleStarted = false;

                // The level is 5760 px tall and shown through a 208 px window. y -5552 = 208 -
                // 5760 shows its bottom, and scrolling raises y toward 0.
                HudScreen.viewport.set(0, -5552, 208, 5760);

                this.topLane = new Background(1, 46, 12, 0);
                this.bottomLane = new Background(1, 46, 12, 0);
                this.carrier = new Background(0, 47, -1, 0);

                // bottomLane is placed directly above topLane, as in every stacked-lane layout of
                // this class.
                this.topLane.y = -2672;
                this.bottomLane.y = this.topLane.y - this.bottomLane.height;
                this.lapCount = 0;
                this.lives = 2;

                GameScreen.resumeCounter = 5;

                this.hitDummy = new Collision(0, 238, 40, 40);

                // With columnWidth 52 the centering term is 0 and 52 * 3 / 2 = 78, which is the
                // centre of column 2 as updateWorld computes it (2 * 52 - 26).
                this.player = new Player(3, (208 - (this.columnWidth << 2)) / 2 + this.columnWidth * 3 / 2, 188);
                this.player.setState(33);

                GameScreen.resumeCounter = 6;
                // dashing starts set. In state 33, updateWorld treats the player as flying with
                // scrollState 1 and a scrollStep of 3.
                this.dashing = true;
                GameScreen.resumeCounter = 7;
                this.column = 2;
                this.penalty = 120;

                this.startIntro(1);

                GameScreen.resumeCounter = 8;
                HudScreen.beginFade(false);
                break;

            case 0x104:
                this.scrollSpeed = 5;

                try {
                    HudScreen.tileSheet = new ImageBank("map24", 69, 69);
                    HudScreen.tileSheet.load();
                    HudScreen.enemySheet = new ImageBank("enemy", 280, 280);
                    HudScreen.enemySheet.load();
                } catch (Exception exception) {
                }

                GameScreen.resumeCounter = 4;
                this.battleStarted = false;

                // 3520 px level with the window at its bottom: 208 - 3520 = -3312, and the next
                // line recomputes the same value.
                HudScreen.viewport.set(0, -3312, 208, 3520);
                HudScreen.viewport.y = -HudScreen.viewport.height + 208;

                this.bottomLane = new Background(3, 17, -1, 1);
                this.carrier = new Background(0, 18, -1, 0);

                // tick keeps this relation on every tick: topLane 640 px below the view origin and
                // bottomLane directly above it.
                this.topLane = new Background(3, 16, 5, 0);
                this.topLane.y = HudScreen.viewport.y + 640;
                this.bottomLane.y = this.topLane.y - this.bottomLane.height;

                this.lapCount = 0;

                this.spawnSoldiers();
                this.lives = 2;
                this.autoFireInterval = 10;

                GameScreen.resumeCounter = 5;

                // Boxes sized to the lanes. tick moves them with the lanes, and render uses them
                // for visibility.
                this.topLaneBox = new Collision(this.topLane.x, this.topLane.y, this.topLane.width, this.topLane.height);
                this.bottomLaneBox = new Collision(this.bottomLane.x, this.bottomLane.y, this.bottomLane.width, this.bottomLane.height);

                // The 20x20 hazard starts parked at y 238.
                this.hitDummy = new Collision(0, 238, 20, 20);

                this.player = new Player(2, 100, 188);
                this.column = 2;
                this.player.setState(20);

                GameScreen.resumeCounter = 6;

                this.playerShots = new Collision[5];
                this.bulletContactMask = new boolean[5];

                for (int shotIndex = 0; shotIndex < this.playerShots.length; ++shotIndex) {
                    this.playerShots[shotIndex] = new Collision(0, 0, 14, 25);
                    this.playerShots[shotIndex].setPos(0, -30);
                    this.bulletContactMask[shotIndex] = false;
                }

                // The burst ring starts free (y -30) with the settled frame 4.
                this.burstX = new int[10];
                this.burstY = new int[10];
                this.burstFrame = new int[10];

                for (int trailIndex = 0; trailIndex < this.burstFrame.length; ++trailIndex) {
                    this.burstFrame[trailIndex] = 4;
                    this.burstY[trailIndex] = -30;
                }

                this.climbBoost = 0;

                GameScreen.resumeCounter = 7;
                this.startIntro(1);

                GameScreen.resumeCounter = 8;
                break;
        }

        // Every branch leaves resumeCounter at 8, so its load completes on this call. For any
        // other currentScreen the counter stays at 4 and stageLoaded is never set.
        if (GameScreen.resumeCounter >= 6) {
            GameScreen.stageLoaded = true;
        }
    }

    /**
     * Looks up the tile under a pixel of a lane. Cells are 8 px and stored row by row, so pixel
     * (78, 100) is cell (9, 12) at index 12 * columns + 9. Callers treat 3 as deadly, 5 as harmful
     * and 6 as a dash launcher. The printouts are diagnostics, and each caller checks that py lies
     * inside the lane before calling.
     */
    private static int tileAt(Background bg, int px, int py) {
        int cx = px / 8;
        int cy = py / 8;
        if (bg.tiles == null) {
            System.out.println(Long.toString(132L));
        }
        if (cy * bg.columns + cx > bg.tiles.length || cy * bg.columns + cx < 0) {
            System.out.println(new StringBuffer("x:").append(px).append(" y:").append(py).toString());
        }
        return bg.tiles[cy * bg.columns + cx];
    }

    /**
     * Moves the player's shots up; faster while dashing.
     */
    private void moveShotsUp() {
        // Only shots above the parking line move. During a gate flight (state 31 with scrollState
        // 1) they travel 12 px further per tick, the same as the default scrollStep by which the
        // view moves back in that phase.
        for (int shotIndex = 0; shotIndex < this.playerShots.length; ++shotIndex) {
            if (this.playerShots[shotIndex].y > -30) {
                if (this.player.state == 31 && this.scrollState == 1) {
                    this.playerShots[shotIndex].y = this.playerShots[shotIndex].y - 8 - 12;
                } else {
                    this.playerShots[shotIndex].y -= 8;
                }
            }
        }
    }

    /**
     * Draws the stage 260 shots and scorch bursts and the hazard of stages 23 and 260. It also
     * moves the bursts, so their positions advance once per render call.
     */
    private void drawEffects() {
        if (GameScreen.currentScreen == 0x104) {
            for (int shotIndex = 0; shotIndex < this.playerShots.length; ++shotIndex) {
                if (this.playerShots[shotIndex].y > -30) {
                    switch (GameScreen.currentScreen) {
                        case 0x104:
                            Renderer.graphics.drawImage(HudScreen.actorSheet.getImage(83), this.playerShots[shotIndex].x, this.playerShots[shotIndex].y, 20);
                            break;
                    }
                }
            }

            // Bursts stay on the ground. They slide down by scrollSpeed while the view scrolls
            // forward (before the fight unless a round is ending, and during it only while
            // viewport.y is below 0), and up by 12 during a flight.
            for (int trailIndex = 0; trailIndex < this.burstFrame.length; ++trailIndex) {
                if (this.burstY[trailIndex] > -30) {
                    if (this.player.state != 31) {
                        if (!this.battleStarted) {
                            if (!this.gameOver && !this.levelClear && !this.waveActive) {
                                this.burstY[trailIndex] += this.scrollSpeed;
                            }
                        } else if (HudScreen.viewport.y < 0) {
                            this.burstY[trailIndex] += this.scrollSpeed;
                        }
                    } else if (this.scrollState == 1) {
                        this.burstY[trailIndex] -= 12;
                    }

                    // A settled burst draws its base frame plus frame 22, with a variant drawn
                    // when Renderer.random(1, 8) gives 1. A fresh burst runs burstFrame 0, 1, 2,
                    // 3, showing 21 + f / 2 = 21, 21, 22, 22, and then stays settled at 4.
                    if (this.burstFrame[trailIndex] >= 4) {
                        if (Renderer.random(1, 8) == 1) {
                            Frames.sprites[Frames.indexOf(2)].drawSpriteSheet(true, this.burstX[trailIndex], this.burstY[trailIndex], -1, 4);
                        } else {
                            Frames.sprites[Frames.indexOf(2)].drawFrame(true, this.burstX[trailIndex], this.burstY[trailIndex], -1);
                        }
                        Frames.sprites[Frames.indexOf(2)].drawFrame(true, this.burstX[trailIndex], this.burstY[trailIndex], 22);
                    } else {
                        Frames.sprites[Frames.indexOf(2)].drawFrame(true, this.burstX[trailIndex], this.burstY[trailIndex], -1);
                        Frames.sprites[Frames.indexOf(2)].drawFrame(true, this.burstX[trailIndex], this.burstY[trailIndex], 21 + this.burstFrame[trailIndex] / 2);
                        ++this.burstFrame[trailIndex];
                    }

                    // Entries scrolled below 218 are freed for reuse.
                    if (this.burstY[trailIndex] > 218) {
                        this.burstY[trailIndex] = -30;
                    }
                }
            }
        }

        // Stage 23 picks one of four sprite sets by bombType: types 1 to 3 loop frames 21 to 24,
        // and type 4 draws its base frame plus 21 to 23. Stage 260 draws one fixed image, and
        // anchor 20 is Graphics.TOP | Graphics.LEFT.
        if (this.hitDummy != null && HudScreen.isInRange(0, 208, this.hitDummy.y)) {
            switch (GameScreen.currentScreen) {
                case 0x17:
                    switch (this.bombType) {
                        case 1:
                        case 2:
                        case 3:
                            Frames.sprites[Frames.indexOf(17 + this.bombType - 1)].drawFrame(true, this.hitDummy.x, this.hitDummy.y, 21 + this.frame % 4);
                            return;
                        case 4:
                            Frames.sprites[Frames.indexOf(17 + this.bombType - 1)].drawFrame(true, this.hitDummy.x, this.hitDummy.y, -1);
                            Frames.sprites[Frames.indexOf(17 + this.bombType - 1)].drawFrame(true, this.hitDummy.x, this.hitDummy.y, 21 + this.frame % 3);
                            break;
                    }
                    break;
                case 0x104:
                    Renderer.graphics.drawImage(HudScreen.enemySheet.getImage(270), this.hitDummy.x, this.hitDummy.y, 20);
                    return;
            }
        }
    }

    /**
     * Starts an intro / cutscene sequence; while inIntro is set, most gameplay is frozen.
     */
    private void startIntro(int introId) {
        // introStep is reset only for the first intro of stages 22 and 23. Stage 260 continues
        // from the current introStep, which is 0 for a new scene, and the stage 23 ending is timed
        // by frame instead.
        this.introStage = introId;
        this.inIntro = true;

        switch (GameScreen.currentScreen) {
            case 0x16:
                switch (this.introStage) {
                    case 1:
                        this.introStep = 0;
                        HudScreen.beginFade(false);

                        // Sprite ids for the line-up. Slot 0 is drawn in the middle at x 104, and
                        // slots 1 to 5 stand in a row (see render).
                        this.introSprites = new int[6];
                        this.introSprites[0] = 58;
                        this.introSprites[5] = 55;
                        this.introSprites[2] = 80;
                        this.introSprites[3] = 160;
                        this.introSprites[4] = 181;
                        this.introSprites[1] = 203;
                        return;
                }
                return;

            case 0x17:
                switch (this.introStage) {
                    case 1:
                        this.introStep = 0;
                        HudScreen.beginFade(false);
                        // The player is hidden during the stage 23 opening while render draws the
                        // cast itself.
                        this.playerVisible = false;
                        return;

                    case 2:
                        // The ending shows the player again, and render's introStage 2 animates
                        // it.
                        this.playerVisible = true;
                        break;
                }
                return;
        }
    }

    /**
     * Replaces the stage 260 enemy array with four kind-19 soldiers in a row at y 108 and a
     * kind-20 boss at (104, 70). Soldiers throw the hazard and the boss fires the laser in tick. A
     * fresh array means a reset brings every soldier back.
     */
    private void spawnSoldiers() {
        this.enemies = new Lance[5];

        this.enemies[0] = new Lance(19, 61, 108, 0);
        this.enemies[1] = new Lance(19, 100, 108, 0);
        this.enemies[2] = new Lance(19, 141, 108, 0);
        this.enemies[3] = new Lance(19, 181, 108, 0);
        this.enemies[4] = new Lance(20, 104, 70, 0);
    }

    /**
     * Called from render. Draws every enemy and the stage 22 boss, but ticks enemies itself only
     * in stage 260; in stage 22, updateBattle ticks them.
     */
    private void updateEnemies() {
        if (this.enemies == null) {
            return;
        }
        for (int slot = 0; slot < this.enemies.length; ++slot) {
            if (this.enemies[slot] != null) {
                if (GameScreen.currentScreen == 0x104) {
                    this.enemies[slot].tick();
                }
                this.enemies[slot].draw();
            }
        }

        if (this.blockTank != null) {
            this.blockTank.draw();
        }
    }

    /**
     * Draws a beam four pixels wide as four parallel one-pixel lines shifted right by 0 to 3,
     * coloured orange, white, yellow and orange. Each runs from its origin toward angleDeg for
     * length pixels via Angles.scaledCos and scaledSin. It draws nothing while active is false, so
     * tick's laserOn controls visibility.
     */
    private static void drawLaser(Graphics g, int originX, int originY, int length, int angleDeg, boolean active) {
        if (!active) {
            return;
        }

        g.setColor(0xFF6000);
        g.drawLine(originX, originY, originX + Angles.scaledCos(angleDeg, length), originY + Angles.scaledSin(angleDeg, length));
        g.setColor(0xFFFFFF);
        g.drawLine(originX + 1, originY, originX + 1 + Angles.scaledCos(angleDeg, length), originY + Angles.scaledSin(angleDeg, length));
        g.setColor(0xFFEB09);
        g.drawLine(originX + 2, originY, originX + 2 + Angles.scaledCos(angleDeg, length), originY + Angles.scaledSin(angleDeg, length));
        g.setColor(0xFF6000);
        g.drawLine(originX + 3, originY, originX + 3 + Angles.scaledCos(angleDeg, length), originY + Angles.scaledSin(angleDeg, length));
    }

    /**
     * Called at the end of each gameplay tick. Starting from lives 2, the first loss leaves 1 and
     * a retry, the second leaves 0 and a retry, and the third gives -1 and a game over. Health is
     * refilled to 10 at once, and the retry's resetRound restores the rest.
     */
    private void checkRoundEnd() {
        if (this.player.health > 0) {
            return;
        }

        if (this.player.health <= 0) {
            --this.lives;
        }

        if (this.lives >= 0) {
            this.player.health = 10;
            this.waveActive = true;
            // frame 0 starts the retry timing (resetRound at frame 11, end at frame 34) and the
            // HUD's retry drawing.
            this.frame = 0;
            return;
        }

        this.gameOver = true;
        this.frame = 0;
    }

    /**
     * Stage 260 scrolling phase only. A scorch burst 1 to 19 px above the player's worldY and
     * within 12 px horizontally puts the player in state 34, and updateContact skips its gate and
     * tile tests in that state. The first matching burst ends the scan.
     */
    private void checkPlayerHit() {
        if (this.battleStarted) {
            return;
        }
        if (this.player == null) {
            return;
        }

        for (int slot = 0; slot < this.burstY.length; ++slot) {
            if (this.player.worldY - this.burstY[slot] < 20
                    && this.player.state != 34
                    && this.player.worldY > this.burstY[slot]
                    && Math.abs(this.burstX[slot] - this.player.worldX) < 12) {
                this.player.setState(34);
                return;
            }
        }
    }

    /**
     * Per-tick update for stage 260.
     */
    protected final void tick() {
        // Each update call first finishes loading, then waits until loadingProgress reaches 60 and
        // no skip is pending.
        if (!GameScreen.stageLoaded) {
            this.loadStage();
            return;
        }
        if (GameScreen.loadingProgress < 60) {
            return;
        }
        if (GameScreen.skipRequested) {
            return;
        }
        // During the intro only frame advances here, and render plays the steps against it.
        if (this.inIntro) {
            ++this.frame;
            return;
        }
        if (!this.gameOver && !this.levelClear) {
            // resetRound runs at frame 11 (checkRoundEnd had set frame to 0) and play resumes
            // after frame 34.
            if (this.waveActive) {
                if (this.frame == 11) {
                    this.resetRound();
                }
                if (this.frame == 34) {
                    this.waveActive = false;
                }
                ++this.frame;
                return;
            }

            // Soldier phase, which begins once the lanes have scrolled to 320 (see the end of this
            // method).
            if (this.battleStarted) {
                if (this.enemies == null) {
                    System.out.println("enemy null");
                } else {
                    // The hazard falls 8 + bulletSpeedBias per tick, plus scrollSpeed while the
                    // view still scrolls, so it moves with the ground. Contact costs one health
                    // and parks it. Each "- -50" in the spawnEffect calls adds 50 to y, so here
                    // the effect sits at worldY - 40 + 50 = worldY + 10.
                    if (HudScreen.isInRange(0, 238, this.hitDummy.y) && !this.gameOver && !this.levelClear && !this.waveActive) {
                        if (HudScreen.viewport.y >= 0) {
                            this.hitDummy.y += 8 + this.bulletSpeedBias;
                        } else {
                            this.hitDummy.y += 8 + this.bulletSpeedBias + this.scrollSpeed;
                        }

                        if (Collision.intersects(this.player.hitbox, this.hitDummy)) {
                            this.hitDummy.y = 238;
                            --this.player.health;
                            HudScreen.spawnEffect(this.player.worldX, this.player.worldY - 40 - -50);
                        }
                    }

                    if (this.hitDummy.y > 228) {
                        this.canShoot = true;
                    }

                    // laserOn is cleared every tick and only set again by a firing kind-20 boss,
                    // so the beam shows only during its firing window.
                    this.laserOn = false;

                    for (int slot = 0; slot < this.enemies.length; ++slot) {
                        if (this.enemies[slot] == null) {
                            continue;
                        }

                        this.enemies[slot].tick();
                        // Defeated enemies enter state 14 once, and they are removed after more
                        // than 6 ticks in it.
                        if (this.enemies[slot].hitsLeft <= 0 && this.enemies[slot].state != 14) {
                            this.enemies[slot].setState(14);
                        }

                        switch (this.enemies[slot].kind) {
                            case 19:
                                switch (this.enemies[slot].state) {
                                    case 1:
                                        // A soldier throws only when the view has stopped at the
                                        // top, the hazard is free, HudScreen.randomChance(4)
                                        // succeeds and more than 20 ticks have passed since the
                                        // last throw. The hazard appears 20 px below and 20 px
                                        // left of the soldier.
                                        if (HudScreen.viewport.y >= 0 && this.canShoot && HudScreen.randomChance(4) && this.shotCounter > 20) {
                                            this.canShoot = false;
                                            this.enemies[slot].setState(3);
                                            this.hitDummy.y = this.enemies[slot].y + 20;
                                            this.hitDummy.x = this.enemies[slot].x - 20;
                                            this.shotCounter = 0;
                                        }
                                        break;
                                    case 14:
                                        if (this.enemies[slot].stateTime > 6) {
                                            this.enemies[slot] = null;
                                        }
                                        break;
                                }
                                break;

                            case 20:
                                switch (this.enemies[slot].state) {
                                    case 1:
                                        // The boss patrols at 6 px per tick, reversing at x 191
                                        // and 53. After 30 ticks of patrol it switches to firing.
                                        if (this.bossMovingRight) {
                                            this.enemies[slot].x += 6;
                                        } else {
                                            this.enemies[slot].x -= 6;
                                        }
                                        if (this.enemies[slot].x >= 191) {
                                            this.bossMovingRight = false;
                                            this.enemies[slot].x = 191;
                                        }
                                        if (this.enemies[slot].x <= 53) {
                                            this.enemies[slot].x = 53;
                                            this.bossMovingRight = true;
                                        }
                                        if (this.enemies[slot].stateTime > 30) {
                                            this.enemies[slot].setState(3);
                                        }
                                        break;
                                    case 3:
                                        // Laser timeline by stateTime: at 1 the angle to the
                                        // player and the player's column are stored; from 9 the
                                        // beam shows with length 80, 160, 240; at 11 the player
                                        // loses one health if still in the stored column. Changing
                                        // column within ten ticks avoids the hit.
                                        if (HudScreen.viewport.y >= 0) {
                                            if (this.enemies[slot].stateTime == 1) {
                                                this.laserAngle = Angles.angleOf(-this.enemies[slot].x + this.player.centerX, -this.enemies[slot].y + this.player.centerY);
                                                this.laserX = this.enemies[slot].x - 5;
                                                this.laserY = this.enemies[slot].y - 25;
                                                this.aimedColumn = this.column;
                                            }
                                            if (this.enemies[slot].stateTime > 8) {
                                                this.laserOn = true;
                                                this.laserLength = (this.enemies[slot].stateTime - 8) * 80;
                                            }
                                            if (this.enemies[slot].stateTime == 11 && this.aimedColumn == this.column) {
                                                --this.player.health;
                                                this.player.hitThisFrame = true;
                                            }
                                        }
                                        break;
                                    case 14:
                                        // Defeating the boss ends the stage. Saved progress
                                        // becomes currentScreen - 19 (241 for screen 260), but
                                        // only while currentStage is below both 221 and that
                                        // value.
                                        if (this.enemies[slot].stateTime > 6) {
                                            this.enemies[slot] = null;
                                            this.levelClear = true;
                                            this.frame = 0;
                                            if (GameScreen.currentStage < 221 && GameScreen.currentStage < GameScreen.currentScreen - 20 + 1) {
                                                GameScreen.currentStage = GameScreen.currentScreen - 20 + 1;
                                                GameScreen.saveProgress();
                                            }
                                        }
                                        break;
                                }
                                break;
                        }

                        if (this.enemies[slot] != null) {
                            this.enemies[slot].checkHit();
                            this.enemies[slot].tick();
                        }
                    }

                    // shotCounter counts ticks since the last soldier throw.
                    ++this.shotCounter;
                }
            } else {
                System.out.println(new StringBuffer("bulletpaoCount:").append(this.shotCounter).append("canAttack:").append(this.canShoot).append(" y:").append(this.hitDummy.y).toString());

                // Scrolling phase. The hazard falls from -19, and during a flight the view moves
                // back up by scrollStep, so that amount is taken off its fall.
                if (HudScreen.isInRange(-20, 238, this.hitDummy.y) && !this.gameOver && !this.levelClear && !this.waveActive) {
                    if (this.scrollState == 1) {
                        this.hitDummy.y += 8 + this.bulletSpeedBias + this.scrollSpeed - this.scrollStep;
                    } else {
                        this.hitDummy.y += 8 + this.bulletSpeedBias + this.scrollSpeed;
                    }

                    if (Collision.intersects(this.player.hitbox, this.hitDummy)) {
                        this.hitDummy.y = 238;
                        --this.player.health;
                        HudScreen.spawnEffect(this.player.worldX, this.player.worldY - 40 - -50);
                    }
                }

                if (this.hitDummy.y > 228) {
                    this.canShoot = true;
                }

                // When free and after more than 50 ticks, a new hazard drops in a random column. x
                // = column * 40 + 10 gives 50, 90, 130, 170, so the 20 px box is centred on the
                // player's column centre at column * 40 + 20.
                if (GameScreen.currentScreen == 0x104 && this.canShoot && this.shotCounter > 50) {
                    this.shotCounter = 0;
                    this.canShoot = false;
                    this.bombType = Renderer.random(1, 4);
                    this.hitDummy.y = -19;
                    this.hitDummy.x = Renderer.random(1, 4) * 40 + 20 - 10;
                }

                // Stage 23 variant of the same drop, with no delay between drops.
                if (GameScreen.currentScreen == 0x17 && this.canShoot) {
                    this.shotCounter = 0;
                    this.canShoot = false;
                    this.bombType = Renderer.random(1, 4);
                    this.hitDummy.y = -19;
                    this.hitDummy.x = Renderer.random(1, 4) * 40 + 20 - 10;
                }

                ++this.shotCounter;
            }

            // 53, 54 and 52 are the MIDP KEY_NUM5, KEY_NUM6 and KEY_NUM4 codes, each paired with a
            // negative directional code. Fire enters state 22, and left and right shift the column
            // unless the player is flying (state 31).
            switch (Renderer.keyCode) {
                case -5:
                case 53:
                    if (this.player.state != 22) {
                        this.player.setState(22);
                    }
                    break;

                case -4:
                case 54:
                    if (this.player.state != 31) {
                        ++this.column;
                    }
                    break;

                case -3:
                case 52:
                    if (this.player.state != 31) {
                        --this.column;
                    }
                    break;
            }

            // Columns 1 to 4 map to centres 60, 100, 140 and 180.
            this.column = HudScreen.clampValue(1, 4, this.column);
            this.player.centerX = this.column * 40 + 20;

            switch (this.player.state) {
                case 22:
                    // One shot per fire state, placed on stateFrame 1 in the first free slot, 50
                    // px above the player's centre. When all slots are busy, the press fires
                    // nothing.
                    if (this.player.stateFrame == 1) {
                        for (int slot = 0; slot < this.playerShots.length; ++slot) {
                            if (this.playerShots[slot].y <= -30) {
                                this.playerShots[slot].y = this.player.centerY - 50;
                                this.playerShots[slot].x = this.player.centerX;
                                this.bulletContactMask[slot] = false;
                                break;
                            }
                        }
                    }
                    break;
            }

            this.player.move();
            this.player.tick();

            this.moveShotsUp();
            this.checkPlayerHit();

            // Ground tiles and gates only matter before the soldier phase.
            if (!this.battleStarted) {
                this.updateContact();
            }

            // Dash timing: after 10 ticks in phase 0 the flight starts and the view jumps 20 up.
            // After 10 ticks in phase 2 the dash ends, the player returns to state 20 and the view
            // drops 30.
            if (this.dashing) {
                switch (this.scrollState) {
                    case 0:
                        if (this.stateTimer >= 10) {
                            this.scrollState = 1;
                            HudScreen.viewport.y -= 20;
                        }
                        break;
                    case 2:
                        if (this.stateTimer >= 10) {
                            this.scrollState = 0;
                            this.player.setState(20);
                            this.dashing = false;
                            HudScreen.viewport.y += 30;
                        }
                        break;
                }
                ++this.stateTimer;
            } else {
                this.stateTimer = 0;
            }

            // The view moves forward by scrollSpeed normally and back by scrollStep during a
            // flight. For example, it moves 5 px per tick forward and 12 px per tick back in a
            // gate dash.
            if (!this.dashing) {
                HudScreen.viewport.y += this.scrollSpeed;
            } else if (this.scrollState == 1) {
                HudScreen.viewport.y -= this.scrollStep;
            }

            // The view is clamped between the top of the level (0) and its start (208 - height =
            // -3312). Reaching the start ends any dash.
            if (HudScreen.viewport.y >= 0) {
                HudScreen.viewport.y = 0;
            }

            if (HudScreen.viewport.y < -HudScreen.viewport.height + 208) {
                if (this.dashing) {
                    this.dashing = false;
                    this.scrollState = 0;
                    this.player.setState(20);
                }
                HudScreen.viewport.y = -HudScreen.viewport.height + 208;
            }

            // The lanes are rebuilt from the view every tick, so lane snaps elsewhere last only
            // through the viewport.y they set.
            this.topLane.y = HudScreen.viewport.y + 640;
            this.bottomLane.y = this.topLane.y - this.bottomLane.height;

            this.topLaneBox.setPos(this.topLane.x, this.topLane.y);
            this.bottomLaneBox.setPos(this.bottomLane.x, this.bottomLane.y);

            // topLane.y reaches 320 when viewport.y reaches -320, which is 320 px before the top
            // of the level. From then on battleStarted holds until resetRound.
            if (this.topLane.y >= 320 && !this.battleStarted) {
                this.battleStarted = true;
            }

            this.updateBullets();

            ++this.frame;
            if (this.frame > 1000) {
                this.frame = 0;
            }

            this.checkRoundEnd();
            return;
        }

        // After a game over or a clear, only frame advances, for the end screens.
        ++this.frame;
    }

    /**
     * Per-tick update for stage 23: lane input, falling bombs, dash gates and lane tiles.
     */
    protected final void updateWorld() {
        if (this.inIntro) {
            GameScreen.skipAllowed = false;
        } else {
            GameScreen.skipAllowed = true;
        }

        if (!GameScreen.stageLoaded) {
            this.loadStage();
            return;
        }
        if (GameScreen.loadingProgress < 60) {
            return;
        }
        if (GameScreen.skipRequested) {
            return;
        }
        if (this.gameOver || this.levelClear) {
            ++this.frame;
            return;
        }

        // During the intro a hazard that is already falling keeps falling, and frame counts for
        // render's intro steps.
        if (this.inIntro) {
            if (HudScreen.isInRange(-20, 238, this.hitDummy.y)) {
                this.hitDummy.y += 8 + this.bulletSpeedBias;
            }

            ++this.frame;
            return;
        }

        if (this.waveActive) {
            if (this.frame == 11) {
                this.resetRound();
            }
            if (this.frame == 34) {
                this.waveActive = false;
            }
            ++this.frame;
            return;
        }

        // Stage 23 has no fire key; only left and right move the player between columns.
        switch (Renderer.keyCode) {
            case -4:
            case 54:
                if (this.player.state != 31) {
                    ++this.column;
                }
                break;

            case -3:
            case 52:
                if (this.player.state != 31) {
                    --this.column;
                }
                break;
        }

        this.column = HudScreen.clampValue(1, 4, this.column);
        // With columnWidth 52 this is column * 52 - 26, giving 26, 78, 130 and 182 for columns 1..4.
        this.player.centerX = this.column * this.columnWidth + (208 - (this.columnWidth << 2)) / 2 - this.columnWidth / 2;

        switch (this.player.state) {
            case 31:
                // In a gate dash, phase 0 lifts both lanes 20 px when the flight starts. Phase 2
                // lowers them 20 px when it ends and returns the player to running (state 32).
                if (this.dashing) {
                    switch (this.scrollState) {
                        case 0:
                            if (this.stateTimer >= 10) {
                                this.scrollState = 1;
                                this.topLane.y -= 20;
                                this.bottomLane.y -= 20;
                                this.scrollStep = 12;
                            }
                            break;
                        case 1:
                            this.scrollStep = 12;
                            break;
                        case 2:
                            if (this.stateTimer >= 10) {
                                this.scrollState = 0;
                                this.player.setState(32);
                                this.dashing = false;
                                this.topLane.y += 20;
                                this.bottomLane.y += 20;
                            }
                            break;
                    }
                    ++this.stateTimer;
                } else {
                    this.stateTimer = 0;
                }
                break;

            // Running makes the hazard fall 3 px faster in each of its two moves per tick.
            case 32:
                this.dashing = false;
                this.bulletSpeedBias = 3;
                break;

            // Flight, re-applied every tick in state 33: the hazard falls 3 px slower per move,
            // and the view creeps back 3 px per tick.
            case 33:
                this.dashing = true;
                this.scrollStep = 3;
                this.bulletSpeedBias = -3;
                this.scrollState = 1;
                break;
        }

        // Once the ending starts the player uses fall and jump instead of normal movement.
        if (!this.battleStarted) {
            this.player.move();
        } else {
            this.player.fall();
            this.player.jump();
        }

        // swordBox covers x from worldX - 8 to worldX + 8 and the 30 px above worldY.
        if (this.player.hitbox != null) {
            this.player.swordBox.set(this.player.worldX - 8, this.player.worldY - 30, 16, 30);
        }

        // The hazard moves twice each tick: 4 + bias here, and 8 + bias in the block below once y
        // is at least 0. With bias 3 it falls 18 px per tick while running, and with bias -3 it
        // falls 6 while flying.
        if (HudScreen.isInRange(-20, 238, this.hitDummy.y)) {
            this.hitDummy.y += 4 + this.bulletSpeedBias;
        }
        if (this.hitDummy.y > 228) {
            this.canShoot = true;
        }

        // A bomb is always pending: it respawns as soon as the last one passed 228. x = column *
        // 52 - 26 puts it on a column centre at 26, 78, 130 or 182.
        if (this.canShoot) {
            this.canShoot = false;
            this.bombType = Renderer.random(1, 4);
            this.hitDummy.y = -19;
            this.hitDummy.x = Renderer.random(1, 4) * this.columnWidth + (208 - (this.columnWidth << 2)) / 2 - this.columnWidth / 2;
        }

        if (HudScreen.isInRange(0, 238, this.hitDummy.y)) {
            this.hitDummy.y += 8 + this.bulletSpeedBias;
            // Near-miss test: a bomb within 10 px of the player's centre on both axes costs one
            // health, and only while hitThisFrame is clear.
            if (Math.abs(this.hitDummy.x - this.player.centerX) < 10 && Math.abs(this.hitDummy.y - this.player.centerY) < 10 && !this.player.hitThisFrame) {
                --this.player.health;
                this.player.hitThisFrame = true;
            }

            if (this.player.hitbox != null) {
                this.player.swordBox.set(this.player.worldX - 8, this.player.worldY - 30, 16, 30);
                // Sweep: the bomb is tested at its y and at 1 to 7 px above it, to catch contacts
                // skipped by the fast fall. Touching swordBox costs one health and parks the bomb;
                // otherwise y is restored.
                for (int step = 0; step < 8; ++step) {
                    int savedY = this.hitDummy.y;
                    this.hitDummy.y -= step;
                    if (Collision.intersects(this.player.swordBox, this.hitDummy)) {
                        this.hitDummy.y = 238;
                        --this.player.health;
                        HudScreen.spawnEffect(this.player.worldX, this.player.worldY - -50);
                    } else {
                        this.hitDummy.y = savedY;
                    }
                }
            }
        }

        switch (GameScreen.currentScreen) {
            case 0x17:
                // Near the top of the level (viewport.y above -20) the ending starts with intro 2,
                // the running state, column 2 and a launch pad at viewport.height - 316.
                // startIntro sets inIntro, so later ticks stop at the intro branch and render's
                // introStage 2 finishes the stage.
                if (HudScreen.viewport.y > -20 && !this.battleStarted) {
                    this.startIntro(2);
                    this.frame = 0;
                    this.battleStarted = true;
                    this.player.setState(32);
                    this.column = 2;

                    this.launchPad = new Lance(21, this.column * 40 + 20, HudScreen.viewport.height - 416 + 100, 0);
                    this.launchPad.setState(3);
                }

                if (this.launchPad != null) {
                    this.launchPad.checkHit();
                    this.launchPad.tick();
                }

                // The player rises 6 px per tick. Reaching the pad's hitY puts the player 10 px
                // below that point in flight state 33 and switches the pad to state 27.
                if (this.battleStarted) {
                    this.player.worldY -= 6;
                    if (this.player.worldY <= this.launchPad.hitY) {
                        this.player.worldY = this.launchPad.hitY + 10;
                        this.player.setState(33);
                        HudScreen.spawnEffect(this.launchPad.hitX, this.launchPad.hitY - -50);
                        this.launchPad.setState(27);
                    }
                }
                break;
        }

        // During a flight (dashing with scrollState 1) the lanes are tested for gates and tiles
        // here. The break after this block then skips the normal tile tests below.
        switch (GameScreen.currentScreen) {
            case 0x17:
                if (this.dashing) {
                    if (this.scrollState == 1) {
                        if (this.player.state == 31) {
                            if (HudScreen.isInRange(this.topLane.y, this.topLane.y + this.topLane.height, this.player.worldY)) {
                                // Landing: an odd gatePoints entry within 19 px of the player's
                                // centre ends the flight (phase 2). The lane is shifted so the
                                // gate lies 13 px above centerY, and the column comes from the
                                // paired x. For example, gate (137, 379) gives column 3 and
                                // centerX 140.
                                for (int slot = 0; slot < this.gatePoints.length; ++slot) {
                                    if (slot % 2 != 0 && Math.abs(this.gatePoints[slot] + this.topLane.y - this.player.centerY) <= 19) {
                                        this.scrollState = 2;
                                        this.topLane.y = this.player.centerY - this.gatePoints[slot] - 13;
                                        this.bottomLane.y = this.topLane.y - this.bottomLane.height;
                                        HudScreen.viewport.y = this.topLane.y - this.bottomLane.height;
                                        this.column = this.gatePoints[slot - 1] / 40;
                                        this.player.setState(31);
                                        this.player.centerX = this.column * 40 + 20;
                                        this.stateTimer = 0;
                                        break;
                                    }
                                }
                            }

                            // Same landing test against the bottom lane; here the view follows
                            // bottomLane.y directly.
                            if (HudScreen.isInRange(this.bottomLane.y, this.bottomLane.y + this.bottomLane.height, this.player.worldY)) {
                                for (int slot = 0; slot < this.gatePoints.length; ++slot) {
                                    if (slot % 2 != 0 && Math.abs(this.gatePoints[slot] + this.bottomLane.y - this.player.centerY) <= 19) {
                                        this.scrollState = 2;
                                        this.bottomLane.y = this.player.centerY - this.gatePoints[slot] - 13;
                                        this.topLane.y = this.bottomLane.y + this.topLane.height;
                                        HudScreen.viewport.y = this.bottomLane.y;
                                        this.column = this.gatePoints[slot - 1] / 40;
                                        this.player.setState(31);
                                        this.player.centerX = this.column * 40 + 20;
                                        this.stateTimer = 0;
                                        break;
                                    }
                                }
                            }
                        }

                        // In state 33 flight the lane tiles still apply: 3 sets health to 0, 5
                        // hurts under the contactState cooldown, and 6 starts a gate dash with the
                        // lane snapped to any gate within 50 px.
                        if (this.player.state == 33) {
                            if (HudScreen.isInRange(this.topLane.y, this.topLane.y + this.topLane.height, this.player.worldY)) {
                                this.laneOffset = this.player.worldY - this.topLane.y;
                                if (this.laneOffset > 0 && this.laneOffset < this.topLane.height) {
                                    switch (tileAt(this.topLane, this.player.centerX, this.laneOffset)) {
                                        case 3:
                                            this.player.health = 0;
                                            break;
                                        case 5:
                                            if (this.contactState == 0) {
                                                --this.player.health;
                                                this.contactState = 1;
                                            }
                                            break;
                                        case 6:
                                            if (this.player.state != 31) {
                                                this.player.setState(31);
                                                this.scrollState = 0;

                                                for (int slot = 0; slot < this.gatePoints.length; ++slot) {
                                                    if (slot % 2 == 0) {
                                                        continue;
                                                    }
                                                    if (Math.abs(this.gatePoints[slot] + this.topLane.y - this.player.centerY) < 50) {
                                                        this.topLane.y = this.player.centerY - this.gatePoints[slot] - 13;
                                                        this.bottomLane.y = this.topLane.y - this.bottomLane.height;
                                                        HudScreen.viewport.y = this.topLane.y - this.bottomLane.height;
                                                        this.stateTimer = 0;
                                                        break;
                                                    }
                                                }
                                                this.dashing = true;
                                            }
                                            break;
                                    }
                                }
                            }

                            if (HudScreen.isInRange(this.bottomLane.y, this.bottomLane.y + this.bottomLane.height, this.player.worldY)) {
                                this.laneOffset = this.player.worldY - this.bottomLane.y;
                                if (this.laneOffset > 0 && this.laneOffset < this.topLane.height) {
                                    switch (tileAt(this.bottomLane, this.player.centerX, this.laneOffset)) {
                                        case 3:
                                            this.player.health = 0;
                                            break;
                                        case 5:
                                            if (this.contactState == 0) {
                                                --this.player.health;
                                                this.contactState = 1;
                                            }
                                            break;
                                        case 6:
                                            if (this.player.state != 31) {
                                                this.player.setState(31);

                                                for (int slot = 0; slot < this.gatePoints.length; ++slot) {
                                                    if (slot % 2 == 0) {
                                                        continue;
                                                    }
                                                    if (Math.abs(this.gatePoints[slot] + this.bottomLane.y - this.player.centerY) < 50) {
                                                        System.out.println("change");
                                                        this.bottomLane.y = -this.gatePoints[slot] + this.player.worldY - 13;
                                                        this.topLane.y = this.bottomLane.y + this.bottomLane.height;
                                                        HudScreen.viewport.y = this.bottomLane.y;
                                                        this.stateTimer = 0;
                                                        break;
                                                    }
                                                }
                                                this.dashing = true;
                                            }
                                            // Every tick on a bottom-lane tile 6 adds 15 to
                                            // penalty, even while a dash is already running.
                                            this.penalty += 15;
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                }

                // Normal tile tests while not flying, with the same tile meanings as during
                // flight.
                if (HudScreen.isInRange(this.topLane.y, this.topLane.y + this.topLane.height, this.player.worldY)) {
                    this.laneOffset = this.player.worldY - this.topLane.y;
                    if (this.laneOffset > 0 && this.laneOffset < this.topLane.height) {
                        switch (tileAt(this.topLane, this.player.centerX, this.laneOffset)) {
                            case 3:
                                this.player.health = 0;
                                break;
                            case 5:
                                if (this.contactState == 0) {
                                    --this.player.health;
                                    this.contactState = 1;
                                }
                                break;
                            case 6:
                                if (this.player.state != 31) {
                                    this.player.setState(31);
                                    this.scrollState = 0;

                                    for (int slot = 0; slot < this.gatePoints.length; ++slot) {
                                        if (slot % 2 == 0) {
                                            continue;
                                        }
                                        if (Math.abs(this.gatePoints[slot] + this.topLane.y - this.player.centerY) < 50) {
                                            this.topLane.y = this.player.centerY - this.gatePoints[slot] - 13;
                                            this.bottomLane.y = this.topLane.y - this.bottomLane.height;
                                            HudScreen.viewport.y = this.topLane.y - this.bottomLane.height;
                                            this.stateTimer = 0;
                                            break;
                                        }
                                    }
                                    this.dashing = true;
                                }
                                break;
                        }
                    }
                }

                if (HudScreen.isInRange(this.bottomLane.y, this.bottomLane.y + this.bottomLane.height, this.player.worldY)) {
                    // After the ending starts, an offset of 0 fails the greater-than-zero test, so
                    // bottom-lane tiles are ignored.
                    if (!this.battleStarted) {
                        this.laneOffset = this.player.worldY - this.bottomLane.y;
                    } else {
                        this.laneOffset = 0;
                    }
                    if (this.laneOffset > 0 && this.laneOffset < this.topLane.height) {
                        // Any inner contact with the bottom lane resets the dash phase to 0.
                        this.scrollState = 0;
                        switch (tileAt(this.bottomLane, this.player.centerX, this.laneOffset)) {
                            case 3:
                                this.player.health = 0;
                                break;
                            case 5:
                                if (this.contactState == 0) {
                                    --this.player.health;
                                    this.contactState = 1;
                                }
                                break;
                            case 6:
                                if (this.player.state != 31) {
                                    this.player.setState(31);

                                    for (int slot = 0; slot < this.gatePoints.length; ++slot) {
                                        if (slot % 2 == 0) {
                                            continue;
                                        }
                                        if (Math.abs(this.gatePoints[slot] + this.bottomLane.y - this.player.centerY) < 50) {
                                            this.bottomLane.y = -this.gatePoints[slot] + this.player.worldY - 13;
                                            this.topLane.y = this.bottomLane.y + this.bottomLane.height;
                                            HudScreen.viewport.y = this.bottomLane.y;
                                            this.stateTimer = 0;
                                            break;
                                        }
                                    }
                                    this.dashing = true;
                                }
                                this.penalty += 15;
                                break;
                        }
                    }
                }
                break;
        }

        if (this.contactState > 1) {
            this.contactState = 0;
        }
        if (this.contactState == 1) {
            ++this.contactState;
        }

        // Unlike tick, the end of phase 2 here returns the player to flight state 33 and moves the
        // view 30 px further back. stateTimer only counts up in the state 31 block above.
        if (this.dashing) {
            switch (this.scrollState) {
                case 0:
                    if (this.stateTimer >= 10) {
                        this.scrollState = 1;
                        HudScreen.viewport.y -= 20;
                    }
                    break;
                case 2:
                    if (this.stateTimer >= 10) {
                        this.scrollState = 0;
                        this.player.setState(33);
                        this.dashing = false;
                        HudScreen.viewport.y -= 30;
                    }
                    break;
            }
        } else {
            this.stateTimer = 0;
        }

        if (!this.dashing) {
            HudScreen.viewport.y += this.scrollSpeed;
        } else if (this.scrollState == 1) {
            HudScreen.viewport.y -= this.scrollStep;
        }

        if (HudScreen.viewport.y > 0) {
            HudScreen.viewport.y = 0;
        }
        // Below -5552, the start of the 5760 px level, the view is clamped to 208 - height, and a
        // player in state 31 drops into flight and falls.
        if (HudScreen.viewport.y < -5552) {
            HudScreen.viewport.y = 208 - HudScreen.viewport.height;
            if (this.player.state == 31) {
                this.player.setState(33);
                this.player.fall();
            }
        }

        // The lanes are re-derived from the view every tick: topLane one lane height below the
        // view origin and bottomLane above it. Earlier snaps therefore last only through the
        // viewport.y they set.
        this.topLane.y = HudScreen.viewport.y + this.topLane.height;
        this.bottomLane.y = this.topLane.y - this.bottomLane.height;

        ++this.frame;
        if (this.frame > 1000) {
            this.frame = 0;
        }

        this.checkRoundEnd();
    }

    /**
     * Per-tick update for stage 22: free movement, flocks, bomber, enemies, drops and the boss.
     */
    protected final void updateBattle() {
        if (this.inIntro) {
            GameScreen.skipAllowed = false;
        } else {
            GameScreen.skipAllowed = true;
        }

        // The lanes follow the horizontal view even before the load check. topLane is null until
        // loadStage builds it.
        if (this.topLane != null) {
            this.topLane.x = HudScreen.viewport.x;
            this.bottomLane.x = HudScreen.viewport.x;
        }

        if (!GameScreen.stageLoaded) {
            this.loadStage();
            return;
        }
        if (GameScreen.loadingProgress < 60) {
            return;
        }
        if (GameScreen.skipRequested) {
            return;
        }
        // Unlike the other stages, frame is not advanced here during the intro; render's stage 22
        // intro does that.
        if (this.inIntro) {
            return;
        }
        if (this.gameOver || this.levelClear) {
            ++this.frame;
            return;
        }

        if (this.waveActive) {
            if (this.frame == 11) {
                this.resetRound();
            }
            if (this.frame == 34) {
                this.waveActive = false;
            }
            ++this.frame;
            return;
        }

        switch (GameScreen.currentScreen) {
            case 0x16:
                // The boss phase begins after 120 elapsed seconds. resetRound sets elapsedSeconds
                // back to 0.
                if (HudScreen.elapsedSeconds >= 120 && !this.battleStarted) {
                    this.battleStarted = true;
                }

                // the boss appears once no enemy, bomber or flock member is left
                if (this.battleStarted && this.blockTank == null) {
                    boolean fieldEmpty = true;
                    for (int slot = 0; slot < this.enemies.length; ++slot) {
                        if (this.enemies[slot] != null) {
                            fieldEmpty = false;
                            break;
                        }
                    }
                    if (fieldEmpty && !this.bomberActive) {
                        for (int slot = 0; slot < this.flockAlive.length; ++slot) {
                            if (this.flockAlive[slot]) {
                                fieldEmpty = false;
                                break;
                            }
                        }
                        if (fieldEmpty) {
                            // The boss (kind 17) starts above the screen at y -80 in state 12 and
                            // descends.
                            this.blockTank = new Lance(17, 104, -80, 0);
                            this.blockTank.setState(12);
                        }
                    }
                }
                break;
        }

        switch (GameScreen.currentScreen) {
            case 0x16:
                // climbBoost is cleared every tick and set again only on an upward move.
                this.climbBoost = 0;
                // When heldKey equals NO_KEY, held keys are polled in the order 4, 2, 8, 6,
                // so left wins over up, down and right.
                if ((HudScreen.lastKey = Renderer.heldKey) == Renderer.NO_KEY) {
                    if (GameScreen.isKeyHeld(52)) {
                        HudScreen.lastKey = 52;
                    } else if (GameScreen.isKeyHeld(50)) {
                        HudScreen.lastKey = 50;
                    } else if (GameScreen.isKeyHeld(56)) {
                        HudScreen.lastKey = 56;
                    } else if (GameScreen.isKeyHeld(54)) {
                        HudScreen.lastKey = 54;
                    }
                }

                // Steps per tick: right and left 6 px, down 12, up 4. The position is then clamped
                // to 0..208 on both axes.
                switch (HudScreen.lastKey) {
                    case -4:
                    case 54:
                        this.player.centerX += 6;
                        break;
                    case -3:
                    case 52:
                        this.player.centerX -= 6;
                        break;
                    case -2:
                    case 56:
                        this.player.centerY += 12;
                        break;
                    case -1:
                    case 50:
                        this.climbBoost = -4;
                        this.player.centerY -= 4;
                        break;
                }

                this.player.centerX = HudScreen.clampValue(0, 208, this.player.centerX);
                this.player.centerY = HudScreen.clampValue(0, 208, this.player.centerY);

                // Snapshot of shot positions for the per-pixel shot sweep further down.
                for (int slot = 0; slot < this.playerShots.length; ++slot) {
                    this.savedShotY[slot] = this.playerShots[slot].y;
                }
                for (int slot = 0; slot < this.leftShots.length; ++slot) {
                }

                if (!this.waveActive) {
                    this.flockCount = 0;
                    // The leader moves 4 px along flockAngle. Followers trail member * 20 px
                    // higher and member * scaledCos(angle, 18) behind in x.
                    this.flockX[0] += Angles.scaledCos(this.flockAngle, 4);
                    this.flockY[0] += Angles.scaledSin(this.flockAngle, 4);
                    for (int member = 1; member < this.flockY.length; ++member) {
                        this.flockX[member] = this.flockX[0] - member * Angles.scaledCos(this.flockAngle, 18);
                        this.flockY[member] = this.flockY[0] - member * 20;
                    }

                    // When member 2 crosses x 100 to 108 while alive and in formation, every
                    // living member starts diving at a point 30 px above the player's centre.
                    if (HudScreen.isInRange(100, 108, this.flockX[2]) && this.flockAlive[2] && !this.flockDiving[2]) {
                        for (int member = 0; member < this.flockY.length; ++member) {
                            if (this.flockAlive[member]) {
                                this.flockDiving[member] = true;
                                this.diveX[member] = this.flockX[member];
                                this.diveY[member] = this.flockY[member];
                                this.diveAngles[member] = Angles.angleOf(this.player.centerX - this.diveX[member], this.player.centerY - this.flockY[member] - 30);
                            }
                        }
                    }

                    for (int member = 0; member < this.flockY.length; ++member) {
                        if (this.flockDiving[member]) {
                            this.diveX[member] += Angles.scaledCos(this.diveAngles[member], 6);
                            this.diveY[member] += Angles.scaledSin(this.diveAngles[member], 6);
                            this.flockBoxes[member].setPos(this.diveX[member] - 9, this.diveY[member] - 6);
                        }
                    }

                    // A leader outside playArea dies. After that, each follower is removed when
                    // outside and counted while inside; while the leader lives, the whole flock
                    // counts as 5.
                    if (!HudScreen.playArea.contains(this.flockX[0], this.flockY[0])) {
                        this.flockAlive[0] = false;
                    }

                    if (!this.flockAlive[0]) {
                        for (int member = 0; member < this.flockY.length; ++member) {
                            if (this.flockAlive[member]) {
                                if (!HudScreen.playArea.contains(this.flockX[member], this.flockY[member])) {
                                    this.flockAlive[member] = false;
                                } else {
                                    ++this.flockCount;
                                }
                            }
                        }
                    } else {
                        this.flockCount = 5;
                    }

                    // Diving members still inside playArea also count, and those that left stop
                    // diving.
                    for (int member = 0; member < this.flockY.length; ++member) {
                        if (this.flockDiving[member]) {
                            if (HudScreen.playArea.contains(this.diveX[member], this.diveY[member])) {
                                this.flockDiving[member] = true;
                                ++this.flockCount;
                            } else {
                                this.flockDiving[member] = false;
                            }
                        }
                    }

                    if (this.flockCount <= 0) {
                        ++this.flockIdleTimer;
                        // A new flock needs more than spawnDelay idle ticks. It may appear before
                        // the boss phase, or once the boss exists and has finished its descent,
                        // but not while the boss is absent or descending during the boss phase.
                        if (this.flockIdleTimer > this.spawnDelay && (!this.battleStarted || this.blockTank != null && this.blockTank.state != 12)) {
                            this.flockIdleTimer = 0;
                            // Even odds of entering from the left heading 30 to 60 degrees or from
                            // the right heading 120 to 150. Followers are placed behind the leader
                            // as in the formation step.
                            if (HudScreen.randomChance(2)) {
                                this.flockAngle = Renderer.random(30, 60);
                                this.flockX[0] = Renderer.random(-30, 30);
                                this.flockY[0] = 0;
                            } else {
                                this.flockAngle = Renderer.random(120, 150);
                                this.flockX[0] = Renderer.random(178, 238);
                                this.flockY[0] = 0;
                            }
                            this.flockAlive[0] = true;
                            this.flockDiving[0] = false;
                            for (int member = 1; member < this.flockY.length; ++member) {
                                this.flockX[member] = this.flockX[0] - member * Angles.scaledCos(this.flockAngle, 18);
                                this.flockY[member] = this.flockY[0] - member * 20;
                                this.flockAlive[member] = true;
                                this.flockDiving[member] = false;
                            }
                        }
                    }
                }

                if (!this.waveActive) {
                    this.liveShotCount = 0;
                    switch (this.shotPattern) {
                        case 1:
                            // Pattern 1 moves each shot along its own fan angle, and pattern 2
                            // moves all of them along the shared aimAngle. Shots leaving playArea
                            // become inactive.
                            for (int shot = 0; shot < this.spreadShotActive.length; ++shot) {
                                if (this.spreadShotActive[shot]) {
                                    this.spreadShotX[shot] += Angles.scaledCos(this.spreadAngles[shot], this.shotSpeed);
                                    this.spreadShotY[shot] += Angles.scaledSin(this.spreadAngles[shot], this.shotSpeed);
                                    if (!HudScreen.playArea.contains(this.spreadShotX[shot], this.spreadShotY[shot])) {
                                        this.spreadShotActive[shot] = false;
                                    } else {
                                        ++this.liveShotCount;
                                    }
                                }
                            }
                            break;
                        case 2:
                            for (int shot = 0; shot < this.spreadShotActive.length; ++shot) {
                                if (this.spreadShotActive[shot]) {
                                    this.spreadShotX[shot] += Angles.scaledCos(this.aimAngle, this.shotSpeed);
                                    this.spreadShotY[shot] += Angles.scaledSin(this.aimAngle, this.shotSpeed);
                                    if (!HudScreen.playArea.contains(this.spreadShotX[shot], this.spreadShotY[shot])) {
                                        this.spreadShotActive[shot] = false;
                                    } else {
                                        ++this.liveShotCount;
                                    }
                                }
                            }
                            break;
                    }

                    if (this.bomberActive) {
                        // The bomber flies in at 4 px per tick until y passes 60, then fires once
                        // no shot remains and fireTimer exceeds fireDelay.
                        if (this.bomberY <= 60) {
                            this.bomberY += 4;
                        } else if (this.liveShotCount <= 0) {
                            if (this.fireTimer > this.fireDelay) {
                                this.fireTimer = 0;
                                switch (this.shotPattern) {
                                    case 1:
                                        for (int shot = 0; shot < this.spreadShotActive.length; ++shot) {
                                            this.spreadShotActive[shot] = true;
                                            this.spreadShotX[shot] = this.bomberX;
                                            this.spreadShotY[shot] = this.bomberY;
                                        }
                                        break;
                                    case 2:
                                        // Aimed burst: four shots spaced 15 px apart along the
                                        // line toward a point 30 px above the player, all moving
                                        // along aimAngle.
                                        for (int shot = 0; shot < this.spreadShotActive.length; ++shot) {
                                            this.spreadShotActive[shot] = true;
                                            this.aimAngle = Angles.angleOf(this.player.centerX - this.bomberX, this.player.centerY - this.bomberY - 30);
                                            this.spreadShotX[shot] = this.bomberX + Angles.scaledCos(this.aimAngle, 15) * shot;
                                            this.spreadShotY[shot] = this.bomberY + Angles.scaledSin(this.aimAngle, 15) * shot;
                                        }
                                        break;
                                }
                            } else {
                                ++this.fireTimer;
                            }
                        }
                        this.bomberBox.setPos(this.bomberX - 9, this.bomberY - 6);
                    } else if (this.liveShotCount <= 0) {
                        ++this.bomberIdleTimer;
                        if (this.bomberIdleTimer > this.spawnDelay) {
                            if (!this.battleStarted || this.blockTank != null && this.blockTank.state != 12) {
                                this.shotPattern = HudScreen.randomChance(2) ? 1 : 2;
                                this.bomberActive = true;
                                this.bomberX = Renderer.random(30, 178);
                                this.bomberY = 0;
                                this.fireTimer = 0;
                                for (int shot = 0; shot < this.spreadShotActive.length; ++shot) {
                                    this.spreadShotActive[shot] = false;
                                }
                                this.bomberBox.setPos(this.bomberX - 9, this.bomberY - 6);
                                this.bomberIdleTimer = 0;
                                this.bomberBox.setPos(this.bomberX - 9, this.bomberY - 6);
                            }
                        } else {
                            this.bomberBox.setPos(this.bomberX - 9, this.bomberY - 6);
                        }
                    } else {
                        this.bomberBox.setPos(this.bomberX - 9, this.bomberY - 6);
                    }
                }

                // Integer division happens first. elapsedSeconds 0..29 gives 40, 30..59 gives 30,
                // 90..119 gives 10 and 120 gives 0. Larger timers give negative delays, so the
                // idle timers pass on every tick.
                this.spawnDelay = 40 - HudScreen.elapsedSeconds / 30 * 10;
                HudScreen.updateTimer();
                break;
        }

        switch (GameScreen.currentScreen) {
            case 0x16:
                for (int slot = 0; slot < this.playerShots.length; ++slot) {
                    if (this.playerShots[slot].y > -30) {
                        // Player shots rise 8 px, or 12 px while climbBoost is -4.
                        this.playerShots[slot].y = this.playerShots[slot].y - 8 + this.climbBoost;
                    }
                }

                // Enemy shots fall 6 px until they reach the parking value of 238.
                for (int slot = 0; slot < this.leftShots.length; ++slot) {
                    if (this.leftShots[slot].y < 238) {
                        this.leftShots[slot].y += 6;
                    }
                }

                for (int slot = 0; slot < this.rightShots.length; ++slot) {
                    if (this.rightShots[slot].y < 238) {
                        this.rightShots[slot].y += 6;
                    }
                }

                for (int slot = 0; slot < this.bossLeftShots.length; ++slot) {
                    if (this.bossLeftShots[slot].y < 238) {
                        this.bossLeftShots[slot].y += 6;
                    }
                    if (this.bossRightShots[slot].y < 238) {
                        this.bossRightShots[slot].y += 6;
                    }
                }

                if (!this.waveActive && GameScreen.currentScreen == 0x16) {
                    if (this.blockTank != null) {
                        switch (this.blockTank.state) {
                            case 2:
                                // Orbit: the angle bounces between 0 and 180 by 3 per tick, with x
                                // = 104 + scaledCos(angle, 84) and y = 30 + scaledSin(angle,
                                // bossOrbitY - 30).
                                this.bossAngle += this.bossAngleRising ? 3 : -3;
                                if (this.bossAngle >= 180) {
                                    this.bossAngle = 180;
                                    this.bossAngleRising = false;
                                }
                                if (this.bossAngle <= 0) {
                                    this.bossAngle = 0;
                                    this.bossAngleRising = true;
                                }

                                this.blockTank.x = Angles.scaledCos(this.bossAngle, 84) + 104;
                                this.blockTank.y = Angles.scaledSin(this.bossAngle, this.bossOrbitY - 30) + 30;

                                // Walks down from the last shot pair while both shots are parked.
                                // Because slot 2 is checked first, the boss fires again once the
                                // last volley's final pair has parked.
                                for (int slot = this.bossLeftShots.length - 1; slot >= 0
                                        && (this.bossLeftShots[slot].y >= 228 && this.bossRightShots[slot].y >= 228); --slot) {
                                    this.blockTank.setState(3);
                                }
                                break;
                            case 3:
                                // Volley: six shots alternating left and right, 3 ticks apart at
                                // stateTime 1, 4, 7, 10, 13 and 16. After 19 the boss returns to
                                // its orbit.
                                if (this.blockTank.stateTime == 1) {
                                    this.bossLeftShots[0].x = this.blockTank.x - 15;
                                    this.bossLeftShots[0].y = this.blockTank.y;
                                }
                                if (this.blockTank.stateTime == 4) {
                                    this.bossRightShots[0].x = this.blockTank.x + 3;
                                    this.bossRightShots[0].y = this.blockTank.y;
                                }
                                if (this.blockTank.stateTime == 7) {
                                    this.bossLeftShots[1].x = this.blockTank.x - 15;
                                    this.bossLeftShots[1].y = this.blockTank.y;
                                }
                                if (this.blockTank.stateTime == 10) {
                                    this.bossRightShots[1].x = this.blockTank.x + 3;
                                    this.bossRightShots[1].y = this.blockTank.y;
                                }
                                if (this.blockTank.stateTime == 13) {
                                    this.bossLeftShots[2].x = this.blockTank.x - 15;
                                    this.bossLeftShots[2].y = this.blockTank.y;
                                }
                                if (this.blockTank.stateTime == 16) {
                                    this.bossRightShots[2].x = this.blockTank.x + 3;
                                    this.bossRightShots[2].y = this.blockTank.y;
                                }
                                if (this.blockTank.stateTime > 19) {
                                    this.blockTank.setState(2);
                                }
                                break;
                            case 4:
                                // State 4 holds for 10 ticks after a hit before the orbit resumes.
                                if (this.blockTank.stateTime >= 10) {
                                    this.blockTank.setState(2);
                                }
                                break;
                            case 12:
                                // The boss descends 6 px per tick until y 80, and that y becomes
                                // the base of the orbit radius.
                                this.blockTank.y += 6;
                                if (this.blockTank.y >= 80) {
                                    this.bossOrbitY = this.blockTank.y;
                                    this.blockTank.setState(2);
                                }
                                break;
                        }

                        this.blockTank.move();
                        this.blockTank.animate();
                        this.blockTank.tick();
                        this.blockTank.updateFrame();
                    }

                    for (int slot = 0; slot < this.enemies.length; ++slot) {
                        if (this.enemies[slot] == null) {
                            // Before the boss phase, an empty slot fills on one draw in four (when
                            // Renderer.random(1, 4) gives 4) with a kind-13 enemy descending from
                            // y -50. During the boss phase nothing spawns, and a descending boss
                            // stops the loop.
                            if (!this.battleStarted) {
                                if (Renderer.random(1, 4) != 4) {
                                    continue;
                                }
                                this.enemies[slot] = new Lance(13, 100, -50, 0);
                                this.enemyTimers[slot] = 0;

                                // With the single slot that stage 22 allocates, the only entry is
                                // the new enemy at x 100, so its x is drawn from random(130, 178).
                                for (int other = 0; other < this.enemies.length; ++other) {
                                    if (this.enemies[other].x > 104) {
                                        this.enemies[slot].x = Renderer.random(30, this.enemies[other].x - 30);
                                    } else {
                                        this.enemies[slot].x = Renderer.random(this.enemies[other].x + 30, 178);
                                    }
                                }

                                this.enemies[slot].setState(12);
                            } else if (this.blockTank != null && this.blockTank.state == 12) {
                                break;
                            }

                            if (this.enemies[slot] == null) {
                                continue;
                            }
                        }

                        switch (this.enemies[slot].state) {
                            case 2:
                                switch (this.enemies[slot].kind) {
                                    case 13:
                                        // State 2 is the attack state. After 100 ticks alive the
                                        // enemy turns to leave (state 25 rightward if x > 104,
                                        // else 24 leftward). Kind 13 also tracks the player at 3
                                        // px per tick, and every kind fires again once both its
                                        // shots are parked.
                                        if (this.enemyTimers[slot] > 100) {
                                            this.enemies[slot].setState(this.enemies[slot].x > 104 ? 25 : 24);
                                            break;
                                        }
                                        if (this.enemies[slot].x < this.player.centerX) {
                                            this.enemies[slot].x += 3;
                                        } else {
                                            this.enemies[slot].x -= 3;
                                        }
                                        if (this.leftShots[slot].y >= 238 && this.rightShots[slot].y >= 238) {
                                            this.enemies[slot].setState(3);
                                        }
                                        break;
                                    case 14:
                                        if (this.enemyTimers[slot] > 100) {
                                            this.enemies[slot].setState(this.enemies[slot].x > 104 ? 25 : 24);
                                            break;
                                        }
                                        if (this.leftShots[slot].y >= 238 && this.rightShots[slot].y >= 238) {
                                            this.enemies[slot].setState(3);
                                        }
                                        break;
                                    case 17:
                                        if (this.enemyTimers[slot] > 100) {
                                            this.enemies[slot].setState(this.enemies[slot].x > 104 ? 25 : 24);
                                            break;
                                        }
                                        if (this.leftShots[slot].y >= 238 && this.rightShots[slot].y >= 238) {
                                            this.enemies[slot].setState(3);
                                        }
                                        break;
                                }
                                break;

                            case 3:
                                switch (this.enemies[slot].kind) {
                                    // Firing windows: kinds 13 and 14 release both shots together
                                    // at stateTime 1, while kind 17 releases left at 1 and right
                                    // at 7. Kinds 13 and 17 resume attacking after 12 ticks, kind
                                    // 14 after 6.
                                    case 13:
                                        if (this.enemies[slot].stateTime > 12) {
                                            this.enemies[slot].setState(2);
                                        }
                                        if (this.enemies[slot].stateTime == 1) {
                                            this.leftShots[slot].x = this.enemies[slot].x - 12;
                                            this.rightShots[slot].x = this.enemies[slot].x;
                                            this.leftShots[slot].y = this.enemies[slot].y;
                                            this.rightShots[slot].y = this.enemies[slot].y;
                                        }
                                        break;
                                    case 14:
                                        if (this.enemies[slot].stateTime > 6) {
                                            this.enemies[slot].setState(2);
                                        }
                                        if (this.enemies[slot].stateTime == 1) {
                                            this.leftShots[slot].x = this.enemies[slot].x - 12;
                                            this.rightShots[slot].x = this.enemies[slot].x;
                                            this.leftShots[slot].y = this.enemies[slot].y;
                                            this.rightShots[slot].y = this.enemies[slot].y;
                                        }
                                        break;
                                    case 17:
                                        if (this.enemies[slot].stateTime > 12) {
                                            this.enemies[slot].setState(2);
                                        }
                                        if (this.enemies[slot].stateTime == 1) {
                                            this.leftShots[slot].x = this.enemies[slot].x - 15;
                                            this.leftShots[slot].y = this.enemies[slot].y;
                                        }
                                        if (this.enemies[slot].stateTime == 7) {
                                            this.rightShots[slot].x = this.enemies[slot].x + 3;
                                            this.rightShots[slot].y = this.enemies[slot].y;
                                        }
                                        break;
                                }
                                break;

                            case 4:
                                // State 4 is the hit reaction set by a player shot. After 10 ticks
                                // a destroyed enemy is removed and counted with recordHit;
                                // otherwise it returns to state 2.
                                if (this.enemies[slot].stateTime >= 10) {
                                    if (this.enemies[slot].hitsLeft <= 0) {
                                        if (this.enemies[slot].kind == 13) {
                                            // Only kind 13 drops a pickup, at (x - 22, y - 14),
                                            // into the first free drop slot. If all three slots
                                            // are busy, nothing drops.
                                            int dropAtX = this.enemies[slot].x - 22;
                                            int dropAtY = this.enemies[slot].y - 14;

                                            for (int drop = 0; drop < this.dropState.length; ++drop) {
                                                if (this.dropState[drop] <= 0) {
                                                    this.dropX[drop] = dropAtX;
                                                    this.dropY[drop] = dropAtY;
                                                    this.dropState[drop] = 1;
                                                    this.dropBoxes[drop] = new Collision(this.dropX[drop], this.dropY[drop], 14, 14);
                                                    break;
                                                }
                                            }
                                        }

                                        this.enemies[slot] = null;
                                        HudScreen.recordHit();
                                        break;
                                    }
                                    this.enemies[slot].setState(2);
                                }
                                break;

                            case 12:
                                // The enemy descends 6 px per tick to y 80, then starts attacking.
                                this.enemies[slot].y += 6;
                                if (this.enemies[slot].y >= 80) {
                                    this.enemies[slot].setState(2);
                                }
                                break;

                            case 24:
                                // Exit states move the enemy 6 px per tick until it leaves the x
                                // range below.
                                this.enemies[slot].x -= 6;
                                break;

                            case 25:
                                this.enemies[slot].x += 6;
                                break;
                        }

                        if (this.enemies[slot] != null) {
                            this.enemies[slot].move();
                            this.enemies[slot].animate();
                            this.enemies[slot].tick();
                            this.enemies[slot].updateFrame();

                            ++this.enemyTimers[slot];
                            // Enemies outside x -30..238 are freed together with their timer.
                            if (!HudScreen.isInRange(-30, 238, this.enemies[slot].x)) {
                                this.enemies[slot] = null;
                                this.enemyTimers[slot] = 0;
                            }
                        }
                    }
                }

                // dropped pickups fall, bounce at the bottom and shorten the fire interval when collected
                for (int drop = 0; drop < this.dropState.length; ++drop) {
                    if (this.dropState[drop] <= 0) {
                        continue;
                    }

                    // A drop falls 4 px per tick, and reaching 194 starts a bounce.
                    if (this.dropBouncing[drop] == 0) {
                        this.dropY[drop] += 4;
                    }

                    if (this.dropBouncing[drop] == 1) {
                        this.dropY[drop] -= this.dropBounce[drop];
                        --this.dropBounce[drop];
                        if (this.dropBounce[drop] <= 0) {
                            this.dropBouncing[drop] = 0;
                            this.dropBounce[drop] = 10;
                        }
                    }

                    if (this.dropY[drop] >= 194) {
                        this.dropBouncing[drop] = 1;
                    }

                    this.dropBoxes[drop].setPos(this.dropX[drop], this.dropY[drop]);
                    // Collecting a falling drop shortens the auto-fire period: 16, 12, 8, then 4
                    // for all later pickups.
                    if (Collision.intersects(this.player.hitbox, this.dropBoxes[drop]) && this.dropState[drop] == 1) {
                        this.dropState[drop] = 2;
                        this.autoFireInterval -= 4;
                        if (this.autoFireInterval < 4) {
                            this.autoFireInterval = 4;
                        }
                    }
                }
                break;
        }

        this.player.move();
        this.player.tick();

        switch (GameScreen.currentScreen) {
            case 0x16:
                for (int slot = 0; slot < this.leftShots.length; ++slot) {
                }

                // Each enemy shot touching the player costs one health, parks the shot and spawns
                // an effect 50 px lower plus the listed offset.
                for (int slot = 0; slot < this.leftShots.length; ++slot) {
                    if (this.leftShots[slot].y < 238 && Collision.intersects(this.player.hitbox, this.leftShots[slot])) {
                        HudScreen.spawnEffect(this.leftShots[slot].x + 10, this.leftShots[slot].y + 35 - -50);
                        this.leftShots[slot].y = 238;
                        this.player.hitThisFrame = true;
                        --this.player.health;
                    }
                }

                for (int slot = 0; slot < this.rightShots.length; ++slot) {
                    if (this.rightShots[slot].y < 238 && Collision.intersects(this.player.hitbox, this.rightShots[slot])) {
                        HudScreen.spawnEffect(this.rightShots[slot].x + 10, this.rightShots[slot].y + 25 - -50);
                        this.rightShots[slot].y = 238;
                        this.player.hitThisFrame = true;
                        --this.player.health;
                    }
                }

                // test each shot at every pixel it moved this tick
                for (int slot = 0; slot < this.playerShots.length; ++slot) {
                    if (this.playerShots[slot].y > -30) {
                        int startY = this.savedShotY[slot];
                        // The shot is placed at startY down to its moved y. All target kinds are
                        // tested at each step, so one shot may hit several at the same position
                        // before it is parked at -30.
                        for (int step = 0; step <= 8 - this.climbBoost; ++step) {
                            this.playerShots[slot].y = startY - step;

                            for (int enemySlot = 0; enemySlot < this.enemies.length; ++enemySlot) {
                                if (this.enemies[enemySlot] != null && this.enemies[enemySlot].state != 4
                                        && Collision.intersects(this.playerShots[slot], this.enemies[enemySlot].hitBox)) {
                                    // An enemy already in hit state 4 is skipped, so it cannot be
                                    // hit again until it leaves that state.
                                    this.bulletContactMask[slot] = true;
                                    HudScreen.spawnEffect(this.enemies[enemySlot].hitX, this.enemies[enemySlot].hitY - -50);
                                    this.enemies[enemySlot].setState(4);
                                    --this.enemies[enemySlot].hitsLeft;
                                    break;
                                }
                            }

                            for (int member = 0; member < this.flockAlive.length; ++member) {
                                // The flock box is moved to the formation position before the
                                // test, so a shot can only hit members at their formation point.
                                if (this.flockAlive[member]) {
                                    this.flockBoxes[member].setPos(this.flockX[member] - 9, this.flockY[member] - 6);
                                    if (Collision.intersects(this.playerShots[slot], this.flockBoxes[member])) {
                                        this.bulletContactMask[slot] = true;
                                        HudScreen.spawnEffect(this.flockX[member], this.flockY[member] - -50);
                                        this.flockAlive[member] = false;
                                        HudScreen.recordHit();
                                        break;
                                    }
                                }
                            }

                            if (Collision.intersects(this.playerShots[slot], this.bomberBox) && this.bomberActive) {
                                this.bulletContactMask[slot] = true;
                                HudScreen.spawnEffect(this.bomberX, this.bomberY - -50);
                                this.bomberActive = false;
                                HudScreen.recordHit();
                            }

                            // The boss loses one hit per shot contact. Its defeat is handled after
                            // the lane scrolling below.
                            if (this.blockTank != null && Collision.intersects(this.playerShots[slot], this.blockTank.hitBox)) {
                                this.bulletContactMask[slot] = true;
                                HudScreen.spawnEffect(this.blockTank.hitX, this.blockTank.hitY - -50);
                                --this.blockTank.hitsLeft;
                            }

                            if (this.bulletContactMask[slot]) {
                                this.playerShots[slot].y = -30;
                                break;
                            }
                        }
                    }
                }

                // Contact damage order: a diving member, then a formation member, then spread
                // shots, each checked only if nothing hit earlier in this tick. Unlike the first
                // two, the spread-shot loop does not stop at a hit, so two shots overlapping the
                // player cost two health.
                if (!this.player.hitThisFrame) {
                    for (int member = 0; member < this.flockAlive.length; ++member) {
                        if (this.flockDiving[member] && this.player.hitbox.contains(this.diveX[member], this.diveY[member])) {
                            this.player.hitThisFrame = true;
                            --this.player.health;
                            this.flockDiving[member] = false;
                            break;
                        }
                    }

                    if (!this.player.hitThisFrame) {
                        for (int member = 0; member < this.flockAlive.length; ++member) {
                            if (this.flockAlive[member] && Collision.intersects(this.player.hitbox, this.flockBoxes[member])) {
                                HudScreen.spawnEffect(this.flockX[member], this.flockY[member] - -50);
                                this.flockAlive[member] = false;
                                this.player.hitThisFrame = true;
                                --this.player.health;
                                break;
                            }
                        }

                        if (!this.player.hitThisFrame) {
                            for (int shot = 0; shot < this.spreadShotX.length; ++shot) {
                                if (this.spreadShotActive[shot] && this.player.hitbox.contains(this.spreadShotX[shot], this.spreadShotY[shot])) {
                                    this.spreadShotActive[shot] = false;
                                    this.player.hitThisFrame = true;
                                    --this.player.health;
                                }
                            }
                        }
                    }
                }

                // Boss shots are tested only while nothing else has hit the player this tick.
                for (int slot = 0; slot < this.bossLeftShots.length && !this.player.hitThisFrame; ++slot) {
                    if (Collision.intersects(this.player.hitbox, this.bossLeftShots[slot])) {
                        --this.player.health;
                        this.player.hitThisFrame = true;
                        HudScreen.spawnEffect(this.bossLeftShots[slot].x, this.bossLeftShots[slot].y - -50);
                        break;
                    }
                    if (Collision.intersects(this.player.hitbox, this.bossRightShots[slot])) {
                        HudScreen.spawnEffect(this.bossRightShots[slot].x, this.bossRightShots[slot].y - -50);
                        this.player.hitThisFrame = true;
                        --this.player.health;
                        break;
                    }
                }
                break;
        }

        // Automatic fire: a shot spawns on stateFrame 1 and state 27 restarts after autoFireInterval
        // frames, giving one shot per cycle.
        switch (this.player.state) {
            case 27:
                if (this.player.stateFrame == 1) {
                    for (int slot = 0; slot < this.playerShots.length; ++slot) {
                        if (this.playerShots[slot].y <= -30) {
                            this.playerShots[slot].y = this.player.centerY - 50;
                            this.playerShots[slot].x = this.player.centerX;
                            this.bulletContactMask[slot] = false;
                            break;
                        }
                    }
                }
                // With the starting interval of 16, state 27 restarts once stateFrame reaches 17.
                if (this.player.stateFrame > this.autoFireInterval) {
                    this.player.setState(27);
                }
                break;
        }

        // Lane leapfrog. The top lane scrolls down; when its y reaches 0, bottomLane is placed
        // directly above it and starts scrolling. A lane that passes 208 stops and lapCount grows,
        // and when bottomLane reaches 0 with the top stopped, topLane is placed above it again.
        if (!this.dashing && (GameScreen.currentScreen != 0x104 || !this.battleStarted)) {
            if (this.topActive) {
                this.topLane.y += this.scrollSpeed;
            }
            if (this.bottomActive) {
                this.bottomLane.y += this.scrollSpeed;
            }
            if (this.topActive && this.topLane.y >= 0 && !this.bottomActive) {
                this.bottomActive = true;
                this.bottomLane.y = this.topLane.y - this.bottomLane.height;
            }
            if (this.bottomActive && this.bottomLane.y >= 0 && !this.topActive) {
                this.topActive = true;
                this.topLane.y = this.bottomLane.y - this.topLane.height;
            }
            if (this.topLane.y > 208 && this.topActive) {
                ++this.lapCount;
                this.topActive = false;
            }
            if (this.bottomLane.y > 208 && this.bottomActive) {
                ++this.lapCount;
                this.bottomActive = false;
            }
        }

        // Boss defeat first sets state 14. After more than 7 ticks in that state the level is
        // cleared and progress saved (3 for screen 22, under the same limits as the stage 260
        // save).
        if (GameScreen.currentScreen == 0x16 && this.blockTank != null && this.blockTank.hitsLeft <= 0) {
            if (this.blockTank.state != 14) {
                this.blockTank.setState(14);
            } else if (this.blockTank.stateTime > 7) {
                this.blockTank = null;
                this.levelClear = true;
                this.frame = 0;

                if (GameScreen.currentStage < 221 && GameScreen.currentStage < GameScreen.currentScreen - 20 + 1) {
                    GameScreen.currentStage = GameScreen.currentScreen - 20 + 1;
                    GameScreen.saveProgress();
                }
            }
        }

        ++this.frame;
        if (this.frame > 1000) {
            this.frame = 0;
        }

        this.checkRoundEnd();
    }

    /**
     * Stage 260 shot hits, called from tick after the shots have moved. In the soldier phase a
     * shot that hits an enemy costs it one hit and is parked. A shot that meets the hazard
     * destroys it and leaves a scorch burst.
     */
    private void updateBullets() {
        for (int slot = 0; slot < this.playerShots.length; ++slot) {
            if (this.playerShots[slot].y <= -30) {
                continue;
            }

            if (this.enemies != null && this.battleStarted) {
                for (int enemySlot = 0; enemySlot < this.enemies.length; ++enemySlot) {
                    if (this.enemies[enemySlot] == null) {
                        continue;
                    }
                    this.enemies[enemySlot].tick();
                    if (Collision.intersects(this.enemies[enemySlot].hitBox, this.playerShots[slot])) {
                        --this.enemies[enemySlot].hitsLeft;
                        HudScreen.spawnEffect(this.enemies[enemySlot].hitX, this.enemies[enemySlot].hitY - -50);
                        this.playerShots[slot].y = -30;
                        break;
                    }
                }
            }

            // This tick's movement of the shot (up 8) and the hazard (down 8) is undone, then
            // replayed as nine one-pixel steps toward each other with a test after each, so the
            // two cannot pass through each other between ticks.
            if (HudScreen.isInRange(0, 228, this.hitDummy.y)) {
                this.playerShots[slot].y += 8;
                this.hitDummy.y -= 8;

                for (int step = 0; step <= 8; ++step) {
                    this.playerShots[slot].y -= 1;
                    this.hitDummy.y += 1;

                    if (Collision.intersects(this.playerShots[slot], this.hitDummy)) {
                        // The burst is placed 10 px inside the hazard box. canShoot lets the next
                        // hazard drop at once.
                        this.burstX[this.burstIndex++] = this.hitDummy.x + 10;
                        this.burstY[this.burstIndex - 1] = this.hitDummy.y + 10;
                        this.burstFrame[this.burstIndex - 1] = 0;
                        this.hitDummy.y = 238;
                        this.playerShots[slot].y = -30;
                        this.canShoot = true;
                        if (this.burstIndex >= this.burstX.length - 1) {
                            this.burstIndex = 0;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stage 260 ground tests during the scrolling phase: gate landings while flying, and tile
     * effects otherwise. A player in state 34 (touched by a burst) skips them.
     */
    private void updateContact() {
        switch (GameScreen.currentScreen) {
            case 0x104:
                if (this.player.state == 34) {
                    break;
                }

                if (this.dashing) {
                    if (this.scrollState == 1) {
                        if (HudScreen.isInRange(this.topLane.y, this.topLane.y + this.topLane.height, this.player.worldY)) {
                            for (int slot = 0; slot < this.gatePoints.length; ++slot) {
                                // Landing within 19 px puts the gate 13 px above centerY. The view
                                // is set to topLane.y - 640, the same offset tick keeps.
                                if (slot % 2 != 0 && Math.abs(this.gatePoints[slot] + this.topLane.y - this.player.centerY) <= 19) {
                                    this.scrollState = 2;
                                    this.topLane.y = this.player.centerY - this.gatePoints[slot] - 13;
                                    if (this.bottomActive) {
                                        this.bottomLane.y = this.topLane.y - this.bottomLane.height;
                                    }
                                    HudScreen.viewport.y = this.topLane.y - 640;
                                    this.column = this.gatePoints[slot - 1] / 40;
                                    this.player.setState(31);
                                    this.player.centerX = this.column * 40 + 20;
                                    this.stateTimer = 0;
                                    break;
                                }
                            }
                        }

                        if (HudScreen.isInRange(this.bottomLane.y, this.bottomLane.y + this.bottomLane.height, this.player.worldY) && GameScreen.currentScreen != 0x104) {
                            for (int slot = 0; slot < this.gatePoints.length; ++slot) {
                                if (slot % 2 != 0 && Math.abs(this.gatePoints[slot] + this.bottomLane.y - this.player.centerY) <= 19) {
                                    this.scrollState = 2;
                                    this.bottomLane.y = this.player.centerY - this.gatePoints[slot] - 13;
                                    if (this.bottomActive) {
                                        this.topLane.y = this.bottomLane.y - this.topLane.height;
                                    }
                                    this.column = this.gatePoints[slot - 1] / 40;
                                    this.player.setState(31);
                                    this.player.centerX = this.column * 40 + 20;
                                    this.stateTimer = 0;
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }

                if (HudScreen.isInRange(this.topLane.y, this.topLane.y + this.topLane.height, this.player.worldY)) {
                    this.laneOffset = this.player.worldY - this.topLane.y;
                    if (this.laneOffset > 0 && this.laneOffset < this.topLane.height) {
                        // Tile 3 kills and tile 5 hurts under the contactState cooldown. Tile 6
                        // starts a dash with the lane snapped so a gate within 50 px sits 8 px
                        // above worldY.
                        switch (tileAt(this.topLane, this.player.centerX, this.laneOffset)) {
                            case 3:
                                this.player.health = 0;
                                break;
                            case 5:
                                if (this.contactState == 0) {
                                    --this.player.health;
                                    this.contactState = 1;
                                }
                                break;
                            case 6:
                                if (this.player.state != 31) {
                                    this.player.setState(31);

                                    for (int slot = 0; slot < this.gatePoints.length; ++slot) {
                                        if (slot % 2 != 0 && Math.abs(this.gatePoints[slot] + this.topLane.y - this.player.centerY) < 50) {
                                            this.topLane.y = -this.gatePoints[slot] + this.player.worldY - 8;
                                            HudScreen.viewport.y = this.topLane.y - 640;
                                            break;
                                        }
                                    }
                                    this.dashing = true;
                                }
                                break;
                        }
                    }
                }

                if (HudScreen.isInRange(this.bottomLane.y, this.bottomLane.y + this.bottomLane.height, this.player.worldY) && GameScreen.currentScreen != 0x104) {
                    if (!this.battleStarted) {
                        this.laneOffset = this.player.worldY - this.bottomLane.y;
                    } else {
                        this.laneOffset = 0;
                    }
                    if (this.laneOffset > 0 && this.laneOffset < this.topLane.height) {
                        switch (tileAt(this.bottomLane, this.player.centerX, this.laneOffset)) {
                            case 3:
                                this.player.health = 0;
                                break;
                            case 5:
                                if (this.contactState == 0) {
                                    --this.player.health;
                                    this.contactState = 1;
                                }
                                break;
                            case 6:
                                if (this.player.state != 31) {
                                    this.player.setState(31);

                                    for (int slot = 0; slot < this.gatePoints.length; ++slot) {
                                        if (slot % 2 != 0 && Math.abs(this.gatePoints[slot] + this.bottomLane.y - this.player.centerY) < 50) {
                                            this.bottomLane.y = -this.gatePoints[slot] + this.player.worldY - 8;
                                            HudScreen.viewport.y = this.topLane.y - 640;
                                            break;
                                        }
                                    }
                                    this.dashing = true;
                                }
                                this.penalty += 15;
                                break;
                        }
                    }
                }
                break;
        }

        if (this.contactState > 1) {
            this.contactState = 0;
        }
        if (this.contactState == 1) {
            ++this.contactState;
        }
    }

    /**
     * Run by the update methods at frame 11 of a retry. It puts the current stage back into its
     * starting layout, and HudScreen.flashDone is cleared for every stage.
     */
    private void resetRound() {
        HudScreen.flashDone = false;

        switch (GameScreen.currentScreen) {
            case 0x16:
                // Stage 22 clears every shot, enemy, flock, drop and the boss. elapsedSeconds 0 means
                // the boss phase is 120 units away again.
                this.player.setPosition(104, 198);
                // Same position and state as a fresh stage 22 load.
                this.player.setState(18);
                this.player.health = 10;

                for (int shotIndex = 0; shotIndex < this.playerShots.length; ++shotIndex) {
                    this.playerShots[shotIndex].setPos(0, -30);
                }

                for (int slot = 0; slot < this.enemies.length; ++slot) {
                    this.enemies[slot] = null;
                    this.enemyTimers[slot] = 0;
                }

                for (int slot = 0; slot < this.leftShots.length; ++slot) {
                    this.leftShots[slot].y = 238;
                    this.rightShots[slot].y = 238;
                }

                for (int slot = 0; slot < this.flockAlive.length; ++slot) {
                    this.flockAlive[slot] = false;
                    this.flockDiving[slot] = false;
                }

                for (int slot = 0; slot < this.spreadShotY.length; ++slot) {
                    this.spreadShotY[slot] = 238;
                }

                for (int slot = 0; slot < this.dropState.length; ++slot) {
                    this.dropState[slot] = 0;
                    this.dropY[slot] = 0;
                    this.dropBouncing[slot] = 0;
                    this.dropBounce[slot] = 10;
                }

                for (int slot = 0; slot < this.bossLeftShots.length; ++slot) {
                    this.bossLeftShots[slot].y = 238;
                    this.bossRightShots[slot].y = 238;
                }

                this.bossAngle = 90;
                this.blockTank = null;
                this.bomberActive = false;
                this.spawnDelay = 40;

                HudScreen.elapsedSeconds = 0;
                HudScreen.timerStarted = false;
                this.autoFireInterval = 16;
                this.battleStarted = false;
                this.player.hitThisFrame = false;
                this.player.hitTimer = 0;
                break;

            case 0x17:
                // Column 2 gives centerX 100 here, and updateWorld recomputes it from columnWidth
                // (78) on its next tick.
                this.column = 2;
                this.player.centerX = this.column * 40 + 20;
                this.player.setState(32);
                this.player.health = 10;

                // The view returns to the bottom of the level, with the top lane ending at the
                // screen bottom (208) and the bottom lane starting there.
                HudScreen.viewport.y = -HudScreen.viewport.height + 208;
                this.topLane.y = -this.topLane.height + 208;
                this.bottomLane.y = 208;
                this.lapCount = 0;
                HudScreen.viewport.y = -HudScreen.viewport.height + 208;
                return;

            case 0x104:
                this.column = 2;
                this.player.centerX = this.column * 40 + 20;
                this.player.setState(20);
                this.player.health = 10;

                for (int slot = 0; slot < this.burstY.length; ++slot) {
                    this.burstY[slot] = -30;
                }

                this.hitDummy.y = 238;

                // A retry during the soldier phase returns the stage to its scrolling phase with a
                // fresh set of soldiers.
                if (this.battleStarted) {
                    this.battleStarted = false;
                    this.laserOn = false;
                    this.spawnSoldiers();
                }
                for (int shotIndex = 0; shotIndex < this.playerShots.length; ++shotIndex) {
                    this.playerShots[shotIndex].y = -30;
                }

                this.hitDummy.y = 238;

                // The view returns to the start, and the lanes take the same offsets that tick
                // keeps.
                HudScreen.viewport.y = -HudScreen.viewport.height + 208;
                this.lapCount = 0;

                this.topLane.y = HudScreen.viewport.y + 640;
                this.bottomLane.y = this.topLane.y - this.bottomLane.height;

                this.topLaneBox.setPos(this.topLane.x, this.topLane.y);
                this.bottomLaneBox.setPos(this.bottomLane.x, this.bottomLane.y);
                return;
        }
    }

    /**
     * Moves the carrier onto the given lane position and picks its frame. While active it steps
     * every 2 frames (frame / 2 % 2 picks 30 or 31, frame / 2 % 4 + 23 gives 23 to 26, frame / 2 %
     * 3 + 27 gives 27 to 29); otherwise it alternates 21 and 22 every 4 frames. Only stages 23 and
     * 260 draw it.
     */
    private void drawCarrier(boolean active, int x, int y) {
        switch (GameScreen.currentScreen) {
            case 0x17:
                if (this.carrier != null && (GameScreen.currentScreen != 0x104 || !this.inIntro)) {
                    this.carrier.x = x;
                    this.carrier.y = y;
                    this.carrier.tick();

                    if (active) {
                        this.carrier.update();
                        this.carrier.setFrame(this.frame / 2 % 2 == 0 ? 30 : 31);
                        this.carrier.setFrame(this.frame / 2 % 4 + 23);
                        this.carrier.setFrame(this.frame / 2 % 3 + 27);
                    } else {
                        this.carrier.setFrame(this.frame / 4 % 2 == 0 ? 21 : 22);
                    }
                }
                break;

            case 0x104:
                if (this.carrier != null) {
                    this.carrier.x = x;
                    this.carrier.y = y;
                    this.carrier.tick();

                    if (active) {
                        this.carrier.update();
                        this.carrier.setFrame(this.frame / 2 % 2 == 0 ? 30 : 31);
                        this.carrier.setFrame(this.frame / 2 % 4 + 23);
                        this.carrier.setFrame(this.frame / 2 % 3 + 27);
                    } else {
                        this.carrier.setFrame(this.frame / 4 % 2 == 0 ? 21 : 22);
                    }
                }
                break;
        }
    }

    /**
     * Draws lanes, shots, enemies, the player, the stage intros and the HUD.
     */
    protected final void render(Graphics g) {
        // Fallback play area in case render runs before loadStage has set one.
        if (HudScreen.playArea == null) {
            HudScreen.playArea = new Collision(0, 0, 208, 208);
        }

        // topLane and its carrier are drawn only while topActive, and bottomLane is always drawn.
        if (this.topActive) {
            this.topLane.update();
            this.drawCarrier(true, this.topLane.x, this.topLane.y);
        }

        this.bottomLane.update();
        switch (GameScreen.currentScreen) {
            case 0x17:
                this.drawCarrier(true, this.bottomLane.x, this.bottomLane.y);
                break;
        }

        switch (GameScreen.currentScreen) {
            case 0x16:
                // The top lane shows frame 21 during the first four intro steps.
                if (this.inIntro && this.introStep <= 3) {
                    this.topLane.setFrame(21);
                }

                for (int slot = 0; slot < this.playerShots.length; ++slot) {
                    if (this.playerShots[slot].y > -30) {
                        switch (GameScreen.currentScreen) {
                            case 0x16:
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT. The anchor 3 used
                                // below is HCENTER | VCENTER, so flock, bomber and spread sprites
                                // are centred on their positions.
                                Renderer.graphics.drawImage(HudScreen.enemySheet.getImage(142), this.playerShots[slot].x, this.playerShots[slot].y, 20);
                                break;
                        }
                    }
                }

                for (int slot = 0; slot < this.leftShots.length; ++slot) {
                    if (this.leftShots[slot].y < 238) {
                        Renderer.drawImageTransformed(HudScreen.enemySheet.getImage(142), this.leftShots[slot].x, this.leftShots[slot].y, 20, 1);
                    }
                }

                for (int slot = 0; slot < this.rightShots.length; ++slot) {
                    if (this.rightShots[slot].y < 238) {
                        Renderer.drawImageTransformed(HudScreen.enemySheet.getImage(142), this.rightShots[slot].x, this.rightShots[slot].y, 20, 1);
                    }
                }

                for (int slot = 0; slot < this.bossLeftShots.length; ++slot) {
                    if (this.bossLeftShots[slot].y < 238) {
                        Renderer.drawImageTransformed(HudScreen.enemySheet.getImage(142), this.bossLeftShots[slot].x, this.bossLeftShots[slot].y, 20, 1);
                    }
                    if (this.bossRightShots[slot].y < 238) {
                        Renderer.drawImageTransformed(HudScreen.enemySheet.getImage(142), this.bossRightShots[slot].x, this.bossRightShots[slot].y, 20, 1);
                    }
                }

                // Enemies and the boss are drawn by updateEnemies.
                this.updateEnemies();

                for (int slot = 0; slot < this.flockY.length; ++slot) {
                    if (this.flockAlive[slot]) {
                        Renderer.graphics.drawImage(HudScreen.enemySheet.getImage(211), this.flockX[slot], this.flockY[slot], 3);
                    }
                }
                for (int slot = 0; slot < this.flockY.length; ++slot) {
                    if (this.flockDiving[slot]) {
                        // Diving members and spread shots flicker between images 213 and 214,
                        // chosen by HudScreen.randomChance(2) on each frame.
                        Renderer.graphics.drawImage(HudScreen.enemySheet.getImage(HudScreen.randomChance(2) ? 213 : 214), this.diveX[slot], this.diveY[slot], 3);
                    }
                }

                if (this.bomberActive) {
                    Renderer.graphics.drawImage(HudScreen.enemySheet.getImage(212), this.bomberX, this.bomberY, 3);
                }

                switch (this.shotPattern) {
                    case 1:
                        for (int slot = 0; slot < this.spreadShotActive.length; ++slot) {
                            if (this.spreadShotActive[slot]) {
                                Renderer.graphics.drawImage(HudScreen.enemySheet.getImage(HudScreen.randomChance(2) ? 213 : 214), this.spreadShotX[slot], this.spreadShotY[slot], 3);
                            }
                        }
                        break;
                    case 2:
                        for (int slot = 0; slot < this.spreadShotActive.length; ++slot) {
                            if (this.spreadShotActive[slot]) {
                                Renderer.graphics.drawImage(HudScreen.enemySheet.getImage(HudScreen.randomChance(2) ? 213 : 214), this.spreadShotX[slot], this.spreadShotY[slot], 3);
                            }
                        }
                        break;
                }

                for (int slot = 0; slot < this.dropState.length; ++slot) {
                    if (this.dropState[slot] == 1) {
                        // The drop's draw value steps 0, 5, 3, 6 and back to 0, one step per
                        // render.
                        switch (this.dropFrame[slot]) {
                            case 0:
                                this.dropFrame[slot] = 5;
                                break;
                            case 3:
                                this.dropFrame[slot] = 6;
                                break;
                            case 5:
                                this.dropFrame[slot] = 3;
                                break;
                            case 6:
                                this.dropFrame[slot] = 0;
                                break;
                        }

                        SpriteRenderer.drawRegionTransformed(HudScreen.miscSheet.getImage(12), this.dropX[slot], this.dropY[slot], 48, 0, 24, 24, this.dropFrame[slot]);
                    }
                }
                break;

            case 0x17:
                // The stage 23 and 260 effects pass also moves the bursts.
                this.drawEffects();
                break;

            case 0x104:
                this.drawEffects();
                this.updateEnemies();
                break;
        }

        switch (GameScreen.currentScreen) {
            case 0x16:
                this.player.draw();
                break;
            case 0x17:
                // In stage 23 the player is not drawn while flying in a gate dash. Otherwise,
                // before the ending, x is reset from column and columnWidth.
                if (!this.inIntro) {
                    if (!this.dashing || this.scrollState != 1 || this.player.state != 31) {
                        if (this.introStage < 2) {
                            this.player.centerX = this.column * this.columnWidth + (208 - (this.columnWidth << 2)) / 2 - this.columnWidth / 2;
                        }
                        this.player.draw();
                    }
                } else if (this.playerVisible) {
                    this.player.draw();
                }
                this.drawCarrier(false, this.topLane.x, this.topLane.y);
                this.drawCarrier(false, this.bottomLane.x, this.bottomLane.y);
                break;
            case 0x104:
                // Two beams 6 px apart; drawLaser draws nothing while laserOn is false.
                drawLaser(Renderer.graphics, this.laserX, this.laserY, this.laserLength, this.laserAngle, this.laserOn);
                drawLaser(Renderer.graphics, this.laserX + 6, this.laserY, this.laserLength, this.laserAngle, this.laserOn);
                // The player is hidden during the intro and while flying, and its worldX is pinned
                // to the column centre.
                if (!this.inIntro && (!this.dashing || this.scrollState != 1)) {
                    this.player.worldX = this.column * 40 + 20;
                    this.player.draw();
                }
                if (Collision.intersects(this.topLaneBox, HudScreen.playArea)) {
                    this.drawCarrier(false, this.topLane.x, this.topLane.y);
                }
                if (Collision.intersects(this.bottomLaneBox, HudScreen.playArea) && GameScreen.currentScreen != 0x104) {
                    this.drawCarrier(false, this.bottomLane.x, this.bottomLane.y);
                }
                break;
        }

        for (int slot = 0; slot < this.gatePoints.length; ++slot) {
            g.setColor(0);
        }

        switch (GameScreen.currentScreen) {
            case 0x16:
                for (int slot = 0; slot < this.leftShots.length; ++slot) {
                    int shotY = this.leftShots[slot].y;
                }
                for (int slot = 0; slot < this.rightShots.length; ++slot) {
                    int shotY = this.rightShots[slot].y;
                }
                break;
        }

        switch (GameScreen.currentScreen) {
            case 0x16:
                // The stage 22 intro runs here, one step per render, unless a skip is confirmed
                // (skipRequested with skipState 1). frame for these steps is advanced at the end
                // of this block.
                if (this.inIntro && (!GameScreen.skipRequested || GameScreen.skipState != 1)) {
                    switch (this.introStep) {
                        case 0:
                            for (int slot = 1; slot < this.introSprites.length; ++slot) {
                                // Line-up x: slot 5 stays at 104, even slots step right by slot /
                                // 2 * 40 (slot 2 at 144, slot 4 at 184), and odd slots step left
                                // by (slot + 1) / 2 * 40 (slot 1 at 64, slot 3 at 24). Later steps
                                // use 30 px spacing: 74, 134, 44, 164.
                                Frames.sprites[Frames.indexOf(this.introSprites[slot])].drawFrame(true, 104 + (slot == 5 ? 0 : slot % 2 == 0 ? slot / 2 * 40 : -(slot + 1) / 2 * 40), 190, -1);
                            }

                            // Step 0 ends when the fade finishes, and the first speech is shown.
                            if (!HudScreen.fadeRunning) {
                                ++this.introStep;
                                HudScreen.showSpeech("Ph\u00eda tr\u01b0\u1edbc l\u00e0 v\u1ef1c th\u1eb3m ch\u00fang ta v\u01b0\u1ee3t qua b\u1eb1ng c\u00e1ch n\u00e0o?", 10, 275, HudScreen.leaderPortrait);
                            }
                            break;

                        case 1:
                            for (int slot = 1; slot < this.introSprites.length; ++slot) {
                                Frames.sprites[Frames.indexOf(this.introSprites[slot])].drawFrame(true, 104 + (slot == 5 ? 0 : slot % 2 == 0 ? slot / 2 * 30 : -(slot + 1) / 2 * 30), 190, -1);
                            }

                            // Steps 1 and 3 wait for the current message to close.
                            if (HudScreen.messageHidden) {
                                ++this.introStep;
                                this.frame = 0;
                            }
                            break;

                        case 2:
                            for (int slot = 1; slot < this.introSprites.length; ++slot) {
                                if (slot != 5) {
                                    Frames.sprites[Frames.indexOf(this.introSprites[slot])].drawFrame(true, 104 + (slot == 5 ? 0 : slot % 2 == 0 ? slot / 2 * 30 : -(slot + 1) / 2 * 30), 190, -1);
                                }

                                Frames.sprites[Frames.indexOf(this.introSprites[0])].drawFrame(true, 104, 190, this.frame > 6 ? 22 : 21);
                            }

                            // The notice shows from frame 7 to 36, and then the next speech
                            // starts.
                            if (this.frame > 6) {
                                HudScreen.noticeActive = true;
                            }
                            HudScreen.drawNotice(7, 200);

                            if (this.frame > 36) {
                                HudScreen.noticeActive = false;
                                ++this.introStep;
                                HudScreen.showSpeech("Ch\u00fang ta h\u00e3y s\u1eed d\u1ee5ng Th\u1ee9c \u0103n d\u1ee5 C\u00e2n \u0111\u1ea9u v\u00e2n \u0111\u1ec3 bay qua.", 10, 275, HudScreen.doraemonFace);
                            }
                            break;

                        case 3:
                            for (int slot = 1; slot < this.introSprites.length; ++slot) {
                                Frames.sprites[Frames.indexOf(this.introSprites[slot])].drawFrame(true, 104 + (slot == 5 ? 0 : slot % 2 == 0 ? slot / 2 * 30 : -(slot + 1) / 2 * 30), 190, -1);
                            }

                            if (HudScreen.messageHidden) {
                                ++this.introStep;
                                this.frame = 0;
                            }
                            break;

                        case 4:
                            for (int slot = 1; slot < this.introSprites.length; ++slot) {
                                // Step 4: the line-up rises 2 px per frame (y = 208 - 2 * frame -
                                // slot * 20) in two columns 15 px either side of centre. After 10
                                // frames a demonstration kind-13 enemy appears at (164, -30).
                                Frames.sprites[Frames.indexOf(this.introSprites[slot])].drawFrame(true, 104 + (slot % 2 == 1 ? 15 : -15), 208 - (this.frame << 1) - slot * 20, 21 + this.frame / 2 % 2);
                            }

                            for (int slot = 1; slot < this.introSprites.length; ++slot) {
                                Frames.sprites[Frames.indexOf(this.introSprites[slot])].drawFrame(true, 104 + (slot % 2 == 1 ? 15 : -15), 208 - (this.frame << 1) - slot * 20, -1);
                            }

                            if (this.frame >= 10) {
                                ++this.introStep;
                                this.blockTank = new Lance(13, 164, -30, 0);
                                this.blockTank.setState(12);
                                this.frame = 0;
                            }
                            break;

                        case 5:
                            for (int slot = 1; slot < this.introSprites.length; ++slot) {
                                Frames.sprites[Frames.indexOf(this.introSprites[slot])].drawFrame(true, 104 + (slot % 2 == 1 ? 15 : -15), 188 - slot * 20, 21 + this.frame / 2 % 2);
                            }

                            for (int slot = 1; slot < this.introSprites.length; ++slot) {
                                Frames.sprites[Frames.indexOf(this.introSprites[slot])].drawFrame(true, 104 + (slot % 2 == 1 ? 15 : -15), 188 - slot * 20, -1);
                            }

                            // Step 5: the enemy descends 8 px per frame to y 60 and fires one pair
                            // of shots at stateTime 1, which fall 6 px per frame. After stateTime
                            // 7 the shots are parked and the next speech starts.
                            if (this.blockTank.y < 60) {
                                this.blockTank.y += 8;
                            } else if (this.blockTank.state != 3) {
                                this.blockTank.setState(3);
                            }

                            if (this.blockTank.state == 3) {
                                if (this.blockTank.stateTime == 1) {
                                    this.leftShots[0].x = this.blockTank.x - 12;
                                    this.rightShots[0].x = this.blockTank.x;
                                    this.leftShots[0].y = this.blockTank.y;
                                    this.rightShots[0].y = this.blockTank.y;
                                }
                                if (this.blockTank.stateTime > 1) {
                                    this.leftShots[0].y += 6;
                                    this.rightShots[0].y += 6;
                                }
                            }
                            if (this.blockTank.state == 3 && this.blockTank.stateTime > 7) {
                                this.leftShots[0].y = 238;
                                this.rightShots[0].y = 238;

                                ++this.introStep;
                                HudScreen.showSpeech("Ch\u00fang ta h\u00e3y s\u1eed d\u1ee5ng s\u00fang kh\u00f4ng kh\u00ed \u0111\u1ec3 ph\u1ea3n k\u00edch!", 10, 275, HudScreen.doraemonFace);
                                this.frame = 0;
                            }

                            this.blockTank.move();
                            this.blockTank.animate();
                            this.blockTank.tick();
                            break;

                        case 6:
                            // Step 6 waits for the message to close while the demonstration enemy
                            // keeps animating.
                            if (HudScreen.messageHidden) {
                                ++this.introStep;
                                this.frame = 0;
                            }

                            for (int slot = 1; slot < this.introSprites.length; ++slot) {
                                Frames.sprites[Frames.indexOf(this.introSprites[slot])].drawFrame(true, 104 + (slot % 2 == 1 ? 15 : -15), 188 - slot * 20, 21 + this.frame / 2 % 2);
                            }

                            for (int slot = 1; slot < this.introSprites.length; ++slot) {
                                Frames.sprites[Frames.indexOf(this.introSprites[slot])].drawFrame(true, 104 + (slot % 2 == 1 ? 15 : -15), 188 - slot * 20, -1);
                            }

                            this.blockTank.move();
                            this.blockTank.animate();
                            this.blockTank.tick();

                            HudScreen.drawMessage(HudScreen.messageText, 0x197C02, this.frame);
                            break;

                        case 7:
                            for (int slot = 1; slot < this.introSprites.length; ++slot) {
                                Frames.sprites[Frames.indexOf(this.introSprites[slot])].drawFrame(true, 104 + (slot % 2 == 1 ? 15 : -15), 188 - slot * 20, 21 + this.frame / 2 % 2);
                            }

                            for (int slot = 1; slot < this.introSprites.length; ++slot) {
                                if (slot != 5) {
                                    Frames.sprites[Frames.indexOf(this.introSprites[slot])].drawFrame(true, 104 + (slot % 2 == 1 ? 15 : -15), 188 - slot * 20, -1);
                                }

                                // Step 7 repeats step 2's timing with notice 3 and the figure
                                // drawn at (119, 88).
                                Frames.sprites[Frames.indexOf(this.introSprites[0])].drawFrame(true, 119, 88, this.frame > 6 ? 22 : 21);
                            }

                            if (this.frame > 6) {
                                HudScreen.noticeActive = true;
                            }
                            HudScreen.drawNotice(3, 200);

                            if (this.frame > 36) {
                                HudScreen.noticeActive = false;
                                ++this.introStep;
                                HudScreen.showSpeech("Nh\u00ecn m\u00ecnh \u0111i, m\u00ecnh ch\u00ednh l\u00e0 cao th\u1ee7 trong tr\u00f2 ch\u01a1i m\u00e1y bay.", 10, 275, HudScreen.pilotPortrait);
                            }
                            break;

                        case 8:
                            for (int slot = 1; slot < this.introSprites.length; ++slot) {
                                Frames.sprites[Frames.indexOf(this.introSprites[slot])].drawFrame(true, 104 + (slot % 2 == 1 ? 15 : -15), 188 - slot * 20, 21 + this.frame / 2 % 2);
                            }

                            for (int slot = 1; slot < this.introSprites.length; ++slot) {
                                Frames.sprites[Frames.indexOf(this.introSprites[slot])].drawFrame(true, 104 + (slot % 2 == 1 ? 15 : -15), 188 - slot * 20, -1);
                            }

                            // Closing the last message removes the demonstration enemy, ends the
                            // intro and requests a full-screen redraw through
                            // GameScreen.fullScreenChange.
                            if (HudScreen.messageHidden) {
                                this.blockTank = null;
                                this.inIntro = false;
                                GameScreen.fullScreenChange = true;
                            }

                            HudScreen.drawMessage(HudScreen.messageText, 0x197C02, this.frame);
                            break;
                    }

                    // The message box is redrawn for steps 0 to 3 while a message is showing.
                    if (HudScreen.isInRange(0, 3, this.introStep) && !HudScreen.messageHidden) {
                        HudScreen.drawMessage(HudScreen.messageText, 0x197C02, this.frame);
                    }

                    ++this.frame;
                }
                break;

            case 0x17:
                // Stage 23 sequences; frame is advanced by updateWorld.
                if (this.inIntro && (!GameScreen.skipRequested || GameScreen.skipState != 1)) {
                    switch (this.introStage) {
                        case 1:
                            // The cast is drawn relative to the bottom of the view
                            // (viewport.height + viewport.y), so it stays on screen while the view
                            // shakes.
                            Frames.sprites[Frames.indexOf(52)].drawSprite(true, 104, HudScreen.viewport.height + HudScreen.viewport.y - 80);
                            Frames.sprites[Frames.indexOf(80)].drawSprite(true, 84 + HudScreen.viewport.x, HudScreen.viewport.height + HudScreen.viewport.y - 50);
                            Frames.sprites[Frames.indexOf(181)].drawSprite(true, 54 + HudScreen.viewport.x, HudScreen.viewport.height + HudScreen.viewport.y - 50);
                            Frames.sprites[Frames.indexOf(203)].drawSprite(true, 124 + HudScreen.viewport.x, HudScreen.viewport.height + HudScreen.viewport.y - 50);
                            Frames.sprites[Frames.indexOf(160)].drawSprite(true, 144 + HudScreen.viewport.x, HudScreen.viewport.height + HudScreen.viewport.y - 50);

                            switch (this.introStep) {
                                case 0:
                                    // Step 0 shows the speech once and moves on in the same call.
                                    HudScreen.showSpeech("Gi\u00f3 to nh\u01b0 th\u1ebf n\u00e0y ch\u1eafc ch\u1eafn l\u00e0 c\u00f3 chuy\u1ec7n g\u00ec r\u1ed3i.", 10, 275, HudScreen.doraemonFace);
                                    ++this.introStep;
                                    break;

                                case 1:
                                    HudScreen.drawMessage(HudScreen.messageText, 0x197C02, this.frame);
                                    if (HudScreen.messageHidden) {
                                        ++this.introStep;
                                        this.frame = 0;

                                        this.launchPad = new Lance(21, 104, HudScreen.viewport.height - 416 + 100, 0);
                                        this.launchPad.setState(3);
                                    }
                                    break;

                                case 2:
                                    // Shake: frames 0 to 15 push the lane and view down 13 px per
                                    // frame, and frames 46 to 60 pull them back by the same
                                    // amount. The step ends at frame 60.
                                    if (HudScreen.isInRange(0, 15, this.frame)) {
                                        this.topLane.y += 13;
                                        HudScreen.viewport.y += 13;
                                    }
                                    if (HudScreen.isInRange(46, 60, this.frame)) {
                                        this.topLane.y -= 13;
                                        HudScreen.viewport.y -= 13;
                                    }

                                    if (this.launchPad != null) {
                                        this.launchPad.checkHit();
                                        this.launchPad.tick();
                                        this.launchPad.draw();

                                        this.launchPad.visible = false;
                                    }

                                    if (this.frame >= 60) {
                                        ++this.introStep;
                                        HudScreen.showSpeech("H\u00f3a ra c\u00f3 ng\u01b0\u1eddi \u0111ang s\u1eed d\u1ee5ng Qu\u1ea1t si\u00eau t\u1ed1c th\u1ea7n phong.", 10, 275, HudScreen.scoutPortrait);
                                    }
                                    break;

                                case 3:
                                    HudScreen.drawMessage(HudScreen.messageText, 0x197C02, this.frame);
                                    if (HudScreen.messageHidden) {
                                        ++this.introStep;
                                        HudScreen.showSpeech("X\u00e9t v\u1ec1 s\u1ee9c m\u1ea1nh t\u1edb kh\u00f4ng thua b\u1ea5t k\u00ec ai, h\u00e3y xem t\u1edb \u0111\u00e1nh b\u1ea1i h\u1eafn.", 10, 275, HudScreen.fighterPortrait);
                                    }
                                    break;

                                case 4:
                                    HudScreen.drawMessage(HudScreen.messageText, 0x197C02, this.frame);
                                    if (HudScreen.messageHidden) {
                                        ++this.introStep;
                                        HudScreen.showSpeech("\u00c0, \u0111\u00e2y l\u00e0 \u1ed0ng kh\u00f3i xe l\u1eeda!", 10, 275, HudScreen.doraemonFace);
                                    }
                                    break;

                                case 5:
                                    HudScreen.drawMessage(HudScreen.messageText, 0x197C02, this.frame);
                                    if (HudScreen.messageHidden) {
                                        this.frame = 0;
                                        ++this.introStep;
                                    }
                                    break;

                                case 6:
                                    if (this.frame > 25) {
                                        HudScreen.showSpeech("Ch\u1ec9 c\u1ea7n \u0111eo chi\u1ebfc \u1ed1ng n\u00e0y v\u00e0o, th\u00ec b\u1ea5t k\u00ec ai c\u0169ng \u0111\u1ea7y sinh l\u1ef1c nh\u01b0 \u0111\u1ea7u m\u00e1y xe l\u1eeda.", 10, 275, HudScreen.doraemonFace);
                                        ++this.introStep;
                                        HudScreen.noticeActive = false;
                                    }

                                    HudScreen.noticeActive = true;
                                    HudScreen.drawNotice(13, 200);
                                    break;

                                case 7:
                                    HudScreen.drawMessage(HudScreen.messageText, 0x197C02, this.frame);
                                    if (HudScreen.messageHidden) {
                                        ++this.introStep;
                                        this.inIntro = false;
                                        GameScreen.fullScreenChange = true;
                                    }
                                    break;
                            }
                            break;

                        case 2:
                            // Ending (introStage 2): sprite 14 drops in during frames 0 to 10, and
                            // frames 11 to 32 lift the player from y 300 by 10 per frame (300 at
                            // 11, 90 at 32). An effect appears at frame 32, then sprite 16 flies
                            // upward. After frame 40 the stage is cleared and progress saved (4
                            // for screen 23).
                            if (this.player.state != 32) {
                                this.player.setState(32);
                            }
                            if (HudScreen.isInRange(0, 10, this.frame)) {
                                Frames.sprites[Frames.indexOf(14)].drawSprite(true, this.player.worldX, this.frame * 10 - 20);
                            }

                            Frames.sprites[Frames.indexOf(243)].drawFrame(true, this.player.worldX, 80, -1);

                            if (HudScreen.isInRange(11, 32, this.frame)) {
                                this.player.worldY = 300 - (this.frame - 11) * 10;
                                Frames.sprites[Frames.indexOf(14)].drawSprite(true, this.player.worldX, 80);
                            }
                            if (this.frame == 32) {
                                HudScreen.spawnEffect(104, 130);
                            }
                            if (this.frame > 32) {
                                this.player.worldY = 100;
                                Frames.sprites[Frames.indexOf(16)].drawFrame(true, this.player.worldX, 200 - (this.frame - 20) * 10, (this.frame - 20) % 4 + 21);
                            }

                            if (this.frame > 40) {
                                this.inIntro = false;
                                GameScreen.fullScreenChange = true;
                                this.levelClear = true;
                                this.frame = 0;

                                if (GameScreen.currentStage < 221 && GameScreen.currentStage < GameScreen.currentScreen - 20 + 1) {
                                    GameScreen.currentStage = GameScreen.currentScreen - 20 + 1;
                                    GameScreen.saveProgress();
                                }
                            }

                            this.player.fall();
                            this.player.jump();
                            ++this.player.stateFrame;
                            this.player.draw();
                            break;
                    }
                }
                break;

            case 0x104:
                // Stage 260 intro; frame is advanced by tick.
                if (this.inIntro && (!GameScreen.skipRequested || GameScreen.skipState != 1)) {
                    Frames.sprites[Frames.indexOf(52)].drawSprite(true, 104, HudScreen.viewport.height + HudScreen.viewport.y - 80);
                    Frames.sprites[Frames.indexOf(80)].drawSprite(true, 84 + HudScreen.viewport.x, HudScreen.viewport.height + HudScreen.viewport.y - 50);
                    Frames.sprites[Frames.indexOf(181)].drawSprite(true, 54 + HudScreen.viewport.x, HudScreen.viewport.height + HudScreen.viewport.y - 50);
                    Frames.sprites[Frames.indexOf(203)].drawSprite(true, 124 + HudScreen.viewport.x, HudScreen.viewport.height + HudScreen.viewport.y - 50);
                    Frames.sprites[Frames.indexOf(160)].drawSprite(true, 144 + HudScreen.viewport.x, HudScreen.viewport.height + HudScreen.viewport.y - 50);

                    switch (this.introStep) {
                        case 0:
                            ++this.introStep;
                            // Step 0 builds a short 640 px cutscene view with its own lane and
                            // carrier, with the lane's bottom at the screen bottom.
                            this.topLane = new Background(3, 17, -1, 1);
                            this.topLane.y = -this.topLane.height + 208;
                            this.carrier = new Background(0, 19, -1, 0);

                            HudScreen.viewport.set(0, -432, 208, 640);
                            HudScreen.showMessage("Ch\u00fa \u00fd ph\u00eda tr\u01b0\u1edbc!", 10, 275);
                            this.frame = 0;
                            break;

                        case 1:
                            Frames.sprites[Frames.indexOf(161)].drawSprite(false, 40, 150 - Frames.sprites[Frames.indexOf(161)].height / 2);

                            HudScreen.drawMessage(HudScreen.messageText, 0x197C02, this.frame);
                            if (HudScreen.messageHidden) {
                                ++this.introStep;
                                this.frame = 0;
                                // The soldiers are created here so they can appear during the
                                // shake step.
                                this.spawnSoldiers();
                            }
                            break;

                        case 2:
                            if (HudScreen.isInRange(0, 15, this.frame)) {
                                this.topLane.y += 13;
                                HudScreen.viewport.y += 13;
                            }
                            if (HudScreen.isInRange(46, 60, this.frame)) {
                                this.topLane.y -= 13;
                                HudScreen.viewport.y -= 13;
                            }

                            // During the shake the soldiers move and animate without fighting.
                            for (int slot = 0; slot < this.enemies.length; ++slot) {
                                if (this.enemies[slot] != null) {
                                    this.enemies[slot].move();
                                    this.enemies[slot].tick();
                                    this.enemies[slot].animate();
                                }
                            }

                            if (this.frame >= 60) {
                                ++this.introStep;
                                HudScreen.showMessage("K\u1ebb m\u1eb7c b\u1ed9 \u0111\u1ed3 d\u0169ng s\u0129 c\u00fa v\u1ecd \u0111\u00e3 kh\u1ed1ng ch\u1ebf \u0111\u01b0\u1ee3c su\u0301ng kh\u00f4ng khi\u0301 v\u00e0 t\u1ea5n c\u00f4ng ch\u00fang ta, m\u1ecdi ng\u01b0\u1eddi h\u00e3y c\u1ea9n th\u1eadn tr\u00e1nh \u0111\u1ea1n ph\u00e1o r\u1ed3i h\u1ea1 g\u1ee5c h\u1eafn.", 10, 275);
                            }
                            break;

                        case 3:
                            Frames.sprites[Frames.indexOf(95)].drawSprite(true, 168, 150 - Frames.sprites[Frames.indexOf(95)].height / 2);

                            HudScreen.drawMessage(HudScreen.messageText, 0x197C02, this.frame);
                            if (HudScreen.messageHidden) {
                                ++this.introStep;
                                HudScreen.showMessage("\u0110\u00e2y l\u00e0 ng\u1ef1a tre c\u00e0 kheo! C\u00f3 th\u1ec3 d\u00f9ng \u0111\u1ec3 x\u00f4ng v\u00e0o.", 10, 275);
                                this.frame = 0;
                            }
                            break;

                        case 4:
                            Frames.sprites[Frames.indexOf(72)].drawSprite(false, 40, 150 - Frames.sprites[Frames.indexOf(72)].height / 2);

                            HudScreen.drawMessage(HudScreen.messageText, 0x197C02, this.frame);
                            if (HudScreen.messageHidden) {
                                ++this.introStep;
                                this.frame = 0;

                                HudScreen.noticeActive = true;
                            }
                            break;

                        case 5:
                            // Steps 5 and 7 each show a notice for 25 frames before the next
                            // message, and step 5 also clears HudScreen.noticeTimer.
                            if (this.frame > 25) {
                                HudScreen.showMessage("C\u00f2n c\u00f3 s\u00fang b\u1eafn cao su d\u1ebbo! C\u00f3 th\u1ec3 d\u00e1n cao su d\u1ebbo l\u00e0m v\u00f4 hi\u1ec7u h\u00f3a \u0111\u1ea1n ph\u00e1o.", 10, 275);
                                ++this.introStep;
                                HudScreen.noticeActive = false;
                                HudScreen.noticeTimer = 0;
                            }

                            HudScreen.noticeActive = true;
                            HudScreen.drawNotice(4, 200);
                            break;

                        case 6:
                            Frames.sprites[Frames.indexOf(72)].drawSprite(false, 40, 150 - Frames.sprites[Frames.indexOf(72)].height / 2);

                            HudScreen.drawMessage(HudScreen.messageText, 0x197C02, this.frame);
                            if (HudScreen.messageHidden) {
                                ++this.introStep;
                                this.frame = 0;

                                HudScreen.noticeActive = true;
                            }
                            break;

                        case 7:
                            if (this.frame > 25) {
                                HudScreen.showMessage("\u0110\u1ec3 m\u00ecnh \u0111i.", 10, 275);
                                ++this.introStep;
                                HudScreen.noticeActive = false;
                            }

                            HudScreen.noticeActive = true;
                            HudScreen.drawNotice(5, 200);
                            break;

                        case 8:
                            Frames.sprites[Frames.indexOf(95)].drawSprite(true, 168, 150 - Frames.sprites[Frames.indexOf(95)].height / 2);

                            HudScreen.drawMessage(HudScreen.messageText, 0x197C02, this.frame);
                            if (HudScreen.messageHidden) {
                                // Once the last message closes, the full 3520 px level is rebuilt
                                // with the same layout as loadStage, the soldiers are respawned
                                // and play begins.
                                HudScreen.viewport.set(0, -3312, 208, 3520);
                                HudScreen.viewport.y = -HudScreen.viewport.height + 208;

                                this.bottomLane = new Background(3, 17, -1, 1);
                                this.carrier = new Background(0, 18, -1, 0);

                                this.topLane = new Background(3, 16, 5, 0);
                                this.topLane.y = HudScreen.viewport.y + 640;
                                this.bottomLane.y = this.topLane.y - this.bottomLane.height;

                                this.lapCount = 0;

                                this.spawnSoldiers();
                                this.inIntro = false;
                                GameScreen.fullScreenChange = true;
                            }
                            break;
                    }
                }
                break;
        }

        // The HUD layer is drawn on top for every stage: effects, explosion, lives and health,
        // then the retry, victory or game-over screen chosen by the flags and timed by frame.
        HudScreen.drawEffects();
        HudScreen.drawExplosion();

        HudScreen.drawLives(this.lives, this.player.health);

        if (this.waveActive) {
            HudScreen.drawRetry(this.lives, this.frame);
        }

        if (this.levelClear) {
            HudScreen.drawVictory(this.frame);
        }

        if (this.gameOver) {
            HudScreen.drawGameOver(35, this.frame);
        }

        HudScreen.drawOverlay();
    }
}
