/*
 * Supplies Java Sound with one mixer, built as a dynamic proxy, whose only source line is a clip,
 * also a proxy, that reads and discards the audio passed to open. Each clip appends its frame
 * count to the shared static list on every start, and the count passed to each loop call to the
 * other list. Methods with no case of their own return the defaults from answer. The lists are
 * never cleared, so they grow across every test run in the JVM.
 */
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound card for the tests (these machines have none): a Java Sound mixer
 * whose clips take the audio MicroEmulator's players give them, drop it, and
 * note each clip started and its loop count. Registered in META-INF/services.
 */
public class FakeSoundCard extends MixerProvider {

    /** Frame counts of the clips started. */
    static final List<Long> started = Collections.synchronizedList(new ArrayList<>());

    /** Loop counts the players set (MicroEmulator hands the MIDlet's setLoopCount to the clip). */
    static final List<Integer> loops = Collections.synchronizedList(new ArrayList<>());

    /**
     * Mixer.Info's constructor is protected, hence the empty anonymous subclass; this one object
     * is both the provider's only mixer info and what the mixer reports.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Test sound card", "tests", "drops audio", "1") { };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        Line.Info clip = new DataLine.Info(Clip.class, null);
        // Only Clip line requests are supported, there are no target lines, and every getLine call
        // builds a new clip.
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Mixer.class}, (self, m, a) -> {
            switch (m.getName()) {
            case "getMixerInfo": return INFO;
            case "getSourceLineInfo": return new Line.Info[] {clip};
            case "getTargetLineInfo": return new Line.Info[0];
            case "isLineSupported": return ((Line.Info) a[0]).getLineClass() == Clip.class;
            case "getLine": return clip();
            default: return answer(m.getReturnType());
            }
        });
    }

    private static Clip clip() {
        // One-element arrays let the handler lambda keep state per clip, since captured locals
        // must be effectively final.
        long[] frames = {0};
        AudioFormat[] format = {null};
        return (Clip) Proxy.newProxyInstance(FakeSoundCard.class.getClassLoader(), new Class<?>[] {Clip.class}, (self, m, a) -> {
            switch (m.getName()) {
            case "open":
                AudioInputStream in = (AudioInputStream) a[0];
                format[0] = in.getFormat();
                // The stream is read to its end and dropped; frames are bytes over frame size, so
                // 8820 bytes of 16-bit mono audio, 2-byte frames, give 4410.
                frames[0] = in.readAllBytes().length / format[0].getFrameSize();
                return null;
            case "start":
                started.add(frames[0]);
                return null;
            case "loop":
                loops.add((Integer) a[0]);
                return null;
            case "getFormat": return format[0];
            case "getFrameLength": return (int) frames[0];
            case "getLineInfo": return new DataLine.Info(Clip.class, format[0]);
            default: return answer(m.getReturnType());
            }
        });
    }

    /**
     * Zero or false for the primitive types listed, an empty array for array types such as the
     * Control[] of getControls, and null for everything else.
     */
    private static Object answer(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        return type.isArray() ? java.lang.reflect.Array.newInstance(type.getComponentType(), 0) : null;
    }
}
