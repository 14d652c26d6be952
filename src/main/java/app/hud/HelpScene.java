/*
 * Paints a black 208 x 208 page that lists, in white, the three index fields of the HelpScene
 * built most recently.
 */
package app.hud;

import javax.microedition.lcdui.Graphics;

/**
 * Debug screen 6: shows the three indices that keys 1, 2 and 3 cycle.
 */
public class HelpScene {

    /**
     * Each constructor sets this, and the static paint() reads it, so a HelpScene must exist
     * before paint() runs.
     */
    private static HelpScene current;
    public int optionIndex;
    public int toggleIndex;
    public int pageIndex;

    public HelpScene(GameScreen owner) {
        current = this;
    }

    public static void update() {
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        g.setColor(0xFFFFFF);
        // Anchor 20 is TOP | LEFT.
        g.drawString("1: " + current.optionIndex, 10, 40, 20);
        g.drawString("2: " + current.toggleIndex, 10, 60, 20);
        g.drawString("3: " + current.pageIndex, 10, 80, 20);
    }
}
