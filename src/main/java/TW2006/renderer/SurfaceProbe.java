package TW2006.renderer;

/**
 * Ground probe: input x/z position, result height and surface type
 */
public final class SurfaceProbe
{
	/**
	 * The caller sets x and z; findGroundHit fills y and type, as in Course.placeTeeAndHole.
	 */
	public byte  type   =   0;    /// type of surface
	public int   x      =   0;    /// x position
	public int   z      =   0;    /// z position
	public int   y      =   0;    /// y position
	public Point3 normal =   new Point3 ();   /// normal of the ground face hit
}
