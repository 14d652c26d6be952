package app.hud;

/**
 * Build settings: the left x of the text pages.
 */
public class Config {

    public static int textX = 24;
}
