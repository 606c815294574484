import TW2006.renderer.Point3;
import TW2006.renderer.SceneRenderer;
import TW2006.renderer.SurfaceProbe;
import TW2006.renderer.Vertex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The aim target: the point on the course a shot is aimed at, in the ball's
 * world coordinates (16.16 fixed point, 1.0 = one metre). A full swing aims its
 * club's range ahead in the direction it is played (ShotController); a putt
 * aims at the point where the ball is to stop (PuttController), which the
 * putt's roll then heads for (ArtilleryShot.updateFlight).
 */
final class AimCursor {

    HoleScreen game;

    /** The target: x and z (the ball's launchX / launchY). */
    int aimX;
    int aimY;

    /** Full swing: yards added to the club's range (moved with up/down in the overhead view). */
    int aimOffset;

    /** Full swing: the club whose range aimOffset is kept within. */
    int clubIndex;

    /** Putt: distance added to the ball's distance to the hole (moved with up/down). */
    int extraDistance;

    /** Putt: distance from the ball to the target; the farther, the finer the left/right steps. */
    int targetDistance;

    /** Where the marker was drawn last (to erase it). */
    private int markX = -100;
    private int markY = -100;

    private SurfaceProbe probe = new SurfaceProbe();

    AimCursor(HoleScreen game) {
        this.game = game;
    }

    /** Puts the target on the hole, without offsets. */
    final void reset() {
        // The hole's coordinates are shifted up 12 bits into the ball's 16.16 units; the same
        // shift is used wherever the hole meets the ball's position.
        aimX = game.hole.x << 12;
        aimY = game.hole.z << 12;
        aimOffset = 0;
        extraDistance = 0;
        targetDistance = game.ball.distance;
    }

    /**
     * Full swing: the target lies the club's range (plus aimOffset) from the
     * ball, in the direction the shot is played: the view's angle plus the
     * swing's turn in degrees (as ArtilleryShot.launch heads the shot).
     */
    final void setAim(int swingTurn) {
        ArtilleryShot flight = game.ball.flight;
        // flight.mode 0 reads rangeTable, any other mode altRangeTable; flight.index picks the
        // club's entry.
        int yards = (flight.mode == 0 ? ArtilleryShot.rangeTable[flight.index]
                : ArtilleryShot.altRangeTable[flight.index]) + aimOffset;
        // A negative aimOffset larger than the range would put the target behind the ball; it
        // stops at the ball instead.
        if (yards < 0) {
            yards = 0;
        }
        // 6881200 is about 105.0 in 16.16 (105 × 65536 = 6881280), so the range is scaled by
        // rating / 105: 200 yards reach about 200.0 at rating 105 and about 190.5 at rating 100.
        int reach = FixedMath.mul(FixedMath.toFixed(yards),
                FixedMath.div(FixedMath.toFixed(game.ball.rating), 6881200));
        int heading = radians(game.angle + swingTurn);
        // x takes the sine and z the cosine, so heading 0 points along +z and 90 degrees along +x.
        aimX = flight.launchX + FixedMath.mul(reach, FixedMath.sin(heading));
        aimY = flight.launchY + FixedMath.mul(reach, FixedMath.cos(heading));
    }

    /**
     * Putt: the target lies the ball's distance to the hole (plus extraDistance) from
     * the ball, turned by the given degrees from the line to the hole.
     */
    final void setAngle(int degrees) {
        int ballX = game.ball.flight.launchX;
        int ballZ = game.ball.flight.launchY;
        int dx = (game.hole.x << 12) - ballX;
        int dz = (game.hole.z << 12) - ballZ;
        int length = FixedMath.distance(ballX, ballZ, game.hole.x << 12, game.hole.z << 12);
        int unitX = 0;
        // With the ball on the hole (length 0) there is no line to the hole; +z (1.0) is used
        // instead, which also keeps div from dividing by zero.
        int unitZ = 65536;
        if (length > 0) {
            unitX = FixedMath.div(dx, length);
            unitZ = FixedMath.div(dz, length);
        }
        int turn = radians(degrees);
        int cos = FixedMath.cos(turn);
        int sin = FixedMath.sin(turn);
        targetDistance = game.ball.distance + extraDistance;
        // The unit vector to the hole, turned by the given degrees: at 0 the target lies on the
        // line to the hole, targetDistance from the ball, and with extraDistance 0 on the hole
        // itself.
        aimX = ballX + FixedMath.mul(targetDistance, FixedMath.mul(unitX, cos) + FixedMath.mul(unitZ, sin));
        aimY = ballZ + FixedMath.mul(targetDistance, FixedMath.mul(unitZ, cos) - FixedMath.mul(unitX, sin));
    }

    /** Degrees (any) as the radians FixedMath.sin / cos take (0 .. 2 pi). */
    private static int radians(int degrees) {
        // Java's % keeps the sign: -30 % 360 is -30, which the next step turns into 330.
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        return FixedMath.scaleAngle(FixedMath.toFixed(degrees));
    }

    /** Erases the marker where it was drawn last, from the view's image. */
    final void drawAim(Graphics g, Image background) {
        // The 13 × 13 clip covers the circle (8 wide) and the cross arms (6 each side of the
        // centre); the full clip is set back after.
        g.setClip(markX - 6, markY - 6, 13, 13);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, game.width, game.height);
    }

    /** Draws the marker on the target, as the current view sees it. */
    final void drawAim(Graphics g) {
        // findGroundHit fills in the ground height at the target, so the marker sits on the
        // surface the current view shows.
        probe.x = SceneRenderer.fromFixed12(aimX);
        probe.z = SceneRenderer.fromFixed12(aimY);
        SceneRenderer.findGroundHit(HoleScreen.course, probe);
        Point3 point = new Point3();
        point.x = probe.x;
        point.y = probe.y;
        point.z = probe.z;
        Vertex vertex = new Vertex();
        // the swing view is layer 2; the overhead and putt views are layer 1
        SceneRenderer.placeLayer(game.ball.mode == 0 ? (byte) 2 : (byte) 1, point, vertex);
        // Kept so the next erase covers the same square.
        markX = vertex.uv.screenX;
        markY = vertex.uv.screenY;
        g.setColor(0xFFFFFF);
        g.drawArc(markX - 4, markY - 4, 8, 8, 0, 360);
        g.drawLine(markX - 6, markY, markX + 6, markY);
        g.drawLine(markX, markY - 6, markX, markY + 6);
    }
}
