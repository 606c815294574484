/**
 * The player's ball on the current round: the view it is played in, the
 * strokes taken on each hole, its distance to the hole, its lie and the power
 * that lie allows, the golfer's rating, and the flight (ArtilleryShot) that
 * moves it.
 */
final class BallState {

    /** View: 0 swing (behind the ball), 1 overhead, 2 putt, 3 scorecard. */
    byte mode = 0;

    /** Strokes taken on each of the 18 holes. */
    byte[] holeStrokes = new byte[18];

    /** Distance from the ball to the hole (16.16 fixed point, 1.0 = one metre). */
    int distance;

    /** Power in percent the lie allows (100 on the tee and the green). */
    int power = 100;

    /** Lie (the ground's type): 1 fairway, 2 green, 3 rough, 4 sand, 7 tee. */
    int shotType = 7;

    /**
     * The golfer's rating (GolferList.values): a full shot flies its club's
     * range times rating / 105.
     */
    int rating = 105;

    /** The golfer's name, the label of the player's row on the scorecard. */
    String label = "";

    /** The ball's flight: position, club and the shot in progress. */
    ArtilleryShot flight;

    BallState(HoleScreen game) {
        // One ArtilleryShot serves the whole round; it is reset per hole, not replaced.
        flight = new ArtilleryShot(game);
    }

    /** A new hole begins: swing view, no shot in progress. */
    final void tick() {
        // holeStrokes and distance are left as they are, so earlier holes' strokes stay for the
        // scorecard.
        mode = 0;
        flight.reset();
    }
}
