package unnamed;

import app.hud.GameScreen;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class InterruptTest extends Play {

    @Test
    public void hidingStopsTheKeysAndShowingGoesOn() {
        startToMenu(true);
        game.keyPressed(-2);
        game.hideNotify();
        assertEquals(0, Renderer.keyStates);
        game.showNotify();
        game.keyReleased(-2);
        frames(3);
        assertEquals(2, GameScreen.currentScreen);
    }
}
