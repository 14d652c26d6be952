/*
 * Checks that a stage saved by saveProgress is read back by a second copy of the game in its own
 * class loader, once that copy reaches screen 4 and gets key -7.
 */
package unnamed;

import app.hud.GameScreen;
import java.lang.reflect.Method;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SaveTest extends Play {

    @Test
    public void progressSavedIsReadBackAtTheNextStart() throws Exception {
        startToMenu(false);
        assertEquals(0, GameScreen.currentStage);
        GameScreen.currentStage = 3;
        gameScreen().saveProgress();
        ClassLoader vm = startInFreshVm();
        stepFreshVm(vm, 4, 3000);
        Class renderer = vm.loadClass("unnamed.Renderer");
        Method key = renderer.getDeclaredMethod("keyPressed", int.class);
        key.setAccessible(true);
        key.invoke(renderer.getField("instance").get(null), -7);
        stepFreshVm(vm, 2, 100);
        // Read through the fresh loader's GameScreen, not this one's.
        assertEquals(3, vm.loadClass("app.hud.GameScreen").getField("currentStage").getInt(null));
    }
}
