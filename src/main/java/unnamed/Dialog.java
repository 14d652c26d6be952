package unnamed;

// A sound clip by id ("1.1", "2.4" ...): the resource /sound/<id>.wav.
public class Dialog
{
    public final String id;

    public Dialog(final String id) {
        this.id = id;
    }

    String resource() {
        return "/sound/" + this.id + ".wav";
    }
}
