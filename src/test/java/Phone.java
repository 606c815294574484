import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * Runs GolfMIDlet the way the phone does: in MicroEmulator (headless, in this
 * JVM), loaded by the emulator from target/classes with the project's JAD,
 * and with record stores kept on disk, so that a second start finds what the
 * first one saved. Keys go through the emulator's display to the game's
 * canvas. The game's classes belong to the emulator's class loader, so its
 * state is read by field paths such as "game.menu.menuType".
 */
final class Phone {

    /**
     * These are key codes handed straight to the emulator's display: negative ones for navigation
     * and soft keys, and for STAR and POUND the character codes of '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = 42, POUND = 35;

    /** Where the emulator keeps its record stores (kept between starts of the MIDlet). */
    private static File home;

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** A new phone: empty record stores. */
    static void reset() throws IOException {
        // The folder is made once per JVM, so stores written by one start are found by the next.
        if (home == null) {
            home = Files.createTempDirectory("golf-phone").toFile();
            System.setProperty("user.home", home.getPath());
        }
        // Only the contents of "suite-" folders are deleted. listFiles gives null while the folder
        // doesn't exist yet, which the loop allows.
        File[] suites = Config.getConfigPath().listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            if (suites[i].getName().startsWith("suite-")) {
                for (File store : suites[i].listFiles()) {
                    store.delete();
                }
            }
        }
    }

    /** Starts the MIDlet with the JAD's properties, changed by "Key: value" pairs, and waits for the main menu. */
    static Phone start(String... properties) throws Exception {
        if (home == null) {
            reset();
        }
        // Insertion order is kept, so the written JAD keeps the file's order and an override
        // replaces its key in place.
        Map<String, String> jad = new LinkedHashMap<>();
        for (String line : Files.readAllLines(new File("GolfMIDlet.jad").toPath())) {
            put(jad, line);
        }
        for (String property : properties) {
            put(jad, property);
        }
        File file = new File(home, "test.jad");
        try (FileWriter out = new FileWriter(file)) {
            for (Map.Entry<String, String> entry : jad.entrySet()) {
                out.write(entry.getKey() + ": " + entry.getValue() + "\n");
            }
        }
        // The run counts as started only once the current MIDlet differs from this one, so a
        // previous run is never taken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes",
                "--resizableDevice", "176", "208", "--propertiesjad", file.getPath(), "GolfMIDlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != before, 10000);
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        // get returns null while any field on the path is null, so this waits until the game has
        // built its menu.
        waitFor(() -> phone.get("game.menu.title") != null, 30000);
        return phone;
    }

    private static void put(Map<String, String> jad, String line) {
        // Splits at the first colon only, so a value such as a URL keeps its own colons. Lines
        // with no key are ignored.
        int colon = line.indexOf(':');
        if (colon > 0) {
            jad.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    /** Presses and releases each key, letting the game take each one in. */
    void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            // Each key takes about 140 ms: 60 ms held, then 80 ms after release.
            hold(key, 60);
        }
    }

    /** Holds a key down for a while. */
    void hold(int key, long millis) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(80);
    }

    /** The value at a field path from the MIDlet, e.g. "game.holeScreen.currentHole" or "game.catalog.tracks.pars[1][0]". */
    Object get(String path) {
        return get(midlet, path);
    }

    static Object get(Object from, String path) {
        Object value = from;
        // "pars[1][0]" reads the field pars, then index 1, then index 0. A Class at any step means
        // a static field is read.
        for (String name : path.split("\\.")) {
            if (value == null) {
                return null;
            }
            String[] parts = name.split("\\[");
            value = read(value instanceof Class ? null : value, value instanceof Class ? (Class<?>) value : value.getClass(), parts[0]);
            for (int i = 1; i < parts.length; i++) {
                // The closing bracket is stripped before parsing the index.
                value = java.lang.reflect.Array.get(value, Integer.parseInt(parts[i].substring(0, parts[i].length() - 1)));
            }
        }
        return value;
    }

    int getInt(String path) {
        return ((Number) get(path)).intValue();
    }

    boolean is(String path) {
        return (Boolean) get(path);
    }

    /** Sets the field, or the array element, at a path. */
    void set(String path, Object value) {
        // "a.b[2]" sets element 2 of the array at "a.b"; only the last index is set this way.
        if (path.endsWith("]")) {
            int open = path.lastIndexOf('[');
            java.lang.reflect.Array.set(get(path.substring(0, open)), Integer.parseInt(path.substring(open + 1, path.length() - 1)), value);
            return;
        }
        int dot = path.lastIndexOf('.');
        // A path with no dot names a field of the MIDlet itself.
        Object owner = dot < 0 ? midlet : get(path.substring(0, dot));
        try {
            Field field = field(owner.getClass(), path.substring(dot + 1));
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method (by name and argument count) of the object at a path; "" is the MIDlet. */
    Object call(String path, String method, Object... args) {
        return invoke(path.isEmpty() ? midlet : get(path), method, args);
    }

    /** Calls a static method of a game class, e.g. call(type("TW2006.archive.Archive"), "exists", name). */
    static Object invoke(Object target, String method, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Takes the first method that matches by name and argument count, subclass first.
        // Overloads with the same count are not told apart.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        // Unwraps InvocationTargetException so that the game's own exception is
                        // shown.
                        throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + method + " in " + type);
    }

    /** A game class as the emulator loaded it. */
    Class<?> type(String name) throws ClassNotFoundException {
        // Loaded through the MIDlet's loader; the same name on the test's classpath would be a
        // different class.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Object read(Object owner, Class<?> type, String name) {
        try {
            return field(type, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Walks up the superclasses, since getDeclaredField sees only a class's own fields.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Waits until the condition holds; fails after the timeout. */
    static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // The condition is checked at least once, even with a zero timeout, then polled every
            // 20 ms.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            Thread.sleep(20);
        }
    }

    /** Ends the MIDlet as the phone does. */
    void stop() {
        // Calls destroyApp(true), the unconditional form.
        call("", "destroyApp", true);
    }
}
