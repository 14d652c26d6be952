/*
 * Runs the stage purchase flow against TestBilling, whose answer each test sets and whose request
 * count and last short code it checks. The menu and currentStage 1 are set up once, and the tests
 * share that static state, so their order matters.
 */
package unnamed;

import app.hud.GameScreen;
import billing.TestBilling;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Name order makes a_, b_ and c_ run in sequence; TestBilling.requests counts across them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnlockTest extends Play {


    @BeforeClass
    public static void toMenuWithProgress() {
        startToMenu(false);
        GameScreen.currentStage = 1;
    }

    @Test
    public void a_unpaidPurchaseShowsTheFailureAndKeepsTheStageLocked() throws Exception {
        TestBilling.answer(false);
        chooseReachedStage();
        assertEquals(5000, GameScreen.currentScreen);
        assertEquals(1, field("stageNumber"));
        // No status message before any purchase attempt.
        assertNull(status());
        press(-6);
        press(-6);
        // Two presses of -6 made one billing request.
        assertEquals(1, TestBilling.requests);
        assertEquals("50001", TestBilling.lastShortCode);
        assertEquals(5000, GameScreen.currentScreen);
        assertTrue(status().length() > 0);
        assertEquals(1, field("requestAttempts"));
        press(-7);
        waitFor(2, 10);
        chooseReachedStage();
        assertEquals(5000, GameScreen.currentScreen);
        press(-6);
        // The count is cumulative, so the retry brings it to 2.
        assertEquals(2, TestBilling.requests);
        press(-7);
        waitFor(2, 10);
    }

    @Test
    public void b_paidPurchaseOpensTheStageForGood() throws Exception {
        TestBilling.answer(true);
        chooseReachedStage();
        assertEquals(5000, GameScreen.currentScreen);
        press(-6);
        waitFor(21, 5);
        // A fresh start reaching screen 21 within 2 steps after requestScreen(21) shows the paid
        // unlock carries over.
        ClassLoader vm = startInFreshVm();
        stepFreshVm(vm, 4, 3000);
        vm.loadClass("app.hud.GameScreen").getMethod("requestScreen", int.class).invoke(null, 21);
        stepFreshVm(vm, 21, 2);
    }

    @Test
    public void c_stageTwentyFourNeedsTheSecondPurchaseAndTheBonusStagesTheLast() throws Exception {
        TestBilling.answer(false);
        GameScreen.requestScreen(24);
        frames(1);
        assertEquals(5000, GameScreen.currentScreen);
        // Requesting screen 24 or 240 both land on 5000, but with stageNumber 4 and 220, not the
        // requested number.
        assertEquals(4, field("stageNumber"));
        GameScreen.requestScreen(240);
        frames(1);
        assertEquals(5000, GameScreen.currentScreen);
        assertEquals(220, field("stageNumber"));
        // Unpaid, -6 stays on screen 5000.
        press(-6);
        assertEquals(5000, GameScreen.currentScreen);
    }

    private static String status() throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("statusMessage");
        f.setAccessible(true);
        return (String) f.get(gameScreen());
    }

    /**
     * getInt throws if the named field holds no int-convertible value.
     */
    private static int field(String name) throws Exception {
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(gameScreen());
    }
}
