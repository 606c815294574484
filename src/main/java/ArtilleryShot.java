/*
 * Simulates one ball's motion over the course terrain and draws it as a clipped sprite with a
 * ground shadow. launch turns a table entry, picked by mode and index, into velocities. update is
 * then called each frame and steps through the phases: airborne flight with wind drift, a bounce
 * from relaunch, a descent, and a decelerating roll, returning false once the ball stops.
 * updateFlight is a separate per-frame driver that rolls the ball toward game.aim. All stages
 * share the position, velocity and timing fields and reuse one SurfaceProbe for ground queries;
 * each frame drawMarkerImage erases the old sprite before paint draws and records the new one.
 */
import TW2006.renderer.SurfaceProbe;
import TW2006.renderer.Vertex;
import TW2006.renderer.Point3;
import TW2006.renderer.SceneRenderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArtilleryShot
{
  /**
   * toFixed(2): doubles the loft angle in the range relation and supplies the 2 in t = sqrt(2d/a).
   */
  static final int scaleShift;
  /**
   * toFixed(180); surface normals are scaled and divided by it before sin, and twice it is the
   * full turn used for wind direction.
   */
  static final int halfTurn;
  /**
   * Mode-0 loft entries for indexes 0 to 11, paired by index with rangeTable.
   */
  static final int[] loftTable;
  static final int[] rangeTable;
  /**
   * Mode-1 loft entries for indexes 0 to 9, paired by index with altRangeTable.
   */
  static final int[] altLoftTable;
  static final int[] altRangeTable;
  /**
   * 0 or 1 selects the table pair; any other value makes nextIndex and prevIndex leave index
   * unchanged.
   */
  byte mode;
  byte index;
  /**
   * Screen position of the ball sprite; in ball mode 2 it lags the projected point, see
   * updateMarker.
   */
  int markerX;
  int markerY;
  /**
   * Screen position of the ground shadow.
   */
  int hitX;
  int hitY;
  int groundY;
  /**
   * Last painted positions, used by drawMarkerImage to erase and by updateMarker, where zero makes
   * the marker snap.
   */
  int prevMarkerX;
  int prevMarkerY;
  int prevHitX;
  int prevHitY;
  /**
   * launchX, launchY and height are the ball's current position, rewritten by every phase, not
   * just at launch.
   */
  int launchX;
  int height;
  int launchY;
  /**
   * Roll length planned by computeArc and checked by continueFlight.
   */
  int distance;
  /**
   * Elapsed flight time at which advanceOffset adds its next wind step; it rises by 20000 per
   * step.
   */
  private int stepTimer;
  int flightTime;
  int velX;
  int velZ;
  int velY;
  int accelX;
  int driftX;
  int accelY;
  int driftY;
  int heading;
  int stepDX;
  int stepDY;
  /**
   * Accumulated wind drift added to velX and velY during flight and descent.
   */
  int offsetX;
  int offsetY;
  int speed;
  int spin;
  /**
   * 0 idle or starting, 1 airborne, 2 descending after a bounce, 3 rolling.
   */
  byte phase;
  /**
   * -1, 0 or 1; picks the sprite frame and the shadow size in paint.
   */
  byte markerSize;
  long phaseStart;
  long lastTime;
  HoleScreen game;
  /**
   * Position when phase 1 began; base of the flight formula and of the mode-0 marker distance.
   */
  int anchorX;
  int anchorHeight;
  int anchorY;
  /**
   * Bounce point recorded by relaunch, base of descend.
   */
  int savedX;
  int savedHeight;
  int savedY;
  /**
   * Roll start; travelX and travelY hold the slope push accumulated since then.
   */
  int startX;
  int startY;
  int travelX;
  int travelY;
  /**
   * Last roll displacement in updateFlight, kept to compare frame to frame.
   */
  int carryX;
  int carryY;
  /**
   * Surface normal at the last ground contact, read by relaunch.
   */
  Point3 groundSample;
  SurfaceProbe terrainQuery;
  /**
   * Latches true once the ball comes within a margin of the ground, until reset.
   */
  boolean landed;
  boolean hidden;
  boolean paused;
  int pauseOffset;
  int leftCount;
  int rightCount;
  int upCount;
  int downCount;
  long lastStep;
  long timeOffset;

  /**
   * Starts with markerSize -1 and all previous marker positions at zero, so the first mode-2
   * updateMarker snaps the marker to the projected point.
   */
  public ArtilleryShot(HoleScreen w)
  {
    mode = (byte)0; index = (byte)0; distance = 0; stepTimer = 0;
    phase = (byte)0; markerSize = (byte)-1;
    terrainQuery = new SurfaceProbe();
    landed = false; hidden = false; paused = false; pauseOffset = 0;
    leftCount = 0; rightCount = 0; upCount = 0; downCount = 0; lastStep = 0L;
    game = w;
    prevMarkerX = 0;
    prevMarkerY = 0;
    prevHitX = 0;
    prevHitY = 0;
  }

  /**
   * Makes the current position the anchor, bounce point and roll start, and clears wind offsets,
   * timers, pause state and landed. prevMarkerX returns to zero so the next mode-2 marker snaps in
   * X; prevMarkerY is left as it is.
   */
  public final void reset()
  {
    anchorX = launchX;
    anchorY = launchY;
    anchorHeight = height;
    savedX = launchX;
    savedY = launchY;
    savedHeight = height;
    startX = launchX;
    startY = launchY;
    travelY = 0;
    travelX = 0;
    prevMarkerX = 0;
    stepTimer = 0;
    markerSize = (byte)-1;
    phase = (byte)0;
    offsetX = 0;
    offsetY = 0;
    landed = false;
    timeOffset = 0L;
    lastStep = 0L;
    paused = false;
    pauseOffset = 0;
    carryY = 0; carryX = 0;
  }

  /**
   * Cycles index forward within the current mode's range. In mode 0, index 11 becomes 12, fails
   * the bound and wraps to 0; the trailing zero table entries are never selected.
   */
  public final int nextIndex()
  {
    if ((mode == 0) && (++index > 11))
    {
      index = (byte)0;
    }

    if ((mode == 1) && (++index > 9))
    {
      index = (byte)0;
    }

    return index;
  }

  /**
   * Mirror of nextIndex: 0 steps to -1 and wraps to 11 in mode 0 or to 9 in mode 1.
   */
  public final int prevIndex()
  {
    if ((mode == 0) && (--index < 0))
    {
      index = (byte)11;
    }

    if ((mode == 1) && (--index < 0))
    {
      index = (byte)9;
    }

    return index;
  }

  // Adds another wind drift step once the elapsed time passes the next step mark.
  private void advanceOffset(int elapsed)
  {
    // At most one step is added per call, however far elapsed has run past stepTimer.
    if (elapsed < stepTimer)
      return;

    int windScale = FixedMath.div(FixedMath.toFixed(game.windSpeed), 655360);
    int floorOffset = FixedMath.toFixed(-150);
    // windDirection is read as a count out of 32 around a full turn: a direction of 8 gives a
    // quarter turn, 90 before scaleAngle.
    int windAngle = FixedMath.scaleAngle(FixedMath.mul(FixedMath.div(FixedMath.toFixed(game.windDirection), FixedMath.toFixed(32)), halfTurn * 2));
    // Both steps scale with the ball's height above the last ground sample, divided by -150, so
    // drift is zero at ground level and grows as the ball rises; the X step takes an extra minus.
    stepDX = -FixedMath.mul(FixedMath.mul(windScale, FixedMath.cos(windAngle)), FixedMath.div(height - (terrainQuery.y << 12), floorOffset));
    stepDY = FixedMath.mul(FixedMath.mul(windScale, FixedMath.sin(windAngle)), FixedMath.div(height - (terrainQuery.y << 12), floorOffset));
    offsetX += stepDX;
    offsetY += stepDY;
    stepTimer += 20000;
  }

  /**
   * Prepares phase-1 flight. The loft entry gives the launch angle; the range entry, times ball
   * rating and powerScale, gives speed, which acts as the target range.
   */
  public final void launch(int powerScale, int spinDegrees, int headingOffset)
  {
    int baseAngle = 0;
    if (mode == 0)
    {
      baseAngle = FixedMath.scaleAngle(FixedMath.toFixed(loftTable[index]));
    }
    else if (mode == 1)
    {
      baseAngle = FixedMath.scaleAngle(FixedMath.toFixed(altLoftTable[index]));
    }

    // If mode is neither 0 nor 1, baseAngle stays 0 and speed keeps its previous value.
    spin = FixedMath.mul(FixedMath.mul(FixedMath.toFixed(spinDegrees), 205887), 364);
    if (mode == 0)
    {
      speed = FixedMath.mul(FixedMath.mul(FixedMath.toFixed(rangeTable[index]), FixedMath.div(FixedMath.toFixed(game.ball.rating), 6881200)), powerScale);
    }
    else if (mode == 1)
    {
      speed = FixedMath.mul(FixedMath.mul(FixedMath.toFixed(altRangeTable[index]), FixedMath.div(FixedMath.toFixed(game.ball.rating), 6881200)), powerScale);
    }

    heading = FixedMath.scaleAngle(FixedMath.toFixed(game.angle + headingOffset));
    // Solves range = v²·sin(2θ)/k for v, with scaleShift doubling the loft angle.
    int horizontal = FixedMath.sqrt(FixedMath.div(FixedMath.mul(speed, 682253), FixedMath.sin(FixedMath.mul(baseAngle, scaleShift))));
    // Heading 0 points along Y, so cos(heading) feeds Y and sin(heading) feeds X.
    velY = FixedMath.mul(FixedMath.mul(horizontal, FixedMath.cos(baseAngle)), FixedMath.cos(heading));
    velX = FixedMath.mul(FixedMath.mul(horizontal, FixedMath.cos(baseAngle)), FixedMath.sin(heading));

    // The spin drift on each axis is built from the square root of that velocity component times
    // sin(spin). abs keeps it non-negative, so game.quadrant alone sets its sign: quadrant 1 flips
    // both axes, 2 flips X, 4 flips Y, and others keep both.
    if (spin != 0)
    {
      if (game.quadrant == 2)
      {
        spin = -spin;
      }

      driftX = FixedMath.div(FixedMath.sqrt(FixedMath.abs(FixedMath.mul(velX, FixedMath.sin(spin)))), 131072);
      driftY = FixedMath.div(FixedMath.sqrt(FixedMath.abs(FixedMath.mul(velY, FixedMath.sin(spin)))), 131072);
      switch (game.quadrant)
      {
      case 1:
        driftX = -driftX;
        driftY = -driftY;
        break;
      case 2:
        driftX = -driftX;
        break;
      case 4:
        driftY = -driftY;
      }
    }

    velZ = FixedMath.mul(horizontal, FixedMath.sin(baseAngle));
    // Range divided by horizontal speed: the time to cover the range with no slowdown.
    flightTime = FixedMath.div(speed, FixedMath.mul(horizontal, FixedMath.cos(baseAngle)));
    velY = FixedMath.mul(velY, 97000);
    // Each horizontal velocity is scaled, then given an opposing acceleration proportional to
    // velocity over flightTime, so the ground track slows during the flight.
    accelY = -FixedMath.div(velY, FixedMath.mul(98304, flightTime));
    velX = FixedMath.mul(velX, 97000);
    accelX = -FixedMath.div(velX, FixedMath.mul(98304, flightTime));
  }

  /**
   * Per-frame driver for a launched stroke; returns false once the ball rests with phase back at
   * 0. The caller passes wall-clock milliseconds: phases 0 and 1 make the value relative to
   * phaseStart, while phases 2 and 3 compare the raw value with lastTime, a
   * System.currentTimeMillis reading.
   */
  public final boolean update(long time)
  {
    if (phase == 0)
    {
      phaseStart = System.currentTimeMillis();
      // The first call falls straight into the phase-1 block below in the same call. It sets the
      // anchor to the current position and takes a ground sample for the wind height term.
      phase += 1;
      time -= phaseStart;
      anchorX = launchX;
      anchorHeight = height;
      anchorY = launchY;
      terrainQuery.x = SceneRenderer.fromFixed12(launchX);
      terrainQuery.z = SceneRenderer.fromFixed12(launchY);
      SceneRenderer.findGroundHit(HoleScreen.course, terrainQuery);
    }
    else if (phase == 1)
    {
      time -= phaseStart;
    }

    if (phase == 1)
    {
      // Milliseconds since phase start, less timeOffset, as fixed seconds; 1500 ms gives 1.5.
      int dt = FixedMath.div(FixedMath.toFixed((int)(time - timeOffset)), FixedMath.toFixed(1000));
      advanceOffset(dt);
      // Anchor plus (velocity + wind offset)·dt, plus the deceleration term in dt², minus the spin
      // drift term in dt².
      launchY = anchorY + FixedMath.mul(velY + offsetY, dt) + FixedMath.mul(FixedMath.mul(FixedMath.mul(dt, dt), accelY), 32768) - FixedMath.mul(FixedMath.mul(FixedMath.mul(dt, dt), driftY), 32768);
      launchX = anchorX + FixedMath.mul(velX + offsetX, dt) + FixedMath.mul(FixedMath.mul(FixedMath.mul(dt, dt), accelX), 32768) - FixedMath.mul(FixedMath.mul(FixedMath.mul(dt, dt), driftX), 32768);
      // A parabola from anchorHeight: velZ·dt less a dt² term, all doubled.
      height = anchorHeight + FixedMath.mul(FixedMath.mul(velZ, dt) - FixedMath.div(FixedMath.mul(682253, FixedMath.mul(dt, dt)), scaleShift), FixedMath.toFixed(2));
      int distToHole = FixedMath.distance4(launchX, launchY, game.hole.x << 12, game.hole.z << 12);
      // Ground contact is tested only after half the flight time, so terrain is ignored on the way
      // up.
      if (dt > flightTime / 2)
      {
        if (clampToGround())
        {
          // Terrain types 4, 8 and 0 end the stroke at the contact point. Any other type bounces
          // through relaunch into phase 2.
          if ((terrainQuery.type == 4) || (terrainQuery.type == 8) || (terrainQuery.type == 0))
          {
            height = (terrainQuery.y << 12);
            phase = (byte)0;
            return false;
          }

          relaunch();
          phase = (byte)2;
        }

        // Within 20000 of the hole and less than 3 units above ground, game.ballOnGround is
        // raised; this also runs on the frame of a bounce.
        if ((distToHole <= 20000) && (height - (terrainQuery.y << 12) < FixedMath.toFixed(3)) && (height - (terrainQuery.y << 12) > 0))
        {
          game.ballOnGround = true;
        }
      }

      return true;
    }
    if (phase == 2)
    {
      // descend returns false on ground contact; computeArc then plans the roll, and the next call
      // runs phase 3.
      if (descend(time - timeOffset))
      {
        return true;
      }

      computeArc();
      phase = (byte)3;
      return true;
    }
    if (phase == 3)
    {
      if (continueFlight(time - timeOffset))
      {
        return true;
      }

      phase = (byte)0;
      return false;
    }

    return true;
  }

  /**
   * Plans the roll after the bounce. The target point is offset from the current position along
   * arcAngle by span scaled down, with per-axis signs chosen by which side the bounce point lies.
   * span is the distance back to the flight's anchor, so the roll length grows with the flight
   * length.
   */
  private void computeArc()
  {
    timeOffset = 0L;
    startX = launchX;
    startY = launchY;
    lastTime = System.currentTimeMillis();
    int arcAngle = FixedMath.heading(startX, startY, savedX, savedY, 0);
    int span = FixedMath.distance4(launchX, launchY, anchorX, anchorY);
    int arcX = startX;
    int arcY = startY;
    if ((savedX > arcX) && (savedY > arcY))
    {
      arcX -= FixedMath.mul(FixedMath.div(span, 1966080), FixedMath.cos(arcAngle));
      arcY -= FixedMath.mul(FixedMath.div(span, 1966080), FixedMath.sin(arcAngle));
    }
    else if ((savedX > arcX) && (savedY < arcY))
    {
      arcX -= FixedMath.mul(FixedMath.div(span, 1966080), FixedMath.cos(arcAngle));
      arcY += FixedMath.mul(FixedMath.div(span, 1966080), FixedMath.sin(arcAngle));
    }
    else if ((savedX <= arcX) && (savedY <= arcY))
    {
      arcX += FixedMath.mul(FixedMath.div(span, 1966080), FixedMath.cos(arcAngle));
      arcY += FixedMath.mul(FixedMath.div(span, 1966080), FixedMath.sin(arcAngle));
    }
    else if ((savedX < arcX) && (savedY > arcY))
    {
      arcX += FixedMath.mul(FixedMath.div(span, 1966080), FixedMath.cos(arcAngle));
      arcY -= FixedMath.mul(FixedMath.div(span, 1966080), FixedMath.sin(arcAngle));
    }

    distance = FixedMath.distance4(launchX, launchY, arcX, arcY);
    int dx = launchX - arcX;
    int dy = launchY - arcY;
    terrainQuery.x = SceneRenderer.fromFixed12(launchX);
    terrainQuery.z = SceneRenderer.fromFixed12(launchY);
    SceneRenderer.findGroundHit(HoleScreen.course, terrainQuery);

    int arcScale;
    // Terrain types 3, 4 and 6 decelerate 1.4 times harder. For the same distance the roll starts
    // about 18% faster (√1.4 ≈ 1.18) and ends about 15% sooner.
    switch (terrainQuery.type)
    {
    case 3:
    case 4:
    case 6:
      arcScale = 140000;
      break;
    default:
      arcScale = 100000;
    }

    // From d = a·t²/2 comes t = sqrt(2d/a); a starting speed of a·t makes the speed reach zero
    // exactly at distance d.
    flightTime = FixedMath.sqrt(FixedMath.div(FixedMath.mul(distance, scaleShift), arcScale));
    int vertical = FixedMath.mul(flightTime, arcScale);
    // dx/distance points from the target back to the ball, so velocity is negated to head toward
    // it, while acceleration keeps its sign to oppose the motion.
    velX = -FixedMath.mul(vertical, FixedMath.div(dx, distance));
    velY = -FixedMath.mul(vertical, FixedMath.div(dy, distance));
    accelX = FixedMath.mul(arcScale, FixedMath.div(dx, distance));
    accelY = FixedMath.mul(arcScale, FixedMath.div(dy, distance));
  }

  private boolean continueFlight(long time)
  {
    int dt = FixedMath.div(FixedMath.toFixed((int)(time - lastTime)), FixedMath.toFixed(1000));
    terrainQuery.x = SceneRenderer.fromFixed12(launchX);
    terrainQuery.z = SceneRenderer.fromFixed12(launchY);
    SceneRenderer.findGroundHit(HoleScreen.course, terrainQuery);
    // Each call adds a slope push from the surface normal to travelX and travelY, so the push
    // builds per frame rather than per unit of time.
    if (terrainQuery.normal.x != 0)
    {
      travelX += FixedMath.sin(FixedMath.div(FixedMath.mul(terrainQuery.normal.x, 205887), halfTurn));
    }
    else
    {
      travelX += FixedMath.sin(0);
    }

    if (terrainQuery.normal.z != 0)
    {
      travelY += FixedMath.sin(FixedMath.div(FixedMath.mul(terrainQuery.normal.z, 205887), halfTurn));
    }
    else
    {
      travelY += FixedMath.sin(0);
    }

    // Roll start plus the accumulated slope push plus the decelerating arc; height simply follows
    // the ground.
    launchX = startX + travelX + FixedMath.mul(FixedMath.mul(FixedMath.mul(dt, dt), accelX), 32768) + FixedMath.mul(velX, dt);
    launchY = startY + travelY + FixedMath.mul(FixedMath.mul(FixedMath.mul(dt, dt), accelY), 32768) + FixedMath.mul(velY, dt);
    height = (terrainQuery.y << 12);
    // Stops once the roll covers its distance, runs out of time or reaches terrain types 5, 8 or 0.
    if ((FixedMath.distance4(launchX, launchY, startX, startY) > distance - 30000) || (dt > flightTime) || (terrainQuery.type == 5) || (terrainQuery.type == 8) || (terrainQuery.type == 0))
    {
      phase = (byte)0;
      return false;
    }

    return true;
  }

  /**
   * Samples the ground under the ball. If the ball is below it, height snaps onto the ground, the
   * surface normal is kept in groundSample and the result is true.
   */
  private boolean clampToGround()
  {
    terrainQuery.x = SceneRenderer.fromFixed12(launchX);
    terrainQuery.z = SceneRenderer.fromFixed12(launchY);
    SceneRenderer.findGroundHit(HoleScreen.course, terrainQuery);
    // landed latches the first time the ball is under a fixed margin above ground; updateMarker
    // and paint use it to switch layer and marker size.
    if (!landed)
    {
      if (height < (terrainQuery.y << 12) + 983025)
      {
        landed = true;
      }
    }

    if (height < terrainQuery.y << 12)
    {
      groundSample = terrainQuery.normal;
      height = (terrainQuery.y << 12);
      return true;
    }

    return false;
  }

  /**
   * Computes the bounce from the contact point; it reads groundSample, so it runs only after
   * clampToGround has returned true.
   */
  private void relaunch()
  {
    int angle = 0;
    timeOffset = 0L;
    if (mode == 0)
    {
      angle = FixedMath.scaleAngle(FixedMath.toFixed(loftTable[index]));
    }
    else if (mode == 1)
    {
      angle = FixedMath.scaleAngle(FixedMath.toFixed(altLoftTable[index]));
    }

    // Speed is cut to a fortieth before the launch range formula, so the bounce's horizontal speed
    // is about √40 ≈ 6.3 times below a launch at the same loft and speed.
    speed = FixedMath.div(speed, FixedMath.toFixed(40));
    savedX = launchX;
    savedHeight = height;
    savedY = launchY;
    int horizontal = FixedMath.sqrt(FixedMath.div(FixedMath.mul(speed, 682253), FixedMath.sin(FixedMath.mul(angle, scaleShift))));
    // Each horizontal component loses a term from the surface tilt on that axis and a spin term;
    // velZ loses a term from the normal's y component.
    velY = FixedMath.mul(FixedMath.mul(horizontal, FixedMath.cos(angle)), FixedMath.cos(heading)) - FixedMath.cos(FixedMath.div(FixedMath.mul(groundSample.z, 205887), halfTurn)) - FixedMath.abs(FixedMath.mul(horizontal, FixedMath.sin(FixedMath.div(spin, scaleShift))));
    velX = FixedMath.mul(FixedMath.mul(horizontal, FixedMath.cos(angle)), FixedMath.sin(heading)) - FixedMath.cos(FixedMath.div(FixedMath.mul(groundSample.x, 205887), halfTurn)) - FixedMath.abs(FixedMath.mul(horizontal, FixedMath.sin(FixedMath.div(spin, scaleShift))));
    velZ = FixedMath.mul(horizontal, FixedMath.sin(angle)) - FixedMath.mul(horizontal, FixedMath.sin(FixedMath.div(FixedMath.mul(groundSample.y >> 8, 205887), halfTurn)));
    // Restarts the clock that descend measures from.
    lastTime = System.currentTimeMillis();
  }

  /**
   * Same decelerating-arc setup as computeArc, aimed at game.aim with a fixed deceleration of
   * 19000. A distance four times longer doubles both the time and the starting speed.
   */
  private void initTargetArc()
  {
    int dist = FixedMath.distance4(launchX, launchY, game.aim.aimX, game.aim.aimY);
    int dx = launchX - game.aim.aimX;
    int dy = launchY - game.aim.aimY;
    flightTime = FixedMath.sqrt(FixedMath.div(FixedMath.mul(dist, scaleShift), 19000));
    int vertical = FixedMath.mul(flightTime, 19000);
    velX = -FixedMath.mul(vertical, FixedMath.div(dx, dist));
    velY = -FixedMath.mul(vertical, FixedMath.div(dy, dist));
    accelX = FixedMath.mul(19000, FixedMath.div(dx, dist));
    accelY = FixedMath.mul(19000, FixedMath.div(dy, dist));
  }

  /**
   * Moves in a straight line from the bounce point at the bounce velocity plus the wind offset,
   * with no deceleration, and follows a parabola in height. Returns true while airborne and false
   * on the frame it reaches the ground.
   */
  private boolean descend(long time)
  {
    int dt = FixedMath.div(FixedMath.toFixed((int)(time - lastTime)), FixedMath.toFixed(1000));
    launchY = savedY + FixedMath.mul(velY + offsetY, dt);
    launchX = savedX + FixedMath.mul(velX + offsetX, dt);
    height = savedHeight + FixedMath.mul(FixedMath.mul(velZ, dt) - FixedMath.div(FixedMath.mul(682253, FixedMath.mul(dt, dt)), scaleShift), FixedMath.toFixed(2));
    if (clampToGround())
    {
      return false;
    }

    return true;
  }

  /**
   * Per-frame driver for a roll toward game.aim, started in phase 0; returns false when the roll
   * stops. The first call only plans the arc and records the start.
   */
  public final boolean updateFlight(long time)
  {
    long elapsed = time - timeOffset;
    switch (phase)
    {
    case 0:
      initTargetArc();
      phase = (byte)3;
      startX = launchX;
      startY = launchY;
      lastTime = System.currentTimeMillis();
      break;
    case 3:
      // A paused frame subtracts its own elapsed seconds so dt comes out zero. For example, a
      // pause at 2.0 s sets pauseOffset to -2.0, and an unpaused frame at 2.5 s then gets a dt of
      // 0.5.
      if (paused)
      {
        pauseOffset -= FixedMath.div(FixedMath.toFixed((int)(elapsed - lastTime)), FixedMath.toFixed(1000));
      }

      int dt = FixedMath.div(FixedMath.toFixed((int)(elapsed - lastTime)), FixedMath.toFixed(1000)) + pauseOffset;
      terrainQuery.x = SceneRenderer.fromFixed12(launchX);
      terrainQuery.z = SceneRenderer.fromFixed12(launchY);
      SceneRenderer.findGroundHit(HoleScreen.course, terrainQuery);
      
      // When game.ball.distance is above 65536, the slope angle fed to sin is multiplied by 11.
      if (game.ball.distance > 65536)
      {
        if (terrainQuery.normal.x != 0)
        {
          travelX += FixedMath.sin(FixedMath.div(FixedMath.mul(terrainQuery.normal.x * 11, 205887), halfTurn));
        }

        if (terrainQuery.normal.z != 0)
        {
          travelY += FixedMath.sin(FixedMath.div(FixedMath.mul(terrainQuery.normal.z * 11, 205887), halfTurn));
        }
      }
      else
      {
        if (terrainQuery.normal.x != 0)
        {
          travelX += FixedMath.sin(FixedMath.div(FixedMath.mul(terrainQuery.normal.x, 205887), halfTurn));
        }

        if (terrainQuery.normal.z != 0)
        {
          travelY += FixedMath.sin(FixedMath.div(FixedMath.mul(terrainQuery.normal.z, 205887), halfTurn));
        }
      }

      int slipDelta = 0;
      int slipLength = 0;
      // While paused the carry is kept and slipDelta stays zero, so a paused frame never ends the
      // roll.
      if (!paused)
      {
        int prevX = FixedMath.abs(carryX);
        int prevY = FixedMath.abs(carryY);
        // The starting speed is flightTime·19000, so the carry v·t − a·t²/2 peaks at t =
        // flightTime; after that it shrinks and slipDelta turns negative.
        carryX = FixedMath.mul(FixedMath.mul(FixedMath.mul(dt, dt), accelX), 32768) + FixedMath.mul(velX, dt);
        carryY = FixedMath.mul(FixedMath.mul(FixedMath.mul(dt, dt), accelY), 32768) + FixedMath.mul(velY, dt);
        // slipDelta is the growth of |carryX| + |carryY| since the last frame; slipLength is that
        // growth divided by 8000 for the hole test.
        slipLength = FixedMath.div(slipDelta = FixedMath.abs(carryX) - prevX + (FixedMath.abs(carryY) - prevY), 8000);
      }

      // A shrinking carry means the ball has stopped moving forward.
      if (slipDelta < 0)
      {
        phase = (byte)0;
        return false;
      }

      launchX = startX + travelX + carryX;
      launchY = startY + travelY + carryY;
      height = (terrainQuery.y << 12);
      // Within 7000 of the hole, and advancing little enough this frame, the roll ends there.
      if ((FixedMath.distance4(launchX, launchY, game.hole.x << 12, game.hole.z << 12) < 7000) && (slipLength < 40000))
      {
        phase = (byte)0;
        return false;
      }

      if (paused)
      {
        paused = false;
      }

      lastStep = elapsed;
    }

    return true;
  }

  /**
   * Projects the ball and its ground point to the screen and picks markerSize. Layer 2 is used
   * once landed, in ball mode 0, or in mode 2 once game.putt.state reaches 2; otherwise layer 1.
   */
  private void updateMarker()
  {
    Point3 point = new Point3();
    Vertex vertex = new Vertex();
    point.x = SceneRenderer.fromFixed12(launchX);
    point.y = SceneRenderer.fromFixed12(height);
    point.z = SceneRenderer.fromFixed12(launchY);
    if ((landed) || (game.ball.mode == 0) || ((game.ball.mode == 2) && (game.putt.state >= 2)))
    {
      SceneRenderer.placeLayer((byte)2, point, vertex);
    }
    else
    {
      SceneRenderer.placeLayer((byte)1, point, vertex);
    }

    // In mode 2 an axis follows only after more than four frames in a row move the same way: five
    // frames left of markerX move it, while alternating jitter keeps resetting the counters. Once
    // triggered, the axis tracks every frame until the direction flips, because the counters are
    // not cleared.
    if (game.ball.mode == 2)
    {
      if (prevMarkerX == 0)
      {
        markerX = vertex.uv.screenX;
      }
      else if (vertex.uv.screenX < markerX)
      {
        leftCount += 1;
        rightCount = 0;
      }
      else if (vertex.uv.screenX > markerX)
      {
        leftCount = 0;
        rightCount += 1;
      }

      if (rightCount > 4)
      {
        markerX = vertex.uv.screenX;
      }

      if (leftCount > 4)
      {
        markerX = vertex.uv.screenX;
      }

      if (prevMarkerY == 0)
      {
        markerY = vertex.uv.screenY;
      }
      else if (vertex.uv.screenY < markerY)
      {
        upCount += 1;
        downCount = 0;
      }
      else if (vertex.uv.screenY > markerY)
      {
        upCount = 0;
        downCount += 1;
      }

      if (upCount > 4)
      {
        markerY = vertex.uv.screenY;
      }

      if (downCount > 4)
      {
        markerY = vertex.uv.screenY;
      }
    }
    else
    {
      markerX = vertex.uv.screenX;
      markerY = vertex.uv.screenY;
    }

    point.x = SceneRenderer.fromFixed12(launchX);
    point.y = SceneRenderer.fromFixed12(height);
    point.z = SceneRenderer.fromFixed12(launchY);
    // In modes 0 and 1 the shadow is projected at ground level once landed or in mode 0. In mode 1
    // it is projected at ball height, with depth shifted by the height above ground.
    if ((game.ball.mode == 0) || (game.ball.mode == 1))
    {
      terrainQuery.x = SceneRenderer.fromFixed12(launchX);
      terrainQuery.z = SceneRenderer.fromFixed12(launchY);
      SceneRenderer.findGroundHit(HoleScreen.course, terrainQuery);
      groundY = (terrainQuery.y << 12);
      if ((landed) || (game.ball.mode == 0))
      {
        point.y = SceneRenderer.fromFixed12(groundY);
        SceneRenderer.placeLayer((byte)2, point, vertex);
      }
      else if (game.ball.mode == 1)
      {
        point.z = SceneRenderer.fromFixed12(launchY - height + groundY);
        SceneRenderer.placeLayer((byte)1, point, vertex);
      }

      hitX = vertex.uv.screenX;
      hitY = vertex.uv.screenY;
    }

    // Mode 0 sizes by whole-unit distance from the anchor: under 1 gives -1, 2 to 59 gives 0 and
    // over 60 gives 1, while exactly 1 or 60 keeps the previous value.
    if (game.ball.mode == 0)
    {
      if ((launchX - anchorX == 0) && (launchY - anchorY == 0))
      {
        markerSize = (byte)-1;
      }
      else if (phase == 0)
      {
        markerSize = (byte)-1;
      }
      else
      {
        int dist;
        if ((dist = FixedMath.toInt(FixedMath.distance4(launchX, launchY, anchorX, anchorY))) < 1)
        {
          markerSize = (byte)-1;
        }
        else if ((dist > 1) && (dist < 60))
        {
          markerSize = (byte)0;
        }
        else if (dist > 60)
        {
          markerSize = (byte)1;
        }
      }
    }
    else if (game.ball.mode == 1)
    {
      // Mode 1 sizes by height gained: under 8 gives 1, 9 to 19 gives 0 and over 20 gives -1,
      // while exactly 8 or 20 keeps the previous value.
      int heightDiff;
      if ((heightDiff = FixedMath.toInt(height) - FixedMath.toInt(anchorHeight)) < 8)
      {
        markerSize = (byte)1;
      }

      if ((heightDiff > 8) && (heightDiff < 20))
      {
        markerSize = (byte)0;
      }
      else if (heightDiff > 20)
      {
        markerSize = (byte)-1;
      }

    }
    else
    {
      markerSize = (byte)0;
    }

    // landed overrides every mode with the largest size.
    if (landed)
    {
      markerSize = (byte)1;
    }
  }

  /**
   * Erases last frame's sprite and shadow by redrawing image at the origin through clips around
   * the previous positions. It must therefore run before paint overwrites prevMarkerX,
   * prevMarkerY, prevHitX and prevHitY.
   */
  public final void drawMarkerImage(Graphics graphics, Image image)
  {
    if ((game.ball.mode == 0) || (game.ball.mode == 1))
    {
      // The box runs from one row above to two rows below the mode-0 sprite clip, covering its
      // shift for every markerSize; the 8×8 box covers shadows up to 3 pixels.
      graphics.setClip(prevMarkerX - game.ballImage.getWidth() / 3 / 2, prevMarkerY - game.ballImage.getHeight() - 1, game.ballImage.getWidth() / 3, game.ballImage.getHeight() + 3);
      graphics.drawImage(image, 0, 0, 20);
      graphics.setClip(0, 0, game.width, game.height);
      graphics.setClip(prevHitX, prevHitY, 8, 8);
      graphics.drawImage(image, 0, 0, 20);
      graphics.setClip(0, 0, game.width, game.height);
    }
    else if (game.ball.mode == 2)
    {
      if (!hidden)
      {
        graphics.setClip(prevMarkerX - game.ballImage.getWidth() / 6, prevMarkerY - game.ballImage.getHeight() / 2, game.ballImage.getWidth() / 3, game.ballImage.getHeight());
        graphics.drawImage(image, 0, 0, 20);
      }

      graphics.setClip(0, 0, game.width, game.height);
    }
  }

  public final void paint(Graphics graphics)
  {
    updateMarker();
    graphics.setColor(0);
    if (game.ball.mode == 0)
    {
      if (phase != 0)
      {
        // The shadow side is 2 − markerSize: 3 pixels for -1, 2 for 0 and 1 for 1.
        graphics.fillRoundRect(hitX, hitY, -markerSize + 2, -markerSize + 2, 45, 45);
      }

      // ballImage holds three frames side by side, and the clip is one frame wide and centred on
      // markerX. Drawing the image centred at markerX − frame·markerSize (anchor 33,
      // HCENTER|BOTTOM) shows the left frame for -1, the middle for 0 and the right for 1.
      graphics.setClip(markerX - game.ballImage.getWidth() / 3 / 2, markerY - game.ballImage.getHeight() + markerSize + 1, game.ballImage.getWidth() / 3, game.ballImage.getHeight());
      graphics.drawImage(game.ballImage, markerX - game.ballImage.getWidth() / 3 * markerSize, markerY + markerSize + 1, 33);
      graphics.setClip(0, 0, game.width, game.height);
    }
    else if (game.ball.mode == 2)
    {
      if (!hidden)
      {
        // No markerSize shift here, so the middle frame always shows.
        graphics.setClip(markerX - game.ballImage.getWidth() / 3 / 2, markerY - game.ballImage.getHeight() / 2, game.ballImage.getWidth() / 3, game.ballImage.getHeight());
        graphics.drawImage(game.ballImage, markerX, markerY + game.ballImage.getHeight() / 2, 33);
      }

      graphics.setClip(0, 0, game.width, game.height);
    }
    else
    {
      graphics.fillRoundRect(hitX, hitY, -markerSize + 2, -markerSize + 2, 45, 45);
      graphics.setClip(markerX - game.ballImage.getWidth() / 3 / 2, markerY - game.ballImage.getHeight() / 2, game.ballImage.getWidth() / 3, game.ballImage.getHeight());
      graphics.drawImage(game.ballImage, markerX - game.ballImage.getWidth() / 3 * markerSize, markerY + game.ballImage.getHeight() / 2, 33);
      graphics.setClip(0, 0, game.width, game.height);
      if ((phase == 1) && (!landed))
      {
        game.needsRedraw = true;
      }
    }

    // Kept for the next drawMarkerImage erase and for the mode-2 snap test.
    prevMarkerX = markerX;
    prevMarkerY = markerY;
    prevHitX = hitX;
    prevHitY = hitY;
  }

  static
  {
    scaleShift = FixedMath.toFixed(2);
    halfTurn = FixedMath.toFixed(180);
    // Loft rises as the paired range entry falls; the trailing zeros in all four tables lie past
    // the index wrap.
    loftTable = new int[] { 11, 15, 18, 21, 24, 27, 31, 35, 39, 43, 48, 53, 0 };

    rangeTable = new int[] { 275, 247, 192, 182, 173, 164, 156, 149, 139, 132, 124, 98, 0 };

    altLoftTable = new int[] { 18, 21, 24, 27, 31, 35, 39, 43, 48, 53, 0 };

    altRangeTable = new int[] { 151, 138, 124, 110, 97, 83, 69, 55, 42, 28, 0 };
  }
}
