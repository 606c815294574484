/*
 * Checks texts and sound on a freshly reset phone: a JAD override that forces German, and a swing
 * starting a clip on FakeSoundCard only while sound is on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Texts (menus and course files) in the phone's language, and sound. */
public class ResourceTest extends GameTestBase {

    @Test
    public void withGermanTheMenusComeInGerman() throws Exception {
        Phone.reset();
        // The extra "Key: value" pair replaces the JAD property of that name before the MIDlet
        // starts.
        phone = Phone.start("Force-Locale: de");
        assertEquals("Hauptmenü", phone.get("game.menu.title"));
        assertEquals("Schnelles Spiel", phone.get("game.menu.items[0]"));
        assertEquals("Wählen", phone.get("game.menu.rightLabel"));
        assertEquals("Spielen Sie die Löcher 16, 17 und 18 mit höchstens 12 Schlägen: Par oder besser.",
                phone.get("game.catalog.grid.descriptions[0][0]"));
    }

    @Test
    public void aSwingPlaysItsSoundOnlyWithSoundOn() throws Exception {
        Phone.reset();
        phone = Phone.start();
        // Turns sound on in Options, item 4, reached by wrapping UP, then goes back and starts
        // play; the two FIREs after it pass the screens before aiming.
        phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT, Phone.FIRE);
        Phone.waitFor(() -> phone.getInt("game.phase") == 1, 20000);
        phone.press(Phone.FIRE, Phone.FIRE);
        swing();
        Phone.waitFor(() -> !FakeSoundCard.started.isEmpty(), 5000);
        // The sound card's lists are static and kept across tests, so later counts are compared
        // with this value, not with zero.
        int sounds = FakeSoundCard.started.size();
        // an effect plays once: a loop count of 1
        assertEquals(1, (int) FakeSoundCard.loops.get(FakeSoundCard.loops.size() - 1));
        // pause menu: Options (the cursor skips Challenge info), Sound, back, Resume
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE,
                Phone.RIGHT_SOFT, Phone.FIRE);
        assertFalse(phone.is("soundEnabled"));
        swing();
        // Half a second for any clip to start before checking that none did.
        Thread.sleep(500);
        assertEquals(sounds, FakeSoundCard.started.size());
    }

    private void swing() throws Exception {
        // Waits for aiming, swings, then waits until the swing state reaches 5 or more.
        Phone.waitFor(() -> phone.getInt("game.holeScreen.swing.state") == 1, 10000);
        PlayTest.swing(phone);
        Phone.waitFor(() -> phone.getInt("game.holeScreen.swing.state") >= 5, 5000);
    }
}
