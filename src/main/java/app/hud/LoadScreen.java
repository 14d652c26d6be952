/*
 * Paints the startup screens from one paint entry point: the logo animations in drawLogo, the
 * loading screen, the sound prompt and the title intro. The branch is chosen by
 * GameScreen.currentScreen, and screen 5000 hands off to game painting. beginLoad must run on
 * entering screen 5 so the "load" image bank exists before paint uses it, and release frees
 * per-screen images afterwards, keyed on GameScreen.previousScreen. Most state is static and
 * shared. logoStep is the logo frame counter and also the switch loadByThread reads to pick level
 * resources or screen objects. backdrop and bannerA hold either "g" bank images or the two logo
 * images.
 */
package app.hud;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.ImageBank;
import unnamed.LoadTask;
import unnamed.Log;
import unnamed.LogoConfig;
import unnamed.Renderer;
import unnamed.SpriteRenderer;

/**
 * Loading / transition screens.
 *
 * <p>Handles:
 * <ul>
 *   <li>The logo screens shown at startup.</li>
 *   <li>The sound prompt and the animated loading screen with its progress bar.</li>
 *   <li>The title intro animation.</li>
 *   <li>The paused overlay.</li>
 * </ul>
 */
public final class LoadScreen {

    /**
     * Static, so the static loading methods such as loadByThread reach the owner passed to the
     * most recently constructed instance.
     */
    private static GameScreen game;
    /**
     * Created by beginLoad and closed by release; release on screen 5 assumes it is non-null.
     */
    private static ImageBank loader = null;

    /**
     * Image shown with the sound prompt; loaded once and freed when the prompt screen is left.
     */
    private Image picture;
    /**
     * Loading-screen frame counter; negative values count blank frames before anything is drawn,
     * so beginLoad's -2 gives two black frames.
     */
    private int frame = 0;
    /**
     * 0 runs the tile frame-in animation and 1 runs the progress bar; beginLoad sets 1, and phase
     * 0 hands over to 1 after frame 36.
     */
    private int phase = 0;
    /**
     * Also read by loadByThread: any value at or above -1 loads level resources, while the -100
     * set at the end of loading switches it to initScreenObjects.
     */
    public static int logoStep = 0;
    private static String[] exitPrompt = {"", "Thoát trò chơi?", ""};

    // Intro animation state
    protected int introTick = 0;
    /**
     * Six counters stepped by HudScreen.pingPong between 0 and 2 on even intro ticks; the
     * constructor staggers their starting values.
     */
    private int[] cycleValues;
    protected int introMode;

    /**
     * Not read or written by the code shown here.
     */
    private static int spareIndex = 0;
    private static int spareCount = 0;

    // Images of the "g" bank, or the two logo images while a logo screen is shown
    private static Image backdrop;
    private static Image bannerA;
    private static Image bannerB;
    private static Image bannerC;
    private static Image bannerD;
    private static Image bannerE;
    private static Image bannerF;
    private static Image bannerG;
    private static Image bannerH;

    // Background loading state
    private static int loadIndex = 0;
    /**
     * False from loadInBackground until cancelLoad; while false, tickLoad holds on odd progress
     * values instead of advancing.
     */
    private static boolean loadIdle = true;
    private static LoadTask loadTask;
    /**
     * Drives both the bar width and the load index: it starts at -1 and grows by 5, so even values
     * start a background load and odd ones wait.
     */
    private static int progress = 0;

    public LoadScreen(GameScreen owner) {
        // Starting values become {0, 1, 2, 2, 0, 1}, so the ping-pong counters begin at different
        // points of the 0..2 cycle.
        int[] values = new int[6];
        values[1] = 1;
        values[2] = 2;
        values[3] = 2;
        values[5] = 1;
        cycleValues = values;
        introMode = 0;
        game = owner;
    }

    /**
     * Only screen 5 needs setup here; any other current screen leaves this object unchanged.
     */
    public final void beginLoad() {
        switch (GameScreen.currentScreen) {
            case 5:
                frame = 0;
                phase = 1;
                try {
                    // The image bank is loaded now so the first loading-screen paint can draw from
                    // it; a failure is swallowed and leaves loader possibly unloaded.
                    loader = new ImageBank("load", 8, 5);
                    loader.load();
                } catch (Exception e) {
                }
                // Skips the tile animation: phase 1 goes straight to the progress bar after two
                // black frames, and progress -1 makes the first tickLoad step only advance to 4.
                frame = -2;
                progress = -1;
                break;
        }
    }

    // -- Animation state for the loading screen (tile frame-in) --
    // Positions are packed as (y << 16) | x.
    private int[] positionsA = {5898289, 2293861, 1835040, 4259920};
    private int[] positionsB = {5374004, 2424927, 2293796, 4259913};
    private int[] frameMasks = {360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575};
    private int[] fixedPositions = {3801145, 3932220, 5111869, 2752585, 2490440};
    private int paletteBits = 0x3210;

    /**
     * Called each frame; screens 0 and 1 fall out of the switch into the title intro below, while
     * 4, 5, 5000 and the default return from inside it.
     */
    public final void paint() {
        switch (GameScreen.currentScreen) {
            case 0:
                // Advances the screen, then still draws the intro for this frame, because break
                // falls through to the code after the switch.
                game.advanceScreen();
                break;
            case 1:
                break;
            case 4:
                {
                    // Sound prompt
                    Graphics g = Renderer.graphics;
                    Renderer.fillScreen(0);
                    // Key -7 turns sound off with gain 0. Keys -6, -5 and 53 set gain 67 and start
                    // music "1.1". Both paths request screen 1 and stop current sound, and any
                    // other key keeps the prompt up.
                    switch (Renderer.keyCode) {
                        case -7:
                            Renderer.soundGain = 0;
                            GameScreen.requestScreen(1);
                            Renderer.stopSound();
                            break;
                        case -6:
                        case -5:
                        case 53:
                            Renderer.soundGain = 67;
                            GameScreen.requestScreen(1);
                            Renderer.stopSound();
                            HudScreen.playMusic("1.1");
                            break;
                        default:
                            break;
                    }
                    // The picture is loaded once; the bank is closed straight after taking image
                    // 7, and gc runs to drop the rest of it, with release clearing picture when
                    // screen 4 is left.
                    if (picture == null) {
                        try {
                            ImageBank bank = new ImageBank("load", 8, 0);
                            bank.load();
                            picture = bank.getImage(7);
                            bank.close();
                            System.gc();
                        } catch (Exception e) {
                            System.out.println("err @ create sound pic : " + e.getMessage());
                        }
                    }
                    // Anchor 33 is HCENTER|BOTTOM, so the picture's bottom sits at y 104 and the
                    // text, top-anchored at 109, appears just below it.
                    g.drawImage(picture, 104, 104, 33);
                    g.setColor(0xFFFFFF);
                    g.drawString("Âm thanh?", 104, 109, 17);
                    GameScreen.drawLeftSoftkey("Có", 0xFFFFFF);
                    GameScreen.drawRightSoftkey("Không", 0xFFFFFF);
                    GameScreen.presentFrame();
                    return;
                }
            case 5:
                {
                    // Loading screen
                    Graphics g = Renderer.graphics;
                    if (frame < 0) {
                        Renderer.fillScreen(0);
                        frame++;
                        return;
                    }
                    if (phase == 0) {
                        Renderer.fillScreen(0);
                        if (frame < 22) {
                            for (int i = 0; i < 4; i++) {
                                // Each frameMasks entry packs four tiles. Bits 0-3 say which tiles
                                // to draw, bits 4-7 pick image 0 or 1, bits 8-11 choose positionsB
                                // over positionsA, and 2-bit fields from bit 12 select a nibble of
                                // paletteBits. Entry 0 is 0x58001, so only tile 0 is drawn, with
                                // image 0 and palette nibble 0, at positionsA[0].
                                if ((frameMasks[frame / 3] >> i & 1) != 0) {
                                    loader.loadPalettedImage(frameMasks[frame / 3] >> i + 4 & 1,
                                            (byte) (paletteBits >> ((frameMasks[frame / 3] >> 12 + (i << 1) & 3) << 2) & 0xf));
                                    int pos = (frameMasks[frame / 3] >> i + 8 & 1) == 0 ? positionsA[i] : positionsB[i];
                                    // positionsA[0] = 5898289 gives x 49 and y 90, so tile 0 is
                                    // centred (anchor 3) at x 91 and y 116.
                                    g.drawImage(loader.image, 42 + (pos & 0xffff), 26 + (pos >> 16) & 0xffff, 3);
                                }
                            }
                        } else {
                            // From frame 22 on, the tiles are replaced by fixed images laid out by
                            // fixedPositions; at exactly frame 22 the white fill covers them for a
                            // one-frame flash.
                            loader.getImage(2);
                            g.drawImage(loader.image, 42 + (fixedPositions[0] & 0xffff), 26 + (fixedPositions[0] >> 16 & 0xffff), 3);
                            if (frame <= 22) {
                                Renderer.fillScreen(0xFFFFFF);
                            }
                            if (frame > 22) {
                                // The image alternates every three frames: frames 23 (7 odd) shows
                                // 6, and frames 24-26 (8 even) show 5. Each uses fixedPositions[3]
                                // or [4] through index - 2.
                                int index = frame / 3 % 2 == 0 ? 5 : 6;
                                loader.getImage(index);
                                g.drawImage(loader.image, 42 + (fixedPositions[index - 2] & 0xffff), 26 + (fixedPositions[index - 2] >> 16 & 0xffff), 3);
                                loader.getImage(3);
                                g.drawImage(loader.image, 42 + (fixedPositions[1] & 0xffff), 26 + (fixedPositions[1] >> 16 & 0xffff), 3);
                                loader.getImage(4);
                                g.drawImage(loader.image, 42 + (fixedPositions[2] & 0xffff), 26 + (fixedPositions[2] >> 16 & 0xffff), 3);
                            }
                        }
                        frame++;
                        // After frame 36 the frame-in ends and the next paint shows the progress
                        // bar.
                        if (frame > 36) {
                            frame = 0;
                            phase = 1;
                            return;
                        }
                    } else {
                        // Progress bar
                        Renderer.graphics.setColor(598825);
                        Renderer.graphics.fillRect(54, 160, 100, 4);
                        Renderer.graphics.setColor(281460);
                        Renderer.graphics.drawRect(53, 159, 102, 6);
                        Renderer.graphics.setColor(3066306);
                        // Clamped into 1..100 so the bar always shows at least one pixel and never
                        // passes its 100-pixel track, even as progress runs past 100.
                        int bar = progress;
                        if (bar <= 0) {
                            bar = 1;
                        }
                        if (bar > 100) {
                            bar = 100;
                        }
                        Renderer.graphics.fillRect(54, 160, bar * 100 / 100, 5);
                        Renderer.graphics.setColor(1278093);
                        Renderer.graphics.fillRect(54, 163, bar * 100 / 100, 2);
                        // Progress and background loads advance only while the loading screen is
                        // painted in phase 1.
                        tickLoad();
                    }
                    return;
                }
            case 5000:
                game.paintGame();
                return;
            default:
                return;
        }
        // Title intro animation
        Renderer.fillScreen(1239842);
        Renderer.graphics.setColor(0);
        Renderer.graphics.drawImage(HudScreen.sheetB.getImage(30), 0, 0, 20);
        Renderer.graphics.drawImage(HudScreen.miscSheet.getImage(47), 104, 198, 3);
        Renderer.graphics.drawImage(HudScreen.miscSheet.getImage(51), 208, 0, 24);
        // The loop condition stops it at once on odd ticks, so the counters step only on even
        // introTick values.
        for (int i = 0; i < cycleValues.length && introTick % 2 != 1; i++) {
            cycleValues[i] = HudScreen.pingPong(0, 2, cycleValues[i], 1);
        }
        switch (introMode) {
            case 0:
                // Any tick below 13 jumps to 29. With introTick starting at 0, the first frame
                // draws the tick-29 images and the next, at 30, advances the screen, so the
                // earlier stages only run if introTick is set elsewhere.
                if (introTick < 13) {
                    introTick = 29;
                }
                if (HudScreen.isInRange(0, 11, introTick)) {
                    if (HudScreen.buffer == null) {
                        // The 30x30 white buffer and alpha 255 are created once per fade; tick 12
                        // drops the buffer so a later fade starts fresh.
                        Graphics graphics = (HudScreen.buffer = Image.createImage(30, 30)).getGraphics();
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(0, 0, 30, 30);
                        HudScreen.fadeAlpha = 255;
                    }
                    HudScreen.drawOverlay();
                    // Alpha falls by 21 per frame and is clamped at 0: 255 reaches 3 after 12
                    // frames and 0 on the 13th.
                    if ((HudScreen.fadeAlpha -= 21) <= 0) {
                        HudScreen.fadeAlpha = 0;
                    }
                    // Two copies of image 29 part from the centre line: at tick 4 the upper one's
                    // bottom edge is at 104 - 34 and the lower one starts at 104 + 34.
                    Renderer.graphics.drawImage(HudScreen.sheetB.getImage(29), 0, 104 - introTick / 2 * 17, 36);
                    Renderer.drawImageTransformed(HudScreen.sheetB.getImage(29), 0, 104 + introTick / 2 * 17, 1);
                }
                if (introTick == 12) {
                    HudScreen.buffer = null;
                }
                if (HudScreen.isInRange(13, 16, introTick)) {
                    // The title drops in: at tick 13 y is -31 and at 16 it is 11, then ticks 17-20
                    // go 3 to 12, ticks 21-24 go 16 down to 4, and after 24 it rests at 10.
                    Renderer.drawImageTransformed(HudScreen.sheetB.getImage(2), 104, -45 + (introTick - 12) * 14, 17, 0);
                }
                if (HudScreen.isInRange(17, 20, introTick)) {
                    Renderer.drawImageTransformed(HudScreen.sheetB.getImage(2), 104, (introTick - 16) * 3, 17, 0);
                }
                if (HudScreen.isInRange(21, 24, introTick)) {
                    Renderer.drawImageTransformed(HudScreen.sheetB.getImage(2), 104, 20 - (introTick - 20 << 2), 17, 0);
                }
                if (introTick > 24) {
                    Renderer.drawImageTransformed(HudScreen.sheetB.getImage(2), 104, 10, 17, 0);
                }
                if (HudScreen.isInRange(24, 25, introTick)) {
                    Renderer.drawImageTransformed(HudScreen.sheetB.getImage(4), 104, 64, 17, 0);
                }
                if (HudScreen.isInRange(28, 29, introTick)) {
                    // Ticks 28-29 swap in a palette-5 version of image 4, giving a flash before
                    // the plain image returns from tick 30.
                    Renderer.drawImageTransformed(HudScreen.sheetB.loadPalettedImage(4, (byte) 5), 104, 57, 17, 0);
                }
                if (introTick > 29 || HudScreen.isInRange(26, 27, introTick)) {
                    Renderer.drawImageTransformed(HudScreen.sheetB.getImage(4), 104, 57, 17, 0);
                }
                if (introTick > 29) {
                    game.advanceScreen();
                }
                break;
            case 1:
                // Mode 1 shows the settled title and requests screen 2 without any animation.
                Renderer.drawImageTransformed(HudScreen.sheetB.getImage(2), 104, 10, 17, 0);
                Renderer.drawImageTransformed(HudScreen.sheetB.getImage(4), 104, 57, 17, 0);
                GameScreen.requestScreen(2);
                break;
            default:
                break;
        }
        if (!GameScreen.pauseFlag) {
            // While paused, the intro keeps redrawing the same tick without moving on.
            introTick++;
        }
        HudScreen.drawOverlay();
    }

    /**
     * Frees images of the screen just left: screen 4 drops the prompt picture, and screen 5 closes
     * the "load" bank, which must have been made by beginLoad.
     */
    public final void release() {
        switch (GameScreen.previousScreen) {
            case 4:
                picture = null;
                break;
            case 5:
                loader.close();
                loader = null;
                System.gc();
                return;
            default:
                break;
        }
    }

    /**
     * Draws the paused-game overlay (black background + continue prompt).
     */
    public static void drawPaused() {
        // Covers the full 208x208 area that the other screens centre on at 104.
        Renderer.graphics.setColor(0x000000);
        Renderer.graphics.fillRect(0, 0, 208, 208);
        Renderer.graphics.setColor(0xFFFFFF);
        Renderer.graphics.drawString("Đang tạm dừng trò chơi ...", 104, 95, Graphics.TOP | Graphics.HCENTER);
        GameScreen.drawLeftSoftkey("Tiếp tục ", 0x0FFFFF);
    }

    /**
     * Loads the images of the "g" bank into memory.
     * Does nothing if already loaded.
     */
    public static void loadImages() {
        // Returns early when backdrop is set, so this also does nothing while a logo screen still
        // holds its own image in backdrop; the logo code clears it before leaving.
        if (backdrop != null) {
            return;
        }
        try {
            if (backdrop != null) {
                return;
            }
            // Images are fetched by index before load() is called; image 1 is requested but not
            // kept, and any failure is swallowed, which can leave some fields null.
            ImageBank bank = new ImageBank("g", 0x0F, 0x0F);
            backdrop = bank.getImage(0);
            bannerA = bank.getImage(5);
            bannerB = bank.getImage(6);
            bannerC = bank.getImage(7);
            bannerD = bank.getImage(8);
            bannerE = bank.getImage(9);
            bannerF = bank.getImage(10);
            bannerG = bank.getImage(11);
            bannerH = bank.getImage(12);
            bank.getImage(1);
            bank.load();
        } catch (Exception e) {
        }
    }

    /**
     * Static synchronized, like cancelLoad and loadByThread, so all three lock the class and never
     * overlap; the index is set before the thread starts so the task sees it.
     */
    private static synchronized void loadInBackground(int index) {
        loadIndex = index;
        loadIdle = false;
        loadTask = new LoadTask();
        new Thread(loadTask).start();
    }

    /**
     * Marks loading idle, which lets tickLoad advance past an odd progress value; loadIndex -1 and
     * a null task mark that no load is pending.
     */
    public static synchronized void cancelLoad() {
        loadIdle = true;
        loadIndex = -1;
        loadTask = null;
    }

    public static boolean isLoadIdle() {
        return loadIdle;
    }

    /**
     * Runs the load for loadIndex. From logoStep -1 onward it loads level resources with errors
     * logged. Once tickLoad has set -100 it initialises screen objects instead, and exceptions
     * there are not caught here.
     */
    public static final synchronized void loadByThread() {
        if (logoStep >= -1) {
            try {
                game.loadLevelResources(loadIndex);
            } catch (Exception e) {
                System.out.println("loading err in loadByThread!!!" + e.getMessage());
            }
        } else {
            GameScreen.initScreenObjects(loadIndex);
        }
    }

    private static void tickLoad() {
        // Loads start only on even pressHintTimer values. Progress -1 skips a load because -1 % 2
        // is -1 in Java, while 4 starts loadInBackground(4). At 9 the step returns early until
        // cancelLoad makes loading idle again.
        if (GameScreen.pressHintTimer % 2 == 0) {
            try {
                if (progress % 2 == 0) {
                    loadInBackground(progress);
                } else if (!loadIdle) {
                    return;
                }
            } catch (Exception e) {
                Log.error("loading err:", e.getMessage());
            }
        }
        // Progress reaches 124 after 119. The bar is clamped to 100, so it stays full for the last
        // steps. logoStep -100 makes loadByThread switch to initScreenObjects.
        if (progress >= 120) {
            GameScreen.requestScreen(4);
            logoStep = -100;
        }
        if (GameScreen.pressHintTimer % 2 == 0) {
            // On even ticks progress goes -1, 4, 9 and so on up to 124, so each load index is an
            // even multiple-of-5-minus-one value such as 4, 14 or 24.
            progress += 5;
        }
    }

    /**
     * Plays the startup logo animation chosen by PlatformState.state, one frame per call. Each
     * style ends by freeing its images, requesting screen 5 and setting logoStep to -1. Any
     * exception is printed with the current logoStep and does not stop later frames.
     */
    public static void drawLogo() {
        try {
            // State 1: banner slides in from the right
            if (PlatformState.state == 1) {
                // The logo bank is opened lazily on the first frame; its first image goes into
                // backdrop and its second into bannerA, replacing any "g" bank images there.
                if (backdrop == null) {
                    ImageBank bank = new ImageBank("logo", 0x00, 0x00);
                    backdrop = bank.nextImage();
                    bannerA = bank.nextImage();
                    bank.load();
                }
                Renderer.fillScreen(0xFFFFFF);
                SpriteRenderer.drawRegion(backdrop, 46, 22, 0, 0, 116, 77, 20);
                SpriteRenderer.drawRegion(backdrop, 21, 121, 116, 0, 61, 77, 20);
                // Step 0 goes to 10, and 10 loads pressHintTimer with LogoConfig.logoSteps before
                // the step-1 slide. The slide runs until the timer drops below 0, then step 20
                // draws the final frame and step 2 holds.
                switch (logoStep) {
                    case 0:
                        logoStep = 10;
                        break;
                    case 1:
                        // Slides 16 pixels per frame: with a timer of 6 the banner starts at x 187
                        // and reaches 91 when the timer hits 0.
                        Renderer.graphics.drawImage(bannerA, 91 + (GameScreen.pressHintTimer << 4), LogoConfig.logoY, 0x14);
                        if (--GameScreen.pressHintTimer < 0) {
                            logoStep = 20;
                        }
                        break;
                    case 2:
                        Renderer.graphics.drawImage(bannerA, 91, LogoConfig.logoY, 0x14);
                        // The hold ends when the pre-incremented frameSubTick equals exactly 10,
                        // so it relies on that counter starting below 10.
                        if (++GameScreen.frameSubTick == 10) {
                            backdrop = null;
                            bannerA = null;
                            System.gc();
                            GameScreen.requestScreen(5);
                            logoStep = -1;
                        }
                        break;
                    case 10:
                        GameScreen.pressHintTimer = LogoConfig.logoSteps;
                        logoStep = 1;
                        break;
                    case 20:
                        Renderer.graphics.drawImage(bannerA, 91, LogoConfig.logoY, 0x14);
                        logoStep = 2;
                        break;
                }
            }

            // State 2: banner blinks in
            if (PlatformState.state == 2) {
                if (backdrop == null) {
                    ImageBank bank = new ImageBank("logo", 0x00, 0x00);
                    backdrop = bank.nextImage();
                    bannerA = bank.nextImage();
                    bank.load();
                }
                Renderer.fillScreen(0xFFFFFF);
                SpriteRenderer.drawRegion(backdrop, 46, 22, 0, 0, 116, 77, 20);
                SpriteRenderer.drawRegion(backdrop, 21, 121, 116, 0, 61, 77, 20);
                switch (logoStep) {
                    case 0:
                        logoStep = 10;
                        break;
                    case 1:
                        // The banner is drawn only on even timer values, so it blinks while the
                        // timer counts down.
                        if ((GameScreen.pressHintTimer & 1) == 0) {
                            Renderer.graphics.drawImage(bannerA, 91, LogoConfig.logoY, 0x14);
                        }
                        if (--GameScreen.pressHintTimer < 0) {
                            logoStep = 20;
                        }
                        break;
                    case 2:
                        Renderer.graphics.drawImage(bannerA, 91, LogoConfig.logoY, 0x14);
                        if (++GameScreen.frameSubTick == 10) {
                            backdrop = null;
                            bannerA = null;
                            System.gc();
                            GameScreen.requestScreen(5);
                            logoStep = -1;
                        }
                        break;
                    case 10:
                        GameScreen.pressHintTimer = LogoConfig.logoSteps;
                        logoStep = 1;
                        break;
                    case 20:
                        Renderer.graphics.drawImage(bannerA, 91, LogoConfig.logoY, 0x14);
                        logoStep = 2;
                        break;
                }
            }

            // State 3: centered image, then the second slides in from the right
            if (PlatformState.state == 3) {
                if (backdrop == null) {
                    ImageBank bank = new ImageBank("logo", 0x00, 0x00);
                    backdrop = bank.nextImage();
                    bannerA = bank.nextImage();
                    bank.load();
                }
                Renderer.fillScreen(0xFFFFFF);
                // logoStep counts frames here. Frames 0-9 show backdrop centred, the next
                // logoSteps frames slide bannerA in, five more hold it, and then the frameSubTick
                // wait runs.
                if (logoStep < 10) {
                    Renderer.graphics.drawImage(backdrop, 104, 104, 3);
                } else if (logoStep < 10 + LogoConfig.logoSteps) {
                    // The timer is reset to logoSteps at step 4 and decreases only during the
                    // slide, so x goes from 208 down to 104 + 104 / logoSteps.
                    Renderer.graphics.drawImage(bannerA, 104 + GameScreen.pressHintTimer * 104 / LogoConfig.logoSteps, 104, 3);
                    GameScreen.pressHintTimer--;
                } else if (logoStep < 10 + LogoConfig.logoSteps + 5) {
                    Renderer.graphics.drawImage(bannerA, 104, 104, 3);
                } else {
                    Renderer.graphics.drawImage(bannerA, 104, 104, 3);
                    if (++GameScreen.frameSubTick == 10) {
                        backdrop = null;
                        bannerA = null;
                        System.gc();
                        GameScreen.requestScreen(5);
                        // The increment below still runs after this, so logoStep ends at 0 rather
                        // than -1; loadByThread treats both the same since it only checks >= -1.
                        logoStep = -1;
                    }
                }
                if (++logoStep == 4) {
                    GameScreen.pressHintTimer = LogoConfig.logoSteps;
                }
            }

            // State 4: centered image, then the second blinks in
            if (PlatformState.state == 4) {
                if (backdrop == null) {
                    ImageBank bank = new ImageBank("logo", 0x00, 0x00);
                    backdrop = bank.nextImage();
                    bannerA = bank.nextImage();
                    bank.load();
                }
                Renderer.fillScreen(0xFFFFFF);
                if (logoStep < 10) {
                    Renderer.graphics.drawImage(backdrop, 104, 104, 3);
                } else if (logoStep < 10 + LogoConfig.logoSteps) {
                    if (GameScreen.pressHintTimer % 2 == 0) {
                        Renderer.graphics.drawImage(bannerA, 104, 104, 3);
                    }
                    GameScreen.pressHintTimer--;
                } else if (logoStep < 10 + LogoConfig.logoSteps + 5) {
                    Renderer.graphics.drawImage(bannerA, 104, 104, 3);
                } else {
                    Renderer.graphics.drawImage(bannerA, 104, 104, 3);
                    if (++GameScreen.frameSubTick == 10) {
                        backdrop = null;
                        bannerA = null;
                        System.gc();
                        GameScreen.requestScreen(5);
                        logoStep = -1;
                    }
                }
                if (++logoStep == 4) {
                    GameScreen.pressHintTimer = LogoConfig.logoSteps;
                }
            }

            // State 5: single image slides in from the right
            if (PlatformState.state == 5) {
                // Only bannerA is kept: backdrop is cleared right after loading, which is why this
                // state tests bannerA for the lazy load.
                if (bannerA == null) {
                    ImageBank bank = new ImageBank("logo", 0x00, 0x00);
                    backdrop = bank.nextImage();
                    bannerA = bank.nextImage();
                    backdrop = null;
                    bank.load();
                }
                Renderer.fillScreen(0xFFFFFF);
                switch (logoStep) {
                    case 0:
                        logoStep = 10;
                        break;
                    case 1:
                        // The image slides in from the right edge: x is 208 when the timer equals
                        // logoSteps and 104 when it reaches 0.
                        Renderer.graphics.drawImage(bannerA, 104 + GameScreen.pressHintTimer * 104 / LogoConfig.logoSteps, 104, 3);
                        if (--GameScreen.pressHintTimer < 0) {
                            logoStep = 20;
                        }
                        break;
                    case 2:
                        Renderer.graphics.drawImage(bannerA, 104, 104, 3);
                        if (++GameScreen.frameSubTick == 10) {
                            backdrop = null;
                            bannerA = null;
                            System.gc();
                            GameScreen.requestScreen(5);
                            logoStep = -1;
                        }
                        break;
                    case 10:
                        GameScreen.pressHintTimer = LogoConfig.logoSteps;
                        logoStep = 1;
                        break;
                    case 20:
                        Renderer.graphics.drawImage(bannerA, 104, 104, 3);
                        logoStep = 2;
                        break;
                }
            }

            // State 0: no logo, go straight to the loading screen
            if (PlatformState.state != 0) {
                return;
            }
            GameScreen.requestScreen(5);
            logoStep = -1;
        } catch (Exception e) {
            System.out.println("Loading Err @ " + logoStep);
            e.printStackTrace();
        }
    }
}
