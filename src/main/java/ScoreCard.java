/**
 * The CPU opponent of a challenge match: its strokes on each hole (picked
 * hole by hole in HoleScreen.prepareShot), its golfer's rating and its name.
 */
final class ScoreCard {

    /** The opponent's strokes on each of the 18 holes. */
    byte[] strokes = new byte[18];

    /** The opponent golfer's rating (GolferList.values). */
    int rating;

    /** The opponent's name, the label of its row on the scorecard. */
    String label = "";
}
