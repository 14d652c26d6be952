package unnamed;

import app.hud.Background;
import app.hud.Collision;
import app.hud.GameScreen;
import app.hud.HudScreen;
import app.hud.Lance;
import app.hud.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Stages 22 and 23 (stage select, behind the purchase check) and 260 (GameScreen.requestScreen), played
 * with the keys as a player plays them: the scripted player looks at what the screen shows (lanes,
 * falling bombs, enemies and their shots) and picks its keys from that.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayStagesTest extends Play {

    @BeforeClass
    public static void toMenu() {
        startToMenu(false);
        // Only test code makes the billing stand-in answer paid.
        billing.TestBilling.answer(true);
    }

    // ---- stage 22 ------------------------------------------------------------------------------

    /** Stage 22 from stage select through the unlock screen: intro, keys, auto-fire, the boss after two minutes, won, saved, on to 23. */
    @Test
    public void a_stage22FromStageSelectIsWonAndLeadsToStage23() throws Exception {
        GameScreen.currentStage = 2;
        chooseReachedStage();
        frames(1);
        assertEquals("purchase check", 5000, GameScreen.currentScreen);
        press(-6);
        waitFor(22, 20);
        playIntro(1500);
        Player p = player();
        assertEquals(18, p.state);
        frames(12);
        assertEquals("the entry state turns into auto-fire", 27, p.state);
        // the keys move the player: right 6 px, up 4 px, down 12 px a tick
        int x = p.centerX;
        hold(-4, 3);
        assertEquals(x + 18, p.centerX);
        hold(-2, 2);
        assertEquals(208, p.centerY);
        Collision[] shots = (Collision[]) get("playerShots");
        assertTrue("auto-fire", shots[0].y > -30 || shots[1].y > -30);
        clockForward();
        Lance boss = null;
        for (int i = 0; i < 6000 && !flag("levelClear"); i++) {
            if (boss == null && get("blockTank") != null) {
                boss = (Lance) get("blockTank");
                assertEquals(15, boss.hitsLeft);
            }
            if (flag("waveActive")) {
                clockForward();
            }
            play22();
        }
        assertTrue("stage 22 won", flag("levelClear"));
        assertTrue(boss != null && boss.hitsLeft <= 0);
        assertEquals(3, GameScreen.currentStage);
        waitFor(23, 100);
    }

    /**
     * Stage 22's rules: shots rise 8 px a tick (12 while moving up), a hit costs an enemy one of its
     * hitsLeft, flocks come spawnDelay ticks apart, and a lost life restarts the round with the boss
     * phase two minutes away again.
     */
    @Test
    public void f_stage22ShotsHitsFlocksAndRetry() throws Exception {
        buy(22);
        playIntro(1500);
        frames(12);
        Collision[] shots = (Collision[]) get("playerShots");
        int s = liveShot(shots);
        int y = shots[s].y;
        game.step();
        assertEquals(y - 8, shots[s].y);
        y = shots[s].y;
        hold(-1, 1);
        assertEquals("moving up, shots keep their speed on screen", y - 12, shots[s].y);
        // flocks: the next one forms spawnDelay ticks after the last one is gone
        int gone = -1;
        int gap = -1;
        boolean seenOne = false;
        boolean[] alive = (boolean[]) get("flockAlive");
        boolean[] diving = (boolean[]) get("flockDiving");
        for (int i = 0; i < 3000 && gap < 0; i++) {
            boolean any = false;
            for (int m = 0; m < 5; m++) {
                any |= alive[m] || diving[m];
            }
            seenOne |= any;
            if (!any && seenOne && gone < 0) {
                gone = i;
            }
            if (any && gone >= 0) {
                gap = i - gone;
            }
            play22();
        }
        assertTrue("flock gap " + gap, gap >= num("spawnDelay") && gap <= num("spawnDelay") + 2);
        // an enemy in the line of fire loses one of its hitsLeft per shot
        Lance[] enemies = (Lance[]) get("enemies");
        int hits = 0;
        for (int i = 0; i < 3000 && hits < 2; i++) {
            Lance e = enemies[0];
            int left = e == null ? 0 : e.hitsLeft;
            play22();
            if (e != null && e == enemies[0] && e.hitsLeft == left - 1) {
                assertEquals("recoil", 4, e.state);
                hits++;
            }
        }
        assertEquals(2, hits);
        // a life lost after two minutes' play: the round restarts, and so does the wait for the boss
        Player p = player();
        for (int i = 0; i < 3000 && !flag("waveActive"); i++) {
            play22(false);
        }
        assertTrue(flag("waveActive"));
        clockForward();
        for (int i = 0; i < 40 && flag("waveActive"); i++) {
            game.step();
        }
        frames(3);
        assertEquals(1, num("lives"));
        assertEquals(10, p.health);
        assertFalse("the boss is two minutes away again", flag("battleStarted"));
        assertTrue(HudScreen.elapsedSeconds < 120);
        GameScreen.requestScreen(2);
        waitFor(2, 50);
    }

    private static int liveShot(Collision[] shots) {
        for (int i = 0; i < 60; i++) {
            for (int s = 0; s < shots.length; s++) {
                if (shots[s].y > 40 && shots[s].y < 150) {
                    return s;
                }
            }
            game.step();
        }
        fail("no shot");
        return -1;
    }

    /** Moves the stage-22 clock two minutes on, as if that long had been played: the boss phase is due. */
    private static void clockForward() throws Exception {
        HudScreen.updateTimer();
        java.lang.reflect.Field f = HudScreen.class.getDeclaredField("startMillis");
        f.setAccessible(true);
        f.setLong(null, System.currentTimeMillis() - 121000L);
    }

    private static java.util.Hashtable seen = new java.util.Hashtable();

    /** One tick of stage 22: line up a shot under the target, keep the body out of every hostile's way. */
    private static void play22() throws Exception {
        play22(true);
    }

    /** One tick of stage 22; with dodge false the player steps into the hostiles' way instead. */
    private static void play22(boolean dodge) throws Exception {
        Player p = player();
        java.util.Vector boxes = new java.util.Vector();
        addBoxes(boxes, "leftShots");
        addBoxes(boxes, "rightShots");
        addBoxes(boxes, "bossLeftShots");
        addBoxes(boxes, "bossRightShots");
        int[] fx = (int[]) get("flockX");
        int[] fy = (int[]) get("flockY");
        int[] dx = (int[]) get("diveX");
        int[] dy = (int[]) get("diveY");
        int[] sx = (int[]) get("spreadShotX");
        int[] sy = (int[]) get("spreadShotY");
        boolean[] alive = (boolean[]) get("flockAlive");
        boolean[] diving = (boolean[]) get("flockDiving");
        boolean[] spread = (boolean[]) get("spreadShotActive");
        for (int i = 0; i < 5; i++) {
            if (alive[i]) {
                boxes.addElement(new int[] {'f' * 10 + i, fx[i] - 9, fy[i] - 6, 18, 13});
            }
            if (diving[i]) {
                boxes.addElement(new int[] {'d' * 10 + i, dx[i], dy[i], 1, 1});
            }
        }
        for (int i = 0; i < 4; i++) {
            if (spread[i]) {
                boxes.addElement(new int[] {'s' * 10 + i, sx[i], sy[i], 1, 1});
            }
        }
        // where to shoot from: a shot leaves at the player's x, 13 px wide
        int target = 104;
        Lance boss = (Lance) get("blockTank");
        Lance[] enemies = (Lance[]) get("enemies");
        if (boss != null) {
            target = boss.x - 24;
        } else if (enemies[0] != null && enemies[0].state != 24 && enemies[0].state != 25) {
            target = enemies[0].x - 22;
        } else if (flag("bomberActive")) {
            target = num("bomberX") - 6;
        } else {
            for (int i = 0; i < 5; i++) {
                if (alive[i] && fy[i] > 0) {
                    target = fx[i] - 6;
                    break;
                }
            }
        }
        int bestMove = 0;
        int bestCost = Integer.MAX_VALUE;
        for (int move = -1; move <= 1; move++) {
            int cx = Math.max(0, Math.min(208, p.centerX + move * 6));
            int danger = 0;
            for (int b = 0; b < boxes.size(); b++) {
                int[] box = (int[]) boxes.elementAt(b);
                int[] last = (int[]) seen.get(new Integer(box[0]));
                int vx = last == null ? 0 : box[1] - last[1];
                int vy = last == null ? 6 : box[2] - last[2];
                for (int k = 1; k <= 8; k++) {
                    int bx = box[1] + vx * k;
                    int by = box[2] + vy * k;
                    if (bx < cx + 10 && bx + box[3] > cx - 10 && by < p.centerY + 2 && by + box[4] > p.centerY - 34) {
                        danger += (10 - k) * 1000;
                    }
                }
            }
            int cost = Math.abs(cx - target) + (dodge ? danger : -danger);
            if (cost < bestCost) {
                bestCost = cost;
                bestMove = move;
            }
        }
        seen.clear();
        for (int b = 0; b < boxes.size(); b++) {
            int[] box = (int[]) boxes.elementAt(b);
            seen.put(new Integer(box[0]), box);
        }
        if (bestMove == 0) {
            hold(-2, 1);
        } else {
            hold(bestMove < 0 ? -3 : -4, 1);
        }
    }

    private static void addBoxes(java.util.Vector boxes, String name) throws Exception {
        Collision[] shots = (Collision[]) get(name);
        for (int i = 0; i < shots.length; i++) {
            if (shots[i].y < 238 && shots[i].y > -30) {
                boxes.addElement(new int[] {name.hashCode() * 10 + i, shots[i].x, shots[i].y, shots[i].width, shots[i].height});
            }
        }
    }

    /** Holds key k down for n frames. */
    private static void hold(int k, int n) {
        game.keyPressed(k);
        frames(n);
        game.keyReleased(k);
    }

    // ---- stage 23 ------------------------------------------------------------------------------

    /** Stage 23 follows stage 22's win (same purchase group); it is crossed and won, and leads to 24. */
    @Test
    public void b_stage23IsCrossedAndWonThenLeadsToStage24() throws Exception {
        if (GameScreen.currentScreen != 23) {
            GameScreen.currentStage = Math.max(GameScreen.currentStage, 3);
            buy(23);
        }
        playIntro(800);
        assertEquals(33, player().state);
        assertEquals(-5552, HudScreen.viewport.y);
        for (int i = 0; i < 3000 && !flag("levelClear"); i++) {
            play23();
        }
        assertTrue("stage 23 won", flag("levelClear"));
        assertEquals(4, GameScreen.currentStage);
        waitFor(GameScreen.currentScreen == 24 ? 24 : 5000, 100);
        assertEquals(24, fallback());
    }

    /** Stage 23 lanes: tile 5 hurts one health every other tick, tile 6 sends the player back to a gate. */
    @Test
    public void d_hurtAndDashTilesOnStage23() throws Exception {
        GameScreen.currentStage = Math.max(GameScreen.currentStage, 3);
        buy(23);
        playIntro(800);
        // play to just before the hurt band (lane offsets 1700..1731, columns 3 and 4)
        while (laneOffset(lane("topLane")) > 1760) {
            play23();
        }
        int health = player().health;
        int hurtTicks = 0;
        while (laneOffset(lane("topLane")) > 1690) {
            boolean bombNear = ((Collision) get("hitDummy")).y < 200 && column23(((Collision) get("hitDummy")).x) == num("column");
            moveTo(bombNear ? 7 - num("column") : Math.max(3, num("column")));
            int off = laneOffset(lane("topLane"));
            if (off > 1700 && off < 1732) {
                hurtTicks++;
            }
        }
        int lost = health - player().health;
        assertTrue("hurt tiles cost " + lost + " in " + hurtTicks + " ticks", lost >= hurtTicks / 2 - 1 && lost <= hurtTicks / 2 + 2 && lost >= 3);
        // the dash tile (offset 1100..1115, column 2): back to the gate at 1458, then on again
        while (laneOffset(lane("topLane")) > 1140) {
            play23();
        }
        while (player().state != 31) {
            moveTo(2);
        }
        assertTrue(flag("dashing"));
        int atGate = 0;
        for (int i = 0; i < 200 && player().state != 32; i++) {
            game.step();
            if (num("scrollState") == 2 && atGate == 0) {
                atGate = laneOffset(lane("topLane"));
            }
        }
        // the gate at lane offset 1458 stops the way back 13 px above the player's feet
        assertEquals(1458 + 13, atGate);
        assertEquals(32, player().state);
        int before = HudScreen.viewport.y;
        play23();
        assertTrue("advancing again", HudScreen.viewport.y > before);
        GameScreen.requestScreen(2);
        waitFor(2, 50);
    }

    /** One tick of stage 23: keep off hazard tiles ahead and out of the column of the falling bomb. */
    private static void play23() throws Exception {
        Background[] lanes = {lane("topLane"), lane("bottomLane")};
        Collision bomb = (Collision) get("hitDummy");
        int bombColumn = bomb.y > -20 && bomb.y < 200 ? column23(bomb.x) : 0;
        int here = num("column");
        int best = here;
        int bestCost = Integer.MAX_VALUE;
        for (int c = 1; c <= 4; c++) {
            int cost = Math.abs(c - here) + (c == bombColumn ? 50 : 0);
            for (int t = 0; t <= 14; t++) {
                for (int l = 0; l < lanes.length; l++) {
                    int tile = tileAhead(lanes[l], c * 52 - 26, 188 - lanes[l].y - 4 * t);
                    if (tile == 3 || tile == 5 || tile == 6) {
                        cost += 1000;
                    }
                }
            }
            if (cost < bestCost) {
                bestCost = cost;
                best = c;
            }
        }
        moveTo(best);
    }

    private static int column23(int x) {
        return (x + 26) / 52;
    }

    // ---- stage 260 -----------------------------------------------------------------------------

    /** Stage 260, entered by GameScreen.requestScreen behind the purchase check: crossed, the boss shot down, back to the menu. */
    @Test
    public void c_stage260IsEnteredByRequestWonAndReturnsToTheMenu() throws Exception {
        GameScreen.requestScreen(260);
        frames(2);
        assertEquals(5000, GameScreen.currentScreen);
        assertEquals(260, fallback());
        press(-6);
        waitFor(260, 20);
        playIntro(900);
        assertEquals(20, player().state);
        Lance[] enemies = (Lance[]) get("enemies");
        Lance boss = enemies[4];
        assertEquals(1, boss.state);
        assertEquals(10, boss.hitsLeft);
        int firstSoldierHits = enemies[0].hitsLeft;
        boolean soldierHit = false;
        for (int i = 0; i < 4000 && !flag("levelClear"); i++) {
            if (enemies[0] != null && enemies[0].hitsLeft < firstSoldierHits) {
                soldierHit = true;
            }
            play260();
        }
        assertTrue("stage 260 won", flag("levelClear"));
        assertTrue(flag("battleStarted"));
        assertTrue(soldierHit || enemies[0] == null);
        assertEquals(241, GameScreen.currentStage);
        waitFor(2, 100);
    }

    /** Stage 260: a kill tile ends a life, the round restarts with its shots parked, and the last life ends in game over and the menu. */
    @Test
    public void e_killTileCostsALifeRetryAndGameOverOnStage260() throws Exception {
        buy(260);
        playIntro(900);
        for (int life = 2; life >= 0; life--) {
            assertEquals(life, num("lives"));
            // into the kill band (lane offsets 2300..2339, columns 1 and 2), firing on the way
            while (laneOffset(lane("topLane")) > 2345) {
                if (player().state == 20 && laneOffset(lane("topLane")) < 2440) {
                    press(-5);
                } else {
                    moveTo(2);
                }
            }
            Collision[] shots = (Collision[]) get("playerShots");
            assertTrue("a shot in flight", shots[0].y > -30 || shots[1].y > -30 || shots[2].y > -30);
            for (int i = 0; i < 20 && player().health > 0 && !flag("waveActive"); i++) {
                moveTo(2);
            }
            if (life > 0) {
                assertTrue("retry", flag("waveActive"));
                assertEquals(life - 1, num("lives"));
                for (int i = 0; i < 40 && flag("waveActive"); i++) {
                    game.step();
                }
                assertFalse(flag("waveActive"));
                assertEquals(10, player().health);
                assertEquals(20, player().state);
                assertEquals(-3312, HudScreen.viewport.y);
                for (int s = 0; s < shots.length; s++) {
                    assertTrue("shot " + s + " parked", shots[s].y <= -30);
                }
            }
        }
        assertTrue("game over", flag("gameOver"));
        assertEquals(-1, num("lives"));
        waitFor(2, 100);
    }

    /** One tick of stage 260: off hazard tiles, out of the bomb's and the aimed laser's way, firing once the battle starts. */
    private static void play260() throws Exception {
        Background top = lane("topLane");
        Collision bomb = (Collision) get("hitDummy");
        Lance[] enemies = (Lance[]) get("enemies");
        Lance boss = enemies == null ? null : enemies[4];
        boolean battle = flag("battleStarted");
        int here = num("column");
        boolean aimed = boss != null && boss.state == 3 && boss.stateTime < 11;
        int target = 2;
        for (int s = 0; battle && s < 4; s++) {
            if (enemies[s] != null) {
                target = (enemies[s].x - 20) / 40;
                break;
            }
        }
        int best = here;
        int bestCost = Integer.MAX_VALUE;
        for (int c = 1; c <= 4; c++) {
            int cost = Math.abs(c - target);
            if (bomb.y > -20 && bomb.y < 190 && bomb.x < c * 40 + 28 && bomb.x + 20 > c * 40 + 12) {
                cost += 100;
            }
            if (aimed && c == num("aimedColumn")) {
                cost += 100;
            }
            for (int t = 0; !battle && t <= 14; t++) {
                int tile = tileAhead(top, c * 40 + 20, 188 - top.y - 5 * t);
                if (tile == 3 || tile == 5 || tile == 6) {
                    cost += 1000;
                }
            }
            if (cost < bestCost) {
                bestCost = cost;
                best = c;
            }
        }
        if (best != here) {
            moveTo(best);
        } else if (battle && player().state == 20) {
            press(-5);
        } else {
            game.step();
        }
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Requests stage id; the unlock screen's left soft key buys it (the stand-in answers paid). */
    private static void buy(int id) throws Exception {
        GameScreen.requestScreen(id);
        for (int i = 0; i < 20 && GameScreen.currentScreen != 5000 && GameScreen.currentScreen != id; i++) {
            game.step();
        }
        if (GameScreen.currentScreen == 5000) {
            press(-6);
        }
        waitFor(id, 20);
    }

    /** Steps through loading and the intro, closing each message with the select key. */
    private static void playIntro(int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames; i++) {
            if (GameScreen.stageLoaded && GameScreen.loadingProgress >= 60 && scene() != null && !flag("inIntro")) {
                return;
            }
            if (!HudScreen.messageHidden && i % 3 == 0) {
                press(-5);
            } else {
                game.step();
            }
        }
        fail("intro of " + GameScreen.currentScreen + " did not end");
    }

    /** One tick that moves the lane-stage player one column toward c (or just steps). */
    private static void moveTo(int c) throws Exception {
        int here = num("column");
        if (c < here) {
            press(-3);
        } else if (c > here) {
            press(-4);
        } else {
            game.step();
        }
    }

    private static int tileAhead(Background lane, int x, int offset) {
        if (offset <= 0 || offset >= lane.height) {
            return 0;
        }
        return lane.tiles[offset / 8 * lane.columns + x / 8];
    }

    private static int laneOffset(Background lane) {
        return 188 - lane.y;
    }

    private static Object scene() throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("playScene");
        f.setAccessible(true);
        return f.get(null);
    }

    private static java.lang.reflect.Field field(String name) throws Exception {
        java.lang.reflect.Field f = scene().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(String name) throws Exception {
        return field(name).get(scene());
    }

    private static int num(String name) throws Exception {
        return field(name).getInt(scene());
    }

    private static boolean flag(String name) throws Exception {
        return field(name).getBoolean(scene());
    }

    private static Player player() throws Exception {
        return (Player) get("player");
    }

    private static Background lane(String name) throws Exception {
        return (Background) get(name);
    }

    private static int fallback() throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("fallbackScreen");
        f.setAccessible(true);
        return f.getInt(null);
    }
}
