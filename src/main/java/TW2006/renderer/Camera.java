package TW2006.renderer;

/**
 * Represents a virtual camera with position, orientation, and projection state
 */
public final class Camera
{
	/// View frustum parameters
	protected int       nearClip        = 0;    /// near clipping distance
	protected int       viewWidth       = 0;    /// viewport width
	protected int       viewHeight      = 0;    /// viewport height
	protected int       centerX         = 0;    /// screen center X
	protected int       centerY         = 0;    /// screen center Y

	/// Camera position (eye)
	protected Point3    eye             = new Point3();

	/// Rotation matrices and angles
	protected int       cosYaw          = 0;    /// cosine of yaw angle
	protected int       sinYaw          = 0;    /// sine of yaw angle
	protected int       cosPitch        = 0;    /// cosine of pitch angle
	protected int       sinPitch        = 0;    /// sine of pitch angle
	protected int       yaw             = 0;    /// yaw angle

	/// Projection parameters
	protected boolean   perspective     = false; /// projection mode flag
	protected int       focal           = SceneRenderer.toFixed4(200); /// focal length
	protected int       projX           = 0;    /// projected X position of the eye
	protected int       projY           = 0;    /// projected Y position of the eye

	protected int       lastX           = 0;
	protected int       lastY           = 0;
	protected int       scrollX         = 0;
	protected int       scrollY         = 0;

	/// Reset camera to default state (no rotation, origin position)
	protected final void reset (Rasterizer viewport, boolean newPerspective)
	{
		/// Set viewport dimensions from rasterizer
		setViewport	(viewport);

		/// Default clipping distance
		nearClip	= 16384;

		/// Identity rotation (no rotation)
		cosYaw      = 256;
		// These values use Trig's scale where 256 means 1.0, so cos 256 and sin 0 describe a zero
		// angle.
		sinYaw      = 0;
		cosPitch    = 256;
		sinPitch    = 0;
		yaw         = 0;

		/// Origin position
		eye.x       = 0;
		eye.y       = 0;
		eye.z       = 0;

		/// Projection mode
		perspective = newPerspective;
	}

	/// Set viewport center and dimensions based on rasterizer size
	private void setViewport(Rasterizer viewport)
	{
		// Integer division rounds down, so a width of 176 gives a centre of 88.
		centerX   = viewport.width / 2;
		centerY   = viewport.height / 2;
		viewWidth = viewport.height;
		viewHeight= viewport.height;
	}

	/// Set camera eye position and update projection parameters
	protected final void setEye (int eyeX, int eyeY, int eyeZ)
	{
		eye.x = eyeX;
		eye.y = eyeY;
		eye.z = eyeZ;

		if (perspective)
		{
			/// Project the eye position with the fixed focal distance
			int tmpX         = -(cosYaw * eyeX) - sinYaw * eyeZ;
			int tmpY         = -(sinYaw * eyeX) + cosYaw * eyeZ;

			// Shifting by 8 matches the 8-bit fraction that tmpX and tmpY carry from the cos/sin
			// products.
			int focusDist    = (focal << 8);
			// mulDiv keeps tmpX * viewWidth in 64 bits, so the product cannot overflow before the
			// divide.
			projX            = Trig.mulDiv(tmpX, viewWidth, focusDist) + centerX;
			projY            = Trig.mulDiv(tmpY, viewHeight, focusDist) + centerY;
		}
	}

	/// Set camera rotation angles and update sin/cos cache
	protected final void setAngles (int newYaw, int newPitch)
	{
		// Angles are whole degrees, as Trig.sin and Trig.cos expect; negative values are accepted.
		yaw      = newYaw;
		cosYaw   = Trig.cos(newYaw);
		sinYaw   = Trig.sin(newYaw);
		cosPitch = Trig.cos(newPitch);
		sinPitch = Trig.sin(newPitch);
	}

	/**
	 * Projects a vertex from camera space to screen space
	 * @param src  Source point in camera space
	 * @param dst  Destination vertex with screen coordinates
	 * @return     true if vertex is visible (not closer than the near clip)
	 */
	protected final boolean projectVertex (Point3 src, Vertex dst)
	{
		int pz = src.z;

		/// Copy point data to vertex
		dst.point.x = src.x;
		dst.point.y = src.y;
		dst.point.z = pz;

		/// Cull if closer than the near clip
		if ( pz < nearClip )
		{
			// The point is still copied, but dst.uv keeps whatever it held before. With the 8-bit
			// scale from toCamera, the reset nearClip of 16384 equals 64 world units.
			return false;
		}

		// Dividing by depth: x = 12800 and z = 25600 with viewWidth 176 lands 88 pixels right of
		// centerX.
		int scale = pz;
		// With the flag set, every point is divided by the same constant, so the screen offset no
		// longer depends on depth.
		if (perspective)
		{
			/// In this mode scale by the fixed focal distance instead of Z
			scale = (focal << 8);
		}

		/// Project to screen coordinates
		dst.uv.screenX = Trig.mulDiv(src.x, viewWidth, scale) + centerX;
		dst.uv.screenY = Trig.mulDiv(src.y, viewHeight, scale) + centerY;
		return true;
	}

	/**
	 * Transforms a point from world space to camera space
	 * @param src  Source point in world coordinates
	 * @param dst  Destination point in camera space
	 */
	protected final void toCamera (Point3 src, Point3 dst)
	{
		// Translate to eye-relative coordinates
		int dx = src.x - eye.x;
		int dy = src.y - eye.y;
		int dz = src.z - eye.z;

		// Apply yaw rotation
		int rx = cosYaw * dx - sinYaw * dz;
		// Y is negated so that larger world Y gives a smaller screen Y, matching screen rows that
		// grow downward.
		int ry = -dy;
		int rz = sinYaw * dx + cosYaw * dz;

		// Apply pitch rotation
		dst.x = rx;
		// rz already carries 8 fraction bits from the yaw step, so its product is shifted back by
		// 8. ry carries none, so both results end up with 8 fraction bits.
		dst.y = (cosPitch * ry - (sinPitch * rz >> 8));
		dst.z = (sinPitch * ry + (cosPitch * rz >> 8));
	}

	/// Calculate the horizon line (Y position)
	protected final int horizon ()
	{
		// At pitch 0 the horizon is centerY. At sin 128 (30 degrees) with viewHeight 208 it sits
		// 104 rows higher.
		return(centerY - ((sinPitch * viewHeight) >> 8));
	}
}
