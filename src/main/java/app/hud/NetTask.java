package app.hud;

import billing.SmsBilling;

/**
 * One purchase request: the SMS to the short code that unlocks a stage group.
 */
public class NetTask {

    private final String shortCode;
    private final String message;

    public NetTask(GameScreen owner, String shortCode, int stageNumber) {
        this.shortCode = shortCode;
        this.message = "gamename_v1 " + stageNumber;
    }

    /** Sends the request; true when the purchase went through. */
    public boolean send() {
        return SmsBilling.charge(shortCode, message);
    }
}
