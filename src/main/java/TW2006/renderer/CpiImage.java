package TW2006.renderer;

import java.io.InputStream;
import TW2006.archive.Archive;

/**
 * An 8-bit image read from the archive: a big-endian width, a big-endian height, then width *
 * height bytes, one per pixel, kept in the order stored.
 */
public final class CpiImage {
    protected int width       = 0;     // total width of the image in pixels
    protected int height      = 0;     // total height of the image in pixels
    protected int pixelCount  = 0;     // total number of pixels in the image
    protected byte[] pixels   = null;  // actual 8 bit pixel data

/**
 * Creates the CpiImage's pixel buffer and reads a CPI format image file from the archive,
 * filling the buffer with pixel data.
 * @param fileName : the name of the CPI image file to load
 */
public CpiImage(String fileName) {
    // FIXME : lower level exception handling???
    InputStream in = null;

    // remove whitespace in file name
    fileName = fileName.trim();

    // check the extension on the file
    if (fileName.substring(fileName.length() - 3, fileName.length()).compareTo("cpi") != 0)
        throw new RuntimeException("Textures can only be created from .cpi files.");

    // Any failure, including a negative size built from the header, is printed and rethrown as a
    // RuntimeException whose message is the exception class followed by its message.
    try {
        // open the file
        in = Archive.open(fileName);

        byte[] b = new byte[4];

        // first read 4 bytes, this is an unsigned long, which corresponds to the w
        Archive.readBytes(in, 0, b, 0, 4);
        // combine the big-endian bytes to get a full 32 bit width value
        width = (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF;

        // now read 4 more bytes, unsigned long, h
        Archive.readBytes(in, 0, b, 0, 4);
        // combine the big-endian bytes to get a full 32 bit height value
        height = (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF;

        // get the total number of pixels
        pixelCount = width * height;

        // allocate memory for the pixels array, set of bytes to 0
        pixels = new byte[pixelCount];

        // read the pixel data in directly, don't flip anything around
        for (int i = 0; i < pixelCount; i++) {
            // One byte per call, through the first slot of the reused header buffer.
            Archive.readBytes(in, 0, b, 0, 1);
            pixels[i] = b[0];
        }

    } catch (Exception e) {
        // if there is ANY type of error then print out some debugging info and boot
        e.printStackTrace();
        throw new RuntimeException(e.getClass().toString() + e.getMessage());
    } finally {
        try {
            // Close errors are ignored so they never replace the exception thrown above.
            in.close();
        } catch(Exception ex) {
        }        
    }
}
}
