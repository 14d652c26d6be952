package app.hud;

/**
 * Build settings: the left x of the text pages, and the start-up value.
 */
public class Config {

    public static int textStyle = 24;
    public static int startupValue = 0;
}
