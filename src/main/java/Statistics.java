import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The player's nine figures (menu 21), kept in the record store "TWStats":
 * holes played, challenges won, rounds played, best and last round against
 * par, drives hit, putts holed, longest drive and longest putt in metres.
 */
final class Statistics {

    /**
     * Index order follows the class comment: 0 holes, 1 challenges won, 2 rounds, 3 best, 4 last,
     * 5 drives, 6 putts, 7 longest drive, 8 longest putt.
     */
    final int[] values = new int[9];

    Statistics() {
        byte[] data = Trophies.read("TWStats");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < values.length; i++) {
                    // A record shorter than nine ints fills the figures it holds and leaves the
                    // rest at zero.
                    values[i] = in.readInt();
                }
            } catch (Exception e) {
            }
        }
    }

    /** A drive from the tee went this far (16.16 fixed point; negative when lost). */
    final void recordDrive(int distance) {
        values[5]++;
        // A lost drive is negative, so it counts as a drive but never becomes the longest.
        values[7] = Math.max(values[7], FixedMath.toInt(distance));
    }

    /** A putt of this length (16.16 fixed point) was holed. */
    final void recordPutt(int distance) {
        values[6]++;
        values[8] = Math.max(values[8], FixedMath.toInt(distance));
    }

    /** An 18-hole round ended this many strokes over (or under) par. */
    final void addScore(int score) {
        // The first round always sets the best, even over par; otherwise a best of 0 would never
        // be replaced.
        if (++values[2] == 1 || score < values[3]) {
            values[3] = score;
        }
        values[4] = score;
        // Drive and putt figures are only written when save runs.
        save();
    }

    final void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
        } catch (Exception e) {
        }
        Trophies.write("TWStats", bytes.toByteArray());
    }
}
