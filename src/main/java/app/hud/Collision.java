package app.hud;

/**
 * An axis-aligned box in px: (x, y) is the top-left corner. Used for hit boxes and for the
 * camera (HudScreen.viewport), where width and height are the level's size.
 */
public class Collision {
  public int x, y, width, height;

  public Collision(int x, int y, int width, int height) {
    set(x, y, width, height);
  }

  public void set(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  // Moves the box and keeps its size.
  public void setPos(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public int left() {
    return x;
  }

  public int right() {
    return x + width;
  }

  // The left and top edges are inside, the right and bottom ones outside.
  public boolean contains(int px, int py) {
    return px >= x && px < x + width && py >= y && py < y + height;
  }

  // True when the two boxes overlap; a box with no area overlaps nothing.
  public static boolean intersects(Collision a, Collision b) {
    if (a == null || b == null || a.width <= 0 || a.height <= 0 || b.width <= 0 || b.height <= 0)
      return false; 
    return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
  }
}
