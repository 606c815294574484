import TW2006.renderer.SceneRenderer;

/**
 * The challenges: a group per course, each with four levels read from the
 * course file, played against one of the golfers. A group opens when the
 * 18-hole match of the group before it is won.
 */
final class ChallengeGrid {

    final int count = 4;
    final int levelCount = 4;

    /** Course of each group. */
    final int[] trackOf = {0, 1, 2, 3};

    /** Opponent golfer of each group. */
    final int[] courseOf = {3, 2, 1, 0};

    final ChallengeRound[][] rounds = new ChallengeRound[count][levelCount];
    final String[][] descriptions = new String[count][levelCount];
    final boolean[] locked = new boolean[count];

    private final CourseList tracks;
    private final Trophies unlocks;

    ChallengeGrid(CourseList tracks, Trophies unlocks) {
        this.tracks = tracks;
        this.unlocks = unlocks;
        reload();
    }

    /** Reads the levels again from the course files, after a download or a delete. */
    final void reload() {
        for (int group = 0; group < count; group++) {
            // When the course file cannot be read, every level of the group keeps ChallengeRound's
            // defaults and an empty description.
            boolean read = SceneRenderer.loadMaterials(tracks.file(trackOf[group]));
            for (int level = 0; level < levelCount; level++) {
                ChallengeRound round = new ChallengeRound();
                descriptions[group][level] = "";
                if (read) {
                    descriptions[group][level] = SceneRenderer.surfaceNames[level];
                    // Types 1 and 2 also carry start points, then fall through to the holes and
                    // limit of type 3; any other type keeps the defaults, an 18-hole match from
                    // the tee.
                    switch (SceneRenderer.surfaceTypes[level]) {
                    case 1:
                    case 2:
                        for (int i = 0; i < 3; i++) {
                            round.xs[i] = SceneRenderer.gradientA[level][i];
                            round.zs[i] = SceneRenderer.gradientB[level][i];
                        }
                        // fall through
                    case 3:
                        for (int i = 0; i < 3; i++) {
                            round.holes[i] = SceneRenderer.surfaceColors[level][i];
                        }
                        round.limit = SceneRenderer.surfaceFlags[level];
                        break;
                    default:
                        break;
                    }
                }
                rounds[group][level] = round;
            }
        }
        // Lock states are rebuilt after every reload.
        unlock();
    }

    /** Opens each group whose previous group's match is won. */
    final void unlock() {
        // Group 0 is never locked; group g opens once extras[g - 1] is set.
        for (int group = 1; group < count; group++) {
            locked[group] = !unlocks.extras[group - 1];
        }
    }
}
