/*
 * Checks the main canvas by pressing keys on a freshly reset phone in each test and reading menu
 * state by field path: cursor movement and wraparound, pausing and resuming play, an option
 * surviving a restart, the About and Credits screens, and the exit prompt ending the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The main canvas: start-up, menu keys, pause menu, options kept, About and Credits, exit. */
public class MenuTest extends GameTestBase {

    @Before
    public void newPhone() throws Exception {
        Phone.reset();
        phone = Phone.start();
    }

    @Test
    public void startsAtTheMainMenuWhereKeysMoveTheCursor() throws Exception {
        assertEquals(0, phone.getInt("game.menu.menuType"));
        assertEquals("Main Menu", phone.get("game.menu.title"));
        assertEquals(6, phone.getInt("game.menu.itemCount"));
        assertEquals("Select", phone.get("game.menu.rightLabel"));
        assertEquals("Exit", phone.get("game.menu.leftLabel"));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt("game.menu.selected"));
        // From item 1, UP goes to 0 and then wraps to the last of the six items, 5.
        phone.press(Phone.UP, Phone.UP);
        assertEquals(5, phone.getInt("game.menu.selected"));
        phone.press(Phone.FIRE);
        assertEquals(11, phone.getInt("game.menu.menuType"));
    }

    @Test
    public void theRightSoftKeyPausesPlayAndResumeReturnsToIt() throws Exception {
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.getInt("game.phase") == 1, 20000);
        // RIGHT_SOFT in play leaves it for the pause menu (phase 0, menu type 1); FIRE on its
        // first item resumes.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.getInt("game.phase"));
        assertEquals(1, phone.getInt("game.menu.menuType"));
        assertTrue(phone.is("game.paused"));
        phone.press(Phone.FIRE);
        assertEquals(1, phone.getInt("game.phase"));
        assertFalse(phone.is("game.paused"));
    }

    @Test
    public void anOptionToggledIsStillSetAfterARestart() throws Exception {
        // Four DOWNs reach item 4, which opens menu 10; the next DOWN and FIRE toggle the line at
        // index 1, the sound setting.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(10, phone.getInt("game.menu.menuType"));
        assertTrue(phone.is("soundEnabled"));
        // The setting must come back from the record store after a restart, in the flag and in the
        // item's label.
        phone.stop();
        phone = Phone.start();
        assertTrue(phone.is("soundEnabled"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("< Sound: On >", phone.get("game.menu.items[1]"));
    }

    @Test
    public void aboutShowsTheVersionAndCreditsTheVendorFromTheJad() throws Exception {
        // UP from the first item wraps to item 5, which opens menu 11 as in the first test; two
        // more UPs and FIRE open About, menu 17.
        phone.press(Phone.UP, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(17, phone.getInt("game.menu.menuType"));
        assertTrue(((String) phone.get("game.menu.items[0]")).contains("1.0.0"));
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        assertEquals(18, phone.getInt("game.menu.menuType"));
        assertTrue(((String) phone.get("game.menu.items[0]")).contains("Golf Developers"));
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        // The first RIGHT_SOFT raises the exit prompt and a second dismisses it; raising it again
        // and answering with LEFT_SOFT ends the game thread.
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.is("game.menu.exitPrompt"));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(phone.is("game.menu.exitPrompt"));
        phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        Thread gameThread = (Thread) phone.get("game.gameThread");
        Phone.waitFor(() -> !gameThread.isAlive(), 5000);
        // Cleared so that GameTestBase does not call destroyApp on a MIDlet that has already
        // ended.
        phone = null;
    }
}
