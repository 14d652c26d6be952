package unnamed;

import app.hud.GameScreen;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SaveTest extends Play {

    @Test
    public void progressSavedIsReadBackAtTheNextStart() throws Exception {
        startToMenu(false);
        assertEquals(0, GameScreen.currentStage);
        GameScreen.currentStage = 3;
        gameScreen().saveProgress();
        game.stop();
        // the next start: emulator and game loaded anew, as in a new VM, over the same record stores
        ClassLoader vm = freshVm();
        vm.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) new String[] {
            "--rms", "file", "--appclassloader", "system", "--resizableDevice", "208", "208", "unnamed.GameMidlet"});
        Class renderer = vm.loadClass("unnamed.Renderer");
        Class screen = vm.loadClass("app.hud.GameScreen");
        Object next = renderer.getField("instance").get(null);
        renderer.getMethod("stop").invoke(next);
        Method step = renderer.getMethod("step");
        Method key = renderer.getDeclaredMethod("keyPressed", int.class);
        key.setAccessible(true);
        for (int i = 0; i < 3000 && screen.getField("currentScreen").getInt(null) != 4; i++) {
            step.invoke(next);
            Thread.yield();
        }
        key.invoke(next, -7);
        step.invoke(next);
        assertEquals(3, screen.getField("currentStage").getInt(null));
    }

    private static ClassLoader freshVm() throws Exception {
        String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List urls = new ArrayList();
        String[] parts = path.split(java.io.File.pathSeparator);
        for (int i = 0; i < parts.length; i++) {
            urls.add(new java.io.File(parts[i]).toURI().toURL());
        }
        return new URLClassLoader((URL[]) urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    }
}
