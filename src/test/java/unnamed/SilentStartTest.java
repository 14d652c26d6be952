/*
 * Starting with the sound question answered false must leave the gain at 0 and still end on screen
 * 2.
 */
package unnamed;

import app.hud.GameScreen;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SilentStartTest extends Play {

    @Test
    public void answeringNoMutesAndStillReachesTheMenu() {
        startToMenu(false);
        assertEquals(0, Renderer.soundGain);
        assertEquals(2, GameScreen.currentScreen);
    }
}
