/*
 * Runs the game's front end as a screen state machine keyed by integer ids. requestScreen stores a
 * target id and resets shared HUD state; changeScreen later swaps it in, tears down what the old
 * screen held and builds what the new one needs; paint draws the current screen once per frame and
 * reads Renderer.keyCode for input. Stage screens own a LevelScene, PlayScene or JoustGame, show a
 * loading bar until loadingProgress reaches 60, and use the skip key to pause under a pause menu.
 * Progress lives in Renderer records 114 and 146, and most stages first need a RecordStore,
 * without which the unlock screen 5000 queues a NetTask.
 */
package app.hud;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.Angles;
import unnamed.DataReader;
import unnamed.ImageBank;
import unnamed.Layer;
import unnamed.Log;
import unnamed.Renderer;
import unnamed.SpriteRenderer;

/**
 * Screen ids, save data and the pause and loading flags are static fields, so they are shared
 * across the program. The instance holds the menu cursors, panel animation state and the loaded
 * text pages.
 */
public final class GameScreen
{
    /**
     * Created in the constructor with this screen. changeScreen wraps every full change in
     * beginScreenChange and endScreenChange, paint calls update once per frame after all drawing,
     * and drawPressKeyHint writes its idleTicks and state directly.
     */
    private final DeviceInput keyHandler;
    /**
     * Id that paint and changeScreen switch on: 2 main menu, 3 help, 6 help scene, 7 animated
     * pause panel, 9 to 12 debug readouts, 20 to 24 plus 240, 260, 280, 300 and 302 stages, 30
     * sound, 31 story intro, 32 stage select, 33 and 34 list pages, 35 streak burst, 5000 unlock
     * prompt. It stays -1 after construction until the first change.
     */
    public static int currentScreen;
    /**
     * Pending target, -1 when none. requestScreen writes it, and so do the unlock paths directly;
     * changeScreen consumes it and sets it back to -1 before doing any other work.
     */
    public static int requestedScreen;
    /**
     * Screen left by the last change. changeScreen picks the teardown from it before it runs the
     * setup for the new screen.
     */
    static int previousScreen;
    /**
     * Blink phase of the press-any-key hint, cycling 0 to 7. changeScreen resets it so the hint
     * starts in its visible half on each new screen.
     */
    public static int pressHintTimer;
    public static int frameSubTick;
    /**
     * Stage id that failed the save slot check, kept when changeScreen sends the player to the
     * unlock screen 5000 in its place.
     */
    static int fallbackScreen;
    private HelpScene helpMenu;
    private ImageBank resourceFile;
    /**
     * Highest stage row the player may start. The stage select accepts rows up to it, the main
     * menu offers the continue prompt when it is above 0, and it opens the list page only from 5.
     * saveProgress stores it in record 114, slot 0, and loadLevelResources reads it back.
     */
    public static int currentStage;
    /**
     * Nine values kept in record 146, one slot per index. loadLevelResources reads every slot, and
     * a confirmed new game writes 0 to each slot before saving.
     */
    public static int[] savedValues;
    private boolean hintShown;
    /**
     * Armed by handleInterrupt. The next skip-key check, in handleSkipKey or at the end of paint,
     * clears it instead of pausing, so a key state left over from the interrupt cannot open the
     * pause menu.
     */
    private static boolean skipKeyOnce;
    public static boolean timingEnabled;
    /**
     * Reset to 0 on every full screen change; no other code here writes it.
     */
    public static long elapsedTicks;
    /**
     * Gates both the skip key that pauses a stage and the stage softkey labels. The static block
     * sets it to true.
     */
    public static boolean skipAllowed;
    public static boolean fullScreenChange;
    private int menuIndex;
    /**
     * 1 for sound on, 0 for off. drawSoundPanel re-reads it from Renderer.soundGain on every call
     * and writes it back as a gain of 0 or 100.
     */
    private int soundOption;
    /**
     * Set by the back key (-7) in the help, sound and about panels. While it is set, the panel
     * runs its closing steps and then either returns to the pause menu or requests the main menu,
     * after which it is cleared.
     */
    private boolean exitingSubPanel;
    /**
     * Streak state for screen 35, as parallel arrays indexed by streak number. initParticles sizes
     * them to 30 entries the first time it runs.
     */
    private int[] particleX;
    private int[] particleY;
    private int[] particleLength;
    private int[] particleThickness;
    private int[] particleColor;
    /**
     * Starts as a one-element array; initParticles replaces it with the 30-entry array together
     * with the other streak arrays.
     */
    private int[] particleAngle;
    /**
     * Next scripted speech line of the story intro, 0 before the first one. Each line shown raises
     * it by one, and at 24 the closing text crawl starts instead of a line.
     */
    private int dialogueIndex;
    /**
     * Set when the intro story ends or is skipped. The next playIntroStory call then requests the
     * stage select.
     */
    private boolean dialogueFinished;
    /**
     * True during the closing text crawl after the last speech line; playIntroStory checks it
     * before the speech script.
     */
    private boolean introPlaying;
    private String introText;
    /**
     * Set when the streak screen starts its fade-out, so the fade begins only once and the main
     * menu request follows a few ticks later.
     */
    private boolean transitionDone;
    /**
     * Six entries. Its length only sets the upper bound, 5, when selectedStage is clamped on
     * entering the stage select.
     */
    private int[] stageTable;
    /**
     * Highlighted row of the stage select, 0 based. Confirming row r requests screen 20 + r when r
     * is at most currentStage.
     */
    private int selectedStage;
    private static boolean showContinuePrompt;
    private static boolean showNewGamePrompt;
    /**
     * Frames the list-page warning has been shown. The warning clears once this passes 20, which
     * is after 21 frames.
     */
    private int warningTimer;
    private boolean showWarning;
    /**
     * Overlay on the stage select, shown when a row beyond currentStage is confirmed. The select
     * key dismisses it, and while it is up no other keys are read.
     */
    private boolean showNotReady;
    private String[] stageMenuItems;
    /**
     * Added to the stage select highlight bar so that the bar lines up with the labels. For row 0
     * the bar top is 20 + 0 * 18 + 18 = 38, the same y the first label is drawn at.
     */
    private int highlightOffset;
    /**
     * Pause frame phase. On the frame the pause begins it is 0, so the stage is drawn one more
     * time; it then becomes 1, and from then on paint draws black in place of the stage until
     * skipRequested is cleared.
     */
    public static int skipState;
    /**
     * Scene objects for the stage screens. changeScreen or initScreenObjects builds the one that
     * matches currentScreen, and paint drives it every frame.
     */
    private static LevelScene levelScene;
    private static PlayScene playScene;
    private static JoustGame joustGame;
    /**
     * Cleared on entering a stage. paint sets it when it starts the stage music, so the music
     * starts once per load.
     */
    private boolean loadingFinished;
    private static Font smallFont;
    private static Font mediumFont;
    private static Font largeFont;
    /**
     * Debug screen state: height of the white test bar and chosen font (0 to 2) for screen 9, and
     * a frame counter for screen 12.
     */
    private int debugHeight;
    private int fontIndex;
    private int debugCounter;
    /**
     * Text pages read from entries 2, 0, 1, 3 and 4 of the raw bank. The help panel shows the
     * intro, controls and info pages; screens 34 and 33 show the about and treasures pages.
     */
    private DataReader introPage;
    private DataReader aboutPage;
    private DataReader controlsPage;
    private DataReader infoPage;
    private DataReader treasuresPage;
    /**
     * Number of 9-line pages in introPage, rounded up by loadLevelResources.
     */
    private int pageCount;
    private int itemCount;
    /**
     * Main menu cursor, 1 based and kept within 1 to 6. Row i of mainMenuItems is drawn
     * highlighted when i equals mainMenuIndex - 1.
     */
    private int mainMenuIndex;
    /**
     * Horizontal push applied to the row arrows: the left arrow moves left by it and the mirrored
     * right arrow moves right by it.
     */
    private int spriteOffset;
    public static boolean stageLoaded;
    /**
     * Loading target in tens: drawLoadingBar advances only while loadingProgress / 10 is below
     * this value. Every requestScreen resets it to 0.
     */
    public static int resumeCounter;
    /**
     * Loading bar fill, 0 to 60. A stage is drawn, can be paused and gets its music only once this
     * reaches 60.
     */
    public static int loadingProgress;
    private static boolean introSkipArmed;
    private static boolean menuLocked;
    private boolean menuEnabled;
    private String[] mainMenuItems;
    private String[] extendedMenuItems;
    private int lastAction;
    public static boolean pauseFlag;
    public static boolean introDialogueShown;
    /**
     * Frame counter shared by whichever screen or panel is in front. Most paths set it to fixed
     * ticks to start, skip or end their steps, and each frame of an animated screen adds one.
     */
    private static int animTick;
    /**
     * Set when a main menu choice is confirmed, either directly or through a prompt. The next
     * drawMainMenu frame carries out the choice for mainMenuIndex and clears the flag.
     */
    private boolean menuActionPending;
    /**
     * Subtracted from every y of the animated pause panel on screen 7, which lifts the whole panel
     * by 100 pixels.
     */
    private int cameraOffset;
    /**
     * Checked at the end of every paint. When a flag is set, sheets are released after the frame
     * is drawn: sheetB alone for imageReloadPending, and the misc, gut and menu sheets for
     * fullReloadPending.
     */
    public static boolean fullReloadPending;
    public static boolean imageReloadPending;
    private String[] pauseMenuItems;
    /**
     * Pause menu cursor, 1 based. The animated panel clamps it to 1 to 5, and the text menu wraps
     * it within 1 to 4.
     */
    private int pauseMenuIndex;
    /**
     * Set by the animated pause panel when row 1 (resume) or rows 2 to 4 (leave) are confirmed.
     * Either flag switches the panel to its closing steps.
     */
    private boolean resumeRequested;
    private boolean leaveRequested;
    /**
     * The pause state of a stage. The skip key (-6) sets it once loading is done; resuming,
     * leaving to the menu or the pause panel clears it.
     */
    public static boolean skipRequested;
    /**
     * Sub-panels opened from the pause menu. While one is set, the stage tail of paint draws it in
     * place of the pause menu, and the skip key and softkeys are ignored.
     */
    private static boolean helpPanelOpen;
    private static boolean soundPanelOpen;
    /**
     * Bounce of the selection arrows after a move: the offset in pixels, the step from 0 to 6,
     * whether a bounce is running, and its direction.
     */
    private int arrowOffset;
    private int arrowTick;
    private boolean arrowAnimating;
    private boolean arrowMovingDown;
    /**
     * Holds the 10 KB blocks allocated by memory test screen 10. It is emptied when that screen is
     * left.
     */
    private Vector memoryBallast;
    /**
     * Eleven layer slots. The stage select applies slot 1 when it opens.
     */
    private static Layer[] graphicsBanks;
    public static int menuRowIndex;
    public static Log[] colorPalettes;
    /**
     * Unlock prompt state: whether the NetTask has been queued for this visit, a text drawn under
     * the message, and a try count reset when the task is queued.
     */
    protected boolean requestSent;
    protected String statusMessage;
    protected int requestAttempts;
    /**
     * Equal to currentScreen - 20 at stage entry, so 21 gives 1 and 240 gives 220. The unlock
     * prompt prints it after its heading.
     */
    private int stageNumber;
    
    public GameScreen(final Renderer canvas) {
        this.hintShown = false;
        this.menuIndex = 0;
        final String[] storyIntro = { "", "Doraemon v\u00e0 c\u00e1c b\u1ea1n c\u00f9ng \u0111i t\u00ecm t\u00fai th\u1ea7n k\u00ec \u0111\u00e3 b\u1ecb m\u1ea5t. Tr\u1edf l\u1ea1i th\u1eddi k\u1ef3 Babylon c\u1ed5 x\u01b0a, g\u1eb7p nh\u1eefng ng\u01b0\u1eddi b\u00ed m\u1eadt \u0111\u00e3 t\u1eebng d\u00f9ng t\u00fai th\u1ea7n k\u00ec n\u00e0y. L\u00e0 ai \u0111\u00e3 s\u1eed d\u1ee5ng t\u00fai th\u1ea7n k\u00ec \u0111\u00f3? V\u00e0 ch\u00f9ng nh\u1eb1m th\u1ef1c hi\u1ec7n \u00e2m m\u01b0u g\u00ec?", "" };
        this.soundOption = 1;
        this.exitingSubPanel = false;
        this.particleAngle = new int[1];
        final int[] itemLevels = { 4, 4, 3, 2, 5, 5, 5, 3, 4, 5, 4, 5, 3 };
        final String[] itemDescriptions = { "Ch\u1ec9 c\u1ea7n m\u1eb7c chi\u1ebfc \u00e1o cho\u00e0ng n\u00e0y v\u00e0o th\u00ec s\u1ebd tr\u1edf n\u00ean trong su\u1ed1t.", "Ch\u1ec9 c\u1ea7n h\u1ea1 m\u1ed9t m\u1ec7nh l\u1ec7nh cho S\u1ee3i d\u00e2y c\u00f3 ph\u00e9p n\u00e0y th\u00ec n\u00f3 c\u00f3 th\u1ec3 bu\u1ed9c l\u1ea1i b\u1ea5t k\u00ec th\u1ee9 g\u00ec \u1edf b\u1ea5t c\u1ee9 n\u01a1i n\u00e0o.", "\u0110\u00e2y l\u00e0 lo\u1ea1i v\u0169 kh\u00ed d\u00f9ng kh\u00ed n\u00e9n, c\u00f3 th\u1ec3 \u0111eo l\u00ean tay \u0111\u1ec3 s\u1eed d\u1ee5ng.", "\u0110\u00e2y l\u00e0 lo\u00e0i sinh v\u1eadt xu\u1ea5t hi\u1ec7n m\u1edbi nh\u1ea5t v\u00e0o th\u1ebf k\u1ec9 21, t\u1ed1c \u0111\u1ed9 ch\u1ea1y c\u1ef1c k\u00ec nhanh.", "\u0110\u00e2y l\u00e0 m\u1ed9t lo\u1ea1i s\u00fang ch\u1ec9 trong nh\u00e1y m\u1eaft c\u0169ng c\u00f3 th\u1ec3 d\u00ednh ch\u1eb7t k\u1ebb \u0111\u1ecbch l\u1ea1i.", "Ch\u1ec9 c\u1ea7n u\u1ed1ng th\u1ee9 thu\u1ed1c n\u00e0y v\u00e0o, h\u00e9t m\u1ed9t ti\u1ebfng l\u1edbn, gi\u1ecdng n\u00f3i s\u1ebd b\u1ecb c\u1ee9ng l\u1ea1i, v\u00e0 qua luy\u1ec7n t\u1eadp c\u00f3 th\u1ec3 ki\u1ec3m so\u00e1t m\u1ed9t c\u00e1ch t\u1ef1 do trong khi bay tr\u00ean kh\u00f4ng.", "\u0110\u00e2y l\u00e0 m\u1ed3i nh\u1eed m\u00e0 \"C\u00e2n \u0111\u1ea9u v\u00e2n\" r\u1ea5t th\u00edch, s\u1eed d\u1ee5ng n\u00f3 \u0111\u1ec3 d\u1ee5 v\u00e0 b\u1eaft \u0111\u01b0\u1ee3c \"C\u00e2n \u0111\u1ea9u v\u00e2n\".", "D\u00f9ng ki\u1ebfm n\u00e0y c\u00f3 th\u1ec3 c\u1eaft \u0111\u01b0\u1ee3c \u0111\u1ed3 v\u1eadt nh\u01b0ng ch\u1ec9 c\u1ea7n d\u00f9ng keo d\u00e1n th\u00ec c\u00f3 th\u1ebf n\u1ed1i l\u1ea1i \u0111\u01b0\u1ee3c.", "Ch\u1ec9 c\u1ea7n b\u1ecb \u00e1nh s\u00e1ng c\u1ee7a chi\u1ebfc \u0111\u00e8n pin thu nh\u1ecf chi\u1ebfu v\u00e0o th\u00ec b\u1ea5t k\u00ec m\u1ed9t v\u1eadt g\u00ec c\u0169ng \u0111\u1ec1u b\u1ecb thu nh\u1ecf.", "D\u00f9ng K\u00ednh l\u00fap ph\u00f3ng to c\u00f3 th\u1ec3 ph\u00f3ng to \u0111\u01b0\u1ee3c v\u1eadt ta nh\u00ecn th\u1ea5y.", "\u0110\u00e2y l\u00e0 lo\u1ea1i s\u00fang sau khi nh\u1eafm tr\u00fang m\u1ee5c ti\u00eau c\u00f3 th\u1ec3 b\u1eafn b\u00e1ch ph\u00e1t b\u00e1ch tr\u00fang.", "Lo\u1ea1i \u00e1nh s\u00e1ng ph\u00e1t ra t\u1eeb m\u00e1y thu nh\u1ecf t\u1ebf b\u00e0o ch\u1ec9 c\u1ea7n chi\u1ebfu v\u00e0o \u0111\u1ed9ng v\u1eadt hay th\u1ef1c v\u1eadt th\u00ec nh\u1eefng \u0111\u1ed9ng th\u1ef1c v\u1eadt \u0111\u00f3 s\u1ebd d\u1ea7n d\u1ea7n b\u1ecb thu nh\u1ecf.", "Ch\u1ec9 c\u1ea7n \u0111eo chi\u1ebfc \u1ed1ng n\u00e0y v\u00e0o, th\u00ec b\u1ea5t k\u00ec ai c\u0169ng \u0111\u1ea7y sinh l\u1ef1c nh\u01b0 \u0111\u1ea7u m\u00e1y xe l\u1eeda." };
        this.dialogueIndex = 0;
        final int[] layoutValues = { 67, 95, 67, 83, 67, 95, 67, 95, 78, 67, 78, 64, 78, 64, 95, 95, 95, 169, 95, 189, 79, 72, 169, 72 };
        this.dialogueFinished = false;
        this.introPlaying = false;
        this.introText = "V\u00e0 nh\u01b0 th\u1ebf, Doraemon c\u00f9ng c\u00e1c b\u1ea1n l\u1ea1i trong cu\u1ed9c h\u00e0nh tr\u00ecnh \u0111\u1ebfn kh\u00f4ng gian Babylon c\u1ed5...";
        this.transitionDone = false;
        this.stageTable = new int[] { 31, 11, 38, 57, 170, 166 };
        final int[] stageOffsets = { 253, 200, 199, 91, 61, 291 };
        this.selectedStage = 0;
        this.warningTimer = 0;
        this.showWarning = false;
        this.showNotReady = false;
        final String[] shortStageNames = { "C\u1eeda h\u01b0\u1edbng d\u1eabn", "\u0110i v\u00e0o h\u01b0\u1edbng gi\u00f3", "V\u00e0o s\u00e0o huy\u1ec7t" };
        this.stageMenuItems = new String[] { "C\u1eeda h\u01b0\u1edbng d\u1eabn", "T\u00ecm v\u00e0 \u0111\u1ed9t k\u00edch", "\u0110\u00e1nh tr\u00ean kh\u00f4ng", "\u0110i v\u00e0o h\u01b0\u1edbng gi\u00f3", "V\u00e0o s\u00e0o huy\u1ec7t" };
        final String[] challengeStageNames = { "C\u1eeda h\u01b0\u1edbng d\u1eabn", "T\u00ecm v\u00e0 \u0111\u1ed9t k\u00edch", "\u0110\u00e1nh tr\u00ean kh\u00f4ng", "Th\u1eed th\u00e1ch 1", "Th\u1eed th\u00e1ch 2" };
        this.highlightOffset = 18;
        this.loadingFinished = false;
        this.debugHeight = 0;
        this.fontIndex = 0;
        this.debugCounter = 0;
        this.mainMenuIndex = 1;
        this.spriteOffset = 20;
        this.menuEnabled = true;
        this.mainMenuItems = new String[] { "C\u00e2u chuy\u1ec7n", "B\u1ea3o b\u1ed1i", "C\u00e0i \u0111\u1eb7t", "Tr\u1ee3 gi\u00fap", "Th\u00f4ng tin", "Tho\u00e1t" };
        this.extendedMenuItems = new String[] { "C\u00e2u chuy\u1ec7n", "B\u1ea3o b\u1ed1i", "C\u00e0i \u0111\u1eb7t", "Tr\u00f2 ch\u01a1i kh\u00e1c", "Tr\u1ee3 gi\u00fap", "Th\u00f4ng tin" };
        this.lastAction = 0;
        this.menuActionPending = false;
        this.cameraOffset = 100;
        this.pauseMenuItems = new String[] { "Ti\u1ebfp t\u1ee5c ", "V\u1ec1 menu ch\u00ednh", "C\u00e0i \u0111\u1eb7t", "Tr\u1ee3 gi\u00fap" };
        this.pauseMenuIndex = 1;
        this.resumeRequested = false;
        this.leaveRequested = false;
        this.arrowOffset = 0;
        this.arrowTick = 0;
        this.arrowAnimating = false;
        final String[] debugMenuItems = { "Ki\u1ec3m tra th\u1ec3 ch\u1eef", "Ki\u1ec3m tra b\u1ed9 nh\u1edb", "Th\u1eed nghi\u1ec7m quan tr\u1ecdng", "Th\u1eed nghi\u1ec7m b\u1ecb gi\u00e1n \u0111o\u1ea1n", "Th\u1eed tin nh\u1eafn", "Ki\u1ec3m tra \u00e2m thanh" };
        this.memoryBallast = new Vector();
        this.requestSent = false;
        this.statusMessage = null;
        this.requestAttempts = 0;
        this.stageNumber = 0;
        // Kept at -1 so that no screen matches in paint until the first changeScreen runs.
        GameScreen.currentScreen = -1;
        this.keyHandler = new DeviceInput(this);
    }
    
    /**
     * Loads content by group, using n / 10: 0 to 9 set up the renderer, help scene and text pages;
     * 10 to 19 do nothing; 20 to 29 load the menu sheet once and read the saved progress. For
     * example, n of 25 gives 25 / 10 = 2 and takes the last group; larger groups do nothing.
     */
    public final void loadLevelResources(final int n) throws IOException {
        switch (n / 10) {
            case 0: {
                Renderer.initialize();
                this.helpMenu = new HelpScene(this);
                // Five entries of the "raw" bank. Each is read into a DataReader before the bank's
                // load call.
                this.resourceFile = new ImageBank("raw", 5, 0);
                this.introPage = new DataReader(this.resourceFile.getData(2));
                this.aboutPage = new DataReader(this.resourceFile.getData(0));
                this.controlsPage = new DataReader(this.resourceFile.getData(1));
                this.infoPage = new DataReader(this.resourceFile.getData(3));
                this.treasuresPage = new DataReader(this.resourceFile.getData(4));
                this.itemCount = this.introPage.lineCount;
                // Pages hold 9 lines each, rounded up. For 20 lines, 20 / 9 = 2, and the remainder
                // of 2 adds one more page, giving 3.
                this.pageCount = this.introPage.lineCount / 9;
                if (this.itemCount % 9 != 0) {
                    ++this.pageCount;
                }
                this.resourceFile.load();
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                // The sheet is built, loaded and split only while sheetB is null, so a second call
                // for this group keeps the existing sheet.
                if (HudScreen.sheetB == null) {
                    (HudScreen.sheetB = new ImageBank("mainmenu", 50, 100)).load();
                    HudScreen.initSheets();
                }
                // After input preparation, the stage comes from record 114, slot 0, and each saved
                // value from record 146 in slot order.
                DeviceInput.prepare();
                GameScreen.currentStage = Renderer.readRecord(114, 0);
                for (int i = 0; i < GameScreen.savedValues.length; ++i) {
                    GameScreen.savedValues[i] = Renderer.readRecord(146, i);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Writes only currentStage to record 114, slot 0, and then flushes with saveRecords.
     * savedValues are written where they change.
     */
    public static void saveProgress() {
        Renderer.writeRecord(GameScreen.currentStage, 114, 0);
        Renderer.saveRecords();
    }
    
    public static void restartMusic() {
        HudScreen.playScreenMusic();
    }
    
    /**
     * Stops sound and clears the held and pressed key bits. It also arms skipKeyOnce, so the next
     * skip-key check is swallowed instead of pausing.
     */
    public static void handleInterrupt() {
        Renderer.stopSound();
        Renderer.keyStates = 0;
        Renderer.keyPresses = 0;
        GameScreen.skipKeyOnce = true;
    }
    
    /**
     * Applies the same rule as the tail of paint. Key -6 pauses only on stage screens 20 to 24,
     * with no sub-panel open, not already paused, loading at 60 and skipAllowed true. A pending
     * skipKeyOnce absorbs exactly one call.
     */
    public static void handleSkipKey(final int n) {
        if (GameScreen.skipKeyOnce) {
            GameScreen.skipKeyOnce = false;
            return;
        }
        if (HudScreen.isInRange(20, 24, GameScreen.currentScreen) && !GameScreen.helpPanelOpen && !GameScreen.soundPanelOpen && !GameScreen.skipRequested && GameScreen.loadingProgress >= 60) {
            switch (n) {
                case -6: {
                    if (GameScreen.skipAllowed) {
                        GameScreen.skipRequested = true;
                    }
                    break;
                }
            }
        }
    }
    
    public static void onPauseHook() {
    }
    
    /**
     * Applies a pending requestScreen and returns at once when none is pending. The order is: swap
     * ids, tear down the previous screen, reset shared timers, then set up the new screen, all
     * inside one keyHandler begin/end pair.
     */
    public final void changeScreen() {
        if (GameScreen.requestedScreen < 0) {
            return;
        }
        // The old id is recorded before it is overwritten, because both the teardown switch and
        // the stage range test read previousScreen.
        GameScreen.previousScreen = GameScreen.currentScreen;
        GameScreen.currentScreen = GameScreen.requestedScreen;
        GameScreen.requestedScreen = -1;
        // When fullScreenChange is false, the ids are swapped but the teardown, the setup and the
        // keyHandler begin/end pair are all skipped for this one change. requestScreen always sets
        // the flag to true, so changes made through it run in full.
        if (!GameScreen.fullScreenChange) {
            GameScreen.fullScreenChange = true;
            return;
        }
        // Hint blink and sub-tick restart on every full change.
        GameScreen.pressHintTimer = 0;
        GameScreen.frameSubTick = 0;
        this.keyHandler.beginScreenChange();
        // Teardown picked by the screen being left. Leaving 2 releases the menu sheet; leaving 10
        // drops the memory ballast and asks for a garbage collection.
        switch (GameScreen.previousScreen) {
            case 2: {
                if (HudScreen.sheetB != null) {
                    HudScreen.sheetB.release();
                }
                break;
            }
            case 10: {
                this.memoryBallast.removeAllElements();
                System.gc();
                break;
            }
        }
        // Leaving any id in the 20 to 29 range clears the HUD flags, and tip state is cleared on
        // every change.
        if (HudScreen.isInRange(20, 29, GameScreen.previousScreen)) {
            HudScreen.clearFlags();
        }
        HudScreen.clearTipState();
        GameScreen.elapsedTicks = 0L;
        // Setup picked by the screen being entered. Screens 30, 3 and 34 start their tick at 0, so
        // their opening checks begin fresh.
        switch (GameScreen.currentScreen) {
            case 30: {
                GameScreen.animTick = 0;
                break;
            }
            case 3: {
                GameScreen.animTick = 0;
                break;
            }
            case 34: {
                GameScreen.animTick = 0;
                break;
            }
            case 10: {
                // memory test: allocate 10 KB blocks until the heap reaches the target size
                final long ballastTarget = 1843200L;
                long totalMemory = Runtime.getRuntime().totalMemory();
                // Each pass adds one 10240-byte block and re-reads totalMemory. The loop ends only
                // once the runtime reports a heap at or above the target.
                while (totalMemory < ballastTarget) {
                    this.memoryBallast.addElement(new byte[10240]);
                    totalMemory = Runtime.getRuntime().totalMemory();
                }
                break;
            }
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 240:
            case 260:
            case 280:
            case 300:
            case 302: {
                // For example, 22 gives stageNumber 2 and 300 gives 280. The unlock prompt prints
                // this number.
                this.stageNumber = GameScreen.currentScreen - 20;
                // Screen 20 always starts; every other stage id needs hasSaveSlot. With
                // getStageInfo's row {15, 0, 0, 5}, screens 21 to 23 need the store for group 1,
                // while 24 and 240 to 302 need the store for group 4.
                if (GameScreen.currentScreen == 20 || hasSaveSlot(GameScreen.currentScreen)) {
                    // Sound stops and loadingFinished is cleared, so paint starts the stage music
                    // again once the loading bar fills.
                    Renderer.stopSound();
                    this.loadingFinished = false;
                    // Builds the scene for this id. Ids 20, 22, 24, 240, 300 and 302 also start a
                    // fade before the scene is built.
                    switch (GameScreen.currentScreen) {
                        case 20: {
                            HudScreen.beginFade(false);
                            GameScreen.levelScene = new LevelScene(1);
                            break;
                        }
                        case 21: {
                            GameScreen.levelScene = new LevelScene(1);
                            break;
                        }
                        case 22: {
                            HudScreen.beginFade(false);
                            GameScreen.playScene = new PlayScene(5);
                            break;
                        }
                        case 23: {
                            GameScreen.playScene = new PlayScene(3);
                            break;
                        }
                        case 24:
                        case 240: {
                            HudScreen.beginFade(false);
                            GameScreen.joustGame = new JoustGame(1);
                            break;
                        }
                        case 260: {
                            GameScreen.playScene = new PlayScene(2);
                            break;
                        }
                        case 280: {
                            GameScreen.levelScene = new LevelScene(4);
                            break;
                        }
                        case 300: {
                            HudScreen.beginFade(false);
                            GameScreen.levelScene = new LevelScene(1);
                            break;
                        }
                        case 302: {
                            HudScreen.beginFade(false);
                            GameScreen.levelScene = new LevelScene(2);
                            break;
                        }
                    }
                    break;
                }
                // locked stage: show the unlock screen instead
                GameScreen.fallbackScreen = GameScreen.currentScreen;
                GameScreen.requestedScreen = 5000;
                this.changeScreen();
                break;
            }
            case 35: {
                this.initParticles();
                GameScreen.animTick = 0;
                break;
            }
            case 32: {
                // The stage select applies graphics bank slot 1 on entry.
                Renderer.applyLayer(GameScreen.graphicsBanks[1]);
                break;
            }
            case 5000: {
                // previousScreen is also set to 5000, then one frame of the prompt is drawn during
                // the change itself. The blocked stage id remains in fallbackScreen.
                GameScreen.previousScreen = GameScreen.currentScreen;
                this.drawUnlockDialog();
                break;
            }
        }
        // Closes the pair opened by beginScreenChange; for a redirected stage this is the outer
        // close.
        this.keyHandler.endScreenChange();
    }
    
    /**
     * Draws the three-page help panel (0 controls, 1 intro, 2 info) and reads its keys. It serves
     * screen 3, the pause panel and the paused stage while helpPanelOpen is set. Left and right
     * flip pages, and back (-7) closes it.
     */
    private void drawHelpPanel() {
        // For ids that pass the 20 to 240 range check, the panel draws only while helpPanelOpen is
        // set.
        if (HudScreen.isInRange(20, 240, GameScreen.currentScreen) && !GameScreen.helpPanelOpen) {
            return;
        }
        // A filled background with an outline from (24, 34) to (184, 181). The sound panel and
        // list screens draw the same frame.
        Renderer.fillScreen(16769132);
        Renderer.graphics.setColor(16751874);
        Renderer.graphics.drawLine(24, 34, 184, 34);
        Renderer.graphics.drawLine(24, 34, 24, 181);
        Renderer.graphics.drawLine(24, 181, 184, 181);
        Renderer.graphics.drawLine(184, 34, 184, 181);
        // Two mirrored sprites cycle three poses, two ticks each: ticks 0 and 1 show pose 0, 2 and
        // 3 pose 1, 4 and 5 pose 2, and tick 6 returns to pose 0.
        switch (GameScreen.animTick / 2 % 3) {
            case 0: {
                SpriteRenderer.drawRegionTransformed(HudScreen.sheetB.getImage(11), 37, 9, 22, 0, 16, 23, 2);
                SpriteRenderer.drawRegionTransformed(HudScreen.sheetB.getImage(11), 155, 9, 22, 0, 16, 23, 0);
                break;
            }
            case 1: {
                SpriteRenderer.drawRegionTransformed(HudScreen.sheetB.getImage(11), 36, 9, 22, 0, 16, 23, 2);
                SpriteRenderer.drawRegionTransformed(HudScreen.sheetB.getImage(11), 156, 9, 22, 0, 16, 23, 0);
                break;
            }
            case 2: {
                SpriteRenderer.drawRegionTransformed(HudScreen.sheetB.getImage(11), 29, 9, 0, 0, 22, 23, 2);
                SpriteRenderer.drawRegionTransformed(HudScreen.sheetB.getImage(11), 157, 9, 0, 0, 22, 23, 0);
                break;
            }
        }
        // Keys are read only after tick 11 and not while closing. Back starts the close at tick
        // 10, left or right flips the page, and every one of them resets the list scroll to the
        // top.
        if (GameScreen.animTick > 11 && !this.exitingSubPanel) {
            switch (Renderer.keyCode) {
                case -7: {
                    this.exitingSubPanel = true;
                    GameScreen.animTick = 10;
                    HudScreen.listScroll = 0;
                    break;
                }
                case -3:
                case 52: {
                    --this.menuIndex;
                    HudScreen.listScroll = 0;
                    break;
                }
                case -4:
                case 54: {
                    ++this.menuIndex;
                    HudScreen.listScroll = 0;
                    break;
                }
            }
            // Page index wraps: left from page 0 goes to 2, and right from page 2 goes to 0.
            if (this.menuIndex < 0) {
                this.menuIndex = 2;
            }
            if (this.menuIndex > 2) {
                this.menuIndex = 0;
            }
        }
        // Page title bottom-centred at (104, 30) with anchor 33 (BOTTOM | HCENTER); the back label
        // sits bottom-right with anchor 40.
        HudScreen.drawOutlinedText((this.menuIndex == 0) ? "Thao t\u00e1c" : ((this.menuIndex == 1) ? "Gi\u1edbi thi\u1ec7u" : "Th\u00f4ng tin"), 16776010, 11419930, 104, 30, 33);
        HudScreen.drawOutlinedText("Tr\u1edf v\u1ec1", 12182521, 24238, 203, 203, 40);
        // Every page draws its DataReader into the same 160 by 147 box at y 34, in the same text
        // colour.
        if (this.menuIndex == 2) {
            HudScreen.drawList(this.infoPage, Config.textX, 34, 160, 147, 14517255);
        }
        if (this.menuIndex == 1) {
            HudScreen.drawList(this.introPage, Config.textX, 34, 160, 147, 14517255);
        }
        if (this.menuIndex == 0) {
            HudScreen.drawList(this.controlsPage, Config.textX, 34, 160, 147, 14517255);
        }
        // A panel that opens with animTick below 12 jumps to 12, so its keys are read from the
        // next frame on.
        if (HudScreen.isInRange(0, 11, GameScreen.animTick) && !this.exitingSubPanel) {
            GameScreen.animTick = 12;
        }
        // Closing: any tick below 22 jumps to 23, so the curtain branch for 11 to 22 is passed and
        // the panel closes on this same frame.
        if (this.exitingSubPanel) {
            System.out.println("01");
            HudScreen.drawOutlinedText((this.menuIndex == 0) ? "Thao t\u00e1c" : ((this.menuIndex == 1) ? "Gi\u1edbi thi\u1ec7u" : "Th\u00f4ng tin"), 16776010, 11419930, 104, 30, 33);
            HudScreen.drawOutlinedText("Tr\u1edf v\u1ec1", 12182521, 24238, 203, 203, 40);
            System.out.println("02");
            if (GameScreen.animTick < 22) {
                GameScreen.animTick = 23;
            }
            if (HudScreen.isInRange(11, 22, GameScreen.animTick)) {
                Renderer.graphics.drawImage(HudScreen.sheetB.getImage(29), 0, (GameScreen.animTick - 11) / 2 * 17, 36);
                Renderer.drawImageTransformed(HudScreen.sheetB.getImage(29), 0, 208 - (GameScreen.animTick - 11) / 2 * 17, 1);
            }
            // For a paused stage, clearing helpPanelOpen returns to the pause menu; elsewhere the
            // main menu is requested. The return skips the increment, so the tick stays at 0.
            if (GameScreen.animTick > 22) {
                if (HudScreen.isInRange(20, 240, GameScreen.currentScreen)) {
                    GameScreen.helpPanelOpen = false;
                }
                else {
                    requestScreen(2);
                }
                this.exitingSubPanel = false;
                GameScreen.animTick = 0;
                return;
            }
            ++GameScreen.animTick;
        }
        else {
            ++GameScreen.animTick;
        }
    }
    
    /**
     * On/off sound panel for screen 30 and the pause menu. Left or right toggles
     * Renderer.soundGain between 0 and 100, stops sound when the gain reaches 0, and then asks
     * HudScreen to play the screen music again with the new gain.
     */
    private void drawSoundPanel() {
        // The option is re-derived from the gain on every call, so the panel always matches the
        // current gain.
        this.soundOption = ((Renderer.soundGain > 0) ? 1 : 0);
        // For stages 20 to 24 the panel draws only while soundPanelOpen is set.
        if (HudScreen.isInRange(20, 24, GameScreen.currentScreen) && !GameScreen.soundPanelOpen) {
            return;
        }
        Renderer.fillScreen(16769132);
        Renderer.graphics.setColor(16751874);
        Renderer.graphics.drawLine(24, 34, 184, 34);
        Renderer.graphics.drawLine(24, 34, 24, 181);
        Renderer.graphics.drawLine(24, 181, 184, 181);
        Renderer.graphics.drawLine(184, 34, 184, 181);
        HudScreen.drawOutlinedText("\u00c2m thanh:", 3859439, 15316062, 104, 76, 17);
        // Two arrow images sit either side of the on/off text centred at (104, 104).
        Renderer.drawImageTransformed(HudScreen.sheetB.getImage(38), 74, 104, 7);
        Renderer.drawImageTransformed(HudScreen.sheetB.getImage(38), 126, 104, 4);
        HudScreen.drawOutlinedText((this.soundOption > 0) ? "M\u1edf" : "\u0110\u00f3ng", 3859439, 15316062, 104, 104, 17);
        HudScreen.drawOutlinedText("Tr\u1edf v\u1ec1", 12182521, 24238, 203, 203, 40);
        Renderer.graphics.drawImage(HudScreen.sheetB.getImage(5), 104, 32, 33);
        // Closing: forcing the tick to 23 makes the close immediate. In a stage, clearing
        // soundPanelOpen returns to the pause menu; elsewhere the main menu is requested.
        if (this.exitingSubPanel) {
            GameScreen.animTick = 23;
            if (HudScreen.isInRange(11, 22, GameScreen.animTick)) {
                Renderer.graphics.drawImage(HudScreen.sheetB.getImage(29), 0, (GameScreen.animTick - 10) / 2 * 17, 36);
                Renderer.drawImageTransformed(HudScreen.sheetB.getImage(29), 0, 208 - (GameScreen.animTick - 10) / 2 * 17, 1);
            }
            if (GameScreen.animTick > 22) {
                if (HudScreen.isInRange(20, 24, GameScreen.currentScreen)) {
                    GameScreen.soundPanelOpen = false;
                }
                else {
                    requestScreen(2);
                }
                this.exitingSubPanel = false;
                GameScreen.animTick = 0;
            }
            ++GameScreen.animTick;
        }
        else {
            // With the tick set to 12, the 0 to 11 opening branch is not taken, so the key switch
            // runs on every frame.
            GameScreen.animTick = 12;
            if (HudScreen.isInRange(0, 11, GameScreen.animTick)) {
                Renderer.graphics.drawImage(HudScreen.sheetB.getImage(29), 0, 104 - GameScreen.animTick / 2 * 17, 36);
                Renderer.drawImageTransformed(HudScreen.sheetB.getImage(29), 0, 104 + GameScreen.animTick / 2 * 17, 1);
            }
            else {
                switch (Renderer.keyCode) {
                    case -7: {
                        this.exitingSubPanel = true;
                        GameScreen.animTick = 10;
                        break;
                    }
                    case -4:
                    case 54: {
                        // Option 1 plus one is 2, which wraps to 0; the gain becomes 0 * 100 = 0
                        // and sound stops before the music call.
                        ++this.soundOption;
                        if (this.soundOption > 1) {
                            this.soundOption = 0;
                        }
                        if ((Renderer.soundGain = 100 * this.soundOption) == 0) {
                            Renderer.stopSound();
                        }
                        HudScreen.playScreenMusic();
                        GameScreen.animTick = 11;
                        break;
                    }
                    case -3:
                    case 52: {
                        // Left mirrors right: option 0 minus one is -1, which wraps to 1, giving a
                        // gain of 100. The new values are also printed to the console.
                        --this.soundOption;
                        if (this.soundOption < 0) {
                            this.soundOption = 1;
                        }
                        Renderer.soundGain = 100 * this.soundOption;
                        final StringBuffer sb = new StringBuffer("03soundOption:");
                        sb.append(this.soundOption);
                        sb.append(" GCanvas.soundGain: ");
                        sb.append(Renderer.soundGain);
                        System.out.println(sb.toString());
                        if (Renderer.soundGain == 0) {
                            Renderer.stopSound();
                        }
                        HudScreen.playScreenMusic();
                        GameScreen.animTick = 11;
                        break;
                    }
                }
            }
            ++GameScreen.animTick;
        }
    }
    
    /**
     * Places streak n at the centre (104, 104), offset by the scaled cosine and sine of a random
     * angle with radius 104. It gets a random length of 20 to 120 and a thickness of 1 to 2. A
     * colour draw below 6 picks the first colour; otherwise the streak is white.
     */
    private void spawnParticle(final int n) {
        this.particleAngle[n] = Renderer.random(0, 359);
        this.particleX[n] = Angles.scaledCos(this.particleAngle[n], 104) + 104;
        this.particleY[n] = Angles.scaledSin(this.particleAngle[n], 104) + 104;
        this.particleLength[n] = Renderer.random(20, 120);
        this.particleThickness[n] = Renderer.random(1, 2);
        this.particleColor[n] = ((Renderer.random(1, 10) < 6) ? 16248382 : 16777215);
    }
    
    /**
     * Allocates the 30-entry arrays only on the first call. Every call then respawns all 30
     * streaks into the existing arrays.
     */
    private void initParticles() {
        if (this.particleX == null) {
            this.particleAngle = new int[30];
            this.particleX = new int[30];
            this.particleY = new int[30];
            this.particleLength = new int[30];
            this.particleThickness = new int[30];
            this.particleColor = new int[30];
        }
        for (int i = 0; i < 30; ++i) {
            this.spawnParticle(i);
        }
    }
    
    private void playIntroStory() {
        Renderer.fillScreen(0);
        // Finish path: request the stage select, with selectedStage clamped first to 0 through
        // currentStage and then to 0 through 5.
        if (this.dialogueFinished) {
            requestScreen(32);
            this.selectedStage = GameScreen.currentStage;
            this.selectedStage = HudScreen.clampValue(0, GameScreen.currentStage, this.selectedStage);
            this.selectedStage = HudScreen.clampValue(0, this.stageTable.length - 1, this.selectedStage);
            return;
        }
        // Text crawl: from tick 10, one more character shows each frame, so tick 20 shows the
        // first 11. At length + 10 a fade begins; at length + 19 the streaks are reset and
        // dialogueFinished is set, so the next frame moves on.
        if (this.introPlaying && GameScreen.animTick > 9) {
            Renderer.fillScreen(0);
            if (GameScreen.animTick - 9 <= this.introText.length()) {
                HudScreen.drawWrappedHeader(this.introText, 20, 0, GameScreen.animTick - 9, 10, 60, 16777215);
            }
            else {
                HudScreen.drawWrappedHeader(this.introText, 20, 0, this.introText.length(), 10, 60, 16777215);
            }
            if (GameScreen.animTick == this.introText.length() + 10) {
                HudScreen.beginFade(true);
            }
            if (GameScreen.animTick == this.introText.length() + 10 + 9) {
                this.initParticles();
                GameScreen.animTick = 0;
                this.dialogueFinished = true;
                HudScreen.beginFade(false);
            }
            HudScreen.updateFadeOut();
            ++GameScreen.animTick;
            return;
        }
        // Each time the message box is hidden, the line for dialogueIndex is shown and the index
        // moves on, so the script advances one line per dismissal. Index 24 starts the crawl
        // instead of showing a line.
        if (HudScreen.messageHidden) {
            switch (this.dialogueIndex) {
                case 1: {
                    HudScreen.showSpeech("Doraemon, chuy\u1ec7n g\u00ec x\u1ea3y ra th\u1ebf?", 10, 275, HudScreen.nobitaFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 2: {
                    HudScreen.showSpeech("H\u1eebm, t\u1edb \u0111\u1ebfn th\u1ebf gi\u1edbi t\u01b0\u01a1ng lai ti\u1ebfn h\u00e0nh ki\u1ec3m tra \"t\u00fai th\u1ea7n k\u00ec\", l\u00fac quay v\u1ec1 chu\u1ea9n b\u1ecb \u0111eo t\u00fai th\u1ea7n k\u00ec v\u00e0o th\u00ec \u0111\u1ed9t nhi\u00ean c\u00f3 m\u1ed9t con chu\u1ed9t chui ra t\u1eeb c\u1ed7 m\u00e1y th\u1eddi gian!", 10, 275, HudScreen.doraemonFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 3: {
                    HudScreen.showSpeech("Ha ha, c\u1eadu s\u1ee3 chu\u1ed9t nh\u1ea5t r\u1ed3i, th\u1ebf sau \u0111\u00f3 th\u00ec sao?", 10, 275, HudScreen.nobitaFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 4: {
                    HudScreen.showSpeech("\"T\u00fai th\u1ea7n k\u00ec\" d\u1ef1 ph\u00f2ng m\u00ecnh l\u1ee1 tay l\u00e0m r\u01a1i trong kh\u00f4ng gian r\u1ed3i...", 10, 275, HudScreen.doraemonFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 5: {
                    HudScreen.showSpeech("Kh\u00f4ng sao, nh\u1eefng \u0111\u1ed3 \u0111\u00e3 m\u1ea5t ch\u1ec9 l\u00e0 nh\u1eefng \u0111\u1ed3 \u0111\u1ec3 d\u1ef1 ph\u00f2ng th\u00f4i m\u00e0.", 10, 275, HudScreen.nobitaFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 6: {
                    HudScreen.showSpeech("Kh\u00f4ng ph\u1ea3i nh\u01b0 th\u1ebf, n\u1ebfu nh\u01b0 \u0111\u1ec3 r\u01a1i v\u00e0o tay k\u1ebb x\u1ea5u v\u00e0 \u0111\u1ec3 ch\u00fang s\u1eed d\u1ee5ng th\u00ec s\u1ebd l\u00e0m thay \u0111\u1ed5i l\u1ecbch s\u1eed v\u00e0 t\u01b0\u01a1ng lai, g\u00e2y ra tai h\u1ecda cho kh\u00f4ng gian! Dorami \u0111\u00e3 gi\u00fap m\u00ecnh nghe ng\u00f3ng n\u01a1i b\u1ea3o b\u1ed1i b\u1ecb m\u1ea5t \u1edf th\u1ebf gi\u1edbi t\u01b0\u01a1ng lai r\u1ed3i.", 10, 275, HudScreen.doraemonFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 7: {
                    HudScreen.showSpeech("Th\u00ec ra l\u00e0 nh\u01b0 th\u1ebf.", 10, 275, HudScreen.nobitaFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 8: {
                    HudScreen.showSpeech("Anh, vi\u1ec7c anh giao em \u0111\u00e3 \u0111i\u1ec1u tra r\u00f5 r\u00e0ng r\u1ed3i.", 10, 275, HudScreen.doramiFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 9: {
                    HudScreen.showSpeech("Th\u1ebf n\u00e0o?", 10, 275, HudScreen.doraemonFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 10: {
                    HudScreen.showSpeech("C\u00f3 ng\u01b0\u1eddi \u0111\u00e3 nh\u1eb7t \u0111\u01b0\u1ee3c nh\u1eefng \u0111\u1ed3 b\u1ecb m\u1ea5t trong t\u00fai th\u1ea7n k\u00ec \u1edf Babylon c\u1ed5 3500 n\u0103m tr\u01b0\u1edbc c\u00f4ng nguy\u00ean n\u00ean \"t\u00fai th\u1ea7n k\u00ec\" c\u00f3 l\u1ebd l\u00e0 b\u1ecb r\u01a1i \u1edf Babylon c\u1ed5 r\u1ed3i.", 10, 275, HudScreen.doramiFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 11: {
                    HudScreen.showSpeech("Hay qu\u00e1.", 10, 275, HudScreen.doraemonFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 12: {
                    HudScreen.showSpeech("Em \u0111\u00e3 mang \"t\u00fai th\u1ea7n k\u00ec\" c\u1ee7a anh v\u1ec1 \u0111\u00e2y, \u0111\u00e3 ki\u1ec3m tra xong, mau \u0111eo v\u00e0o \u0111i. \u00c0, em c\u00f2n ph\u1ea3i quay v\u1ec1 b\u00e1o c\u00e1o n\u1eefa, em \u0111i tr\u01b0\u1edbc nh\u00e9...", 10, 275, HudScreen.doramiFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 13: {
                    HudScreen.showSpeech("C\u1ea3m \u01a1n em, Dorami.", 10, 275, HudScreen.doraemonFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 14: {
                    HudScreen.showSpeech("Trong s\u00e1ch c\u00f3 n\u00f3i, Babylon c\u1ed5 l\u00e0 m\u1ed9t trong b\u1ed1n n\u01b0\u1edbc c\u1ed5 c\u00f3 n\u1ec1n v\u0103n minh l\u1edbn, ng\u01b0\u1eddi ta \u0111\u00e3 x\u00e2y d\u1ef1ng m\u1ed9t v\u01b0\u1eddn hoa tr\u00ean kh\u00f4ng r\u1ea5t n\u1ed5i ti\u1ebfng, ch\u1eafc l\u00e0 th\u1ea7n k\u00ec l\u1eafm. Ch\u00fang m\u00ecnh mau \u0111i t\u00ecm th\u00f4i.", 10, 275, HudScreen.doraemonFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 15: {
                    HudScreen.showSpeech("\u0110\u1ee3i m\u1ed9t ch\u00fat, m\u00ecnh ra m\u1edf c\u1eeda.", 10, 275, HudScreen.nobitaFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 16: {
                    HudScreen.showSpeech("L\u00e0 c\u00e1c c\u1eadu \u00e0.", 10, 275, HudScreen.nobitaFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 17: {
                    HudScreen.showSpeech("Nobita, ra ngo\u00e0i ch\u01a1i \u0111i.", 10, 275, HudScreen.friendFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 18: {
                    HudScreen.showSpeech("Kh\u00f4ng \u0111\u01b0\u1ee3c, t\u00fai th\u1ea7n k\u00ec c\u1ee7a Doraemon kh\u00f4ng c\u1ea9n th\u1eadn \u0111\u00e3 b\u1ecb r\u01a1i v\u00e0o trong kh\u00f4ng gian r\u1ed3i, ch\u00fang m\u00ecnh \u0111ang chu\u1ea9n b\u1ecb \u0111i t\u00ecm.", 10, 275, HudScreen.nobitaFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 19: {
                    HudScreen.showSpeech("C\u00f3 th\u1ec3 \u0111\u1ebfn n\u01a1i kh\u00e1c ch\u01a1i? \u0110\u1ecbnh kh\u00f4ng r\u1ee7 t\u1edb \u0111i \u00e0?", 10, 275, HudScreen.otherFriendFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 20: {
                    HudScreen.showSpeech("Ah, th\u1ebf...th\u00ec m\u1ecdi ng\u01b0\u1eddi c\u00f9ng \u0111i v\u1eady...", 10, 275, HudScreen.nobitaFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 21: {
                    HudScreen.showSpeech("...", 10, 275, HudScreen.doraemonFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 22: {
                    HudScreen.showSpeech("Doraemon, b\u1ecdn t\u1edb s\u1ebd \u0111i t\u00ecm t\u00fai th\u1ea7n k\u00ec v\u1edbi c\u1eadu.", 10, 275, HudScreen.friendFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 23: {
                    HudScreen.showSpeech("\u0110\u01b0\u1ee3c r\u1ed3i, ch\u00fang ta xu\u1ea5t ph\u00e1t th\u00f4i.", 10, 275, HudScreen.doraemonFace);
                    ++this.dialogueIndex;
                    break;
                }
                case 24: {
                    HudScreen.beginFade(true);
                    this.introPlaying = true;
                    GameScreen.animTick = 0;
                    ++this.dialogueIndex;
                    break;
                }
            }
        }
        // The current message is drawn every frame, whether or not a new line was just queued.
        HudScreen.drawMessage(HudScreen.messageText, 638235, GameScreen.animTick);
        // On the first frame without a running fade, the tick jumps to 11 and the opening line is
        // shown, taking dialogueIndex from 0 to 1 so that the script switch takes over.
        if (HudScreen.isInRange(0, 11, GameScreen.animTick) && !HudScreen.fadeRunning) {
            if (GameScreen.animTick < 11) {
                GameScreen.animTick = 11;
            }
            if (GameScreen.animTick == 11) {
                HudScreen.showSpeech("\u00c1, ch\u1ebft r\u1ed3i, ch\u1ebft r\u1ed3i!", 10, 275, HudScreen.doraemonFace);
                ++this.dialogueIndex;
            }
        }
        // Back after tick 11 skips the rest: it runs the same finish as the end of the crawl and
        // also hides the message.
        if (GameScreen.animTick > 11 && Renderer.keyCode == -7) {
            this.initParticles();
            GameScreen.animTick = 0;
            this.dialogueFinished = true;
            HudScreen.beginFade(false);
            HudScreen.messageHidden = true;
            HudScreen.messageText = null;
        }
        // The skip hint blinks with animTick / 4 % 2: hidden for ticks 0 to 3, shown for 4 to 7,
        // hidden for 8 to 11, and so on.
        if (GameScreen.animTick / 4 % 2 == 1) {
            HudScreen.drawOutlinedText("\u1ea4n ph\u00edm ph\u1ea3i \u0111\u1ec3 b\u1ecf qua", 12182521, 24238, 104, 104, 33);
        }
        HudScreen.updateFadeOut();
        ++GameScreen.animTick;
    }
    
    /**
     * Only records the target; the switch itself happens in changeScreen. Shared HUD state is
     * reset first. Going to the main menu (2) from stages 20 to 24 or screen 35 releases the stage
     * sheets. Entering stages 20 to 24 releases the menu and misc sheets. The loading counters
     * restart at 0 so the next stage shows its loading bar again. fullScreenChange is set so the
     * change runs its teardown and setup.
     */
    public static void requestScreen(final int i) {
        HudScreen.resetEffects();
        HudScreen.timerStarted = false;
        HudScreen.elapsedSeconds = 0;
        HudScreen.noticeActive = false;
        GameScreen.stageLoaded = false;
        HudScreen.screenShake = 0;
        switch (i) {
            case 1: {
                break;
            }
            case 2: {
                // Returning to the menu from the stage select (32) starts track "1.1".
                if (GameScreen.currentScreen == 32) {
                    HudScreen.playMusic("1.1");
                }
                // Other menu returns stop here. Only exits from stages 20 to 24 or from screen 35
                // go on to start the track and release the stage sheets.
                if (!HudScreen.isInRange(20, 24, GameScreen.currentScreen) && GameScreen.currentScreen != 35) {
                    break;
                }
                HudScreen.playMusic("1.1");
                if (HudScreen.tileSheet != null) {
                    HudScreen.tileSheet.release();
                }
                if (HudScreen.actorSheet != null) {
                    HudScreen.actorSheet.release();
                }
                if (HudScreen.enemySheet != null) {
                    HudScreen.enemySheet.release();
                }
                break;
            }
            default: {
                if (HudScreen.isInRange(20, 24, i)) {
                    if (HudScreen.sheetB != null) {
                        HudScreen.sheetB.release();
                    }
                    if (HudScreen.miscSheet != null) {
                        HudScreen.miscSheet.release();
                    }
                }
                break;
            }
        }
        GameScreen.resumeCounter = 0;
        GameScreen.loadingProgress = 0;
        HudScreen.tutorialShown = false;
        GameScreen.fullScreenChange = true;
        GameScreen.requestedScreen = i;
    }
    
    /** Leaves the title sequence for the next screen: 0 to 1, 1 to the main menu. */
    public final void advanceScreen() {
        requestScreen(GameScreen.currentScreen + 1);
    }
    
    /** Draws this frame's screen; the loading screen hands the unlock screen over to it. */
    public final void paintGame() {
        this.paint(Renderer.graphics);
    }
    
    /** Shows the frame drawn so far; the frame loop shows every frame when it ends, so nothing is left to do. */
    public static void presentFrame() {
    }
    
    /**
     * Left softkey label at (6, 189) with anchor 20 (TOP | LEFT).
     */
    public static void drawLeftSoftkey(final String s, final int color) {
        Renderer.graphics.setColor(color);
        Renderer.graphics.drawString(s, 6, 189, 20);
    }
    
    /**
     * Right softkey label with anchor 24 (TOP | RIGHT), so its right edge sits at x 202.
     */
    public static void drawRightSoftkey(final String s, final int color) {
        Renderer.graphics.setColor(color);
        Renderer.graphics.drawString(s, 202, 189, 24);
    }
    
    /**
     * Per-frame entry. It dispatches on currentScreen to draw and read keys; for stage ids it then
     * draws the softkeys and the pause menu and handles the skip key. Last, it resets the list
     * scroll if no list was drawn, releases sheets flagged for reload and calls keyHandler.update.
     */
    public final void paint(final Graphics graphics) {
        // The stage music starts once per stage load, on the first frame where both the device input and
        // the loading bar are ready.
        if (HudScreen.isInRange(20, 29, GameScreen.currentScreen) && !this.loadingFinished && DeviceInput.isReady() && GameScreen.loadingProgress >= 60) {
            HudScreen.playScreenMusic();
            this.loadingFinished = true;
        }
        // Outside a pause, skipState is held at 0, so the next pause again begins with one normal
        // frame.
        if (!GameScreen.skipRequested) {
            GameScreen.skipState = 0;
        }
        HudScreen.listDrawn = false;
        // While paused after the first frame, the screen switch is skipped entirely, so stage
        // updates stop and only black is drawn under the pause menu.
        if (GameScreen.skipRequested && GameScreen.skipState == 1) {
            Renderer.fillScreen(0);
        }
        else {
            // The label lets the stage select leave the whole screen switch from inside its nested
            // key switch.
            screens:
            switch (GameScreen.currentScreen) {
                case 2: {
                    this.drawMainMenu();
                    break;
                }
                case 3: {
                    this.drawHelpPanel();
                    break;
                }
                case 6: {
                    // Keys '1', '2' and '3' (codes 49 to 51) cycle the help scene's option (0 to
                    // 5), toggle (0 to 1) and page (0 to 7) before the scene's static update and
                    // paint.
                    final HelpScene helpScene = this.helpMenu;
                    switch (Renderer.keyCode) {
                        case 49: {
                            ++helpScene.optionIndex;
                            if (helpScene.optionIndex > 5) {
                                helpScene.optionIndex = 0;
                            }
                            break;
                        }
                        case 50: {
                            ++helpScene.toggleIndex;
                            if (helpScene.toggleIndex > 1) {
                                helpScene.toggleIndex = 0;
                            }
                            break;
                        }
                        case 51: {
                            ++helpScene.pageIndex;
                            if (helpScene.pageIndex > 7) {
                                helpScene.pageIndex = 0;
                            }
                            break;
                        }
                    }
                    HelpScene.update();
                    HelpScene.paint(graphics);
                    break;
                }
                case 7: {
                    // Open sub-panels are drawn first. When neither is open and no row has been
                    // chosen yet, the panel runs its opening steps and then reads keys.
                    if (!HudScreen.isInRange(20, 240, GameScreen.currentScreen) || GameScreen.skipRequested) {
                        if (GameScreen.helpPanelOpen) {
                            this.drawHelpPanel();
                            break;
                        }
                        if (GameScreen.soundPanelOpen) {
                            this.drawSoundPanel();
                            break;
                        }
                        if (!this.resumeRequested && !this.leaveRequested) {
                            // opening animation of the pause panel
                            switch (GameScreen.animTick) {
                                case 0:
                                case 1: {
                                    drawPanelBackdrop(54, -185 - this.cameraOffset);
                                    this.drawRowArrow(0, 59 - this.cameraOffset, GameScreen.animTick, true);
                                    this.drawRowArrow(182, 59 - this.cameraOffset, GameScreen.animTick, false);
                                    break;
                                }
                                case 2:
                                case 3: {
                                    drawPanelBackdrop(54, -145 - this.cameraOffset);
                                    drawBoxFrame(69, 312 - this.cameraOffset);
                                    this.drawRowArrow(20, 73 - this.cameraOffset, GameScreen.animTick, true);
                                    this.drawRowArrow(182 - 20, 73 - this.cameraOffset, GameScreen.animTick, false);
                                    break;
                                }
                                case 4:
                                case 5: {
                                    drawPanelBackdrop(54, -95 - this.cameraOffset);
                                    drawBoxFrame(69, 263 - this.cameraOffset);
                                    this.drawRowArrow(40, 86 - this.cameraOffset, GameScreen.animTick, true);
                                    this.drawRowArrow(182 - 40, 86 - this.cameraOffset, GameScreen.animTick, false);
                                    break;
                                }
                                case 6:
                                case 7: {
                                    drawPanelBackdrop(54, -5 - this.cameraOffset);
                                    drawBoxFrame(69, 221 - this.cameraOffset);
                                    this.drawRowArrow(39, 106 - this.cameraOffset, GameScreen.animTick, true);
                                    this.drawRowArrow(182 - 39, 106 - this.cameraOffset, GameScreen.animTick, false);
                                    break;
                                }
                                case 8:
                                case 9: {
                                    drawPanelBackdrop(54, 64 - this.cameraOffset);
                                    drawBoxFrame(69, 172 - this.cameraOffset);
                                    this.drawRowArrow(39, 106 - this.cameraOffset, GameScreen.animTick, true);
                                    this.drawRowArrow(182 - 39, 106 - this.cameraOffset, GameScreen.animTick, false);
                                    break;
                                }
                                case 10: {
                                    Renderer.fillScreen(16777215);
                                    break;
                                }
                                case 11:
                                case 12: {
                                    drawPanelBackdrop(54, 94 - this.cameraOffset);
                                    drawBoxFrame(69, 150 - this.cameraOffset);
                                    this.drawRowArrow(39, 128 - this.cameraOffset, GameScreen.animTick, true);
                                    this.drawRowArrow(182 - 39, 128 - this.cameraOffset, GameScreen.animTick, false);
                                    break;
                                }
                                case 13:
                                case 14: {
                                    drawPanelBackdrop(54, 88 - this.cameraOffset);
                                    drawBoxFrame(69, 155 - this.cameraOffset);
                                    this.drawRowArrow(39, 139 - this.cameraOffset, GameScreen.animTick, true);
                                    this.drawRowArrow(182 - 39, 139 - this.cameraOffset, GameScreen.animTick, false);
                                    Renderer.graphics.drawImage(HudScreen.sheetB.getImage(27), 67, 145 - this.cameraOffset, 20);
                                    SpriteRenderer.drawRegion(HudScreen.sheetB.getImage(21), 71, 149 - this.cameraOffset, 0, 133, 68, 19, 20);
                                    break;
                                }
                                case 15:
                                case 16: {
                                    drawPanelBackdrop(54, 88 - this.cameraOffset);
                                    drawBoxFrame(69, 155 - this.cameraOffset);
                                    this.drawRowArrow(39, 145 - this.cameraOffset, GameScreen.animTick, true);
                                    this.drawRowArrow(182 - 39, 145 - this.cameraOffset, GameScreen.animTick, false);
                                    Renderer.graphics.drawImage(HudScreen.sheetB.getImage(27), 67, 155 - this.cameraOffset, 20);
                                    drawImageFrame(HudScreen.sheetB.getImage(21), 71, 159 + (this.pauseMenuIndex - 1) * 19 + this.arrowOffset - this.cameraOffset, 68, 19, 8, 20);
                                    break;
                                }
                            }
                            // Keys are read only from tick 17, once the opening has finished.
                            if (GameScreen.animTick > 16) {
                                switch (Renderer.keyCode) {
                                    case -2:
                                    case 56: {
                                        ++this.pauseMenuIndex;
                                        this.arrowAnimating = true;
                                        this.arrowTick = 0;
                                        this.arrowMovingDown = true;
                                        break;
                                    }
                                    case -1:
                                    case 50: {
                                        --this.pauseMenuIndex;
                                        this.arrowAnimating = true;
                                        this.arrowTick = 0;
                                        this.arrowMovingDown = false;
                                        break;
                                    }
                                    case -5:
                                    case 53: {
                                        // Row 1 resumes and rows 2 to 4 leave, both through the
                                        // closing steps; row 5 quits at once.
                                        switch (this.pauseMenuIndex) {
                                            case 1: {
                                                this.resumeRequested = true;
                                                GameScreen.animTick = 0;
                                                break;
                                            }
                                            case 2:
                                            case 3:
                                            case 4: {
                                                this.leaveRequested = true;
                                                GameScreen.animTick = 0;
                                                break;
                                            }
                                            case 5: {
                                                Renderer.quit();
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                                // Clamped rather than wrapped, so moving down on row 5 stays on
                                // row 5, and moving up on row 1 stays on row 1.
                                this.pauseMenuIndex = HudScreen.clampValue(1, 5, this.pauseMenuIndex);
                                // bounce of the selection arrows after a move
                                if (this.arrowAnimating) {
                                    // With arrowMovingDown set (index increased), the offsets for
                                    // ticks 0 to 5 are -5, -9, 1, -1, 1, -1. The other direction
                                    // mirrors them. At tick 6 the offset returns to 0.
                                    if (this.arrowMovingDown) {
                                        switch (this.arrowTick) {
                                            case 0: {
                                                this.arrowOffset = -5;
                                                break;
                                            }
                                            case 1: {
                                                this.arrowOffset = -9;
                                                break;
                                            }
                                            case 2:
                                            case 4: {
                                                this.arrowOffset = 1;
                                                break;
                                            }
                                            case 3:
                                            case 5: {
                                                this.arrowOffset = -1;
                                                break;
                                            }
                                        }
                                    }
                                    else {
                                        switch (this.arrowTick) {
                                            case 0: {
                                                this.arrowOffset = 5;
                                                break;
                                            }
                                            case 1: {
                                                this.arrowOffset = 9;
                                                break;
                                            }
                                            case 2:
                                            case 4: {
                                                this.arrowOffset = -1;
                                                break;
                                            }
                                            case 3:
                                            case 5: {
                                                this.arrowOffset = 1;
                                                break;
                                            }
                                        }
                                    }
                                    if (this.arrowTick > 5) {
                                        this.arrowAnimating = false;
                                        this.arrowOffset = 0;
                                    }
                                    ++this.arrowTick;
                                }
                                // Each frame after the opening, the backdrop and box sit at rest,
                                // and the arrows and cursor sit at y = 145 + (row - 1) * 19 +
                                // arrowOffset - 100. Row 3 with no bounce gives 83.
                                drawPanelBackdrop(54, 88 - this.cameraOffset);
                                drawBoxFrame(69, 155 - this.cameraOffset);
                                this.drawRowArrow(39, 145 + (this.pauseMenuIndex - 1) * 19 + this.arrowOffset - this.cameraOffset, GameScreen.animTick, true);
                                this.drawRowArrow(182 - 39, 145 + (this.pauseMenuIndex - 1) * 19 + this.arrowOffset - this.cameraOffset, GameScreen.animTick, false);
                                Renderer.graphics.drawImage(HudScreen.sheetB.getImage(27), 67, 155 + (this.pauseMenuIndex - 1) * 19 + this.arrowOffset - this.cameraOffset, 20);
                                // Frame numbers 8, 9, 4, 5 and 7 follow the label order in
                                // drawBoxFrame, so the lit copy from image 21 covers the matching
                                // label.
                                switch (this.pauseMenuIndex) {
                                    case 1: {
                                        drawImageFrame(HudScreen.sheetB.getImage(21), 71, 159 + (this.pauseMenuIndex - 1) * 19 + this.arrowOffset - this.cameraOffset, 68, 19, 8, 20);
                                        break;
                                    }
                                    case 2: {
                                        drawImageFrame(HudScreen.sheetB.getImage(21), 71, 159 + (this.pauseMenuIndex - 1) * 19 + this.arrowOffset - this.cameraOffset, 68, 19, 9, 20);
                                        break;
                                    }
                                    case 3: {
                                        drawImageFrame(HudScreen.sheetB.getImage(21), 71, 159 + (this.pauseMenuIndex - 1) * 19 + this.arrowOffset - this.cameraOffset, 68, 19, 4, 20);
                                        break;
                                    }
                                    case 4: {
                                        drawImageFrame(HudScreen.sheetB.getImage(21), 71, 159 + (this.pauseMenuIndex - 1) * 19 + this.arrowOffset - this.cameraOffset, 68, 19, 5, 20);
                                        break;
                                    }
                                    case 5: {
                                        drawImageFrame(HudScreen.sheetB.getImage(21), 71, 159 + (this.pauseMenuIndex - 1) * 19 + this.arrowOffset - this.cameraOffset, 68, 19, 7, 20);
                                        break;
                                    }
                                }
                            }
                            ++GameScreen.animTick;
                            break;
                        }
                        // closing animation of the pause panel
                        switch (GameScreen.animTick) {
                            // Closing runs the opening steps in reverse, two ticks each, and ends
                            // with the backdrop back at -285 for ticks 10 and 11.
                            case 2:
                            case 3: {
                                drawPanelBackdrop(54, 94 - this.cameraOffset);
                                drawBoxFrame(69, 150 - this.cameraOffset);
                                this.drawRowArrow(39, 128 - this.cameraOffset, GameScreen.animTick, true);
                                this.drawRowArrow(143, 128 - this.cameraOffset, GameScreen.animTick, false);
                            }
                            case 0:
                            case 1: {
                                drawPanelBackdrop(54, 88 - this.cameraOffset);
                                drawBoxFrame(69, 155 - this.cameraOffset);
                                this.drawRowArrow(39, 145 - this.cameraOffset, GameScreen.animTick, true);
                                this.drawRowArrow(182 - 39, 145 - this.cameraOffset, GameScreen.animTick, false);
                                Renderer.graphics.drawImage(HudScreen.sheetB.getImage(27), 67, 155 - this.cameraOffset, 20);
                                SpriteRenderer.drawRegion(HudScreen.sheetB.getImage(21), 71, 159 - this.cameraOffset, 0, 133, 68, 19, 20);
                                break;
                            }
                            case 4:
                            case 5: {
                                drawPanelBackdrop(54, -5 - this.cameraOffset);
                                drawBoxFrame(69, 221 - this.cameraOffset);
                                this.drawRowArrow(39, 106 - this.cameraOffset, GameScreen.animTick, true);
                                this.drawRowArrow(182 - 39, 106 - this.cameraOffset, GameScreen.animTick, false);
                                break;
                            }
                            case 6:
                            case 7: {
                                drawPanelBackdrop(54, -95 - this.cameraOffset);
                                drawBoxFrame(69, 263 - this.cameraOffset);
                                this.drawRowArrow(40, 86 - this.cameraOffset, GameScreen.animTick, true);
                                this.drawRowArrow(182 - 40, 86 - this.cameraOffset, GameScreen.animTick, false);
                                break;
                            }
                            case 8:
                            case 9: {
                                drawPanelBackdrop(54, -145 - this.cameraOffset);
                                drawBoxFrame(69, 312 - this.cameraOffset);
                                this.drawRowArrow(20, 73 - this.cameraOffset, GameScreen.animTick, true);
                                this.drawRowArrow(182 - 20, 73 - this.cameraOffset, GameScreen.animTick, false);
                                break;
                            }
                            case 10:
                            case 11: {
                                drawPanelBackdrop(54, -185 - this.cameraOffset);
                                this.drawRowArrow(0, 59 - this.cameraOffset, GameScreen.animTick, true);
                                this.drawRowArrow(182, 59 - this.cameraOffset, GameScreen.animTick, false);
                                break;
                            }
                        }
                        // Resume ends after tick 10. It clears the pause, sets imageReloadPending
                        // so sheetB is released at the end of this paint, and restarts the tick.
                        if (GameScreen.animTick > 10 && this.resumeRequested) {
                            this.resumeRequested = false;
                            GameScreen.skipRequested = false;
                            GameScreen.skipState = 0;
                            GameScreen.imageReloadPending = true;
                            GameScreen.animTick = 0;
                            break;
                        }
                        // Curtain for leaving: from ticks 11 to 22 the top image moves down and
                        // its mirror moves up by 17 pixels every 2 ticks. Tick 16 gives (16 - 10)
                        // / 2 * 17 = 51, and 208 - 51 = 157.
                        if (HudScreen.isInRange(11, 22, GameScreen.animTick)) {
                            Renderer.graphics.drawImage(HudScreen.sheetB.getImage(29), 0, (GameScreen.animTick - 10) / 2 * 17, 36);
                            Renderer.drawImageTransformed(HudScreen.sheetB.getImage(29), 0, 208 - (GameScreen.animTick - 10) / 2 * 17, 1);
                        }
                        // After tick 22 both halves meet at 104 and the chosen row acts: 2 goes to
                        // the main menu, 3 opens the sound panel, and 4 opens the help panel.
                        if (GameScreen.animTick > 22) {
                            Renderer.graphics.drawImage(HudScreen.sheetB.getImage(29), 0, 104, 36);
                            Renderer.drawImageTransformed(HudScreen.sheetB.getImage(29), 0, 104, 1);
                            switch (this.pauseMenuIndex) {
                                case 2: {
                                    requestScreen(2);
                                    GameScreen.skipRequested = false;
                                    GameScreen.skipState = 0;
                                    this.pauseMenuIndex = 0;
                                    GameScreen.animTick = 0;
                                    HudScreen.messageHidden = true;
                                    HudScreen.messageText = null;
                                    break;
                                }
                                case 3: {
                                    GameScreen.soundPanelOpen = true;
                                    GameScreen.animTick = 0;
                                    break;
                                }
                                case 4: {
                                    GameScreen.helpPanelOpen = true;
                                    GameScreen.animTick = 0;
                                    break;
                                }
                            }
                            this.leaveRequested = false;
                        }
                        ++GameScreen.animTick;
                        break;
                    }
                    break;
                }
                // Font test: shows the three system font heights and a white bar debugHeight tall.
                // '0' returns to the menu, '2' and '8' change the height (not below 0), and '4'
                // and '6' step the font with applyFont.
                case 9: {
                    Renderer.fillScreen(0);
                    graphics.fillRect(0, 0, 208, 208);
                    graphics.setColor(16777215);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 208, this.debugHeight);
                    graphics.setColor(16711680);
                    final StringBuffer sb = new StringBuffer("\u0110\u1ed9 cao c\u1ee7a ch\u1eef:");
                    sb.append(GameScreen.smallFont.getHeight());
                    sb.append("|");
                    sb.append(GameScreen.mediumFont.getHeight());
                    sb.append("|");
                    sb.append(GameScreen.largeFont.getHeight());
                    graphics.drawString(sb.toString(), 104, 0, 17);
                    graphics.setColor(16777215);
                    graphics.drawString(new StringBuffer("\u0110\u1ed9 cao tr\u01b0\u1edbc:").append(this.debugHeight).toString(), 104, 30, 17);
                    switch (Renderer.keyCode) {
                        case 48: {
                            requestScreen(2);
                            break;
                        }
                        case 50: {
                            if (this.debugHeight > 0) {
                                --this.debugHeight;
                            }
                            break;
                        }
                        case 56: {
                            ++this.debugHeight;
                            break;
                        }
                        case 52: {
                            if (this.fontIndex > 0) {
                                --this.fontIndex;
                                this.applyFont();
                            }
                            break;
                        }
                        case 54: {
                            if (this.fontIndex < 2) {
                                ++this.fontIndex;
                                this.applyFont();
                            }
                            break;
                        }
                    }
                    break;
                }
                // Memory readout: total heap, and used heap computed as total minus free. '0'
                // returns to the menu.
                case 10: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 208, 60);
                    graphics.setColor(16777215);
                    final StringBuffer sb2 = new StringBuffer("T\u1ed5ng b\u1ed9 nh\u1edb:");
                    sb2.append(Runtime.getRuntime().totalMemory());
                    graphics.drawString(sb2.toString(), 104, 0, 17);
                    final StringBuffer sb3 = new StringBuffer("\u0110\u00e3 s\u1eed d\u1ee5ng:");
                    sb3.append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
                    graphics.drawString(sb3.toString(), 104, 30, 17);
                    switch (Renderer.keyCode) {
                        case 48: {
                            requestScreen(2);
                            break;
                        }
                    }
                    break;
                }
                // Shows the held key and the key code read this frame, with no way out from this
                // screen itself.
                case 11: {
                    graphics.setColor(16777215);
                    final StringBuffer sb4 = new StringBuffer("\u1ea4n xu\u1ed1ng:");
                    sb4.append(Renderer.heldKey);
                    graphics.drawString(sb4.toString(), 104, 20, 20);
                    final StringBuffer sb5 = new StringBuffer("Ph\u00edm b\u1ea5m:");
                    sb5.append(Renderer.keyCode);
                    graphics.drawString(sb5.toString(), 104, 38, 20);
                    break;
                }
                case 12: {
                    Renderer.fillScreen(0);
                    graphics.setColor(16777215);
                    graphics.drawString("H\u00e3y g\u1ecdi \u0111i\u1ec7n tho\u1ea1i ho\u1eb7c g\u1eedi tin nh\u1eafn!", 104, 0, 17);
                    graphics.drawString(new StringBuffer("B\u1ed9 \u0111\u1ebfm:").append(this.debugCounter).toString(), 104, 30, 17);
                    // The counter rises once per drawn frame. '0' returns to the menu.
                    ++this.debugCounter;
                    switch (Renderer.keyCode) {
                        case 48: {
                            requestScreen(2);
                            break;
                        }
                    }
                    break;
                }
                case 31: {
                    Renderer.fillScreen(0);
                    this.playIntroStory();
                    break;
                }
                // Treasures list in the shared frame. Back (-7) requests the main menu on the same
                // frame.
                case 33: {
                    Renderer.fillScreen(16769132);
                    Renderer.graphics.setColor(16751874);
                    Renderer.graphics.drawLine(24, 34, 184, 34);
                    Renderer.graphics.drawLine(24, 34, 24, 181);
                    Renderer.graphics.drawLine(24, 181, 184, 181);
                    Renderer.graphics.drawLine(184, 34, 184, 181);
                    Renderer.graphics.drawImage(HudScreen.sheetB.getImage(5), 104, 32, 33);
                    HudScreen.drawList(this.treasuresPage, Config.textX, 34, 160, 147, 14517255);
                    switch (Renderer.keyCode) {
                        case -7: {
                            requestScreen(2);
                            break;
                        }
                    }
                    HudScreen.drawOutlinedText("Tr\u1edf v\u1ec1", 12182521, 24238, 203, 203, 40);
                    break;
                }
                case 34: {
                    Renderer.fillScreen(16769132);
                    Renderer.graphics.setColor(16751874);
                    Renderer.graphics.drawLine(24, 34, 184, 34);
                    Renderer.graphics.drawLine(24, 34, 24, 181);
                    Renderer.graphics.drawLine(24, 181, 184, 181);
                    Renderer.graphics.drawLine(184, 34, 184, 181);
                    Renderer.graphics.drawImage(HudScreen.sheetB.getImage(5), 104, 32, 33);
                    HudScreen.drawList(this.aboutPage, Config.textX, 34, 160, 147, 14517255);
                    // Closing: forcing the tick to 23 sends it straight to the check above 22, so
                    // the main menu is requested on this same frame.
                    if (this.exitingSubPanel) {
                        GameScreen.animTick = 23;
                        HudScreen.drawOutlinedText("Tr\u1edf v\u1ec1", 12182521, 24238, 203, 203, 40);
                        if (HudScreen.isInRange(11, 22, GameScreen.animTick)) {
                            Renderer.graphics.drawImage(HudScreen.sheetB.getImage(29), 0, (GameScreen.animTick - 11) / 2 * 17, 36);
                            Renderer.drawImageTransformed(HudScreen.sheetB.getImage(29), 0, 208 - (GameScreen.animTick - 11) / 2 * 17, 1);
                        }
                        if (GameScreen.animTick > 22) {
                            requestScreen(2);
                            this.exitingSubPanel = false;
                            HudScreen.listScroll = 0;
                            GameScreen.animTick = 0;
                            break;
                        }
                        ++GameScreen.animTick;
                        break;
                    }
                    else {
                        // Back is read only after tick 11; it sets the tick to 10 and starts the
                        // close on the next frame.
                        if (GameScreen.animTick > 11) {
                            switch (Renderer.keyCode) {
                                case -7: {
                                    this.exitingSubPanel = true;
                                    GameScreen.animTick = 10;
                                    break;
                                }
                            }
                        }
                        HudScreen.drawOutlinedText("Tr\u1edf v\u1ec1", 12182521, 24238, 203, 203, 40);
                        ++GameScreen.animTick;
                        break;
                    }
                }
                case 30: {
                    this.drawSoundPanel();
                    break;
                }
                case 35: {
                    Renderer.fillScreen(0);
                    // Each streak is drawn as two 1-pixel lines one pixel apart. It then moves
                    // back along its angle by the scaled step of 50, toward the centre.
                    for (int i = 0; i < this.particleX.length; ++i) {
                        Renderer.graphics.setColor(this.particleColor[i]);
                        final int x = this.particleX[i];
                        final int y = this.particleY[i];
                        final int length = this.particleLength[i];
                        final int angle = this.particleAngle[i];
                        Renderer.graphics.drawLine(x, y, Angles.scaledCos(angle, length) + x, Angles.scaledSin(angle, length) + y);
                        Renderer.graphics.drawLine(x, y - 1, Angles.scaledCos(angle, length) + x, Angles.scaledSin(angle, length) + y - 1);
                        this.particleX[i] -= Angles.scaledCos(this.particleAngle[i], 50);
                        this.particleY[i] -= Angles.scaledSin(this.particleAngle[i], 50);
                        // a streak that has passed the centre of the screen starts over at the edge
                        switch (this.particleAngle[i] / 90) {
                            case 0: {
                                if (this.particleY[i] > 104 && this.particleX[i] > 104) {
                                    break;
                                }
                                this.spawnParticle(i);
                                break;
                            }
                            case 1: {
                                if (this.particleY[i] > 104 && this.particleX[i] < 104) {
                                    break;
                                }
                                this.spawnParticle(i);
                                break;
                            }
                            case 2: {
                                if (this.particleY[i] < 104 && this.particleX[i] < 104) {
                                    break;
                                }
                                this.spawnParticle(i);
                                break;
                            }
                            case 3: {
                                if (this.particleY[i] < 104 && this.particleX[i] > 104) {
                                    break;
                                }
                                this.spawnParticle(i);
                                break;
                            }
                        }
                    }
                    // Logo from the misc sheet, centred on (104, 104) with anchor 3 (VCENTER |
                    // HCENTER).
                    Renderer.graphics.drawImage(HudScreen.miscSheet.getImage(32), 104, 104, 3);
                    // After 30 ticks the fade starts and the tick restarts. Once it passes 8, the
                    // main menu is requested and the flag is cleared for the next visit.
                    if (GameScreen.animTick > 30 && !this.transitionDone) {
                        this.transitionDone = true;
                        HudScreen.beginFade(true);
                        GameScreen.animTick = 0;
                    }
                    if (this.transitionDone && GameScreen.animTick > 8) {
                        requestScreen(2);
                        GameScreen.animTick = 0;
                        this.transitionDone = false;
                    }
                    HudScreen.updateFadeOut();
                    ++GameScreen.animTick;
                    break;
                }
                case 5000: {
                    this.drawUnlockDialog();
                    break;
                }
                case 32: {
                    Renderer.fillScreen(1239842);
                    Renderer.graphics.drawImage(HudScreen.sheetB.getImage(30), 0, 0, 20);
                    Renderer.graphics.setColor(0);
                    // Highlight bar 18 pixels tall. For row 2 it starts at 20 + 36 + 18 = 74, the
                    // same y as the third label.
                    Renderer.graphics.fillRect(0, 20 + this.selectedStage * 18 + this.highlightOffset, 208, 18);
                    for (int j = 0; j < this.stageMenuItems.length; ++j) {
                        HudScreen.drawOutlinedText(this.stageMenuItems[j], 16776010, 11419930, 104, 20 + (j + 1) * 18, 17);
                    }
                    // The not-ready overlay covers the list and blocks every other key, including
                    // back, until select dismisses it.
                    if (this.showNotReady) {
                        Renderer.fillScreen(0);
                        HudScreen.drawOutlinedText("Ch\u01b0a kh\u1edfi \u0111\u1ed9ng", 16776010, 15316062, 104, 104, 33);
                        if (Renderer.keyCode == 53 || Renderer.keyCode == -5) {
                            this.showNotReady = false;
                        }
                        break;
                    }
                    switch (Renderer.keyCode) {
                        case -2:
                        case 56: {
                            ++this.selectedStage;
                            break;
                        }
                        case -1:
                        case 50: {
                            --this.selectedStage;
                            break;
                        }
                        case -5:
                        case 53: {
                            final StringBuffer sb6 = new StringBuffer("gatList:");
                            sb6.append(this.selectedStage);
                            sb6.append(" guanka:");
                            sb6.append(GameScreen.currentStage);
                            System.out.println(sb6.toString());
                            // Only unlocked rows start: with currentStage 3, row 2 requests screen
                            // 22 and row 4 shows the overlay.
                            if (this.selectedStage <= GameScreen.currentStage) {
                                requestScreen(20 + this.selectedStage);
                                // The labelled break leaves the screen switch, skipping the back
                                // check, the cursor wrap and the back label for this frame.
                                break screens;
                            }
                            this.showNotReady = true;
                            break;
                        }
                        default: {
                            // Touch codes 1000 to 1006: a first tap on a row selects it, and a
                            // second tap on the selected row acts like select.
                            if (HudScreen.isInRange(1000, 1006, Renderer.keyCode)) {
                                if (this.selectedStage != Renderer.keyCode - 1000) {
                                    this.selectedStage = Renderer.keyCode - 1000;
                                    break;
                                }
                                if (this.selectedStage <= GameScreen.currentStage) {
                                    requestScreen(20 + this.selectedStage);
                                    break screens;
                                }
                                this.showNotReady = true;
                            }
                            break;
                        }
                    }
                    if (Renderer.keyCode == -7) {
                        requestScreen(2);
                    }
                    // Keeps the cursor within rows 0 to 4 of stageMenuItems through wrapValue.
                    this.selectedStage = HudScreen.wrapValue(0, this.stageMenuItems.length - 1, this.selectedStage);
                    HudScreen.drawOutlinedText("Tr\u1edf v\u1ec1", 12182521, 24238, 203, 203, 40);
                    break;
                }
                case 20: {
                    // Stage screens run the scene update every frame, even while the loading bar
                    // is shown. The scene itself is drawn only once DeviceInput reports ready and
                    // loadingProgress is 60.
                    GameScreen.levelScene.updateForest();
                    if (!DeviceInput.isReady() || GameScreen.loadingProgress < 60) {
                        drawLoadingBar();
                        break;
                    }
                    Renderer.fillScreen(12057075);
                    GameScreen.levelScene.drawForest();
                    break;
                }
                case 21: {
                    GameScreen.levelScene.updateStage();
                    if (!DeviceInput.isReady() || GameScreen.loadingProgress < 60) {
                        drawLoadingBar();
                        break;
                    }
                    Renderer.fillScreen(12057075);
                    graphics.setColor(12057075);
                    GameScreen.levelScene.drawStage(graphics);
                    break;
                }
                case 22: {
                    GameScreen.playScene.updateBattle();
                    if (!DeviceInput.isReady() || GameScreen.loadingProgress < 60) {
                        drawLoadingBar();
                        break;
                    }
                    Renderer.fillScreen(0);
                    GameScreen.playScene.render(graphics);
                    break;
                }
                case 23: {
                    GameScreen.playScene.updateWorld();
                    if (!DeviceInput.isReady() || GameScreen.loadingProgress < 60) {
                        drawLoadingBar();
                        break;
                    }
                    Renderer.fillScreen(8873795);
                    GameScreen.playScene.render(graphics);
                    break;
                }
                case 24: {
                    GameScreen.joustGame.updateGame();
                    // Screen 24 waits only on loadingProgress and does not check
                    // DeviceInput.isReady before drawing.
                    if (GameScreen.loadingProgress < 60) {
                        drawLoadingBar();
                        break;
                    }
                    Renderer.fillScreen(12057075);
                    GameScreen.joustGame.paint(Renderer.graphics);
                    break;
                }
                case 240: {
                    GameScreen.joustGame.update();
                    if (!DeviceInput.isReady() || GameScreen.loadingProgress < 60) {
                        drawLoadingBar();
                        break;
                    }
                    Renderer.fillScreen(12057075);
                    GameScreen.joustGame.paintBoss();
                    break;
                }
                case 260: {
                    GameScreen.playScene.tick();
                    if (!DeviceInput.isReady() || GameScreen.loadingProgress < 60) {
                        drawLoadingBar();
                        break;
                    }
                    Renderer.fillScreen(12057075);
                    GameScreen.playScene.render(graphics);
                    break;
                }
                case 280: {
                    GameScreen.levelScene.updateFlight();
                    if (!DeviceInput.isReady() || GameScreen.loadingProgress < 60) {
                        drawLoadingBar();
                        break;
                    }
                    Renderer.fillScreen(2736895);
                    GameScreen.levelScene.drawFlight();
                    break;
                }
                case 300: {
                    GameScreen.levelScene.updateSideScroller();
                    // Screen 300 fills its background before the loading check; drawLoadingBar
                    // then paints over it with black.
                    Renderer.fillScreen(2736895);
                    if (!DeviceInput.isReady() || GameScreen.loadingProgress < 60) {
                        drawLoadingBar();
                        break;
                    }
                    GameScreen.levelScene.drawSideScroller();
                    break;
                }
                case 302: {
                    GameScreen.levelScene.updateSideScroller();
                    if (!DeviceInput.isReady() || GameScreen.loadingProgress < 60) {
                        drawLoadingBar();
                        break;
                    }
                    Renderer.fillScreen(0);
                    GameScreen.levelScene.drawSideScroller();
                    break;
                }
            }
        }
        // The frame on which the pause begins has just drawn the stage; setting the phase to 1
        // blanks the stage from the next frame.
        if (GameScreen.skipRequested && GameScreen.skipState == 0) {
            GameScreen.skipState = 1;
        }
        switch (GameScreen.currentScreen) {
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 240:
            case 260:
            case 280:
            case 300:
            case 302: {
                // Softkey labels appear only in normal play: no sub-panel open, not paused,
                // loading done and skip allowed.
                if (!GameScreen.helpPanelOpen && !GameScreen.soundPanelOpen && !GameScreen.skipRequested && GameScreen.loadingProgress >= 60 && GameScreen.skipAllowed) {
                    HudScreen.drawSoftkeys();
                }
                // Called for every stage id; it returns at once unless skipRequested is set.
                this.drawPauseMenu();
                break;
            }
        }
        // A pending skipKeyOnce is consumed here every frame; otherwise the skip key follows the
        // same rule as handleSkipKey.
        if (GameScreen.skipKeyOnce) {
            GameScreen.skipKeyOnce = false;
        }
        else if (HudScreen.isInRange(20, 24, GameScreen.currentScreen) && !GameScreen.helpPanelOpen && !GameScreen.soundPanelOpen && !GameScreen.skipRequested && GameScreen.loadingProgress >= 60) {
            switch (Renderer.keyCode) {
                case -6: {
                    if (GameScreen.skipAllowed) {
                        GameScreen.skipRequested = true;
                    }
                    break;
                }
            }
        }
        // When no list was drawn this frame, the scroll returns to 0, so the next list starts at
        // its top.
        if (!HudScreen.listDrawn) {
            HudScreen.listScroll = 0;
        }
        // Set by the resume path; sheetB is released only after the frame has been drawn with it.
        if (GameScreen.imageReloadPending) {
            GameScreen.imageReloadPending = false;
            HudScreen.sheetB.release();
        }
        // keyHandler.update runs after all drawing and key handling for the frame.
        this.keyHandler.update();
        if (GameScreen.fullReloadPending) {
            GameScreen.fullReloadPending = false;
            HudScreen.miscSheet.release();
            HudScreen.gutSheet.release();
            HudScreen.sheetB.release();
        }
    }
    
    /**
     * Sets the font on Renderer.graphics for later drawString calls. Index 0 is small, 1 medium
     * and 2 large.
     */
    private void applyFont() {
        switch (this.fontIndex) {
            case 0: {
                Renderer.graphics.setFont(GameScreen.smallFont);
                return;
            }
            case 1: {
                Renderer.graphics.setFont(GameScreen.mediumFont);
                return;
            }
            case 2: {
                Renderer.graphics.setFont(GameScreen.largeFont);
                break;
            }
        }
    }
    
    /**
     * Any key other than NO_KEY resets the idle count; that is the value the main menu writes
     * to keyCode to consume a press. pressHintTimer cycles 0 to 7 and the text shows while it is
     * below 4, so it blinks 4 frames on and 4 off. The four black copies, each offset by one
     * pixel, outline the white text.
     */
    protected final void drawPressKeyHint() {
        if (Renderer.keyCode != Renderer.NO_KEY) {
            this.keyHandler.idleTicks = 0;
            this.keyHandler.state = 1;
        }
        if (GameScreen.pressHintTimer < 4) {
            final String s = "\u1ea4n ph\u00edm b\u1ea5t k\u00ec \u0111\u1ec3 b\u1eaft \u0111\u1ea7u";
            Renderer.graphics.setColor(0);
            Renderer.graphics.drawString(s, 103, 158, 17);
            Renderer.graphics.drawString(s, 105, 158, 17);
            Renderer.graphics.drawString(s, 104, 159, 17);
            Renderer.graphics.drawString(s, 104, 157, 17);
            Renderer.graphics.setColor(16777215);
            Renderer.graphics.drawString(s, 104, 158, 17);
        }
        // Pre-increment, then mask with 7, so a value of 7 becomes 8 & 7 = 0 and the cycle
        // repeats.
        GameScreen.pressHintTimer = ++GameScreen.pressHintTimer & 0x7;
        // Leaves black as the current colour for whatever is drawn next.
        Renderer.graphics.setColor(0);
    }
    
    /**
     * Draws one side of a row's arrow pair at horizontal n and height y. b selects the left arrow,
     * moved left by spriteOffset, or the mirrored right arrow, moved right by it. The 26 by 39
     * body switches frame every 2 ticks of n2, and the tip alternates images 9 and 8 on every
     * tick. For example, left at 39 draws at 19, and right at 143 draws at 163 with its tip at
     * 189.
     */
    private void drawRowArrow(final int n, final int y, final int n2, final boolean b) {
        if (b) {
            final int n3 = n - this.spriteOffset;
            if (n2 / 2 % 2 == 0) {
                SpriteRenderer.drawRegion(HudScreen.sheetB.getImage(10), n3, y, 0, 0, 26, 39, 20);
            }
            else {
                SpriteRenderer.drawRegion(HudScreen.sheetB.getImage(10), n3, y, 26, 0, 26, 39, 20);
            }
            if (n2 % 2 == 0) {
                // Anchor 24 (TOP | RIGHT) makes the left tip end exactly at the body's x.
                Renderer.graphics.drawImage(HudScreen.sheetB.getImage(9), n3, y, 24);
            }
            else {
                Renderer.graphics.drawImage(HudScreen.sheetB.getImage(8), n3, y, 24);
            }
        }
        else {
            final int n4 = n + this.spriteOffset;
            if (n2 / 2 % 2 == 0) {
                SpriteRenderer.drawRegionTransformed(HudScreen.sheetB.getImage(10), n4, y, 0, 0, 26, 39, 2);
            }
            else {
                SpriteRenderer.drawRegionTransformed(HudScreen.sheetB.getImage(10), n4, y, 26, 0, 26, 39, 2);
            }
            if (n2 % 2 == 0) {
                Renderer.drawImageTransformed(HudScreen.sheetB.getImage(9), n4 + 26, y, 2);
            }
            else {
                Renderer.drawImageTransformed(HudScreen.sheetB.getImage(8), n4 + 26, y, 2);
            }
        }
    }
    
    /**
     * Box behind the five pause labels at y n2: a top cap, three 21-pixel middle pieces and a
     * bottom cap at n2 + 84. Above them come labels from image 22 at frames 8, 9, 4, 5 and 7, at
     * n2 + 5, 25, 43, 63 and 83.
     */
    private static void drawBoxFrame(final int n, final int n2) {
        Renderer.drawImageTransformed(HudScreen.sheetB.getImage(36), 69, n2, 20, 0);
        Renderer.drawImageTransformed(HudScreen.sheetB.getImage(35), 69, n2 + 21, 20, 0);
        Renderer.drawImageTransformed(HudScreen.sheetB.getImage(35), 69, n2 + 42, 20, 0);
        Renderer.drawImageTransformed(HudScreen.sheetB.getImage(35), 69, n2 + 63, 20, 0);
        Renderer.drawImageTransformed(HudScreen.sheetB.getImage(36), 69, n2 + 84, 20, 1);
        drawImageFrame(HudScreen.sheetB.getImage(22), 76, n2 + 5, 57, 19, 8, 20);
        drawImageFrame(HudScreen.sheetB.getImage(22), 76, n2 + 5 + 20, 57, 19, 9, 20);
        drawImageFrame(HudScreen.sheetB.getImage(22), 76, n2 + 3 + 40, 57, 19, 4, 20);
        drawImageFrame(HudScreen.sheetB.getImage(22), 76, n2 + 3 + 60, 57, 19, 5, 20);
        drawImageFrame(HudScreen.sheetB.getImage(22), 76, n2 + 3 + 80, 57, 19, 7, 20);
    }
    
    private static void drawImageFrame(final Image image, final int x, final int y, final int n, final int n2, final int n3, final int n4) {
        // n3 is a 1-based frame number in a grid of cells n wide and 19 high
        final int n5 = image.getWidth() / n;
        // Worked example: an image 114 wide with n of 57 has 2 columns. Frame 8 gives column 1,
        // row 3 (source x 57, y 57); frame 9 gives column 0, row 4 (y 76); frame 1 gives column 0,
        // row 0.
        SpriteRenderer.drawRegion(image, x, y, (n3 % n5 - 1 + ((n3 % n5 == 0) ? n5 : 0)) * n, (n3 / n5 + ((n3 % n5 == 0) ? -1 : 0)) * 19, n, 19, 20);
    }
    
    /**
     * Top image at (54, n2), side pieces at x 61 and 140 at n2 + 71 and n2 + 104, and two bottom
     * corners at n2 + 169.
     */
    private static void drawPanelBackdrop(final int n, final int n2) {
        Renderer.graphics.drawImage(HudScreen.sheetB.getImage(23), 54, n2, 20);
        Renderer.drawImageTransformed(HudScreen.sheetB.getImage(24), 61, n2 + 71, 0);
        Renderer.drawImageTransformed(HudScreen.sheetB.getImage(24), 140, n2 + 71, 0);
        Renderer.drawImageTransformed(HudScreen.sheetB.getImage(24), 61, n2 + 71 + 33, 0);
        Renderer.drawImageTransformed(HudScreen.sheetB.getImage(24), 140, n2 + 71 + 33, 0);
        Renderer.drawImageTransformed(HudScreen.sheetB.getImage(25), 54, n2 + 71 + 133 - 35, 0);
        Renderer.drawImageTransformed(HudScreen.sheetB.getImage(25), 155, n2 + 71 + 133 - 35, 24, 2);
    }
    
    private static void drawLoadingBar() {
        Renderer.fillScreen(0);
        Renderer.graphics.setColor(281460);
        Renderer.graphics.drawRect(43, 178, 121, 7);
        // Growth is 2 per drawn frame while progress / 10 is below resumeCounter. With
        // resumeCounter 3 the bar stops at 30; with 6 or more it reaches the cap of 60 after 30
        // frames.
        if (GameScreen.loadingProgress / 10 < GameScreen.resumeCounter) {
            GameScreen.loadingProgress += 2;
        }
        if (GameScreen.loadingProgress > 60) {
            GameScreen.loadingProgress = 60;
        }
        Renderer.graphics.setColor(3066306);
        // Fill width is progress * 2, at most 120, which fits inside the 121-wide outline starting
        // one pixel in at x 44.
        Renderer.graphics.fillRect(44, 179, GameScreen.loadingProgress << 1, 4);
        Renderer.graphics.setColor(1278093);
        Renderer.graphics.fillRect(44, 183, GameScreen.loadingProgress << 1, 2);
        // The loading text changes its dots every 2 frames as animTick advances here.
        if (GameScreen.animTick / 2 % 2 == 0) {
            HudScreen.drawOutlinedText("Loading...", 16776010, 11419930, 74, 150, 20);
        }
        else {
            HudScreen.drawOutlinedText("Loading.", 16776010, 11419930, 74, 150, 20);
        }
        ++GameScreen.animTick;
    }
    
    /**
     * Draws the six main rows, moves the cursor, confirms choices, and shows the continue and
     * new-game prompts and the list-page warning. A confirmed choice is carried out one frame
     * later through menuActionPending.
     */
    private void drawMainMenu() {
        Renderer.fillScreen(1239842);
        Renderer.graphics.drawImage(HudScreen.sheetB.getImage(30), 0, 0, 20);
        // Pointer y for row 1 is 24 + 18 - 3 = 39, one pixel below that row's text top at 38.
        Renderer.drawImageTransformed(HudScreen.sheetB.getImage(38), 44, 24 + this.mainMenuIndex * 18 - 3, 4);
        for (int i = 0; i < this.mainMenuItems.length; ++i) {
            if (i == this.mainMenuIndex - 1) {
                HudScreen.drawOutlinedText(this.mainMenuItems[i], 16776010, 11419930, 104, 20 + (i + 1) * 18, 17);
            }
            else {
                HudScreen.drawOutlinedText(this.mainMenuItems[i], 9067551, 15316062, 104, 20 + (i + 1) * 18, 17);
            }
        }
        // The frame after a confirmation performs the action for mainMenuIndex and returns early,
        // so no keys or warning are handled on that frame.
        if (this.menuActionPending) {
            GameScreen.animTick = 12;
            if (12 > 11) {
                switch (this.mainMenuIndex) {
                    case 1: {
                        GameScreen.pauseFlag = false;
                        GameScreen.animTick = 0;
                        // With no saved progress, the story intro starts, and its dialogue state
                        // is reset so it always plays from the first line.
                        if (GameScreen.currentStage <= 0) {
                            requestScreen(31);
                            this.dialogueFinished = false;
                            this.introPlaying = false;
                            HudScreen.messageHidden = true;
                            HudScreen.messageScrolling = false;
                            this.dialogueIndex = 0;
                            HudScreen.messageText = null;
                            break;
                        }
                        // With progress, the stage select opens at currentStage, clamped to rows 0
                        // to 5.
                        requestScreen(32);
                        this.selectedStage = GameScreen.currentStage;
                        this.selectedStage = HudScreen.clampValue(0, this.stageTable.length - 1, this.selectedStage);
                        break;
                    }
                    case 2: {
                        requestScreen(33);
                        break;
                    }
                    case 3: {
                        requestScreen(30);
                        break;
                    }
                    case 4: {
                        requestScreen(3);
                        break;
                    }
                    case 5: {
                        requestScreen(34);
                        break;
                    }
                    case 6: {
                        Renderer.quit();
                        break;
                    }
                }
                this.menuActionPending = false;
            }
            ++GameScreen.animTick;
            return;
        }
        // Keys are read only after 5 ticks on the menu, so a press that opened the menu is not
        // taken as a choice.
        if (GameScreen.animTick > 5) {
            if (this.showWarning || GameScreen.showContinuePrompt || GameScreen.showNewGamePrompt) {
                // New-game prompt: key -7 or code 2000 confirms; key -6 or code 2001 returns to
                // the menu.
                if (GameScreen.showNewGamePrompt) {
                    Renderer.fillScreen(0);
                    HudScreen.drawOutlinedText("B\u1eaft \u0111\u1ea7u tr\u00f2 ch\u01a1i m\u1edbi?", 16776010, 11419930, 104, 104, 33);
                    HudScreen.drawOutlinedText("K\u1ec9 l\u1ee5c c\u0169 s\u1ebd b\u1ecb x\u00f3a b\u1ecf!", 16776010, 11419930, 99, 122, 33);
                    HudScreen.drawOutlinedText("Kh\u00f4ng", 16776010, 11419930, 5, 203, 36);
                    HudScreen.drawOutlinedText("C\u00f3", 16776010, 11419930, 203, 203, 40);
                    switch (Renderer.keyCode) {
                        case -7:
                        case 2000: {
                            // A new game zeroes the stage and all nine saved values and stores
                            // them. The pending action then finds currentStage at 0 and starts
                            // the intro.
                            GameScreen.currentStage = 0;
                            for (int i2 = 0; i2 < GameScreen.savedValues.length; ++i2) {
                                GameScreen.savedValues[i2] = 0;
                                Renderer.writeRecord(0, 146, i2);
                            }
                            saveProgress();
                            if (HudScreen.isInRange(21, 240, GameScreen.currentScreen)) {
                                Renderer.writeRecord(GameScreen.savedValues[GameScreen.currentScreen - 20 - 1], 146, GameScreen.currentScreen - 20 - 1);
                                Renderer.saveRecords();
                            }
                            this.menuActionPending = true;
                            GameScreen.animTick = 0;
                            GameScreen.showNewGamePrompt = false;
                            break;
                        }
                        case -6:
                        case 2001: {
                            GameScreen.showNewGamePrompt = false;
                            break;
                        }
                    }
                }
                // Continue prompt: confirming sets the pending action, which finds currentStage
                // above 0 and opens the stage select.
                if (GameScreen.showContinuePrompt) {
                    Renderer.fillScreen(0);
                    HudScreen.drawOutlinedText("Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i?", 16776010, 11419930, 104, 104, 33);
                    HudScreen.drawOutlinedText("Kh\u00f4ng", 16776010, 11419930, 5, 203, 36);
                    HudScreen.drawOutlinedText("C\u00f3", 16776010, 11419930, 203, 203, 40);
                    switch (Renderer.keyCode) {
                        case -7:
                        case 2000: {
                            this.menuActionPending = true;
                            GameScreen.animTick = 0;
                            GameScreen.showContinuePrompt = false;
                            break;
                        }
                        case -6:
                        case 2001: {
                            // Declining to continue leads straight to the new-game prompt, which
                            // is drawn from the next frame.
                            GameScreen.showNewGamePrompt = true;
                            GameScreen.showContinuePrompt = false;
                            break;
                        }
                    }
                }
            }
            else {
                // Keys -6, -5 and '5' all confirm the highlighted row.
                switch (Renderer.keyCode) {
                    case -6:
                    case -5:
                    case 53: {
                        switch (this.mainMenuIndex) {
                            case 1: {
                                if (GameScreen.currentStage > 0) {
                                    GameScreen.showContinuePrompt = true;
                                    // Clearing keyCode drops the press for the rest of this frame.
                                    Renderer.keyCode = Renderer.NO_KEY;
                                    break;
                                }
                                this.menuActionPending = true;
                                GameScreen.animTick = 0;
                                break;
                            }
                            case 2: {
                                // The list page opens only from stage 5; below that, the warning
                                // overlay shows instead.
                                if (GameScreen.currentStage < 5) {
                                    this.showWarning = true;
                                    break;
                                }
                                this.menuActionPending = true;
                                GameScreen.animTick = 0;
                                this.showWarning = false;
                                break;
                            }
                            case 3:
                            case 4:
                            case 5:
                            case 6: {
                                this.menuActionPending = true;
                                GameScreen.animTick = 0;
                                break;
                            }
                            case 7: {
                                this.menuActionPending = true;
                                GameScreen.animTick = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case -2:
                    case 56: {
                        ++this.mainMenuIndex;
                        this.arrowAnimating = true;
                        this.arrowTick = 0;
                        this.arrowMovingDown = true;
                        break;
                    }
                    case -1:
                    case 50: {
                        --this.mainMenuIndex;
                        this.arrowAnimating = true;
                        this.arrowTick = 0;
                        this.arrowMovingDown = false;
                        break;
                    }
                    default: {
                        // touch input: 1000 + row index
                        if (HudScreen.isInRange(1000, 1006, Renderer.keyCode)) {
                            if (this.mainMenuIndex != Renderer.keyCode - 1000 + 1) {
                                // The bounce direction is down when the tapped row is at or below
                                // the current one.
                                this.arrowMovingDown = (this.mainMenuIndex <= Renderer.keyCode - 1000 + 1);
                                this.arrowTick = 0;
                                this.arrowAnimating = true;
                                this.mainMenuIndex = Renderer.keyCode - 1000 + 1;
                                break;
                            }
                            switch (this.mainMenuIndex) {
                                case 1: {
                                    if (GameScreen.currentStage > 0) {
                                        GameScreen.showContinuePrompt = true;
                                        Renderer.keyCode = Renderer.NO_KEY;
                                        System.out.println("addBtn");
                                        break;
                                    }
                                    this.menuActionPending = true;
                                    GameScreen.animTick = 0;
                                    break;
                                }
                                case 2: {
                                    if (GameScreen.currentStage < 5) {
                                        this.showWarning = true;
                                        break;
                                    }
                                    this.menuActionPending = true;
                                    GameScreen.animTick = 0;
                                    this.showWarning = false;
                                    break;
                                }
                                case 3:
                                case 4:
                                case 5:
                                case 6: {
                                    this.menuActionPending = true;
                                    GameScreen.animTick = 0;
                                    break;
                                }
                                case 7: {
                                    this.menuActionPending = true;
                                    GameScreen.animTick = 0;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case -7: {
                        break;
                    }
                }
            }
            // Keeps the cursor within 1 to 6 through wrapValue.
            this.mainMenuIndex = HudScreen.wrapValue(1, 6, this.mainMenuIndex);
        }
        // Warning band across y 74 to 113, cleared after it has been shown for 21 frames.
        if (this.showWarning) {
            Renderer.graphics.setColor(0);
            Renderer.graphics.fillRect(0, 74, 208, 40);
            HudScreen.drawOutlinedText("Qua c\u1eeda s\u1ebd kh\u1edfi \u0111\u1ed9ng", 16776010, 15316062, 104, 104, 33);
            ++this.warningTimer;
            if (this.warningTimer > 20) {
                this.showWarning = false;
                this.warningTimer = 0;
            }
        }
        ++GameScreen.animTick;
    }
    
    /**
     * Tests the bit of Renderer.keyStates chosen by mapKeyCode: isKeyHeld(-5) reads bit 14, and
     * isKeyHeld(53) reads bit 5.
     */
    public static boolean isKeyHeld(final int n) {
        return (Renderer.keyStates >> mapKeyCode(n) & 0x1) > 0;
    }
    
    /**
     * Digits '0' to '9' (48 to 57) map to bits 0 to 9, '*' (42) to 10 and '#' (35) to 11. Codes
     * -6, -7, -5, -3, -4, -1 and -2 map to 12 through 18 in that order, and any other code maps to
     * 19.
     */
    public static int mapKeyCode(final int n) {
        if (n >= 48 && n <= 57) {
            return n - 48;
        }
        switch (n) {
            default: {
                return 19;
            }
            case -1: {
                return 17;
            }
            case -2: {
                return 18;
            }
            case -3: {
                return 15;
            }
            case -4: {
                return 16;
            }
            case -5: {
                return 14;
            }
            case -6: {
                return 12;
            }
            case -7: {
                return 13;
            }
            case 35: {
                return 11;
            }
            case 42: {
                return 10;
            }
        }
    }
    
    /**
     * Text pause menu over a black screen for a paused stage; an open sub-panel is drawn in its
     * place. Up and down move the 1-based cursor, select acts on it, and touch codes 1000 to 1004
     * first select a row and then act on it.
     */
    private void drawPauseMenu() {
        // For an unpaused stage nothing is drawn here.
        if (HudScreen.isInRange(20, 302, GameScreen.currentScreen) && !GameScreen.skipRequested) {
            return;
        }
        if (GameScreen.helpPanelOpen) {
            this.drawHelpPanel();
            return;
        }
        if (GameScreen.soundPanelOpen) {
            this.drawSoundPanel();
            return;
        }
        Renderer.fillScreen(0);
        for (int i = 0; i < this.pauseMenuItems.length; ++i) {
            if (i == this.pauseMenuIndex - 1) {
                HudScreen.drawOutlinedText(this.pauseMenuItems[i], 16776010, 11419930, 104, 20 + (i + 1) * 18, 17);
            }
            else {
                HudScreen.drawOutlinedText(this.pauseMenuItems[i], 9067551, 15316062, 104, 20 + (i + 1) * 18, 17);
            }
        }
        switch (Renderer.keyCode) {
            case -2:
            case 56: {
                ++this.pauseMenuIndex;
                break;
            }
            case -1:
            case 50: {
                --this.pauseMenuIndex;
                break;
            }
            case -5:
            case 53: {
                switch (this.pauseMenuIndex) {
                    case 1: {
                        // Row 1 resumes by clearing skipRequested; skipState then returns to 0 on
                        // the next paint.
                        GameScreen.skipRequested = false;
                        break;
                    }
                    case 2: {
                        // Row 2 requests the main menu and clears the pause phase, the cursor and
                        // the message box.
                        requestScreen(2);
                        GameScreen.skipRequested = false;
                        GameScreen.skipState = 0;
                        this.pauseMenuIndex = 0;
                        GameScreen.animTick = 0;
                        HudScreen.messageHidden = true;
                        HudScreen.messageText = null;
                        break;
                    }
                    case 3: {
                        GameScreen.soundPanelOpen = true;
                        GameScreen.animTick = 0;
                        break;
                    }
                    case 4: {
                        GameScreen.helpPanelOpen = true;
                        GameScreen.animTick = 0;
                        break;
                    }
                    case 5: {
                        Renderer.quit();
                        break;
                    }
                }
                break;
            }
            default: {
                if (HudScreen.isInRange(1000, 1004, Renderer.keyCode)) {
                    if (this.pauseMenuIndex != Renderer.keyCode - 1000 + 1) {
                        this.arrowMovingDown = (this.pauseMenuIndex <= Renderer.keyCode - 1000 + 1);
                        this.arrowTick = 0;
                        this.arrowAnimating = true;
                        this.pauseMenuIndex = Renderer.keyCode - 1000 + 1;
                        break;
                    }
                    switch (this.pauseMenuIndex) {
                        case 1: {
                            GameScreen.skipRequested = false;
                            break;
                        }
                        case 2: {
                            requestScreen(2);
                            GameScreen.skipRequested = false;
                            GameScreen.skipState = 0;
                            this.pauseMenuIndex = 0;
                            GameScreen.animTick = 0;
                            HudScreen.messageHidden = true;
                            HudScreen.messageText = null;
                            break;
                        }
                        case 3: {
                            GameScreen.soundPanelOpen = true;
                            GameScreen.animTick = 0;
                            break;
                        }
                        case 4: {
                            GameScreen.helpPanelOpen = true;
                            GameScreen.animTick = 0;
                            break;
                        }
                        case 5: {
                            Renderer.quit();
                            break;
                        }
                    }
                }
                break;
            }
        }
        // Wraps the cursor within rows 1 to 4 through wrapValue.
        this.pauseMenuIndex = HudScreen.wrapValue(1, 4, this.pauseMenuIndex);
    }
    
    public static void onResumeHook() {
    }
    
    /**
     * With n of 11, rebuilds the scene for the current stage id exactly as changeScreen does on
     * entry. Any other n does nothing.
     */
    public static void initScreenObjects(final int n) {
        switch (n) {
            case 1: {
                return;
            }
            case 2: {
                return;
            }
            case 11: {
                switch (GameScreen.currentScreen) {
                    case 20: {
                        HudScreen.beginFade(false);
                        GameScreen.levelScene = new LevelScene(1);
                        return;
                    }
                    case 21: {
                        GameScreen.levelScene = new LevelScene(1);
                        return;
                    }
                    case 22: {
                        HudScreen.beginFade(false);
                        GameScreen.playScene = new PlayScene(5);
                        return;
                    }
                    case 23: {
                        GameScreen.playScene = new PlayScene(3);
                        return;
                    }
                    case 24:
                    case 240: {
                        HudScreen.beginFade(false);
                        GameScreen.joustGame = new JoustGame(1);
                        return;
                    }
                    case 260: {
                        GameScreen.playScene = new PlayScene(2);
                        return;
                    }
                    case 280: {
                        GameScreen.levelScene = new LevelScene(4);
                        return;
                    }
                    case 300: {
                        HudScreen.beginFade(false);
                        GameScreen.levelScene = new LevelScene(1);
                        return;
                    }
                    case 302: {
                        HudScreen.beginFade(false);
                        GameScreen.levelScene = new LevelScene(2);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Checks the store for the stage group. For n of 22, getStageInfo(2) steps back from index 1
     * (0) to index 0 (15) and gives {1, 15}, so the store named with suffix 1 must exist. A group
     * whose value is 0 or less needs no store.
     */
    private static boolean hasSaveSlot(final int n) {
        final int n2 = n - 20;
        final int[] stageInfo;
        if ((stageInfo = getStageInfo(n2))[1] <= 0) {
            return true;
        }
        try {
            final StringBuffer sb = new StringBuffer();
            sb.append("gamename_v1");
            sb.append(stageInfo[0]);
            final RecordStore recordStore;
            // openRecordStore with false throws when the store is absent; the catch then returns
            // false.
            if ((recordStore = RecordStore.openRecordStore(sb.toString(), false)) == null) {
                return false;
            }
            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Creates the store for the group of stage id n and adds one record holding the group number
     * as a single byte. For example, n of 24 gives group 4. Any exception is ignored.
     */
    protected static void generateSaveSlot(final int n) {
        final int n2 = n - 20;
        final int[] stageInfo = getStageInfo(n2);
        try {
            final StringBuffer sb = new StringBuffer();
            sb.append("gamename_v1");
            sb.append(stageInfo[0]);
            final RecordStore recordStore;
            (recordStore = RecordStore.openRecordStore(sb.toString(), true)).addRecord(new byte[] { (byte)stageInfo[0] }, 0, 1);
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
        }
    }
    
    /**
     * Unlock prompt: draws the stage heading plus a message picked from getMaxStageIndex and
     * stageNumber, and any statusMessage below it. Key -6 queues the unlock task once; key -7
     * returns to the main menu.
     */
    protected final void drawUnlockDialog() {
        Renderer.graphics.setColor(0);
        Renderer.graphics.fillRect(0, 0, 208, 208);
        Renderer.graphics.setColor(16777215);
        final StringBuffer sb = new StringBuffer("M\u00e0n ");
        sb.append(this.stageNumber);
        sb.append(". ");
        final int stageNumber = this.stageNumber;
        String s = "";
        final String s2 = "K\u00edch ho\u1ea1t B\u1ea3o b\u1ed1i!.";
        final String s3 = "K\u00edch ho\u1ea1t B\u1ea3o b\u1ed1i m\u1edbi!.";
        final String s4 = "Vui qu\u00e1! K\u00edch ho\u1ea1t t\u1ea5t c\u1ea3 B\u1ea3o b\u1ed1i.";
        // getMaxStageIndex gives 4 here, so stageNumber 2 and 4 get a message and any other number
        // shows only the heading.
        switch (getMaxStageIndex()) {
            case 2: {
                switch (stageNumber) {
                    case 2: {
                        s = s4;
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (stageNumber) {
                    case 2: {
                        s = s2;
                        break;
                    }
                    case 3: {
                        s = s4;
                        break;
                    }
                }
                break;
            }
            case 4:
            case 5: {
                switch (stageNumber) {
                    case 2: {
                        s = s2;
                        break;
                    }
                    case 4: {
                        s = s4;
                        break;
                    }
                }
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9: {
                switch (stageNumber) {
                    case 2: {
                        s = s2;
                        break;
                    }
                    case 4: {
                        s = s3;
                        break;
                    }
                    case 6: {
                        s = s4;
                        break;
                    }
                }
                break;
            }
        }
        drawWrappedText(sb.append(s).toString(), 104, 95, 17, Renderer.graphics);
        if (this.statusMessage != null) {
            drawWrappedText(this.statusMessage, 104, 131, 17, Renderer.graphics);
        }
        drawLeftSoftkey("K\u00edch ho\u1ea1t", 1048575);
        drawRightSoftkey("Quay l\u1ea1i", 1048575);
        switch (Renderer.keyCode) {
            case -7: {
                // Both ids are set to 2 before changeScreen, so the change records 2 as the
                // previous screen and its teardown releases the menu sheet.
                GameScreen.currentScreen = 2;
                GameScreen.requestedScreen = 2;
                this.requestSent = false;
                this.changeScreen();
                return;
            }
            case -6: {
                // requestSent keeps a held key from queuing more tasks. Only leaving with -7
                // clears it.
                if (!this.requestSent) {
                    this.requestSent = true;
                    this.requestAttempts = 0;
                    // The task is built with this screen, a fixed id string and stageNumber. It is
                    // then wrapped with the group info in a TaskCallback on Renderer.tasks.
                    final NetTask netTask = new NetTask(this, "50001", this.stageNumber);
                    final int[] stageInfo = getStageInfo(this.stageNumber);
                    Renderer.tasks.addElement(new TaskCallback(this, netTask, stageInfo));
                }
                break;
            }
        }
    }
    
    /**
     * After subtracting 20, the list gives 1, 240, 280, 3, 282, 260, 2, 4 and 220. The largest
     * value not above 10 is 4, so the result is always 4.
     */
    private static int getMaxStageIndex() {
        final int[] array = { 21, 260, 300, 23, 302, 280, 22, 24, 240 };
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            final int n2 = array[i] - 20;
            if (n2 <= 10 && n2 > n) {
                n = n2;
            }
        }
        return n;
    }
    
    /**
     * Returns {stage, value} for the nearest stage at or below n whose entry in the row is not
     * zero. The row comes from getMaxStageIndex, which is 4 for its fixed list, so the row is {15,
     * 0, 0, 5}. With that row, n of 1, 2 or 3 gives {1, 15} and n of 4 gives {4, 5}. The loop
     * decrements first and reads row[n - 1]; an n past the row (screens 240 to 302) counts as the
     * last stage of the row, so those screens belong to the last purchase group.
     */
    private static int[] getStageInfo(int n) {
        final int maxStageIndex = getMaxStageIndex();
        // Stage numbers past the row are clamped to it: 220 from screen 240 becomes 4.
        n = Math.min(n, maxStageIndex);
        final int[][] table = new int[][] { new int[0], { 15 }, { 15, 0 }, { 15, 0, 0 }, { 15, 0, 0, 5 }, { 15, 0, 0, 5, 0 }, { 15, 0, 0, 5, 0, 5 }, { 15, 0, 0, 5, 0, 5, 0 }, { 15, 0, 0, 5, 0, 5, 0, 0 }, { 15, 0, 0, 5, 0, 5, 0, 0, 0 } };
        final int[] row = table[maxStageIndex];
        // step back to the nearest stage at or below n that has a non-zero entry
        do {
            --n;
        } while (row[n] == 0 && n > 0);
        return new int[] { n + 1, row[n] };
    }
    
    private static void drawWrappedText(final String s, final int n, final int n2, final int n3, final Graphics graphics) {
        final int n4 = s.length() / 26 + 1;
        for (int i = 0; i < n4; ++i) {
            // A remainder of 26 or more characters is cut at the next space. When that cut reaches
            // the end of the string, the loop stops early.
            if (s.substring(0 + i * 26).length() >= 26) {
                final int length = s.length();
                int index = 0 + i * 26;
                if (index > 0) {
                    while (index < length && s.charAt(index) != ' ') {
                        ++index;
                    }
                }
                int j = 0 + i * 26 + 26;
                while (j < length && s.charAt(j) != ' ') {
                    ++j;
                }
                graphics.drawString(s.substring(index, j), 104, n2 + 18 * i, 17);
                if (j >= length) {
                    return;
                }
            }
            else {
                // A shorter remainder is drawn from its starting space to the end of the string.
                final int n5 = s.length() - 1;
                int k = 0 + i * 26;
                if (k > 0) {
                    while (k < n5 && s.charAt(k) != ' ') {
                        ++k;
                    }
                }
                graphics.drawString(s.substring(k), 104, n2 + 18 * i, 17);
            }
        }
    }
    
    static {
        // Class-load defaults: no pending, previous or fallback screen, stage 0 with nine zeroed
        // values, skip allowed and full changes enabled.
        GameScreen.requestedScreen = -1;
        GameScreen.previousScreen = -1;
        GameScreen.fallbackScreen = -1;
        GameScreen.currentStage = 0;
        GameScreen.savedValues = new int[9];
        GameScreen.skipKeyOnce = false;
        GameScreen.timingEnabled = false;
        GameScreen.skipAllowed = true;
        GameScreen.fullScreenChange = true;
        GameScreen.showContinuePrompt = false;
        GameScreen.showNewGamePrompt = false;
        GameScreen.skipState = 0;
        // Three plain system fonts, used by the font test screen and applyFont.
        GameScreen.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameScreen.mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        GameScreen.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        GameScreen.stageLoaded = false;
        GameScreen.resumeCounter = 0;
        GameScreen.loadingProgress = 0;
        GameScreen.introSkipArmed = false;
        GameScreen.menuLocked = false;
        GameScreen.animTick = 0;
        GameScreen.fullReloadPending = false;
        GameScreen.imageReloadPending = false;
        GameScreen.skipRequested = false;
        GameScreen.helpPanelOpen = false;
        GameScreen.soundPanelOpen = false;
        // Eleven layer slots; the stage select applies slot 1.
        GameScreen.graphicsBanks = new Layer[11];
        GameScreen.menuRowIndex = 0;
        // Seven palettes: four built from two pairs of colour values, and three built from a
        // single colour.
        GameScreen.colorPalettes = new Log[] { new Log(new int[] { 10812, 4892 }, new int[] { 4194424, 1900854 }), new Log(new int[] { 10812, 4892 }, new int[] { 7209472, 2098176 }), new Log(new int[] { 10812, 4892 }, new int[] { 5719296, 2233344 }), new Log(new int[] { 10812, 4892 }, new int[] { 10812, 4892 }), new Log(16777215), new Log(16436746), new Log(16771849) };
    }
}
