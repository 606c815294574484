/*
 * Checks a loaded course against the renderer and the archive layer from outside the emulator, on
 * one phone started once for the class. The course test builds each Pebble Beach hole's mesh by
 * reflection and asks the renderer what surface lies under its tee and hole. The menu test reads
 * the renderer's static pixel buffer, and the archive test stores a packed download, reads it back
 * by file name and deletes it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The renderer's course files and the archive layer. */
public class CourseDataTest {

    private static Phone phone;

    /**
     * One phone serves every test here, so stored data a test leaves behind is seen by later ones;
     * reset before the start gives the first test empty record stores.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.reset();
        phone = Phone.start();
    }

    @AfterClass
    public static void stop() {
        phone.stop();
    }

    @Test
    public void everyHoleOfPebbleBeachHasItsTeeOnATeeAndItsHoleOnAGreen() throws Exception {
        Class<?> course = phone.type("TW2006.renderer.Course");
        Class<?> renderer = phone.type("TW2006.renderer.SceneRenderer");
        for (int hole = 1; hole <= 18; hole++) {
            // The name is the hole number in two digits, so hole 3 loads "peb03.bin"; the three
            // calls after it run in this order before the tee and hole are read.
            Object mesh = course.getConstructor(String.class, boolean.class, boolean.class)
                    .newInstance(String.format("peb%02d.bin", hole), true, true);
            Phone.invoke(mesh, "prepareNormals");
            Phone.invoke(mesh, "finishLoad");
            Phone.invoke(mesh, "placeTeeAndHole");
            assertEquals("tee of hole " + hole, 7, lie(renderer, mesh, "tee"));
            assertEquals("hole " + hole, 2, lie(renderer, mesh, "hole"));
        }
    }

    /**
     * Copies the tee's or hole's x and z into a fresh SurfaceProbe, hands mesh and probe to the
     * renderer's static findGroundHit, and returns the surface type left in the probe.
     */
    private int lie(Class<?> renderer, Object mesh, String point) throws Exception {
        Object probe = phone.type("TW2006.renderer.SurfaceProbe").getConstructor().newInstance();
        probe.getClass().getField("x").set(probe, Phone.get(mesh, point + ".x"));
        probe.getClass().getField("z").set(probe, Phone.get(mesh, point + ".z"));
        Phone.invoke(renderer, "findGroundHit", mesh, probe);
        return ((Number) Phone.get(probe, "type")).intValue();
    }

    @Test
    public void theMenuBackgroundDrawsTheLoadedHole() throws Exception {
        Object screen = Phone.get(phone.type("TW2006.renderer.SceneRenderer"), "pixelBuffer");
        byte[] pixels = (byte[]) screen;
        boolean varied = false;
        // Stops at the first byte that differs from byte 0; a buffer of one colour leaves varied
        // false and fails the test.
        for (int i = 1; i < pixels.length && !varied; i++) {
            varied = pixels[i] != pixels[0];
        }
        assertTrue(varied);
    }

    @Test
    public void aStoredDownloadOpensByNameUntilDeleted() throws Exception {
        Class<?> archive = phone.type("TW2006.archive.Archive");
        Class<?> store = phone.type("TW2006.archive.ArchiveStore");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The packed download is a file count, then for each file its name in modified UTF-8, its
        // length as an int and that many bytes: here two files of 3 bytes and 1 byte.
        out.writeInt(2);
        out.writeUTF("test01.bin");
        out.writeInt(3);
        out.write(new byte[] {1, 2, 3});
        out.writeUTF("Test_EN.crs");
        out.writeInt(1);
        out.write(9);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // storeItem is expected to return the count written first, two files.
        assertEquals(2, Phone.invoke(archive, "storeItem", "Test Course", in));
        assertEquals(3, Phone.invoke(archive, "sizeOf", "test01.bin"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) Phone.invoke(archive, "readFile", "test01.bin"));
        InputStream file = (InputStream) Phone.invoke(archive, "open", "Test_EN.crs");
        assertEquals(9, file.read());
        assertTrue((Integer) Phone.invoke(store, "exists", "Test Course") != 0);
        Phone.invoke(store, "delete", "Test Course");
        assertEquals(0, Phone.invoke(store, "exists", "Test Course"));
        // Once the item is deleted, opening one of its files gives null.
        assertNull(Phone.invoke(archive, "openStream", "test01.bin"));
    }
}
