/**
 * The game's data model: the golfers and courses to choose from, the
 * challenges, the player's statistics and trophies.
 *
 * MenuScreen names the golfers "courses" and the courses "tracks"; the
 * other classes reach them under those names too.
 */
final class Catalog {

    /** The golfers: index 0 is built in, the others come from the shop. */
    final GolferList courses = new GolferList();

    /** The courses: index 0 is built in, the others come from the shop. */
    final CourseList tracks;

    final ChallengeGrid grid;
    final Statistics stats = new Statistics();
    final Trophies unlocks = new Trophies();
    final ChallengeResults results;

    /**
     * Order matters: the grid reads course files through tracks and checks unlocks (set by its
     * field initializer) when built, and results needs the grid.
     */
    Catalog(GolfMIDlet midlet) {
        tracks = new CourseList();
        grid = new ChallengeGrid(tracks, unlocks);
        results = new ChallengeResults(midlet, grid, unlocks);
    }
}
