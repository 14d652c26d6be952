package app.hud;

/**
 * The enemies of PlayScene (kinds 13 and 19 soldiers, 17 and 20 bosses, 21 the launch pad; world
 * px, drawn at x + viewport.x, y + viewport.y) and of JoustGame (10 lane thrower, 11 the villain,
 * 12 the boss; screen px). x/y is the body centre (PlayScene) or the anchor JoustGame draws at.
 *
 * stateTime counts frames since setState(): move() adds one (PlayScene 22, the intros, JoustGame)
 * and so does checkHit() (PlayScene 260's battle and 23's pad, which do not call move()); tick()
 * never does, because 260 calls it several times a frame.
 *
 * JoustGame moves kinds 10..12 by posX and posY (the shooter slides in by posX, the boss rises
 * by posY, the dart window is posY - 70..-40); move() copies them into x and y.
 */
public class Lance {
    public int kind, x, y, state, stateTime, hitsLeft, hitX, hitY, angle, pose, posY, posX;
    public boolean visible = true, noShadow = true;
    public Collision hitBox;
    public Projectile shot;

    private int anim, rangeMin = -1000, rangeMax = 1000, attack;

    public Lance(int kind, int x, int y, int variant) {
        this.kind = kind;
        this.x = posX = x;
        this.y = posY = y;
        hitsLeft = kind == 12 ? 6 : kind == 17 ? 15 : kind == 20 ? 10 : kind == 13 || kind == 19 ? 2 : 1;
        hitBox = new Collision(x - 12, y - 12, 24, 24);
        // The villain walks in on stage 24; the others start idle (PlayScene waits for 1 on 19/20).
        setState(kind == 11 ? 2 : 1);
        tick();
        updateFrame();
    }

    private boolean joust() {
        return kind <= 12;
    }

    public void setState(int s) {
        state = s;
        stateTime = 0;
    }

    public void setRange(int min, int max) {
        rangeMin = min;
        rangeMax = max;
    }

    /** Per-frame bookkeeping: screen hit point and hit box follow x/y. */
    public void tick() {
        hitX = x;
        hitY = y;
        if (!joust() && HudScreen.viewport != null) {
            hitX += HudScreen.viewport.x;
            hitY += HudScreen.viewport.y;
        }
        hitBox.x = hitX - hitBox.width / 2;
        hitBox.y = hitY - hitBox.height / 2;
    }

    public void move() {
        if (joust()) {
            x = posX;
            y = posY;
        }
        advance();
        // The villain's shot exists by the frame JoustGame aims it (stateTime 6 of state 3).
        if (kind == 11 && state == 3 && stateTime == 5 && shot == null) {
            shot = new Projectile(0, x, y, 90, 8, false);
        }
    }

    public void checkHit() {
        advance();
    }

    /** One frame of the state clock and the states that end by themselves. */
    private void advance() {
        stateTime++;
        switch (kind) {
            case 10:   // a throw lasts past its release at 4
            case 19:   // a soldier's throw
                if (state == 3 && stateTime > 8) {
                    setState(1);
                }
                break;
            case 20:   // the laser: aim at 1, beam from 9, damage at 11
                if (state == 3 && stateTime > 14) {
                    setState(1);
                }
                break;
            case 11:   // stage-24 villain: 16 -> 18 -> 19 -> 1, each over 7 frames
                if ((state == 16 || state == 18 || state == 19) && stateTime > 10) {
                    setState(state == 16 ? 18 : state == 18 ? 19 : 1);
                }
                break;
            default:
                break;
        }
        tick();
        updateFrame();
    }

    /** JoustGame's AI: the villain's walk-in, the boss's attack cycle. */
    public void think() {
        if (kind == 11 && state == 2 && angle != 1) {
            posX += 4;
            if (posX >= Math.min(60, rangeMax)) {
                setState(16);
            }
        } else if (kind == 12) {
            switch (state) {
                case 1:
                    if (stateTime > 20) {
                        setState(20);
                    }
                    break;
                case 20:
                case 21:
                case 22:
                    if (stateTime > (state == 22 ? 34 : 30)) {
                        setState(23);
                    }
                    break;
                case 23:
                    if (stateTime > 40) {
                        attack = (attack + 1) % 3;
                        setState(20 + attack);
                    }
                    break;
                default:
                    break;
            }
        }
        posX = Math.max(rangeMin, Math.min(rangeMax, posX));
    }

    /** Steps the animation. */
    public void animate() {
        anim++;
        updateFrame();
    }

    /** Picks the sprite (pose) for the kind and state. */
    public void updateFrame() {
        switch (kind) {
            case 10:
                pose = state == 3 ? (stateTime < 4 ? 0xac : 0xad) : 0xab;
                break;
            case 11:
                pose = 215 + (state == 2 ? anim / 2 % 2 : 0);
                break;
            case 12:
                pose = state == 22 && stateTime == 24 ? 224 : state >= 20 && state <= 23 ? 200 + state : 220;
                break;
            default:
                pose = 120 + kind * 2 + (state == 3 ? 1 : 0);
                break;
        }
    }

    public void draw() {
        updateFrame();
        int dx = x;
        int dy = y;
        if (!joust() && HudScreen.viewport != null) {
            // Sprites stand on their bottom edge; x/y here is the body centre.
            dx += HudScreen.viewport.x;
            dy += HudScreen.viewport.y + sprite().height / 2;
        }
        if (dx < -60 || dx > 268 || dy < -60 || dy > 300) {
            return;
        }
        if (state == 4 && anim % 2 == 1) {
            return;   // recoil blink
        }
        sprite().drawSprite(angle != 1, dx, dy);
    }

    /** JoustGame: draws part n of the current sprite over the backdrop. */
    public void setSprite(int n) {
        sprite().drawFrame(angle != 1, x, y, n);
    }

    private Frames sprite() {
        return Frames.sprites[Frames.indexOf(pose)];
    }
}
