/*
 * A full-screen canvas that draws every frame into a 208x208 offscreen image and centres it. A
 * thread calls step about every 80 ms while the canvas is shown. Key and pointer handlers on the
 * event thread leave the latest key in pendingKey under the Renderer.class lock, and set bit
 * masks. step copies pendingKey into keyCode, draws the current screen, drains tasks, repaints and
 * clears the per-frame key state. Saved records are 256 ints kept as one record in store "save".
 * At most one Player plays at a time.
 */
package unnamed;

import app.hud.GameScreen;
import app.hud.DeviceInput;
import app.hud.LoadScreen;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The full-screen canvas: frame loop, keys, saved records, sound and random numbers for the game.
public class Renderer extends Canvas implements Runnable
{
    /**
     * The value of keyCode, heldKey and pendingKey when no key is waiting or held.
     */
    public static final int NO_KEY = 268435455;
    /**
     * run sleeps for whatever is left of this. A 30 ms frame sleeps 50 ms; a frame of 75 ms or
     * more sleeps the 5 ms floor.
     */
    public static final int FRAME_MS = 80;
    public static Renderer instance;
    public static Graphics graphics;
    /**
     * Meaningful only inside step: it is set from pendingKey at the start and reset at the end.
     */
    public static int keyCode = NO_KEY;
    /**
     * The last pressed key until that same key is released; releasing another key leaves it.
     */
    public static int heldKey = NO_KEY;
    /**
     * One bit per mapKeyCode value: set on press, cleared on release.
     */
    public static int keyStates;
    /**
     * Bits of keys pressed, cleared at the end of every step.
     */
    public static int keyPresses;
    /**
     * 0 makes playMusic and playSound do nothing. Otherwise it is passed to
     * VolumeControl.setLevel, whose range is 0 to 100.
     */
    public static int soundGain;
    /**
     * Runnables run on the frame thread after each frame is drawn.
     */
    public static Vector tasks = new Vector();
    private static MIDlet midlet;
    /**
     * Only the latest key since the previous frame survives, because a second press overwrites it.
     */
    private static int pendingKey = NO_KEY;
    /**
     * Indexed by key + slot, and null until initialize or the first writeRecord.
     */
    private static int[] records;
    private static Random rand = new Random();
    /**
     * The one playing Player, for music or a sound. musicId is set only by playMusic.
     */
    private static Player music;
    private static String musicId;
    private final Image frame;
    private final GameScreen game;
    private volatile boolean running;
    private Thread thread;

    /**
     * instance and graphics are set before the GameScreen is created, so both are in place by
     * then.
     */
    public Renderer(final MIDlet owner) {
        Renderer.instance = this;
        Renderer.midlet = owner;
        this.setFullScreenMode(true);
        this.frame = Image.createImage(208, 208);
        Renderer.graphics = this.frame.getGraphics();
        this.game = new GameScreen(this);
    }

    public void start() {
        // running must be true before the thread starts, or run would exit at once.
        this.running = true;
        (this.thread = new Thread(this)).start();
    }

    public void stop() {
        this.running = false;
        // Waits for the current frame to end. Joining from the loop thread itself would wait
        // forever, so that case is skipped.
        if (this.thread != null && this.thread != Thread.currentThread()) {
            try {
                this.thread.join();
            }
            catch (InterruptedException ex) {}
        }
        this.thread = null;
    }

    public void run() {
        while (this.running) {
            final long t = System.currentTimeMillis();
            // the game stands still while another screen or an interruption hides the canvas
            if (this.isShown()) {
                this.step();
            }
            final long wait = FRAME_MS - (System.currentTimeMillis() - t);
            try {
                Thread.sleep((wait > 5L) ? wait : 5L);
            }
            catch (InterruptedException ex) {}
        }
    }

    // One frame: take the pending key, apply the requested screen, draw it, run queued tasks, show it.
    public void step() {
        // Uses the same lock as the key and pointer handlers, so a key set concurrently lands
        // either in this frame or in the next.
        synchronized (Renderer.class) {
            Renderer.keyCode = Renderer.pendingKey;
            Renderer.pendingKey = NO_KEY;
        }
        // Drawing code may narrow the clip, so every frame starts with the whole frame clipped in.
        Renderer.graphics.setClip(0, 0, 208, 208);
        // Applies any requested screen change before currentScreen is read below.
        this.game.changeScreen();
        final int screen = GameScreen.currentScreen;
        // Negative screens show the logo, and screens 0, 1, 4 and 5 are painted by the load
        // screen. Every other screen goes to GameScreen.paint.
        if (screen < 0) {
            LoadScreen.drawLogo();
        }
        else if (screen == 0 || screen == 1 || screen == 4 || screen == 5) {
            DeviceInput.loadScreen.paint();
        }
        else {
            this.game.paint(Renderer.graphics);
        }
        // Checks emptiness on each pass, so a task queued by a running task still runs in this
        // frame.
        while (!Renderer.tasks.isEmpty()) {
            final Runnable task = (Runnable)Renderer.tasks.elementAt(0);
            Renderer.tasks.removeElementAt(0);
            task.run();
        }
        this.repaint();
        // Cleared after the tasks, so tasks still see this frame's key.
        Renderer.keyCode = NO_KEY;
        Renderer.keyPresses = 0;
    }

    protected void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Anchor 3 is HCENTER | VCENTER, so a larger display shows the frame centred on black.
        g.drawImage(this.frame, this.getWidth() / 2, this.getHeight() / 2, 3);
    }

    protected void keyPressed(final int k) {
        synchronized (Renderer.class) {
            Renderer.pendingKey = k;
        }
        Renderer.heldKey = k;
        // The result of mapKeyCode is used as a bit index.
        Renderer.keyStates |= 1 << GameScreen.mapKeyCode(k);
        Renderer.keyPresses |= 1 << GameScreen.mapKeyCode(k);
        GameScreen.handleSkipKey(k);
    }

    protected void keyReleased(final int k) {
        Renderer.keyStates &= ~(1 << GameScreen.mapKeyCode(k));
        if (Renderer.heldKey == k) {
            Renderer.heldKey = NO_KEY;
        }
    }

    /**
     * Subtracts the centring margins. On a 240x320 display these are 16 and 56, so px 20 becomes x
     * 4.
     */
    protected void pointerPressed(final int px, final int py) {
        final int x = px - (this.getWidth() - 208) / 2;
        final int y = py - (this.getHeight() - 208) / 2;
        // The bottom strip sends -6 from its left half or -7 from its right half as a press
        // followed at once by a release.
        if (y >= 189) {
            this.keyPressed((x < 104) ? -6 : -7);
            this.keyReleased((x < 104) ? -6 : -7);
        }
        else if (y >= 38) {
            synchronized (Renderer.class) {
                // Rows 18 px high start at y 38, so y 74 queues key 1002. Touches above y 38 are
                // ignored, and these keys touch neither keyStates nor keyPresses.
                Renderer.pendingKey = 1000 + (y - 38) / 18;
            }
        }
    }

    protected void hideNotify() {
        GameScreen.handleInterrupt();
    }

    protected void showNotify() {
        GameScreen.restartMusic();
    }

    public static void initialize() throws IOException {
        // Seeds a new generator from the clock.
        Renderer.rand = new Random(System.currentTimeMillis());
        // Replaced before reading, so an empty store, or a failure partway, leaves zeros for the
        // unread entries.
        Renderer.records = new int[256];
        try {
            final RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                // Reads 256 ints from record 1; a shorter record throws and becomes the
                // IOException below.
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < Renderer.records.length; ++i) {
                    Renderer.records[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            throw new IOException(ex.toString());
        }
    }

    public static int readRecord(final int key, final int slot) {
        // Returns 0 before initialize or writeRecord has created the array.
        return (Renderer.records == null) ? 0 : Renderer.records[key + slot];
    }

    public static void writeRecord(final int value, final int key, final int slot) {
        if (Renderer.records == null) {
            Renderer.records = new int[256];
        }
        // Changes memory only; saveRecords writes the array to the store.
        Renderer.records[key + slot] = value;
    }

    public static void saveRecords() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < Renderer.records.length; ++i) {
                out.writeInt(Renderer.records[i]);
            }
            final byte[] data = bytes.toByteArray();
            final RecordStore store = RecordStore.openRecordStore("save", true);
            // Replaces record 1 when the store already has a record and adds it otherwise, so the
            // store holds one record of 1024 bytes.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            }
            else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            // Save errors are logged and not rethrown.
            Log.error("save err:", ex.toString());
        }
    }

    public static int random(final int a, final int b) {
        final int lo = (a < b) ? a : b;
        final int hi = (a < b) ? b : a;
        // Both ends are inclusive, and argument order does not matter; >>> 1 makes the draw
        // non-negative. random(5, 2) gives 2 + n % 4, which is 2 to 5.
        return lo + (Renderer.rand.nextInt() >>> 1) % (hi - lo + 1);
    }

    public static void fillScreen(final int rgb) {
        Renderer.graphics.setColor(rgb);
        Renderer.graphics.fillRect(0, 0, 208, 208);
    }

    public static void drawImageTransformed(final Image img, final int x, final int y, final int transform) {
        // Anchor 20 is TOP | LEFT.
        drawImageTransformed(img, x, y, 20, transform);
    }

    public static void drawImageTransformed(final Image img, final int x, final int y, final int anchor, final int transform) {
        Renderer.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public static void applyLayer(final Layer layer) {
    }

    public static void setMode(final int mode) {
        Renderer.graphics.setFont(javax.microedition.lcdui.Font.getDefaultFont());
    }

    // Music that loops: restarts only when another track is asked for.
    public static synchronized void playMusic(final Dialog track) {
        // The same track does not restart. musicId stays null when play fails, so the next call
        // tries again.
        if (Renderer.soundGain > 0 && !track.id.equals(Renderer.musicId)) {
            stopSound();
            Renderer.music = play(track, -1);
            Renderer.musicId = (Renderer.music == null) ? null : track.id;
        }
    }

    public static synchronized void playSound(final Dialog clip, final boolean loop) {
        if (Renderer.soundGain > 0) {
            // Also clears musicId, so a later playMusic with the current track starts it again.
            stopSound();
            Renderer.music = play(clip, loop ? -1 : 1);
        }
    }

    /**
     * loops of -1 repeats without end. A missing resource or any media error gives null.
     */
    private static Player play(final Dialog clip, final int loops) {
        try {
            final InputStream in = Renderer.class.getResourceAsStream(clip.resource());
            if (in == null) {
                return null;
            }
            final Player player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            player.prefetch();
            final VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(Renderer.soundGain);
            }
            player.setLoopCount(loops);
            player.start();
            return player;
        }
        catch (Throwable ex) {
            return null;
        }
    }

    public static synchronized void stopSound() {
        final Player player = Renderer.music;
        // The fields are cleared before closing, so they are reset even if close throws.
        Renderer.music = null;
        Renderer.musicId = null;
        if (player != null) {
            try {
                player.close();
            }
            catch (Throwable ex) {}
        }
    }

    public static void quit() {
        stopSound();
        if (Renderer.instance != null) {
            // The frame loop ends after its current pass.
            Renderer.instance.running = false;
        }
        if (Renderer.midlet != null) {
            Renderer.midlet.notifyDestroyed();
        }
    }
}
