package app.hud;

/**
 * GameScreen's per-screen helper: owns the loading screen and brackets every screen change with it.
 */
public class DeviceInput {

    public static LoadScreen loadScreen;
    public int idleTicks;
    public int state;

    public DeviceInput(GameScreen owner) {
        loadScreen = new LoadScreen(owner);
    }

    /** Frees what the screen just left held. */
    public void beginScreenChange() {
        loadScreen.release();
    }

    /** Prepares the new screen's loading work. */
    public void endScreenChange() {
        loadScreen.beginLoad();
    }

    public void update() {
        idleTicks++;
    }

    /** True while no background load runs. */
    public static boolean isReady() {
        return LoadScreen.isLoadIdle();
    }

    public static void prepare() {
    }
}
