/*
 * Drives whole rounds through the menus to check what the game keeps in its record stores:
 * statistics after a round, a challenge's trophy and next level, a failed challenge, and a
 * downloaded course joining the course list. Each test starts on empty stores, and most first
 * enter the hidden key sequence so every shot holes and each hole takes one stroke. Stopping and
 * starting the phone again then shows what survived on disk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Statistics, challenges and trophies, and the course list after a download. */
public class DataModelTest extends GameTestBase {

    /**
     * Runs before each test, so no statistics, trophies or courses carry over between tests;
     * GameTestBase stops the phone afterwards.
     */
    @Before
    public void newPhone() throws Exception {
        Phone.reset();
        phone = Phone.start();
    }

    /** Every shot holes from here on (the hidden key sequence). */
    private void holeEveryShot() throws InterruptedException {
        phone.press(Phone.POUND, 55, 49, 57, 51, Phone.STAR);
    }

    /** Tees off and holes, then leaves the end-of-hole scorecard. */
    private void playHole() throws InterruptedException {
        // Waits for play with the ball at rest on the tee (phase 1, ball mode 0), then for ball
        // mode 3, which the scorecard follows; the final FIRE leaves it.
        Phone.waitFor(() -> phone.getInt("game.phase") == 1 && phone.getInt("game.holeScreen.ball.mode") == 0, 20000);
        PlayTest.teeOff(phone);
        PlayTest.swing(phone);
        Phone.waitFor(() -> phone.getInt("game.holeScreen.ball.mode") == 3, 20000);
        phone.press(Phone.FIRE);
    }

    @Test
    public void aFinishedRoundUpdatesTheStatisticsWhichARestartKeepsAndResetClears() throws Exception {
        holeEveryShot();
        phone.press(Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);   // Stroke Play: hole 1 of Pebble Beach
        playHole();
        // Back in the menus after the one-hole round: the main menu, with statistics value 0
        // counted up to 1.
        Phone.waitFor(() -> phone.getInt("game.phase") == 0, 5000);
        assertEquals(0, phone.getInt("game.menu.menuType"));
        assertEquals(1, phone.getInt("game.catalog.stats.values[0]"));
        // Stopping and starting again reads the statistics back from the record store on disk.
        phone.stop();
        phone = Phone.start();
        assertEquals(1, phone.getInt("game.catalog.stats.values[0]"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(21, phone.getInt("game.menu.menuType"));
        // The first LEFT_SOFT only raises the reset prompt; the second confirms it, and only then
        // does the value drop to 0, which the next start still shows.
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.is("game.menu.statsReset"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, phone.getInt("game.catalog.stats.values[0]"));
        phone.stop();
        phone = Phone.start();
        assertEquals(0, phone.getInt("game.catalog.stats.values[0]"));
    }

    @Test
    public void aPassedChallengeWinsItsTrophyAndOpensTheNextLevel() throws Exception {
        holeEveryShot();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);         // Challenge: Pebble Beach
        assertEquals(3, phone.getInt("game.menu.menuType"));
        phone.press(Phone.LEFT_SOFT, Phone.LEFT_SOFT);           // level 1: holes 16 to 18
        for (int hole = 16; hole <= 18; hole++) {
            assertEquals(hole, phone.getInt("game.holeScreen.currentHole"));
            playHole();
        }
        // With every shot holing, holes 16 to 18 take three strokes; the result screen is menu 5,
        // the first trophy is set, and statistics value 1 counts one passed challenge.
        Phone.waitFor(() -> phone.getInt("game.phase") == 0, 5000);
        assertEquals(5, phone.getInt("game.menu.menuType"));
        assertTrue(phone.is("game.catalog.unlocks.holes[0]"));
        assertEquals(1, phone.getInt("game.catalog.stats.values[1]"));
        // FIRE leads back to the level list at index 1, the level after the one passed.
        phone.press(Phone.FIRE);
        assertEquals(4, phone.getInt("game.menu.menuType"));
        assertEquals(1, phone.getInt("game.menu.levelIndex"));
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(22, phone.getInt("game.menu.menuType"));
        assertEquals("Pebble Beach", phone.get("game.menu.items[0]"));
        phone.press(Phone.LEFT_SOFT);
        // As with statistics, the trophy stays until the second LEFT_SOFT confirms the prompt.
        assertTrue(phone.is("game.menu.trophiesReset"));
        assertTrue(phone.is("game.catalog.unlocks.holes[0]"));
        phone.press(Phone.LEFT_SOFT);
        assertFalse(phone.is("game.catalog.unlocks.holes[0]"));
    }

    @Test
    public void aFailedChallengeOffersItsLevelAgain() throws Exception {
        holeEveryShot();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT, Phone.LEFT_SOFT);
        playHole();
        // Index 15 holds hole 16, the level's first hole, already holed in one stroke when this
        // overwrites it.
        phone.set("game.holeScreen.ball.holeStrokes[15]", (byte) 12);   // 14 strokes over the three holes
        playHole();
        playHole();
        Phone.waitFor(() -> phone.getInt("game.phase") == 0, 5000);
        // The level fails: menu 6 instead of the result screen 5, no trophy, and FIRE returns to
        // the list still at level index 0.
        assertEquals(6, phone.getInt("game.menu.menuType"));
        assertFalse(phone.is("game.catalog.unlocks.holes[0]"));
        phone.press(Phone.FIRE);
        assertEquals(4, phone.getInt("game.menu.menuType"));
        assertEquals(0, phone.getInt("game.menu.levelIndex"));
    }

    @Test
    public void aDownloadRecordedInTWCoursesIsInstalledAfterTheListsReload() throws Exception {
        // Before the download there is no second course, so its first par reads 0.
        assertEquals(0, phone.getInt("game.catalog.tracks.pars[1][0]"));
        File folder = new File("stubs/content/Cedar Ridge");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        File[] files = folder.listFiles();
        // Packs every file of the course folder in the layout storeItem reads: count, then name,
        // int length and bytes for each file.
        out.writeInt(files.length);
        for (File file : files) {
            out.writeUTF(file.getName());
            out.writeInt((int) file.length());
            out.write(Files.readAllBytes(file.toPath()));
        }
        Phone.invoke(phone.type("TW2006.archive.Archive"), "storeItem", "Cedar Ridge",
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // The course list comes from this store, so the download counts as installed only once its
        // name is recorded here; 11 is the byte length of "Cedar Ridge".
        RecordStore store = RecordStore.openRecordStore("TWCourses", true);
        store.addRecord("Cedar Ridge".getBytes(), 0, 11);
        store.closeRecordStore();
        phone.call("game.catalog.tracks", "reload");
        // After the reload the second course's first hole has a par of at least 3.
        assertTrue(phone.getInt("game.catalog.tracks.pars[1][0]") >= 3);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(9, phone.getInt("game.menu.menuType"));
        assertFalse(phone.is("game.menu.itemEnabled[1]"));
        assertTrue(phone.is("game.menu.itemEnabled[2]"));
    }
}
