package TW2006.renderer;

// Pair of 2D integer coordinates: texture UV, shade value or screen position
public final class TexCoord
{
	/**
	 * Course stores texture UVs here, or a per-vertex shade value in screenY.
	 */
	public int screenX = 0;	// horizontal
	public int screenY = 0;	// vertical

	// Copy coordinates from another TexCoord
	public final void set (TexCoord src)
	{
		this.screenX = src.screenX;
		this.screenY = src.screenY;
	}
}
