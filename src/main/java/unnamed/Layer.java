package unnamed;

// A graphics layer slot of GameScreen.graphicsBanks; none is ever filled.
public class Layer
{
}
