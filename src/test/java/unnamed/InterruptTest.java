/*
 * Puts a Form over the game canvas, as an incoming call would, and checks what hiding and showing
 * the canvas do. Hiding must drop held keys and stop frames even after start is called, and
 * showing the canvas again must resume frames on the main menu, screen 2. Frames are counted
 * through idleTicks on GameScreen's private keyHandler, which is read by reflection.
 */
package unnamed;

import app.hud.DeviceInput;
import app.hud.GameScreen;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class InterruptTest extends Play {

    @Test
    public void anotherScreenHidesAndPausesTheGameUntilItShowsAgain() throws Exception {
        startToMenu(true);
        game.keyPressed(-2);
        Display display = Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("Cu\u1ed9c g\u1ecdi"));
        // The switch of displays is not immediate, so this polls for up to 200 × 5 ms until the
        // canvas is hidden.
        for (int i = 0; i < 200 && game.isShown(); i++) {
            Thread.sleep(5);
        }
        assertFalse(game.isShown());
        assertEquals("held keys are dropped", 0, Renderer.keyStates);
        int before = idleTicks();
        // start is called while the canvas is hidden; 300 ms later idleTicks must not have moved.
        game.start();
        Thread.sleep(300);
        assertEquals("no frame runs while hidden", before, idleTicks());
        display.setCurrent(game);
        for (int i = 0; i < 200 && idleTicks() == before; i++) {
            Thread.sleep(5);
        }
        game.stop();
        assertTrue("frames run again once shown", idleTicks() > before);
        assertEquals(2, GameScreen.currentScreen);
    }

    private static int idleTicks() throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("keyHandler");
        f.setAccessible(true);
        // idleTicks is read from the DeviceInput held by the current GameScreen instance.
        return ((DeviceInput) f.get(gameScreen())).idleTicks;
    }
}
