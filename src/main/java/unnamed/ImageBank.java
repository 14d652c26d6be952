/*
 * Loads resources by entry number from one folder-like prefix. getImage caches images by number. A
 * failed load is logged, returns null and is not cached, so the next call tries again. nextImage
 * walks the entries from 0 with a cursor that release resets. getData reads a .dat entry whole.
 */
package unnamed;

import app.hud.GameScreen;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

// A numbered set of resources: entry i of bank "name" is the image /name/i.png or the data file /name/i.dat.
// Images load on first use and are cached; release() drops the cache and later reads load them again.
public class ImageBank
{
    /**
     * The image returned by the latest getImage, loadPalettedImage or nextImage call, which may be
     * null.
     */
    public Image image;
    private final String name;
    private Hashtable cache = new Hashtable();
    private int cursor;

    public ImageBank(final String name, final int count, final int hint) {
        this.name = name;
    }

    public ImageBank(final String name) {
        this(name, 0, 0);
    }

    public void load() throws IOException {
    }

    public Image getImage(final int i) {
        // The cache key is the boxed entry number.
        final Integer key = new Integer(i);
        Image img = (Image)this.cache.get(key);
        if (img == null) {
            try {
                img = Image.createImage("/" + this.name + "/" + i + ".png");
                this.cache.put(key, img);
            }
            catch (Exception ex) {
                Log.error("image err:", "/" + this.name + "/" + i + ".png");
            }
        }
        return this.image = img;
    }

    public Image loadPalettedImage(final int i, final byte palette) {
        final Image img = this.getImage(i);
        // Makes a new recoloured image on every call. Only the source image is cached.
        return this.image = GameScreen.colorPalettes[palette].recolour(img);
    }

    public Image nextImage() {
        // Returns entries 0, 1, 2 and so on, in turn, until release resets the cursor.
        return this.getImage(this.cursor++);
    }

    public byte[] getData(final int i) throws IOException {
        final InputStream in = ImageBank.class.getResourceAsStream("/" + this.name + "/" + i + ".dat");
        if (in == null) {
            // A missing resource becomes an IOException that carries its path.
            throw new IOException("/" + this.name + "/" + i + ".dat");
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[1024];
        int n;
        // Reads in 1024-byte chunks until the stream reports no more bytes.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public void release() {
        // Later getImage calls load the images again.
        this.cache = new Hashtable();
        this.cursor = 0;
    }

    public void close() {
        this.release();
        this.image = null;
    }

    public void update() {
    }
}
