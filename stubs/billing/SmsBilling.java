package billing;

/**
 * Stand-in for the operator's premium-SMS billing, which this host cannot reach (MicroEmulator has no
 * messaging API). It always answers unpaid.
 */
public class SmsBilling {

    static SmsBilling service = new SmsBilling();

    /** Charges the purchase by an SMS to shortCode; true when paid. */
    public static boolean charge(String shortCode, String message) {
        return service.answer(shortCode, message);
    }

    boolean answer(String shortCode, String message) {
        return false;
    }
}
