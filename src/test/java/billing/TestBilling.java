package billing;

/** Test-only: makes the billing stand-in answer as a test needs, and counts the requests. */
public class TestBilling extends SmsBilling {

    public static int requests;
    public static String lastShortCode;
    private final boolean paid;

    private TestBilling(boolean paid) {
        this.paid = paid;
    }

    public static void answer(boolean paid) {
        SmsBilling.service = new TestBilling(paid);
    }

    boolean answer(String shortCode, String message) {
        requests++;
        lastShortCode = shortCode;
        return paid;
    }
}
