package unnamed;

import app.hud.GameScreen;
import org.junit.BeforeClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Starts the MIDlet in MicroEmulator's headless host once per test JVM; tests then step its frames and press keys. */
public abstract class Play {

    protected static Renderer game;

    @BeforeClass
    public static void boot() throws Exception {
        if (Renderer.instance == null) {
            // record stores go to files under a fresh home, so they outlive a restart of the MIDlet but not the test JVM
            System.setProperty("user.home", java.nio.file.Files.createTempDirectory("rms").toString());
            start();
        }
    }

    /** Starts the MIDlet as the emulator does; its frame loop is stopped so that tests step the frames. */
    protected static void start() {
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
                "--resizableDevice", "208", "208", "unnamed.GameMidlet"});
        game = Renderer.instance;
        game.stop();
    }

    /** The game loaded anew, as in a new VM, over the same record stores: its classes, started headless and stopped. */
    protected static ClassLoader startInFreshVm() throws Exception {
        String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        String[] parts = path.split(java.io.File.pathSeparator);
        java.net.URL[] urls = new java.net.URL[parts.length];
        for (int i = 0; i < parts.length; i++) {
            urls[i] = new java.io.File(parts[i]).toURI().toURL();
        }
        ClassLoader vm = new java.net.URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        vm.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) new String[] {
            "--rms", "file", "--appclassloader", "system", "--resizableDevice", "208", "208", "unnamed.GameMidlet"});
        Class renderer = vm.loadClass("unnamed.Renderer");
        renderer.getMethod("stop").invoke(renderer.getField("instance").get(null));
        return vm;
    }

    /** Steps the game of startInFreshVm until its screen is the one given. */
    protected static void stepFreshVm(ClassLoader vm, int screen, int maxFrames) throws Exception {
        Class renderer = vm.loadClass("unnamed.Renderer");
        Object next = renderer.getField("instance").get(null);
        java.lang.reflect.Field current = vm.loadClass("app.hud.GameScreen").getField("currentScreen");
        for (int i = 0; i < maxFrames && current.getInt(null) != screen; i++) {
            renderer.getMethod("step").invoke(next);
            Thread.sleep(1);
        }
        assertEquals(screen, current.getInt(null));
    }

    protected static void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.step();
        }
    }

    /** Presses and releases a key, then runs the frame that reads it. */
    protected static void press(int key) {
        game.keyPressed(key);
        game.keyReleased(key);
        game.step();
    }

    /** Steps frames until the screen shows; a millisecond a frame lets the background loading run. */
    protected static void waitFor(int screen, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            if (GameScreen.currentScreen == screen) {
                return;
            }
            game.step();
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("screen " + screen + " not reached; on " + GameScreen.currentScreen);
    }

    /** Logo, loading bar, sound prompt (answered yes or no), title: the main menu. */
    protected static void startToMenu(boolean sound) {
        waitFor(4, 3000);
        press(sound ? -6 : -7);
        waitFor(2, 200);
    }

    /** From the main menu with progress: story, continue, and in stage select the reached stage. */
    protected static void chooseReachedStage() throws Exception {
        choose(1);
        frames(2);
        press(-7);
        waitFor(32, 50);
        frames(2);
        press(-5);
        frames(1);
    }

    /** From the main menu: story, the intro skipped, stage select's first row: stage 20, loaded. */
    protected static void enterStageTwenty() throws Exception {
        choose(1);
        waitFor(31, 20);
        frames(15);
        press(-7);
        waitFor(32, 200);
        frames(2);
        press(-5);
        waitFor(20, 20);
        for (int i = 0; i < 400 && GameScreen.loadingProgress < 60; i++) {
            game.step();
        }
        assertEquals(60, GameScreen.loadingProgress);
    }

    /** Moves the main-menu arrow to entry n (1 to 6) with the down key and chooses it. */
    protected static void choose(int n) throws Exception {
        frames(8);
        java.lang.reflect.Field arrow = GameScreen.class.getDeclaredField("mainMenuIndex");
        arrow.setAccessible(true);
        while (arrow.getInt(gameScreen()) != n) {
            press(-2);
        }
        press(-5);
    }

    protected static GameScreen gameScreen() throws Exception {
        java.lang.reflect.Field f = Renderer.class.getDeclaredField("game");
        f.setAccessible(true);
        return (GameScreen) f.get(game);
    }
}
