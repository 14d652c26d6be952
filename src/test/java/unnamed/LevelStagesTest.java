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
        Field f = GameScreen.class.getDeclaredField("levelScene");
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
        billing.TestBilling.answer(true);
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
        enterStageTwenty();
        assertFalse(GameScreen.skipAllowed);
        playIntro(600);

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
        billing.TestBilling.answer(true);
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

    /** Stage 20 requested from the main menu, loaded, its intro closed. */
    private static void requestTwenty() {
        toMenu();
        GameScreen.requestScreen(20);
        waitFor(20, 20);
        waitLoaded();
        playIntro(600);
    }

    @Test
    public void c_stageTwentyContactCostsEnergyLivesRetryThenGameOver() throws Exception {
        requestTwenty();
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

    /** 280, 300, 302 through requestScreen behind the paid unlock: the load, then the intro closed line by line with 5. */
    private static void enterSide(int screen) throws Exception {
        enterPaid(screen);
        for (int i = 0; i < 600 && (flag("intro") || num(hero(), "worldX") == 0); i++) {
            if (i % 4 == 0) {
                tap(53);
            }
            game.step();
        }
        assertFalse("intro ended", flag("intro"));
        frames(5);
    }

    private static boolean on(Object o, String name) throws Exception {
        return ((Boolean) get(o, name)).booleanValue();
    }

    /** Where a live enemy will be in n frames: a chaser (type 8, state 2) closes in 4 px a frame across and 2 up or down, walkers keep walking. */
    private static int[] ahead(Object e, Object h, int n) throws Exception {
        int ex = num(e, "x");
        int ey = num(e, "y");
        int st = num(e, "state");
        if (num(e, "type") == 8 && st == 2) {
            for (int i = 0; i < n; i++) {
                ex += num(h, "worldX") > ex ? 4 : -4;
                ey += num(h, "worldY") - 20 > ey ? 2 : num(h, "worldY") - 20 < ey ? -2 : 0;
            }
        } else if (st == 6 || st == 1 && num(e, "type") != 5 && num(e, "type") != 6) {
            ex += (on(e, "facingRight") ? n : -n) * num(e, "speed");
        }
        return new int[] {ex, ey};
    }

    /** The sword (300): +1 / -1 when a swing started now meets an enemy on that side on its hit frame 4 (LevelScene.checkEnemyHits), else 0. */
    private static int swordSide(Object h, Object[] es) throws Exception {
        int hx = num(h, "worldX");
        int hy = num(h, "worldY");
        for (int e = 0; e < es.length; e++) {
            if (es[e] == null || num(es[e], "state") == 14 || num(es[e], "state") == 4) {
                continue;
            }
            int[] p = ahead(es[e], h, 3);
            boolean flyer = num(es[e], "type") == 7 || num(es[e], "type") == 8;
            boolean high = flyer ? p[1] <= hy && p[1] >= hy - 50 : hy - 20 >= p[1] - 52 && hy - 20 <= p[1];
            if (high && p[0] >= hx + 2 && p[0] <= hx + 48) {
                return 1;
            }
            if (high && p[0] <= hx - 2 && p[0] >= hx - 80) {
                return -1;
            }
        }
        return 0;
    }

    /** The gun (302): the side of the nearest enemy within 130 px that the bullet's sweep (20..30 px above the feet) meets, 9 to back off from a chaser still above it, else 0. */
    private static int gunSide(Object h, Object[] es) throws Exception {
        int hx = num(h, "worldX");
        int hy = num(h, "worldY");
        int best = 130;
        int side = 0;
        for (int e = 0; e < es.length; e++) {
            if (es[e] == null || num(es[e], "state") == 14 || num(es[e], "state") == 4) {
                continue;
            }
            int ex = num(es[e], "x");
            int ey = num(es[e], "y");
            if (num(es[e], "type") == 8 && ey <= hy - 30 && Math.abs(ex - hx) < 60) {
                return 9;
            }
            if (ey > hy - 30 && ey < hy + 20 && Math.abs(ex - hx) < best) {
                best = Math.abs(ex - hx);
                side = ex >= hx ? 1 : -1;
            }
        }
        return get(h, "bullet") == null ? side : 0;
    }

    /** True while an enemy would meet the hero on its next step (or jump): a chaser close or chasing, a body at its height just ahead. */
    private static boolean waitFor(Object h, Object[] es, boolean climb) throws Exception {
        int hx = num(h, "worldX");
        int hy = num(h, "worldY");
        for (int e = 0; e < es.length; e++) {
            if (es[e] == null || num(es[e], "state") == 14) {
                continue;
            }
            int ex = num(es[e], "x");
            int ey = num(es[e], "y");
            if (num(es[e], "type") == 8 && (num(es[e], "state") == 2 || Math.abs(ex - hx) < 130)) {
                return true;
            }
            int top = climb ? hy - 110 : hy - 34;
            int bottom = climb ? hy + 80 : hy + 4;
            if (ey > top && ey - 40 < bottom && ex - hx > -10 && ex - hx < 100) {
                return true;
            }
        }
        return false;
    }

    /**
     * One frame of a careful player on 300 (sword) and 302 (gun): walks right, jumps walls, waits for what comes at it and strikes
     * when it is in reach, backs off from a chaser the gun cannot reach yet; against the boss it gets behind it while it attacks;
     * in the 302 arena it goes for the nearest enemy.
     */
    private static void sideFrame(int screen, int i) throws Exception {
        Object h = hero();
        int hx = num(h, "worldX");
        int hy = num(h, "worldY");
        boolean standing = num(h, "state") == 1 || num(h, "state") == 2;
        Object[] es = (Object[]) get("enemies");
        int key = 0;
        boolean wall = app.hud.LevelScene.isSolidAt(hx + 14, hy - 4) || app.hud.LevelScene.isSolidAt(hx + 14, hy - 30);
        boolean drop = !app.hud.LevelScene.isSolidAt(hx + 20, hy + 4);
        boolean right = !waitFor(h, es, wall || drop);
        boolean left = false;
        if (standing && wall && right) {
            key = -1;
        }
        if (screen == 302 && flag("bossSpawned")) {
            int near = 999;
            for (int e = 0; e < es.length; e++) {
                if (es[e] != null && Math.abs(num(es[e], "x") - hx) < Math.abs(near)) {
                    near = num(es[e], "x") - hx;
                }
            }
            right = near > 100;
            left = near < -100;
        }
        int side = screen == 302 ? gunSide(h, es) : swordSide(h, es);
        if (side == 9) {
            right = false;
            left = true;
        } else if (standing && side != 0) {
            key = 53;
            right = side > 0;
            left = !right;
        }
        Object boss = get("boss");
        if (boss != null && screen == 300) {
            int bx = num(boss, "x");
            int bs = num(boss, "state");
            int goal = bs == 3 || bs == 26 ? (on(boss, "facingRight") ? bx - 30 : bx + 30) : (hx < bx ? bx - 40 : bx + 40);
            right = goal > hx + 3;
            left = goal < hx - 3;
            key = 0;
            if (!right && !left && standing) {
                key = 53;
                right = bx > hx;
                left = !right;
            }
        }
        if (flag("intro")) {
            key = i % 4 == 0 ? 53 : 0;
        }
        hold(-4, right);
        hold(-3, left);
        if (key != 0) {
            tap(key);
        }
        game.step();
    }

    /** Plays 300 or 302 until the win or the game over; the frames used. */
    private static int playSide(int screen, int maxFrames) throws Exception {
        int i = 0;
        for (; i < maxFrames && GameScreen.currentScreen == screen && !flag("levelDone") && !flag("gameOver"); i++) {
            sideFrame(screen, i);
        }
        hold(-4, false);
        hold(-3, false);
        return i;
    }

    /** The progress a challenge win leaves: currentScreen - 19 while the stored stage is below 221 and below that, else unchanged. */
    private static int progressAfter(int before, int screen) {
        return before < 221 && before < screen - 19 ? screen - 19 : before;
    }

    @Test
    public void d_stageThreeHundredIsWonWithTheSwordAndTheBoss() throws Exception {
        enterSide(300);
        int before = GameScreen.currentStage;
        assertTrue(before < 221);
        Object h = hero();
        assertEquals(6, num(h, "direction"));
        // the route's enemies in the way, then at x 3160 the fade into the arena and the boss
        playSide(300, 4000);
        assertTrue("won", flag("levelDone"));
        assertTrue(flag("bossSpawned"));
        assertEquals(null, get("boss"));
        assertEquals(281, GameScreen.currentStage);
        assertEquals(281, Renderer.readRecord(114, 0));
        // the victory banner leads back to the main menu
        waitFor(2, 60);
    }

    @Test
    public void e_stageThreeHundredTwoIsWonWithTheGunAndTheAmbush() throws Exception {
        enterSide(302);
        int before = GameScreen.currentStage;
        assertEquals(4, num(hero(), "direction"));
        // the route to x 3180, the arena, the ambush at x 240 (six), then route B twice (five each)
        playSide(302, 4000);
        assertTrue("won", flag("levelDone"));
        assertTrue(flag("wavesStarted"));
        assertEquals(3, num("waveCount"));
        // 283 from a stage below 221; after 300's win (281) the stored stage is past 221 and this win keeps it
        assertEquals(progressAfter(before, 302), GameScreen.currentStage);
        assertEquals(progressAfter(before, 302), Renderer.readRecord(114, 0));
        waitFor(2, 60);
    }

    /** One frame of a flight player: places a board (5) and jumps to it (6) as soon as it stands; rides a board down when near the top. */
    private static void flightFrame(int i) throws Exception {
        Object h = hero();
        int hx = num(h, "worldX");
        Object a = get("bladeRect");
        Object b = get("shieldRect");
        boolean board = a != null && num(a, "x") > hx + 10 || b != null && num(b, "x") > hx + 10;
        if (flag("intro")) {
            if (i % 4 == 0) {
                tap(53);
            }
        } else if (num(h, "state") == 1 && !flag("transition") && (board || num(h, "worldY") >= 70)) {
            tap(board ? 54 : 53);
        }
        game.step();
    }

    @Test
    public void f_stageTwoEightyIsWonOnBoardsAheadOfTheWhirlwind() throws Exception {
        enterSide(280);
        tap(53);   // closes the hint
        frames(2);
        // a save from before any challenge win: the flight's win stores 280 - 19
        GameScreen.currentStage = 2;
        Object h = hero();
        int minHealth = 10;
        int frames = 0;
        for (; frames < 3000 && GameScreen.currentScreen == 280 && !flag("levelDone") && !flag("gameOver"); frames++) {
            flightFrame(frames);
            if (!flag("intro")) {
                minHealth = Math.min(minHealth, num(hero(), "health"));
            }
        }
        assertTrue("won", flag("levelDone"));
        assertEquals(2, num("lives"));
        assertTrue(minHealth > 0);
        // 9880 is the viewport's 10000 less 120; the closing intro then wins on its frame 30
        assertTrue(num(h, "worldX") > 9880);
        assertEquals(261, GameScreen.currentStage);
        assertEquals(261, Renderer.readRecord(114, 0));
        waitFor(2, 60);
    }

    @Test
    public void g_stageTwoEightyFallsCostLivesRetryThenGameOver() throws Exception {
        enterSide(280);
        tap(53);
        frames(2);
        Object h = hero();
        for (int life = 2; life >= 0; life--) {
            assertEquals(life, num("lives"));
            assertEquals(388, num(h, "worldX"));
            assertEquals(232, num(h, "worldY"));
            assertEquals(10, num(h, "health"));
            // 6 jumps without a board: the drop to y 248 empties the energy and takes a life
            tap(54);
            for (int i = 0; i < 60 && num("lives") == life; i++) {
                game.step();
            }
            assertEquals(0, num(h, "health"));
            assertEquals(life - 1, num("lives"));
            if (life > 0) {
                assertTrue(flag("transition"));
                for (int i = 0; i < 40 && flag("transition"); i++) {
                    game.step();
                }
                // the retry rebuilt the start: no boards, the whirlwind back at 260
                assertFalse(flag("transition"));
                assertEquals(null, get("bladeRect"));
                assertEquals(260, num("chaserX"));
            }
        }
        assertTrue("game over", flag("gameOver"));
        waitFor(2, 60);
    }

    @Test
    public void h_stageTwentyLeftEdgeStopsTheHeroAsAWall() throws Exception {
        requestTwenty();
        Object h = hero();
        hold(-3, true);
        frames(40);
        hold(-3, false);
        frames(5);
        assertEquals(app.hud.HudScreen.worldMin, num(h, "worldX"));
        assertEquals(255, num(h, "worldY"));
        assertEquals(1, num(h, "state"));
        assertEquals(10, num(h, "health"));
        assertEquals(2, num("lives"));
    }

    @Test
    public void i_stageTwentyOneLevelFiveShotReachingTheHeroHurtsIt() throws Exception {
        enterPaid(21);
        java.lang.reflect.Method level = scene().getClass().getDeclaredMethod("setLevel", int.class);
        level.setAccessible(true);
        level.invoke(scene(), 5);
        // up to the ledge at y 208, right along it, up onto the ledge at y 168 (x 96..135): in the line of the level shots
        Object h = hero();
        for (int i = 0; i < 600 && num(h, "state") != 12; i++) {
            int hx = num(h, "worldX");
            int hy = num(h, "worldY");
            hold(-4, hy <= 208 && hx < 112);
            if ((num(h, "state") == 1 || num(h, "state") == 2) && hy > 170 && (hy > 230 || hx >= 112)) {
                tap(-1);
            }
            game.step();
        }
        hold(-4, false);
        assertEquals(12, num(h, "state"));
    }
}
