package TW2006.renderer;

/**
 * Draws sprites, clipped triangles and tiled or striped rows into SceneRenderer.pixelBuffer. Every
 * pixel index is row * width + column, so width must equal the screen row length when drawing.
 */
public final class Rasterizer {
    protected int offsetX  = 0;  // horizontal offset within the screen buffer to begin rendering
    protected int offsetY  = 0;  // vertical offset within the screen buffer to begin rendering
    protected int width    = 0;  // width in pixels of the span of the screen buffer that we are drawing to
    protected int height   = 0;  // height in pixels of the span of the screen buffer that we are drawing to
    protected int area     = 0;  // total number of pixels that we draw to in the screen buffer

    protected Camera camera = null;     // camera we're looking through

    // the following fields are used for clipping, when we want to only render to a portion
    // of the screen
    // clip span defines the rectangle that we render to within the rectangle defined by 'offset' and 'area'
    protected int clipX         = 0;
    protected int clipY         = 0;
    protected int clipWidth     = 0;
    protected int clipHeight    = 0;

    // scratch buffers for the vertices and uv coords of a face clipped against the near plane
    private static volatile Vertex[] tmpVerts = {new Vertex(), new Vertex(), new Vertex(), new Vertex(), new Vertex(), new Vertex()};
    private static volatile TexCoord[] tmpUvs = {new TexCoord(), new TexCoord(), new TexCoord(), new TexCoord(), new TexCoord(), new TexCoord()};
    private static volatile Point3 tmpPoint = new Point3();

    // create a rasterizer ready to render to the entire screen buffer
    protected Rasterizer(boolean perspective) {
        offsetX = 0;
        offsetY = 0;
        width = SceneRenderer.screenWidth;
        height = SceneRenderer.screenHeight;

        // The clip is taken from offset, width and height, so it must run after they are set; here
        // it covers the whole screen.
        resetClip();

        // if we're assuming that this rasterizer encompasses the entire screen then
        // the area will be large enough to clip rows at SceneRenderer.screenWidth
        area = width * height;

        camera = new Camera();
        camera.reset(this, perspective);
    }

    // defined constructor, create a rasterizer to render to the specified span
    protected Rasterizer(int x, int y, int w, int h, boolean perspective) {
        offsetX = x;
        offsetY = y;
        width = w;
        height = h;

        // The clip and the camera take the requested span while width and height still hold w and
        // h; both must happen before the overwrite below.
        setClip(offsetX, offsetY, width, height);

        // now create the camera
        camera = new Camera();
        camera.reset(this, perspective);

        // if we're assuming that this rasterizer encompasses the entire screen then
        // the area will be large enough to clip rows at SceneRenderer.screenWidth
        width = SceneRenderer.screenWidth;
        height = SceneRenderer.screenHeight;

        area = width * height;
    }

    protected final void resetClip() {
        clipX = offsetX;
        clipY = offsetY;
        clipWidth = width;
        clipHeight = height;
    }

    protected final void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

/**
 * Draw a given image to the screen buffer, scaled to the given size and centered on the
 * given point, clipped to the clip rectangle.  Pixels with the value 2 are transparent.
 * @param image : the image to draw to the screen
 * @param centerX : the screen x location of the center of the image being drawn
 * @param centerY : the screen y location of the center of the image being drawn
 * @param drawWidth : the width at which to draw the image (can be larger/smaller than image.width)
 * @param drawHeight : the height at which to draw the image (can be larger/smaller than image.height)
 */
protected final void drawSprite(CpiImage image, int centerX, int centerY, int drawWidth, int drawHeight) {
    // calculate where the left/right, top/bottom edges of the sprite will land
    // halfWidth and height take care of centering the image around centerX,centerY
    int halfWidth = drawWidth / 2;
    int halfHeight = drawHeight / 2;
    // The offsets are added so centerX and centerY are relative to the span; later coordinates are
    // absolute screen positions.
    int xStart = centerX - halfWidth + offsetX;
    int yStart = centerY - halfHeight + offsetY;
    int xEnd = xStart + drawWidth;
    int yEnd = yStart + drawHeight;

    // skip the sprite if it lies entirely outside the clip rectangle
    if (xEnd < clipX || xStart >= clipX + clipWidth || yEnd < clipY || yStart >= clipY + clipHeight)
        return;

    int imageEndX = image.width-1;  // keeps track of how much of the image we will draw in the end
    int imageEndY = image.height-1;
    int imageOffset = 0;            // keeps track of how far we will skip down the image when we start drawing

    // figure out if we need to clip any of the horizontal span
    if (xStart < clipX) {
        // check to see if we clip on the right side also
        if (xEnd >= clipX + clipWidth) {
            // clipped on both sides horizontally
            imageEndX = (image.width * clipWidth) / drawWidth - 1;
            xEnd = clipX + clipWidth - 1;
        } else {
            // we only clip on the left side
            imageEndX = ((xEnd - clipX + 1) * image.width) / drawWidth - 1;
        }
        // Skip the image columns hidden left of the clip line, scaled from screen to image pixels.
        // E.g. image width 32 drawn 64 wide with 9 pixels hidden: (8 * 32) / 64 = 4 columns.
        imageOffset = ((clipX - xStart - 1) * image.width) / drawWidth;
        // left edge becomes clip line position
        xStart = clipX;
    } else if (xEnd > clipX + clipWidth) {
        // we only clip on the right side
        imageEndX = ((clipX + clipWidth - xStart) * image.width) / drawWidth - 1;
        xEnd = clipX + clipWidth - 1;
    }

    // figure out if we need to clip any of the vertical span
    if (yStart < clipY) {
        // check to see if we clip on the bottom also
        if (yEnd >= clipY + clipHeight) {
            // clipped on both edges vertically
            imageEndY = (image.height * clipHeight) / drawHeight - 1;
            yEnd = clipY + clipHeight - 1;
        } else {
            // only clipping on the top side
            imageEndY = ((yEnd - clipY + 1) * image.height) / drawHeight - 1;
        }
        // Whole image rows hidden above the clip line, turned into a pixel offset by the image
        // width.
        imageOffset += (((clipY - yStart - 1) * image.height) / drawHeight + 1) * image.width;
        // top edge becomes the clip line
        yStart = clipY;
    } else if (yEnd > clipY + clipHeight) {
        // we're only clipping on the bottom edge
        imageEndY = ((clipY + clipHeight - yStart) * image.height) / drawHeight - 1;
        yEnd = clipY + clipHeight - 1;
    }

    // if what we end up clipping returned a zero area region then don't draw anything
    if (imageEndX <= 0 || imageEndY <= 0)
        return;

    int spanWidth = xEnd - xStart + 1;      // total horizontal span of screen we're going to touch
    int spanHeight = yEnd - yStart + 1;     // total vertical span of screen we're going to touch

    int screenOffset = yStart * width + xStart;     // starting pixel offset for the screen

    // Counting from 1 makes the last screen pixel sample exactly imageEndX. E.g. spanWidth 4,
    // imageEndX 7: x = 1..4 samples columns 1, 3, 5, 7.
    for (int y = 1; y <= spanHeight; y++) {
        int imageY = (y * imageEndY) / spanHeight;  // calculates the y value of our image
        int imageIndex = imageOffset + (imageY * image.width);

        for (int x = 1; x <= spanWidth; x++) {
            // now draw to the screen buffer
            int imageX = (x * imageEndX) / spanWidth;

            int drawIndex = imageIndex + imageX;
            int screenIndex = screenOffset + ((y-1) * width) + (x-1);

            try {
            // check to make sure we aren't going out of bounds of the array
            if (drawIndex >= image.pixelCount || screenIndex >= area)
                return;

            // a 2 is used as transparent in the cpi files
            if (image.pixels[drawIndex] != 2)
                SceneRenderer.pixelBuffer[screenIndex] = image.pixels[drawIndex];
            } catch(Exception e) {
                throw new RuntimeException(e.getClass().toString() + e.getMessage());
            }
        }
    }
} // end drawSprite

/**
 * Clips the face against the near plane into tmpVerts, keeping vertex order: for each edge the
 * crossing point comes before the edge's end vertex. Three or four vertices result, drawn as one
 * or two triangles. When uvData is given, face.uvIndices must be set.
 */
protected final void drawFace(Face face, Vertex[] vData, TexCoord[] uvData, CpiImage texture) {
    int u1 = 0, v1 = 0;                  // these will hold the uv deltas of the new clipped vertex
    int insideVerts = 0;                 // the number of verts inside the clip area

    // walk the edges of the face and clip each one against the camera's near clip plane.
    // Every vertex on or in front of the plane is kept, and every edge that crosses the
    // plane produces a new vertex at the crossing point.
    int thisVertex, nextVertex;
    boolean firstVertInside, secondVertInside;

    for (int i = 0; i < 3; i++) {
        // the vertexIndices array is a 3 element array which holds indices into the vData array
        // get the index of the first vertex in the vData array
        thisVertex = i;
        // get the index of the next vertex
        nextVertex = (thisVertex + 1) >= 3 ? 0 : thisVertex + 1;
        // A vertex is in front when z >= nearClip, so one lying exactly on the plane is kept and
        // makes no crossing.
        firstVertInside = vData[face.vertexIndices[thisVertex]].point.z >= camera.nearClip;
        secondVertInside = vData[face.vertexIndices[nextVertex]].point.z >= camera.nearClip;
        // if the clip results on the two vertices of the current edge disagree then we have to
        // create a new vertex at the clip point.  This next if block makes a new vertex/uv coord
        // set that has a depth of 'nearClip'
        if (firstVertInside != secondVertInside) {
            insideVerts++;
            // interpolate along the edge between thisVertex and nextVertex to the depth of the near clip plane
            int xSpan = vData[face.vertexIndices[nextVertex]].point.z - vData[face.vertexIndices[thisVertex]].point.z;
            int edgeSpan = camera.nearClip - vData[face.vertexIndices[thisVertex]].point.z;
            int xFinal = Trig.mulDiv(vData[face.vertexIndices[nextVertex]].point.x - vData[face.vertexIndices[thisVertex]].point.x, edgeSpan, xSpan);
            int yFinal = Trig.mulDiv(vData[face.vertexIndices[nextVertex]].point.y - vData[face.vertexIndices[thisVertex]].point.y, edgeSpan, xSpan);

            tmpPoint.x = xFinal + vData[face.vertexIndices[thisVertex]].point.x;
            tmpPoint.y = yFinal + vData[face.vertexIndices[thisVertex]].point.y;
            tmpPoint.z = camera.nearClip;

            // project the new point to get its screen coordinates
            camera.projectVertex(tmpPoint, tmpVerts[insideVerts-1]);

            // interpolate the texture coordinate for the new vertex the same way
            if (uvData != null) {
                u1 = Trig.mulDiv(uvData[face.uvIndices[nextVertex]].screenX - uvData[face.uvIndices[thisVertex]].screenX, edgeSpan, xSpan);
                v1 = Trig.mulDiv(uvData[face.uvIndices[nextVertex]].screenY - uvData[face.uvIndices[thisVertex]].screenY, edgeSpan, xSpan);

                tmpUvs[insideVerts-1].screenX = u1 + uvData[face.uvIndices[thisVertex]].screenX;
                tmpUvs[insideVerts-1].screenY = v1 + uvData[face.uvIndices[thisVertex]].screenY;
            }
        }
        // this if block fills in the original vert / uv coords if they are actually inside the clip area
        if (secondVertInside) {
            insideVerts++;
            tmpVerts[insideVerts-1].copyFrom(vData[face.vertexIndices[nextVertex]]);

            // uv coords are used only if the originals had texture coords
            if (uvData != null)
                tmpUvs[insideVerts-1].set(uvData[face.uvIndices[nextVertex]]);
        }
    }

    // fewer than 3 vertices left means nothing of the face is in front of the near plane
    if (insideVerts < 3)
        return;

    // The first triangle is slots 0, 1 and 2.
    fillHalfFace(tmpVerts, uvData != null ? tmpUvs : null, texture, 0);
    // a clipped face with 4 vertices is drawn as a second triangle
    if (insideVerts > 3) {
        // The second triangle is slots 1, 2, 3 with slot 1 replaced by slot 0, i.e. the fan 0, 2,
        // 3. This overwrites slot 1, so it must come after the first fill.
        tmpVerts[1].copyFrom(tmpVerts[0]);
        if (uvData != null) {
            tmpUvs[1].set(tmpUvs[0]);
            fillHalfFace(tmpVerts, tmpUvs, texture, 1);
        } else {
            fillHalfFace(tmpVerts, null, texture, 1);
        }
    }
}

/**
 * Fills the triangle verts[vOffset..vOffset+2] from each vertex's screen position, held in its uv
 * field. Rows run from startY up to but not including endY, pixels from leftX up to but not
 * including rightX.
 */
private void fillHalfFace(Vertex[] verts, TexCoord[] uvData, CpiImage texture, int vOffset) {
    // screen coordinates of the three vertices
    int x0 = verts[vOffset].uv.screenX + offsetX;
    int y0 = verts[vOffset].uv.screenY + offsetY;
    int x1 = verts[1+vOffset].uv.screenX + offsetX;
    int y1 = verts[1+vOffset].uv.screenY + offsetY;
    int x2 = verts[2+vOffset].uv.screenX + offsetX;
    int y2 = verts[2+vOffset].uv.screenY + offsetY;

    if (texture == null)
        return;

    // we use this little cross product to determine if a face is facing the camera
    if ((x0 - x1) * (y2 - y1) >= (y0 - y1) * (x2 - x1)) {
        return;
    }

    // texture coordinates in 8 bit fixed point, v is scaled by the negated row length of the texture
    int u0, v0, u1, v1, u2, v2;

    if (uvData != null) {
        // v is pre-multiplied by the row length so that after masking it is already a row offset
        // into pixels.
        u0 = (uvData[vOffset].screenX * texture.width);
        v0 = ((uvData[vOffset].screenY * texture.height) * -texture.width);
        u1 = (uvData[1+vOffset].screenX * texture.width);
        v1 = ((uvData[1+vOffset].screenY * texture.height) * -texture.width);
        u2 = (uvData[2+vOffset].screenX * texture.width);
        v2 = ((uvData[2+vOffset].screenY * texture.height) * -texture.width);
    } else if (camera.perspective) {
        // map the texture straight onto the screen position
        u0 = ((x0 + camera.projX + clipX) * 256);
        u1 = ((x1 + camera.projX + clipX) * 256);
        u2 = ((x2 + camera.projX + clipX) * 256);
        v0 = ((y0 + camera.projY + clipY) * 256 * -texture.width);
        v1 = ((y1 + camera.projY + clipY) * 256 * -texture.width);
        v2 = ((y2 + camera.projY + clipY) * 256 * -texture.width);
    } else {
        // u follows the screen x, v is scaled by the depth of each vertex
        u0 = x0 * 256;
        u1 = x1 * 256;
        u2 = x2 * 256;
        // z is shifted down by 5 before dividing, so a vertex with z from 0 to 31 gives a zero
        // divisor and throws ArithmeticException.
        v0 = ((texture.height * 256 * 256) / (verts[vOffset].point.z >> 5)) * -texture.width;
        v1 = ((texture.height * 256 * 256) / (verts[1+vOffset].point.z >> 5)) * -texture.width;
        v2 = ((texture.height * 256 * 256) / (verts[2+vOffset].point.z >> 5)) * -texture.width;
    }

    // The masks wrap u and v inside the texture only when width and height are powers of two. E.g.
    // 64 x 64: maxUWrap = 0x3F00, maxVWrap = 0xFC000, so the masked sum >> 8 is a column 0..63
    // plus row * 64. Because v is negated, rising texture rows are read from the last row
    // backwards.
    int maxUWrap = (((texture.width - 1) << 8));
    int maxVWrap = (((texture.height - 1) * texture.width) << 8);

    // rotate the vertices so that vertex 0 is the top one
    if (y1 < y0 && y1 <= y2) {
        int topY = y0;
        y0 = y1;
        y1 = y2;
        y2 = topY;
        int topX = x0;
        x0 = x1;
        x1 = x2;
        x2 = topX;
        int topU = u0;
        u0 = u1;
        u1 = u2;
        u2 = topU;
        int topV = v0;
        v0 = v1;
        v1 = v2;
        v2 = topV;
    } else if (y2 < y0 && y2 <= y1) {
        int topY = y0;
        y0 = y2;
        y2 = y1;
        y1 = topY;
        int topX = x0;
        x0 = x2;
        x2 = x1;
        x1 = topX;
        int topU = u0;
        u0 = u2;
        u2 = u1;
        u1 = topU;
        int topV = v0;
        v0 = v2;
        v2 = v1;
        v1 = topV;
    }

    // vertical span of the triangle, clipped to the clip rectangle
    int endY = y1 > y2 ? y1 : y2;
    int startY = y0;
    if (y0 < clipY)
        startY = clipY;
    if (endY > (clipY + clipHeight))
        endY = clipY + clipHeight;

    for (int y = startY; y < endY; y++) {
        int leftX, leftU, leftV;
        // Only the left edge needs u, since u then steps a fixed 256, one texel, per screen pixel.
        int rightX, rightV;

        if (y1 < y2) {
            // the left side is edge 0-2, the right side switches from edge 0-1 to edge 1-2
            leftX = x0;
            leftU = u0;
            leftV = v0;
            // A horizontal edge has no slope; the division is skipped and the edge's start values
            // are used.
            if (y2 != y0) {
                leftX += (x2 - x0) * (y - y0) / (y2 - y0);
                leftU += (u2 - u0) * (y - y0) / (y2 - y0);
                leftV += (v2 - v0) * (y - y0) / (y2 - y0);
            }
            if (y < y1) {
                rightX = x0;
                rightV = v0;
                if (y1 != y0) {
                    rightX += (x1 - x0) * (y - y0) / (y1 - y0);
                    rightV += (v1 - v0) * (y - y0) / (y1 - y0);
                }
            } else {
                rightX = x1;
                rightV = v1;
                if (y2 != y1) {
                    rightX += (x2 - x1) * (y - y1) / (y2 - y1);
                    rightV += (v2 - v1) * (y - y1) / (y2 - y1);
                }
            }
        } else {
            // the left side switches from edge 0-2 to edge 2-1, the right side is edge 0-1
            if (y < y2) {
                leftX = x0;
                leftU = u0;
                leftV = v0;
                if (y2 != y0) {
                    leftX += (x2 - x0) * (y - y0) / (y2 - y0);
                    leftU += (u2 - u0) * (y - y0) / (y2 - y0);
                    leftV += (v2 - v0) * (y - y0) / (y2 - y0);
                }
            } else {
                leftX = x2;
                leftU = u2;
                leftV = v2;
                if (y1 != y2) {
                    leftX += (x1 - x2) * (y - y2) / (y1 - y2);
                    leftU += (u1 - u2) * (y - y2) / (y1 - y2);
                    leftV += (v1 - v2) * (y - y2) / (y1 - y2);
                }
            }
            rightX = x0;
            rightV = v0;
            if (y1 != y0) {
                rightX += (x1 - x0) * (y - y0) / (y1 - y0);
                rightV += (v1 - v0) * (y - y0) / (y1 - y0);
            }
        }

        if (rightX > clipX && leftX < clipX + clipWidth && leftX < rightX) {
            // rightX > leftX was checked above, so this divisor is never zero. dv is taken before
            // the left clip, so clipping keeps the slope.
            int dv = (rightV - leftV) / (rightX - leftX);
            // offset the start u by the dither table
            int u = leftU + SceneRenderer.curveTable[SceneRenderer.curveIndex & 0x1f];
            SceneRenderer.curveIndex++;
            int v = leftV;

            if (leftX < clipX) {
                // leftX - clipX is negative here, so u and v move forward over the hidden pixels,
                // e.g. 3 hidden pixels add 768 to u and 3 * dv to v.
                u -= 256 * (leftX - clipX);
                v -= dv * (leftX - clipX);
                leftX = clipX;
            }
            if (rightX > clipX + clipWidth)
                rightX = clipX + clipWidth;

            if (leftX < rightX) {
                int rowOffset = y * width;
                for (int x = leftX; x < rightX; x++) {
                    SceneRenderer.pixelBuffer[rowOffset + x] = texture.pixels[((u & maxUWrap) | (v & maxVWrap)) >> 8];
                    u += 256;
                    v += dv;
                }
            }
        }
    }
}

/**
 * Fills rows startY..endY and columns startX..endX, both inclusive, with the image tiled and
 * shifted by the camera's scroll values. Pixels are copied raw, so the value 2 is not transparent
 * here.
 */
protected final void drawTiledRows(CpiImage image, int config, int transPixel, int startX, int startY, int endX, int endY) {
    // clamp the x,y boundaries to the clip rectangle
    if (startX < clipX)
        startX = clipX;
    if (endX >= clipX + clipWidth)
        endX = (clipX + clipWidth) - 1;
    if (startY < clipY)
        startY = clipY;
    if (endY >= clipY + clipHeight)
        endY = (clipY + clipHeight) - 1;

    // Java's % keeps the sign of the dividend, so the second step brings a negative offset into
    // 0..width-1. E.g. width 64, startX 0, scrollX -70: -6, then (64 - 6) % 64 = 58.
    int texX = (startX + (camera.scrollX % image.width));
    texX = (image.width + texX) % image.width;
    int texY = (startY + (camera.scrollY % image.height));
    texY = (image.height + texY) % image.height;

    int screenOffset = startY * width;

    for (int y = startY; y <= endY; y++) {
        // find the texture row for this screen row
        int texRow = texY % image.height;
        int texOffset = texRow * image.width;

        texY++;

        int j = startX;
        int len;

        // now we check to see if we're starting off at a uneven texture offset
        if (texX > 0) {
            len = endX+1-j;
            if (len > image.width - texX)
                len = image.width - texX;
            System.arraycopy(image.pixels, texOffset+texX, SceneRenderer.pixelBuffer, screenOffset+j, len);
            j += len;
        }
        // The step adds the len just copied, so j lands on the next unfilled column.
        for (;j<=endX; j+= len) {
            len = endX+1-j;
            if (len > image.width)
                len = image.width;

            System.arraycopy(image.pixels, texOffset, SceneRenderer.pixelBuffer, screenOffset+j, len);
        }
        screenOffset += width;
    }
}

/**
 * Stretches the image vertically over rows startY..endY, flipped so the last image row is at the
 * top, and repeats it horizontally from texelOffsetX. Copies are raw, with no transparent value.
 */
protected final void drawStripedRows(CpiImage image, int texelOffsetX, int startX, int startY, int endX, int endY) {
    // check to make sure the x boundaries make sense
    if (startX < clipX) {
        // Moving the texel offset by the clipped amount keeps the columns where they would be
        // without the clip.
        texelOffsetX += clipX - startX;
        startX = clipX;
    }
    if (endX >= clipX + clipWidth)
        endX = (clipX + clipWidth) - 1;

    int texOffsetX = texelOffsetX % image.width;

    // A negative remainder is moved into 0..width-1, e.g. width 64, offset -10 becomes 54.
    if (texOffsetX < 0)
        texOffsetX = image.width + texOffsetX;

    // get the y offset into the texture buffer
    int texOffsetY,
        texOffset,
        screenOffset = (startY * width);


    for (int y = startY; y <= endY; y++) {
        // Rows above the clip are skipped, but screenOffset still advances for them at the end of
        // the loop.
        if (y >= clipY) {
            if (y >= (clipY + clipHeight))
                return;

            // stretch the texture over the rows, flipped vertically
            texOffsetY = ((y - startY) * image.height) / ((endY - startY)+1);
            texOffsetY = (image.height-1) - texOffsetY;

            texOffset = texOffsetY * image.width;

            int j = startX;

            // the first copy starts at the texture's x offset
            int len = (endX - j) + 1;

            if (len> (image.width - texOffsetX))
                len = (image.width - texOffsetX);

            System.arraycopy(image.pixels, (texOffset + texOffsetX), SceneRenderer.pixelBuffer, (screenOffset + j), len);

            j+= len;
            while (j <= endX) {
                len = (endX - j) + 1;
                if (len > image.width)
                    len = image.width;

                System.arraycopy(image.pixels, (texOffset), SceneRenderer.pixelBuffer, (screenOffset + j), len);
                j+= len;
            }
        }
        screenOffset += width;
    }
}
} // end Rasterizer class
