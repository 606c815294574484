import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shop, through the stand-in server in stubs/, and the downloads it leaves on the phone. */
public class ShopTest extends GameTestBase {

    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed right away so the child
        // server can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShopServer.java",
                String.valueOf(port), "stubs/content").inheritIO().start();
        // Polls for up to 30 seconds; connection errors while the server is still starting count
        // as not ready.
        Phone.waitFor(() -> {
            try {
                return control("false") == 200;
            } catch (Exception e) {
                return false;
            }
        }, 30000);
    }

    @AfterClass
    public static void stopServer() {
        // Stops the child process started in startServer.
        server.destroy();
    }

    /** What only a test may do: tell the stand-in whether purchases are paid. */
    private static int control(String paid) throws Exception {
        // Returns the HTTP status; the server answers 400 to anything but a POST with paid=true or
        // paid=false.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/control?paid=" + paid).openConnection();
        c.setRequestMethod("POST");
        return c.getResponseCode();
    }

    @Before
    public void newPhone() throws Exception {
        // paid=false also makes the server forget every open and committed purchase, so each test
        // starts with nothing bought.
        control("false");
        Phone.reset();
        phone = Phone.start("UNITYENTRYPOINT: http://localhost:" + port + "/unity");
    }

    /** Extras, Course shop, Cedar Ridge, Buy; waits for the menu the shop's answer opens. */
    private void buyCedarRidge(int answerMenu) throws Exception {
        // The final DOWN leaves the cursor on entry 1, which the asserts check is Cedar Ridge and
        // still enabled.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN);
        assertEquals(9, phone.getInt("game.menu.menuType"));
        assertEquals("Cedar Ridge", phone.get("game.menu.items[1]"));
        assertTrue(phone.is("game.menu.itemEnabled[1]"));
        phone.press(Phone.LEFT_SOFT);
        // Waits for the storage task to finish and the expected menu to open; the tests pass 20
        // for a refused purchase and 9 to return to the shop list.
        Phone.waitFor(() -> !phone.is("game.menu.storageTask.running") && phone.getInt("game.menu.menuType") == answerMenu, 30000);
    }

    @Test
    public void anUnpaidPurchaseIsRefusedAndAPaidOneDownloadsACourseThatCanBePlayed() throws Exception {
        buyCedarRidge(20);
        // After a refusal, the shop listing still holds all three courses.
        Object listing = Phone.get(phone.type("CourseStorage"), "courseStore");
        assertEquals(3, Phone.get(listing, "count"));
        assertEquals("Cedar Ridge", Phone.get(listing, "names[0]"));
        assertTrue(((String) phone.get("game.menu.message")).contains("not been paid"));
        assertEquals(0, Phone.invoke(phone.type("TW2006.archive.ArchiveStore"), "exists", "Cedar Ridge"));
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        control("true");
        buyCedarRidge(9);
        // Once bought, the entry is disabled, and a par of at least 3 for course 1, hole 0, shows
        // its data was loaded.
        assertFalse(phone.is("game.menu.itemEnabled[1]"));
        assertTrue(phone.getInt("game.catalog.tracks.pars[1][0]") >= 3);
        phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals("< Cedar Ridge >", phone.get("game.menu.items[3]"));
        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> phone.getInt("game.phase") == 1, 20000);
        assertEquals(1, phone.getInt("game.holeScreen.courseIndex"));
        assertEquals(7, lieAtTee());
    }

    private int lieAtTee() throws Exception {
        // Places a probe at the tee's x and z, asks the renderer for the ground hit on the loaded
        // course, and returns the surface type it records.
        Object probe = phone.type("TW2006.renderer.SurfaceProbe").getConstructor().newInstance();
        probe.getClass().getField("x").set(probe, phone.get("game.holeScreen.teePosition.x"));
        probe.getClass().getField("z").set(probe, phone.get("game.holeScreen.teePosition.z"));
        Phone.invoke(phone.type("TW2006.renderer.SceneRenderer"), "findGroundHit", phone.get("game.holeScreen.course"), probe);
        return ((Number) Phone.get(probe, "type")).intValue();
    }

    @Test
    public void deletingADownloadAsksFirstThenRemovesItFromThePhoneAndTheLists() throws Exception {
        control("true");
        buyCedarRidge(9);
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        assertEquals(23, phone.getInt("game.menu.menuType"));
        assertEquals("Cedar Ridge", phone.get("game.menu.items[0]"));
        assertFalse(phone.is("game.menu.itemEnabled[0]"));
        phone.press(Phone.LEFT_SOFT);
        // Deleting first raises a prompt, and the second LEFT_SOFT confirms it; afterwards the
        // entry can be bought again and the course's pars read 0.
        Phone.waitFor(() -> phone.is("game.menu.loadPrompt"), 10000);
        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> phone.is("game.menu.itemEnabled[0]"), 10000);
        assertEquals(0, Phone.invoke(phone.type("TW2006.archive.ArchiveStore"), "exists", "Cedar Ridge"));
        assertEquals(0, phone.getInt("game.catalog.tracks.pars[1][0]"));
    }
}
