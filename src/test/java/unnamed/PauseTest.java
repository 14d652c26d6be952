/*
 * Boots the game with sound off, enters stage 20, and tries each pause entry in turn. It checks
 * resume, then opens and closes the sound and help panels, and finally takes the last entry back
 * to the main menu. Pause and panel state live in static GameScreen fields, so flag reads them
 * with a null receiver.
 */
package unnamed;

import app.hud.GameScreen;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PauseTest extends Play {

    @Test
    public void stageTwentyLoadsAndEveryPauseEntryWorks() throws Exception {
        startToMenu(false);
        enterStageTwenty();
        // the intro's dialogue lines close with 5; then the controls are the player's
        for (int i = 0; i < 600 && !GameScreen.skipAllowed; i++) {
            if (i % 4 == 0) {
                press(53);
            }
            game.step();
        }
        frames(2);
        // This key opens the pause menu, which skipRequested marks.
        press(-6);
        assertTrue(GameScreen.skipRequested);
        frames(2);
        press(-5);
        assertFalse("resume", GameScreen.skipRequested);
        // Two downs move the pause arrow to the sound entry.
        press(-6);
        press(-2);
        press(-2);
        press(-5);
        assertTrue("sound", flag("soundPanelOpen"));
        frames(2);
        press(-7);
        frames(3);
        assertFalse(flag("soundPanelOpen"));
        press(-2);
        press(-5);
        assertTrue("help", flag("helpPanelOpen"));
        frames(2);
        press(-7);
        frames(3);
        assertFalse(flag("helpPanelOpen"));
        // Closing either panel leaves the pause menu open.
        assertTrue(GameScreen.skipRequested);
        // Two more downs reach the last entry, which returns to the main menu.
        press(-2);
        press(-2);
        press(-5);
        waitFor(2, 10);
    }

    private static boolean flag(String name) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getBoolean(null);
    }
}
