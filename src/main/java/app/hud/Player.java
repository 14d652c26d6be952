package app.hud;

import javax.microedition.lcdui.Graphics;

import unnamed.Renderer;

/**
 * The hero of every stage. worldX/worldY is the feet position: world px in LevelScene, screen px
 * in PlayScene and JoustGame. LevelScene draws at screenX/screenY (set by syncScreen()); the other
 * scenes never call syncScreen(), so draw() uses worldX/worldY there.
 *
 * Per-frame entry points: LevelScene update() (or animate()/step() in its cutscenes); PlayScene
 * move() + tick() (22, 260) or move()/fall()/jump() (23); JoustGame physics(), applyGravity(),
 * step(). stateFrame counts frames since setState(): update() and tick() add one, the scenes add
 * it themselves elsewhere.
 */
public class Player {
    private static final int HIT_TIME = 20;     // frames of immunity after a hit
    private static final int GRAVITY = 2, JUMP = -16, WALK = 6, BULLET_SPEED = 16;

    public int worldX, worldY, prevX, prevY, screenX, screenY, centerX, centerY;
    public int state, stateFrame, health, hitTimer, direction, itemId, spriteId;
    public int drawOffsetX, drawOffsetY, aimDx, aimDy, aimBase, halfWidth, dy;
    public boolean facingRight, hitThisFrame, hurt, dead, canMove, grounded;
    public Collision hitbox, swordBox;
    public Projectile bullet;

    private int character, vx, anim, groundY;
    private boolean scrolled;   // LevelScene: draw at screenX/screenY

    public Player(int character, int x, int y) {
        this.character = character;
        halfWidth = 8;
        hitbox = new Collision(x - halfWidth, y - 32, halfWidth * 2, 32);
        swordBox = new Collision(x - 8, y - 30, 16, 30);
        respawn(x, y, character);
    }

    public void setState(int s) {
        state = s;
        stateFrame = 0;
    }

    public void setPosition(int x, int y) {
        worldX = prevX = centerX = screenX = x;
        worldY = prevY = centerY = screenY = y;
        // A new or moved hero is the chasers' target at once, not the last one update() saw.
        Enemy.targetX = x;
        Enemy.targetY = y;
        groundY = y;
        vx = 0;
        dy = 0;
        updateHitbox();
    }

    /** New life at (x, y): full health, standing, no shot, not dead. */
    public void respawn(int x, int y, int character) {
        this.character = character;
        dead = false;
        health = 10;
        hitThisFrame = false;
        hitTimer = 0;
        bullet = null;
        canMove = true;
        facingRight = true;
        setPosition(x, y);
        setState(1);
    }

    public void updateHitbox() {
        hitbox.set(worldX - halfWidth, worldY - 32, halfWidth * 2, 32);
    }

    public void syncScreen() {
        scrolled = true;
        screenX = worldX;
        screenY = worldY;
        if (HudScreen.viewport != null) {
            screenX += HudScreen.viewport.x;
            screenY += HudScreen.viewport.y;
        }
    }

    /** LevelScene's full frame: input, movement on the map, the bullet, the state clock. */
    public void update() {
        scrolled = true;
        prevX = worldX;
        prevY = worldY;
        Enemy.targetX = worldX;
        Enemy.targetY = worldY;
        if (health <= 0 && state != 19) {
            setState(19);
            vx = 0;
            dy = -8;
        }
        if (canMove && state != 19) {
            readKeys();
        }
        if (character == 4) {
            fly();
        } else {
            walk();
        }
        clampToWorld();
        // Falling out of the map empties health, so the scene takes a life.
        if (worldY > 300) {
            health = 0;
        }
        if (bullet != null) {
            bullet.prevX = bullet.x;
            bullet.prevY = bullet.y;
            bullet.x += bullet.facingRight ? BULLET_SPEED : -BULLET_SPEED;
            bullet.updateScreen();
            if (bullet.screenX < -20 || bullet.screenX > 228) {
                bullet = null;
            }
        }
        tick();
        step();
        if (state == 8 && stateFrame == 2 && bullet == null) {
            bullet = new Projectile(1, worldX + (facingRight ? 16 : -16), worldY - 10, facingRight ? 0 : 180, 0, true);
        }
        updateHitbox();
        animate();
    }

    private void readKeys() {
        int key = Renderer.keyCode;
        boolean left = GameScreen.isKeyHeld(-3) || GameScreen.isKeyHeld(52);
        boolean right = GameScreen.isKeyHeld(-4) || GameScreen.isKeyHeld(54);
        boolean standing = state == 1 || state == 2;
        boolean fire = key == -5 || key == 53;
        if (character == 4) {
            // Flight: 5 places a board, 6 / 3 / up jumps forward.
            if (state == 1 && fire) {
                setState(26);
            } else if (state == 1 && (key == -4 || key == 54 || key == 51 || key == -1 || key == 50)) {
                facingRight = true;
                jump(5);
            }
            return;
        }
        if (standing || state == 3 || state == 14) {
            if (left != right) {
                facingRight = right;
                if (standing) {
                    vx = right ? WALK : -WALK;
                    if (state == 1) {
                        setState(2);
                    }
                } else {
                    vx = right ? WALK / 2 + 1 : -WALK / 2 - 1;
                }
            } else if (standing) {
                vx = 0;
                if (state == 2) {
                    setState(1);
                }
            }
        }
        if (!standing) {
            return;
        }
        if (key == -1 || key == 50 || key == 49 || key == 51) {
            if (key == 49 || key == 51) {
                facingRight = key == 51;
            }
            jump(key == 49 || key == 51 ? (facingRight ? WALK : -WALK) : vx);
        } else if (fire) {
            vx = 0;
            switch (direction) {
                case 0:
                    setState(6);   // cloak
                    break;
                case 2:
                case 4:
                    if (bullet == null) {
                        setState(8);
                    }
                    break;
                case 6:
                    setState(11);
                    break;
                default:
                    break;
            }
        }
    }

    /** Starts a jump (state 3) with horizontal speed speedX (PlayScene's jump() is another thing). */
    private void jump(int speedX) {
        setState(3);
        vx = speedX;
        dy = JUMP;
    }

    /** Ground movesets: walking against walls, gravity and landing on LevelScene's map. */
    private void walk() {
        if (state == 19) {
            dy += GRAVITY;
            worldY += dy;
            return;
        }
        boolean air = state == 3 || state == 14 || state == 15;
        if (state == 12) {
            vx = stateFrame < 5 ? (facingRight ? -3 : 3) : 0;
        } else if (!air && (state != 2 || !canMove)) {
            vx = 0;
        }
        for (int i = Math.abs(vx); i > 0; i--) {
            int nx = worldX + (vx > 0 ? 1 : -1);
            // The world's edges (worldMin .. worldMax) stop the hero as a wall does.
            if (solidAt(nx + (vx > 0 ? halfWidth : -halfWidth), worldY - 4)
                    || HudScreen.worldMax > HudScreen.worldMin && (nx < HudScreen.worldMin || nx > HudScreen.worldMax)) {
                break;
            }
            worldX = nx;
        }
        if (!air && !solidAt(worldX, worldY + 1)) {
            air = true;
            dy = 0;
            if (state == 1 || state == 2) {
                setState(14);
            }
        }
        if (!air) {
            dy = 0;
            return;
        }
        dy += GRAVITY;
        if (dy > 12) {
            dy = 12;
        }
        if (dy < 0) {
            worldY += dy;
        } else {
            for (int i = dy; i > 0; i--) {
                if (solidAt(worldX, worldY + 1)) {
                    dy = 0;
                    vx = 0;
                    if (state == 3 || state == 14 || state == 15) {
                        setState(1);
                    }
                    return;
                }
                worldY++;
            }
        }
        if (state == 3 && dy >= 0) {
            setState(14);
        }
    }

    /** Screen 280: no map; LevelScene holds the hero on its boards and tests the landings. */
    private void fly() {
        if (state == 3 || state == 14 || state == 15 || state == 19) {
            if (state == 15 || state == 19) {
                vx = 0;
            }
            worldX += vx;
            worldY += dy;
            dy += GRAVITY;
        }
    }

    /** stateFrame, the timed state exits, the immunity after a hit, damage in states 12 and 17. */
    public void tick() {
        if ((state == 12 || state == 17) && stateFrame == 0 && !hitThisFrame) {
            health -= 2;
            hitThisFrame = true;
            hitTimer = 0;
        }
        countHit();
        stateFrame++;
        int back = direction == 3 ? 21 : 1;
        switch (state) {
            case 18:   // PlayScene 22: entry, then auto-fire
                if (stateFrame > 10) {
                    setState(27);
                }
                break;
            case 22:   // PlayScene 260: throw
                if (stateFrame > 4) {
                    setState(20);
                }
                break;
            case 34:   // PlayScene 260: knocked back
                if (stateFrame > 10) {
                    setState(20);
                }
                break;
            case 3:    // flight take-off: the board drops over frames 0..8
                if (character == 4 && stateFrame > 8) {
                    setState(14);
                }
                break;
            case 6:
                if (stateFrame > 40) {
                    setState(1);
                }
                break;
            case 8:
                if (stateFrame > 10) {
                    setState(1);
                }
                break;
            case 26:   // flight: the board appears on frame 6 and the hero may jump to it at once
                if (stateFrame > 6) {
                    setState(1);
                }
                break;
            case 11:
                if (stateFrame > 7) {
                    setState(1);
                }
                break;
            case 10:
                if (stateFrame > 11) {
                    setState(21);
                }
                break;
            case 16:
                if (stateFrame > 21) {
                    setState(1);
                }
                break;
            case 12:
            case 17:
                if (stateFrame > 8) {
                    setState(back);
                }
                break;
            case 23:
            case 24:
            case 25:
                if (stateFrame > 8) {
                    setState(1);
                }
                break;
            default:
                break;
        }
    }

    private void countHit() {
        if (hitThisFrame && ++hitTimer > HIT_TIME) {
            hitThisFrame = false;
            hitTimer = 0;
        }
    }

    /** LevelScene: picks spriteId and the draw offsets for the state; no movement, no counting. */
    public void animate() {
        scrolled = true;
        pickSprite();
    }

    private void pickSprite() {
        switch (character) {
            case 1:
                spriteId = state == 2 ? WALK_CYCLE[anim % 4] : 75;
                break;
            case 2:
                spriteId = 84;
                break;
            case 3:
                spriteId = 14;
                break;
            case 4:
                spriteId = 16;
                break;
            default:
                spriteId = 66;
                break;
        }
        drawOffsetX = 0;
        drawOffsetY = 0;
    }

    private static final int[] WALK_CYCLE = {75, 73, 75, 74};

    /** The animation clock (and JoustGame's per-frame bookkeeping); does not touch stateFrame. */
    public void step() {
        anim++;
        if (!scrolled) {
            countHit();
            if (state == 28 && stateFrame <= 1 && bullet == null) {
                bullet = new Projectile(0, worldX, worldY - 30, 270, 12, false);
            }
            updateHitbox();
        }
    }

    /** JoustGame: moves by dy, keeps x inside the world bounds and the feet on the foot line. */
    public void physics() {
        worldY += dy;
        if (worldY >= groundY) {
            worldY = groundY;
            dy = 0;
        }
        // Only stage 240 (grounded) walks freely; stage 24 places the player on its lanes.
        if (grounded) {
            clampToWorld();
        }
        updateHitbox();
    }

    private void clampToWorld() {
        if (HudScreen.worldMax > HudScreen.worldMin) {
            worldX = Math.max(HudScreen.worldMin, Math.min(HudScreen.worldMax, worldX));
        }
    }

    public void applyGravity() {
        if (worldY < groundY) {
            dy += GRAVITY;
        }
    }

    /** PlayScene: brings the body to centerX/centerY at once. */
    public void move() {
        worldX = centerX;
        worldY = centerY;
        updateHitbox();
        // Stage 23 calls move() but never tick(): its states 32 (advance) and 33 (pushed back, at
        // the start and after a gate) count the hit immunity here, and 33 turns into 32 by itself.
        if (state == 32 || state == 33) {
            countHit();
            if (state == 33 && ++stateFrame > 16) {
                setState(32);
            }
        }
    }

    /** PlayScene 23: the vertical part of move(); y belongs to PlayScene there. */
    public void fall() {
        countHit();
        updateHitbox();
    }

    /** PlayScene 23: the horizontal part of move(). */
    public void jump() {
        worldX = centerX;
        updateHitbox();
    }

    public void draw() {
        Graphics g = Renderer.graphics;
        if (g == null) {
            return;
        }
        int x = worldX;
        int y = worldY;
        if (scrolled) {
            x = screenX + drawOffsetX;
            y = screenY - drawOffsetY - HudScreen.screenShake;
        } else {
            pickSprite();
        }
        // Blink while immune or hurt.
        if (!(hitThisFrame ? hitTimer % 2 == 1 : hurt && anim % 2 == 1)) {
            int i = Frames.indexOf(spriteId);
            if (Frames.sprites != null && i >= 0 && i < Frames.sprites.length && Frames.sprites[i] != null) {
                Frames.sprites[i].drawSprite(facingRight, x, y);
            }
        }
        if (scrolled && bullet != null) {
            bullet.draw();
        }
    }

    /** LevelScene: the item name over the hero while it shows the item (state 7). */
    public void drawItem(Graphics g, int itemId) {
        if (g == null || state != 7 || itemId < 1 || itemId > HudScreen.noticeTexts.length) {
            return;
        }
        g.setColor(0xFFFF4A);
        g.drawString(HudScreen.noticeTexts[itemId - 1], screenX, screenY - 50, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /** LevelScene.isSolidAt without its exceptions: outside the map (or with no map) is empty. */
    static boolean solidAt(int x, int y) {
        if (x < 0 || y < 0) {
            return false;
        }
        try {
            return LevelScene.isSolidAt(x, y);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
