package app.hud;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite table. sprites[indexOf(id)] is the sprite with that id. Sprite id n below 101 is
 * image n of the "actor" bank (HudScreen.actorSheet, the characters); ids 101 to 279 are image n
 * of the "enemy" bank (HudScreen.enemySheet). Any other id gives sprite 0.
 *
 * A sprite is drawn with x at its horizontal centre and y at its bottom edge (the feet line);
 * orient false mirrors it. The base pose (frame -1) and the animation parts (frames 21 and up)
 * all draw the sprite's one image.
 */
public class Frames {
  public static Frames[] sprites = new Frames[280];

  static {
    for (int i = 0; i < sprites.length; i++)
      sprites[i] = new Frames(i); 
  }

  public static int indexOf(int spriteId) {
    int index = (spriteId >= 0 && spriteId < sprites.length) ? spriteId : 0;
    sprites[index].resolve();
    return index;
  }

  public int width = 24, height = 32;
  private final int id;
  private Image image, flash;
  private int flashEffect;

  private Frames(int id) {
    this.id = id;
  }

  // Finds the image once its bank exists; width and height follow it.
  private void resolve() {
    if (image != null)
      return; 
    unnamed.ImageBank bank = (id < 101) ? HudScreen.actorSheet : HudScreen.enemySheet;
    if (bank == null)
      return; 
    image = bank.getImage(id);
    width = image.getWidth();
    height = image.getHeight();
  }

  public void drawSprite(boolean orient, int x, int y) {
    drawSpriteSheet(orient, x, y, -1, 0);
  }

  public void drawFrame(boolean orient, int x, int y, int frame) {
    drawSpriteSheet(orient, x, y, frame, 0);
  }

  // effect 4 draws the sprite as a yellow silhouette, effect 5 as a white one.
  public void drawSpriteSheet(boolean orient, int x, int y, int frame, int effect) {
    resolve();
    int color = 0;
    if (effect == 4)
      color = 0xFAF906; 
    if (effect == 5)
      color = 0xFFFFFF; 
    Image img = image;
    if (effect == 4 || effect == 5) {
      if (flash == null || flashEffect != effect) {
        flash = new unnamed.Log(color).recolour(image);
        flashEffect = effect;
      } 
      img = flash;
    } 
    unnamed.Renderer.drawImageTransformed(img, x, y, Graphics.BOTTOM | Graphics.HCENTER, orient ? 0 : 2);
  }
}
