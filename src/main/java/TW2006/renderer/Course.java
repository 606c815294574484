package TW2006.renderer;

import java.io.InputStream;
import java.util.Random;

import TW2006.archive.Archive;

/**
 *
 * Represents a golf course with 3D mesh loading from the archive.
 * Handles geometry, materials, and vertex normals calculations.
 *
 */
public final class Course
{
	protected int		vertexCount	= 0;		// number of vertices in the scene
	protected Point3[]	vertices	= null;		// array of vertex positions

	protected int		uvCount		= 0;		// count of texture coordinates
	protected TexCoord[]	uvs			= null;		// texture UV coordinates

	protected RenderNode	materials	= null;		// head of linked list of materials
	protected int		treeCount	= 0;		// number of tree triangles
	protected RenderNode	treeMaterial	= null;		// pointer to tree material node
	/**
	 * These are static, so they are shared by every Course and loaded only on first use.
	 */
	protected static CpiImage	roughTex	= null;		// cached texture for rough
	protected static CpiImage	desertTex	= null;		// cached texture for desert (sandtrap)
	protected static CpiImage	greenTex	= null;		// cached texture for green

	public Point3		tee			= new Point3();				// tee position
	public Point3		hole		= new Point3();				// hole position

	/**
	 * One entry per vertex, indexed the same way as vertices.
	 */
	public	Vertex[]	vertexPairs	= null;								// projected vertices for rendering

	// Placement samples for vegetation (trees/plants)
	protected PatchSample[] treeSamples = null;

	// Course bounding box
	public int	courseMinX		= 0;
	public int	courseMaxX		= 0;
	public int	courseMinY		= 0;
	public int	courseMaxY		= 0;
	public int	courseMinZ		= 0;
	public int	courseMaxZ		= 0;

	public String	name		= null;

	/*----------------------------------------------------------------------------
	 *
	 *   Function name: Course - Constructor
	 *   Description: Initializes a 3D mesh by reading the mesh file
	 *
	 *          Parses mesh file with vertices, UVs, and materials. Texture images
	 *          are tied to materials by name.
	 *
	 * Parameters:
	 *         filename        - path to mesh file
	 *         loadUVs         - unused
	 *         collectTreePos  - if true collect tree face positions
	 *
	 *----------------------------------------------------------------------------*/
	public Course (String filename, boolean loadUVs, boolean collectTreePos)
	{
		// Load mesh data from file
		loadFile (filename, collectTreePos);

		// Create projected vertices array for rendering
		vertexPairs = new Vertex [this.vertexCount];

		// Initialize each projected vertex
		for (int i = 0;  i < this.vertexCount;  ++i)
		{
			// Filled only after loadFile, since vertexCount is known only then.
			vertexPairs [i] = new Vertex ();
		}
	}

	/*
	 * Load mesh data from file
	 * Format (all 16 bit values little endian):
	 * 8bytes    teeX, teeZ, holeX, holeZ       (signed)
	 * 2bytes    length n0
	 * n0 bytes  skipped
	 * 2bytes    number of vertices n1
	 * n1 * 6bytes    vertex data, 3 signed shorts xyz
	 * 2bytes    number of texture coordinates n2
	 * n2 * 4bytes    texture coordinates, 2 signed shorts uv
	 * 2bytes    number of materials n3
	 * n3 * material data
	 *
	 * material data:
	 *  32bytes   texture name; bit 0 of the last byte flags UV indices
	 *  2bytes    triangles p1
	 *  p1 * 4bytes (or 8bytes with UV indices)    face data
	 */
	private void loadFile (String filename, boolean loadTrees)
	{
		// Initialize variables for file reading
		int		lengthn			= 0;
		int     uvSet			= 0;
		int     numTextures		= 0;
		int     nFacesIndices	= 0;
		InputStream	f			= null;
		RenderNode	node		= null;
		Random		rnd			= null;
		byte[]	file			= new byte [32];

		try
		{
			// Open the mesh file
			f = Archive.open (filename);

			// Read 8 bytes: tee and hole positions
			if (-1 == Archive.readFully (f, 0,  file, 0, 8)) throw new RuntimeException ("Premature EOF detected on " + filename + ". Could not read hole and tee positions");
			// Little-endian signed 16-bit value. The low byte goes to bits 16-23 and the high byte
			// to 24-31, and the arithmetic shift sign-extends. For example, bytes 0x18, 0xFC give
			// -1000.
			this.tee.x	= (((0xff & (int)file [0]) << 16) | ((0xff & (int)file [1]) << 24)) >> 16;
			this.tee.z	= (((0xff & (int)file [2]) << 16) | ((0xff & (int)file [3]) << 24)) >> 16;
			this.hole.x	= (((0xff & (int)file [4]) << 16) | ((0xff & (int)file [5]) << 24)) >> 16;
			this.hole.z	= (((0xff & (int)file [6]) << 16) | ((0xff & (int)file [7]) << 24)) >> 16;

			// Read length section
			lengthn	= 0;
			// The length field is read as a signed 16-bit value.
			if (-1 == Archive.readFully (f, 0,  file, 0, 2)) throw new RuntimeException ("Premature EOF detected on " + filename + ". Could not read hole and tee positions");
			// The throwaway buffer is lengthn + 2 long so that reading lengthn bytes at offset 2
			// fits.
			lengthn	= (((0xff & (int)file [0]) << 16) | ((0xff & (int)file [1]) << 24)) >> 16;
			// skip/ignore these for now
			if (-1 == Archive.readFully (f, 0,  new byte [lengthn + 2], 2, lengthn)) throw new RuntimeException ("Premature EOF detected on " + filename + ". Could not read hole and tee positions");

			// Read 2 bytes: count of vertices, then read each vertex (6 bytes each)
			if (-1 == Archive.readFully (f, 0,  file, 0, 2)) throw new RuntimeException ("Premature EOF detected on " + filename + ". Could not read vertex count");
			// Counts are unsigned 16-bit values (0..65535), unlike the signed coordinates.
			this.vertexCount =  (0xff & (int)file [0])
			                    | ((0xff & (int)file [1]) << 8);
			this.vertices	= new Point3 [this.vertexCount];

			// Track bounding box while reading vertices
			this.courseMinX	=  Integer.MAX_VALUE;
			this.courseMaxX	=  Integer.MIN_VALUE;
			this.courseMinY	=  Integer.MAX_VALUE;
			this.courseMaxY	=  Integer.MIN_VALUE;
			this.courseMinZ	=  Integer.MAX_VALUE;
			this.courseMaxZ	=  Integer.MIN_VALUE;

			for (int i = 0;  i < this.vertexCount;  ++i)
			{
				if (-1 == Archive.readFully (f, 0,  file, 0, 6))
				{
					throw new RuntimeException ("Premature EOF detected on " + filename + ". Could not read vertices");
				}

				// Read signed 16 bit coordinates
				this.vertices [i] = new Point3 ();
				this.vertices [i].x = (((0xff & (int)file [0]) << 16) | ((0xff & (int)file [1]) << 24)) >> 16;
				this.vertices [i].y = (((0xff & (int)file [2]) << 16) | ((0xff & (int)file [3]) << 24)) >> 16;
				this.vertices [i].z = (((0xff & (int)file [4]) << 16) | ((0xff & (int)file [5]) << 24)) >> 16;

				// Update bounding box
				if (this.courseMinX > this.vertices [i].x)
				{
					this.courseMinX = this.vertices [i].x;
				}
				if (this.courseMaxX < this.vertices [i].x)
				{
					this.courseMaxX = this.vertices [i].x;
				}
				if (this.courseMinY > this.vertices [i].y)
				{
					this.courseMinY = this.vertices [i].y;
				}
				if (this.courseMaxY < this.vertices [i].y)
				{
					this.courseMaxY = this.vertices [i].y;
				}
				if (this.courseMinZ > this.vertices [i].z)
				{
					this.courseMinZ = this.vertices [i].z;
				}
				if (this.courseMaxZ < this.vertices [i].z)
				{
					this.courseMaxZ = this.vertices [i].z;
				}
			}

			// Texture coordinates
			if (-1 == Archive.readFully (f, 0,  file, 0, 2))
			{
				throw new RuntimeException ("Premature EOF detected on " + filename + ". Could not read UV count");
			}
			this.uvCount =  (0xff & (int)file [0])
			                | ((0xff & (int)file [1]) << 8);
			// Allocate array for texture coordinates
			if (this.uvCount > 0)
			{
				// uvs stays null when the count is 0. computeVertexShading relies on that null to
				// build per-vertex shade values.
				this.uvs = new TexCoord [this.uvCount];
			}

			// Read texture coordinates
			for (int i = 0;  i < this.uvCount;  i++)
			{
				if (-1 == Archive.readFully (f, 0,  file, 0, 4))
				{
					throw new RuntimeException ("Premature EOF detected on " + filename + ". Could not read UVs");
				}
				this.uvs [i] = new TexCoord ();
				this.uvs [i].screenX = (((0xff & (int)file [0]) << 16) | ((0xff & (int)file [1]) << 24)) >> 16;
				this.uvs [i].screenY = (((0xff & (int)file [2]) << 16) | ((0xff & (int)file [3]) << 24)) >> 16;
			}

			// Materials
			if (-1 == Archive.readFully (f, 0,  file, 0, 2))
			{
				throw new RuntimeException ("Premature EOF detected on " + filename + ". Could not read material count");
			}
			numTextures	=	(0xff & (int)file [0])
			                   | ((0xff & (int)file [1]) << 8);

			// Loop over materials in the file
			for (int textures = 0;  textures < numTextures;  ++textures)
			{
				uvSet	= 0;

				// Read texture filename and check if UVs are present
				if (-1 == Archive.readFully (f, 0,  file, 0, 32))
				{
					throw new RuntimeException ("Premature EOF detected on " + filename + ". Could not read texture filename");
				}
				if ((file [31] & 0x01) != 0)
				{
					uvSet	= 1;
				}
				// The name keeps all 32 bytes, including the flag byte. addMaterial later cuts it
				// at the last '.'.
				String texName	= new String (file);

				// Read number of faces for this material
				if (-1 == Archive.readFully (f, 0,  file, 0, 2))
				{
					throw new RuntimeException ("Premature EOF detected on " + filename + ". Could not read tri count for matrial: " + textures);
				}
				nFacesIndices	= (0xff & (int)file [0]) | (0xff & (int)file [1]) << 8;

				// Create material node and read face data
				if (nFacesIndices > 0)
				{
					// addMaterial() returns null for an unknown material; skip its face data
					if ((node = addMaterial (texName, nFacesIndices)) == null)
					{
						// Face records of unknown materials are still consumed, so the stream
						// stays aligned with the next material.
						for (int k = 0;  k < nFacesIndices;  k++)
						{
							if (-1 == Archive.readFully (f, 0,  file, 0, ((uvSet != 0) ? 8 : 4)))
							{
								throw new RuntimeException ("Premature EOF detected on " + filename + ". Could not read vertex/UV indices for matrial: " + textures);
							}
						}

						continue;
					}
					// Allocate faces of the node
					node.faces		= new Face [node.polyCount];

					// If this is tree material, prepare arrays for collecting positions
					if ((loadTrees) && (node.flags == 9))
					{
						// If several tree materials appear, only the last one is kept here.
						this.treeMaterial	= node;
						this.treeCount	= node.polyCount;
						this.treeSamples	= new PatchSample [this.treeCount];

						for (int k = 0;  k < this.treeCount;  k++)
						{
							this.treeSamples [k]				= new PatchSample ();
						}
					}
					// The fixed seed gives the same tree choices on every load. The sequence
					// restarts for each material.
					rnd	= new Random (78L);


					// Read face vertex indices and UV indices for each face
					for (int j = 0;  j < nFacesIndices;  ++j)
					{
						if (-1 == Archive.readFully (f, 0,  file, 0, ((uvSet != 0) ? 8 : 4)))
						{
							throw new RuntimeException ("Premature EOF detected on " + filename + ". Could not read vertex/UV indices for matrial: " + textures);
						}


						// Face, order 0,1,2
						node.faces [j]					= new Face (uvSet != 0);
						// Each index is 9 bits: 8 from its own byte plus one bit (0, 1 or 2) from
						// byte 3, giving 0..511. Byte 0x10 with bit 0 set gives 272. Bits 5-7 of
						// byte 3 hold the edge flags.
						node.faces [j].vertexIndices [0]	= (short)(((0xff & ((int)file [0])) | ((0x01 & ((int)file [3])) << 8)));
						node.faces [j].vertexIndices [1]	= (short)(((0xff & ((int)file [1])) | ((0x02 & ((int)file [3])) << 7)));
						node.faces [j].vertexIndices [2]	= (short)(((0xff & ((int)file [2])) | ((0x04 & ((int)file [3])) << 6)));
						node.faces [j].edgeFlags    [0]	= (file [3] & 32) != 0;
						node.faces [j].edgeFlags    [1]	= (file [3] & 64) != 0;
						node.faces [j].edgeFlags    [2]	= (file [3] & 128) != 0;

						// Collect position of baricenter for trees
						if ((loadTrees) && (node.flags == 9))
						{
							// Barycenter by integer division, which truncates toward zero. For
							// example, x values 10, 20 and 31 give 20.
							this.treeSamples [j].center.x	= ((this.vertices [node.faces [j].vertexIndices [0]].x
							        + this.vertices [node.faces [j].vertexIndices [1]].x
							        + this.vertices [node.faces [j].vertexIndices [2]].x) / 3);
							this.treeSamples [j].center.y	= ((this.vertices [node.faces [j].vertexIndices [0]].y
							        + this.vertices [node.faces [j].vertexIndices [1]].y
							        + this.vertices [node.faces [j].vertexIndices [2]].y) / 3);
							this.treeSamples [j].center.z	= ((this.vertices [node.faces [j].vertexIndices [0]].z
							        + this.vertices [node.faces [j].vertexIndices [1]].z
							        + this.vertices [node.faces [j].vertexIndices [2]].z) / 3);

							// Seed tree-type selection pseudo-randomly
							this.treeSamples [j].shade	= (byte)(Math.abs (rnd.nextInt ()) % (SceneRenderer.treeCount));
						}

						// Get the UVs as well
						if (uvSet != 0)
						{
							// Face, order 0,1,2
							node.faces [j].uvIndices        [0]	= (short)(((0xff & ((int)file [4])) | ((0x03 & ((int)file [7])) << 8)));
							node.faces [j].uvIndices        [1]	= (short)(((0xff & ((int)file [5])) | ((0x0c & ((int)file [7])) << 6)));
							node.faces [j].uvIndices        [2]	= (short)(((0xff & ((int)file [6])) | ((0x30 & ((int)file [7])) << 4)));
						}
					}
				}
			}

		}
		// Handle parsing errors
		catch (Exception e)
		{
			e.printStackTrace ();
			// Only the message survives; the original exception type is lost after its stack trace
			// is printed.
			throw new RuntimeException (e.getMessage ());
		}
		// Always try to close
		finally
		{
			try
			{
				// If Archive.open threw, f is null and the resulting exception is swallowed here.
				f.close ();
			}
			catch (Exception e)
			{}

			System.gc ();
		}

	}


	/**
	 * Compute face normals
	 * Calculates normals from triangle vertices and stores in face data
	 */
	public final void prepareNormals ()
	{
		// Must run before finishLoad, because computeVertexShading reads the face normals.
		computeNormals ();
	}

	/**
	 * Finish loading course data
	 * Sorts materials by rendering priority and computes vertex shading
	 */
	public final void finishLoad ()
	{
		sortMaterials ();
		computeVertexShading ();
	}

	/**
	 * Find tee and hole heights on the ground and warn if they are
	 * not on the expected patch.
	 */
	public final void placeTeeAndHole ()
	{
		// Compute tee position height
		SurfaceProbe where		= new SurfaceProbe ();

		where.x	= this.tee.x;
		where.z	= this.tee.z;
		// findGroundHit fills y and type. Type 7 (tee) and 2 (green) follow materialTypeOf. A
		// mismatch only warns; the height is still used.
		SceneRenderer.findGroundHit (this, where);
		this.tee.y		= where.y;

		if (where.type != 7)
		{
			System.out.println ("<WARNING>: Tee position is not on tee patch");
		}

		// Compute hole position height
		where.x	= this.hole.x;
		where.z	= this.hole.z;
		SceneRenderer.findGroundHit (this, where);
		this.hole.y		= where.y;

		if (where.type != 2)
		{
			System.out.println ("<WARNING>: Hole position is not on green patch");
		}
	}

	/*
	 * Calculation of the face normals
	 * Computes surface normals for each triangle face using cross product
	 * Normalizes the vectors and stores results in face normal data
	 */
	private final void computeNormals ()
	{
		RenderNode	node		= null;
		Point3			vec1		= new Point3 ();					// vector to calculate normals
		Point3			vec2		= new Point3 ();					// vector to calculate normals
		Point3			vec3		= new Point3 ();					// vector to calculate normals
		int			bexp		= 0;
		long		aa			= 0;
		long		bb			= 0;
		long		cc			= 0;

		try
		{
			// node points to first loaded material
			for (node = this.materials;  node != null;  node = node.next)
			{
				// Loop through each face in the material
				for (int i = 0;  i < node.polyCount;  i++)
				{
					// Get the three vertices of the current face
					vec1.set (this.vertices [node.faces [i].vertexIndices [0]]);
					vec2.set (this.vertices [node.faces [i].vertexIndices [1]]);
					vec3.set (this.vertices [node.faces [i].vertexIndices [2]]);

					/*---------------------------
					 * Compute normal vector using cross product
					 *----------------------------*/
					node.faces [i].normal.x	= (((vec1.z - vec2.z) * (vec3.y - vec2.y)) - ((vec1.y - vec2.y) * (vec3.z - vec2.z))) >> 4;
					node.faces [i].normal.y	= (((vec1.x - vec2.x) * (vec3.z - vec2.z)) - ((vec1.z - vec2.z) * (vec3.x - vec2.x))) >> 4;
					node.faces [i].normal.z	= (((vec1.y - vec2.y) * (vec3.x - vec2.x)) - ((vec1.x - vec2.x) * (vec3.y - vec2.y))) >> 4;

					// normalize the normals
					bexp	= Trig.newtonSqrt (
					              (node.faces[i].normal.x * node.faces[i].normal.x) +
					              (node.faces[i].normal.y * node.faces[i].normal.y) +
					              (node.faces[i].normal.z * node.faces[i].normal.z)
					          );
					if (bexp > 0)
					{
						// Dividing by the length gives an 8-bit unit value, and << 8 scales it so
						// 65536 means 1.0. For example, (0, 300, 400) has length 500, giving y =
						// 153 << 8 = 39168.
						aa	= node.faces [i].normal.x << 8;
						bb	= node.faces [i].normal.y << 8;
						cc	= node.faces [i].normal.z << 8;

						node.faces [i].normal.x     = (int)((aa / bexp) << 8);
						node.faces [i].normal.y     = (int)((bb / bexp) << 8);
						node.faces [i].normal.z     = (int)((cc / bexp) << 8);
						// Components beyond +-65536 are replaced: x and z become +-4096, and y
						// becomes 65536.
						if (node.faces [i].normal.x > 65536)
						{
							node.faces [i].normal.x     = 4096;
						}
						else if (node.faces [i].normal.x < -65536)
						{
							node.faces [i].normal.x     = -4096;
						}

						if ((node.faces [i].normal.y > 65536) ||
						    (node.faces [i].normal.y < -65536))
						{
							node.faces [i].normal.y     = 65536;
						}

						if (node.faces [i].normal.z > 65536)
						{
							node.faces [i].normal.z     = 4096;
						}
						else if (node.faces [i].normal.z < -65536)
						{
							node.faces [i].normal.z     = -4096;
						}
					}
					else
					{
						// When the length is 0, y becomes 65536, x and z become +-4096 by sign,
						// and zeros stay zero.
						if (node.faces [i].normal.x > 0)
						{
							node.faces [i].normal.x     = 4096;
						}
						else if (node.faces [i].normal.x < 0)
						{
							node.faces [i].normal.x     = -4096;
						}

						node.faces [i].normal.y     = 65536;

						if (node.faces [i].normal.z > 0)
						{
							node.faces [i].normal.z     = 4096;
						}
						else if (node.faces [i].normal.z < 0)
						{
							node.faces [i].normal.z     = -4096;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as an out-of-range vertex index, becomes a RuntimeException
			// carrying only the message.
			throw new RuntimeException ("Precomputation of normals encountered exception: " + e.getMessage ());
		}
	}

	/*
	 * Compute vertex shading for meshes without UV coordinates
	 * Calculates lighting intensity per vertex based on surface normals
	 * and stores the shading values in the texture coordinates
	 */
	private final void computeVertexShading ()
	{
		TexCoord    uv		= null;
		Face        face	= null;
		RenderNode  node	= null;
		int         count	= 0;

		// Skip if the mesh already has UVs
		if (this.uvs != null)
		{
			return;
		}

		// Create new UV coordinates
		this.uvCount	= this.vertexCount;
		this.uvs		= new TexCoord [this.uvCount];
		for (int i = 0;  i < this.uvCount;  i++)
		{
			this.uvs [i] = new TexCoord ();
		}

		// Iterate over vertices in the scene
		for (int vertexIndex = 0;  vertexIndex < this.uvCount;  vertexIndex++)
		{
			uv		= this.uvs [vertexIndex];
			count	= 0;

			// Iterate over materials in the scene
			for (node = this.materials;  node != null;  node = node.next)
			{
				// Iterate over faces in the material
				for (int faceIndex = 0;  faceIndex < node.polyCount;  faceIndex++)
				{
					// Check if vertex index is in the current face
					face	= node.faces [faceIndex];
					if ((face.vertexIndices [0] == vertexIndex)
					        || (face.vertexIndices [1] == vertexIndex)
					        || (face.vertexIndices [2] == vertexIndex))
					{
						// Accumulate shading based on face normal
						uv.screenY	+= ((-face.normal.z) >> 9) + (face.normal.x >> 8);
						count++;
					}
				}
			}

			// Average the accumulated shading values
			if (count != 0)
			{
				// A vertex used by no face skips averaging, keeps 0 and is clamped to 8 below.
				uv.screenY    = (100 - (uv.screenY * 3) / count);
			}
			// Clamp to valid range
			if (uv.screenY < 8)
			{
				// Shade values are kept within 8..247.
				uv.screenY	= 8;
			}

			if (uv.screenY > 247)
			{
				uv.screenY	= 247;
			}
		}

		// Use the vertex indices as UV indices
		for (node = this.materials;  node != null;  node = node.next)
		{
			for (int faceIndex = 0;  faceIndex < node.polyCount;  faceIndex++)
			{
				face            = node.faces [faceIndex];
				// This shares the same array object, so a later change to one also changes the
				// other.
				face.uvIndices  = face.vertexIndices;
			}
		}

	}

	/**
	 * Add a material to the course's material list
	 * Creates a RenderNode from material name and loads associated texture
	 *
	 * @param filename texture name; its extension is replaced by .cpi
	 * @param nPoly number of faces in this material
	 * @return new RenderNode or null if material not recognized
	 */
	private RenderNode addMaterial (String filename, int nPoly)
	{
		String	cpiFile		= null;
		// Everything after the last '.' is dropped, including padding and the flag byte. A name
		// without '.' makes substring throw.
		String	baseName	= filename.substring (0, filename.lastIndexOf ('.'));
		byte	matFlag		= 0;

		cpiFile		= baseName.concat (".cpi");
		// The match is exact and case-sensitive against the nine known names.
		matFlag		= materialTypeOf (cpiFile);
		if (matFlag == 0)
		{
			// Unknown material
			return null;
		}

		//create a new node with number of faces and it's flag
		RenderNode node = new RenderNode ();
		node.polyCount	= nPoly;
		node.flags  	= matFlag;


		switch (node.flags)
		{
		case 2:	// green
		case 7:	// tee
			if (greenTex == null)
			{
				// Load the green texture
				greenTex	= new CpiImage ("green.cpi");
			}
			node.texture    = greenTex;
			break;
		case 3:	// rough
		case 9:	// trees
			if (roughTex == null)
			{
				// Load the rough texture
				roughTex	= new CpiImage ("rough.cpi");
			}
			node.texture    = roughTex;
			break;
		case 4:	// sandtrap
		case 6:	// desert
			if (desertTex == null)
			{
				// Load the sandtrap texture
				desertTex	= new CpiImage ("sandtrap.cpi");
			}
			node.texture    = desertTex;
			break;
		case 8:	// water
			// Water reuses SceneRenderer.waterSprite instead of loading an image here.
			node.texture    = SceneRenderer.waterSprite;
			break;
		default:
			// Fairway (1) and cliff (5) land here and get a new image on every call, which is not
			// cached.
			node.texture    = new CpiImage (cpiFile);
			break;
		}

		// Add at end of list
		if (this.materials != null)
		{
			RenderNode current;
			// current points to actual end of list of materials
			for (current = this.materials;  current.next != null;  current = current.next)
			{}
			current.next   = node;
		}
		else
		{
			this.materials  = node;
		}

		return node;
	}

	/**
	 * Sort materials by rendering priority
	 * Reorders materials list so rendering occurs in correct order
	 * (cliff, water, rough, trees, tee, desert, sandtrap, fairway, green)
	 */
	private void sortMaterials ()
	{
		// The slot index is the draw order, from cliff at 0 to green at 8.
		RenderNode[] texOrder	= new RenderNode [9];
		RenderNode node			= null;
		RenderNode previous		= null;

		// temporarily order the different materials
		for (node = this.materials;  node != null;  node = node.next)
		{
			// There is one slot per flag. A later material with the same flag replaces an earlier
			// one, which is then left out of the rebuilt list.
			switch (node.flags)
			{
			case 1: // fairway
				texOrder [7]		= node;
				break;
			case 2: // green
				texOrder [8]    	= node;
				break;
			case 3: // rough
				texOrder [2]    	= node;
				break;
			case 4: // sandtrap
				texOrder [6]    	= node;
				break;
			case 5: // cliff
				texOrder [0]    	= node;
				break;
			case 6: // desert
				texOrder [5]		= node;
				break;
			case 7: // tee
				texOrder [4]    	= node;
				break;
			case 8: // water
				texOrder [1]    	= node;
				break;
			case 9: // trees
				texOrder [3]    	= node;
				break;
			}
		}

		this.materials	= null;

		// create linked list
		for (int i = 0;  i < 9;  ++i)
		{
			if ((this.materials == null) && (texOrder [i] != null))
			{
				this.materials  = texOrder [i];
				previous		= texOrder [i];
			}
			else if (texOrder [i] != null)
			{
				previous.next  = texOrder [i];
				previous			= texOrder [i];
			}
		}
		// add null for last pointer to end of list
		if (previous != null)
		{
			// This ends the list so the last node does not keep its old file-order link.
			previous.next  = null;
		}

	}

	/**
	 * Get material type flag from filename
	 *
	 * @param filename name of the material file (with .cpi extension)
	 * @return flag for material type, or 0 if unknown
	 */
	private static byte materialTypeOf (String filename)
	{
		// compareTo returning 0 means the strings are equal.
		if (filename.compareTo ("fairway_a.cpi") == 0)
		{
			return 1;
		}
		if (filename.compareTo ("green.cpi") == 0)
		{
			return 2;
		}
		if (filename.compareTo ("rough.cpi") == 0)
		{
			return 3;
		}
		if (filename.compareTo ("sandtrap.cpi") == 0)
		{
			return 4;
		}
		if (filename.compareTo ("cliff.cpi") == 0)
		{
			return 5;
		}
		if (filename.compareTo ("desert.cpi") == 0)
		{
			return 6;
		}
		if (filename.compareTo ("tee.cpi") == 0)
		{
			return 7;
		}
		if (filename.compareTo ("water.cpi") == 0)
		{
			return 8;
		}
		if (filename.compareTo ("trees.cpi") == 0)
		{
			return 9;
		}

		return 0;
	}
}
