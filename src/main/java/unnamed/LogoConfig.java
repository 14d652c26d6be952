package unnamed;

// Layout of the start logo.
public class LogoConfig
{
    public static int logoSteps = 8;
    public static int logoY = 121;
}
