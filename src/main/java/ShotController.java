/*
 * Runs one golf shot as a state machine: aiming and view rotation, target view, holding and
 * releasing to charge, a timed swing, ball flight, and the result with its message and stats.
 * keyPressed and keyReleased switch phases through setState, which runs each phase's entry work.
 * paint draws the current phase and then calls tick, so the DelayTimers drive key auto-repeat,
 * meter frames, flight steps, flag bobbing and end-of-shot waits only while frames are painted. A
 * later timer branch in tick can see state changes made by an earlier one in the same call.
 */
import TW2006.renderer.Point3;
import TW2006.renderer.SceneRenderer;
import TW2006.renderer.Vertex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShotController {

    // Shot phases (states)
    static final int PHASE_IDLE = -1;
    static final int PHASE_HOLE_TIP = 0;
    static final int PHASE_AIM = 1;
    static final int PHASE_TARGET_VIEW = 2;
    static final int PHASE_POWER_CHARGE = 3;
    static final int PHASE_BACKSWING = 4;
    static final int PHASE_FORWARD_SWING = 5;
    static final int PHASE_ABORT = 6;
    static final int PHASE_RESULT = 7;
    /**
     * State starts at PHASE_HOLE_TIP without running setState, so none of that phase's entry work
     * has happened until enterState or setState is called.
     */
    int state = 0;
    long startTime;
    long holdStart;
    /**
     * power is reset to 0 and then decreased by each charge's hold time when BACKSWING starts, so
     * it is zero or negative and adds up over repeated recharges within one swing.
     */
    long power;
    /**
     * These delays are passed to DelayTimer.start. commitDelay paces the charge and backswing
     * checks, swingFrameDelay the forward-swing frames, retreatDelay the meter's retreat after an
     * abort, flightStepDelay the flight steps, and powerAdjustDelay the key auto-repeat.
     */
    int commitDelay = 70;
    int swingFrameDelay = 50;
    int retreatDelay = 70;
    int flightStepDelay = 10;
    int powerAdjustDelay = 30;
    /**
     * The key held for auto-repeat; tick reads it on each keyTimer expiry until keyReleased resets
     * keyTimer.
     */
    int pendingKey;
    int finalPower;
    /**
     * swingDir is set to plus or minus 18 by the 7 and 9 keys and passed to the launch. swingCount
     * is a fine rotation offset within about plus or minus 20 that tick folds into game.viewAngle;
     * the 7 and 9 keys also shift it by 8, and an abort undoes that shift.
     */
    int swingDir;
    int swingCount;
    int shotDistance;
    HoleScreen game;
    AimCursor aim;
    ShotIndicator meter;
    DelayTimer flightTimer;
    DelayTimer moveTimer;
    DelayTimer keyTimer;
    DelayTimer waitTimer;
    DelayTimer finishTimer;
    /**
     * When set, an abort cannot be resumed with the down key; only restart clears it.
     */
    boolean finished = false;
    /**
     * Tells paint to restore the phase's screen region from the back buffer once and then clear
     * the flag.
     */
    boolean redraw = false;
    /**
     * True when the result ends the hole, so waitTimer leads to the menu instead of the next shot.
     */
    boolean waiting = false;
    String message = new String();
    Image flagImage;
    DelayTimer blinkTimer;
    /**
     * blinkCount climbs 1 to 5 while blinkState is blinkOff, then falls 4 to 0 while it is
     * blinkOn. That makes a 10-tick cycle that lifts the flag image by up to 5 pixels.
     */
    byte blinkOff = 0;
    byte blinkOn = 1;
    byte blinkState = blinkOff;
    byte blinkCount = 0;

    public ShotController(HoleScreen game, ShotIndicator meter, AimCursor aim) {
        this.game = game;
        this.meter = meter;
        this.aim = aim;
        flightTimer = new DelayTimer();
        moveTimer = new DelayTimer();
        keyTimer = new DelayTimer();
        waitTimer = new DelayTimer();
        finishTimer = new DelayTimer();
        blinkTimer = new DelayTimer();
    }

    final void loadImages() {
        flagImage = GolfMIDlet.loadImage("flagpointer.png");
    }

    /**
     * Clears per-shot values before entering a phase. A request for PHASE_HOLE_TIP goes to
     * PHASE_AIM when game.showTips is off.
     */
    final void enterState(int newState) {
        flightTimer.reset();
        moveTimer.reset();
        holdStart = 0L;
        power = 0L;
        swingDir = 0;
        swingCount = 0;
        finalPower = 0;
        textOffset = 0;
        waiting = false;
        if (newState == PHASE_HOLE_TIP && game.showTips) {
            setState(PHASE_HOLE_TIP);
            return;
        }
        if (newState == PHASE_HOLE_TIP && !game.showTips) {
            setState(PHASE_AIM);
            return;
        }
        setState(newState);
    }

    /**
     * Returns to aiming after the abort retreat finishes. Clearing finished here lets the next
     * charge be resumed again.
     */
    private void restart() {
        flightTimer.reset();
        moveTimer.reset();
        holdStart = 0L;
        power = 0L;
        finalPower = 0;
        swingDir = 0;
        finished = false;
        setState(PHASE_AIM);
    }

    /**
     * Reports whether any of the six timers has been started and not reset.
     */
    final boolean isBusy() {
        if (keyTimer.started) {
            return true;
        }
        if (flightTimer.started) {
            return true;
        }
        if (waitTimer.started) {
            return true;
        }
        if (finishTimer.started) {
            return true;
        }
        if (moveTimer.started) {
            return true;
        }
        if (blinkTimer.started) {
            return true;
        }
        return false;
    }

    final void stopTimers() {
        keyTimer.reset();
        flightTimer.reset();
        waitTimer.reset();
        finishTimer.reset();
        moveTimer.reset();
        blinkTimer.reset();
    }

    /**
     * Each block acts only when its DelayTimer reports it has elapsed, and a block restarts its
     * timer only if it wants to run again.
     */
    private void tick() {
        if (keyTimer.hasElapsed()) {
            keyTimer.start(powerAdjustDelay);
            // pendingKey -4 and -3 step swingCount by one per expiry in either phase, while -2 and
            // -1 move the target offset only in PHASE_TARGET_VIEW.
            switch (pendingKey) {
                case -4:
                    // Once swingCount passes 20, it is moved into viewAngle and reset. Example: in
                    // quadrant 1, 21 expiries subtract 21 from viewAngle; quadrants 2 and 4 add it
                    // instead.
                    if (++swingCount > 20) {
                        if (game.quadrant != 2 && game.quadrant != 4) {
                            game.viewAngle -= swingCount;
                        } else {
                            game.viewAngle += swingCount;
                        }
                        swingCount = 0;
                        // Wrapping by 360 keeps viewAngle roughly within -100 to 320.
                        if (game.viewAngle < -100) {
                            game.viewAngle += 360;
                        }
                        if (game.viewAngle > 320) {
                            game.viewAngle -= 360;
                        }
                        if (game.ball.mode == 0) {
                            game.needsRedraw = true;
                        }
                    }
                    break;
                case -3:
                    if (--swingCount < -20) {
                        if (game.quadrant != 2 && game.quadrant != 4) {
                            game.viewAngle -= swingCount;
                        } else {
                            game.viewAngle += swingCount;
                        }
                        swingCount = 0;
                        if (game.viewAngle < -100) {
                            game.viewAngle += 360;
                        }
                        if (game.viewAngle > 320) {
                            game.viewAngle -= 360;
                        }
                        if (game.ball.mode == 0) {
                            game.needsRedraw = true;
                        }
                    }
                    break;
                case -2:
                    if (state == PHASE_TARGET_VIEW) {
                        // aimOffset moves 2 per expiry and stays between -table[clubIndex] and
                        // table[0] - table[clubIndex]. The table is rangeTable when flight.mode is
                        // 0 and altRangeTable otherwise.
                        aim.aimOffset -= 2;
                        if (game.ball.flight.mode == 0) {
                            if (aim.aimOffset < 0 - ArtilleryShot.rangeTable[aim.clubIndex]) {
                                aim.aimOffset = 0 - ArtilleryShot.rangeTable[aim.clubIndex];
                            }
                            break;
                        }
                        if (aim.aimOffset < 0 - ArtilleryShot.altRangeTable[aim.clubIndex]) {
                            aim.aimOffset = 0 - ArtilleryShot.altRangeTable[aim.clubIndex];
                        }
                    }
                    break;
                case -1:
                    if (state == PHASE_TARGET_VIEW) {
                        aim.aimOffset += 2;
                        if (game.ball.flight.mode == 0) {
                            if (aim.aimOffset > ArtilleryShot.rangeTable[0] - ArtilleryShot.rangeTable[aim.clubIndex]) {
                                aim.aimOffset = ArtilleryShot.rangeTable[0] - ArtilleryShot.rangeTable[aim.clubIndex];
                            }
                            break;
                        }
                        if (aim.aimOffset > ArtilleryShot.altRangeTable[0] - ArtilleryShot.altRangeTable[aim.clubIndex]) {
                            aim.aimOffset = ArtilleryShot.altRangeTable[0] - ArtilleryShot.altRangeTable[aim.clubIndex];
                        }
                    }
                    break;
                default:
                    break;
            }
            // Applied on every expiry, so the aim follows each one-step change of swingCount, not
            // just the folded ones.
            aim.setAim(swingCount);
        }
        if (flightTimer.hasElapsed()) {
            // Flight steps repeat while update returns true; the first false ends the shot with
            // PHASE_RESULT.
            if (game.ball.flight.update(System.currentTimeMillis())) {
                flightTimer.start(flightStepDelay);
            } else {
                setState(PHASE_RESULT);
            }
        }
        if (moveTimer.hasElapsed()) {
            switch (state) {
                case PHASE_POWER_CHARGE:
                    // The meter climbs one frame per expiry up to swingTopFrame.
                    if (meter.frameIndex < meter.swingTopFrame) {
                        meter.frameIndex++;
                        if (meter.frameIndex == meter.swingTopFrame) {
                            System.currentTimeMillis();
                        }
                    }
                    // Holding longer than fullPowerTime plus 400 ms since charging began aborts
                    // the shot and sets finished, so it cannot be resumed.
                    if (meter.fullPowerTime + startTime + 400L < System.currentTimeMillis()) {
                        setState(PHASE_ABORT);
                        finished = true;
                        break;
                    }
                    moveTimer.start(commitDelay);
                    break;
                case PHASE_BACKSWING:
                    moveTimer.start(commitDelay);
                    // After release there is a 400 ms window to press a swing key, or the shot
                    // aborts.
                    if (holdStart + 400L < System.currentTimeMillis()) {
                        setState(PHASE_ABORT);
                    }
                    break;
                case PHASE_FORWARD_SWING:
                    // Frames advance every swingFrameDelay; the flight timer starts when the
                    // impact frame is reached, so the ball leaves mid-animation. On the last frame
                    // the timer is not restarted.
                    if (meter.frameIndex < meter.driveColumns - 1) {
                        moveTimer.start(swingFrameDelay);
                        if (meter.frameIndex == meter.swingImpactFrame) {
                            flightTimer.start(flightStepDelay);
                        }
                        meter.frameIndex++;
                        break;
                    }
                    game.ball.mode = 1;
                    game.needsRedraw = true;
                    break;
                case PHASE_ABORT:
                    // The meter steps back one frame per expiry, and reaching frame 0 returns to
                    // aiming.
                    if (meter.frameIndex > 0) {
                        meter.frameIndex--;
                    }
                    moveTimer.start(retreatDelay);
                    if (meter.frameIndex == 0) {
                        restart();
                    }
                    break;
                default:
                    break;
            }
        }
        if (waitTimer.hasElapsed()) {
            // After the result pause, a finished hole waits another 750 before the menu opens;
            // otherwise the game is asked for the next shot.
            if (waiting) {
                finishTimer.start(750L);
            } else {
                game.pendingShot = 1;
            }
        }
        if (finishTimer.hasElapsed()) {
            game.menu.open(0);
        }
        if (blinkTimer.hasElapsed()) {
            // Example cycle from 0 and off: expiries give 1 to 5, the fifth switches to on, then 4
            // to 0, and the tenth switches back to off.
            if (blinkState == blinkOff) {
                if (++blinkCount == 5) {
                    blinkState = blinkOn;
                }
            } else if (--blinkCount == 0) {
                blinkState = blinkOff;
            }
            blinkTimer.start(100L);
        }
    }

    /**
     * Sets the phase and performs its entry work; several cases call setState again to move on at
     * once.
     */
    final void setState(int newState) {
        state = newState;
        game.needsHudRedraw = true;
        switch (state) {
            case PHASE_IDLE:
                redraw = true;
                game.hud.statusText = "";
                return;
            case PHASE_HOLE_TIP:
                redraw = true;
                game.hud.statusText = "";
                // Guards direct setState calls that skip enterState's tip check.
                if (!game.showTips) {
                    setState(PHASE_AIM);
                    return;
                }
                break;
            case PHASE_AIM:
                game.hud.statusText = game.midlet.gameTexts[3][0];
                blinkTimer.start(100L);
                return;
            case PHASE_TARGET_VIEW:
                // Entering the target view takes the current club index and resets the offset, so
                // each visit starts centred.
                aim.clubIndex = game.ball.flight.index;
                game.hud.statusText = game.midlet.gameTexts[3][1];
                game.ball.mode = 1;
                aim.aimOffset = 0;
                aim.setAim(swingCount);
                game.needsRedraw = true;
                return;
            case PHASE_POWER_CHARGE:
                // Stopping the blink timer leaves blinkCount where it was, and that keeps the
                // flag's lift.
                blinkTimer.reset();
                redraw = true;
                startTime = System.currentTimeMillis();
                return;
            case PHASE_BACKSWING:
                holdStart = System.currentTimeMillis();
                // power was zero or negative, so it now also subtracts this hold's length.
                // Example: a 1300 ms hold from 0 gives -1300.
                power += startTime - holdStart;
                // Releasing before meter frame 2 aborts, and this abort stays resumable.
                if (meter.frameIndex < 2) {
                    setState(PHASE_ABORT);
                    return;
                }
                // A total charge over twice fullPowerTime aborts for good. Example: with
                // fullPowerTime 1000, power -2100 stops the swing and -1300 does not.
                if (power < -meter.fullPowerTime * 2) {
                    finished = true;
                    setState(PHASE_ABORT);
                    return;
                }
                break;
            case PHASE_FORWARD_SWING:
                meter.highlightRed = false;
                meter.highlightBlue = false;
                meter.reset();
                if (state == PHASE_FORWARD_SWING) {
                    // power + fullPowerTime equals fullPowerTime minus the total charge time, and
                    // the term subtracted from 65536 is built from it. paint later shows
                    // FixedMath.toInt(finalPower * 100) followed by "%". Example: fullPowerTime
                    // 1000 and a 1300 ms charge give -300 here.
                    finalPower = 65536 - FixedMath.abs(FixedMath.div(FixedMath.div(FixedMath.toFixed((int) (power + meter.fullPowerTime)), 65535), FixedMath.toFixed(meter.fullPowerTime)));
                    if (finalPower < 100) {
                        finalPower++;
                    }
                    // holeStrokes is zero-based while currentHole starts at 1.
                    game.ball.holeStrokes[game.currentHole - 1]++;
                    game.ball.flight.launch(finalPower, swingDir, swingCount);
                    game.midlet.playSound((byte) 0);
                    return;
                }
                break;
            case PHASE_ABORT:
                // Starts the meter retreat, and removes the swingCount shift of 8 that the 7 or 9
                // key added.
                moveTimer.start(retreatDelay);
                if (meter.highlightRed) {
                    meter.highlightRed = false;
                    swingCount += 8;
                }
                if (meter.highlightBlue) {
                    meter.highlightBlue = false;
                    swingCount -= 8;
                    return;
                }
                break;
            case PHASE_RESULT:
                // The flight is simulated before the lie distance is read, so shotDistance
                // reflects the final position.
                game.simulateFlight();
                game.needsUpdate = false;
                shotDistance = game.getLieDistance();
                if (game.checkBallStopped()) {
                    if (game.phase != 1) {
                        fillMessage();
                    } else {
                        message = "";
                    }
                    waiting = true;
                    game.midlet.game.catalog.results.finishRound();
                    // On the last hole, a course from hole 1 to 18 is recorded as finished. In
                    // phase 1, a stroke total under the summed score.strokes over 18 holes unlocks
                    // extras[tileX].
                    if (game.currentHole == game.lastHole) {
                        if (game.firstHole == 1 && game.lastHole == 18) {
                            game.midlet.game.catalog.results.finishCourse();
                        }
                        if (game.phase == 1) {
                            int parSum = 0;
                            int strokeSum = 0;
                            for (int hole = 0; hole < 18; hole++) {
                                strokeSum += game.ball.holeStrokes[hole];
                                parSum += game.score.strokes[hole];
                            }
                            if (strokeSum < parSum) {
                                game.midlet.game.catalog.unlocks.extras[game.tileX] = true;
                                game.midlet.game.catalog.results.showResult();
                            }
                        }
                    }
                    if (game.phase != 1) {
                        game.midlet.game.catalog.stats.values[0]++;
                    }
                } else if (game.ball.holeStrokes[game.currentHole - 1] > 11) {
                    if (game.phase != 1) {
                        fillMessage();
                    } else {
                        message = "";
                    }
                    if (game.phase != 1) {
                        game.midlet.game.catalog.stats.values[0]++;
                    }
                    waiting = true;
                } else {
                    if (game.phase != 1) {
                        buildMessage();
                    } else {
                        message = "";
                    }
                    game.midlet.game.catalog.results.clear();
                    if (game.savedProbe.type == 7 && game.phase != 1) {
                        game.midlet.game.catalog.stats.recordDrive(shotDistance);
                    }
                    waiting = false;
                }
                // Both branches wait 2000 before tick moves on, as decided by waiting.
                waitTimer.start(2000L);
                break;
            default:
                break;
        }
    }
    /**
     * Scroll position of the hole tip text, saved here because the painter's scrollOffset is put
     * back to 0 after each use.
     */
    int textOffset;

    /**
     * Each case restores parts of the screen by clipping and redrawing the whole back buffer, then
     * draws overlays. Returning while the menu is active also skips tick, which pauses all timers.
     */
    public final void paint(Graphics graphics) {
        if (game.menu.active) {
            return;
        }
        switch (state) {
            case PHASE_IDLE:
                MenuScreen.painter.setFontStyle(0);
                // In phase 1, messages are left empty.
                graphics.setClip(game.width / 2 - MenuScreen.painter.dialogTop.getWidth() / 2, 70, MenuScreen.painter.dialogTop.getWidth(), 65);
                graphics.drawImage(SceneRenderer.backBuffer, 0, 0, 0);
                graphics.setClip(0, 0, game.width, game.height);
                MenuScreen.painter.drawWrappedText(game.midlet.gameTexts[4][0], graphics, -1, 75, 145, false, false, false, true);
                break;
            case PHASE_HOLE_TIP:
                MenuScreen.painter.setFontStyle(0);
                graphics.setClip(game.width / 2 - MenuScreen.painter.dialogTop.getWidth() / 2, 70, MenuScreen.painter.dialogTop.getWidth(), 85);
                graphics.drawImage(SceneRenderer.backBuffer, 0, 0, 0);
                graphics.setClip(0, 0, game.width, game.height);
                // The shared painter's scroll state is set only for this draw and then reset, so
                // other text using it is not shifted.
                MenuScreen.painter.visibleLines = 8;
                MenuScreen.painter.scrollOffset = textOffset;
                MenuScreen.painter.drawWrappedText(HoleScreen.course.name, graphics, -1, 75, 145, false, false, false, true);
                MenuScreen.painter.scrollOffset = 0;
                break;
            case PHASE_AIM:
                if (redraw) {
                    graphics.setClip(0, 65, game.width, 100);
                    graphics.drawImage(SceneRenderer.backBuffer, 0, 0, 0);
                    graphics.setClip(0, 0, game.width, game.height);
                    redraw = false;
                }
                // Draw aim lines and indicators
                aim.drawAim(graphics, SceneRenderer.backBuffer);
                game.ball.flight.drawMarkerImage(graphics, SceneRenderer.backBuffer);
                meter.drawImageAt(graphics, SceneRenderer.backBuffer);
                // The flag marker is drawn only when the ball is more than 100 from the hole.
                if (FixedMath.toInt(game.ball.distance) > 100) {
                    drawFlagMarker(graphics);
                }
                game.ball.flight.paint(graphics);
                meter.draw(graphics);
                aim.drawAim(graphics);
                break;
            case PHASE_TARGET_VIEW:
                aim.drawAim(graphics, SceneRenderer.backBuffer);
                aim.drawAim(graphics);
                break;
            case PHASE_POWER_CHARGE:
                if (redraw) {
                    game.aim.drawAim(graphics, SceneRenderer.backBuffer);
                    graphics.setClip(game.width / 2 - MenuScreen.painter.dialogTop.getWidth() / 2, 80, MenuScreen.painter.dialogTop.getWidth(), 90);
                    graphics.drawImage(SceneRenderer.backBuffer, 0, 0, 0);
                    graphics.setClip(0, 0, game.width, game.height);
                    // Erases the flag box at the position saved by the last drawFlagMarker call.
                    graphics.setClip(flagX - flagImage.getWidth() / 2, flagY - flagImage.getHeight() - 5, flagImage.getWidth(), flagImage.getHeight() + 15);
                    graphics.drawImage(SceneRenderer.backBuffer, 0, 0, 0);
                    graphics.setClip(0, 0, game.width, game.height);
                    redraw = false;
                }
            // PHASE_POWER_CHARGE has no break and continues here, so it draws the ball and meter
            // like the swing phases.
            default:
                if (game.ball.mode == 0) {
                    game.ball.flight.drawMarkerImage(graphics, SceneRenderer.backBuffer);
                    meter.drawImageAt(graphics, SceneRenderer.backBuffer);
                } else {
                    game.ball.flight.drawMarkerImage(graphics, SceneRenderer.backBuffer);
                }
                game.ball.flight.paint(graphics);
                if (game.ball.mode == 0) {
                    meter.draw(graphics);
                }
                // Once the flight starts, the swing percentage is drawn at y 40, and redraw is set
                // so PHASE_RESULT clears that 60x20 area first.
                if (state == PHASE_FORWARD_SWING && game.ball.flight.phase != 0) {
                    MenuScreen.painter.setFontStyle(0);
                    MenuScreen.painter.drawText(new StringBuffer().append(String.valueOf(FixedMath.toInt(finalPower * 100))).append(" %").toString(), graphics, -1, 40, false, false, false);
                    redraw = true;
                }
                break;
            case PHASE_RESULT:
                if (redraw) {
                    graphics.setClip(game.width / 2 - 30, 35, 60, 20);
                    graphics.drawImage(SceneRenderer.backBuffer, 0, 0, 0);
                    graphics.setClip(0, 0, game.width, game.height);
                    redraw = false;
                }
                game.ball.flight.drawMarkerImage(graphics, SceneRenderer.backBuffer);
                MenuScreen.painter.setFontStyle(0);
                if (!game.inHazard) {
                    MenuScreen.painter.drawWrappedText(game.formatDistance(shotDistance), graphics, -1, 40, 172, false, false, false, false);
                }
                MenuScreen.painter.drawWrappedText(message, graphics, -1, 50, 172, false, false, false, false);
                // These game fields are set on every result frame.
                HoleScreen.startTime = System.currentTimeMillis();
                HoleScreen.loaded = true;
                game.midlet.game.catalog.results.draw(graphics);
                if (!waiting) {
                    game.ball.flight.paint(graphics);
                }
                break;
        }
        // Timers advance once per painted frame, after drawing.
        tick();
    }
    /**
     * Screen position of the last drawn flag, kept so PHASE_POWER_CHARGE can erase it.
     */
    int flagX;
    int flagY;
    private void drawFlagMarker(Graphics graphics) {
        Point3 point = new Point3();
        Vertex vertex = new Vertex();
        // The hole position is shifted into the renderer's 12-bit form and raised by 10 units
        // before it is projected to screen coordinates.
        point.x = SceneRenderer.fromFixed12(game.hole.x << 12);
        point.y = SceneRenderer.fromFixed12((game.hole.y << 12) + FixedMath.toFixed(10));
        point.z = SceneRenderer.fromFixed12(game.hole.z << 12);
        SceneRenderer.placeLayer((byte) 2, point, vertex);
        flagX = vertex.uv.screenX;
        flagY = vertex.uv.screenY;
        // The clip runs from 5 pixels above the image to 10 below the anchor, which covers the
        // image lifted by up to 5 blink pixels.
        graphics.setClip(flagX - flagImage.getWidth() / 2, flagY - flagImage.getHeight() - 5, flagImage.getWidth(), flagImage.getHeight() + 15);
        graphics.drawImage(SceneRenderer.backBuffer, 0, 0, 0);
        graphics.setClip(0, 0, game.width, game.height);
        // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, and subtracting blinkCount lifts the
        // flag from 0 to 5 pixels.
        graphics.drawImage(flagImage, flagX, flagY - blinkCount, 33);
    }

    final boolean keyPressed(int keyCode) {
        // A new press first releases the auto-repeating key, so only one key repeats at a time.
        if (keyTimer.started) {
            keyReleased(pendingKey);
        }
        switch (state) {
            case PHASE_IDLE:
                switch (keyCode) {
                    case -5:
                        setState(PHASE_HOLE_TIP);
                        break;
                    default:
                        return true;
                }
                break;
            case PHASE_HOLE_TIP:
                switch (keyCode) {
                    case -5:
                        setState(PHASE_AIM);
                        break;
                    case -2:
                        MenuScreen.painter.setFontStyle(0);
                        // The text is re-wrapped at width 145, as in paint, so scrolling works on
                        // the same lines as the ones drawn.
                        MenuScreen.painter.lines = MenuScreen.painter.wrapText(HoleScreen.course.name, 145);
                        MenuScreen.painter.scrollOffset = textOffset;
                        MenuScreen.painter.scrollDown();
                        game.needsHudRedraw = true;
                        textOffset = MenuScreen.painter.scrollOffset;
                        MenuScreen.painter.scrollOffset = 0;
                        break;
                    case -1:
                        MenuScreen.painter.setFontStyle(0);
                        MenuScreen.painter.lines = MenuScreen.painter.wrapText(HoleScreen.course.name, 145);
                        MenuScreen.painter.scrollOffset = textOffset;
                        MenuScreen.painter.scrollUp();
                        game.needsHudRedraw = true;
                        textOffset = MenuScreen.painter.scrollOffset;
                        MenuScreen.painter.scrollOffset = 0;
                        break;
                    default:
                        return true;
                }
                break;
            case PHASE_AIM:
                switch (keyCode) {
                    case -6:
                        setState(PHASE_TARGET_VIEW);
                        break;
                    case -5:
                    case -2:
                        setState(PHASE_POWER_CHARGE);
                        moveTimer.start(commitDelay);
                        break;
                    case -4:
                    case -3:
                        pendingKey = keyCode;
                        keyTimer.start(powerAdjustDelay);
                        break;
                    // 35 and 42 are the MIDP codes for # and *, which move to the previous or next
                    // club and reset the aim and meter.
                    case 35:
                        game.hud.setClub(game.ball.flight.prevIndex());
                        aim.setAim(swingCount);
                        meter.reset();
                        game.needsHudRedraw = true;
                        break;
                    case 42:
                        game.hud.setClub(game.ball.flight.nextIndex());
                        aim.setAim(swingCount);
                        meter.reset();
                        game.needsHudRedraw = true;
                        break;
                    // 55 and 57 are the MIDP codes for the 7 and 9 keys. They start a charge with
                    // a shift of 8 on swingCount, a swingDir of 18 with opposite signs for the two
                    // keys, and a meter highlight; an abort undoes the shift.
                    case 55:
                        meter.highlightRed = true;
                        swingCount -= 8;
                        swingDir = 18;
                        setState(PHASE_POWER_CHARGE);
                        moveTimer.start(commitDelay);
                        break;
                    case 57:
                        meter.highlightBlue = true;
                        swingCount += 8;
                        swingDir = -18;
                        setState(PHASE_POWER_CHARGE);
                        moveTimer.start(commitDelay);
                        break;
                    default:
                        break;
                }
                break;
            case PHASE_TARGET_VIEW:
                switch (keyCode) {
                    case -6:
                    case -5:
                        game.ball.mode = 0;
                        game.needsRedraw = true;
                        setState(PHASE_AIM);
                        break;
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                        pendingKey = keyCode;
                        keyTimer.start(powerAdjustDelay);
                        break;
                    case 35:
                        game.hud.setClub(game.ball.flight.prevIndex());
                        aim.reset();
                        aim.clubIndex = game.ball.flight.index;
                        aim.aimOffset = 0;
                        aim.setAim(swingCount);
                        game.needsRedraw = true;
                        break;
                    case 42:
                        game.hud.setClub(game.ball.flight.nextIndex());
                        aim.reset();
                        aim.clubIndex = game.ball.flight.index;
                        aim.aimOffset = 0;
                        aim.setAim(swingCount);
                        game.needsRedraw = true;
                        break;
                    default:
                        break;
                }
                break;
            // 49 and 51 are the MIDP codes for the 1 and 3 keys. Pressing down again recharges,
            // and the new hold time is added to power.
            case PHASE_BACKSWING:
                switch (keyCode) {
                    case -5:
                    case -1:
                    case 49:
                    case 51:
                        setState(PHASE_FORWARD_SWING);
                        break;
                    case -2:
                        setState(PHASE_POWER_CHARGE);
                        break;
                    default:
                        break;
                }
                break;
            case PHASE_ABORT:
                switch (keyCode) {
                    case -2:
                        // Only a resumable abort can go back to charging, and the running retreat
                        // timer then drives the charge.
                        if (!finished) {
                            setState(PHASE_POWER_CHARGE);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return true;
    }

    final boolean keyReleased(int keyCode) {
        switch (state) {
            case PHASE_AIM:
                switch (keyCode) {
                    case -4:
                    case -3:
                        keyTimer.reset();
                        aim.setAim(swingCount);
                        break;
                    default:
                        break;
                }
                break;
            case PHASE_TARGET_VIEW:
                switch (keyCode) {
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                        keyTimer.reset();
                        aim.setAim(swingCount);
                        game.needsHudRedraw = true;
                        break;
                    default:
                        break;
                }
                break;
            case PHASE_POWER_CHARGE:
                switch (keyCode) {
                    case -5:
                    case -2:
                    case 55:
                    case 57:
                        // The timer is restarted before setState, so an abort inside setState can
                        // replace it with retreatDelay.
                        moveTimer.start(commitDelay);
                        setState(PHASE_BACKSWING);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return true;
    }
    private void fillMessage()
    {
     // Copies the game's score name as the result message.
     this.message = new String(this.game.getScoreName());
    }

    /**
     * The checks run in order and each match overwrites message, so the last match wins. Hazard,
     * bounce and probe type 9 come last and override everything before them.
     */
    private void buildMessage()
    {
     this.message = "";
     int percent;
     // percent is FixedMath.toInt(finalPower * 100). The cut-offs 74, 89 and 99 pick pairs of
     // texts, split by whether savedProbe.type is 7.
     if ((percent = FixedMath.toInt(this.finalPower * 100)) > 74 && this.game.savedProbe.type == 7) this.message = this.game.midlet.gameTexts[5][0];
     if (percent > 74 && this.game.savedProbe.type != 7) this.message = this.game.midlet.gameTexts[5][1];
     if (percent > 89 && this.game.savedProbe.type == 7) this.message = this.game.midlet.gameTexts[5][2];
     if (percent > 89 && this.game.savedProbe.type != 7) this.message = this.game.midlet.gameTexts[5][3];
     if (percent > 99 && this.game.savedProbe.type == 7) this.message = this.game.midlet.gameTexts[5][4];
     if (percent > 99 && this.game.savedProbe.type != 7) this.message = this.game.midlet.gameTexts[5][5];
     // These strokes-and-par checks read the par from tracks.pars for the current course and the
     // zero-based hole.
     if (this.game.ball.holeStrokes[this.game.currentHole - 1] == 2 && this.game.probeResult.type == 1) this.message = this.game.midlet.gameTexts[5][6];
     if (this.game.ball.holeStrokes[this.game.currentHole - 1] < this.game.midlet.game.catalog.tracks.pars[this.game.midlet.game.holeScreen.courseIndex][this.game.currentHole - 1] && (this.game.probeResult.type == 1 || this.game.probeResult.type == 2)
      && (this.game.savedProbe.type == 3 || this.game.savedProbe.type == 4)) this.message = this.game.midlet.gameTexts[5][9];
     if (this.game.ball.holeStrokes[this.game.currentHole - 1] == 3 && this.game.probeResult.type == 1 && this.game.midlet.game.catalog.tracks.pars[this.game.midlet.game.holeScreen.courseIndex][this.game.currentHole - 1] == 5 && this.game.savedProbe.type != 1) this.message = this.game.midlet.gameTexts[5][7];
     else if (this.game.ball.holeStrokes[this.game.currentHole - 1] == 3 && this.game.probeResult.type == 1 && this.game.midlet.game.catalog.tracks.pars[this.game.midlet.game.holeScreen.courseIndex][this.game.currentHole - 1] == 5
      && this.game.savedProbe.type == 1 && FixedMath.toInt(this.shotDistance) < 150) this.message = this.game.midlet.gameTexts[5][8];
     // With a ball power of exactly 60, or exactly 70 below, neither text of the pair is chosen.
     if (this.game.probeResult.type == 4 && this.game.ball.power < 60) this.message = this.game.midlet.gameTexts[5][10];
     else if (this.game.probeResult.type == 4 && this.game.ball.power > 60) this.message = this.game.midlet.gameTexts[5][11];
     if (this.game.probeResult.type == 3 && this.game.ball.power < 70) this.message = this.game.midlet.gameTexts[5][12];
     else if (this.game.probeResult.type == 3 && this.game.ball.power > 70) this.message = this.game.midlet.gameTexts[5][13];
     if (this.game.probeResult.type == 2 && this.game.ball.holeStrokes[this.game.currentHole - 1] < this.game.midlet.game.catalog.tracks.pars[this.game.midlet.game.holeScreen.courseIndex][this.game.currentHole - 1]) this.message = this.game.midlet.gameTexts[5][14];
     if (this.game.probeResult.type == 2 && this.game.ball.holeStrokes[this.game.currentHole - 1] == 2) this.message = this.game.midlet.gameTexts[5][15];
     // This line compares the raw shotDistance with 60000, while the check above compares
     // FixedMath.toInt(shotDistance) with 150.
     if (this.game.savedProbe.type != 2 && this.game.ball.flight.index > 8 && this.shotDistance <= 60000) this.message = this.game.midlet.gameTexts[5][16];
     if (this.game.bounced) this.message = this.game.midlet.gameTexts[5][17];
     if (this.game.inHazard) this.message = this.game.midlet.gameTexts[5][18];
     if (this.game.probeResult.type == 9) this.message = this.game.midlet.gameTexts[5][19];
    }
}
