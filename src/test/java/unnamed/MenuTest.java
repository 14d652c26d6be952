/*
 * Walks the main menu of the headless game through its six entries, on one MIDlet that is started
 * once with sound on. Each test but the last picks an entry with choose, checks the screen or
 * panel it opens, and returns to the main menu (screen 2) so the next test can choose again. Tests
 * set the shared static GameScreen.currentStage, and some put it back to 0. The helpers use
 * reflection to read private fields of the live GameScreen that Renderer holds.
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

/**
 * The names fix the order the shared state depends on: "f2_" sorts before "f_" because '2' comes
 * before '_', and g_, which ends the MIDlet, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Play {

    @BeforeClass
    public static void toMenu() {
        // True answers the sound prompt with sound on.
        startToMenu(true);
    }

    @Test
    public void a_storyPlaysTheIntroWhichTheRightSoftKeySkipsToStageSelect() throws Exception {
        // With progress 0, story goes straight to the intro (screen 31); the 15 frames let it run
        // before it is skipped.
        choose(1);
        waitFor(31, 20);
        frames(15);
        press(-7);
        waitFor(32, 200);
        // row 1 is beyond progress 0: the "not ready" note, closed by select
        press(-2);
        press(-5);
        // The note opens over stage select without changing the screen.
        assertEquals(32, GameScreen.currentScreen);
        assertTrue(field("showNotReady"));
        press(-5);
        assertFalse(field("showNotReady"));
        press(-7);
        waitFor(2, 50);
    }

    @Test
    public void b_treasuresWarnBeforeProgressFiveThenOpen() throws Exception {
        choose(2);
        frames(3);
        assertEquals(2, GameScreen.currentScreen);
        assertTrue(field("showWarning"));
        frames(30);
        // Progress 5 is what opens treasures here; it is set back to 0 afterwards so the later
        // tests start with no progress.
        GameScreen.currentStage = 5;
        choose(2);
        waitFor(33, 20);
        press(-7);
        waitFor(2, 50);
        GameScreen.currentStage = 0;
    }

    @Test
    public void c_soundPanelTurnsSoundOffAndOn() throws Exception {
        choose(3);
        waitFor(30, 20);
        press(-4);
        // Whatever the gain starts at, two presses must land on 100 minus the first value, which
        // holds only if the key flips it between 0 and 100.
        int first = Renderer.soundGain;
        press(-4);
        assertEquals(100 - first, Renderer.soundGain);
        assertTrue(first == 0 || first == 100);
        press(-7);
        waitFor(2, 50);
    }

    @Test
    public void d_helpHasThreeTabsAndScrolls() throws Exception {
        choose(4);
        waitFor(3, 20);
        frames(2);
        // Three presses cycle through the three tabs and back to tab 0.
        press(-4);
        press(-4);
        press(-4);
        assertEquals(0, intField("menuIndex"));
        // the controls page is longer than the panel: holding down scrolls it
        game.keyPressed(-2);
        frames(10);
        game.keyReleased(-2);
        // The key is held down across ten frames before its release, which is what scrolls the
        // page.
        assertTrue(HudScreen.listScroll > 0);
        press(-7);
        waitFor(2, 50);
    }

    @Test
    public void e_infoPageOpensAndCloses() throws Exception {
        choose(5);
        waitFor(34, 20);
        frames(15);
        press(-7);
        waitFor(2, 50);
    }

    @Test
    public void f_withProgressStoryOffersContinueToStageSelect() throws Exception {
        // Progress 1 turns story into a continue prompt, which this key answers straight to stage
        // select (32).
        GameScreen.currentStage = 1;
        choose(1);
        frames(2);
        press(-7);
        waitFor(32, 50);
        press(-7);
        waitFor(2, 50);
    }

    @Test
    public void f2_newGameFromStoryErasesTheStoredValues() throws Exception {
        GameScreen.currentStage = 3;
        // The record is written and progress saved, so the erase has stored values to clear; the
        // reads come after Renderer.initialize.
        Renderer.writeRecord(4, 146, 2);
        GameScreen.saveProgress();
        choose(1);
        frames(2);
        press(-6);   // not continuing: the new-game prompt
        press(-7);   // yes: the records are erased
        waitFor(31, 20);
        Renderer.initialize();
        assertEquals(0, Renderer.readRecord(114, 0));
        assertEquals(0, Renderer.readRecord(146, 2));
        frames(15);
        press(-7);
        waitFor(32, 200);
        press(-7);
        waitFor(2, 50);
    }

    @Test
    public void g_quitEndsTheMidlet() throws Exception {
        javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        // The context is non-null before quitting, and the test expects null afterwards.
        assertTrue(org.microemu.MIDletBridge.getMIDletContext(midlet) != null);
        choose(6);
        frames(2);
        assertNull("the emulator let the MIDlet go", org.microemu.MIDletBridge.getMIDletContext(midlet));
    }

    /**
     * Both helpers read a private instance field of the GameScreen that Renderer holds; field
     * reads a boolean, intField an int.
     */
    private static boolean field(String name) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(gameScreen());
    }

    private static int intField(String name) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(gameScreen());
    }
}
