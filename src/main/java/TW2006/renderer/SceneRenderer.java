/*
 * Renders a golf course into a shared byte-per-pixel buffer through three static Rasterizer views
 * picked by layer number: 1 is the main view, 2 the alternate view with sky, trees, hole and flag,
 * and 3 an overlay view that drawScene rebuilds. Callers run initBuffer, createViews and the
 * sprite loaders before any drawing, because drawLayer and the camera setters use the views and
 * sprites without null checks. drawLayer projects every course vertex through the chosen view's
 * camera, then draws material faces and sprites in painter's order. scrollCamera reuses pixels
 * already drawn for small camera moves and redraws only the strips that become exposed.
 * loadMaterials and loadGolferPrefix fill public static tables of pars, yardages, surface
 * descriptions and a golfer prefix from archive streams.
 */
package TW2006.renderer;

import TW2006.archive.Archive;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every caller shares one set of views, sprites and tables; drawLayer and
 * the camera setters ignore layer numbers other than 1, 2 and 3.
 */
public final class SceneRenderer extends Screen {
    /**
     * Set by initBuffer; screenWidth is also the row stride used when drawLayer writes the flag
     * pole directly into pixelBuffer.
     */
    protected static int screenWidth = 0;
    protected static int screenHeight = 0;
    /**
     * One byte per pixel, row-major. It is allocated only on the first initBuffer call, so a later
     * call with larger dimensions keeps the original array size.
     */
    protected static volatile byte[] pixelBuffer = null;
    protected static Graphics screenGraphics = null;
    public static Image backBuffer = null;
    /**
     * Views by layer number: altView is layer 2, mainView layer 1, overlayView layer 3.
     * createViews builds mainView and altView; every drawScene call replaces overlayView.
     */
    private static Rasterizer altView = null;
    private static Rasterizer mainView = null;
    private static Rasterizer overlayView = null;
    /**
     * Drawing code reads these sprites' width and height with no null check, so the matching
     * loader must have run before the layer that uses them is drawn.
     */
    private static CpiImage flagSprite = null;
    private static CpiImage tdFlagSprite = null;
    private static CpiImage outOfBoundsSprite = null;
    protected static CpiImage waterSprite = null;
    private static CpiImage skySprite = null;
    /**
     * Indexed by a tree sample's shade value; holds treeCount entries loaded from tree1.cpi
     * upward.
     */
    private static CpiImage[] treeSprites = null;
    private static CpiImage holeSprite = null;
    /**
     * A hole-sprite pixel height that, when nonzero, replaces the probe measurement on the next
     * hole draw and is then cleared back to zero.
     */
    private static int savedGap = 0;
    protected static int treeCount = 0;
    /**
     * Near-clip value used while trees are drawn: toFixed4(17) * 256 = 272 * 256 = 69632, the same
     * value setLayerScrollX produces for an argument of 272.
     */
    private static int defaultScale = toFixed4(17) * 256;
    /**
     * createViews fills all 32 entries.
     */
    protected static short[] curveTable = new short[32];
    protected static short curveIndex = 0;
    /**
     * Per-hole par and yardage for 18 holes, written by loadMaterials.
     */
    public static byte[] holePars = new byte[18];
    public static short[] holeYards = new short[18];
    public static String golferPrefix = null;
    /**
     * Four surface records share one index across these arrays; the record's type byte in
     * loadMaterials decides which arrays are written and which keep earlier values.
     */
    public static byte[] surfaceTypes = {0, 0, 0, 0};
    public static byte[][] surfaceColors = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    public static int[][] gradientA = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    public static int[][] gradientB = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    public static byte[][] surfaceColors2 = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
    public static byte[] surfaceFlags = {0, 0, 0, 0};
    public static byte[] surfaceExtras = {0, 0, 0, 0};
    public static String[] surfaceNames = {null, null, null, null};
    
    /**
     * Stores the screen size and tree count and loads the palette; it must run before loadTrees,
     * which reads treeCount, and before any drawing, which writes pixelBuffer.
     */
    public static void initBuffer(int width, int height, int trees) {
        screenWidth = width;
        screenHeight = height;
        if (pixelBuffer == null) {
            pixelBuffer = new byte[screenWidth * screenHeight];
        }
        Screen.loadPalette();
        treeCount = trees;
    }
    
    /**
     * Builds the main rasterizer (constructed with true) and the alternate one (constructed with
     * false), then fills curveTable starting from 0, passing each previous value through
     * Trig.mixBits and dividing the result by 3.
     */
    public static void createViews() {
        mainView = new Rasterizer(true);
        altView = new Rasterizer(false);
        int value = 0;
        for (int idx = 0; idx < 32; idx++) {
            value = Trig.mixBits(value) / 3;
            curveTable[idx] = (short) value;
        }
    }
    
    /**
     * Does nothing when treeCount is zero or negative, leaving treeSprites null; drawLayer indexes
     * treeSprites whenever flag 1 is set and course.treeMaterial is non-null.
     */
    public static void loadTrees() {
        if (treeCount > 0) {
            treeSprites = new CpiImage[treeCount];
            for (int idx = 0; idx < treeCount; idx++) {
                // Example: treeCount 3 loads tree1.cpi, tree2.cpi and tree3.cpi into indices 0, 1
                // and 2.
                treeSprites[idx] = new CpiImage(new StringBuffer().append("tree").append(Integer.toString(idx + 1)).append(".cpi")
                        .toString());
            }
        }
    }
    
    /**
     * Must run before drawScene, which reads tdFlagSprite.height.
     */
    public static void loadFlagSprites() {
        flagSprite = new CpiImage("flag3d.cpi");
        tdFlagSprite = new CpiImage("tdflag.cpi");
        skySprite = new CpiImage("sky.cpi");
    }
    
    /**
     * Backdrop tiles and the hole marker used by drawLayer.
     */
    public static void loadGroundSprites() {
        outOfBoundsSprite = new CpiImage("outofbounds.cpi");
        waterSprite = new CpiImage("water.cpi");
        holeSprite = new CpiImage("holeclose.cpi");
    }
    
    /**
     * Draws nothing itself: it rebuilds the overlay rasterizer for the given viewport and aims its
     * camera over the course bounds, so that drawLayer(3, ...) can then draw with it.
     */
    public static final void drawScene(Course course, int viewX, int viewY, int viewW, int viewH) {
        // The old overlay is released and a collection requested before the new one is allocated,
        // so both need not be held at once.
        if (overlayView != null) {
            overlayView = null;
        }
        System.gc();
        overlayView = new Rasterizer(viewX, viewY, viewW, viewH, true);
        Point3 minPt = new Point3();
        Point3 maxPt = new Point3();
        Point3 midPt = new Point3();
        minPt.x = course.courseMinX;
        minPt.z = course.courseMinZ;
        // Widens the far X bound by the share of the view that half the top-down flag sprite
        // covers. Example: an X span of 1000, sprite height 20 and clipHeight 100 give 1000 * 10 /
        // 100 = 100 extra units.
        maxPt.x = course.courseMaxX + (course.courseMaxX - course.courseMinX) * (tdFlagSprite.height / 2) / overlayView.clipHeight;
        maxPt.z = course.courseMaxZ;
        // Layer 3's focal value becomes the course's Z span plus the horizontal diagonal of the
        // widened box, and midPt receives the box centre.
        setupDepth((byte)3, course.courseMaxZ - course.courseMinZ, 1, minPt, maxPt, midPt);
        // The eye sits above the box centre, toFixed4(10) = 160 units over the course's highest Y.
        moveLayer((byte)3, midPt.x, course.courseMaxY + toFixed4(10), midPt.z);
        moveLayerTo((byte)3, 90, 90);
    }
    
    /**
     * Draws one layer into pixelBuffer. Flag bits: 1 trees (layer 2), 2 flag, 4 draw layer 3
     * afterwards, 8 backdrop and terrain faces, 16 trees before hole and flag instead of after
     * (layer 2), 32 water tiles instead of out-of-bounds tiles as the backdrop.
     */
    public static final void drawLayer(byte layer, Course course, int flags) {
        Rasterizer view = null;
        RenderNode node = null;
        switch (layer) {
        case 1:
            view = mainView;
            
            // The backdrop fills only the current clip rectangle, so during scrollCamera only the
            // exposed strip is repainted.
            if ((flags & 8) != 0) {
                if ((flags & 32) != 0) {
                    view.drawTiledRows(waterSprite, 0, 0, view.clipX, view.clipY, view.clipX + view.clipWidth - 1, view.clipY + view.clipHeight - 1);
                } else {
                    view.drawTiledRows(outOfBoundsSprite, 0, 0, view.clipX, view.clipY, view.clipX + view.clipWidth - 1, view.clipY + view.clipHeight - 1);
                }
                // Every vertex is transformed and projected into vertexPairs before any face is
                // drawn, because faces index these shared projected vertices.
                for (int idx = 0; idx < course.vertexCount; ++idx) {
                    view.camera.toCamera(course.vertices[idx], course.vertexPairs[idx].point);
                    view.camera.projectVertex(course.vertexPairs[idx].point, course.vertexPairs[idx]);
                }
                // Materials form a linked list; faces are drawn in list order and then in face
                // order within each node.
                for (node = course.materials; node != null; node = node.next) {
                    for (int idx = 0; idx < node.polyCount; ++idx) {
                        view.drawFace(node.faces[idx], course.vertexPairs, course.uvs, node.texture);
                    }
                }
            }
            
            // The top-down flag is drawn at its native size, offset right by half its width minus
            // 2 and up by half its height.
            if ((flags & 2) != 0) {
                Vertex pos = new Vertex();
                view.camera.toCamera(course.hole, pos.point);
                view.camera.projectVertex(pos.point, pos);
                view.drawSprite(tdFlagSprite, (pos.uv.screenX + tdFlagSprite.width / 2) - 2, pos.uv.screenY - tdFlagSprite.height / 2, tdFlagSprite.width, tdFlagSprite.height);
            }
            // Restores the full clip after drawing, undoing the strip clip that scrollCamera sets
            // before calling here.
            view.resetClip();
            
            if ((flags & 4) != 0) {
                // The overlay pass gets flags 0, so it never recurses further.
                drawLayer((byte)3, course, 0);
            }
            break;
            
        case 2: {
            view = altView;
            
            if ((flags & 8) != 0) {
                // Rows above the horizon get the sky strip, scrolled horizontally by yaw * 3; rows
                // from the horizon down get the backdrop tiles.
                int horizonY = view.camera.horizon();
                view.drawStripedRows(skySprite, view.camera.yaw * 3, 0, 0, view.width - 1, horizonY - 1);
                if ((flags & 32) != 0) {
                    view.drawTiledRows(waterSprite, 0, 0, 0, horizonY, view.width - 1, view.height - 1);
                } else {
                    view.drawTiledRows(outOfBoundsSprite, 0, 0, 0, horizonY, view.width - 1, view.height - 1);
                }
                for (int idx = 0; idx < course.vertexCount; ++idx) {
                    view.camera.toCamera(course.vertices[idx], course.vertexPairs[idx].point);
                    view.camera.projectVertex(course.vertexPairs[idx].point, course.vertexPairs[idx]);
                }
                for (node = course.materials; node != null; node = node.next) {
                    for (int idx = 0; idx < node.polyCount; ++idx) {
                        view.drawFace(node.faces[idx], course.vertexPairs, course.uvs, node.texture);
                    }
                }
            }
            
            Vertex pos = new Vertex();
            Vertex probe = new Vertex();
            int drop = 0;
            int spare = 0;
            // Bit 16 picks painter's order: when set, trees are drawn first and the hole and flag
            // over them; when clear, the hole and flag are drawn first and trees can cover them.
            if ((flags & 16) != 0) {
                if (course.treeMaterial != null && (flags & 1) != 0) {
                    // nearClip is swapped to defaultScale only for the tree pass and restored
                    // afterwards, so the rest of the drawing keeps the caller's value.
                    int savedScale = view.camera.nearClip;
                    view.camera.nearClip = defaultScale;
                    Point3 scl = new Point3();
                    for (int ti = 0; ti < course.treeMaterial.polyCount; ++ti) {
                        view.camera.toCamera(course.treeSamples[ti].center, pos.point);
                        // A centre that fails to project is marked with key -1 and skipped when
                        // drawing.
                        if (!view.camera.projectVertex(pos.point, pos)) {
                            course.treeSamples[ti].key = -1;
                        } else {
                            int startY = pos.uv.screenY;
                            // project a point 200 units lower to get the on-screen tree height
                            course.treeSamples[ti].center.y -= 200;
                            view.camera.toCamera(course.treeSamples[ti].center, pos.point);
                            view.camera.projectVertex(pos.point, pos);
                            course.treeSamples[ti].center.y += 200;
                            // The sprite width follows the sprite's aspect ratio, with a floor of
                            // 1. Example: a drop of 40 on a 16x32 sprite gives 40 * 16 / 32 = 20.
                            if ((spare = (drop = pos.uv.screenY - startY) * treeSprites[course.treeSamples[ti].shade].width / treeSprites[course.treeSamples[ti].shade].height) < 1) {
                                spare = 1;
                            }
                            // The depth key is the camera-space z of the second projected point;
                            // the sort below uses it. z holds the drawn width and weight the drawn
                            // height.
                            course.treeSamples[ti].key = pos.point.z;
                            course.treeSamples[ti].z = spare;
                            course.treeSamples[ti].weight = drop;
                            course.treeSamples[ti].x = pos.uv.screenX;
                            // The sprite's y is the second point's screen Y minus 1.5 times the
                            // pixel height: a drop of 40 and a screenY of 200 give 200 - 40 - 20 =
                            // 140.
                            course.treeSamples[ti].y = pos.uv.screenY - drop - (course.treeSamples[ti].weight >> 1);
                        }
                    }
                    // Sorted over the used range 0..polyCount-1 and drawn from the last index
                    // down, so whatever the sorter places last is painted first and overdrawn by
                    // earlier entries.
                    QuickSorter.sort(course.treeSamples, 0, course.treeMaterial.polyCount - 1);
                    for (int ti = course.treeMaterial.polyCount - 1; ti >= 0; --ti) {
                        if (course.treeSamples[ti].key != -1) {
                            view.drawSprite(treeSprites[course.treeSamples[ti].shade], course.treeSamples[ti].x, course.treeSamples[ti].y, course.treeSamples[ti].z, course.treeSamples[ti].weight);
                        }
                    }
                    view.camera.nearClip = savedScale;
                }
                
                view.camera.toCamera(course.hole, pos.point);
                // The hole marker is drawn only when the hole itself projects.
                if (view.camera.projectVertex(pos.point, pos)) {
                    // The pixel height comes from projecting a point 2 units above the hole,
                    // unless savedGap supplies it.
                    if (savedGap == 0) {
                        probe.point.set(course.hole);
                        probe.point.y += 2;
                        view.camera.toCamera(probe.point, probe.point);
                        if (view.camera.projectVertex(probe.point, probe)) {
                            drop = pos.uv.screenY - probe.uv.screenY;
                        }
                    } else {
                        drop = savedGap;
                        savedGap = 0;
                    }
                    // A non-positive height skips the sprite; otherwise the width follows the
                    // sprite's aspect ratio and the y argument is screenY - drop / 2 - 1.
                    if (drop > 0) {
                        spare = drop * holeSprite.width / holeSprite.height;
                        view.drawSprite(holeSprite, pos.uv.screenX, (pos.uv.screenY - (drop >> 1)) - 1, spare, drop);
                    }
                }
                
                if ((flags & 2) != 0) {
                    view.camera.toCamera(course.hole, pos.point);
                    if (view.camera.projectVertex(pos.point, pos)) {
                        probe.point.set(course.hole);
                        // The flag height is measured from a point toFixed4(4) = 64 units above
                        // the hole.
                        probe.point.y += toFixed4(4);
                        view.camera.toCamera(probe.point, probe.point);
                        if (view.camera.projectVertex(probe.point, probe) && (drop = pos.uv.screenY - probe.uv.screenY) > 0) {
                            int spriteW = drop * flagSprite.width / flagSprite.height;
                            view.drawSprite(flagSprite, pos.uv.screenX + spriteW / 2 - 1, (pos.uv.screenY - drop / 2) - 1, spriteW, drop);
                            // Moves the base one pixel up and left; the pole loop below writes in
                            // this adjusted column and ends at this adjusted row.
                            --pos.uv.screenX;
                            --pos.uv.screenY;
                            // draw the flag pole as a single scaled column straight into the buffer
                            if (probe.uv.screenX > view.clipX && probe.uv.screenX < view.clipX + view.clipWidth) {
                                // 16.16 fixed-point source step, since subtraction binds before
                                // the shift: (height - 1) << 16 divided by the pole length.
                                // Example: height 33 and drop 16 give 32 * 65536 / 16 = 131072,
                                // two source rows per screen row.
                                int step = (flagSprite.height - 1 << 16) / drop;
                                int srcOff = 0;
                                int yStart = probe.uv.screenY;
                                int yEnd = pos.uv.screenY;
                                // Rows above the clip are skipped by advancing srcOff by the same
                                // number of steps, which keeps the sampled rows aligned with the
                                // screen rows.
                                if (probe.uv.screenY < view.clipY) {
                                    srcOff = (view.clipY - probe.uv.screenY) * step;
                                    yStart = view.clipY;
                                }
                                if (pos.uv.screenY >= view.clipY + view.clipHeight) {
                                    yEnd = (view.clipY + view.clipHeight) - 1;
                                }
                                for (int row = yStart; row <= yEnd; ++row) {
                                    // Samples column 0 of each source row, so the pole takes the
                                    // sprite's left-edge colours.
                                    pixelBuffer[screenWidth * row + pos.uv.screenX] = flagSprite.pixels[(srcOff >> 16) * flagSprite.width];
                                    srcOff += step;
                                }
                            }
                        }
                    }
                }
            } else {
                // Same hole, flag and pole code as the branch above, only in the other order
                // relative to the trees; a change to one branch must be mirrored in the other.
                view.camera.toCamera(course.hole, pos.point);
                if (view.camera.projectVertex(pos.point, pos)) {
                    if (savedGap == 0) {
                        probe.point.set(course.hole);
                        probe.point.y += 2;
                        view.camera.toCamera(probe.point, probe.point);
                        if (view.camera.projectVertex(probe.point, probe)) {
                            drop = pos.uv.screenY - probe.uv.screenY;
                        }
                    } else {
                        drop = savedGap;
                        savedGap = 0;
                    }
                    if (drop > 0) {
                        spare = drop * holeSprite.width / holeSprite.height;
                        view.drawSprite(holeSprite, pos.uv.screenX, (pos.uv.screenY - (drop >> 1)) - 1, spare, drop);
                    }
                }
                
                if ((flags & 2) != 0) {
                    view.camera.toCamera(course.hole, pos.point);
                    if (view.camera.projectVertex(pos.point, pos)) {
                        probe.point.set(course.hole);
                        probe.point.y += toFixed4(4);
                        view.camera.toCamera(probe.point, probe.point);
                        if (view.camera.projectVertex(probe.point, probe) && (drop = pos.uv.screenY - probe.uv.screenY) > 0) {
                            int spriteW = drop * flagSprite.width / flagSprite.height;
                            view.drawSprite(flagSprite, pos.uv.screenX + spriteW / 2 - 1, (pos.uv.screenY - drop / 2) - 1, spriteW, drop);
                            --pos.uv.screenX;
                            --pos.uv.screenY;
                            if (probe.uv.screenX > view.clipX && probe.uv.screenX < view.clipX + view.clipWidth) {
                                int step = (flagSprite.height - 1 << 16) / drop;
                                int srcOff = 0;
                                int yStart = probe.uv.screenY;
                                int yEnd = pos.uv.screenY;
                                if (probe.uv.screenY < view.clipY) {
                                    srcOff = (view.clipY - probe.uv.screenY) * step;
                                    yStart = view.clipY;
                                }
                                if (pos.uv.screenY >= view.clipY + view.clipHeight) {
                                    yEnd = (view.clipY + view.clipHeight) - 1;
                                }
                                for (int row = yStart; row <= yEnd; ++row) {
                                    pixelBuffer[screenWidth * row + pos.uv.screenX] = flagSprite.pixels[(srcOff >> 16) * flagSprite.width];
                                    srcOff += step;
                                }
                            }
                        }
                    }
                }
                
                if (course.treeMaterial != null && (flags & 1) != 0) {
                    int savedScale = view.camera.nearClip;
                    view.camera.nearClip = defaultScale;
                    Point3 scl = new Point3();
                    for (int ti = 0; ti < course.treeMaterial.polyCount; ++ti) {
                        view.camera.toCamera(course.treeSamples[ti].center, pos.point);
                        if (!view.camera.projectVertex(pos.point, pos)) {
                            course.treeSamples[ti].key = -1;
                        } else {
                            int startY = pos.uv.screenY;
                            course.treeSamples[ti].center.y -= 200;
                            view.camera.toCamera(course.treeSamples[ti].center, pos.point);
                            view.camera.projectVertex(pos.point, pos);
                            course.treeSamples[ti].center.y += 200;
                            if ((spare = (drop = pos.uv.screenY - startY) * treeSprites[course.treeSamples[ti].shade].width / treeSprites[course.treeSamples[ti].shade].height) < 1) {
                                spare = 1;
                            }
                            course.treeSamples[ti].key = pos.point.z;
                            course.treeSamples[ti].z = spare;
                            course.treeSamples[ti].weight = drop;
                            course.treeSamples[ti].x = pos.uv.screenX;
                            course.treeSamples[ti].y = pos.uv.screenY - drop - (course.treeSamples[ti].weight >> 1);
                        }
                    }
                    QuickSorter.sort(course.treeSamples, 0, course.treeMaterial.polyCount - 1);
                    for (int ti = course.treeMaterial.polyCount - 1; ti >= 0; --ti) {
                        if (course.treeSamples[ti].key != -1) {
                            view.drawSprite(treeSprites[course.treeSamples[ti].shade], course.treeSamples[ti].x, course.treeSamples[ti].y, course.treeSamples[ti].z, course.treeSamples[ti].weight);
                        }
                    }
                    view.camera.nearClip = savedScale;
                }
            }
            
            // The overlay is drawn last, so it covers this view.
            if ((flags & 4) != 0) {
                drawLayer((byte)3, course, 0);
            }
            break;
        }
            
        case 3: {
            // Layer 3 needs drawScene to have created overlayView; it draws no backdrop and does
            // not reset the clip.
            view = overlayView;
            for (int idx = 0; idx < course.vertexCount; ++idx) {
                view.camera.toCamera(course.vertices[idx], course.vertexPairs[idx].point);
                view.camera.projectVertex(course.vertexPairs[idx].point, course.vertexPairs[idx]);
            }
            for (node = course.materials; node != null; node = node.next) {
                for (int idx = 0; idx < node.polyCount; ++idx) {
                    view.drawFace(node.faces[idx], course.vertexPairs, course.uvs, node.texture);
                }
            }
            Vertex pos = new Vertex();
            view.camera.toCamera(course.hole, pos.point);
            view.camera.projectVertex(pos.point, pos);
            view.drawSprite(tdFlagSprite, (pos.uv.screenX + tdFlagSprite.width / 2) - 2, pos.uv.screenY - tdFlagSprite.height / 2, tdFlagSprite.width, tdFlagSprite.height);
            break;
        }
        }
    }
    
    /**
     * Sets the view's focal value from a bounding box and writes the box centre to mid; layers
     * other than 1 and 3 return without touching mid.
     */
    public static final void setupDepth(byte layer, int base, int scale, Point3 start, Point3 end, Point3 mid) {
        Rasterizer view = null;
        switch (layer) {
        case 1:
            view = mainView;
            break;
        default:
            return;
        case 3:
            view = overlayView;
            break;
        }
        // Precedence makes this (end + start) >> 1, an arithmetic-shift average. Example: start
        // (0,0,0) and end (300,0,400) give mid (150,0,200).
        mid.x = end.x + start.x >> 1;
        mid.y = end.y + start.y >> 1;
        mid.z = end.z + start.z >> 1;
        // Only X and Z enter the distance, 300² + 400² = 250000 in the example; the sum overflows
        // int once it passes 2147483647, for instance with spans of 40000 on both axes.
        int distSq = (end.x - start.x) * (end.x - start.x) + (end.z - start.z) * (end.z - start.z);
        view.camera.focal = base + Trig.newtonSqrt(distSq) * scale;
    }
    
    /**
     * Changes focal only for perspective cameras; for other cameras and for unknown layers the
     * call has no effect.
     */
    public static final void setLayerDepth(byte layer, int depth) {
        switch (layer) {
        case 1:
            if (mainView.camera.perspective) {
                mainView.camera.focal = depth;
            }
            break;
        case 2:
            if (altView.camera.perspective) {
                altView.camera.focal = depth;
            }
            break;
        case 3:
            if (overlayView.camera.perspective) {
                overlayView.camera.focal = depth;
            }
            break;
        }
    }
    
    /**
     * Moves the main camera's eye to target and updates mainView according to how far its
     * projected position moved since the previous call.
     */
    public static final void scrollCamera(Course course, Point3 target, boolean snap, int flags) {
        mainView.camera.setEye(target.x, target.y, target.z);
        // The last values are updated before the early return below, so the next call measures
        // from this position even when nothing moved.
        int dx = mainView.camera.projX - mainView.camera.lastX;
        int dy = mainView.camera.projY - mainView.camera.lastY;
        mainView.camera.lastX = mainView.camera.projX;
        mainView.camera.lastY = mainView.camera.projY;
        if (dy == 0 && dx == 0) {
            return;
        }
        // small moves shift the existing pixels and redraw only the uncovered strips
        if (!snap && dx < mainView.clipWidth && dx > -mainView.clipWidth && dy < mainView.clipHeight && dy > -mainView.clipHeight) {
            // scrollX and scrollY accumulate the total shift on the camera.
            mainView.camera.scrollX += dx;
            mainView.camera.scrollY += dy;
            // Indexing treats pixelBuffer as rows of mainView.width pixels from offset 0 over
            // mainView.area pixels. The copy runs forward for dy > 0 and backward for dy < 0, so
            // no source pixel is overwritten before it is read.
            if (dy > 0) {
                // Example: width 176 and dy 3 give a shift of 528 bytes.
                int shift = mainView.width * dy;
                int count = mainView.area - shift;
                for (int idx = 0; idx < count; ++idx) {
                    pixelBuffer[idx] = pixelBuffer[idx + shift];
                }
            } else if (dy < 0) {
                int shift = mainView.width * -dy;
                int count = 0;
                for (int idx = mainView.area - 1; idx >= shift; --idx) {
                    pixelBuffer[idx] = pixelBuffer[idx - shift];
                }
            }
            // The horizontal shift runs row by row with the same direction rule as the vertical
            // copy.
            if (dx > 0) {
                for (int row = 0; row < mainView.height; ++row) {
                    int rowStart = row * mainView.width;
                    for (int col = 0; col < mainView.width - dx; ++col) {
                        pixelBuffer[rowStart + col] = pixelBuffer[rowStart + col + dx];
                    }
                }
            } else if (dx < 0) {
                for (int row = 0; row < mainView.height; ++row) {
                    int rowStart = row * mainView.width;
                    for (int col = mainView.width - 1; col >= -dx; --col) {
                        pixelBuffer[rowStart + col] = pixelBuffer[rowStart + col + dx];
                    }
                }
            }
            // Each exposed strip is redrawn by clipping mainView to it and calling drawLayer(1),
            // which resets the clip on exit; a diagonal move redraws two strips that overlap at
            // the corner.
            if (dx > 0) {
                mainView.setClip(mainView.width - dx, 0, dx, mainView.height);
                drawLayer((byte)1, course, flags);
            } else if (dx < 0) {
                mainView.setClip(0, 0, -dx, mainView.height);
                drawLayer((byte)1, course, flags);
            }
            if (dy > 0) {
                mainView.setClip(0, mainView.height - dy, mainView.width, dy);
                drawLayer((byte)1, course, flags);
                return;
            }
            if (dy < 0) {
                mainView.setClip(0, 0, mainView.width, -dy);
                drawLayer((byte)1, course, flags);
                return;
            }
        } else {
            // snap, or a move of at least a full view width or height, redraws the whole layer.
            drawLayer((byte)1, course, flags);
        }
    }
    
    /**
     * Multiplies by 16 through a left shift: toFixed4(17) = 272.
     */
    public static final int toFixed4(int value) {
        return value << 4;
    }
    
    /**
     * Arithmetic shift right by 12, rounding toward negative infinity: -1 gives -1 and 4095 gives
     * 0.
     */
    public static final int fromFixed12(int value) {
        return value >> 12;
    }
    
    /**
     * Multiplies by 4096; magnitudes above 524287 overflow int.
     */
    public static final int toFixed12(int value) {
        return value << 12;
    }
    
    /**
     * Sets the camera's nearClip to value * 256, the same unit defaultScale uses; unknown layers
     * are ignored.
     */
    public static final void setLayerScrollX(byte layer, int value) {
        switch (layer) {
        case 1:
            mainView.camera.nearClip = value * 256;
            break;
        case 2:
            altView.camera.nearClip = value * 256;
            break;
        case 3:
            overlayView.camera.nearClip = value * 256;
            break;
        }
    }
    
    /**
     * Layer 3 needs drawScene to have run first, since overlayView starts as null.
     */
    public static final void moveLayer(byte layer, int x, int y, int z) {
        switch (layer) {
        case 1:
            mainView.camera.setEye(x, y, z);
            break;
        case 2:
            altView.camera.setEye(x, y, z);
            break;
        case 3:
            overlayView.camera.setEye(x, y, z);
            break;
        }
    }
    
    public static final void moveLayerTo(byte layer, int x, int y) {
        switch (layer) {
        case 1:
            mainView.camera.setAngles(x, y);
            break;
        case 2:
            altView.camera.setAngles(x, y);
            break;
        case 3:
            overlayView.camera.setAngles(x, y);
            break;
        }
    }
    
    /**
     * Projects a world point into vertex for the chosen layer; the projectVertex result is
     * dropped, so this call does not report whether the point was visible.
     */
    public static final void placeLayer(byte layer, Point3 point, Vertex vertex) {
        switch (layer) {
        case 1:
            mainView.camera.toCamera(point, vertex.point);
            mainView.camera.projectVertex(vertex.point, vertex);
            break;
        case 2:
            altView.camera.toCamera(point, vertex.point);
            altView.camera.projectVertex(vertex.point, vertex);
            break;
        case 3:
            overlayView.camera.toCamera(point, vertex.point);
            overlayView.camera.projectVertex(vertex.point, vertex);
            break;
        }
    }
    
    /**
     * Finds the height and normal of the first upward-facing course face under the probe's X/Z
     * position and stores them in probe with the node's flags. When no face matches, type is 0 and
     * y and normal keep their previous values.
     */
    public static final void findGroundHit(Course course, SurfaceProbe probe) {
        probe.type = 0;
        for (RenderNode node = course.materials; node != null; node = node.next) {
            for (int idx = 0; idx < node.polyCount; ++idx) {
                // upward-facing triangle whose edges all have the probe on the inner side
                if (node.faces[idx].normal.y > 0 && (course.vertices[node.faces[idx].vertexIndices[0]].x - course.vertices[node.faces[idx].vertexIndices[2]].x) * (probe.z - course.vertices[node.faces[idx].vertexIndices[2]].z) <= (course.vertices[node.faces[idx].vertexIndices[0]].z - course.vertices[node.faces[idx].vertexIndices[2]].z) * (probe.x - course.vertices[node.faces[idx].vertexIndices[2]].x) && (course.vertices[node.faces[idx].vertexIndices[1]].x - course.vertices[node.faces[idx].vertexIndices[0]].x) * (probe.z - course.vertices[node.faces[idx].vertexIndices[0]].z) <= (course.vertices[node.faces[idx].vertexIndices[1]].z - course.vertices[node.faces[idx].vertexIndices[0]].z) * (probe.x - course.vertices[node.faces[idx].vertexIndices[0]].x) && (course.vertices[node.faces[idx].vertexIndices[2]].x - course.vertices[node.faces[idx].vertexIndices[1]].x) * (probe.z - course.vertices[node.faces[idx].vertexIndices[1]].z) <= (course.vertices[node.faces[idx].vertexIndices[2]].z - course.vertices[node.faces[idx].vertexIndices[1]].z) * (probe.x - course.vertices[node.faces[idx].vertexIndices[1]].x)) {
                    // Solves the face plane through vertex 0 for y: ny*y = nx*(v0.x - px) +
                    // ny*v0.y + nz*(v0.z - pz), with each normal component shifted right by 6 to
                    // keep the products inside int. Example: nx = nz = 0, ny >> 6 = 64 and v0.y =
                    // 500 give 64 * 500 / 64 = 500.
                    probe.y = (node.faces[idx].normal.x >> 6) * (course.vertices[node.faces[idx].vertexIndices[0]].x - probe.x) + (node.faces[idx].normal.y >> 6) * course.vertices[node.faces[idx].vertexIndices[0]].y + (node.faces[idx].normal.z >> 6) * (course.vertices[node.faces[idx].vertexIndices[0]].z - probe.z);
                    // A normal.y between 1 and 63 shifts to 0, and this integer division then
                    // throws ArithmeticException.
                    probe.y /= node.faces[idx].normal.y >> 6;
                    probe.normal.set(node.faces[idx].normal);
                    // The first match wins; faces later in the list are not checked.
                    probe.type = node.flags;
                    return;
                }
            }
        }
    }
    
    /**
     * Reads a course description. It returns false if the stream cannot be opened, a checked read
     * reports -1, a surface type lies outside 0..4, or any exception occurs; fields written before
     * the failure keep their new values.
     */
    public static final boolean loadMaterials(String path) {
        InputStream in;
        if ((in = Archive.openStream(path)) == null) {
            return false;
        }
        try {
            // tmp is reused for every fixed-size read of up to 3 bytes.
            byte[] tmp = new byte[3];
            // Three leading bytes are consumed before the label length.
            Archive.readBytes(in, 0, tmp, 0, 3);
            String header = new String(tmp);
            
            Archive.readBytes(in, 0, tmp, 0, 1);
            // The stored length is one less than the label's size: a stored 5 reads 6 bytes.
            byte[] label = new byte[(tmp[0] & 0xFF) + 1];
            if (-1 != Archive.readBytes(in, 0, label, 0, label.length)) {
                String labelStr = new String(label);
                
                int idx;
                for (idx = 0; idx < 18; ++idx) {
                    // in.read() returns -1 at end of stream, and the cast stores that as a par of
                    // -1.
                    holePars[idx] = (byte)in.read();
                }
                
                for (idx = 0; idx < 18; ++idx) {
                    Archive.readBytes(in, 0, tmp, 0, 2);
                    // Yardage is little-endian: the bytes 0x9C, 0x01 give 0x019C = 412.
                    holeYards[idx] = (short)((tmp[1] & 0xFF) << 8 | tmp[0] & 0xFF);
                }
                
                for (idx = 0; idx < 4; ++idx) {
                    Archive.readBytes(in, 0, tmp, 0, 1);
                    surfaceTypes[idx] = tmp[0];
                    // Type 0 reads nothing, so earlier values stay; 1 reads three gradient pairs,
                    // a colour and a flag; 2 reads the same plus a second colour; 3 zeroes the
                    // gradients and reads a colour and a flag; 4 zeroes the gradients and colour
                    // and reads a flag and an extra byte.
                    switch (surfaceTypes[idx]) {
                    case 0:
                        break;
                    case 1:
                        for (int subIdx = 0; subIdx < 3; ++subIdx) {
                            Archive.readBytes(in, 0, tmp, 0, 2);
                            // Puts the two little-endian bytes in the top 16 bits and shifts back
                            // arithmetically to sign-extend: the bytes 0xFE, 0xFF give -2.
                            gradientA[idx][subIdx] = ((tmp[1] & 0xFF) << 24 | (tmp[0] & 0xFF) << 16) >> 16;
                            Archive.readBytes(in, 0, tmp, 0, 2);
                            gradientB[idx][subIdx] = ((tmp[1] & 0xFF) << 24 | (tmp[0] & 0xFF) << 16) >> 16;
                        }
                        Archive.readBytes(in, 0, tmp, 0, 3);
                        surfaceColors[idx][0] = tmp[0];
                        surfaceColors[idx][1] = tmp[1];
                        surfaceColors[idx][2] = tmp[2];
                        Archive.readBytes(in, 0, tmp, 0, 1);
                        surfaceFlags[idx] = tmp[0];
                        break;
                    case 2:
                        for (int subIdx = 0; subIdx < 3; ++subIdx) {
                            Archive.readBytes(in, 0, tmp, 0, 2);
                            gradientA[idx][subIdx] = ((tmp[1] & 0xFF) << 24 | (tmp[0] & 0xFF) << 16) >> 16;
                            Archive.readBytes(in, 0, tmp, 0, 2);
                            gradientB[idx][subIdx] = ((tmp[1] & 0xFF) << 24 | (tmp[0] & 0xFF) << 16) >> 16;
                        }
                        Archive.readBytes(in, 0, tmp, 0, 3);
                        surfaceColors[idx][0] = tmp[0];
                        surfaceColors[idx][1] = tmp[1];
                        surfaceColors[idx][2] = tmp[2];
                        Archive.readBytes(in, 0, tmp, 0, 3);
                        surfaceColors2[idx][0] = tmp[0];
                        surfaceColors2[idx][1] = tmp[1];
                        surfaceColors2[idx][2] = tmp[2];
                        Archive.readBytes(in, 0, tmp, 0, 1);
                        surfaceFlags[idx] = tmp[0];
                        break;
                    case 3:
                        for (int subIdx = 0; subIdx < 3; ++subIdx) {
                            gradientA[idx][subIdx] = 0;
                            gradientB[idx][subIdx] = 0;
                        }
                        Archive.readBytes(in, 0, tmp, 0, 3);
                        surfaceColors[idx][0] = tmp[0];
                        surfaceColors[idx][1] = tmp[1];
                        surfaceColors[idx][2] = tmp[2];
                        Archive.readBytes(in, 0, tmp, 0, 1);
                        surfaceFlags[idx] = tmp[0];
                        break;
                    case 4:
                        for (int subIdx = 0; subIdx < 3; ++subIdx) {
                            gradientA[idx][subIdx] = 0;
                            gradientB[idx][subIdx] = 0;
                        }
                        surfaceColors[idx][0] = 0;
                        surfaceColors[idx][1] = 0;
                        surfaceColors[idx][2] = 0;
                        Archive.readBytes(in, 0, tmp, 0, 2);
                        // Type 4 takes the flag from the first byte and the extra value from the
                        // second.
                        surfaceFlags[idx] = tmp[0];
                        surfaceExtras[idx] = tmp[1];
                        break;
                    default:
                        return false;
                    }
                    
                    // rebuild a length-prefixed buffer so the name can be read with readUTF
                    Archive.readBytes(in, 0, tmp, 0, 2);
                    // The name length is stored little-endian, but readUTF expects a big-endian
                    // prefix, so the two bytes are swapped into utfData[0..1]. Example: 0x05, 0x00
                    // becomes 0x00, 0x05 for a 5-byte name.
                    int utfLen = (tmp[1] & 0xFF) << 8 | tmp[0] & 0xFF;
                    byte[] utfData = new byte[utfLen + 2];
                    utfData[0] = (byte)(tmp[1] & 0xFF);
                    utfData[1] = (byte)(tmp[0] & 0xFF);
                    // A failed name read returns false after the earlier surfaces were already
                    // stored.
                    if (-1 == Archive.readBytes(in, 0, utfData, 2, utfLen)) {
                        return false;
                    }
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(utfData);
                    DataInputStream dataIn = new DataInputStream(byteIn);
                    // A malformed name is ignored and leaves that entry's previous name in place.
                    try {
                        surfaceNames[idx] = dataIn.readUTF();
                    } catch (Exception e) {
                    }
                }
                // All four records were parsed.
                return true;
            }
            // Reached when the label read reports -1.
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            // The stream is closed on every exit path, and errors from close are ignored.
            if (in != null) {
                try { in.close(); } catch (Exception e) {}
            }
        }
    }
    
    /**
     * Reads a length-prefixed label, then two bytes that become golferPrefix in the platform
     * default charset. It returns false if the stream cannot be opened, the label read reports -1
     * or an exception occurs; golferPrefix changes only after the label has been read.
     */
    public static final boolean loadGolferPrefix(String path) {
        InputStream in;
        if ((in = Archive.openStream(path)) == null) {
            return false;
        }
        try {
            byte[] tmp = new byte[3];
            Archive.readBytes(in, 0, tmp, 0, 1);
            // Same length rule as loadMaterials: the stored value plus one bytes are read.
            byte[] label = new byte[(tmp[0] & 0xFF) + 1];
            if (-1 == Archive.readBytes(in, 0, label, 0, label.length)) {
                return false;
            }
            String labelStr = new String(label);
            Archive.readBytes(in, 0, tmp, 0, 2);
            golferPrefix = new String(tmp, 0, 2);
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e) {}
            }
        }
        return true;
    }
}
