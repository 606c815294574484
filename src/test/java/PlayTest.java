/*
 * Plays single shots through the keys a player uses and reads the hole screen's state by field
 * path: a tee shot, a putt placed two metres from the hole, a round continued after a restart, the
 * hidden key sequence, and a Stroke Play round starting at the chosen nine. The static helpers
 * swing, quickPlay and teeOff are shared with the other test classes. Each test resets the stores
 * before starting its phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing: tee shot, holing out, continuing a saved round, the hidden key sequence. */
public class PlayTest extends GameTestBase {

    /** Swings: fire held through the backswing, released, and struck. */
    static void swing(Phone phone) throws InterruptedException {
        // 650 ms of FIRE carries the swing through its backswing; the press after it is the
        // strike.
        phone.hold(Phone.FIRE, 650);
        phone.press(Phone.FIRE);
    }

    @Test
    public void aTeeShotMovesTheBallAndCountsAStroke() throws Exception {
        Phone.reset();
        phone = Phone.start();
        quickPlay(phone);
        assertEquals(1, phone.getInt("game.holeScreen.currentHole"));
        // The launch point is read before the swing, so a moved ball shows as a change in either
        // coordinate once the shot ends in swing state 7.
        int x = phone.getInt("game.holeScreen.ball.flight.launchX");
        int z = phone.getInt("game.holeScreen.ball.flight.launchY");
        swing(phone);
        Phone.waitFor(() -> phone.getInt("game.holeScreen.swing.state") == 7, 20000);
        assertEquals(1, phone.getInt("game.holeScreen.ball.holeStrokes[0]"));
        assertTrue(phone.getInt("game.holeScreen.ball.flight.launchX") != x
                || phone.getInt("game.holeScreen.ball.flight.launchY") != z);
    }

    /** Quick Play from the main menu (no saved round), up to the tee shot. */
    static void quickPlay(Phone phone) throws InterruptedException {
        // FIRE on the first main-menu item; play has begun when the phase turns 1, allowed up to
        // 20 seconds.
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.getInt("game.phase") == 1, 20000);
        teeOff(phone);
    }

    /** Past "press fire to tee off" and the hole tip, to aiming. */
    static void teeOff(Phone phone) throws InterruptedException {
        // The number of screens before aiming can vary, so FIRE is pressed until the swing state
        // leaves 0; the assertion then checks it stopped at aiming, state 1, and did not run on.
        while (phone.getInt("game.holeScreen.swing.state") < 1) {
            phone.press(Phone.FIRE);
        }
        assertEquals(1, phone.getInt("game.holeScreen.swing.state"));
    }

    @Test
    public void aHoledPuttShowsTheScoreNameAndTheScorecardThenTheNextHoleStarts() throws Exception {
        Phone.reset();
        phone = Phone.start();
        quickPlay(phone);
        // the ball two metres short of the hole, on the green
        phone.set("game.holeScreen.ball.flight.launchX", (phone.getInt("game.holeScreen.hole.x") << 12) - (2 << 16));
        phone.set("game.holeScreen.ball.flight.launchY", phone.getInt("game.holeScreen.hole.z") << 12);
        // The wait after it expects the ball in putting mode, ball mode 2, with the putt at state
        // 1.
        phone.set("game.holeScreen.pendingShot", 1);
        Phone.waitFor(() -> phone.getInt("game.holeScreen.ball.mode") == 2 && phone.getInt("game.holeScreen.putt.state") == 1, 5000);
        // A press, a 300 ms hold and a press make a short putt; putt state 9 ends it.
        phone.press(Phone.FIRE);
        phone.hold(Phone.FIRE, 300);
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.getInt("game.holeScreen.putt.state") == 9, 10000);
        // in, or a gimme after it
        int strokes = phone.getInt("game.holeScreen.ball.holeStrokes[0]");
        // One stroke is a hole in one; a gimme adds a second stroke, and the header the test then
        // expects is "Eagle!".
        assertEquals(strokes == 1 ? "Hole in one!" : "Eagle!", phone.get("game.holeScreen.putt.header"));
        Phone.waitFor(() -> phone.getInt("game.holeScreen.ball.mode") == 3, 10000);
        assertTrue(phone.is("game.holeScreen.menu.active"));
        // FIRE on the scorecard starts hole 2 with no shots taken, the ball at rest and its launch
        // x at the tee's x shifted left 12.
        phone.press(Phone.FIRE);
        assertEquals(2, phone.getInt("game.holeScreen.currentHole"));
        assertEquals(0, phone.getInt("game.holeScreen.shotIndex"));
        assertEquals(0, phone.getInt("game.holeScreen.ball.mode"));
        assertEquals(phone.getInt("game.holeScreen.teePosition.x") << 12, phone.getInt("game.holeScreen.ball.flight.launchX"));
    }

    /** The green read's arcsine: a ball straight in line with the hole gives a right angle (pi/2 in 16.16). */
    @Test
    public void theGreenReadsArcsineOfOneIsARightAngle() {
        // pi/2 times 65536 is about 102943.7, so 102943; the second check keeps asin just below 1
        // within 1000 of it. Called directly, with no phone.
        assertEquals(102943, FixedMath.asin(65536));
        assertTrue(Math.abs(FixedMath.asin(65536) - FixedMath.asin(65535)) < 1000);
    }

    @Test
    public void continueResumesTheSavedRoundAtItsHoleWithItsStrokes() throws Exception {
        Phone.reset();
        phone = Phone.start();
        quickPlay(phone);
        swing(phone);
        // Swing state 1 again means the shot is over and the next one is being aimed, with one
        // stroke counted.
        Phone.waitFor(() -> phone.getInt("game.holeScreen.swing.state") == 1, 20000);
        int x = phone.getInt("game.holeScreen.ball.flight.launchX");
        // Stopping calls destroyApp; the restart must then offer Continue first, so the round was
        // stored by then.
        phone.stop();
        phone = Phone.start();
        assertEquals("Continue", phone.get("game.menu.items[0]"));
        phone.press(Phone.DOWN, Phone.FIRE);                 // Quick Play asks before replacing the round
        assertTrue(phone.is("game.menu.savePrompt"));
        // RIGHT_SOFT declines replacing the round; UP and FIRE pick Continue, which must bring
        // back hole 1, its one stroke and the ball where it lay.
        phone.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        Phone.waitFor(() -> phone.getInt("game.phase") == 1, 20000);
        assertEquals(1, phone.getInt("game.holeScreen.currentHole"));
        assertEquals(1, phone.getInt("game.holeScreen.ball.holeStrokes[0]"));
        assertEquals(x, phone.getInt("game.holeScreen.ball.flight.launchX"));
    }

    @Test
    public void theHiddenKeySequenceMakesTheNextShotHole() throws Exception {
        Phone.reset();
        phone = Phone.start();
        // Entered at the main menu, the sequence sets the hole screen's cheat flag; the single
        // swing then ends holed, ball mode 3, on one stroke.
        phone.press(Phone.POUND, 55, 49, 57, 51, Phone.STAR);
        assertTrue(phone.is("game.holeScreen.cheatEnabled"));
        quickPlay(phone);
        swing(phone);
        Phone.waitFor(() -> phone.getInt("game.holeScreen.ball.mode") == 3, 20000);
        assertEquals(1, phone.getInt("game.holeScreen.ball.holeStrokes[0]"));
    }

    @Test
    public void strokePlayStartsTheChosenRound() throws Exception {
        Phone.reset();
        phone = Phone.start();
        // Opens Stroke Play, moves down to an option and steps it right three times to "< Back 9
        // >"; LEFT_SOFT starts the round at hole 10 with 18 as its last hole.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals("< Back 9 >", phone.get("game.menu.items[5]"));
        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> phone.getInt("game.phase") == 1, 20000);
        assertEquals(10, phone.getInt("game.holeScreen.currentHole"));
        assertEquals(18, phone.getInt("game.holeScreen.lastHole"));
    }
}
