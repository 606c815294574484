/*
 * Draws the golfer's driving swing, putting stance and a top-down aim arrow for a HoleScreen, each
 * taken as one column of a horizontal strip image by clipping. loadImages must run first to decode
 * the strips and compute frame sizes. draw recomputes mode and position through updateAim whenever
 * dirty is set (reset sets it), then paints the strip column for frameIndex or the arrow column
 * given by mode. The step methods advance frameIndex, and drawImageAt paints another image under
 * the same rectangle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShotIndicator {
	HoleScreen host;
	int swingTopFrame = 7;
	int swingImpactFrame = 11;
	/**
	 * Chosen from the platform name in the constructor.
	 */
	int fullPowerTime = 640;
	int puttImpactFrame = 12;
	int puttTopFrame = 7;
	Image drivingImage;
	Image puttingImage;
	Image puttingTopDownImage;
	/**
	 * The two indices passed to loadImages.
	 */
	byte[] selection = new byte[2];
	/**
	 * Divisor loadImages uses for the frame width of the driving and putting strips; the step
	 * methods overwrite it, which only changes widths on the next loadImages.
	 */
	int driveColumns;
	/**
	 * Number of top-down arrow frames, used to wrap negative frame numbers in updateAim.
	 */
	int angleCount;
	int puttColumns;
	int driveFrameWidth;
	int driveFrameHeight;
	int puttFrameWidth;
	int puttFrameHeight;
	int puttTdFrameWidth;
	int puttTdFrameHeight;
	
	/**
	 * Current animation column in the driving or putting strip.
	 */
	int frameIndex;
	/**
	 * -1 shows the driving swing at the ball marker, -3 the putting stance near the screen bottom,
	 * and any value of 0 or more is the top-down arrow frame.
	 */
	int mode;
	int posX;
	int posY;
	
	/**
	 * When true, draw recomputes mode and position through updateAim before painting.
	 */
	boolean dirty = true;
	
	/**
	 * Colour of the highlight arc during a swing; red wins when both are set.
	 */
	boolean highlightBlue = false;
	boolean highlightRed = false;

	public ShotIndicator(HoleScreen hs) {
		this.host = hs;
		reset();
		
		try {
			String platformName;
			// The platform name prefix picks fullPowerTime: 640 for j2me, 750 for two other
			// prefixes and 1000 for the rest; a missing property or an exception keeps 640.
			if ((platformName = System.getProperty("microedition.platform")) != null) {
				if (platformName.startsWith("j2me")) {
					fullPowerTime = 640;
				} else if (platformName.startsWith("Nokia36")) {
					fullPowerTime = 750;
				} else if (platformName.startsWith("Nokia66")) {
					fullPowerTime = 750;
				} else {
					fullPowerTime = 1000;
				}
			}
		} catch (Exception e) {
		}
	}
	
	public final void reset() {
		frameIndex = 0;
		dirty = true;
	}
	
	private void resetFrameCounts() {
		angleCount = puttColumns = driveColumns = 16;
	}
	
	/**
	 * Moves a frame in 0..6 to a later one between 8 and 11 and sets driveColumns; any other
	 * frameIndex is left unchanged.
	 */
	public final void stepShotFrame() {
		switch (frameIndex) {
			case 0: frameIndex = 11; driveColumns = 12; break;
			case 1: frameIndex = 11; driveColumns = 13; break;
			case 2: frameIndex = 10; driveColumns = 13; break;
			case 3: frameIndex = 10; driveColumns = 14; break;
			case 4: frameIndex = 9;  driveColumns = 14; break;
			case 5: frameIndex = 9;  driveColumns = 15; break;
			case 6: frameIndex = 8;  driveColumns = 15; break;
		}
	}
	
	/**
	 * Like stepShotFrame for 0..7, mapping to frames 8..11; other values are left unchanged.
	 */
	public final void stepPuttFrame() {
		switch (frameIndex) {
			case 0: frameIndex = 11; driveColumns = 13; break;
			case 1: frameIndex = 11; driveColumns = 13; break;
			case 2: frameIndex = 11; driveColumns = 14; break;
			case 3: frameIndex = 11; driveColumns = 14; break;
			case 4: frameIndex = 10; driveColumns = 15; break;
			case 5: frameIndex = 9;  driveColumns = 15; break;
			case 6: frameIndex = 8;  driveColumns = 16; break;
			case 7: frameIndex = 8;  driveColumns = 16; break;
		}
	}
	
	/**
	 * For -1 and -3 the given x and y are replaced: -1 follows the ball marker, and -3 is centred
	 * horizontally (plus 4) and 33 pixels above the bottom.
	 */
	private void setModeAndPosition(int newMode, int x, int y) {
		mode = newMode;
		posX = x;
		posY = y;
		
		switch (mode) {
			case -1:
				posX = host.ball.flight.markerX;
				posY = host.ball.flight.markerY;
				
				break;
			case -3:
				posX =  host.width / 2 - ShotIndicator.this.puttFrameWidth / 2
							+ 4;
				posY = host.height - 33;
				
				break;

		}
	}
	
	/**
	 * Builds a file prefix from the course name at golferIndex (spaces to underscores, lowercased,
	 * plus .grs), then decodes three strips from the archive. Every column count is 16 after
	 * resetFrameCounts, so a 320 pixel strip gives 20 pixel frames. Decode exceptions are caught
	 * and ignored.
	 */
	public final void loadImages(byte golferIndex, byte secondIndex) {
		this.selection[0] = golferIndex;
		this.selection[1] = secondIndex;
		
		resetFrameCounts();
		
		TW2006.renderer.SceneRenderer.loadGolferPrefix(
			host.midlet.game.catalog.courses.names[golferIndex].replace(' ', '_').toLowerCase() + ".grs");
		final String fileName = TW2006.renderer.SceneRenderer.golferPrefix;
		
		byte[] data = TW2006.archive.Archive.readFile(fileName + "_driv.png");
		try {
			drivingImage = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		}
		driveFrameWidth = drivingImage.getWidth() / driveColumns;
		driveFrameHeight = drivingImage.getHeight();

		data = TW2006.archive.Archive.readFile(fileName + "_putt.png");
		try {
			puttingImage = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		}
		puttFrameWidth = puttingImage.getWidth() / driveColumns;
		puttFrameHeight = puttingImage.getHeight();

		data = TW2006.archive.Archive.readFile(fileName + "_putt_td.png");
		try {
			puttingTopDownImage = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
		}
		puttTdFrameWidth = puttingTopDownImage.getWidth() / puttColumns;
		puttTdFrameHeight = puttingTopDownImage.getHeight();

		System.gc();
	}
	
	/**
	 * Picks the mode from the ball and putt state; for aiming, the heading from the launch point
	 * to the aim point becomes an angle, is folded into the right quadrant and then turned into an
	 * arrow frame. Clears dirty at the end.
	 */
	final void updateAim() {
		if (host.ball.mode == 0) {
			setModeAndPosition(-1, 0, 0);
		} else {
			if (host.putt.state >= 2) {
				setModeAndPosition(-3, 0, 0);
			} else {
				int angle = FixedMath.toInt(FixedMath.div(FixedMath.mul(ArtilleryShot.halfTurn,
						FixedMath.heading(host.ball.flight.launchX,
								host.ball.flight.launchY, host.aim.aimX,
								host.aim.aimY, 0)), 205887));
				
				// Each branch folds the heading into the quadrant of the aim point relative to the
				// launch point; on ties the earlier branch wins.
				if (host.ball.flight.launchX >= host.aim.aimX && host.ball.flight.launchY >= host.aim.aimY) {
					angle = 270 - angle;
				} else if (host.ball.flight.launchX >= host.aim.aimX && host.ball.flight.launchY <= host.aim.aimY) {
					angle = 270 + angle;
				} else if (host.ball.flight.launchX <= host.aim.aimX && host.ball.flight.launchY <= host.aim.aimY) {
					angle = 90 - angle;
				} else if (host.ball.flight.launchX <= host.aim.aimX && host.ball.flight.launchY >= host.aim.aimY) {
					angle = 90 + angle;
				}
				
				// turn the angle into a frame of the top-down arrow image
				int frame = FixedMath.toInt(FixedMath.div(FixedMath.toFixed(angle - 11), 1474560)) - 11 - 8;
				// Negative frames wrap by adding angleCount, e.g. -3 becomes 13 with 16 frames; no
				// upper wrap is applied.
				while (frame < 0) {
					frame += angleCount;
				}
				setModeAndPosition(frame, host.ball.flight.markerX, host.ball.flight.markerY);
			}
		}
		dirty = false;
	}
	
	/**
	 * Draws image i at the origin, clipped to the rectangle the current indicator frame occupies,
	 * so only the part of i under the indicator is painted; ball modes other than 0 and 2 paint
	 * nothing.
	 */
	public final void drawImageAt(final Graphics g, final Image i) {
		if (host.ball.mode == 0) {
			if (mode == -1) {
				g.setClip(posX  - driveFrameWidth + 4,
							posY - driveFrameHeight + 4,
							driveFrameWidth,
							driveFrameHeight);
				g.drawImage(i,
						0,
						0,
						Graphics.LEFT | Graphics.TOP);
			}
		} else if (host.ball.mode == 2) {
			if (mode == -3) {
				g.setClip(posX - puttFrameWidth / 2,
						posY - puttFrameHeight,
						puttFrameWidth,
						puttFrameHeight);
				g.drawImage(i,
						0,
						0,
						Graphics.LEFT | Graphics.TOP);
	
			} else {
				g.setClip(posX - puttTdFrameWidth / 2,
						posY - puttTdFrameHeight / 2,
						puttTdFrameWidth,
						puttTdFrameHeight);
				g.drawImage(i,
						0,
						0,
						Graphics.LEFT | Graphics.TOP);
			}
		}
		g.setClip(0, 0, host.width, host.height);
	}
	
	public final void draw(final Graphics g) {
		if (dirty) {
			updateAim();
		}
		
		if (mode == -1 && host.ball.mode == 0) {
			g.setClip(posX  - driveFrameWidth + 4, posY - driveFrameHeight + 4, driveFrameWidth, driveFrameHeight);
			// The strip is anchored so column frameIndex lands in the clip: with 20 pixel frames,
			// frameIndex 3 and posX 100, the clip starts at 84 and the image at 24, which puts
			// column 3 at 84.
			g.drawImage(drivingImage,
				posX - driveFrameWidth * frameIndex - driveFrameWidth + 4, posY + 4, Graphics.BOTTOM | Graphics.LEFT);
			
			// highlight arc
			if (frameIndex != 0 && host.swing.state != ShotController.PHASE_ABORT && (highlightBlue || highlightRed)) {
				if (highlightRed) {
					g.setColor(0xFF0000);
				} else if (highlightBlue) {
					g.setColor(0x0000FF);
				}
				// The arc's clip window shifts 12 pixels left and 17 up per frame index.
				g.setClip(89 - frameIndex * 12, 174 - frameIndex * 17, 107, 107);
				g.drawArc(posX - driveFrameWidth * 3 / 4, posY - driveFrameHeight - 20,
						driveFrameWidth * 2, driveFrameHeight + 25, 160, 90);
			}
		}
		
		// The putting stance is drawn whatever the ball mode.
		if (mode == -3) {
			g.setClip(posX - puttFrameWidth / 2,
					posY - puttFrameHeight,
					puttFrameWidth,
					puttFrameHeight);
			g.drawImage(puttingImage,
					posX - puttFrameWidth * frameIndex - puttFrameWidth / 2,
					posY,
					Graphics.BOTTOM | Graphics.LEFT);
		}
		
		// mode itself is the arrow column, centred on posX and posY.
		if (mode > -1) {
			// top-down putt direction arrow
			g.setClip(posX - puttTdFrameWidth / 2,
					posY - puttTdFrameHeight / 2,
					puttTdFrameWidth,
					puttTdFrameHeight);
			g.drawImage(puttingTopDownImage,
					posX - puttTdFrameWidth * mode - puttTdFrameWidth / 2,
					posY - puttTdFrameHeight / 2,
					Graphics.LEFT | Graphics.TOP);
		}
				
		g.setClip(0, 0, host.width, host.height);
	}
}
