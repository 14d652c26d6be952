/*
 * Steps the game from launch and logs each change of GameScreen.currentScreen. Once screen 4
 * appears it presses -6, then checks the gain that press sets and the full order of screens.
 */
package unnamed;

import app.hud.GameScreen;
import java.util.Vector;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest extends Play {

    @Test
    public void logoLoadingSoundPromptTitleThenMenu() throws Exception {
        Vector seen = new Vector();
        seen.addElement(new Integer(GameScreen.currentScreen));
        // The 1 ms sleep lets time-driven screens advance; appending only on change keeps one
        // entry per screen.
        for (int i = 0; i < 3000 && GameScreen.currentScreen != 4; i++) {
            game.step();
            Thread.sleep(1);
            if (!seen.lastElement().equals(new Integer(GameScreen.currentScreen))) {
                seen.addElement(new Integer(GameScreen.currentScreen));
            }
        }
        press(-6);
        assertEquals(67, Renderer.soundGain);
        for (int i = 0; i < 100 && GameScreen.currentScreen != 2; i++) {
            game.step();
            if (!seen.lastElement().equals(new Integer(GameScreen.currentScreen))) {
                seen.addElement(new Integer(GameScreen.currentScreen));
            }
        }
        // -1 is the value before the first step.
        assertEquals("[-1, 5, 4, 1, 2]", seen.toString());
    }
}
