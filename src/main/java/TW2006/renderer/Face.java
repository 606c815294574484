package TW2006.renderer;

public final class Face {
  public short[] vertexIndices = new short[3];
  public short[] uvIndices     = null;  // indices into the uv coordinate array, only present on textured faces
  public boolean[] edgeFlags   = { false,false,false };
  public Point3 normal         = new Point3();

/**
 * Only textured faces get uvIndices; for others it stays null.
 */
public Face(boolean isTextured) {
  if(isTextured)
    uvIndices = new short[3];
}
} // end Face
