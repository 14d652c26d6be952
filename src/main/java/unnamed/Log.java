/*
 * Recolours images pixel by pixel in one of two modes. In mapping mode, from and to are parallel
 * arrays of RGB colours. In tint mode, one colour replaces every pixel that is not fully
 * transparent. A static error method prints messages.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// A colour palette for recoloured images (from -> to pairs, or one colour for every opaque pixel), and the error log.
public class Log
{
    private final int[] from;
    private final int[] to;
    /**
     * -1 in mapping mode; recolour checks from, not tint.
     */
    private final int tint;

    public Log(final int[] from, final int[] to) {
        this.from = from;
        this.to = to;
        this.tint = -1;
    }

    public Log(final int rgb) {
        this.from = null;
        this.to = null;
        this.tint = rgb;
    }

    public Image recolour(final Image img) {
        final int w = img.getWidth();
        final int h = img.getHeight();
        final int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; ++i) {
            // Pixels with alpha 0 stay untouched in both modes.
            if ((argb[i] >>> 24) == 0) {
                continue;
            }
            if (this.from == null) {
                // The alpha is forced to opaque, so a half-transparent pixel becomes fully opaque.
                argb[i] = 0xFF000000 | this.tint;
                continue;
            }
            for (int c = 0; c < this.from.length; ++c) {
                // Compares RGB and ignores alpha, and the first match wins. With from {0xFF0000}
                // and to {0x0000FF}, 0x80FF0000 becomes 0x800000FF.
                if ((argb[i] & 0xFFFFFF) == this.from[c]) {
                    argb[i] = (argb[i] & 0xFF000000) | this.to[c];
                    break;
                }
            }
        }
        // true keeps the alpha channel of the array.
        return Image.createRGBImage(argb, w, h, true);
    }

    public static void error(final String where, final String msg) {
        // Concatenates without a separator, so callers end where with a colon.
        System.out.println(where + msg);
    }
}
