package unnamed;

import app.hud.GameScreen;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The LevelScene stages 20, 21, 280, 300 and 302, played through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelStagesTest extends Play {

    private static Object scene() throws Exception {
        Field f = GameScreen.class.getDeclaredField("actionScene");
        f.setAccessible(true);
        return f.get(null);
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object get(String name) throws Exception {
        return get(scene(), name);
    }

    private static int num(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    private static int num(String name) throws Exception {
        return num(scene(), name);
    }

    private static boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    private static Object hero() throws Exception {
        return get("hero");
    }

    private static void tap(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    private static void hold(int key, boolean down) {
        if (down && !GameScreen.isKeyHeld(key)) {
            game.keyPressed(key);
        } else if (!down && GameScreen.isKeyHeld(key)) {
            game.keyReleased(key);
        }
    }

    private static void waitLoaded() {
        for (int i = 0; i < 400 && GameScreen.loadingProgress < 60; i++) {
            game.step();
        }
        assertEquals(60, GameScreen.loadingProgress);
    }

    /** Closes the intro's dialogue lines with 5 until the controls are handed over. */
    private static void playIntro(int maxFrames) {
        for (int i = 0; i < maxFrames && !GameScreen.skipAllowed; i++) {
            if (i % 4 == 0) {
                tap(53);
            }
            game.step();
        }
        assertTrue("intro ended", GameScreen.skipAllowed);
    }

    private static void toMenu() {
        if (Renderer.instance == null || GameScreen.currentScreen < 2) {
            startToMenu(false);
        } else if (GameScreen.currentScreen != 2) {
            GameScreen.requestScreen(2);
            waitFor(2, 20);
        }
        frames(3);
    }

    /** Requests a stage; the billing stand-in answers paid so the unlock screen lets it through. */
    private static void enterPaid(int screen) {
        toMenu();
        billing.SmsBilling.service = new billing.SmsBilling() {
            public boolean charge(String a, String b) {
                return true;
            }
        };
        GameScreen.requestScreen(screen);
        for (int i = 0; i < 20 && GameScreen.currentScreen != 5000 && GameScreen.currentScreen != screen; i++) {
            game.step();
        }
        if (GameScreen.currentScreen == 5000) {
            frames(3);
            press(-6);
        }
        waitFor(screen, 50);
        waitLoaded();
    }

    /** Stage 20: holds right, jumps the step at x 240 and shoots the enemies ahead; returns the frames used. */
    private static int runTwenty(boolean shoot, int maxFrames) throws Exception {
        int i = 0;
        for (; i < maxFrames && GameScreen.currentScreen == 20 && !flag("levelDone") && !flag("gameOver"); i++) {
            Object h = hero();
            int hx = num(h, "worldX");
            int key = 0;
            Object[] es = (Object[]) get("enemies");
            for (int e = 0; shoot && e < es.length; e++) {
                if (es[e] != null && num(es[e], "state") != 14 && num(es[e], "x") > hx && num(es[e], "x") - hx < 90
                        && Math.abs(num(es[e], "y") - num(h, "worldY")) < 20) {
                    key = 53;
                }
            }
            if (hx >= 200 && hx < 232) {
                key = 51;
            }
            hold(-4, true);
            if (key != 0) {
                tap(key);
            }
            game.step();
        }
        hold(-4, false);
        return i;
    }

    @Test
    public void a_stageTwentyIsWonFromStageSelectAndLeadsToStageTwentyOne() throws Exception {
        startToMenu(false);
        choose(1);
        waitFor(31, 20);
        frames(15);
        press(-7);
        waitFor(32, 200);
        frames(2);
        press(-5);
        waitFor(20, 20);
        waitLoaded();
        assertFalse(GameScreen.skipAllowed);
        playIntro(600);
        // the left soft key pauses, 5 resumes
        frames(2);
        press(-6);
        assertTrue(GameScreen.skipRequested);
        frames(3);
        press(-5);
        assertFalse(GameScreen.skipRequested);

        // tile collision: walking right stops against the step at x 240 (feet probe at x + 8)
        Object h = hero();
        hold(-4, true);
        frames(60);
        hold(-4, false);
        assertEquals(231, num(h, "worldX"));
        assertEquals(255, num(h, "worldY"));
        // 3 jumps it
        tap(51);
        frames(20);
        assertTrue(num(h, "worldX") > 256);

        runTwenty(true, 1500);
        assertTrue("won", flag("levelDone"));
        assertEquals(1, GameScreen.currentStage);
        assertEquals(1, Renderer.readRecord(114, 0));
        // the clear banner leads on to 21, which waits behind the purchase
        waitFor(5000, 60);
        billing.SmsBilling.service = new billing.SmsBilling() {
            public boolean charge(String a, String b) {
                return true;
            }
        };
        frames(3);
        press(-6);
        waitFor(21, 50);
        waitLoaded();
        frames(5);
        assertEquals(1, num("levelId"));
    }

    @Test
    public void b_stageTwentyOneIsWon() throws Exception {
        enterPaid(21);
        int prevHx = 0;
        for (int i = 0; i < 5000 && GameScreen.currentScreen == 21 && !flag("levelDone"); i++) {
            Object h = hero();
            int lv = num("levelId");
            int hx = num(h, "worldX");
            int hy = num(h, "worldY");
            int hs = num(h, "state");
            Object[] es = (Object[]) get("enemies");
            int key = 0;
            boolean right = false;
            boolean standing = hs == 1 || hs == 2;
            if (flag("intro")) {
                if (i % 4 == 0) {
                    key = 53;
                }
            } else if (lv == 5) {
                // climb the ledges to feet height 103, then shoot at the opponent's perch
                if (standing && hy > 110) {
                    key = -1;
                } else if (standing && i % 3 == 0) {
                    key = 53;
                }
            } else if (lv <= 4 && es[0] != null && num(es[0], "state") != 7 && (hx == 380 || hx == 787)) {
                // the rope catches when thrown with the swinging aim at 30 degrees
                if (hs == 21 && num(es[0], "state") == 2 && num("aimAngle") == 30) {
                    key = 53;
                }
            } else {
                right = true;
                if (hs == 2 && hx == prevHx) {
                    key = -1;
                }
                for (int e = 1; e < es.length; e++) {
                    if (es[e] != null && num(es[e], "state") != 14 && num(es[e], "x") > hx && num(es[e], "x") - hx < 90
                            && Math.abs(num(es[e], "y") - hy) < 30) {
                        key = 53;
                    }
                }
            }
            prevHx = hx;
            hold(-4, right);
            if (key != 0) {
                tap(key);
            }
            game.step();
        }
        hold(-4, false);
        assertTrue("won", flag("levelDone"));
        assertEquals(2, GameScreen.currentStage);
        assertEquals(2, Renderer.readRecord(114, 0));
        waitFor(22, 60);
    }

    @Test
    public void c_stageTwentyContactCostsEnergyLivesRetryThenGameOver() throws Exception {
        toMenu();
        GameScreen.requestScreen(20);
        waitFor(20, 20);
        waitLoaded();
        playIntro(600);
        Object h = hero();
        assertEquals(2, num("lives"));
        // walk into the patrols without shooting: each touch costs 2 of the 10 energy
        int minHealth = 10;
        boolean retried = false;
        for (int i = 0; i < 3000 && GameScreen.currentScreen == 20 && !flag("gameOver"); i++) {
            int lives = num("lives");
            runTwenty(false, 1);
            if (hero() == h && num(h, "health") < minHealth && num(h, "health") > 0) {
                assertEquals(minHealth - 2, num(h, "health"));
                minHealth = num(h, "health");
            }
            if (num("lives") < lives && num("lives") >= 0) {
                // the retry: the hero is rebuilt at the start with full energy
                for (int t = 0; t < 40 && flag("transition"); t++) {
                    game.step();
                }
                assertFalse(flag("transition"));
                assertEquals(24, num(h, "worldX"));
                assertEquals(10, num(h, "health"));
                assertEquals(lives - 1, num("lives"));
                retried = true;
                minHealth = 10;
            }
        }
        assertTrue(retried);
        assertTrue("game over", flag("gameOver"));
        waitFor(2, 60);
    }

    /** 280, 300, 302 through requestScreen: load, intro, the keys move the hero. */
    private static void sideStage(int screen) throws Exception {
        enterPaid(screen);
        for (int i = 0; i < 600 && (flag("intro") || num(hero(), "worldX") == 0); i++) {
            if (i % 4 == 0) {
                tap(53);
            }
            game.step();
        }
        assertFalse("intro ended", flag("intro"));
        frames(5);
        if (screen == 280) {
            tap(53);   // the hint
            frames(2);
        }
        Object h = hero();
        int x = num(h, "worldX");
        if (screen == 280) {
            tap(54);   // jumps forward off the board
        } else {
            hold(-4, true);
        }
        frames(8);
        hold(-4, false);
        assertTrue("moved", num(h, "worldX") > x);
    }

    @Test
    public void d_stageThreeHundredLoadsAndPlays() throws Exception {
        sideStage(300);
    }

    @Test
    public void e_stageThreeHundredTwoLoadsAndPlays() throws Exception {
        sideStage(302);
    }

    @Test
    public void f_stageTwoEightyLoadsAndPlays() throws Exception {
        sideStage(280);
    }
}
