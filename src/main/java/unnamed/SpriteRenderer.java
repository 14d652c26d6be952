/*
 * Draws sub-rectangles of images onto Renderer.graphics, either untransformed with a caller's
 * anchor or with a transform at the top-left.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// Draws parts of images on Renderer.graphics.
public class SpriteRenderer
{
    public static void drawRegion(final Image img, final int x, final int y, final int sx, final int sy, final int w, final int h, final int anchor) {
        Renderer.graphics.drawRegion(img, sx, sy, w, h, 0, x, y, anchor);
    }

    public static void drawRegionTransformed(final Image img, final int x, final int y, final int sx, final int sy, final int w, final int h, final int transform) {
        // Anchor 20 is TOP | LEFT.
        Renderer.graphics.drawRegion(img, sx, sy, w, h, transform, x, y, 20);
    }
}
