/*
 * Keeps the state of a golf shot's heads-up display and paints it over the hole screen. The
 * HoleScreen's code pushes values in through the setters, which turn numbers into strings and
 * sprite-frame indices; draw then reads those fields along with the screen's ball, swing, putt and
 * menu state. loadImages must run before draw, because draw needs the images and the frame widths
 * taken from them. Distances, slopes and heights are 16.16 fixed-point values (65536 is 1.0), and
 * game.useYards picks between feet-and-inches text and one-decimal text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShotHud {

	// gamescreen ref
	HoleScreen  game;

	// images
	Image windArrow;
	Image clubsImage;
	Image lieImage;
	Image windCircle;

	Image barBotLeft;
	Image barBotRight;
	Image barTopLeft;

	// wind stuff
	int windDirection;

  // club imagestuff
  int clubIndex;

	// lie stuff
  int lieIndex;

	// text items
  int distance;
  /**
   * Range of the selected club, read from one of the ArtilleryShot tables in setClub; draw
   * converts it to fixed point before formatting.
   */
  int clubDistance;
  /**
   * Whole-unit part of the last formatDistance result, kept as a side effect of that call.
   */
  int distanceYards;
	int windSpeed;
	String message = "";
	String percentage;
	String holeNumber;
	String parValue;
	String shotNumber;
	String clubName;

	/**
	 * Raw fixed-point values stored by setY and setX, formatted only while ball.mode is 2.
	 */
	int heightValue;
	int slopeValue;


  String statusText;

  // image offsets
  int windStepWidth;
	/**
	 * Widths of one frame in each horizontal sprite strip, set in loadImages; draw uses them as
	 * clip widths and offsets.
	 */
	int clubStepWidth;
	int lieStepWidth;

	// our constructor
	public ShotHud(HoleScreen game) {

    try {
      this.game = game;
      slopeValue = 0;
      heightValue = 0;
      statusText = "";
    } catch (Exception e) { }
	}

  public final void loadImages() {
    windArrow = GolfMIDlet.loadImage("windarrow.png");
    clubsImage = GolfMIDlet.loadImage("clubs.png");
    lieImage = GolfMIDlet.loadImage("lie.png");
    windCircle = GolfMIDlet.loadImage("windcircle.png");

    barBotLeft = GolfMIDlet.loadImage("bar_botleft.png");
    barBotRight = GolfMIDlet.loadImage("bar_botright.png");
    barTopLeft = GolfMIDlet.loadImage("bar_topleft.png");

    // Integer division drops any leftover pixels, so the strip width should be an exact multiple
    // of the frame count.
    clubStepWidth = (clubsImage.getWidth() / 3); // 3 club frames in one image
		lieStepWidth = (lieImage.getWidth() / 5); // 5 lie states

    // 32 frames, so setWind's direction should lie in 0..31 for the arrow to land inside its clip.
    windStepWidth = (windArrow.getWidth() / 32); // all wind directions as 1 image

  }

  public final void setMessage(String strMessage) {

		message = strMessage;
	}

	/**
	 * Stores the gauge as text and maps the lie code to a lie-strip frame: 7→0, 1→1, 2→2, 4→3,
	 * 3→4. Any other code keeps the previous lieIndex.
	 */
	public final void setPercentage(int gaugeValue, int ballLie) {

		percentage = String.valueOf(gaugeValue);

		if (ballLie == 7) {

			lieIndex = 0;
			return;
		}

		if (ballLie == 2) {

			lieIndex = 2;
			return;
		}

		if (ballLie == 1) {

			lieIndex = 1;
			return;
		}

		if (ballLie == 4) {

			lieIndex = 3;
			return;
		}

		if (ballLie == 3) {

			lieIndex = 4;
			return;
		}
	}

	public final void setHole(int strHole, int strPar) {

		holeNumber = String.valueOf(strHole);
		parValue = String.valueOf(strPar);
	}

	public final void setShotNumber(int shot) {

		shotNumber = String.valueOf(shot);
	}

	/**
	 * In flight mode 0 the index reads rangeTable directly. Otherwise it reads altRangeTable and
	 * is shifted by 2 before choosing the name and frame. For example, 10 becomes 12, which picks
	 * frame 2 and name gameTexts[7][12].
	 */
	public final void setClub(int strClub) {

    if (game.ball.flight.mode == 0) {

      clubDistance = ArtilleryShot.rangeTable[strClub];
    } else {

      clubDistance = ArtilleryShot.altRangeTable[strClub];
      strClub += 2;
    }

    // clubIndex is 0 or negative, because draw places the strip at clubStepWidth * clubIndex. With
    // -1 the strip starts one frame to the left, so frame 1 falls in the clip at x 0.
    if (strClub == 0) { clubIndex = 0; }
    else if (strClub == 1) { clubIndex = 0; }
    else { // rest of clubs
      if (strClub == 12) clubIndex = -2;
      else clubIndex = -1;
    }

		clubName = game.midlet.gameTexts[7][strClub];
	}

  public final void setDistance(int dis) {
		distance = dis;
	}

	public final void setWind(int speed, int direction) {
		windSpeed = speed;
		windDirection = direction;
	}

	/**
	 * Builds the slope text. Values past the limit (25 in yard mode, 23 otherwise) collapse to a
	 * zero string. The sign picks gameTexts[8][2] or [8][1] as the trailing word.
	 */
	private String formatSlope() {

    int intSlopeDeg = 0;
    int intSlopeInch = 0;

		int temp = 0;

    if (game.useYards) {
			// Scales by 71671 and then by 3 (196608 is 3 * 65536); the integer part becomes the
			// figure before the ' mark.
			intSlopeDeg = FixedMath.toInt(FixedMath.abs(temp = FixedMath.mul(FixedMath.mul(slopeValue, 71671),196608))); // fixed-point scale by 71671, then by 3
			// The fractional part times 12 gives the whole twelfths shown after the ' mark.
			intSlopeInch = FixedMath.toInt(FixedMath.mul(FixedMath.abs(temp % 65536),786432)); // mult with 12 * 65536
    } else {
			intSlopeDeg = FixedMath.toInt(FixedMath.abs(slopeValue));
			// Fraction to tenths, since 65536 / 6553 is about 10. For example, 98304 (1.5) gives
			// 32768 / 6553 = 5, so the text reads "1.5".
			intSlopeInch = FixedMath.abs((slopeValue % 65536) / 6553);
    }

		if ((game.useYards && (intSlopeDeg > 25)) || (!game.useYards && (intSlopeDeg > 23))) {
          if (game.useYards) { return "0'0"; }
          else { return "0.0"; }
		}

		// now format it dude!

		if (slopeValue < 0) {

      if (game.useYards) {
				return String.valueOf(intSlopeDeg) + "'" + String.valueOf(intSlopeInch) + "\" " + game.midlet.gameTexts[8][2];
      } else {
				return String.valueOf(intSlopeDeg) + "." + String.valueOf(intSlopeInch) + game.midlet.gameTexts[2][1] + " " + game.midlet.gameTexts[8][2];
      }
		} else {

      if (game.useYards) {
				return String.valueOf(intSlopeDeg) + "'" + String.valueOf(intSlopeInch) + "\" " + game.midlet.gameTexts[8][1];
      } else {
				return String.valueOf(intSlopeDeg) + "." + String.valueOf(intSlopeInch) + game.midlet.gameTexts[2][1] + " " + game.midlet.gameTexts[8][1];
      }
		}
	}

  /**
   * Mirrors formatSlope for heightValue. A negative height picks gameTexts[8][3] and a positive
   * one [8][4].
   */
  private String formatHeight() {

    int intHeightDeg = 0;
    int intHeightInch = 0;

		int temp = 0;

    if (game.useYards) {
			intHeightDeg = FixedMath.toInt(FixedMath.abs(temp = FixedMath.mul(FixedMath.mul(heightValue, 71671),196608))); // fixed-point scale by 71671, then by 3
			intHeightInch = FixedMath.toInt(FixedMath.mul(FixedMath.abs(temp % 65536),786432)); // mult with 12 * 65536
    } else {
			intHeightDeg = FixedMath.toInt(FixedMath.abs(heightValue));
			intHeightInch = FixedMath.abs((heightValue % 65536) / 6553);
    }

		if ((game.useYards && (intHeightDeg > 25)) || (!game.useYards && (intHeightDeg > 23))) {
          if (game.useYards) { return "0'0"; }
          else { return "0.0"; }
		}

		// now format it dude!

		if (heightValue < 0) {

      if (game.useYards) {
				return String.valueOf(intHeightDeg) + "'" + String.valueOf(intHeightInch) + "\" " + game.midlet.gameTexts[8][3];
      } else {
				return String.valueOf(intHeightDeg) + "." + String.valueOf(intHeightInch) + game.midlet.gameTexts[2][1] + " " + game.midlet.gameTexts[8][3];
      }
		} else {

      if (game.useYards) {
				return String.valueOf(intHeightDeg) + "'" + String.valueOf(intHeightInch) + "\" " + game.midlet.gameTexts[8][4];
      } else {
				return String.valueOf(intHeightDeg) + "." + String.valueOf(intHeightInch) + game.midlet.gameTexts[2][1] + " " + game.midlet.gameTexts[8][4];
      }
		}
	}

  public final void setX(int dist) {
		slopeValue = dist;

	}

  public final void setY(int dist) {
		heightValue = dist;

	}

  /**
   * Unlike formatSlope, there is no limit check and no sign word. The result also stores
   * distanceYards.
   */
  private String formatDistance() {

    int intDistBack = 0;

		int temp = 0;

    if (game.useYards) {
			temp = FixedMath.mul(FixedMath.mul(distance, 71671),196608); // fixed-point scale by 71671, then by 3
			distanceYards = FixedMath.toInt(temp);
			intDistBack = FixedMath.toInt(FixedMath.mul(FixedMath.abs(temp % 65536),786432)); // mult with 12 * 65536

		} else {

			distanceYards = FixedMath.toInt(distance);
			// Tenths of the fractional part. For example, 163840 (2.5) gives 32768 * 10 / 65536 =
			// 5, so the text reads "2.5" plus the unit text.
			intDistBack = FixedMath.abs((distance % 65536) * 10 / 65536);
    }


    if (game.useYards) {
      return String.valueOf(distanceYards) + "' " + String.valueOf(intDistBack) + "\"";
    } else {
      return String.valueOf(distanceYards) + "." + String.valueOf(intDistBack) + " " + game.midlet.gameTexts[2][1];
    }
	}

	/**
	 * Nothing is drawn while the screen's menu is active. Ball modes 0 and 1 add the top bar, lie
	 * marker, wind dial, wind speed and gauge. Mode 2 adds the local distance text and the height
	 * and slope lines.
	 */
	public final void draw(Graphics g)
  {

    if (game.menu.active == true) return;

		// draw images

    MenuScreen.painter.setFontStyle(0);

    // minibar
    if ((game.ball.mode == 0) || (game.ball.mode == 1))  {
      // top bar
      g.drawImage(barTopLeft,0,0 + 4,Graphics.TOP|Graphics.LEFT);

      // bottom right
      g.drawImage(barBotRight,176,game.height - 10,Graphics.BOTTOM|Graphics.RIGHT);
    }

    // bottom left bar
    g.drawImage(barBotLeft,0,game.height - 10,Graphics.BOTTOM|Graphics.LEFT);

    // draw currentclub image on bottomleft bg
    g.setClip(0,(game.height - 10) - clubsImage.getHeight(),clubStepWidth,clubsImage.getHeight());
    // The clip is one frame wide, so only the frame chosen by clubIndex shows. Each framed draw is
    // followed by a full-screen clip reset so later draws are not cut off.
    g.drawImage(clubsImage,clubStepWidth * clubIndex,game.height - 10,Graphics.BOTTOM|Graphics.LEFT);
   	g.setClip(0,0,game.width,game.height);

    if ((game.ball.mode == 0) || (game.ball.mode == 1))  {
      // lie marker mini
      g.setClip(176 - lieStepWidth,(game.height - 10 - 1) - lieImage.getHeight(),lieStepWidth,lieImage.getHeight());
      // The strip is placed so that frame lieIndex lands in the clip at 176 - lieStepWidth. For
      // example, with index 2 the strip starts at 176 - 3w, and frame 2 covers 176 - w to 176.
      g.drawImage(lieImage,176 - (lieStepWidth) - (lieStepWidth * lieIndex),game.height - 10 - 1,Graphics.BOTTOM|Graphics.LEFT);
      g.setClip(0,0,game.width,game.height); // reset clips

      // wind image mini
      g.drawImage(windCircle,(0 + 2),(0),Graphics.TOP|Graphics.LEFT); // windimage bg

      // wind arrow mini
      g.setClip((0 + 4),(0 + 4), windStepWidth, windArrow.getHeight());
      // Shifting left by windStepWidth * windDirection brings that frame into the clip at x 4.
      g.drawImage(windArrow,(0 + 4) - (windStepWidth * windDirection),(0 + 4),Graphics.TOP|Graphics.LEFT);
   	  g.setClip(0,0,game.width,game.height);
    }


		MenuScreen.painter.drawText(message, g, 172, 4, true, false, false);

		// draw text
		if (((game.ball.mode == 0) || (game.ball.mode == 1)) &&
        (game.swing.state  < ShotController.PHASE_BACKSWING))
    {
      // Before the backswing phase, modes 0 and 1 format the distance through the screen's own
      // formatDistance and place the block lower, at y 25.
      MenuScreen.painter.drawWrappedText(game.midlet.gameTexts[8][6] + holeNumber + "\n" +
                  game.midlet.gameTexts[8][7] + parValue + "\n" +
                  game.midlet.gameTexts[8][8] + shotNumber + "\n" +
                  game.midlet.gameTexts[8][9] + String.valueOf(game.formatDistance(distance)), g, 4, 25, 176, false, false, false, false);
    } else {

      if (game.ball.mode == 2) {

        MenuScreen.painter.drawWrappedText(game.midlet.gameTexts[8][6] + holeNumber + "\n" +
                    game.midlet.gameTexts[8][7] + parValue + "\n" +
                    game.midlet.gameTexts[8][8] + shotNumber + "\n" +
                    game.midlet.gameTexts[8][9] + formatDistance(), g, 4, 4, 176, false, false, false, false);
      }

    }

    // draw club text
		MenuScreen.painter.setFontStyle(2);
    // setClub takes clubName from this same array, so the references match when index 12 was
    // chosen; that name is shown without a range.
    if (clubName != game.midlet.gameTexts[7][12]) {
      MenuScreen.painter.drawText(clubName + " " + String.valueOf(game.formatDistance(FixedMath.toFixed(clubDistance))), g, 10, ((game.height - 10) - 10), false, false, false);
    } else {
      MenuScreen.painter.drawText(clubName, g, 10, ((game.height - 10) - 10), false, false, false);
    }


    // draw gauge walue
		if ((game.ball.mode == 0) || (game.ball.mode == 1)) {

      String tempRange = null;
  		if (game.useYards) {
        tempRange = windSpeed + game.midlet.gameTexts[2][2];
      } else {
  			// Outside yard mode, the speed is scaled by the fixed-point factor 104569 and
  			// truncated before the unit text gameTexts[2][3].
  			tempRange = String.valueOf(FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(windSpeed), 104569))) +
        game.midlet.gameTexts[2][3];
      }
      MenuScreen.painter.drawText(tempRange, g, 20 + 10, 5, false, false, false);

			MenuScreen.painter.drawText(percentage + "%", g, 120, ((game.height - 10) - 10), false, false, false);
		}

    MenuScreen.painter.setFontStyle(0);
    // The putt state must be below 9 for this block to draw.
    if ((game.ball.mode == 2) && (game.putt.state < 9)) {

      MenuScreen.painter.drawWrappedText(game.midlet.gameTexts[8][10],g, 172,((game.height - 10) - 10) - (MenuScreen.painter.lineHeight * 2),176,true,false,false,false);
      String strHeight = formatHeight();
      String strSlope = formatSlope();
      // When both strings are zero texts, from rounding or from the limit checks in the format
      // methods, one gameTexts[8][5] line replaces the height and slope lines.
      if (((strHeight.startsWith("0.0")) && (strSlope.startsWith("0.0"))) ||
            ((strHeight.startsWith("0'0")) && (strSlope.startsWith("0'0")))) {
        MenuScreen.painter.drawWrappedText(game.midlet.gameTexts[8][5],g, 172,((game.height - 10) - 10) - MenuScreen.painter.lineHeight,176,true,false,false,false);
      } else {
        MenuScreen.painter.drawWrappedText(strHeight,g, 172,((game.height - 10) - 10) - MenuScreen.painter.lineHeight,176,true,false,false,false);
        MenuScreen.painter.drawWrappedText(strSlope,g, 172,((game.height - 10) - 10),176,true,false,false,false);
      }
    }


    // status text
    MenuScreen.painter.setFontStyle(1);
    // The status text and gameTexts[8][0] share the bottom row; the final true argument is passed
    // only for the second one, which is anchored at the right edge.
    MenuScreen.painter.drawText(statusText, g, 1, game.height - 8, false, false, false);

    MenuScreen.painter.drawText(game.midlet.gameTexts[8][0], g, game.width - 1, game.height - 8, true, false, false);

  }


}
