/*
 * Checks small engine rules directly, without playing a stage. The areas covered are key state,
 * the record store, image and text banks, how text pages split into lines, and the range of the
 * random helper.
 */
package unnamed;

import app.hud.GameScreen;
import app.hud.HudScreen;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class EngineRulesTest extends Play {

    @Test
    public void keysSetAndClearTheirHeldBits() {
        game.keyPressed(-5);
        // Key -5 owns bit 14 of keyStates; the mask isolates that bit, so other held keys cannot
        // change the result.
        assertEquals(1 << 14, Renderer.keyStates & (1 << 14));
        assertEquals(-5, Renderer.heldKey);
        game.keyReleased(-5);
        assertEquals(0, Renderer.keyStates & (1 << 14));
        assertEquals(Renderer.NO_KEY, Renderer.heldKey);
        assertEquals(19, GameScreen.mapKeyCode(-99));
        assertEquals(17, GameScreen.mapKeyCode(-1));
    }

    @Test
    public void recordsReadZeroUntilWrittenAndSurviveAReload() throws Exception {
        Renderer.initialize();
        // A record that has never been written reads 0.
        assertEquals(0, Renderer.readRecord(146, 3));
        Renderer.writeRecord(7, 146, 3);
        Renderer.saveRecords();
        // The 0 is written after saving and is never saved, so the 7 read after initialize proves
        // initialize reloads the stored records rather than keeping memory.
        Renderer.writeRecord(0, 146, 3);
        Renderer.initialize();
        assertEquals(7, Renderer.readRecord(146, 3));
        assertEquals(0, Renderer.readRecord(114, 0));
    }

    @Test
    public void banksLoadAgainAfterRelease() {
        ImageBank bank = new ImageBank("misc", 53, 53);
        javax.microedition.lcdui.Image first = bank.getImage(14);
        assertNotNull(first);
        // A second get returns the cached instance; after release the same index loads a new
        // Image, still 33 px wide.
        assertSame(first, bank.getImage(14));
        bank.release();
        javax.microedition.lcdui.Image again = bank.getImage(14);
        assertNotNull(again);
        assertNotSame(first, again);
        assertEquals(33, again.getWidth());
    }

    @Test
    public void sheetsLoadedBeforeTheMenuBankFillItAndTheEnemyBank() {
        // The static banks are swapped out and restored in finally, so later tests get back the
        // banks they had.
        ImageBank menu = HudScreen.sheetB, enemy = HudScreen.enemySheet;
        HudScreen.sheetB = null;
        HudScreen.enemySheet = null;
        try {
            HudScreen.initSheets();
            assertNotNull(HudScreen.sheetB.getImage(38));
            assertNotNull(HudScreen.enemySheet.getImage(150));
        } finally {
            HudScreen.sheetB = menu;
            HudScreen.enemySheet = enemy;
        }
    }

    @Test
    public void textPagesSplitIntoLinesWithoutCarriageReturnsOrATrailingBlank() throws Exception {
        DataReader page = new DataReader("một\r\nhai\n\nba\n".getBytes("UTF-8"));
        assertEquals(4, page.lineCount);
        assertEquals("một", page.line(0));
        assertEquals("", page.line(2));
        // Entry 1 of the raw bank is read as a real page and must split into more than 8 lines.
        assertTrue(new DataReader(new ImageBank("raw", 5, 0).getData(1)).lineCount > 8);
    }

    @Test
    public void randomReachesBothEndsAndTakesSwappedBounds() {
        boolean low = false, high = false;
        for (int i = 0; i < 2000; i++) {
            // The bounds are given high first; 2000 draws make it near certain that both inclusive
            // ends 1 and 3 appear.
            int r = Renderer.random(3, 1);
            assertTrue(r >= 1 && r <= 3);
            low |= r == 1;
            high |= r == 3;
        }
        assertTrue(low && high);
    }
}
