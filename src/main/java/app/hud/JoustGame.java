/*
 * Runs a scripted mini-game with a lane-catching stage and a boss fight that share one player, one
 * lance array, a life system and one tick clock. Loading is spread over several frames by
 * initStage, and each stage then opens with an intro cutscene from startScene. Stage 24 scripts
 * its intro in updateGame. The boss stage scripts its intro in paintBoss, because update only
 * counts frames while cutscene is set. During play, damage lowers player.health; checkLives turns
 * an empty bar into either a timed retry that calls resetRound or a game over. Stage 24 is won
 * after enough throws, and the boss stage when the boss runs out of hits, which starts the outro;
 * both then save progress through GameScreen.
 */
package app.hud;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Angles;
import unnamed.ImageBank;
import unnamed.Renderer;

/**
 * Runs two stages chosen by GameScreen.currentScreen. Stage 24 is the four-lane catching stage, driven
 * by updateGame and paint. Stage 240 is the boss stage, driven by update and paintBoss. The
 * per-lane arrays (active, caught, laneX, laneY, missed) are only allocated by the stage 24 branch
 * of initStage.
 */
public final class JoustGame {
    /**
     * The constructor sets this to -20, so the throwers sit at y 55, the targets at 90 and the
     * holders at 110, and paint splits each falling lance at y 111 (131 + offsetY).
     */
    private int offsetY;               // vertical shift of the lance area
    private int windowOffsetY;         // shift applied to the catch windows
    private Background backdrop;
    private Player player;
    private int phase;
    /**
     * Spare lives: 2 in stage 24 and 3 in stage 240. checkLives spends one each time player.health
     * empties, and drawLives shows them together with the health.
     */
    private int lives;
    /**
     * Stage 24 fills five slots: throwers 0..3 over lanes 1..4, and slot 4 for the intro figure.
     * Stage 240 fills two: the shooting enemy and the boss. The drawing loops skip null entries.
     */
    private Lance[] lances;            // enemies + projectiles
    /**
     * handleInput can push this to 0 or 5; updateGame clamps it back to 1..4 before it places the
     * player at x 34 * lane + 17.
     */
    private int lane;                  // current player lane (1..4)
    /**
     * Shared clock, reset to 0 by a catch, by checkLives, by the stage 24 win, by the boss's
     * defeat and at the end of the boss intro. Its meaning depends on which sequence is running,
     * and paint, paintBoss and the result overlays all read it.
     */
    private int tick;                  // frame counter
    private boolean[] active;          // lance active flags per lane
    private boolean[] caught;          // caught flags per lane
    /**
     * One blinkCounter serves all five flags, and updateGame clears them one at a time in index
     * order.
     */
    private boolean[] missed;          // hit flags per lane (index 4 is the player)
    /**
     * Five pixels left of the thrower's x, so lane 1 falls at x 46 and lane 4 at x 148.
     */
    private int[] laneX;               // drawn x of falling lances
    /**
     * Set to 30 when a thrower lets go, then raised by updateLanes; a caught lance stays where it
     * was caught.
     */
    private int[] laneY;               // drawn y of falling lances
    /**
     * Reset to 0 by every hit. paint draws a hit sprite only while the counter is odd, which makes
     * it blink.
     */
    private int blinkCounter;          // hit blink
    /**
     * updateGame ends the stage once lanceCount is greater than this, so with 30 the 31st throw
     * wins. resetRound sets lanceCount back to 0 after a lost life.
     */
    private int maxLances;             // lances thrown before the stage is won
    private int lanceCount;            // thrown lances counter
    private boolean paused;
    private boolean cleared;
    private boolean flash;             // screen flash toggle
    private int flashColor;
    /**
     * The enemy's wait in state 17 ends once waitCounter passes this. Only frames after stateTime
     * 30 with no shot in flight are counted.
     */
    private int waitLimit;             // frames the boss waits before attacking again
    private int waitCounter;
    /**
     * Either 0 or 2, worked out again on every boss frame. It is added to player.dy and to
     * backdrop.y.
     */
    private int shakeOffset;           // screen shake from the boss's slam
    private boolean finished;
    private boolean lost;
    /**
     * Set by checkLives while a spare life remains. The sequence lasts 35 frames: resetRound
     * refills health at tick 11 and play resumes at tick 34.
     */
    private boolean showingResult;     // life lost sequence
    /**
     * Counts frames with no lance in flight. A new throw needs more than 25 and sets it back to 0.
     */
    private int idleTicks;             // spawn cooldown
    private int unusedCounter;         // (unused leftover)
    /**
     * Raised when a throw starts and lowered when updateLanes or paint retires a lance. A new
     * throw starts only while this is 0.
     */
    private int activeLances;          // number of falling lances
    /**
     * Centre of the closing iris. aimAt always writes (66, 178), and paintBoss passes it to
     * drawCentered.
     */
    private int aimX;
    private int aimY;
    /**
     * Set to 1 on even ticks and 0 on odd ticks, so the targets and holders bob by one pixel.
     */
    private int animFrame;             // generic toggle anim frame
    /**
     * The default is 0; thrower pose 0xac gives 5 and pose 0xad gives 10.
     */
    private int bobOffset;             // vertical offset of a holder, by lance pose
    /**
     * While this is set, update only counts tick and paintBoss runs the boss scene; updateGame
     * runs the stage 24 script itself and skips lane play.
     */
    private boolean cutscene;          // in cutscene mode
    /**
     * 1 is the intro. 2 is the boss stage's outro, which paintBoss plays while tick counts up.
     */
    private int scene;                 // current scene index
    /**
     * A step advances only when its condition is met, often the player dismissing the line on
     * screen (HudScreen.messageHidden).
     */
    private int sceneStep;             // step within scene script
    /**
     * Counts lines in the stage 24 intro. startScene sets it to 1, and the later steps compare it
     * with 6, 9 and 12.
     */
    private int dialogStep;            // extra substep (dialog lines)
    /**
     * Sprite of the closing animation, which paintBoss chooses from tick on each frame.
     */
    private int spriteId;              // an id for sprite animation (sequence)
    /**
     * With -27 here and -35 in spriteOffsetX, the closing animation's table positions are shifted;
     * for example the finale sprite at (101, 221) is drawn at (66, 194).
     */
    private int spriteOffsetY;         // vertical offset for sprite drawing
    private int spriteOffsetX;         // horizontal offset for sprite drawing
    /**
     * Set near the end of the stage 24 intro so that paint shows the rack and targets for the rest
     * of the cutscene.
     */
    private boolean showLances;        // show lance rack & targets
    private int effectY;               // effect variable used by sweep
    /**
     * Passed to drawGadgetBanner. The stage 24 intro sets 10 and then 9, and the boss intro sets
     * 12.
     */
    private int gadgetId;

    /**
     * Sets only the defaults. The player, lances, backdrop and lane arrays are built later by
     * initStage, which update and updateGame keep calling, returning each time, until
     * GameScreen.stageLoaded is set.
     */
    public JoustGame(int chapter) {
        this.tick = 0;
        this.offsetY = -20;
        // windowOffsetY moves the catch and hit windows of updateLanes. With -112, a catch counts at
        // laneY 78..118, a player hit at 119..163, and a lane miss beyond 163.
        this.windowOffsetY = -112;
        this.blinkCounter = 0;
        this.maxLances = 30;
        this.lanceCount = 0;
        this.paused = false;
        this.cleared = false;
        this.flash = false;
        this.flashColor = 0xffffff; // white
        this.waitLimit = 70;
        this.waitCounter = 0;
        this.shakeOffset = 0;
        this.showingResult = false;
        this.idleTicks = 0;
        this.unusedCounter = 0;
        this.activeLances = 0;
        this.animFrame = 0;
        this.bobOffset = 0;
        this.cutscene = false;
        this.spriteId = 0;
        this.spriteOffsetY = -27;
        this.spriteOffsetX = -35;
        this.showLances = false;
        this.phase = 1;
    }

    /**
     * Loading is spread over calls through GameScreen.resumeCounter. A value of 0 becomes 2 and
     * returns. A value of 2 clears and reinitialises Effects, then sets 4. Any other value builds
     * the current stage, and ready is set once loadStep is 6 or more. For a stage other than 24 or
     * 240, nothing is built and loadStep is left as it was.
     */
    private void initStage() {
        // Starting from a counter of 0, a stage needs three calls: 0 becomes 2, then 2 resets
        // effects and sets 4, then the default branch builds everything in one pass. The counter
        // values written during that pass are overwritten within the same call, so only the last
        // one reaches the stageLoaded check.
        switch (GameScreen.resumeCounter) {
            case 0:
                GameScreen.resumeCounter = 2;
                return;
            case 2:
                break;
            default:
                int i;
                switch (GameScreen.currentScreen) {
                    default:
                        break;
                    case 240:
                        // The boss-stage player starts grounded at (113, 210). resetRound later
                        // returns it to (113, 220).
                        this.player = new Player(1, 113, 210);
                        this.player.setState(0x12);
                        this.player.grounded = true;
                        HudScreen.setWorldBounds(10, 198);
                        GameScreen.resumeCounter = 3;
                        // If either sheet fails to load, the exception is printed and building
                        // carries on; the counter is set to 4 right after the block either way.
                        try {
                            HudScreen.enemySheet = new ImageBank("enemy", 280, 280);
                            HudScreen.enemySheet.load();
                            GameScreen.resumeCounter = 4;

                            HudScreen.tileSheet = new ImageBank("map01", 48, 20);
                            HudScreen.tileSheet.load();
                            GameScreen.resumeCounter = 5;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        GameScreen.resumeCounter = 4;

                        this.backdrop = new Background(0, 43, -1, 0);

                        GameScreen.resumeCounter = 5;

                        // lances[0] is the shooting enemy and lances[1] the boss; update and
                        // paintBoss index only these two.
                        this.lances = new Lance[2];
                        // The enemy starts hidden in state 0x11 (17), the waiting state whose
                        // timer in update leads to its first attack.
                        this.lances[0] = new Lance(0x0b, 0, 0x6c, 1);
                        this.lances[0].setRange(0, 240);
                        this.lances[0].visible = false;
                        this.lances[0].setState(0x11);
                        // The boss starts visible; startScene(1) below then moves it under the
                        // screen at y 340 and sets state 29 for the intro slide.
                        this.lances[1] = new Lance(0x0c, 104, 0xb4, 0);
                        this.lances[1].setRange(0, 240);
                        this.lances[1].visible = true;
                        this.lives = 3;

                        // player.health is health (10). this.lives counts the spare lives that
                        // checkLives spends.
                        this.player.health = 10;

                        GameScreen.resumeCounter = 6;

                        if (this.cutscene) {
                            this.lances[0] = null;
                            this.lances[1] = null;
                        }

                        HudScreen.viewport.set(0, -12, 0xd0, 0xd0);

                        GameScreen.resumeCounter = 7;

                        // startScene(1) reads lances[0] and lances[1], so it must come after they
                        // are created.
                        startScene(1);

                        GameScreen.resumeCounter = 8;
                        break;

                    case 24:
                        // There are five thrower slots for four lanes: slots 0..3 sit over lanes
                        // 1..4 and slot 4 is the intro figure. missed has a fifth entry, index 4,
                        // for the player.
                        this.lances = new Lance[5];
                        this.active = new boolean[4];
                        this.caught = new boolean[4];
                        this.laneX = new int[4];
                        this.laneY = new int[4];
                        this.missed = new boolean[5];

                        for (i = 0; i < this.lances.length - 1; ++i) {
                            // Thrower i sits at x 34 * (i + 1) + 17, the formula updateGame also
                            // uses for the player. Lane 1 is at x 51, lane 4 at x 153, and every
                            // thrower starts at y 55.
                            this.lances[i] = new Lance(0x0a, 34 * (1 + i) + 17, 0x4b + this.offsetY, 2);
                            this.lances[i].visible = false;
                            this.active[i] = false;
                            this.missed[i] = false;
                            this.laneX[i] = (34 * (1 + i)) + 17 - 5;
                            this.caught[i] = false;
                            // One move and one animate give each thrower a position and a pose
                            // before paint first reads lances[i].pose.
                            this.lances[i].move();
                            this.lances[i].animate();
                        }

                        GameScreen.resumeCounter = 4;

                        // The intro figure starts at x -50, the low end of its -50..320 range,
                        // with visible cleared until its script runs.
                        this.lances[4] = new Lance(0x0b, -50, 100 + this.offsetY, 1);
                        this.lances[4].visible = false;
                        this.lances[4].setRange(-50, 320);

                        GameScreen.resumeCounter = 5;

                        try {
                            HudScreen.enemySheet = new ImageBank("enemy", 280, 280);
                            HudScreen.enemySheet.load();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        GameScreen.resumeCounter = 6;

                        // Lane 2 places the player at x 85.
                        this.lane = 2;
                        this.player = new Player(1, 34 * this.lane + 17, 0xb2);
                        this.player.setState(0x12);

                        GameScreen.resumeCounter = 7;

                        // Unlike in the boss stage, this player starts ungrounded and gets one
                        // physics call and one step before the first frame.
                        this.player.grounded = false;

                        this.player.physics();

                        this.player.step();

                        // Two spare lives give three health bars here, one fewer than the boss
                        // stage.
                        this.lives = 2;
                        this.player.health = 10;

                        GameScreen.resumeCounter = 8;

                        startScene(1);
                        break;
                }

                // Both stage branches end at 8, so the call that builds a stage also sets
                // stageLoaded. For any other stage the counter stays at 4, and every later call
                // comes back to this branch.
                if (GameScreen.resumeCounter >= 6) {
                    GameScreen.stageLoaded = true;
                }
                return;
        }

        // Reached only when the counter is 2. Effects and sheets are reset before any stage is
        // built, and the value 4 sends the next call into the builder.
        HudScreen.resetEffects();
        HudScreen.initSheets();
        GameScreen.resumeCounter = 4;
    }

    /**
     * Moves each active lane's lance down one step per call and checks it against the windows set
     * by windowOffsetY. A catch made while the player stands in that lane freezes the lance. An
     * uncaught lance reaching the player costs 2 health and ends. One that gets past costs the
     * lane 2 health. updateGame calls this once for each thrower, so a lance can move up to four
     * steps in one frame.
     */
    private void updateLanes() {
        // For each lane, update falling positions and check catches/hits.
        for (int lane = 0; lane < 4; ++lane) {
            if (this.active[lane]) {
                if (!this.caught[lane]) {
                    // A caught lance stops here and waits for paint to retire it at tick 6.
                    this.laneY[lane]++;
                }

                System.currentTimeMillis();

                // The catch and player-hit checks apply only to the lane the player stands in.
                // Lanes are numbered from 1, array indexes from 0.
                if (this.lane == 1 + lane) {
                    // If the player is catching and the lance is in the catch window
                    if (this.player.state == 0x1b && this.player.stateFrame > 1) {
                        // State 0x1b (27) is the catch that handleInput starts on the fire key and
                        // ends once stateFrame passes 4. The window is open from stateFrame 2
                        // until then.
                        if (!this.caught[lane]
                                && HudScreen.isInRange(190 + this.windowOffsetY, 230 + this.windowOffsetY, this.laneY[lane])) {
                            this.caught[lane] = true;
                            // tick restarts so that paint can play the catch frames at ticks 1, 3
                            // and 5 and retire the lance at 6.
                            this.tick = 0;
                        }
                    }
                    // Lance reached the player uncaught -> player is hit
                    if (!this.caught[lane]
                            && HudScreen.isInRange(231 + this.windowOffsetY, 275 + this.windowOffsetY, this.laneY[lane])) {
                        // While the player is still blinking from an earlier hit, a lance in this
                        // window is neither counted nor removed; it falls on to the lane check
                        // below.
                        if (!this.missed[4]) {
                            this.caught[lane] = false;
                            this.active[lane] = false;
                            // missed[4] marks the player as hit, and the reset blinkCounter starts
                            // the blink that paint shows and updateGame ends.
                            this.missed[4] = true;
                            this.blinkCounter = 0;
                            this.activeLances--;
                            this.player.health -= 2;
                        }
                    }
                }

                // Lance went past the lane without being caught -> the lane is hit
                if (this.active[lane] && !this.missed[lane] && this.laneY[lane] > 275 + this.windowOffsetY) {
                    // An uncaught lance below y 163 sets the lane's own flag and costs 2 health.
                    // While that lane is still blinking, another lance gets past at no cost.
                    this.active[lane] = false;
                    this.missed[lane] = true;
                    this.blinkCounter = 0;
                    this.activeLances--;
                    this.player.health -= 2;
                }

                // If the lance passes far down (despawns) deactivate it
                if (this.laneY[lane] > 228) {
                    // Lances past 228 that are still active, for example ones that passed a
                    // blinking lane, are retired here.
                    this.active[lane] = false;
                    this.activeLances--;
                }
            }
        }
    }

    // Input: map keys to lane moves, catches, shots and walking.
    private void handleInput() {
        HudScreen.lastKey = Renderer.heldKey;
        // When heldKey holds NO_KEY, this falls back to the first held key among 0x34,
        // 0x32, 0x38 and 0x36, checked in that order. These values equal the MIDP Canvas KEY_NUM4,
        // KEY_NUM2, KEY_NUM8 and KEY_NUM6 codes.
        if (HudScreen.lastKey == Renderer.NO_KEY) {
            if (GameScreen.isKeyHeld(0x34))
                HudScreen.lastKey = 0x34;
            else if (GameScreen.isKeyHeld(0x32))
                HudScreen.lastKey = 0x32;
            else if (GameScreen.isKeyHeld(0x38))
                HudScreen.lastKey = 0x38;
            else if (GameScreen.isKeyHeld(0x36))
                HudScreen.lastKey = 0x36;
        }

        switch (GameScreen.currentScreen) {
            case 24:
                // Stage 24 reacts only in state 0x12 (18) and state 0x1b (27). Lane changes are
                // not bounded here; updateGame clamps them.
                switch (this.player.state) {
                    case 0x12:
                        switch (Renderer.keyCode) {
                            case -3:
                            case 0x034:

                                // This can reach 0; clampValue in updateGame turns it back into 1.
                                this.lane--;
                                break;
                            case -4:
                            case 0x036:

                                this.lane++;
                                break;
                            case -5:
                            case 0x035:

                                // No catch can start while missed[4] is showing the player's hit
                                // blink.
                                if (this.missed[4]) {
                                    break;
                                }

                                this.player.setState(27);
                        }
                        break;
                    case 0x1b:

                        // Ends the catch after four frames; updateLanes accepts catches only while
                        // state 27 lasts.
                        if (this.player.stateFrame > 4) {
                            this.player.setState(18);
                        }
                }
                break;
            case 240:

                // The boss intro moves the player itself, so keys are ignored while cutscene is
                // set.
                if (this.cutscene) {
                    break;
                }

                switch (this.player.state) {
                    // In state 18 the fire key starts a throw (state 28) only when no dart is in
                    // flight, and either direction key starts a walk (state 30).
                    case 18:
                        switch (Renderer.keyCode) {
                            case -5:
                            case 53:

                                if (this.player.bullet == null) {
                                    this.player.setState(28);
                                }
                                break;
                            case -4:
                            case -3:
                            case 52:
                            case 54:

                                this.player.setState(30);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 28:

                        // A throw locks input for five frames. After that a held direction starts
                        // a walk, otherwise the next press decides, and with no press the player
                        // returns to 18.
                        if (this.player.stateFrame > 5) {
                            switch (HudScreen.lastKey) {
                                case -4:
                                case -3:
                                case 52:
                                case 54:
                                    this.player.setState(30);
                                    break;
                                default:
                                    switch (Renderer.keyCode) {
                                        case -5:
                                        case 53:

                                            if (this.player.bullet == null) {
                                                this.player.setState(28);
                                            }
                                            break;
                                        case -4:
                                        case -3:
                                        case 52:
                                        case 54:

                                            this.player.setState(30);
                                            break;
                                        default:
                                            this.player.setState(18);
                                            break;
                                    }
                                    break;
                            }
                        }
                        break;
                    case 30:
                        // A held direction moves the player 10 per frame. Without one, a press
                        // moves it 6, and with no press the walk ends in state 18.
                        switch (HudScreen.lastKey) {
                            case -4:
                            case 54:

                                this.player.worldX += 10;
                                break;
                            case -3:
                            case 52:

                                this.player.worldX -= 10;
                                break;
                            default:
                                switch (Renderer.keyCode) {
                                    case -5:
                                    case 53:

                                        if (this.player.bullet == null) {
                                            this.player.setState(28);
                                        }
                                        break;
                                    case -4:
                                    case 54:

                                        this.player.worldX += 6;
                                        break;
                                    case -3:
                                    case 52:

                                        this.player.worldX -= 6;
                                        break;
                                    default:
                                        this.player.setState(18);
                                }
                                break;
                        }
                }
                break;
            default:
        }
    }

    // Fill background with flash color when flash enabled
    private void flashScreen() {
        if (!this.flash)
            return;
        // fillScreen covers everything drawn so far, so each caller places this call before the
        // sprites that must stay visible.
        Renderer.fillScreen(this.flashColor);
    }

    /**
     * flash is cleared at the top of every call, so a flash raised by a dart hit shows in one
     * paint only.
     */
    protected final void update() {
        // Main update loop for the boss stage:
        // - initialise subsystems if not ready
        // - only advance the clock while a cutscene plays
        // - update boss, roller, background and player during gameplay
        this.flash = false;

        // The backdrop exists only after the boss stage is built. The shake pass at the end of a
        // played frame writes y again.
        if (this.backdrop != null) {
            this.backdrop.y = -12;
        }

        if (this.cutscene) {
            GameScreen.skipAllowed = false;
        } else {
            GameScreen.skipAllowed = true;
        }

        // If the level isn't initialised yet, run staged initialisation and
        // wait for frames to settle before updating gameplay.
        if (!GameScreen.stageLoaded) {
            initStage();
            return;
        }

        // Skip updates until enough frames have passed (visual sync)
        if (GameScreen.loadingProgress < 60) {
            return;
        }

        // Cutscene logic is driven from the draw routine; only count frames here.
        if (this.cutscene) {
            ++this.tick;
            return;
        }

        // Pause updates when game busy
        if (GameScreen.skipRequested) {
            return;
        }

        // Handle life lost timing
        if (this.showingResult) {
            // checkLives set tick to 0, so the restart comes 11 (0xb) frames in and play resumes
            // at frame 34 (0x22), while drawRetry animates on the same tick.
            if (this.tick == 0xb) {
                resetRound();
            }

            if (this.tick == 0x22) {
                this.showingResult = false;
            }

            ++this.tick;
            return;
        }

        // Block updates while camera/effects are blocking input or gameplay
        if (HudScreen.updatesBlocked) {
            return;
        }

        // If player already lost or finished, only advance tick so we can
        // show end screens and handle final logic.
        if (this.lost || this.finished) {
            ++this.tick;
            return;
        }

        // Timed attack pattern of the shooting enemy.
        if (this.lances[0] != null) {
            // State 3 attacks until stateTime passes 9, then returns to 17. At stateTime 6 the
            // enemy's shot, if there is one, is turned toward the player using the x and y
            // differences.
            switch (this.lances[0].state) {
                case 3:

                    if (this.lances[0].stateTime > 9) {
                        this.lances[0].setState(17);
                    }

                    if (this.lances[0].stateTime != 6 || this.lances[0].shot == null) {
                        break;
                    }

                    this.lances[0].shot.angle = Angles.angleOf(this.player.worldX - this.lances[0].shot.x,
                            this.player.worldY - this.lances[0].shot.y);
                    break;
                case 17:

                    // The next attack needs stateTime past 30, no shot in flight and waitCounter
                    // past waitLimit (70).
                    if (this.lances[0].stateTime > 30) {
                        if (this.lances[0].shot != null) {
                            break;
                        }
                        ++this.waitCounter;
                        if (this.waitCounter > this.waitLimit) {
                            this.waitCounter = 0;
                            this.lances[0].setState(3);
                        }
                    }
                    break;
            }

            if (this.lances[0].shot != null) {
                this.lances[0].shot.advance();
                // A shot that hits costs 1 health, sets hitThisFrame and is removed. A shot that
                // misses is dropped once it is below y 208, the bottom of the 208-pixel field.
                if (Collision.intersects(this.lances[0].shot.hitbox, this.player.hitbox)) {
                    this.player.hitThisFrame = true;
                    this.player.health--;
                    this.lances[0].shot = null;
                }

                if (this.lances[0].shot != null && this.lances[0].shot.y > 208) {
                    this.lances[0].shot = null;
                }
            }

            this.lances[0].animate();
            this.lances[0].tick();
            this.lances[0].move();
        }

        // lances[1] is the boss; its slam shakes the screen.
        if (this.lances[1] != null) {
            this.lances[1].noShadow = false;
            // Reset on every frame, so the shake lasts only while the boss's attack state sets it
            // again.
            this.shakeOffset = 0;
            this.lances[1].think();
            this.lances[1].move();
            switch (this.lances[1].state) {
                case 20:
                case 21:

                    if (this.lances[1].stateTime > 20) {
                        // After stateTime 20 this alternates in pairs of frames. 21 gives 15 / 2 =
                        // 7, which is odd, so 0. 22 and 23 give 8, which is even, so 2. 24 and 25
                        // give 9, so 0.
                        this.shakeOffset = (this.lances[1].stateTime - 6) / 2 % 2 != 0 ? 0 : 2;
                    }
                    break;
                case 22:

                    if (this.lances[1].pose == 224) {
                        this.shakeOffset = 2;
                    }
                    break;
            }
        }

        // Read input, then advance the player.
        handleInput();
        this.player.physics();
        this.player.applyGravity();
        this.player.step();
        // On shake frames the player is also pushed down by 2.
        this.player.dy += this.shakeOffset;
        // stateFrame drives handleInput's timers, such as the five-frame lock after a throw.
        this.player.stateFrame++;
        if (this.player.bullet != null) {
            this.player.bullet.advance();
            // The dart is removed once it rises above y 100.
            if (this.player.bullet.y < 100) {
                this.player.bullet = null;
            }
        }
        // Level-specific hit detection for boss attacks and thrown darts
        if (this.lances[1] != null) {
            // Each attack lands only after its wind-up, stateTime past 21 or 23, and only on the
            // side it covers. State 20 reaches x 104 and to the right, state 21 reaches x 104 and
            // to the left, and state 22 reaches 52..156, so a player at exactly 104 is in reach of
            // both 20 and 21. Each check is skipped once hitThisFrame is set.
            switch (this.lances[1].state) {
                case 20:

                    if (this.player.hitThisFrame || this.player.worldX < 104 || this.lances[1].stateTime <= 21) {
                        break;
                    }

                    this.player.hitThisFrame = true;
                    this.player.health -= 2;
                    break;
                case 21:

                    if (this.player.hitThisFrame || this.player.worldX > 104 || this.lances[1].stateTime <= 21) {
                        break;
                    }

                    this.player.hitThisFrame = true;
                    this.player.health -= 2;
                    break;
                case 22:

                    if (this.player.hitThisFrame || !HudScreen.isInRange(52, 156, this.player.worldX)
                            || this.lances[1].stateTime <= 23) {
                        break;
                    }

                    this.player.hitThisFrame = true;
                    this.player.health -= 2;
                    break;
                case 23:

                    if (this.player.bullet == null) {
                        break;
                    }

                    // The boss only takes damage in state 23, from a dart at x 89..129 and y
                    // 70..40 above the boss's posY. Clearing dart.hit lets each dart count
                    // once.
                    if (HudScreen.isInRange(89, 129, this.player.bullet.x)
                            && HudScreen.isInRange(this.lances[1].posY - 70, this.lances[1].posY - 40,
                                    this.player.bullet.y) && this.player.bullet.hit) {
                        this.flash = true;
                        this.flashColor = 0xffffff;
                        this.lances[1].hitsLeft--;
                        this.player.bullet.hit = false;
                    }
                    break;
            }
            // startScene(2) also saves progress. Setting tick to 0 starts the closing animation,
            // which paintBoss reads while update's cutscene branch counts frames.
            if (this.lances[1].hitsLeft <= 0) {
                this.lances[0] = null;
                this.lances[1] = null;
                startScene(2);
                this.tick = 0;
                // The outro has begun: this frame's damage no longer counts.
                return;
            }
        }

        // Shake the background with the boss's slam
        this.backdrop.x = 0;
        // backdrop.y is -12, or -10 on shake frames; update() clears the shake every frame.
        this.backdrop.y = -12 + this.shakeOffset;
        ++this.tick;
        checkLives();
    }

    // Reset state for a new round / scene start
    private void resetRound() {
        switch (GameScreen.currentScreen) {
            case 24:

                // A lost life restarts the throw count, so all 31 throws are needed again after
                // the retry.
                this.lanceCount = 0;
                this.cleared = false;
                this.player.health = 10;
                HudScreen.elapsedSeconds = 0;
                // Only the active flags are cleared; laneY, caught and missed keep their values.
                for (int index = 0; index < this.active.length; ++index) {
                    this.active[index] = false;
                }
                this.activeLances = 0;
                break;
            default:
                break;

            case 240:

                // The boss's hitsLeft is not reset here, so damage dealt before the lost life
                // still counts. The enemy goes back to its waiting state 17 with its shot cleared.
                this.player.health = 10;
                this.player.setPosition(113, 220);
                this.player.setState(18);
                this.player.grounded = true;
                this.lances[0].setState(17);
                this.lances[0].shot = null;
                this.lances[1].setState(1);
                this.lances[1].animate();
                this.player.bullet = null;
        }

    }

    protected final void paintBoss() {
        // Draw routine of the boss stage: runs the intro script, draws the
        // fight and plays the closing animation.
        if (this.cutscene && this.scene == 2) {
            // Outro iris. From tick 120 the square clip shrinks through 300, 260, 140, 48 and 24,
            // holds at 48 through tick 144, drops to 24, and is 0 after tick 146. All later
            // drawing in the frame lands inside it until drawCentered or the message branch resets
            // the clip.
            if (HudScreen.isInRange(120, 121, this.tick))
                aimAt(101, 193, 300);
            if (HudScreen.isInRange(122, 123, this.tick))
                aimAt(101, 193, 260);
            if (HudScreen.isInRange(124, 125, this.tick))
                aimAt(101, 193, 140);
            if (HudScreen.isInRange(126, 127, this.tick))
                aimAt(101, 193, 48);
            if (HudScreen.isInRange(128, 129, this.tick))
                aimAt(101, 193, 24);
            if (HudScreen.isInRange(130, 144, this.tick))
                aimAt(101, 193, 48);
            if (HudScreen.isInRange(145, 146, this.tick))
                aimAt(101, 193, 24);
            if (this.tick > 146)
                aimAt(101, 193, 0);
        }

        if (this.cutscene && this.scene == 1 && !(GameScreen.skipRequested && GameScreen.skipState == 1) && this.cutscene
                && this.scene == 1) {
            // Steps 1 and 2 only leave the switch, so they fall through to the slide-in code after
            // it. Steps 3 and up leave the labelled block and skip it. Step 1 takes 12 frames
            // (posX -20 to 50 at 6 per frame) and the slide takes 24 (posY 340 to 196). The
            // slide must stay the longer of the two, or its else branch would advance sceneStep a
            // second time during step 1.
            introScript: {
                switch (this.sceneStep) {
                    case 1:

                        if (this.lances[0].posX < 50) {
                            this.lances[0].posX += 6;
                            break;
                        }

                        this.lances[0].posX = 50;
                        this.sceneStep++;

                        break;
                    case 2:
                        break;
                    case 3:

                        // Steps 3 to 6 each wait for the current line to be dismissed before going
                        // on; step 6 only waits.
                        if (HudScreen.messageHidden) {
                            HudScreen.showSpeech("Mi hãy chịu trói đi!", 10, 275, HudScreen.doraemonFace);
                            this.sceneStep++;
                        }
                        break introScript;
                    case 4:

                        if (HudScreen.messageHidden) {
                            HudScreen.showSpeech("Ha ha ha ha! Xem bọn mi làm thế nào để đánh bại ta!", 10, 275,
                                    HudScreen.ringleaderFace);
                            this.sceneStep++;
                        }
                        break introScript;
                    case 5:

                        if (HudScreen.messageHidden) {
                            HudScreen.showSpeech("Bánh thuần chủng!", 10, 275, HudScreen.ringleaderFace);
                            this.sceneStep++;
                        }
                        break introScript;
                    case 6:

                        if (HudScreen.messageHidden) {
                            this.sceneStep++;
                        }
                        break introScript;
                    case 7:

                        // Step 7 plays the enemy's state 28 for 16 frames, then sets the enemy
                        // back to 17 and the boss to 1 before the next line.
                        if (this.lances[0].state != 28) {
                            this.lances[0].setState(28);
                        }

                        if (this.lances[0].state == 28 && this.lances[0].stateTime > 16) {
                            this.lances[0].setState(17);
                            this.lances[1].setState(1);
                            HudScreen.showSpeech("Chúng ta sử dụng máy thu nhỏ tế bào để đối phó với hắn!", 10, 275,
                                    HudScreen.doraemonFace);
                            this.sceneStep++;
                        }
                        break introScript;
                    case 8:

                        if (HudScreen.messageHidden) {
                            this.sceneStep++;

                            this.player.setState(29);
                        }
                        break introScript;
                    case 9:

                        // Step 9 runs the player's state 29. The banner with gadget 12 opens at
                        // frame 10, and after frame 40 the cutscene ends and update takes over
                        // with tick at 0.
                        if (this.player.state == 29 && this.player.stateFrame == 10) {
                            HudScreen.bannerOpen = true;
                            this.effectY = 5;
                            this.gadgetId = 12;
                        }

                        if (this.player.state == 29 && this.player.stateFrame > 40) {
                            this.player.setState(18);
                            HudScreen.bannerOpen = false;
                            this.cutscene = false;
                            this.lances[0].posX = 50;
                            this.tick = 0;
                        }
                        break introScript;
                    default:
                        break introScript;
                }

                // Steps 1 and 2 also raise the boss in from below
                if (this.lances[1].posY > 196) {
                    this.lances[1].posY -= 6;
                } else {
                    this.sceneStep++;
                    HudScreen.showSpeech("Không ngờ bọn mi lại đến đây.", 10, 275, HudScreen.ringleaderFace);
                }
            }
            // update only counts ticks during a cutscene, so this block advances and draws the
            // actors itself. Index 1, the boss, is drawn first and the enemy over it.
            int index = this.lances.length - 1;

            while (index >= 0) {
                if (this.lances[index] != null) {
                    this.lances[index].animate();
                    this.lances[index].tick();
                    this.lances[index].move();
                    this.lances[index].draw();
                }
                --index;
            }

            this.player.physics();
            this.player.step();
            this.player.stateFrame++;
        }

        // Outside a cutscene the order is reversed: the enemy is drawn first and the boss over it.
        int index = 0;
        // Draw any active enemies/projectiles when not in fullscreen cutscene.
        while (index < this.lances.length && !this.cutscene) {
            if (this.lances[index] != null) {
                this.lances[index].draw();
            }
            ++index;
        }

        this.backdrop.update();
        if (this.lances[1] != null && !this.cutscene) {
            // In state 22 the backdrop shows frame 21 after stateTime 23 and advances one frame
            // every two ticks over 23..31. For example, 23 and 24 both give 22, and 31 gives 26.
            switch (this.lances[1].state) {
                case 22:

                    if (this.lances[1].stateTime > 23) {
                        this.backdrop.setFrame(21);
                    }

                    if (HudScreen.isInRange(23, 31, this.lances[1].stateTime)) {
                        this.backdrop.setFrame(21 + (this.lances[1].stateTime - 21) / 2);
                    }
                    break;
            }

            this.lances[1].setSprite(25);
        }

        if (!this.cutscene && this.lances[0] != null && this.lances[0].shot != null) {
            this.lances[0].shot.draw();
        }

        if (!this.cutscene && this.player.bullet != null) {
            this.player.bullet.draw();
        }

        // The player is hidden only during the outro.
        if (!this.cutscene || this.scene != 2) {
            this.player.draw();
        }

        // A flash raised by a dart hit in update covers everything drawn so far in this frame.
        flashScreen();

        // After tick 150, once the iris has closed, three lines are shown one after another, each
        // waiting for the previous one to be dismissed, and the step after them requests screen 2.
        if (!(GameScreen.skipRequested && GameScreen.skipState == 1) && this.cutscene && this.scene >= 2) {
            if (this.tick > 150) {
                switch (this.sceneStep) {
                    case 0:

                        HudScreen.showSpeech("May quá! Cuối cùng cũng tìm thấy túi thần kì rồi!", 10, 275,
                                HudScreen.doraemonFace);
                        this.sceneStep++;

                        break;
                    case 1:

                        if (!HudScreen.messageHidden) {
                            break;
                        }

                        HudScreen.showSpeech("Anh ơi, may quá! Cảnh sát đã bắt được tên đầu xỏ rồi.", 10, 275,
                                HudScreen.doramiFace);
                        this.sceneStep++;
                        break;
                    case 2:

                        if (!HudScreen.messageHidden) {
                            break;
                        }

                        HudScreen.showSpeech("Dorami, cảm ơn em nhé. Về thôi mọi người!", 10, 275, HudScreen.doraemonFace);
                        this.sceneStep++;
                        break;
                    case 3:

                        if (!HudScreen.messageHidden) {
                            break;
                        }

                        GameScreen.requestScreen(2);
                }
            }

            // Closing animation: sprites, frames and positions chosen by tick
            if (this.tick < 16) {
                this.spriteId = 0xe8;
            }

            int finaleSprite = 0xec;
            int introFrame = 0;
            int evenFrame = 0;
            int effect = 0;
            int evenX = 0;
            int evenY = 0;
            int spriteX = 0;
            int spriteY = 0;
            boolean drawBase = true;
            // spriteId by tick: 16..23 use one sprite, 24..51 switch between 178 and 179 on each
            // frame, 52..87 come from stepFrame, then 216, 219, 218 and 219 follow, and after 107
            // it is 217 while the finale sprite also changes.
            if (HudScreen.isInRange(16, 23, this.tick)) {
                this.spriteId = 0xb3;
            }

            if (HudScreen.isInRange(24, 51, this.tick)) {
                this.spriteId = (this.tick - 24) % 2 == 0 ? 178 : 179;
            }

            if (HudScreen.isInRange(52, 87, this.tick)) {
                this.spriteId = HudScreen.stepFrame(211, 216, this.spriteId, 2, this.tick);
            }

            if (HudScreen.isInRange(88, 89, this.tick)) {
                this.spriteId = 216;
            }

            if (HudScreen.isInRange(90, 91, this.tick)) {
                this.spriteId = 219;
            }

            if (HudScreen.isInRange(92, 103, this.tick)) {
                this.spriteId = 218;
            }

            if (HudScreen.isInRange(104, 107, this.tick)) {
                this.spriteId = 219;
            }

            if (this.tick > 107) {
                this.spriteId = 217;
                finaleSprite = 235;
            }

            // The base sprite stops after tick 8, while the introFrame overlays go on to tick 15.
            if (this.tick > 8) {
                drawBase = false;
            }

            // Ticks 4..5 and 14..15 use effect 4 with one flash colour; ticks 6..7, 12..13 and
            // 18..19 use effect 5 with white (0xffffff). Over ticks 16..23 the moving sprite drops
            // from y 149 to 219.
            switch (this.tick) {
                case 2:
                case 3:
                    introFrame = 21;
                    break;
                case 4:
                case 5:
                    introFrame = 21;
                    effect = 4;
                    this.flash = true;
                    this.flashColor = 16447238;
                    break;
                case 6:
                case 7:
                    effect = 5;
                    this.flash = true;
                    this.flashColor = 16777215;
                    break;
                case 8:
                case 9:
                    introFrame = 22;
                    break;
                case 10:
                case 11:
                    introFrame = 23;
                    break;
                case 12:
                case 13:
                    introFrame = 23;
                    effect = 5;
                    this.flash = true;
                    this.flashColor = 16777215;
                    break;
                case 14:
                case 15:
                    introFrame = 23;
                    effect = 4;
                    this.flash = true;
                    this.flashColor = 16447238;
                    break;
                case 16:
                case 17:
                    spriteX = 118;
                    spriteY = 149;
                    break;
                case 18:
                case 19:
                    spriteX = 118;
                    spriteY = 149;
                    effect = 5;
                    this.flash = true;
                    this.flashColor = 16777215;
                    break;
                case 20:
                case 21:
                    spriteX = 118;
                    spriteY = 177;
                    break;
                case 22:
                case 23:
                    spriteX = 118;
                    spriteY = 219;
                    break;
                default:
                    // From tick 24 the sprite hops left 7 per frame, bobbing by 4: tick 24 is
                    // (118, 219), tick 25 is (111, 215), and tick 51 reaches x -71. Over 52..87 it
                    // comes back from x 208 at 3 per frame and ends at 103. After that it holds at
                    // 78, and at 93 after tick 107.
                    if (this.tick <= 51) {
                        spriteY = 219 - ((this.tick - 24) % 2 == 0 ? 0 : 4);
                        spriteX = 118 - 7 * (this.tick - 24);
                    }

                    if (HudScreen.isInRange(52, 87, this.tick)) {
                        spriteY = 219;
                        spriteX = 208 - 3 * (this.tick - 52);
                    }

                    if (HudScreen.isInRange(88, 107, this.tick)) {
                        spriteY = 219;
                        spriteX = 78;
                    }

                    if (this.tick > 107) {
                        spriteY = 219;
                        spriteX = 93;
                    }
                    break;
            }

            int oddFrame;
            int oddX;
            int oddY;
            // Odd pairs (tick / 2 odd) use this table and even pairs use the next. Between them
            // the two sprites fall from about y 120 to y 215 over ticks 2..25, taking turns every
            // two frames.
            switch (this.tick) {
                case 2:
                case 3:
                    oddFrame = 21;
                    oddX = 92;
                    oddY = 120;
                    break;
                case 6:
                case 7:
                    oddFrame = 22;
                    oddX = 95;
                    oddY = 143;
                    break;
                case 10:
                case 11:
                    oddFrame = 23;
                    oddX = 99;
                    oddY = 158;
                    break;
                case 14:
                case 15:
                    oddFrame = 23;
                    oddX = 101;
                    oddY = 178;
                    break;
                case 18:
                case 19:
                    oddFrame = 23;
                    oddX = 101;
                    oddY = 195;
                    break;
                case 22:
                case 23:
                    oddFrame = 23;
                    oddX = 101;
                    oddY = 210;
                    break;
                default:
                    oddX = 101;
                    oddY = 210;
                    oddFrame = this.tick % 2 == 0 ? 21 : 22;
                    break;
            }

            switch (this.tick) {
                case 4:
                case 5:
                    evenFrame = 21;
                    evenX = 92;
                    evenY = 125;
                    break;
                case 8:
                case 9:
                    evenFrame = 22;
                    evenX = 95;
                    evenY = 148;
                    break;
                case 12:
                case 13:
                    evenFrame = 23;
                    evenX = 99;
                    evenY = 163;
                    break;
                case 16:
                case 17:
                    evenFrame = 23;
                    evenX = 101;
                    evenY = 183;
                    break;
                case 20:
                case 21:
                    evenFrame = 23;
                    evenX = 101;
                    evenY = 200;
                    break;
                case 24:
                case 25:
                    evenFrame = 23;
                    evenX = 101;
                    evenY = 215;
                    break;
                default:
                    break;
            }

            // The base sprite and its overlay frame are drawn at (104, 182) without the x offset.
            // A non-zero effect switches to drawSpriteSheet instead of the plain calls.
            if (HudScreen.isInRange(0, 15, this.tick)) {
                if (drawBase) {
                    if (effect > 0) {
                        Frames.sprites[Frames.indexOf(this.spriteId)].drawSpriteSheet(true, 104,
                                209 + this.spriteOffsetY, -1, effect);
                    } else {
                        Frames.sprites[Frames.indexOf(this.spriteId)].drawSprite(true, 104,
                                209 + this.spriteOffsetY);
                    }
                }
                if (introFrame > 0) {
                    if (effect > 0) {
                        Frames.sprites[Frames.indexOf(this.spriteId)].drawSpriteSheet(true, 104,
                                209 + this.spriteOffsetY, introFrame, effect);
                    } else {
                        Frames.sprites[Frames.indexOf(this.spriteId)].drawFrame(true, 104,
                                209 + this.spriteOffsetY, introFrame);
                    }
                }
            }

            // In the outro, the tick switch above sets flash within this same call, so this is the
            // call that shows it. It covers the base sprite but not the sprites drawn after it.
            flashScreen();
            if (HudScreen.isInRange(16, 51, this.tick)) {
                if (effect > 0) {
                    Frames.sprites[Frames.indexOf(this.spriteId)].drawSpriteSheet(true, spriteX + this.spriteOffsetX,
                            spriteY + this.spriteOffsetY, -1, effect);
                } else {
                    Frames.sprites[Frames.indexOf(this.spriteId)].drawSprite(true, spriteX + this.spriteOffsetX,
                            spriteY + this.spriteOffsetY);
                }
            }

            // tick / 2 % 2 flips every two frames (2..3 odd, 4..5 even, and so on), so only one
            // sprite of the pair is drawn each frame.
            if (HudScreen.isInRange(2, 25, this.tick)) {
                if (this.tick / 2 % 2 == 1) {
                    Frames.sprites[Frames.indexOf(233)].drawFrame(true, oddX + this.spriteOffsetX,
                            oddY + this.spriteOffsetY, -1);
                    if (oddFrame > 0) {
                        Frames.sprites[Frames.indexOf(233)].drawFrame(true, oddX + this.spriteOffsetX,
                                oddY + this.spriteOffsetY, oddFrame);
                    }

                } else {

                    Frames.sprites[Frames.indexOf(234)].drawFrame(true, evenX + this.spriteOffsetX,
                            evenY + this.spriteOffsetY, -1);
                    if (evenFrame > 0) {
                        Frames.sprites[Frames.indexOf(234)].drawFrame(true, evenX + this.spriteOffsetX,
                                evenY + this.spriteOffsetY, evenFrame);
                    }
                }
            }

            // The finale sprite sits at (66, 194) and switches between frames 21 and 22 every two
            // ticks.
            if (this.tick > 25) {
                Frames.sprites[Frames.indexOf(finaleSprite)].drawFrame(true, 101 + this.spriteOffsetX,
                        221 + this.spriteOffsetY, -1);
                Frames.sprites[Frames.indexOf(finaleSprite)].drawFrame(true, 101 + this.spriteOffsetX,
                        221 + this.spriteOffsetY, this.tick / 2 % 2 == 1 ? 21 : 22);
            }

            if (HudScreen.isInRange(52, 87, this.tick)) {
                // The two copies are mirrored about x 68: (spriteX - 20) + (156 - spriteX) = 136.
                // The copies in the tick >= 88 block below likewise sum to 136.
                Frames.sprites[Frames.indexOf(this.spriteId)].drawSprite(true, spriteX - 20,
                        spriteY + this.spriteOffsetY);
                Frames.sprites[Frames.indexOf(this.spriteId)].drawSprite(false,
                        68 - (spriteX - 68) + 20, spriteY + this.spriteOffsetY);
            }

            // From tick 88 the copies sit at spriteX and 136 - spriteX, without the x offset: 78
            // and 58 through tick 107, then 93 and 43.
            if (this.tick >= 88) {
                if (HudScreen.isInRange(92, 103, this.tick)) {
                    // Anchor 33 is Graphics.HCENTER | BOTTOM, which centres the image on x 66 with
                    // its bottom at y 197.
                    Renderer.graphics.drawImage(HudScreen.enemySheet.getImage(194), 101 + this.spriteOffsetX,
                            spriteY + this.spriteOffsetY + 5, 33);
                }

                Frames.sprites[Frames.indexOf(this.spriteId)].drawSprite(true, spriteX, spriteY + this.spriteOffsetY);
                Frames.sprites[Frames.indexOf(this.spriteId)].drawSprite(false, 68 - (spriteX - 68),
                        spriteY + this.spriteOffsetY);
            }

            if (this.tick == 53) {
                HudScreen.enemySheet.update();
            }
        }

        // Scene 1 lines are drawn here. The scene 2 line is drawn further down, after the iris
        // clip has been reset.
        if (!HudScreen.messageHidden && this.cutscene) {
            switch (this.scene) {
                case 1:
                    HudScreen.drawMessage(HudScreen.messageText, 0x197c02, this.tick);
                    break;
            }
        }

        HudScreen.drawHud();
        HudScreen.drawGadgetBanner(this.gadgetId, 120);
        // Lives and health are shown only during play.
        if (!this.cutscene) {
            HudScreen.drawLives(this.lives, this.player.health);
        }

        // The iris frame follows the same tick ranges as the clip sizes at the top. drawCentered
        // restores the full clip, so the retry, game-over and overlay drawing after it is not
        // clipped. After tick 146 no frame is drawn, and the clip stays closed until the message
        // branch below resets it.
        if (this.cutscene && this.scene == 2) {
            if (HudScreen.isInRange(120, 121, this.tick)) {
                drawCentered(HudScreen.enemySheet.getImage(42), this.aimX, this.aimY);
            }
            if (HudScreen.isInRange(122, 123, this.tick)) {
                drawCentered(HudScreen.enemySheet.getImage(41), this.aimX, this.aimY);
            }
            if (HudScreen.isInRange(124, 125, this.tick)) {
                drawCentered(HudScreen.enemySheet.getImage(40), this.aimX, this.aimY);
            }
            if (HudScreen.isInRange(126, 127, this.tick)) {
                drawCentered(HudScreen.enemySheet.getImage(39), this.aimX, this.aimY);
            }
            if (HudScreen.isInRange(128, 129, this.tick)) {
                drawCentered(HudScreen.enemySheet.getImage(43), this.aimX, this.aimY);
            }
            if (HudScreen.isInRange(130, 144, this.tick)) {
                drawCentered(HudScreen.enemySheet.getImage(39), this.aimX, this.aimY);
            }
            if (HudScreen.isInRange(145, 146, this.tick)) {
                drawCentered(HudScreen.enemySheet.getImage(43), this.aimX, this.aimY);
            }
        }
        if (this.showingResult) {
            HudScreen.drawRetry(this.lives, this.tick);
        }

        if (this.lost) {
            HudScreen.drawGameOver(35, this.tick);
        }

        // Resetting the clip lets the outro lines appear over the closed iris.
        if (this.scene == 2 && !HudScreen.messageHidden) {
            Renderer.graphics.setClip(0, 0, 208, 208);
            HudScreen.drawMessage(HudScreen.messageText, 0x197c02, this.tick);
        }

        HudScreen.drawOverlay();
    }

    // Take a life when health runs out; lose the game when none are left.
    private void checkLives() {
        // The player dies when the health in player.health is used up, and that costs one of
        // this.lives. The game is lost only after lives drops below 0, so stage 240 (lives 3)
        // gives four health bars and stage 24 (lives 2) gives three. While showingResult is set,
        // update and updateGame return before reaching this call again, so one empty bar costs
        // exactly one life. resetRound at tick 11 refills the health.
        if (this.player.health > 0) {
            return;
        } else if (this.player.health <= 0) {
            --this.lives;
        }

        if (this.lives >= 0) {
            this.showingResult = true;
            this.tick = 0;
            return;
        }

        // With lost set, both update routines only count tick, which drawGameOver uses.
        this.lost = true;
        this.tick = 0;
    }

    /**
     * Per-frame logic of stage 24: loading gates, the result and end sequences, the intro script,
     * then input, the player, throws and lane checks. Unlike update, it also stops while an
     * overlay is open or the game is paused, and the intro script runs here rather than in the
     * draw routine.
     */
    protected final void updateGame() {
        if (this.cutscene) {
            GameScreen.skipAllowed = false;
        } else {
            GameScreen.skipAllowed = true;
        }

        if (!GameScreen.stageLoaded) {
            initStage();
            return;
        } else if (GameScreen.loadingProgress < 60) {
            return;
        } else if (GameScreen.skipRequested) {
            return;
        } else if (HudScreen.overlayOpen) {
            return;
        } else if (GameScreen.pauseFlag) {
            return;
        }
        // The same 35-frame result sequence as in update: the round restarts at tick 11 and play
        // resumes after 34.
        if (this.showingResult) {
            if (this.tick == 11) {
                resetRound();
            }
            if (this.tick == 34) {
                this.showingResult = false;
            }
            this.tick++;
            return;
        }
        if (this.lost || this.finished) {
            this.tick++;
            return;
        }
        // Each intro step waits for the current line to be dismissed before it acts.
        if (this.cutscene) {
            if (!(GameScreen.skipRequested && GameScreen.skipState == 1)) {
                switch (this.scene) {
                    case 1:
                        switch (this.sceneStep) {
                            case 0:
                            default:
                                break;
                            case 1:

                                // Step 1 lets the intro figure act until its state is no longer 2,
                                // then shows the first line.
                                this.lances[4].think();
                                this.lances[4].move();
                                if (this.lances[4].state != 2) {
                                    this.sceneStep++;
                                    HudScreen.showSpeech("Đáng ghét, bọn mi lại còn đến đây!", 10, 275, HudScreen.ringleaderFace);
                                }
                                break;
                            case 2:

                                // dialogStep counts dismissed lines. Each dismissal raises it, and
                                // the switch shows the line for the new value, from 2 to 5. At 6
                                // the step ends and dialogStep drops back to 5.
                                if (HudScreen.messageHidden && this.dialogStep < 6) {
                                    this.dialogStep++;
                                }

                                if (this.dialogStep == 6 && HudScreen.messageHidden) {
                                    this.sceneStep++;
                                    this.dialogStep--;
                                    break;
                                }

                                switch (this.dialogStep) {
                                    default:
                                        break;
                                    case 2:

                                        HudScreen.showSpeech("Chính là mi đã lấy túi thần kì của ta sao?", 10, 275,
                                                HudScreen.doraemonFace);
                                        break;
                                    case 3:

                                        HudScreen.showSpeech(
                                                "Đều là nhờ có túi thần kì của mi mà ta đã thống trị được những bộ lạc quanh đây, bây giờ đã thành tù trưởng, chỉ cần có được túi thần kì chẳng mấy chốc mà ta đã có thể thống trị được cả thế giới này!",
                                                10, 275, HudScreen.ringleaderFace);
                                        break;
                                    case 4:

                                        HudScreen.showSpeech(
                                                "Bọn ta sẽ không để kế hoạch ác độc này của mi thực hiện được đâu.",
                                                10, 275, HudScreen.doraemonFace);
                                        break;
                                    case 5:

                                        HudScreen.showSpeech(
                                                "Bây giờ nơi này đã thuộc quyền thống trị của ta, các ngươi không chạy thoát được đâu, ta sẽ dùng \"Kính lúp phóng to\" để phóng to những chiếc giáo của binh sĩ rồi tấn công các ngươi, ha ha ha ha!",
                                                10, 275, HudScreen.ringleaderFace);
                                        break;
                                }
                                break;
                            case 3:

                                if (HudScreen.messageHidden && this.dialogStep == 6) {
                                    ++this.dialogStep;
                                    switch (this.dialogStep) {
                                        default:
                                            break;
                                        case 7:

                                            HudScreen.showSpeech("Mất mặt quá, đó hình như là bài kiểm tra bị điểm 0 của mình...",
                                                    10, 275, HudScreen.nobitaFace);
                                    }

                                }

                                // The figure runs its state 16 only while no line is showing. At
                                // stateTime 7 it speaks, and when the state changes, step 4 begins
                                // with the next line.
                                if (HudScreen.messageHidden && this.lances[4].state == 16) {
                                    this.lances[4].think();
                                    this.lances[4].move();
                                    if (this.lances[4].stateTime == 7) {
                                        HudScreen.showSpeech("Kính lúp phóng to!", 10, 275, HudScreen.ringleaderFace);
                                        ++this.dialogStep;
                                    }

                                    if (this.lances[4].state != 16) {
                                        this.sceneStep++;
                                        HudScreen.showSpeech("Ta tiếp tục lấy...", 10, 275, HudScreen.ringleaderFace);
                                        ++this.dialogStep;
                                    }
                                }
                                break;
                            case 4:

                                if (HudScreen.messageHidden && this.dialogStep == 9) {
                                    ++this.dialogStep;
                                    switch (this.dialogStep) {
                                        default:
                                            break;
                                        case 10:

                                            HudScreen.showSpeech("Đó là loại bánh rán mà người ta đã đặc biệt cất giữ lại!",
                                                    10, 275, HudScreen.doraemonFace);
                                    }
                                }

                                // The same pattern for state 18: it speaks at stateTime 7, and
                                // leaving the state moves on to step 5.
                                if (HudScreen.messageHidden && this.lances[4].state == 18) {
                                    this.lances[4].think();
                                    this.lances[4].move();
                                    if (this.lances[4].stateTime == 7) {
                                        HudScreen.showSpeech("Kính lúp phóng to!", 10, 275, HudScreen.ringleaderFace);
                                        ++this.dialogStep;
                                    }

                                    if (this.lances[4].state != 18) {
                                        HudScreen.showSpeech("Ta lấy, ta lấy, ta lại lấy, lấy, lấy, lấy...!", 10, 275,
                                                HudScreen.ringleaderFace);
                                        ++this.dialogStep;
                                        this.sceneStep++;
                                    }
                                }
                                break;
                            case 5:

                                // Step 5 first waits for bannerTicks to pass 20 before it closes
                                // the banner and speaks. After that the figure acts only while no
                                // banner or line is showing.
                                if (HudScreen.messageHidden && this.dialogStep == 12 && HudScreen.bannerTicks > 20) {
                                    ++this.dialogStep;
                                    HudScreen.bannerOpen = false;
                                    switch (this.dialogStep) {
                                        default:
                                            break;
                                        case 13:

                                            HudScreen.showSpeech("Ha ha, lần này thì đúng rồi, tấn công!", 10, 275,
                                                    HudScreen.ringleaderFace);
                                    }
                                }

                                if (HudScreen.bannerOpen || !HudScreen.messageHidden) {
                                    break;
                                }

                                // At stateTime 7, state 19 opens the gadget banner with gadget 10.
                                // When the state ends, the figure is put into state 2 with angle
                                // 1, moved 6 left, and showLances brings up the rack.
                                if (this.lances[4].state == 19) {
                                    this.lances[4].think();
                                    this.lances[4].move();
                                    if (this.lances[4].stateTime == 7) {
                                        HudScreen.bannerOpen = true;
                                        this.gadgetId = 10;
                                        this.effectY = 5;
                                        HudScreen.showSpeech("Kính lúp phóng to!", 10, 275, HudScreen.ringleaderFace);
                                        ++this.dialogStep;
                                    }

                                    if (this.lances[4].state != 19) {
                                        this.showLances = true;
                                        this.lances[4].setState(2);
                                        this.lances[4].angle = 1;
                                        this.lances[4].posX -= 6;
                                        this.lances[4].move();
                                    }
                                }

                                // The figure then moves left 6 per frame each cycle and leaves; the
                                // step ends once its x is below -20.
                                if (this.lances[4].state == 2) {
                                    this.lances[4].animate();
                                    this.lances[4].tick();
                                    this.lances[4].move();
                                    this.lances[4].posX -= 6;
                                    if (this.lances[4].x < -20) {
                                        this.sceneStep++;
                                        HudScreen.showSpeech("Dùng \"đèn pin thu nhỏ\" để thu nhỏ những chiếc giáo đang ném về phía chúng ta!",
                                                10, 275, HudScreen.doraemonFace);
                                        ++this.dialogStep;
                                    }
                                }
                                break;
                            case 6:

                                // Step 6 animates the player's state 29 here, since the play logic
                                // below is not running. The banner with gadget 9 opens at frame
                                // 10, and after frame 40 it closes and the next line is shown.
                                if (HudScreen.messageHidden) {
                                    if (this.player.state != 29) {
                                        this.player.setState(29);
                                    }

                                    this.player.physics();
                                    this.player.step();
                                    if (this.player.state == 29 && this.player.stateFrame == 10) {
                                        HudScreen.bannerOpen = true;
                                        this.effectY = 4;
                                        this.gadgetId = 9;
                                    }

                                    if (this.player.state == 29 && this.player.stateFrame > 40) {
                                        HudScreen.bannerOpen = false;
                                        HudScreen.showSpeech("Mọi người hãy đồng tâm hiệp lực hạ gục hắn!", 10, 275,
                                                HudScreen.doraemonFace);
                                        ++this.dialogStep;
                                        this.sceneStep++;
                                    }

                                    this.player.stateFrame++;
                                }
                                break;
                            case 7:

                                // Step 7 ends the intro: fullScreenChange is raised, cutscene is
                                // cleared and the player is set to state 18.
                                if (HudScreen.messageHidden) {
                                    GameScreen.fullScreenChange = true;
                                    this.cutscene = false;
                                    this.player.setState(18);
                                    this.player.physics();
                                }
                                break;
                        }
                        break;
                    case 2:
                        switch (this.sceneStep) {
                            case 1:

                                this.lances[4].think();
                                this.lances[4].move();

                                if (this.lances[4].state != 2) {
                                    this.sceneStep++;
                                    HudScreen.showSpeech("Đáng ghét, bọn mi lại còn đến đây!", 10, 275, HudScreen.ringleaderFace);
                                }
                                break;
                        }
                        break;
                }
            }
            this.tick++;
            // tick also counts during the cutscene. If this frame cleared cutscene, play runs
            // below in the same call.
            if (this.cutscene) {
                return;
            }
        }

        this.animFrame = this.tick % 2 == 0 ? 1 : 0;
        handleInput();
        // Clamping after input turns a press past an edge into no move: lane 1 with a left press
        // gives 0, which goes back to 1.
        this.lane = HudScreen.clampValue(1, 4, this.lane);

        // The player snaps to the lane centre, from x 51 in lane 1 to x 153 in lane 4, the same x
        // as the thrower above it and the lane sprite that paint draws at y 208.
        this.player.worldX = 34 * this.lane + 17;
        this.player.physics();
        this.player.applyGravity();
        this.player.step();
        this.player.stateFrame++;

        if (this.activeLances == 0) {
            this.idleTicks++;

        }
        System.out.println(new StringBuffer("lancecount:").append(lanceCount).toString());
        // Slot 4, the intro figure, is left out of this loop. At most one throw starts per frame,
        // because a throw needs activeLances at 0 and raises it to 1. Throwers are tried in lane
        // order, each up to four times, until randomChance(4) and idleTicks past 25 pass together.
        for (int lanceIndex = 0; lanceIndex < this.lances.length - 1; ++lanceIndex) {
            if (this.lances[lanceIndex] == null) {
                continue;
            }
            for (int laneIndex = 0; laneIndex < 4; ++laneIndex) {
                if (this.activeLances <= 1) {

                    if (this.activeLances == 0) {
                        if (HudScreen.randomChance(4) && this.idleTicks > 25) {
                            System.out.println(new StringBuffer(String.valueOf(this.idleTicks)).append(" bulletGap")
                                    .toString());

                            this.lances[lanceIndex].setState(3);

                            ++this.lanceCount;

                            ++this.activeLances;
                            this.idleTicks = 0;
                        }
                    }
                }
            }

            this.lances[lanceIndex].think();
            this.lances[lanceIndex].move();

            // The thrower releases its lance on frame 4 of the throw
            if (this.lances[lanceIndex].state == 3 && this.lances[lanceIndex].stateTime == 4) {
                // The lance starts falling at y 30, above the catch window that begins at 78.
                this.active[lanceIndex] = true;
                this.laneY[lanceIndex] = 30;
            }
            updateLanes();
        }
        // Only the first set flag is handled each frame. blinkCounter counts up from 0 and the
        // flag clears on the frame it reads 6, so a hit blinks for seven frames. A second flag
        // then clears on the following frame, because the counter is already past 5.
        for (int missedIndex = 0; missedIndex < this.missed.length; ++missedIndex) {
            if (!this.missed[missedIndex]) {
                continue;
            }
            if (this.blinkCounter > 5) {
                this.missed[missedIndex] = false;
            }
            ++this.blinkCounter;
            break;
        }
        checkLives();
        // lanceCount greater than 30 means the 31st throw wins. Progress rises to currentScreen -
        // 19, which is 5 for screen 24, but only when that is higher than the stored stage and the
        // stored stage is below 221.
        if (this.lanceCount > this.maxLances) {
            this.finished = true;
            if (GameScreen.currentStage < 221 && GameScreen.currentStage < GameScreen.currentScreen - 20 + 1) {
                GameScreen.currentStage = GameScreen.currentScreen - 20 + 1;
                GameScreen.saveProgress();
            }
            this.tick = 0;
        }
        this.tick++;
    }

    /**
     * Fills the screen black and clips drawing to a square of side size centred on (66, 178).
     * For example, 48 gives a clip of (42, 154, 48, 48), and 0 hides everything. drawCentered
     * restores the full clip.
     */
    private void aimAt(int baseX, int baseY, int size) {
        Renderer.fillScreen(0);
        // aimX and aimY keep the clip centre for drawCentered, which paintBoss calls later in the
        // same frame.
        this.aimX = 66;
        this.aimY = 178;
        Renderer.graphics.setClip(101 - size / 2 - 35, 178 - size / 2, size, size);
    }

    private static void drawCentered(Image image, int x, int y) {
        // Draw the image four times, mirrored and rotated around the anchor
        // point, to form the aiming frame.
        Renderer.graphics.drawImage(image, x, y, 40);
        // The drawImage above uses anchor 40, Graphics.BOTTOM | RIGHT, so that copy sits up and to
        // the left of (x, y). The calls here pass 36, 20 and 24, the values of BOTTOM | LEFT, TOP
        // | LEFT and TOP | RIGHT.
        Renderer.drawImageTransformed(image, x, y, 36, 2);
        Renderer.drawImageTransformed(image, x, y, 20, 3);
        Renderer.drawImageTransformed(image, x, y, 24, 6);
        // Restores the full 208 by 208 clip that aimAt narrowed.
        Renderer.graphics.setClip(0, 0, 208, 208);
    }

    /**
     * Draws one target per lane at x 39, 73, 107 and 141 and y 90, bobbing to 91 with animFrame.
     */
    private void drawTargets() {
        for (int index = 0; index < 4; ++index) {
            Renderer.drawImageTransformed(HudScreen.enemySheet.getImage(88), (1 + index) * 34 + 17 - 10 - 2,
                    110 + this.animFrame + this.offsetY, 1);
        }
    }

    /**
     * Draws one holder per lane at x 41 to 143 and y 110 (111 on bobbing frames), the same line
     * where paint splits each falling lance.
     */
    private void drawHolders() {
        for (int index = 0; index < 4; ++index) {
            Renderer.drawImageTransformed(HudScreen.miscSheet.getImage(30), (1 + index) * 34 + 17 - 10,
                    130 + this.animFrame + this.offsetY, 0);
        }
    }

    protected final void paint(Graphics graphics) {
        // Draws the field, the falling lances, the player and the HUD in a
        // fixed order so overlays sit above base geometry.
        graphics.drawImage(HudScreen.miscSheet.getImage(0x34), 0, 0, 20);

        for (int index = 0; index < this.lances.length - 1; ++index) {
            if (this.lances[index] != null) {
                // A holder image is drawn behind each thrower, lowered by 5 for pose 0xac and by
                // 10 for pose 0xad.
                switch (this.lances[index].pose) {
                    default:
                        this.bobOffset = 0;
                        break;
                    case 0xac:

                        this.bobOffset = 5;
                        break;
                    case 0xad:

                        this.bobOffset = 10;
                        break;
                }

                graphics.drawImage(HudScreen.miscSheet.getImage(0x1f), this.lances[index].x - 15,
                        this.lances[index].y - 5 + this.bobOffset, 20);
                this.lances[index].draw();
            }
        }

        if (this.lances[4] != null) {
            this.lances[4].draw();
        }

        if (!this.cutscene) {
            drawHolders();
            for (int index = 0; index < 4; ++index) {
                // Each falling lance is drawn in two clipped passes split at y 111 (131 +
                // offsetY): frame 21 above the split, and below it frame 22 or the catch frames.
                Renderer.graphics.setClip(0, 0, 208, 131 + this.offsetY);

                if (this.active[index]) {
                    Frames.sprites[Frames.indexOf(0x2c)].drawFrame(true, this.laneX[index], this.laneY[index], 21);
                }

                Renderer.graphics.setClip(0, 0, 208, 208);
                HudScreen.isInRange(118 + this.offsetY, 139 + this.offsetY, this.laneY[index]);

                Renderer.graphics.setClip(0, 131 + this.offsetY, 208, 208);

                if (this.active[index]) {
                    if (this.caught[index]) {
                        // The catch reset tick, so below the split frame 22 shows at tick 1, frame
                        // 21 at ticks 3 and 5, nothing at 0, 2 and 4, and the lance is retired
                        // here in paint at tick 6.
                        switch (this.tick) {
                            case 1:
                                Frames.sprites[Frames.indexOf(0x2c)].drawFrame(true, this.laneX[index],
                                        this.laneY[index], 22);
                                break;
                            case 3:
                            case 5:
                                Frames.sprites[Frames.indexOf(0x2c)].drawFrame(true, this.laneX[index],
                                        this.laneY[index], 21);
                                break;
                            case 6:
                                this.caught[index] = false;
                                this.active[index] = false;
                                --this.activeLances;
                                break;
                        }
                    } else {
                        Frames.sprites[Frames.indexOf(0x2c)].drawFrame(true, this.laneX[index], this.laneY[index], 22);
                    }
                }

                Renderer.graphics.setClip(0, 0, 208, 208);
            }

            drawTargets();
        }

        // A hit makes the sprite blink: it is drawn while the flag is clear or blinkCounter is
        // odd. The player is always drawn during a cutscene.
        if (!this.missed[4]
                || this.missed[4] && this.blinkCounter % 2 == 1
                || this.cutscene) {
            this.player.draw();
        }

        // The four lane sprites at x 51, 85, 119 and 153 each blink with their own missed flag.
        if (!this.missed[0] || this.missed[0] && this.blinkCounter % 2 == 1) {
            Frames.sprites[Frames.indexOf(0x50)].drawSprite(true, 51, 208);
        }

        if (!this.missed[1] || this.missed[1] && this.blinkCounter % 2 == 1) {
            Frames.sprites[Frames.indexOf(0xa0)].drawSprite(true, 85, 208);
        }

        if (!this.missed[2] || this.missed[2] && this.blinkCounter % 2 == 1) {
            Frames.sprites[Frames.indexOf(0xb5)].drawSprite(true, 119, 208);
        }

        if (!this.missed[3] || this.missed[3] && this.blinkCounter % 2 == 1) {
            Frames.sprites[Frames.indexOf(0xcb)].drawSprite(true, 153, 208);
        }

        if (this.cutscene) {
            switch (this.scene) {
                default:
                    break;
                case 1:
                    // showLances is set once the figure's state 19 ends, so the rack and targets
                    // show for the rest of the intro.
                    if (this.showLances) {
                        drawHolders();
                        drawTargets();
                    }

                    // Intro steps 1 to 7 draw the current line, when one is showing, and the
                    // gadget banner.
                    switch (this.sceneStep) {
                        default:
                            break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            if (!HudScreen.messageHidden) {
                                HudScreen.drawMessage(HudScreen.messageText, 0x197c02, this.tick);
                            }

                            HudScreen.drawGadgetBanner(this.gadgetId, 120);
                            break;
                    }
            }
        }

        HudScreen.drawHud();
        HudScreen.drawLives(this.lives, this.player.health);

        if (this.showingResult) {
            HudScreen.drawRetry(this.lives, this.tick);
        }
        if (this.finished) {
            HudScreen.drawVictory(this.tick);
        }
        if (this.lost) {
            HudScreen.drawGameOver(35, this.tick);
        }
        HudScreen.drawOverlay();
    }

    private void startScene(int scene) {
        // Configure a scene transition for the run: sets the scene id, step and
        // any environment adjustments (fade, version text) specific to the
        // currently loaded level.
        this.scene = scene;
        // cutscene is set for every scene and stage; only stages 24 and 240 get any further setup.
        this.cutscene = true;
        switch (GameScreen.currentScreen) {
            case 24:
                switch (this.scene) {
                    case 1:
                        this.sceneStep = 1;
                        HudScreen.beginFade(false);
                        this.dialogStep = 1;
                        break;
                }
                break;
            case 240:
                switch (this.scene) {
                    case 1:
                        this.sceneStep = 1;
                        // Scene 1 starts the enemy left of the screen and the boss below it;
                        // the intro script slides both in.
                        this.lances[0].posX = -20;
                        this.lances[1].posY = 340;
                        this.lances[1].setState(29);
                        break;
                    case 2:
                        // sceneStep 0 is the first case of the outro dialogue in paintBoss.
                        this.sceneStep = 0;
                        HudScreen.playMusic("2.6");

                        // currentScreen - 19 equals the currentScreen - 20 + 1 written below,
                        // which is 221 for screen 240. It is saved only while the stored stage is
                        // lower.
                        if (GameScreen.currentStage < 221 && GameScreen.currentStage < GameScreen.currentScreen - 19) {
                            GameScreen.currentStage = GameScreen.currentScreen - 20 + 1;
                            GameScreen.saveProgress();
                        }

                        Renderer.stopSound();
                        break;
                }
                break;
            default:
                break;
        }
    }
}
