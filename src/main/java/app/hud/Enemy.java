package app.hud;

/**
 * LevelScene's enemies and bosses. x/y is the feet position in world px; screenX/screenY is set by
 * syncScreen(). Types: 1, 2, 3 flyers / duel opponents (mode 1), 4 ground patrol, 5 melee walker,
 * 6 rusher, 7 and 8 airborne (8 chases), 9 ground enemy that flies off when defeated, 18 the boss.
 * LevelScene moves the projectiles; the enemy only creates them (on frame 3 of an attack).
 */
public class Enemy {
    /** The hero's position, kept by Player.update() for the chasers. */
    static int targetX, targetY;

    public int x, y, type, state, stateFrame, hp, turnFrame, screenX, screenY;
    public int patrolMin, patrolMax, attackKind, rangeMin, rangeMax, bobOffset, hitFlash, speed, spriteId;
    public boolean facingRight, patrolling = true, hurt;
    public Collision hitbox;
    public Projectile projectile;

    private int mode, anim;

    public Enemy(int type, int x, int y, int mode) {
        this.type = type;
        this.mode = mode;
        this.x = x;
        this.y = y;
        patrolMin = patrolMax = x;
        speed = 2;
        hp = type == 18 ? 8 : type == 4 ? 2 : 1;
        int w = type == 18 ? 48 : 24;
        hitbox = new Collision(x - w / 2, y - (type == 18 ? 64 : 40), w, type == 18 ? 64 : 40);
        setState(passiveState());
        animate();
        syncScreen();
    }

    private int passiveState() {
        return type == 5 || type == 6 || type == 18 ? 6 : 1;
    }

    public void setState(int s) {
        state = s;
        stateFrame = 0;
    }

    public void setPatrol(int min, int max) {
        patrolMin = min;
        patrolMax = max;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        syncScreen();
    }

    public void syncScreen() {
        screenX = x;
        screenY = y;
        if (HudScreen.viewport != null) {
            screenX += HudScreen.viewport.x;
            screenY += HudScreen.viewport.y;
        }
        hitbox.x = x - hitbox.width / 2;
        hitbox.y = y - hitbox.height;
    }

    public void update() {
        move();
        think();
    }

    /** AI, timed state exits, the attack's projectile, stateFrame and the animation. */
    public void think() {
        if (state == 4 && stateFrame == 0) {
            hp--;   // a bullet hit
        }
        boolean duel = mode == 1 && !patrolling;
        int idle = mode == 1 ? 2 : passiveState();
        if (stateFrame == 3 && projectile == null) {
            switch (state) {
                case 3:
                    if (mode == 1) {
                        // L1 flyers drop (7) or lob (9); a duel opponent lobs (4); the level-5
                        // opponent (hp 3 set by LevelScene) shoots straight (1).
                        fire(duel ? (hp >= 3 ? 1 : 4) : type == 1 ? 7 : 9);
                    }
                    break;
                case 15:
                    fire(3);
                    break;
                case 9:
                    fire(5);
                    break;
                case 10:
                    fire(4);
                    break;
                default:
                    break;
            }
        }
        stateFrame++;
        switch (state) {
            case 1:
                if (mode == 1 && stateFrame > 10) {
                    setState(2);   // flyers search, duel opponents get ready
                }
                break;
            case 3:
                if (stateFrame > (type == 18 ? 36 : 12)) {
                    setState(idle);
                }
                break;
            case 9:
            case 10:
            case 11:
            case 15:
                if (stateFrame > 12) {
                    setState(idle);
                }
                break;
            case 26:
                if (stateFrame > 34) {
                    setState(idle);
                }
                break;
            case 4:
                if (stateFrame > 8) {
                    setState(hp <= 0 ? 14 : idle);
                }
                break;
            case 5:
                if (stateFrame > 22) {
                    if (type == 3) {
                        facingRight = true;
                        setState(2);   // breaks free and runs
                    } else {
                        setState(7);   // tied
                    }
                }
                break;
            default:
                break;
        }
        animate();
        syncScreen();
    }

    private void fire(int kind) {
        int angle = facingRight ? 0 : 180;
        projectile = new Projectile(kind, x + (facingRight ? 10 : -10), y - (mode == 1 ? 10 : 20), angle, 0, true);
    }

    /** Patrol, chase, rush and the defeat exit; movement only. */
    public void move() {
        int dir = facingRight ? 1 : -1;
        switch (state) {
            case 1:
            case 2:
            case 6:
                if (type == 8 && state == 2) {
                    facingRight = targetX > x;
                    x += facingRight ? 4 : -4;
                    // It settles 20 px above the hero's feet: in reach of the sword (up to 50 px
                    // above the feet) and of the bullet (LevelScene sweeps it 20..30 px up).
                    y += targetY - 20 > y ? 2 : targetY - 20 < y ? -2 : 0;
                    break;
                }
                // State 6 is the walk of types 5, 6 and the boss; their state 1 stands (the
                // screen-302 ambush holds its six in state 1 while the camera shows them).
                if (!patrolling || speed == 0 || state == 1 && passiveState() == 6) {
                    break;
                }
                if (type == 5 && Math.abs(targetX - x) < 160 && Math.abs(targetY - y) < 40) {
                    facingRight = targetX > x;
                    dir = facingRight ? 1 : -1;
                }
                x += dir * speed;
                if (patrolMax > patrolMin) {
                    if (x >= patrolMax) {
                        x = patrolMax;
                        facingRight = false;
                    } else if (x <= patrolMin) {
                        x = patrolMin;
                        facingRight = true;
                    }
                } else {
                    x -= dir * speed;   // no patrol range: stand
                }
                break;
            case 3:
                if (type == 6 && stateFrame < 10) {
                    x += dir * 8;
                }
                break;
            case 4:
                if (stateFrame < 4) {
                    x -= dir * 2;
                }
                break;
            case 14:
                if (type == 9) {
                    x -= dir * 6;
                    y -= 8;
                } else if (type == 6) {
                    x -= dir * 8;
                } else if (type != 18 && stateFrame > 4 && y < 1000) {
                    y += 8;   // drops out of sight (screen 21 removes it below the screen)
                }
                break;
            default:
                break;
        }
        syncScreen();
    }

    /** Sprite, hover bob and hit flash; no movement, no counting. */
    public void animate() {
        anim++;
        bobOffset = mode == 1 || type == 7 || type == 8 ? (anim / 2 % 4 < 2 ? 0 : 3) : 0;
        if (hitFlash > 0) {
            hitFlash--;
        }
        spriteId = state == 14 || state == 4 ? 147 : 110 + type * 3 + (state == 3 || state == 26 ? 1 : 0);
    }

    /** Boss only, after update(): steps forward during the melee swing. */
    public void updateAttack() {
        if (state == 3 && stateFrame >= 20 && stateFrame <= 28) {
            x += facingRight ? 2 : -2;
            syncScreen();
        }
    }

    /**
     * Sets rangeMin/rangeMax to the world-x span that the searchlight reaches at height targetY:
     * the cone starts 45 px above the feet and is 80 px out and 60 px wide 200 px down.
     */
    public void aimAt(int targetY) {
        int depth = Math.max(0, targetY - (y - 45 + bobOffset));
        int centre = x + (facingRight ? 1 : -1) * 80 * depth / 200;
        int half = 30 * depth / 200;
        rangeMin = centre - half;
        rangeMax = centre + half;
    }

    public void draw() {
        if (!((hitFlash > 0 || hurt) && anim % 2 == 1)) {
            int i = Frames.indexOf(spriteId);
            if (Frames.sprites != null && i >= 0 && i < Frames.sprites.length && Frames.sprites[i] != null) {
                Frames.sprites[i].drawSprite(facingRight, screenX, screenY - bobOffset - HudScreen.screenShake);
            }
        }
        if (projectile != null) {
            projectile.draw();
        }
    }
}
