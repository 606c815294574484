package TW2006.renderer;

// a point in 3D space
public final class Point3 {
    public int x = 0;
    public int y = 0;
    public int z = 0;

/**
 * Copies the three coordinates; later changes to in do not affect this point.
 */
public final void set(Point3 in) {
  x = in.x;
  y = in.y;
  z = in.z;
}
} // end Point3 class
