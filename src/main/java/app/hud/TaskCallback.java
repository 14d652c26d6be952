package app.hud;

/**
 * Queued on Renderer.tasks by the unlock screen: sends the purchase and acts on the answer. A refused
 * purchase leaves requestSent set, so the player asks again after going back, as the unlock screen's
 * back key clears it.
 */
public class TaskCallback implements Runnable {

    private final GameScreen owner;
    private final NetTask task;
    private final int[] stageInfo;

    public TaskCallback(GameScreen owner, NetTask task, int[] stageInfo) {
        this.owner = owner;
        this.task = task;
        this.stageInfo = stageInfo;
    }

    public void run() {
        if (task.send()) {
            GameScreen.generateSaveSlot(20 + stageInfo[0]);
            owner.statusMessage = null;
            owner.requestSent = false;
            GameScreen.requestScreen(GameScreen.fallbackScreen);
        } else {
            owner.requestAttempts++;
            owner.statusMessage = "K\u00edch ho\u1ea1t kh\u00f4ng th\u00e0nh c\u00f4ng.";
        }
    }
}
