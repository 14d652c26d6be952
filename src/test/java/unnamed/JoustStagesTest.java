/*
 * Plays both joust stages through the canvas's key events, one game.step per frame, and reads
 * their state by reflection from GameScreen's static joustGame field. The tests run in name order
 * and share state: the class setup reaches the menu once with sound and a paid billing answer,
 * test a buys and wins 24, and the later tests request their stage directly. Small bots do the
 * playing: catchStep handles the falling spears, fightStep handles the boss, and readOn pages
 * through cutscene text. held remembers the one movement key fightStep keeps pressed between
 * frames.
 */
package unnamed;

import app.hud.GameScreen;
import app.hud.HudScreen;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Stage 24 (four lanes of falling spears) and stage 240 (the boss), both run by JoustGame. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JoustStagesTest extends Play {

    @BeforeClass
    public static void toMenuWithSoundAndPaid() {
        startToMenu(true);
        // Billing answers paid from here on, so the purchase prompts in this class succeed.
        billing.TestBilling.answer(true);
    }

    @Test
    public void a_stageTwentyFourFromStageSelectPlaysItsCutsceneAndACatchingRunWins() throws Exception {
        // With stage 4 reached, choosing the reached stage is expected to show the purchase screen
        // 5000 first; -6 then confirms it and stage 24 loads.
        GameScreen.currentStage = 4;
        chooseReachedStage();
        assertEquals("the second purchase guards 24", 5000, GameScreen.currentScreen);
        press(-6);
        waitFor(24, 5);
        load();
        boolean villainNamed = false;
        boolean attackLine = false;
        for (int i = 0; i < 1500 && bool("cutscene"); i++) {
            // The villain's line is checked by its speaker face, and the attack line is checked by
            // its text alone.
            if ("Đáng ghét, bọn mi lại còn đến đây!".equals(HudScreen.messageText)) {
                villainNamed = HudScreen.speakerId == HudScreen.ringleaderFace;
            }
            attackLine |= "Ha ha, lần này thì đúng rồi, tấn công!".equals(HudScreen.messageText);
            readOn();
        }
        assertTrue("the villain's first line shows his name", villainNamed);
        assertTrue("the villain's last line shows after the gadget banner", attackLine);
        // catchStep(true) catches every spear in the 66..79 window, so the run ends with full
        // health and both lives.
        for (int i = 0; i < 4000 && !bool("finished"); i++) {
            catchStep(true);
        }
        assertTrue(bool("finished"));
        assertEquals(10, health());
        assertEquals(2, integer("lives"));
        // The win stores stage 5 both in currentStage and in record (114, 0).
        assertEquals(5, GameScreen.currentStage);
        assertEquals(5, Renderer.readRecord(114, 0));
        waitFor(2, 40);
    }

    @Test
    public void b_aSpearIsCaughtOnlyInItsWindowAndAMissCostsHealth() throws Exception {
        // Three spears in turn: one caught in its window, one caught too early, and one that falls
        // in a lane the player is not in.
        enter(24);
        skipIntro();
        // caught in the window: no loss, the spear is taken away
        int lane = nextSpear();
        // Stays in the spear's lane until it reaches y 66, where the catch window begins.
        for (int n = 0; n < 1000 && laneY(lane) < 66; n++) {
            moveTo(lane, false);
        }
        key(-5);
        boolean caught = false;
        // caught is set only for the frames before the spear is removed, so it is sampled on every
        // frame until active clears.
        for (int i = 0; i < 20 && booleans("active")[lane]; i++) {
            caught |= booleans("caught")[lane];
            game.step();
        }
        assertTrue(caught);
        assertFalse(booleans("active")[lane]);
        assertEquals(10, health());
        // a catch begun too early is over before the spear arrives, which then strikes the player
        lane = nextSpear();
        // Stops as soon as the player reaches the lane; the scene's lane is 1-based, hence lane +
        // 1.
        for (int n = 0; n < 1000 && integer("lane") != lane + 1; n++) {
            moveTo(lane, false);
        }
        assertTrue(laneY(lane) < 60);
        key(-5);
        game.step();
        // The early press puts the player into state 27 at once.
        assertEquals(27, playerInt("state"));
        for (int n = 0; n < 1000 && booleans("active")[lane]; n++) {
            game.step();
        }
        assertFalse(booleans("caught")[lane]);
        // The strike costs 2 of the 10 health.
        assertEquals(8, health());
        // Index 4 of missed is the player's blink; indexes 0..3 are the lanes, checked below.
        assertTrue("the player blinks", booleans("missed")[4]);
        // a spear in a lane the player is not in falls past it
        lane = nextSpear();
        int other = lane == 0 ? 1 : 0;
        for (int n = 0; n < 1000 && booleans("active")[lane]; n++) {
            moveTo(other, false);
        }
        // A spear falling past costs the same 2, so health goes from 8 to 6.
        assertEquals(6, health());
        assertTrue("the lane blinks", booleans("missed")[lane]);
    }

    @Test
    public void c_anEmptyHealthBarCostsALifeAndTheLastOneEndsTheGame() throws Exception {
        enter(24);
        skipIntro();
        int stage = GameScreen.currentStage;
        // catchStep(false) always walks to a lane other than the spear's, so every spear falls
        // past at 2 health each until health reaches 0.
        for (int n = 0; n < 1000 && integer("lives") == 2; n++) {
            catchStep(false);
        }
        assertTrue(bool("showingResult"));
        assertTrue(health() <= 0);
        // The result shows while health is still empty; after 15 frames the retry has refilled it.
        frames(15);
        assertEquals("the retry refills health", 10, health());
        for (int n = 0; n < 1000 && bool("showingResult"); n++) {
            game.step();
        }
        // lives counts past 0 down to -1 on the final loss, which ends the game; the stored stage
        // stays as it was.
        for (int i = 0; i < 3000 && !bool("lost"); i++) {
            catchStep(false);
        }
        assertTrue(bool("lost"));
        assertEquals(-1, integer("lives"));
        waitFor(2, 40);
        assertEquals(stage, GameScreen.currentStage);
    }

    @Test
    public void d_stageTwoFortyOpensWithTheSamePurchaseAndAScriptedFightWins() throws Exception {
        // Stage 240 is requested directly, with no purchase screen on the way.
        GameScreen.requestScreen(240);
        frames(1);
        assertEquals(240, GameScreen.currentScreen);
        load();
        boolean shrinkRay = false;
        for (int i = 0; i < 1500 && bool("cutscene"); i++) {
            // The gadget banner counts only while it is open and gadgetId is 12.
            shrinkRay |= HudScreen.bannerOpen && integer("gadgetId") == 12;
            readOn();
        }
        assertTrue("the gadget banner shows", shrinkRay);
        // lances[1] is the boss. The reference is kept because the slot becomes null once the boss
        // is beaten.
        Object boss = lances()[1];
        // fightStep runs until the cutscene flag comes back on, which the next assertion expects
        // to be the outro, scene 2.
        for (int i = 0; i < 3000 && !bool("cutscene"); i++) {
            fightStep();
        }
        assertEquals("the outro runs", 2, integer("scene"));
        assertNull(lances()[1]);
        assertEquals(0, field(boss, "hitsLeft"));
        // Beating the boss stores 221.
        assertEquals(221, GameScreen.currentStage);
        assertEquals(221, Renderer.readRecord(114, 0));
        boolean dark = false;
        int lines = 0;
        String last = null;
        for (int i = 0; i < 600 && GameScreen.currentScreen == 240; i++) {
            // At tick 140 the pixel at (104, 60) must be black, which shows the iris has closed.
            if (integer("tick") == 140) {
                dark = pixel(104, 60) == 0;
            }
            // Each change to a new non-null message counts as one line of the outro.
            if (HudScreen.messageText != null && !HudScreen.messageText.equals(last)) {
                lines++;
            }
            last = HudScreen.messageText;
            readOn();
        }
        assertTrue("the iris closes", dark);
        assertEquals(3, lines);
        assertEquals(2, GameScreen.currentScreen);
    }

    @Test
    public void e_theBossTakesDartsOnlyWhenOpenAndItsSlamsHitTheirSide() throws Exception {
        GameScreen.requestScreen(240);
        frames(1);
        load();
        skipIntro();
        Object boss = lances()[1];
        // In boss state 20 the player does not move from the start x 113, which lies inside the
        // right-hand slam's reach.
        for (int n = 0; n < 1000 && field(boss, "state") != 20; n++) {
            game.step();
        }
        // a dart while the boss attacks does not count; the right-hand slam hits x 104 and up
        key(-5);
        frames(8);
        assertEquals(6, field(boss, "hitsLeft"));
        assertTrue(playerInt("worldX") >= 104);
        // The slam lands once stateTime passes 21; the next step costs 2 health and sets
        // hitThisFrame, which has cleared 25 frames later.
        for (int n = 0; n < 1000 && field(boss, "stateTime") <= 21; n++) {
            game.step();
        }
        game.step();
        assertEquals(8, health());
        assertTrue(playerBool("hitThisFrame"));
        frames(25);
        assertFalse("the player's guard lapses", playerBool("hitThisFrame"));
        // open: one dart, one hit
        for (int n = 0; n < 1000 && field(boss, "state") != 23; n++) {
            game.step();
        }
        key(-5);
        frames(10);
        assertEquals(5, field(boss, "hitsLeft"));
        // the left-hand slam misses a player right of 104
        for (int n = 0; n < 1000 && field(boss, "state") != 21; n++) {
            game.step();
        }
        // meanwhile a shot that reaches the player costs 1
        int before = health();
        // Each shot is captured before the step. If it is gone after the step while its y is at
        // most 208, it counts as a hit, and the health lost must equal those hits.
        int shotHits = 0;
        for (int n = 0; n < 1000 && field(boss, "state") == 21; n++) {
            Object shot = object(lances()[0], "shot");
            game.step();
            if (shot != null && object(lances()[0], "shot") == null && field(shot, "y") <= 208) {
                shotHits++;
            }
        }
        assertEquals(before - shotHits, health());
        // standing still, the slams empty the health: a life goes and the round starts again
        for (int n = 0; n < 1000 && integer("lives") == 3; n++) {
            game.step();
        }
        frames(13);
        assertEquals(10, health());
        assertEquals(113, playerInt("worldX"));
        assertEquals(1, field(lances()[1], "state"));
        assertEquals(5, field(lances()[1], "hitsLeft"));
    }

    @Test
    public void f_theBossBeatenInTheFrameTheLastLifeGoesStillEndsTheStory() throws Exception {
        GameScreen.requestScreen(240);
        frames(1);
        load();
        skipIntro();
        Object boss = lances()[1];
        Object player = object(scene(), "player");
        // Plays until the boss is open, the player is within 8 px of x 113 and no dart is in
        // flight, so the forced dart below lands.
        for (int n = 0; n < 1000 && (field(boss, "state") != 23 || Math.abs(playerInt("worldX") - 113) > 8
                || object(player, "bullet") != null); n++) {
            fightStep();
        }
        // Releases the held movement key so the player stands still for the scripted frame.
        release();
        set(scene(), "lives", 0);
        set(player, "health", 1);
        set(boss, "hitsLeft", 1);
        // With no lives left, 1 health and 1 hit to go, the dart and a shot both land in the same
        // step.
        key(-5);
        game.step();
        // a shot standing on the player lands in the frame the dart strikes
        java.lang.reflect.Constructor make = Class.forName("app.hud.Projectile").getDeclaredConstructor(
                int.class, int.class, int.class, int.class, int.class, boolean.class);
        make.setAccessible(true);
        set(lances()[0], "shot", make.newInstance(0, playerInt("worldX"), playerInt("worldY") - 16, 90, 0, false));
        // The shot is built at the player's x, 16 above its feet, so it reaches the player in this
        // step.
        game.step();
        // Both land in one frame: health hits 0, but the win takes the outro, scene 2, so the game
        // is neither lost nor showing a result.
        assertEquals(0, health());
        assertEquals(2, integer("scene"));
        assertFalse(bool("lost"));
        assertFalse(bool("showingResult"));
        frames(40);
        assertEquals("the ending goes on", 240, GameScreen.currentScreen);
    }

    // ---- playing

    private static int held;

    /** Enters a stage that the purchase has opened and waits for the loading bar. */
    private static void enter(int screen) throws Exception {
        GameScreen.requestScreen(screen);
        frames(1);
        assertEquals(screen, GameScreen.currentScreen);
        load();
    }

    private static void load() {
        // Steps until loadingProgress reaches 60, the value the assertion treats as loaded, and
        // gives up after 200 frames.
        for (int i = 0; i < 200 && GameScreen.loadingProgress < 60; i++) {
            game.step();
        }
        assertEquals(60, GameScreen.loadingProgress);
    }

    /** One frame in which the player reads on (key 5) whenever a line of text shows. */
    private static void readOn() throws Exception {
        // Taps only while the message box is shown and only on every fourth tick, which spaces out
        // the taps that move the text on.
        if (!HudScreen.messageHidden && integer("tick") % 4 == 0) {
            key(-5);
        }
        game.step();
    }

    private static void skipIntro() throws Exception {
        for (int i = 0; i < 1500 && bool("cutscene"); i++) {
            readOn();
        }
        assertFalse(bool("cutscene"));
    }

    /** Stage 24: one frame of walking to the falling spear's lane and, if catching, catching it. */
    private static void catchStep(boolean catching) throws Exception {
        // Each frame only the first active, uncaught lane is handled; with no spear falling it
        // just steps.
        boolean[] active = booleans("active");
        for (int l = 0; l < 4; l++) {
            if (active[l] && !booleans("caught")[l]) {
                if (catching) {
                    // The catch key goes only while the spear is in y 66..79, the window that test
                    // b checks.
                    moveTo(l, laneY(l) >= 66 && laneY(l) < 80);
                    return;
                }
                moveTo(l == 0 ? 1 : 0, false);
                return;
            }
        }
        game.step();
    }

    private static void moveTo(int lane, boolean catchNow) throws Exception {
        // The scene's lane is 1-based. -3 moves toward lower lanes and -4 toward higher ones; a
        // catch is tried only once in the lane.
        int at = integer("lane") - 1;
        if (lane != at) {
            key(lane < at ? -3 : -4);
        } else if (catchNow) {
            key(-5);
        }
        game.step();
    }

    private static int nextSpear() throws Exception {
        // Waits up to 400 frames for a spear, and the lowest active lane wins.
        for (int i = 0; i < 400; i++) {
            boolean[] active = booleans("active");
            for (int l = 0; l < 4; l++) {
                if (active[l]) {
                    return l;
                }
            }
            game.step();
        }
        throw new AssertionError("no spear thrown");
    }

    /** Stage 240: one frame of keeping clear of the boss's slam and throwing darts while it is open. */
    private static void fightStep() throws Exception {
        Object boss = lances()[1];
        // Picks a target by boss state: x 60 in state 20, 150 in 21 or 1, 180 in 22, otherwise the
        // start x 113. For example, in state 21 with the player at 113, want is -4 until x reaches
        // 142, within 8 of 150.
        int target = 113;
        if (boss != null) {
            int state = field(boss, "state");
            target = state == 20 ? 60 : state == 21 || state == 1 ? 150 : state == 22 ? 180 : 113;
        }
        int x = playerInt("worldX");
        int want = Math.abs(target - x) <= 8 ? 0 : target < x ? -3 : -4;
        // Movement keys stay held across frames, so a change must release the old key first; held
        // records the new one.
        if (want != held) {
            release();
            if (want != 0) {
                game.keyPressed(want);
            }
            held = want;
        }
        // Darts are thrown only while standing still with the boss open (23) and no bullet of the
        // player's in flight.
        if (want == 0 && boss != null && field(boss, "state") == 23 && object(object(scene(), "player"), "bullet") == null) {
            key(-5);
        }
        game.step();
    }

    private static void release() {
        // Zero means no key is held.
        if (held != 0) {
            game.keyReleased(held);
        }
        held = 0;
    }

    private static void key(int k) {
        // Pressing and releasing in the same frame makes one tap.
        game.keyPressed(k);
        game.keyReleased(k);
    }

    // ---- reading the stage

    private static Object scene() throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("joustGame");
        f.setAccessible(true);
        // joustGame is static, hence get(null).
        return f.get(null);
    }

    private static java.lang.reflect.Field find(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object object(Object o, String name) throws Exception {
        return find(o, name).get(o);
    }

    private static int field(Object o, String name) throws Exception {
        return find(o, name).getInt(o);
    }

    private static void set(Object o, String name, int v) throws Exception {
        find(o, name).setInt(o, v);
    }

    private static void set(Object o, String name, Object v) throws Exception {
        find(o, name).set(o, v);
    }

    private static int integer(String name) throws Exception {
        return field(scene(), name);
    }

    private static boolean bool(String name) throws Exception {
        // Reads a boolean field of the current scene.
        return find(scene(), name).getBoolean(scene());
    }

    private static boolean[] booleans(String name) throws Exception {
        return (boolean[]) object(scene(), name);
    }

    private static int laneY(int lane) throws Exception {
        // laneY holds each lane's spear y, indexed from 0.
        return ((int[]) object(scene(), "laneY"))[lane];
    }

    private static Object[] lances() throws Exception {
        return (Object[]) object(scene(), "lances");
    }

    private static int playerInt(String name) throws Exception {
        return field(object(scene(), "player"), name);
    }

    private static boolean playerBool(String name) throws Exception {
        Object p = object(scene(), "player");
        return find(p, name).getBoolean(p);
    }

    private static int health() throws Exception {
        return playerInt("health");
    }

    private static int pixel(int x, int y) throws Exception {
        // Reads the renderer's private frame image.
        java.lang.reflect.Field f = Renderer.class.getDeclaredField("frame");
        f.setAccessible(true);
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) f.get(game)).getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB; the mask drops alpha, so black compares as 0.
        return rgb[0] & 0xFFFFFF;
    }
}
