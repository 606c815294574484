/*
 * Runs one hole of a golf round on a phone screen. It loads hole geometry and tip text from course
 * archives, places the ball at the tee or at a preset spot, probes the ground under the ball to
 * pick swing or putt play, fills the HUD, and paints the 3D scene and forwards keys for the
 * current mode. startShot sets up a round and updateShot moves to the next hole or preset step.
 * Both call loadHoleData, then the three static updateCourse steps, then initView, then placeBall,
 * then prepareShot. initView fills hole and teePosition, which the later steps read. The static
 * course, the reused probeResult and the ball state are shared by every method, and paint also
 * runs prepareShot when pendingShot has been queued.
 */
import TW2006.renderer.SurfaceProbe;
import TW2006.renderer.Vertex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class HoleScreen {
	/**
	 * Values of ball.mode. prepareShot only sets SWING or PUTT, from the ground type under the
	 * ball, while paint, handleKey and handleKeyHeld dispatch on all four.
	 */
	private static final int MODE_SWING = 0;
	private static final int MODE_AIM = 1;
	private static final int MODE_PUTT = 2;
	private static final int MODE_PAUSED = 3;

	GolfMIDlet midlet;
	ScorecardPanel menu;
	ShotHud hud;
	ShotIndicator indicator;
	ScoreCard score;

	int width;
	int height;

	public static boolean loaded = false;
	public static long startTime = 0L;
	Image ballImage;

	AimCursor aim;
	ShotController swing;
	PuttController putt;

	TW2006.renderer.Point3 hole;
	TW2006.renderer.Point3 teePosition;

	/**
	 * loadHoleData compares currentHole and courseIndex with these two to skip reloading; the
	 * initial -1 never equals a real hole, so the first call always loads.
	 */
	byte currentHole = 0;
	byte loadedHole = -1;
	byte loadedCourse = -1;

	/**
	 * Written by drawBall: angle is the camera yaw in degrees passed to moveLayerTo, and quadrant
	 * records which side of the target the ball lies on.
	 */
	int angle = 0;
	int quadrant = 1;

	/**
	 * Static, so the course stays loaded across instances; the static updateCourse steps work on
	 * it.
	 */
	static TW2006.renderer.Course course = null;

	/**
	 * Viewport rectangle computed by initView as percentages of the screen size.
	 */
	int viewX = 0;
	int viewY = 0;
	int viewWidth = 0;
	int viewHeight = 0;
	int shotIndex = 0;

	/**
	 * Screen position of the hole, projected during putt views by drawBall and drawPuttView.
	 */
	int screenHoleX = 0;
	int screenHoleY = 0;

	BallState ball;

	byte courseIndex;
	byte swingType;
	byte swingStrength;
	byte firstHole;
	byte lastHole;
	byte golferIndex;
	byte aimDirection;
	int tileX;
	int tileY;

	/**
	 * Phase 1 makes updateShot, placeBall, randomizeWind and prepareShot use the preset round at
	 * grid.rounds[tileX][tileY]; any other value plays holes one after another.
	 */
	byte phase = 0;
	/**
	 * needsRedraw triggers a full 3D redraw in paint; needsHudRedraw asks for only the overlay to
	 * be repainted.
	 */
	boolean needsRedraw = true;
	boolean needsHudRedraw = true;
	int windDirection;
	int windSpeed;

	int lastDistance;
	boolean bounced = false;
	boolean inHazard = false;

	/**
	 * probeResult is overwritten by simulateFlight and getLieDistance; savedProbe keeps the type
	 * and height from before the latest probe.
	 */
	SurfaceProbe probeResult = new SurfaceProbe();
	SurfaceProbe savedProbe = new SurfaceProbe();
	/**
	 * When set, prepareShot re-probes the lie through simulateFlight; when clear, prepareShot
	 * skips the probe once and sets it again.
	 */
	boolean needsUpdate = true;

	/**
	 * startShot starts this timer, and paint draws nothing once it and both controller timers have
	 * stopped.
	 */
	DelayTimer frameTimer = new DelayTimer();

	/**
	 * Field initializers such as useYards = true run before this body, so the midlet settings
	 * copied at the end replace them. indicator and aim are built before putt and swing because
	 * both controllers take them as arguments.
	 */
	public HoleScreen(GolfMIDlet midlet, int width, int height) {
		this.midlet = midlet;
		this.width = width;
		this.height = height;
		ballImage = GolfMIDlet.loadImage("ball2.png");
		indicator = new ShotIndicator(this);
		hud = new ShotHud(this);
		ball = new BallState(this);
		score = new ScoreCard();
		aim = new AimCursor(this);
		putt = new PuttController(this, indicator, aim);
		swing = new ShotController(this, indicator, aim);
		menu = new ScorecardPanel(this);
		currentHole = midlet.currentHole;
		courseIndex = midlet.trackIndex;
		golferIndex = midlet.golferIndex;
		aimDirection = midlet.ballY;
		useYards = midlet.useYards;
		showTips = midlet.showTips;
		gimmes = midlet.gimmes;
	}

	/**
	 * Moves on after a hole ends. It picks the next hole from the phase, shows end-of-round
	 * results after the last hole, and otherwise reloads and prepares the new hole.
	 */
	final void updateShot() {
		midlet.game.showProgress(midlet.gameTexts[0][0], 1);
		holed = false;
		gimmeGiven = false;
		// The ball is ticked before the hole counter changes.
		ball.tick();

		switch (phase) {
		default:
			currentHole++;
			// Hole 19 does not exist: the counter is clamped back to 18 and holed is set, so the
			// reload below is skipped and endHole(0) closes the round.
			if (currentHole == 19) {
				holed = true;
				currentHole = 18;
				midlet.game.endHole((byte) 0);
			}
			break;
		case 1:
			int totalBest = 0;
			int totalActual = 0;

			// holes[0] == -1 marks a full 18-hole preset round played against the opponent scores
			// held in score.strokes.
			if (midlet.game.catalog.grid.rounds[tileX][tileY].holes[0] == -1) {
				currentHole++;
				if (currentHole == 19) {
					currentHole = 18;
					holed = true;
					for (int i = 0; i < 18; i++) {
						totalBest += ball.holeStrokes[i];
						totalActual += score.strokes[i];
					}
					// The player wins only with strictly fewer strokes. For example, 72 against 74
					// counts a win in stats.values[1] and ends with 5, and a 74 tie ends with 6.
					if (totalBest < totalActual) {
						midlet.game.catalog.stats.values[1]++;
						midlet.game.catalog.stats.save();
						midlet.game.endHole((byte) 5);
					} else {
						midlet.game.endHole((byte) 6);
					}
				}
				break;
			}
			// Other preset rounds have three steps. With holes[0] == -2, steps 1 and 2 map to
			// holes 17 and 18; otherwise each step reads its hole from holes[shotIndex].
			shotIndex++;
			if (shotIndex < 3) {
				if (midlet.game.catalog.grid.rounds[tileX][tileY].holes[0] == -2) {
					currentHole = (byte) (16 + shotIndex);
				} else {
					currentHole = midlet.game.catalog.grid.rounds[tileX][tileY].holes[shotIndex];
				}
			} else {
				for (int i = 0; i < 18; i++) {
					totalBest += ball.holeStrokes[i];
				}
				// After the third step, the 18-hole stroke total must be at or under the round's
				// limit to count as a success.
				if (totalBest <= midlet.game.catalog.grid.rounds[tileX][tileY].limit) {
					midlet.game.catalog.stats.values[1]++;
					midlet.game.catalog.stats.save();
					midlet.game.endHole((byte) 5);
				} else {
					midlet.game.endHole((byte) 6);
				}
				holed = true;
			}
			break;
		}

		if (!holed) {
			// loadHoleData returns true only when it reloaded, and only then are the geometry
			// steps and initView run. initView also draws new wind.
			if (loadHoleData()) {
				updateCourseOne();
				updateCourseTwo();
				updateCourseThree();
				initView();
			}
			// The ball is placed before prepareShot so that the probe there reads the new
			// position; needsUpdate forces that probe.
			placeBall();
			needsUpdate = true;
			prepareShot(0);
		}
		midlet.game.hideProgress();
	}

	/**
	 * Sets up play from the menu. phaseVal is stored both as phase and as swingType; swingTypeVal
	 * goes to swingStrength and ball.mode, though prepareShot later replaces ball.mode from the
	 * ground type.
	 */
	final void startShot(byte phaseVal, byte swingTypeVal, byte firstHoleVal,
			byte lastHoleVal, byte courseVal, byte golferIdx, byte aimIdx,
			int tileXp, int tileYp, int shotIdxP) {
		midlet.game.showProgress(midlet.gameTexts[0][0], 2);
		// Sounds, both controllers' timers and the putt state are stopped or reset before anything
		// else is reconfigured.
		GolfMIDlet.stopSounds();
		swing.stopTimers();
		putt.stopTimers();
		putt.setState((byte) 0);
		gimmeGiven = false;

		tileX = tileXp;
		tileY = tileYp;
		shotIndex = shotIdxP;
		holed = false;

		// Mode 1 is never stored as savedMode, so savedMode keeps the last other mode.
		if (midlet.game.menu.mode != 1) {
			midlet.game.menu.savedMode = midlet.game.menu.mode;
		}

		indicator.loadImages(golferIdx, aimIdx);

		phase = phaseVal;
		swingType = phaseVal;
		swingStrength = swingTypeVal;
		firstHole = firstHoleVal;
		lastHole = lastHoleVal;
		ball.mode = swingTypeVal;
		golferIndex = golferIdx;
		aimDirection = aimIdx;
		ball.rating = midlet.game.catalog.courses.values[golferIdx];
		ball.label = midlet.game.catalog.courses.names[golferIdx];
		courseIndex = courseVal;
		currentHole = firstHoleVal;

		// Starting-hole markers: -1 begins at hole 1 and -2 begins at hole 16.
		if (currentHole == -1) {
			currentHole = 1;
		}
		if (currentHole == -2) {
			currentHole = 16;
		}

		if (loadHoleData()) {
			updateCourseOne();
			updateCourseTwo();
			updateCourseThree();
			initView();
		}

		// A fresh start (no shot pending) clears all 18 stroke counts for both the player and the
		// opponent. A resumed game keeps them.
		if (!shotPending) {
			for (int i = 0; i < 18; i++) {
				ball.holeStrokes[i] = 0;
				score.strokes[i] = 0;
			}
			placeBall();
		}

		// When resuming an 18-hole game with strokes already on hole 1, firstHole is set to 1; in
		// phase 1 this happens only when tileY is 3.
		if (shotPending && lastHoleVal == 18 && ball.holeStrokes[0] != 0
				&& (phase != 1 || tileY == 3)) {
			firstHole = 1;
		}

		// A dirty menu on resume wipes the current hole's counts and puts the ball back on the
		// tee.
		if (shotPending && midlet.game.menu.dirty) {
			ball.holeStrokes[currentHole - 1] = 0;
			score.strokes[currentHole - 1] = 0;
			placeBall();
		}

		// A hole with no strokes always starts from the tee, even if placeBall already ran above.
		if (ball.holeStrokes[currentHole - 1] == 0) {
			placeBall();
		}

		// For an 18-hole preset round, material data is loaded from the archive of the track
		// mapped to tileX. One named track uses one of two archive names depending on
		// unityDeployed. The opponent's rating and label come from the course mapped to tileX.
		if (phase == 1
				&& midlet.game.catalog.grid.rounds[tileX][tileY].holes[0] == -1) {
			if (midlet.game.catalog.tracks.names[midlet.game.catalog.grid.trackOf[tileX]]
					.compareTo("Pebble Beach") == 0) {
				if (GolfMIDlet.unityDeployed) {
					TW2006.renderer.SceneRenderer.loadMaterials(GolfMIDlet.localizedPath("peb.crs"));
				} else {
					TW2006.renderer.SceneRenderer.loadMaterials(GolfMIDlet.localizedPath("peb2.crs"));
				}
			} else {
				TW2006.renderer.SceneRenderer.loadMaterials(GolfMIDlet.localizedPath(midlet.game.catalog.tracks.names[midlet.game.catalog.grid.trackOf[tileX]]
						+ ".crs"));
			}
			score.rating = midlet.game.catalog.courses.values[midlet.game.catalog.grid.courseOf[tileX]];
			score.label = midlet.game.catalog.courses.names[midlet.game.catalog.grid.courseOf[tileX]];
		} else if (phase == 1
				&& TW2006.renderer.SceneRenderer.surfaceTypes[tileY] == 2
				&& (!shotPending || ball.holeStrokes[currentHole - 1] == 0)) {
			if (midlet.game.catalog.tracks.names[midlet.game.catalog.grid.trackOf[tileX]]
					.compareTo("Pebble Beach") == 0) {
				if (GolfMIDlet.unityDeployed) {
					TW2006.renderer.SceneRenderer.loadMaterials(GolfMIDlet.localizedPath("peb.crs"));
				} else {
					TW2006.renderer.SceneRenderer.loadMaterials(GolfMIDlet.localizedPath("peb2.crs"));
				}
			} else {
				TW2006.renderer.SceneRenderer.loadMaterials(GolfMIDlet.localizedPath(midlet.game.catalog.tracks.names[midlet.game.catalog.grid.trackOf[tileX]]
						+ ".crs"));
			}
			// Here the current hole's stroke count is preset from surfaceColors2 for this tile row
			// and step, instead of starting at 0.
			ball.holeStrokes[currentHole - 1] = TW2006.renderer.SceneRenderer.surfaceColors2[tileY][shotIndex];
		}

		needsUpdate = true;
		// A phaseVal of 0 passes -1 to swing.enterState through prepareShot; every other phase
		// passes 0.
		if (phaseVal == 0) {
			prepareShot(-1);
		} else {
			prepareShot(0);
		}

		// shotPending is consumed here, and frameTimer is restarted so paint starts drawing again.
		shotPending = false;
		frameTimer.reset();
		frameTimer.start(20000L);
		midlet.game.hideProgress();
	}

	/**
	 * Positions are fixed-point with 12 fraction bits, hence the << 12. Tee x goes to launchX, tee
	 * y to height and tee z to launchY, so launchY holds the depth axis.
	 */
	private void placeBall() {
		if (ball.holeStrokes[currentHole - 1] == 0) {
			ball.flight.launchX = teePosition.x << 12;
			ball.flight.height = teePosition.y << 12;
			ball.flight.launchY = teePosition.z << 12;
		}

		// A preset round whose xs[0] is not -1 overrides the position with its stored x and z for
		// this step, and the height is taken from the ground found under that point.
		if (phase == 1
				&& midlet.game.catalog.grid.rounds[tileX][tileY].xs[0] != -1) {
			// A separate probe is used so that probeResult keeps the lie type that prepareShot
			// relies on.
			SurfaceProbe probe = new SurfaceProbe();
			ball.flight.launchX = FixedMath.toFixed(midlet.game.catalog.grid.rounds[tileX][tileY].xs[shotIndex]);
			ball.flight.launchY = FixedMath.toFixed(midlet.game.catalog.grid.rounds[tileX][tileY].zs[shotIndex]);
			probe.x = TW2006.renderer.SceneRenderer.fromFixed12(ball.flight.launchX);
			probe.z = TW2006.renderer.SceneRenderer.fromFixed12(ball.flight.launchY);
			TW2006.renderer.SceneRenderer.findGroundHit(course, probe);
			ball.flight.height = probe.y << 12;
		}

		// Example: a ball 150 units from the hole in x and z gives distance4 in the same 12-bit
		// fixed format.
		ball.distance = FixedMath.distance4(ball.flight.launchX,
				ball.flight.launchY, hole.x << 12,
				hole.z << 12);
	}

	/**
	 * Prepares the next stroke. It probes the lie, picks putt or swing from it, picks the club and
	 * camera, fills the HUD, picks the opponent score for a fresh preset hole, and saves progress.
	 */
	private void prepareShot(int initMode) {
		viewAngle = 0;
		ballOnGround = false;
		if (needsUpdate) {
			simulateFlight();
		} else {
			needsUpdate = true;
		}

		// Only ground type 2 starts putting; every other type falls back to a full swing.
		switch (probeResult.type) {
		default:
			ball.mode = MODE_SWING;
			break;
		case 2:
			ball.mode = MODE_PUTT;
			break;
		}

		ball.distance = FixedMath.distance4(ball.flight.launchX,
				ball.flight.launchY, hole.x << 12,
				hole.z << 12);

		setBallAnimation();
		hud.setShotNumber(ball.rating);
		hud.setClub(ball.flight.index);
		hud.setWind(windSpeed, windDirection);
		hud.setDistance(ball.distance);
		hud.setHole(currentHole, midlet.game.catalog.tracks.pars[courseIndex][currentHole - 1]);
		// The stroke shown is the strokes taken so far plus one; after two strokes it reads 3.
		hud.setShotNumber(ball.holeStrokes[currentHole - 1] + 1);
		hud.setPercentage(ball.power, ball.shotType);

		indicator.reset();
		ball.flight.reset();

		switch (ball.mode) {
		case MODE_SWING:
			swing.enterState(initMode);
			// The tee height is raised only for this camera scroll and then put back, so later
			// reads of course.tee see the original value.
			int savedTeeY = course.tee.y;
			course.tee.y = TW2006.renderer.SceneRenderer.toFixed4(100);
			TW2006.renderer.SceneRenderer.scrollCamera(course, course.tee, true, 2);
			course.tee.y = savedTeeY;
			break;
		case MODE_AIM:
			break;
		case MODE_PUTT:
			// A putt controller left in state 9 resumes at state 1 instead of restarting its
			// level.
			if (putt.state != 9) {
				putt.startLevel();
			} else {
				putt.state = 1;
			}
			break;
		}

		// Opponent's score for this hole is picked from how far the player is over or under par so far
		if (!shotPending && phase == 1
				&& midlet.game.catalog.grid.rounds[tileX][tileY].holes[0] == -1) {
			// The thresholds come from entry 3 of surfaceFlags and surfaceExtras. Only holes
			// before the current one are summed, and diff is strokes minus par.
			int totalStrokes = 0;
			int totalPar = 0;
			byte badDiff = TW2006.renderer.SceneRenderer.surfaceFlags[3];
			byte goodDiff = TW2006.renderer.SceneRenderer.surfaceExtras[3];
			for (int i = 0; i < currentHole - 1; i++) {
				totalStrokes += score.strokes[i];
				totalPar += midlet.game.catalog.tracks.pars[courseIndex][i];
			}
			int diff = totalStrokes - totalPar;
			int r;
			if (diff <= badDiff) {
				// When the player is at or under the low threshold, the draw is shifted up by one.
				// The opponent score is par + r - 1, so on a par 4 a draw of r = 2 stores 5.
				r = (FixedMath.randomInt(2) + 1);
			} else if (diff >= goodDiff) {
				r = FixedMath.randomInt(2);
			} else {
				r = FixedMath.randomInt(3);
			}
			score.strokes[currentHole - 1] = (byte) (r
					+ midlet.game.catalog.tracks.pars[courseIndex][currentHole - 1] - 1);
		}
		// Stats and the midlet record are saved every time a stroke is prepared, so a resumed game
		// restarts at this point.
		midlet.game.catalog.stats.save();
		needsHudRedraw = true;
		needsRedraw = true;
		midlet.gameLoaded = true;
		midlet.saveRecord();
	}

	/**
	 * Reloads only when there is no course or the hole or course has changed. The old course is
	 * dropped and gc requested before loading, so both are not held in memory at once.
	 */
	protected final boolean loadHoleData() {
		if (course == null || currentHole != loadedHole
				|| courseIndex != loadedCourse) {
			course = null;
			System.gc();
			InputStream inputStream = null;
			String holeFile = "";

			String courseName;
			// Course index 0 uses a fixed archive base name; other indices use the track name.
			switch (courseIndex) {
			case 0:
				courseName = new String("peb");
				break;
			default:
				courseName = new String(midlet.game.catalog.tracks.names[courseIndex]);
			}

			if (TW2006.archive.Archive.sizeOf(GolfMIDlet.localizedPath(courseName + ".crs")) != 0) {
				// The first three bytes of the course archive hold the prefix of the hole files
				try {
					InputStream courseStream = TW2006.archive.Archive.open(GolfMIDlet.localizedPath(courseName
							+ ".crs"));
					byte[] headerBuf = new byte[3];
					TW2006.archive.Archive.readBytes(courseStream, 0, headerBuf,
							0, 3);
					// The three header bytes become a String through the platform default charset.
					// Hole 7 then loads prefix + "07.bin", and hole 12 loads prefix + "12.bin".
					holeFile = new String(headerBuf);
					holeFile.trim();
					courseStream.close();
				} catch (Exception e) {
				}

				try {
					String binName = holeFile + (currentHole < 10 ? "0" : "")
							+ currentHole + ".bin";

					course = new TW2006.renderer.Course(binName, true, true);

					// The tip file, named by hole and language code, is read byte by byte into a
					// 1000-byte buffer until read returns -1 or throws.
					byte[] tipBytes = new byte[1000];
					inputStream = TW2006.archive.Archive.open(
							holeFile + "-tip" + (currentHole < 10 ? "0" : "")
									+ currentHole + "_"
									+ GolfMIDlet.languageCodes[GolfMIDlet.languageIndex]
									+ ".bin");
					InputStreamReader reader = new InputStreamReader(
							inputStream);
					int read;
					int count = 0;
					try {
						while ((read = inputStream.read()) != -1) {
							tipBytes[count++] = (byte) read;
						}
					} catch (Exception se) {
					}
					ByteArrayInputStream byteStream = new ByteArrayInputStream(
							tipBytes);
					DataInputStream dataStream = new DataInputStream(byteStream);
					try {
						// readUTF expects a two-byte length followed by modified UTF-8; any
						// failure leaves course.name untouched.
						course.name = dataStream.readUTF();
					} catch (Exception se) {
					}
				} catch (Exception e) {
				}
			}
			// The loaded hole is recorded and true returned whenever a reload was attempted, even
			// when the course archive has size 0.
			loadedHole = currentHole;
			loadedCourse = courseIndex;
			return true;
		}
		return false;
	}

	/**
	 * The three static steps work on the shared course and are always called one, two, three by
	 * both startShot and updateShot.
	 */
	protected static void updateCourseOne() {
		course.prepareNormals();
	}

	protected static void updateCourseTwo() {
		course.finishLoad();
	}

	protected static void updateCourseThree() {
		course.placeTeeAndHole();
	}

	/**
	 * The viewport is the right-hand strip: on a 240 by 320 screen it gives viewX 172, viewY 35,
	 * width 67 and height 249. The hole and tee are then copied into new points, and fresh wind is
	 * drawn.
	 */
	protected final void initView() {
		viewX = width * 72 / 100;
		viewY = height * 11 / 100;
		viewWidth = width * 28 / 100;
		viewHeight = height * 78 / 100;
		TW2006.renderer.SceneRenderer.drawScene(course, viewX, viewY, viewWidth, viewHeight);
		TW2006.renderer.SceneRenderer.drawLayer((byte) 3, course, 0);
		TW2006.renderer.SceneRenderer.setLayerScrollX((byte) 2, 8);
		TW2006.renderer.SceneRenderer.setLayerDepth((byte) 1, 4000);
		TW2006.renderer.SceneRenderer.moveLayerTo((byte) 1, 90, 90);
		TW2006.renderer.SceneRenderer.setLayerScrollX((byte) 1, 8);
		hole = new TW2006.renderer.Point3();
		hole.set(course.hole);
		teePosition = new TW2006.renderer.Point3();
		teePosition.set(course.tee);
		randomizeWind();
	}

	private void randomizeWind() {
		// In preset rounds marked -2 the wind speed base is raised to 10; otherwise it starts at
		// 1.
		windDirection = FixedMath.randomInt(31);
		if (phase == 1
				&& midlet.game.catalog.grid.rounds[tileX][tileY].holes[0] == -2) {
			windSpeed = FixedMath.randomInt(5) + 10;
		} else {
			windSpeed = FixedMath.randomInt(8) + 1;
		}
	}

	/**
	 * Picks the club from the distance to the hole; hud.setClub reads the result from
	 * flight.index.
	 */
	private void setBallAnimation() {
		byte frame;

		if (ball.mode == MODE_PUTT) {
			ball.flight.mode = 0;
			ball.flight.index = 12;
			return;
		}

		// Above 100 distance units flight mode 0 is used. A type-4 lie forces index 11. Otherwise
		// the loop walks down from 12 and stops at the highest index whose rangeTable entry is
		// greater than the distance, or at 0.
		if (FixedMath.toInt(ball.distance) > 100) {
			ball.flight.mode = 0;
			if (probeResult.type == 4) {
				frame = 11;
			} else {
				for (frame = 12; frame > 0
						&& FixedMath.toInt(ball.distance) >= ArtilleryShot.rangeTable[frame]; frame--) {
				}
			}
		} else {
			// At 100 units or less flight mode 1 is used, with altRangeTable starting from 10 and
			// index 9 for a type-4 lie.
			ball.flight.mode = 1;
			if (probeResult.type == 4) {
				frame = 9;
			} else {
				for (frame = 10; frame > 0
						&& FixedMath.toInt(ball.distance) >= ArtilleryShot.altRangeTable[frame]; frame--) {
				}
			}
		}
		ball.flight.index = frame;
	}

	/**
	 * Probes the ground under the ball and classifies the lie. It sets shotType and power, or
	 * moves the ball with a penalty stroke. Any type not listed leaves shotType and power as they
	 * were.
	 */
	final void simulateFlight() {
		bounced = false;
		inHazard = false;
		savedProbe.type = probeResult.type;
		savedProbe.y = probeResult.y;

		probeResult.x = TW2006.renderer.SceneRenderer.fromFixed12(ball.flight.launchX);
		probeResult.z = TW2006.renderer.SceneRenderer.fromFixed12(ball.flight.launchY);
		TW2006.renderer.SceneRenderer.findGroundHit(course, probeResult);

		// A saved height of 0 is replaced with the new height, so the first probe has a baseline.
		if (savedProbe.y == 0) {
			savedProbe.y = probeResult.y;
		}

		switch (probeResult.type) {
		case 0:
		case 5:
			// Types 0 and 5 put the ball back at its anchor, add a penalty stroke and flag the
			// hazard.
			ball.flight.launchX = ball.flight.anchorX;
			ball.flight.height = ball.flight.anchorHeight;
			ball.flight.launchY = ball.flight.anchorY;
			ball.holeStrokes[currentHole - 1]++;
			inHazard = true;
			break;
		case 1:
			ball.shotType = 1;
			// Lie types give power ranges offset from a base: 80 for type 1, 60 for 3 and 9, 40
			// for 4 and 6, and a fixed 100 for 2 and 7.
			ball.power = FixedMath.randomInt(15) + 80;
			break;
		case 2:
			ball.shotType = 2;
			ball.power = 100;
			break;
		case 3:
		case 9:
			ball.shotType = 3;
			ball.power = FixedMath.randomInt(25) + 60;
			break;
		case 4:
		case 6:
			ball.shotType = 4;
			ball.power = FixedMath.randomInt(30) + 40;
			break;
		case 7:
			ball.shotType = 7;
			ball.power = 100;
			break;
		case 8:
			// Step back towards the previous position until the ball is off this surface
			int farX = ball.flight.launchX;
			int farZ = ball.flight.launchY;
			// Each step is one twentieth of the vector from the anchor to the ball; a ball 40
			// units past the anchor in x moves back 2 units per step.
			int stepX = FixedMath.div(farX - ball.flight.anchorX,
					FixedMath.toFixed(20));
			int stepZ = FixedMath.div(farZ - ball.flight.anchorY,
					FixedMath.toFixed(20));
			while (probeResult.type == 8) {
				farX -= stepX;
				farZ -= stepZ;
				probeResult.x = TW2006.renderer.SceneRenderer.fromFixed12(farX);
				probeResult.z = TW2006.renderer.SceneRenderer.fromFixed12(farZ);
				TW2006.renderer.SceneRenderer.findGroundHit(course, probeResult);
			}
			// One more step past the first point off type 8 puts the ball clear of the edge before
			// it is re-seated on the ground.
			farX -= stepX;
			farZ -= stepZ;
			probeResult.x = TW2006.renderer.SceneRenderer.fromFixed12(farX);
			probeResult.z = TW2006.renderer.SceneRenderer.fromFixed12(farZ);
			TW2006.renderer.SceneRenderer.findGroundHit(course, probeResult);
			ball.flight.launchX = farX;
			ball.flight.height = probeResult.y << 12;
			ball.flight.launchY = farZ;
			ball.holeStrokes[currentHole - 1]++;
			// The recursive call classifies the new spot and clears bounced on entry, so bounced
			// is set only after it returns.
			simulateFlight();
			bounced = true;
		}
	}

	/**
	 * Passed as the last argument to FixedMath.heading in drawBall; prepareShot resets it to 0.
	 */
	int viewAngle;
	boolean gimmes = true;

	/**
	 * Returns -1 on type 8 ground, -2 on type 0 ground, and otherwise the fixed distance from the
	 * anchor to the ball, also stored in lastDistance. probeResult is overwritten as a side
	 * effect.
	 */
	final int getLieDistance() {
		probeResult.x = TW2006.renderer.SceneRenderer.fromFixed12(ball.flight.launchX);
		probeResult.z = TW2006.renderer.SceneRenderer.fromFixed12(ball.flight.launchY);
		TW2006.renderer.SceneRenderer.findGroundHit(course, probeResult);
		if (probeResult.type == 8) {
			return -1;
		} else {
			if (probeResult.type == 0) {
				return -2;
			} else {
				lastDistance = FixedMath.distance4(ball.flight.launchX,
						ball.flight.launchY, ball.flight.anchorX,
						ball.flight.anchorY);
				return lastDistance;
			}
		}
	}

	/**
	 * Places layer-2 camera behind the ball facing its target: the hole when swinging, the landing
	 * point from the anchor in aim mode, and the aim cursor when putting.
	 */
	private void drawBall() {
		if (ball.mode == MODE_SWING
				|| ball.mode == MODE_AIM) {
			int fromX = 0;
			int fromZ = 0;
			int toX = 0;
			int toZ = 0;
			int threeSixty = 0;
			if (ball.mode == MODE_SWING) {
				fromX = ball.flight.launchX;
				fromZ = ball.flight.launchY;
				toX = hole.x << 12;
				toZ = hole.z << 12;
			} else {
				fromX = ball.flight.anchorX;
				fromZ = ball.flight.anchorY;
				toX = ball.flight.launchX;
				toZ = ball.flight.launchY;
			}
			// The raw names are reused: rawZ ends up as the camera's distance back and rawX as its
			// height offset.
			int rawX = threeSixty;
			int rawZ = fromX;
			int rawH = fromZ;
			threeSixty = FixedMath.heading(rawZ, rawH, toX, toZ, viewAngle);
			rawZ = 655360;
			rawX = 262144;
			// After landing, the height offset becomes ground height plus a constant minus the
			// ball height. Since moveLayer adds the ball height back, the camera sits a fixed
			// height above the ground.
			if (ball.flight.landed) {
				rawZ = 1400000;
				if (ball.flight.terrainQuery.type == 0) {
					SurfaceProbe water = ball.flight.terrainQuery;
					rawX = ball.flight.launchX;
					rawH = ball.flight.launchY;
					int ro = FixedMath.div(rawX - ball.flight.anchorX,
							FixedMath.toFixed(20));
					int fp = FixedMath.div(rawH - ball.flight.anchorY,
							FixedMath.toFixed(20));
					// The loop only runs while the probe reads type 8; the extra step and probe
					// that follow always run, as in simulateFlight.
					while (water.type == 8) {
						rawX -= ro;
						rawH -= fp;
						water.x = TW2006.renderer.SceneRenderer.fromFixed12(rawX);
						water.z = TW2006.renderer.SceneRenderer.fromFixed12(rawH);
						TW2006.renderer.SceneRenderer.findGroundHit(course, water);
					}
					rawX -= ro;
					rawH -= fp;
					water.x = TW2006.renderer.SceneRenderer.fromFixed12(rawX);
					water.z = TW2006.renderer.SceneRenderer.fromFixed12(rawH);
					TW2006.renderer.SceneRenderer.findGroundHit(course, water);
					rawX = (water.y << 12)
							+ 524288 - ball.flight.height;
				} else {
					rawX = (ball.flight.terrainQuery.y << 12)
							+ 524288 - ball.flight.height;
				}
			}
			int cx = FixedMath.mul(rawZ,
					FixedMath.cos(threeSixty));
			int cy = FixedMath.mul(rawZ,
					FixedMath.sin(threeSixty));
			angle = 0;
			// The fixed heading is turned into degrees by scaling with ArtilleryShot.halfTurn over
			// a constant.
			int numerator = FixedMath.mul(threeSixty, ArtilleryShot.halfTurn);
			int deg = FixedMath.div(numerator, 205887);
			// Each quadrant flips the signs of the offsets and mirrors the angle. In quadrant 1 a
			// 30-degree heading gives 240. When fromX equals toX with fromZ above toZ, no branch
			// matches, so angle stays 0 and quadrant keeps its last value.
			if (fromX > toX && fromZ > toZ) {
				quadrant = 1;
				angle = 270 - FixedMath.toInt(deg);
			} else if (fromX > toX && fromZ < toZ) {
				quadrant = 2;
				cy = -cy;
				angle = 270 + FixedMath.toInt(deg);
			} else if (fromX <= toX && fromZ <= toZ) {
				quadrant = 3;
				cy = -cy;
				cx = -cx;
				angle = 90 - FixedMath.toInt(deg);
			} else if (fromX < toX && fromZ > toZ) {
				quadrant = 4;
				cx = -cx;
				angle = 90 + FixedMath.toInt(deg);
			}
			// The aim cursor follows the swing counter only while the ball is in flight.
			if (!ball.flight.landed) {
				aim.setAim(swing.swingCount);
			}
			TW2006.renderer.SceneRenderer.moveLayer((byte) 2, TW2006.renderer.SceneRenderer.fromFixed12(ball.flight.launchX
					+ cx), TW2006.renderer.SceneRenderer.fromFixed12(ball.flight.height
					+ rawX), TW2006.renderer.SceneRenderer.fromFixed12(ball.flight.launchY + cy));
			TW2006.renderer.SceneRenderer.moveLayerTo((byte) 2, angle, 4);
		} else if (ball.mode == MODE_PUTT) {
			int fromX = 0;
			int fromZ = 0;
			int dist = 0;
			int px = 0;
			int py = 0;
			int angle = 0;
			int qtr = 0;
			int diffX = 0;
			// A rolling putt keeps the camera at the stroke origin instead of following the ball.
			if (ball.flight.phase != 0) {
				fromX = ball.flight.startX;
				fromZ = ball.flight.startY;
			} else {
				fromX = ball.flight.launchX;
				fromZ = ball.flight.launchY;
			}
			dist = 655360;
			qtr = 262144;
			angle = FixedMath.heading(fromX, fromZ, aim.aimX, aim.aimY, 0);
			px = FixedMath.mul(dist, FixedMath.cos(angle));
			py = FixedMath.mul(dist, FixedMath.sin(angle));
			// The local angle shadows the field, so this.angle is used to store the camera yaw.
			this.angle = 0;
			diffX = FixedMath.div(FixedMath.mul(angle, ArtilleryShot.halfTurn),
					205887);
			if (fromX > aim.aimX && fromZ > aim.aimY) {
				quadrant = 1;
				this.angle = 270 - FixedMath.toInt(diffX);
			} else if (fromX > aim.aimX && fromZ < aim.aimY) {
				quadrant = 2;
				py = -py;
				this.angle = 270 + FixedMath.toInt(diffX);
			} else if (fromX <= aim.aimX && fromZ <= aim.aimY) {
				quadrant = 3;
				py = -py;
				px = -px;
				this.angle = 90 - FixedMath.toInt(diffX);
			} else if (fromX < aim.aimX && fromZ > aim.aimY) {
				quadrant = 4;
				px = -px;
				this.angle = 90 + FixedMath.toInt(diffX);
			}
			TW2006.renderer.SceneRenderer.moveLayer((byte) 2, TW2006.renderer.SceneRenderer.fromFixed12(fromX
					+ px), TW2006.renderer.SceneRenderer.fromFixed12(ball.flight.height
					+ qtr), TW2006.renderer.SceneRenderer.fromFixed12(fromZ + py));
			TW2006.renderer.SceneRenderer.moveLayerTo((byte) 2, this.angle, 4);
			TW2006.renderer.Point3 camPos = new TW2006.renderer.Point3();
			Vertex scrPos = new Vertex();
			camPos.x = TW2006.renderer.SceneRenderer.fromFixed12(hole.x << 12);
			camPos.y = TW2006.renderer.SceneRenderer.fromFixed12(hole.y << 12);
			camPos.z = TW2006.renderer.SceneRenderer.fromFixed12(hole.z << 12);
			// The hole is projected through the same layer to place the on-screen hole marker.
			TW2006.renderer.SceneRenderer.placeLayer((byte) 2, camPos, scrPos);
			screenHoleX = scrPos.uv.screenX;
			screenHoleY = scrPos.uv.screenY;
		}
	}

	private void drawAimView() {
		TW2006.renderer.Point3 cam = new TW2006.renderer.Point3();
		// Outside swing state 2 the top-down camera sits above the ball; in state 2 it sits above
		// the aim point, always at the course's top height plus 100 units.
		if (swing.state != 2) {
			cam.x = TW2006.renderer.SceneRenderer.fromFixed12(ball.flight.launchX);
			cam.y = course.courseMaxY + TW2006.renderer.SceneRenderer.toFixed4(100);
			cam.z = TW2006.renderer.SceneRenderer.fromFixed12(ball.flight.launchY);
		} else if (swing.state == 2) {
			cam.x = TW2006.renderer.SceneRenderer.fromFixed12(aim.aimX);
			cam.y = course.courseMaxY + TW2006.renderer.SceneRenderer.toFixed4(100);
			cam.z = TW2006.renderer.SceneRenderer.fromFixed12(aim.aimY);
		}
		TW2006.renderer.SceneRenderer.setLayerDepth((byte) 1, 4000);
		TW2006.renderer.SceneRenderer.moveLayerTo((byte) 1, 90, 90);
		if (courseIndex == 0) {
			TW2006.renderer.SceneRenderer.scrollCamera(course, cam, false, 34);
		} else {
			TW2006.renderer.SceneRenderer.scrollCamera(course, cam, false, 2);
		}
	}

	/**
	 * Sets up a top-down view centred by setupDepth between the hole and the ball, then projects
	 * the hole to the screen.
	 */
	private void drawPuttView() {
		TW2006.renderer.Point3 holePos = new TW2006.renderer.Point3();
		TW2006.renderer.Point3 ballPos = new TW2006.renderer.Point3();
		TW2006.renderer.Point3 scrPos = new TW2006.renderer.Point3();
		Vertex scrPos2 = new Vertex();
		holePos.x = TW2006.renderer.SceneRenderer.fromFixed12(hole.x << 12);
		holePos.y = TW2006.renderer.SceneRenderer.fromFixed12(hole.y << 12);
		holePos.z = TW2006.renderer.SceneRenderer.fromFixed12(hole.z << 12);
		ballPos.x = TW2006.renderer.SceneRenderer.fromFixed12(ball.flight.launchX);
		ballPos.y = TW2006.renderer.SceneRenderer.fromFixed12(ball.flight.height);
		ballPos.z = TW2006.renderer.SceneRenderer.fromFixed12(ball.flight.launchY);
		TW2006.renderer.SceneRenderer.setupDepth((byte) 1, TW2006.renderer.SceneRenderer.toFixed4(10), 1, holePos,
				ballPos, scrPos);
		TW2006.renderer.SceneRenderer.moveLayer((byte) 1, scrPos.x, course.courseMaxY
				+ TW2006.renderer.SceneRenderer.toFixed4(10), scrPos.z);
		TW2006.renderer.SceneRenderer.moveLayerTo((byte) 1, 90, 90);
		TW2006.renderer.SceneRenderer.placeLayer((byte) 1, holePos, scrPos2);
		screenHoleX = scrPos2.uv.screenX;
		screenHoleY = scrPos2.uv.screenY;
	}

	final void paint(Graphics graphics) {
		// A stroke queued in pendingShot is prepared at the start of painting, and -1 marks the
		// queue empty.
		if (pendingShot != -1) {
			prepareShot(pendingShot);
			pendingShot = -1;
		}

		frameTimer.hasElapsed();

		// Drawing stops while frameTimer and both controller timers are stopped.
		if (!frameTimer.started && !swing.keyTimer.started && !putt.aimTimer.started) {
			return;
		}

		switch (ball.mode) {
		case MODE_SWING:
			// For course 0 every drawLayer call passes a value 32 higher than for the other
			// courses; closer than 100 units, a different pair of values is used.
			if (needsRedraw) {
				drawBall();
				if (FixedMath.toInt(ball.distance) < 100) {
					if (courseIndex == 0) {
						TW2006.renderer.SceneRenderer.drawLayer((byte) 2, course, 63);
					} else {
						TW2006.renderer.SceneRenderer.drawLayer((byte) 2, course, 31);
					}
				} else if (courseIndex == 0) {
					TW2006.renderer.SceneRenderer.drawLayer((byte) 2, course, 45);
				} else {
					TW2006.renderer.SceneRenderer.drawLayer((byte) 2, course, 13);
				}
				TW2006.renderer.Screen.blit(false);
				graphics.drawImage(TW2006.renderer.SceneRenderer.backBuffer, 0, 0, 0);
				needsRedraw = false;
				needsHudRedraw = true;
			}
			if (swing.isBusy() || needsHudRedraw) {
				needsHudRedraw = false;
				swing.paint(graphics);
			}
			// While the menu panel is active the HUD is left undrawn.
			if (menu.active) {
				return;
			}
			hud.draw(graphics);
			break;
		case MODE_AIM:
			if (needsRedraw) {
				if (ball.flight.landed) {
					drawBall();
					if (courseIndex == 0) {
						TW2006.renderer.SceneRenderer.drawLayer((byte) 2, course, 43);
					} else {
						TW2006.renderer.SceneRenderer.drawLayer((byte) 2, course, 11);
					}
				} else {
					drawAimView();
					if (courseIndex == 0) {
						TW2006.renderer.SceneRenderer.drawLayer((byte) 1, course, 42);
					} else {
						TW2006.renderer.SceneRenderer.drawLayer((byte) 1, course, 10);
					}
				}
				TW2006.renderer.Screen.blit(false);
				graphics.drawImage(TW2006.renderer.SceneRenderer.backBuffer, 0, 0, 0);
				needsRedraw = false;
			}
			swing.paint(graphics);
			hud.draw(graphics);
			break;
		case MODE_PUTT:
			if (needsRedraw) {
				if (putt.state >= 2) {
					drawBall();
					if (courseIndex == 0) {
						TW2006.renderer.SceneRenderer.drawLayer((byte) 2, course, 40);
					} else {
						TW2006.renderer.SceneRenderer.drawLayer((byte) 2, course, 8);
					}
				} else {
					drawPuttView();
					if (courseIndex == 0) {
						TW2006.renderer.SceneRenderer.drawLayer((byte) 1, course, 40);
					} else {
						TW2006.renderer.SceneRenderer.drawLayer((byte) 1, course, 8);
					}
				}
				TW2006.renderer.Screen.blit(false);
				graphics.drawImage(TW2006.renderer.SceneRenderer.backBuffer, 0, 0, 0);
				needsRedraw = false;
				needsHudRedraw = true;
			}
			// needsHudRedraw is cleared whether or not the overlay was repainted.
			if (putt.hasActiveTimer() || needsHudRedraw) {
				putt.render(graphics);
				hud.draw(graphics);
			}
			needsHudRedraw = false;
			break;
		case MODE_PAUSED:
			menu.paint(graphics);
			break;
		}
	}

	/**
	 * Key -7 opens the game menu, except while paused, when the menu panel receives it. Returns
	 * whether the key was handled.
	 */
	final boolean handleKey(int key) {
		if (key == -7) {
			if (ball.mode == MODE_PAUSED) {
				return menu.handleKey(key);
			}
			midlet.game.openMenu();
			return true;
		}

		if (ball.mode == MODE_SWING || ball.mode == MODE_AIM) {
			return swing.keyPressed(key);
		}
		if (ball.mode == MODE_PUTT) {
			return putt.handleKeyPress(key);
		}
		if (ball.mode == MODE_PAUSED) {
			return menu.handleKey(key);
		}
		return false;
	}

	/**
	 * Despite its name, it forwards key releases to the swing or putt controller; paused mode
	 * ignores them.
	 */
	final boolean handleKeyHeld(int key) {
		if (ball.mode == MODE_SWING || ball.mode == MODE_AIM) {
			return swing.keyReleased(key);
		}
		if (ball.mode == MODE_PUTT) {
			return putt.handleKeyRelease(key);
		}
		return false;
	}

	boolean useYards = true;
	boolean showTips = true;
	boolean gimmeGiven = false;
	boolean holed = false;

	/**
	 * Metric distances are truncated to whole units, and zero shortcuts straight to "0" plus the
	 * unit text.
	 */
	final String formatDistance(int distance) {
		if (useYards) {
			if (distance == 0) {
				return new StringBuffer().append("0 ").append(midlet.gameTexts[2][0]).toString();
			}
			return new StringBuffer().append(String.valueOf(FixedMath.metresToYards(distance))).append(" ").append(midlet.gameTexts[2][0]).toString();
		} else {
			if (distance == 0) {
				return new StringBuffer().append("0 ").append(midlet.gameTexts[2][1]).toString();
			}
			return new StringBuffer().append(String.valueOf(FixedMath.toInt(distance))).append(" ").append(midlet.gameTexts[2][1]).toString();
		}
	}

	/**
	 * A distance of 7000 fixed units or less, a pending gimme, or ballOnGround counts as holed.
	 * For example, 20000 with gimmes on sets gimmeGiven and returns false, and the next call then
	 * returns true. On hole 18 advanceShot is not called.
	 */
	final boolean checkBallStopped() {
		if (cheatEnabled) {
			ball.flight.launchX = hole.x << 12;
			ball.flight.height = hole.y << 12;
			ball.flight.launchY = hole.z << 12;
		}

		ball.distance = FixedMath.distance4(ball.flight.launchX,
				ball.flight.launchY, hole.x << 12,
				hole.z << 12);

		if (ball.distance <= 7000 || gimmeGiven || ballOnGround) {
			ball.distance = 0;
			midlet.playSound((byte) 1);
			if (currentHole != 18) {
				midlet.advanceShot();
			}
			return true;
		} else {
			if (ball.distance > 7000 && ball.distance <= 32768) {
				if (gimmes) {
					gimmeGiven = true;
				}
			}
		}
		return false;
	}

	/**
	 * One stroke is checked before par, so a par 3 holed in one returns gimmeTexts entry 0 rather
	 * than the two-under name. Par 4 in three gives diff -1 and entry 3, and anything from three
	 * over upward, or four or more under, uses entry 7.
	 */
	final public String getScoreName() {
		int diff = ball.holeStrokes[currentHole - 1]
				- midlet.game.catalog.tracks.pars[courseIndex][currentHole - 1];
		if (ball.holeStrokes[currentHole - 1] == 1) {
			return midlet.gameTexts[1][0];
		} else if (ball.holeStrokes[currentHole - 1] == 12) {
			return midlet.gameTexts[1][8];
		} else {
			switch (diff) {
			case -3:
				return midlet.gameTexts[1][1];
			case -2:
				return midlet.gameTexts[1][2];
			case -1:
				return midlet.gameTexts[1][3];
			case 0:
				return midlet.gameTexts[1][4];
			case 1:
				return midlet.gameTexts[1][5];
			case 2:
				return midlet.gameTexts[1][6];
			default:
				return midlet.gameTexts[1][7];
			}
		}
	}

	boolean ballOnGround = false;
	/**
	 * startShot reads shotPending to resume an existing round instead of starting fresh, and
	 * prepareShot reads it to keep the stored opponent scores.
	 */
	boolean shotPending = false;
	int pendingShot = -1;
	boolean cheatEnabled = false;
}
