/*
 * Plays one sound resource at a time through a single shared MMAPI Player. An instance carries a
 * track and mode so play can be run as a Runnable. play releases any previous player, builds one
 * from the track's file and MIME tables, then starts it once or looping. stop and currentTrack,
 * which is -1 when nothing was started, keep the shared player and track in step.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
    /**
     * list of mime types
     */
    protected static String[] mimeTypes = { "audio/midi", "audio/x-wav" };

    public static int MODE_ONCE = 0;
    public static int MODE_LOOP = 1;

    /**
     * player object for playing clip
     */
    protected static Player player = null;

    /**
     * sound on, sound off
     */
    protected static boolean enabled = true;

    private static int currentTrack = -1;

    /**
     * track to play
     */
    private int trackIndex = -1;
    private int mode = 1;

    public SoundPlayer( int track, int mode ) {
        this.trackIndex = track;
        this.mode = mode;
    }

    /**
     * Resolves the track through GolfMIDlet.soundFiles for the resource and soundIds for the index
     * into mimeTypes. If realizing fails, the player is cleared and false is returned, so play
     * gives up silently.
     */
    private static boolean createPlayer( int track ) {

        try {
            try {
                player = Manager.createPlayer(
                             new Object().getClass().getResourceAsStream(
                                 GolfMIDlet.soundFiles[track] ),
                             mimeTypes[GolfMIDlet.soundIds[track]] );


            } catch( Exception ex ) {
            }
                player.realize();
        } catch( Exception ex ) {
            player = null;
            return false;
        }

        return true;
    }

    private static void play( int track, int mode ) {
        // don't do anything if disabled
        if (!enabled)
            return;

        // if still playing, stop
        if (player != null && player.getState() == Player.STARTED)
            stop();
        else if (player != null) {
            // release resources
            try {
                player.deallocate();
            } catch (Exception e) { }

            try {
                player.close();
            } catch (Exception e) { }

            player = null;
            currentTrack = -1;
        }

        // set the track to play
        if (!createPlayer(track))
            return;

        // try to play
        try {
            currentTrack = track;
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats the clip until it is stopped; MODE_ONCE plays it a single
            // time.
            player.setLoopCount(mode == MODE_LOOP ? -1 : 1);
            player.start();
        } catch (Exception e) {
            // release resources
            player.deallocate();
            player.close();
            player = null;
            currentTrack = -1;
        }
    }


    public final void run() {
        play(trackIndex, mode);
    }

    /**
     * Stop currently playing sound.
     */
    public static void stop() {
        // A currentTrack of -1 means play did not start a player, so there is nothing to stop.
        if (currentTrack == -1)
            return;

        // stop
        try {
            player.stop();
        } catch (Exception e) { }

        // release resources
        try {
            player.deallocate();
        } catch (Exception e) { }

        try {
            player.close();
        } catch (Exception e) { }

        player = null;
        currentTrack = -1;
    }
}
