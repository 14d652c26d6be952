package unnamed;

import app.hud.LoadScreen;

// One background loading step of the loading screen.
public class LoadTask implements Runnable
{
    public void run() {
        try {
            LoadScreen.loadByThread();
        }
        finally {
            LoadScreen.cancelLoad();
        }
    }
}
