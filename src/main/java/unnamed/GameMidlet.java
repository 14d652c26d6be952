package unnamed;

import app.hud.GameScreen;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet that starts the game: shows the Renderer canvas and runs its frame loop.
public class GameMidlet extends MIDlet
{
    private Renderer canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new Renderer(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.start();
        }
        else {
            GameScreen.restartMusic();
        }
    }

    protected void pauseApp() {
        GameScreen.handleInterrupt();
    }

    protected void destroyApp(final boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.stop();
        }
        Renderer.stopSound();
    }
}
