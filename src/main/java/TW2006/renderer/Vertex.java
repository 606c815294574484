package TW2006.renderer;

/**
 * Vertex with 3D point and 2D screen coordinates
 */
public final class Vertex
{
	/**
	 * Camera.projectVertex copies the camera-space point here and writes the screen position to
	 * uv.
	 */
	public Point3   point   =   new Point3 ();     /// 3D point coordinates
	public TexCoord uv      =   new TexCoord ();   /// 2D screen position

	/// Copy point and UV coordinates from another vertex
	public final void copyFrom (Vertex src)
	{
		// The uv fields are copied by value, so later changes to src.uv do not affect this vertex.
		point.set(src.point);
		uv.set(src.uv);
	}
}
