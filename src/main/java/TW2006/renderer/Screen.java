package TW2006.renderer;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import TW2006.archive.Archive;

public class Screen {
	protected static int[] palette = null;       /// color palette for final display

	protected static volatile int[] pixels;               /// ARGB pixels for drawing

	 public static final void blit (boolean alpha){
		// Convert indexed pixels to ARGB through the palette
		for (int i = 0; i < SceneRenderer.pixelBuffer.length; i++){
			// Indices are masked to 0..255, so the palette must have an entry for every index in
			// use. pixels must already exist, which loadPalette ensures.
			pixels[i] = palette[SceneRenderer.pixelBuffer[i] & 0xff];
		}

		SceneRenderer.screenGraphics.drawRGB (pixels, 0, SceneRenderer.screenWidth, 0, 0, SceneRenderer.screenWidth, SceneRenderer.screenHeight, alpha);
	}

	/**
	 * Load 24bit color palette from TW2006.pal
	 * Reads RGB triplets and creates array of ARGB colors,
	 * then creates the back buffer
	 */
	public static void loadPalette ()
	{
		// File Management
		InputStream f	= null;

		try
		{
			// Initialize palette array
			palette			= new int [(f = Archive.open ("TW2006.pal")).read () + 1];

			byte tmp []		= new byte [3];

			// Read RGB triplets from file
			for (int i = 0; i < palette.length; ++i)
			{
				Archive.readFully (f, 0, tmp, 0, tmp.length);
				palette [i]	= 0xff000000 | ((0xff & tmp [0]) << 16) | ((0xff & tmp [1]) << 8) | (0xff & tmp [2]);
			}
		}
		// If there are errors in the file, a RunTimeException is
		// thrown in order to force the game to exit.
		catch (Exception e)
		{
			// Print error
			e.printStackTrace ();
			// Force game exit
			throw new RuntimeException (e.getClass ().toString () + e.getMessage ());
		}
		// Always close the file
		finally
		{
			try
			{
				f.close ();
			}
			catch (Exception e)
			{}
		}
		// This is reached only after a successful palette load; any failure exits through the
		// throw above.
		SceneRenderer.backBuffer = Image.createImage (SceneRenderer.screenWidth, SceneRenderer.screenHeight);
		SceneRenderer.screenGraphics = SceneRenderer.backBuffer.getGraphics ();

		// The array is sized from the screen size on the first call and reused afterwards.
		if (pixels == null) {
			pixels = new int [SceneRenderer.screenWidth * SceneRenderer.screenHeight];
		}
	}
}
