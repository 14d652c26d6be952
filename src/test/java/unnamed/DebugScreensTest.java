/*
 * Requests debug screens one by one and checks that each shows within a few frames and then leaves
 * for the main menu, screen 2. Screens 9, 10 and 12 are left by key code 48 (the 0 key), screen 35
 * leaves by itself, and screens 6, 7 and 11 are left by requesting screen 2.
 */
package unnamed;

import app.hud.GameScreen;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DebugScreensTest extends Play {

    @Test
    public void requestedScreensOpenAndLeave() {
        startToMenu(false);
        int[] leaveByKey0 = {9, 10, 12};
        for (int i = 0; i < leaveByKey0.length; i++) {
            GameScreen.requestScreen(leaveByKey0[i]);
            frames(2);
            assertEquals(leaveByKey0[i], GameScreen.currentScreen);
            press(48);
            waitFor(2, 5);
        }
        // the streak transition ends at the main menu by itself
        GameScreen.requestScreen(35);
        frames(1);
        assertEquals(35, GameScreen.currentScreen);
        // Screen 35 gets a much longer wait than the others because nothing is pressed to end it.
        waitFor(2, 100);
        int[] others = {6, 7, 11};
        for (int i = 0; i < others.length; i++) {
            GameScreen.requestScreen(others[i]);
            frames(3);
            assertEquals(others[i], GameScreen.currentScreen);
            GameScreen.requestScreen(2);
            waitFor(2, 5);
        }
    }
}
