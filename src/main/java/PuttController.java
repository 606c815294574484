/*
 * Runs the putting phase of a hole as a byte state machine. startLevel picks the quadrant,
 * computes an aim and enters state 1, or state 3 when a gimme is given; from there, key handlers
 * and timers move between states. render draws the current state and then calls updateTimers, and
 * because render returns early while the menu is active, no timer is serviced while the menu is
 * open. State 1 adjusts the aim, 2 waits for the stroke key, 3 to 6 animate the stroke, 8 pauses
 * before the next shot, 9 shows the hole summary, and 0 follows the exit to the menu.
 */
import TW2006.renderer.SceneRenderer;
import TW2006.renderer.SurfaceProbe;

import javax.microedition.lcdui.Graphics;

public final class PuttController {
    /**
     * Change this only through setState, which also runs the entry actions for each state.
     */
    byte state = 0;
    HoleScreen game;
    AimCursor aim;
    ShotIndicator indicator;
    DelayTimer waitTimer;
    DelayTimer animTimer;
    DelayTimer aimTimer;
    DelayTimer menuTimer;
    DelayTimer exitTimer;
    DelayTimer flashTimer;
    /**
     * Intervals passed to DelayTimer.start: waitDelay between ball-flight updates, frameDelay
     * between animation frames, and aimDelay between repeats of a held aim key.
     */
    int waitDelay = 55;
    int frameDelay = 80;
    int aimDelay = 35;
    int aimKey;  // key code repeated while the aim timer runs
    int aimAngle;
    int shotX = 0;
    int shotY = 0;
    String header;
    String message;
    int puttDistance;  // = game.ball.distance, saved before rolling state
    /**
     * pressTime marks entry to state 4 and startTime entry to state 3. Both are compared with
     * System.currentTimeMillis to time out the stroke.
     */
    long pressTime;
    long startTime;
    /**
     * Together with the fixed 400, this sets how long state 3 may last: with 1000, the stroke
     * rewinds 1400 ms after state 3 begins.
     */
    long timeoutMs = 1000;

    public PuttController(HoleScreen game, ShotIndicator indicator, AimCursor cursor) {
        this.game = game;
        this.indicator = indicator;
        aim = cursor;
        waitTimer = new DelayTimer();
        animTimer = new DelayTimer();
        aimTimer = new DelayTimer();
        menuTimer = new DelayTimer();
        exitTimer = new DelayTimer();
        flashTimer = new DelayTimer();
    }

    public final void startLevel() {
        this.aimAngle = 0;
        this.waitTimer.reset();
        this.animTimer.reset();
        this.pressTime = 0L;

        // Hole coordinates are shifted left by 12 to compare them with the fixed-point launch
        // position. Quadrant 1 is a launch beyond the hole on both axes, 2 beyond on x and short
        // on z, 3 short on both, and 4 short on x and beyond on z. A launch level with the hole on
        // either axis matches none and leaves the previous quadrant.
        if (game.ball.flight.launchX > game.hole.x << 12 && game.ball.flight.launchY > game.hole.z << 12) {
            game.quadrant = 1;
        } else if (game.ball.flight.launchX > game.hole.x << 12 && game.ball.flight.launchY < game.hole.z << 12) {
            game.quadrant = 2;
        } else if (game.ball.flight.launchX < game.hole.x << 12 && game.ball.flight.launchY < game.hole.z << 12) {
            game.quadrant = 3;
        } else if (game.ball.flight.launchX < game.hole.x << 12 && game.ball.flight.launchY > game.hole.z << 12) {
            game.quadrant = 4;
        }

        // The cursor is reset before computeAim, which writes the HUD offsets from the aim target.
        this.aim.reset();
        this.computeAim();
        
        // With a gimme the player gives no input, so the stroke animation starts at once.
        if (!game.gimmeGiven) {
            this.setState((byte)1);
        } else {
            this.setState((byte)3);
            this.animTimer.start(frameDelay);
        }
    }

    /**
     * Called when the rewind in state 6 reaches frame 0; it clears the stroke timers and press
     * time and returns to state 2 for another try.
     */
    private void abortShot() {
        this.waitTimer.reset();
        this.animTimer.reset();
        this.pressTime = 0;
        this.setState((byte)2);
    }

    public final void stopTimers() {
        this.waitTimer.reset();
        this.aimTimer.reset();
        this.menuTimer.reset();
        this.exitTimer.reset();
        this.animTimer.reset();
        this.flashTimer.reset();
    }

    // Iteratively moves the aim target until the simulated flight lands near the hole,
    // then derives the HUD offsets from the resulting angles.
    private void computeAim() {
        // Each of up to 20 passes simulates the putt toward (targetX, targetY) and stops once the
        // end point lies within 7000 of the hole. Otherwise the target moves along the axis with
        // the larger miss. After 20 misses, the last adjusted target is used as it stands.
        int disp = 0, ballX = 0, ballY = 0;
        int targetX = game.aim.aimX;
        int targetY = game.aim.aimY;
        int attempt = 0;
        do {
            ballX = game.ball.flight.launchX;
            ballY = game.ball.flight.launchY;
            int distX = FixedMath.abs(FixedMath.shiftDown4(FixedMath.abs(ballX) - FixedMath.abs(targetX)));
            int distY = FixedMath.abs(FixedMath.shiftDown4(FixedMath.abs(ballY) - FixedMath.abs(targetY)));
            disp = FixedMath.shiftUp4(FixedMath.sqrtShift2(FixedMath.mulShift12(distX, distX) + FixedMath.mulShift12(distY, distY)));
            int offsetX = ballX - targetX;
            int offsetY = ballY - targetY;
            // flightTime and launchSpeed follow from the displacement and the constant 19000. The
            // velocity points from the ball toward the target, hence the minus signs, while the
            // quadratic term points the opposite way, so the modelled ball slows as it rolls.
            int flightTime = FixedMath.sqrt(FixedMath.div(FixedMath.mul(disp, ArtilleryShot.scaleShift), 19000));
            int launchSpeed = FixedMath.mul(flightTime, 19000);
            int velX = -FixedMath.mul(launchSpeed, FixedMath.div(offsetX, disp));
            int velY = -FixedMath.mul(launchSpeed, FixedMath.div(offsetY, disp));
            int accelX = FixedMath.mul(19000, FixedMath.div(offsetX, disp));
            int accelY = FixedMath.mul(19000, FixedMath.div(offsetY, disp));
            int startX = ballX;
            int startY = ballY;
            int driftX = 0;
            int driftY = 0;
            SurfaceProbe probe = new SurfaceProbe();

            // The ground is sampled every 8000 of t, so a flightTime of 24000 gives samples at 0,
            // 8000 and 16000. Each sample adds a term from the surface normal under the current
            // position to the drift. That term is scaled by 11 when the ball's distance exceeds
            // 40000, so longer putts follow the slope more strongly.
            for (int t = 0; t < flightTime; t += 8000) {
                probe.x = SceneRenderer.fromFixed12(ballX);
                probe.z = SceneRenderer.fromFixed12(ballY);
                SceneRenderer.findGroundHit(HoleScreen.course, probe);
                if (game.ball.distance > 40000) {
                    driftX += FixedMath.sin(FixedMath.div(FixedMath.mul(probe.normal.x * 11, 205887), ArtilleryShot.halfTurn));
                    driftY += FixedMath.sin(FixedMath.div(FixedMath.mul(probe.normal.z * 11, 205887), ArtilleryShot.halfTurn));
                } else {
                    driftX += FixedMath.sin(FixedMath.div(FixedMath.mul(probe.normal.x, 205887), ArtilleryShot.halfTurn));
                    driftY += FixedMath.sin(FixedMath.div(FixedMath.mul(probe.normal.z, 205887), ArtilleryShot.halfTurn));
                }
                // The position is rebuilt from the start point at each step rather than
                // integrated, so only the drift accumulates between samples.
                ballY = startY + driftY + FixedMath.mul(FixedMath.mul(FixedMath.mul(t, t), accelY), 32768)
                        + FixedMath.mul(velY, t);
                ballX = startX
                        + driftX
                        + FixedMath.mul(FixedMath.mul(FixedMath.mul(t, t), accelX), 32768)
                        + FixedMath.mul(velX, t);
            }

            if (FixedMath.distance4(ballX, ballY, game.hole.x << 12, game.hole.z << 12) < 7000) {
                break;
            }

            // The miss is measured between absolute coordinates. The target moves by that miss
            // divided by ArtilleryShot.scaleShift, in the direction that pulls the end point
            // toward the hole.
            distX = FixedMath.abs(FixedMath.abs(ballX) - FixedMath.abs(game.hole.x << 12));
            distY = FixedMath.abs(FixedMath.abs(ballY) - FixedMath.abs(game.hole.z << 12));
            if (distX > distY) {
                if (ballX < game.hole.x << 12) {
                    targetX += FixedMath.div(distX, ArtilleryShot.scaleShift);
                } else {
                    targetX -= FixedMath.div(distX, ArtilleryShot.scaleShift);
                }
            } else if (ballY < game.hole.z << 12) {
                targetY += FixedMath.div(distY, ArtilleryShot.scaleShift);
            } else {
                targetY -= FixedMath.div(distY, ArtilleryShot.scaleShift);
            }
        } while (++attempt < 20);

        // aimDist comes from the final target and holeDist from the hole. angle1 is the target
        // direction from its y offset, angle2 is 90 minus the hole direction, and angle3 is what
        // remains, converted back by the same halfTurn to 205887 ratio. shotX is then the target's
        // sideways offset from the line to the hole, and shotY how far short of the hole it sits
        // along that line.
        int aimDist = FixedMath.distance(game.ball.flight.launchX, game.ball.flight.launchY, targetX, targetY);
        int holeDist = FixedMath.distance(game.ball.flight.launchX, game.ball.flight.launchY, game.hole.x << 12, game.hole.z << 12);
        int angle1 = FixedMath.div(FixedMath.mul(ArtilleryShot.halfTurn,
                FixedMath.asin(FixedMath.div(FixedMath.abs(game.ball.flight.launchY - targetY), aimDist))), 205887);
        int angle2 = FixedMath.toFixed(90)
                - FixedMath.div(FixedMath.mul(ArtilleryShot.halfTurn,
                        FixedMath.asin(FixedMath.div(FixedMath.abs(game.ball.flight.launchY - (game.hole.z << 12)), holeDist))), 205887);
        int angle3 = FixedMath.div(
                FixedMath.mul(FixedMath.toFixed(90) - angle1 - angle2, 205887),
                ArtilleryShot.halfTurn);
        this.shotX = FixedMath.mul(aimDist, FixedMath.sin(angle3));
        this.shotY = -FixedMath.mul(aimDist, FixedMath.cos(angle3)) + holeDist;
        // Quadrants 1 and 3 mirror the sideways offset. shotY is then shifted by 10000, and each
        // axis is capped only from above at 1310720 before going to the HUD.
        if (game.quadrant == 1 || game.quadrant == 3) {
            this.shotX = -this.shotX;
        }
        this.shotY -= 10000;
        if (this.shotX > 1310720) {
            this.shotX = 1310720;
        }
        if (this.shotY > 1310720) {
            this.shotY = 1310720;
        }
        game.hud.setX(this.shotX);
        game.hud.setY(this.shotY);
    }

    public final void setState(byte newState) {
        // Every transition flags a HUD redraw. Entering state 4 with the indicator frame below 2
        // moves straight on to state 6, so a stroke released almost at once just rewinds.
        byte prev = this.state;
        this.state = newState;
        game.needsHudRedraw = true;
        
        switch (this.state) {
            case 1:
                game.hud.statusText = game.midlet.gameTexts[3][1];
                indicator.dirty = true;
                game.needsRedraw = true;
                game.ball.flight.prevMarkerX = 0;
                break;
            case 2:
                game.hud.statusText = game.midlet.gameTexts[3][0];
                indicator.updateAim();
                // When returning from the state 6 rewind, the full redraw is skipped.
                if (prev != 6) {
                    game.needsRedraw = true;
                }
                game.ball.flight.prevMarkerX = 0;
                break;
            case 3:
                this.startTime = System.currentTimeMillis();
                break;
            case 4:
                this.pressTime = System.currentTimeMillis();
                if (indicator.frameIndex < 2) {
                    this.setState((byte)6);
                }
                break;
            case 5:
                // Entering state 5 counts the stroke for the current hole; currentHole is 1-based,
                // hence the minus one.
                game.ball.holeStrokes[game.currentHole - 1]++;
                indicator.stepPuttFrame();
                break;
            case 6:
                this.animTimer.start(frameDelay);
                break;
            case 8:
                this.flashTimer.start(1500L);
                break;
            case 9:
                game.hud.setX(0);
                game.hud.setY(0);
                // The summary text is captured once here and reused on every render in state 9. In
                // phase 1 the message stays empty and the putt distance is not added to the stats.
                this.header = new String(game.getScoreName());
                if (game.phase != 1) {
                    this.message = new String(pickMessage());
                } else {
                    this.message = "";
                }
                game.midlet.game.catalog.results.clear();
                if (game.phase != 1) {
                    game.midlet.game.catalog.stats.recordPutt(this.puttDistance);
                }
                game.swing.enterState(ShotController.PHASE_HOLE_TIP);
                // menuTimer (2000) and then exitTimer (750) lead to state 0 and the menu; see
                // updateTimers.
                this.menuTimer.start(2000L);
        }
    }

    /**
     * True while any of the six timers is started.
     */
    final boolean hasActiveTimer() {
        if (this.aimTimer.started) {
            return true;
        } else if (this.waitTimer.started) {
            return true;
        } else if (this.animTimer.started) {
            return true;
        } else if (this.flashTimer.started) {
            return true;
        } else {
            return this.menuTimer.started ? true : this.exitTimer.started;
        }
    }

    private void updateTimers() {
        // While updateFlight returns true, the ball keeps moving and the wait timer restarts. When
        // it returns false, the putt distance is saved. If checkBallStopped returns false and the
        // hole has at most 11 strokes, state 8 pauses before the next putt; otherwise the hole
        // ends. For example, a twelfth stroke gives 12 > 11 and ends the hole.
        if (this.waitTimer.hasElapsed()) {
            if (game.ball.flight.updateFlight(System.currentTimeMillis())) {
                this.waitTimer.start(waitDelay);
            } else {
                this.puttDistance = game.ball.distance;
                if (!game.checkBallStopped() && game.ball.holeStrokes[game.currentHole - 1] <= 11) {
                    this.setState((byte)8);
                } else {
                    game.midlet.game.catalog.results.finishRound();
                    // On the last hole, a full round from hole 1 to 18 outside phase 1 finishes
                    // the course. In phase 1, the extra for tileX unlocks only when the 18 hole
                    // strokes total fewer than the 18 score.strokes entries, for example 70
                    // against 72.
                    if (game.currentHole == game.lastHole) {
                        if (game.firstHole == 1 && game.lastHole == 18 && game.phase != 1) {
                            game.midlet.game.catalog.results.finishCourse();
                        }
                        if (game.phase == 1) {
                            int strokes = 0;
                            int pars = 0;
                            for (int i = 0; i < 18; i++) {
                                strokes += game.ball.holeStrokes[i];
                                pars += game.score.strokes[i];
                            }
                            if (strokes < pars) {
                                game.midlet.game.catalog.unlocks.extras[game.tileX] = true;
                                game.midlet.game.catalog.results.showResult();
                            }
                        }
                    }
                    if (game.phase != 1) {
                        game.midlet.game.catalog.stats.values[0]++;
                    }
                    this.setState((byte)9);
                }
            }
        }

        if (this.animTimer.hasElapsed()) {
            switch (this.state) {
                case 3:
                    // State 3 advances the frame up to puttTopFrame, and with a gimme, reaching
                    // that frame strikes at once. Separately, 1400 ms after entering the state
                    // (timeoutMs plus 400), the stroke rewinds through state 6.
                    if (indicator.frameIndex < indicator.puttTopFrame) {
                        indicator.frameIndex++;
                        if (indicator.frameIndex == indicator.puttTopFrame) {
                            System.currentTimeMillis();
                            if (game.gimmeGiven) {
                                this.setState((byte)5);
                            }
                        }
                    }
                    if (this.timeoutMs + this.startTime + 400L < System.currentTimeMillis()) {
                        this.setState((byte)6);
                    }
                    this.animTimer.start(frameDelay);
                    break;
                case 4:
                    // In state 4 the player has 400 ms from the release to press again before the
                    // stroke rewinds.
                    this.animTimer.start(frameDelay);
                    if (this.pressTime + 400L < System.currentTimeMillis()) {
                        this.setState((byte)6);
                    }
                    break;
                case 5:
                    // State 5 plays forward to the last column. At the impact frame, the flight
                    // wait timer starts and sound 2 plays, handing control to the flight branch
                    // above.
                    if (indicator.frameIndex < indicator.driveColumns - 1) {
                        indicator.frameIndex++;
                    }
                    if (indicator.frameIndex == indicator.puttImpactFrame) {
                        this.waitTimer.start(waitDelay);
                        game.midlet.playSound((byte)2);
                    }
                    this.animTimer.start(frameDelay);
                    break;
                case 6:
                    // State 6 steps back one frame per tick and calls abortShot once the frame
                    // reaches 0.
                    if (indicator.frameIndex > 0) {
                        indicator.frameIndex--;
                    }
                    this.animTimer.start(frameDelay);
                    if (indicator.frameIndex == 0) {
                        this.abortShot();
                    }
            }
        }

        if (this.aimTimer.hasElapsed()) {
            this.aimTimer.start(aimDelay);
            // A held key repeats every aimDelay. -4 and -3 turn the aim by a step that grows as
            // the target gets closer: 1 above 750000, 2 above 500000, 3 above 250000, and 4
            // otherwise.
            switch (this.aimKey) {
                case -4:
                    if (this.aim.targetDistance > 750000) {
                        this.aimAngle++;
                    } else if (this.aim.targetDistance > 500000) {
                        this.aimAngle += 2;
                    } else if (this.aim.targetDistance > 250000) {
                        this.aimAngle += 3;
                    } else {
                        this.aimAngle += 4;
                    }
                    // The angle wraps by 360 within a range that depends on the quadrant: roughly
                    // -320 to 100 for quadrants 1 and 3, and -100 to 320 for the others. For
                    // example, in quadrant 1, 99 plus 2 gives 101, which wraps to -259.
                    if (game.quadrant == 1 || game.quadrant == 3) {
                        if (this.aimAngle > 100) {
                            this.aimAngle -= 360;
                        }
                    } else if (this.aimAngle > 320) {
                        this.aimAngle -= 360;
                    }
                    break;
                case -3:
                    if (this.aim.targetDistance > 750000) {
                        this.aimAngle--;
                    } else if (this.aim.targetDistance > 500000) {
                        this.aimAngle -= 2;
                    } else if (this.aim.targetDistance > 250000) {
                        this.aimAngle -= 3;
                    } else {
                        this.aimAngle -= 4;
                    }
                    if (game.quadrant == 1 || game.quadrant == 3) {
                        if (this.aimAngle < -320) {
                            this.aimAngle += 360;
                        }
                    } else if (this.aimAngle < -100) {
                        this.aimAngle += 360;
                    }
                    break;
                case -2:
                    // -2 and -1 change extraDistance by 1966 when useYards is set and by 6554
                    // otherwise. The result is clamped so that ball.distance plus extraDistance
                    // stays between one step and 3276800; with yards and a distance of 100000, the
                    // lower bound is -98034.
                    if (game.useYards) {
                        this.aim.extraDistance -= 1966;
                        if (this.aim.extraDistance < 0 - game.ball.distance + 1966) {
                            this.aim.extraDistance = 0 - game.ball.distance + 1966;
                        }
                    } else {
                        this.aim.extraDistance -= 6554;
                        if (this.aim.extraDistance < 0 - game.ball.distance + 6554) {
                            this.aim.extraDistance = 0 - game.ball.distance + 6554;
                        }
                    }
                    break;
                case -1:
                    if (game.useYards) {
                        this.aim.extraDistance += 1966;
                        if (this.aim.extraDistance > 3276800 - game.ball.distance) {
                            this.aim.extraDistance = 3276800 - game.ball.distance;
                        }
                    } else {
                        this.aim.extraDistance += 6554;
                        if (this.aim.extraDistance > 3276800 - game.ball.distance) {
                            this.aim.extraDistance = 3276800 - game.ball.distance;
                        }
                    }
            }
            this.aim.setAngle(this.aimAngle);
            indicator.updateAim();
        }

        if (this.menuTimer.hasElapsed()) {
            // The end-of-hole menu opens once menuTimer and then exitTimer have run.
            this.exitTimer.start(750L);
        }

        if (this.exitTimer.hasElapsed()) {
            this.setState((byte)0);
            game.menu.open(0);
        }

        if (this.flashTimer.hasElapsed()) {
            // Ends the state 8 pause by setting pendingShot; this class itself has no transition
            // out of state 8.
            game.pendingShot = 1;
            game.needsHudRedraw = true;
        }
    }

    public final void render(Graphics g) {
        if (game.menu.active) {
            return;
        }

        g.setColor(-16777216);

        // A gimme that reaches state 2, for example after a rewind, restarts the stroke without
        // input.
        if (state == 2 && game.gimmeGiven) {
            this.setState((byte)3);
            this.animTimer.start(frameDelay);
        }

        switch (state) {
            case 1:
                // State 1 draws the aim cursor both into the back buffer and directly, plus a
                // marker at the hole's screen position.
                game.ball.flight.drawMarkerImage(g, SceneRenderer.backBuffer);
                indicator.drawImageAt(g, SceneRenderer.backBuffer);
                aim.drawAim(g, SceneRenderer.backBuffer);
                g.fillRoundRect(game.screenHoleX - 3, game.screenHoleY - 3, 6, 6, 90, 90);
                game.ball.flight.paint(g);
                indicator.draw(g);
                aim.drawAim(g);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                game.ball.flight.drawMarkerImage(g, SceneRenderer.backBuffer);
                indicator.drawImageAt(g, SceneRenderer.backBuffer);
                game.ball.flight.paint(g);
                indicator.draw(g);
                if (game.gimmeGiven) {
                    MenuScreen.painter.setFontStyle(0);
                    MenuScreen.painter.drawWrappedText(game.midlet.gameTexts[8][12], g, -1, 45, 176, false, false, false, false);
                }
                break;
            case 8:
                game.ball.flight.drawMarkerImage(g, SceneRenderer.backBuffer);
                indicator.drawImageAt(g, SceneRenderer.backBuffer);
                game.ball.flight.paint(g);
                indicator.draw(g);
                break;
            case 9:
                game.ball.flight.drawMarkerImage(g, SceneRenderer.backBuffer);
                indicator.drawImageAt(g, SceneRenderer.backBuffer);
                MenuScreen.painter.setFontStyle(0);
                indicator.draw(g);
                MenuScreen.painter.setFontStyle(0);
                MenuScreen.painter.drawWrappedText(
                        new StringBuffer().append(this.header).append("\n").append(this.message).toString(),
                        g, -1, 55, 176, false, false, false, false);
                // Drawing the summary also refreshes HoleScreen.startTime and loaded on every
                // frame.
                HoleScreen.startTime = System.currentTimeMillis();
                HoleScreen.loaded = true;
                game.midlet.game.catalog.results.draw(g);
        }

        // Timers advance only here, after drawing, so the frame rate paces every timed step.
        this.updateTimers();
    }

    final boolean handleKeyPress(int keyCode) {
        // A new press first ends any held aim-key repeat, as if that key had been released.
        if (this.aimTimer.started) {
            this.handleKeyRelease(this.aimKey);
        }

        // While a gimme is given, all keys are ignored, yet every key is still reported as
        // handled.
        if (!game.gimmeGiven) {
            switch (this.state) {
                case 1:
                    switch (keyCode) {
                        case -5:
                        case -6:
                            this.setState((byte)2);
                            break;
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                            this.aimKey = keyCode;
                            this.aimTimer.start(aimDelay);
                    }
                    break;
                case 2:
                    switch (keyCode) {
                        case -6:
                            this.setState((byte)1);
                            break;
                        case -5:
                        case -2:
                            // Pressing -5 or -2 in state 2 starts the animation, and releasing it
                            // in state 3 moves to state 4. Pressing -5 or -1 in state 4 within 400
                            // ms then strikes through state 5.
                            this.setState((byte)3);
                            this.animTimer.start(frameDelay);
                    }
                    break;
                case 4:
                    switch (keyCode) {
                        case -5:
                        case -1:
                            this.setState((byte)5);
                    }
            }
        }

        return true;
    }

    final boolean handleKeyRelease(int keyCode) {
        if (!game.gimmeGiven) {
            switch (this.state) {
                case 1:
                    switch (keyCode) {
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                            // Releasing an aim key stops the repeat and applies the final angle.
                            this.aimTimer.reset();
                            this.aim.setAngle(this.aimAngle);
                            indicator.updateAim();
                            game.needsHudRedraw = true;
                    }
                    break;
                case 3:
                    switch (keyCode) {
                        case -5:
                        case -2:
                            this.setState((byte)4);
                    }
            }
        }

        return true;
    }

    private String pickMessage() {
        // A hole ended at 12 strokes gets no message. Otherwise the text depends on the
        // distanceYards band: 45 yards is above 40 and picks gameTexts[6][1], and 10 or less gives
        // none.
        if (game.ball.holeStrokes[game.currentHole - 1] == 12) {
            return "";
        } else if (game.hud.distanceYards > 60) {
            return game.midlet.gameTexts[6][0];
        } else if (game.hud.distanceYards > 40) {
            return game.midlet.gameTexts[6][1];
        } else if (game.hud.distanceYards > 20) {
            return game.midlet.gameTexts[6][2];
        } else if (game.hud.distanceYards > 10) {
            return game.midlet.gameTexts[6][3];
        } else {
            return "";
        }
    }
}
