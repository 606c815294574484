import javax.microedition.lcdui.Graphics;

/**
 * The note drawn under a shot's result when the shot ends an 18-hole
 * round or wins a challenge group's match (which opens the next group).
 */
final class ChallengeResults {

    private final GolfMIDlet midlet;
    private final ChallengeGrid grid;
    private final Trophies unlocks;

    private String note;

    ChallengeResults(GolfMIDlet midlet, ChallengeGrid grid, Trophies unlocks) {
        this.midlet = midlet;
        this.grid = grid;
        this.unlocks = unlocks;
    }

    /** The ball is in the hole: a new result, with no note yet. */
    final void finishRound() {
        note = null;
    }

    /** The last hole of an 18-hole round is finished. */
    final void finishCourse() {
        note = midlet.gameTexts[9][0];
    }

    /** A group's match is won (its trophy is set): keep it and open the next group. */
    final void showResult() {
        // The trophy is written before the groups are opened again, so the opened group lasts past
        // a restart.
        unlocks.save();
        grid.unlock();
        note = midlet.menuLabels[5][4];
    }

    /** The shot did not finish the hole. */
    final void clear() {
        note = null;
    }

    /**
     * Draws nothing while note is null; the note wraps at 176 pixels wide, 80 down.
     */
    final void draw(Graphics g) {
        if (note != null) {
            MenuScreen.painter.setFontStyle(0);
            MenuScreen.painter.drawWrappedText(note, g, -1, 80, 176, false, false, false, false);
        }
    }
}
