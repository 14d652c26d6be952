package app.hud;

import javax.microedition.lcdui.Graphics;

import unnamed.Angles;
import unnamed.Renderer;

/**
 * A shot: the hero's bullet and the enemies' projectiles in LevelScene (world px, moved there by
 * LevelScene or Player), the dart and the enemy shot in JoustGame (screen px, moved by advance()).
 * x and y are the shot's centre.
 */
public class Projectile {
    public int x, y, prevX, prevY, screenX, screenY, type, angle;
    public boolean facingRight, hit = true;
    public Collision hitbox;
    private int speed, age;
    private boolean world;   // true: x/y are world px, drawn at x + viewport.x

    Projectile(int type, int x, int y, int angle, int speed, boolean world) {
        this.type = type;
        this.x = prevX = x;
        this.y = prevY = y;
        this.angle = angle;
        this.speed = speed;
        this.world = world;
        facingRight = Angles.scaledCos(angle, 10) >= 0;
        hitbox = new Collision(x - 5, y - 5, 10, 10);
        updateScreen();
    }

    /** True when the position is in solid ground of LevelScene's map, or below any map. */
    public boolean hitGround() {
        return y > 300 || Player.solidAt(x, y);
    }

    /** Re-centres the hitbox on x and y. */
    public void updateBounds() {
        hitbox.width = 10;
        hitbox.height = 10;
        hitbox.x = x - 5;
        hitbox.y = y - 5;
    }

    /** screenX/screenY and the hitbox follow x and y. */
    public void updateScreen() {
        updateBounds();
        screenX = x;
        screenY = y;
        if (world && HudScreen.viewport != null) {
            screenX += HudScreen.viewport.x;
            screenY += HudScreen.viewport.y;
        }
    }

    /** Type 5: its lifetime of 24 frames is over (called once a frame). */
    public boolean finished() {
        return ++age > 24;
    }

    /** One frame along angle (Angles convention: x += cos, y += sin, y down). */
    public void advance() {
        prevX = x;
        prevY = y;
        x += Angles.scaledCos(angle, speed);
        y += Angles.scaledSin(angle, speed);
        updateScreen();
    }

    public void draw() {
        Graphics g = Renderer.graphics;
        if (g == null) {
            return;
        }
        updateScreen();
        g.setColor(world ? 0xff6000 : speed > 10 ? 0xffffff : 0xff2020);
        g.fillArc(screenX - 3, screenY - 3, 7, 7, 0, 360);
        g.setColor(0);
        g.drawArc(screenX - 3, screenY - 3, 7, 7, 0, 360);
    }
}
