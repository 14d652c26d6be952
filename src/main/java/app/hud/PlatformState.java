package app.hud;

/**
 * Which start logo the platform shows: 0 none, 1 slide-in, 2 blink, 3 and 4 centred then slide or blink, 5 single slide.
 */
public class PlatformState {

    public static int state = 1;
}
