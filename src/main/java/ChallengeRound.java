/**
 * One challenge: the holes it is played on, where the ball starts on each
 * and the most strokes that pass it.
 */
final class ChallengeRound {

    /** Holes to play; -1 first: an 18-hole match, -2 first: holes 16 to 18. */
    byte[] holes = {-1, 0, 0};

    /** Start point on each hole in yards; -1 first: from the tee. */
    int[] xs = {-1, 0, 0};
    int[] zs = {0, 0, 0};

    /**
     * Set from the level's surfaceFlags for types 1 to 3; otherwise 0.
     */
    int limit;
}
