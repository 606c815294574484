/*
 * Draws and drives a golf scorecard overlay: open picks a title, parks the ball's mode and chooses
 * which holes are visible, paint redraws the whole card only while dirty is set, and handleKey
 * scrolls the visible window or closes the card and hands control back to play or to the menu.
 * There are two layouts. The two-block card, used when phase is not 1 or tileY is 3, shows a
 * window of front-nine holes with the matching back-nine holes beneath. The single-row card shows
 * three holes taken from a round grid entry. The static geometry is computed in the constructor
 * from the screen width and shared by every instance, and open must run before paint and handleKey
 * because it sets the window, offsets and saved ball mode they rely on.
 */
import javax.microedition.lcdui.Graphics;

public final class ScorecardPanel {
    /**
     * Owning hole screen; every read of course data, strokes, phase and the current hole goes
     * through it, and closing hands control back through its midlet.
     */
    HoleScreen game;
    /**
     * Set by open. In mode 1 the card gets its own title and returns to screen 0 on close; mode 0
     * is the in-play card, which may finish the round or resume the hole.
     */
    int mode;
    /**
     * Ball mode saved by open before it forces the ball into mode 3; handleKey writes it back when
     * the card closes.
     */
    byte savedState;
    /**
     * paint redraws only while this is set and clears it, so every change to the window, offsets
     * or mode must set it again.
     */
    boolean dirty = true;
    /**
     * Set by open and cleared by the closing keys in handleKey.
     */
    boolean active = false;
    /**
     * Leftmost visible front-nine hole number, 1-based. lastHole is exclusive, so the window runs
     * from firstHole to lastHole - 1, and the back-nine block shows each of those holes plus 9.
     */
    int firstHole;
    int lastHole;
    /**
     * Number of hole cells painted: columnsPerPage in the two-block card, 3 in the single-row
     * card.
     */
    int holeCount;
    /**
     * Shifts applied to the card; the single-row layout moves it 30 pixels down and one 17-pixel
     * cell pitch inward.
     */
    int yOffset;
    int xOffset;
    /**
     * Number of 17-pixel hole columns that fit beside the label column while leaving at least 24
     * pixels for the total column.
     */
    public static int columnsPerPage;
    /**
     * Holds the screen width only until the constructor runs, which replaces it with a fixed
     * 66-pixel label column.
     */
    public static int labelWidth = GameCanvas.screenWidth;
    /**
     * Width of the total column: whatever remains after the label column, its 1-pixel gap and the
     * hole columns.
     */
    public static int cellWidth;
    String title;

    public ScorecardPanel(HoleScreen game) {
        this.game = game;
        labelWidth = 66;
        // Each hole column is a 16-pixel cell plus a 1-pixel gap, and 24 pixels are kept for
        // totals. With a 176-pixel screen this gives (176 - 91) / 17 = 5 columns.
        columnsPerPage = (GameCanvas.screenWidth - (labelWidth + 1 + 24)) / 17;
        // Continuing the example, 176 - (67 + 85) = 24. Any remainder of the division widens the
        // total column instead of being left blank, so it stays between 24 and 40 pixels.
        cellWidth = GameCanvas.screenWidth - (labelWidth + 1 + (17 * columnsPerPage));
    }

    /**
     * Prepares the card for display. It picks the title, may save statistics and advance the shot
     * state, switches to screen 1, parks the ball mode and recomputes the visible window. Mode 1
     * never calls updateShot.
     */
    public final void open(int mode) {
        this.active = true;
        // Statistics are saved only for the in-play card outside phase 1, and only when
        // currentHole is not 19.
        if (mode == 0 && this.game.phase != 1 && this.game.currentHole != 19) {
            this.game.midlet.game.catalog.stats.save();
        }
        if (mode == 1) {
            this.title = this.game.midlet.gameTexts[9][1];
        } else if (this.game.currentHole == this.game.lastHole) {
            if (this.game.phase == 1) {
                this.game.updateShot();
            }
            this.title = this.game.midlet.gameTexts[9][0];
            this.game.holed = true;
        } else {
            // holed is read only after updateShot, so the title reflects whatever state that call
            // leaves.
            this.game.updateShot();
            if (this.game.holed) {
                this.title = this.game.midlet.gameTexts[9][0];
            } else {
                this.title = this.game.midlet.gameTexts[9][2];
            }
        }
        this.game.midlet.game.switchScreen((byte) 1);
        // The mode is saved before it is overwritten so that handleKey can restore it. The ball
        // stays in mode 3 while the card is shown.
        this.savedState = this.game.ball.mode;
        this.game.ball.mode = 3;
        this.mode = mode;
        // Two-block layout: the window is centred on the current hole as far as the ends of the
        // front nine allow.
        if (this.game.phase != 1 || this.game.tileY == 3) {
            // Half the page, rounded up; with 5 columns this is 3.
            int row = (columnsPerPage / 2) + (columnsPerPage % 2);
            int start = this.game.currentHole;
            // Back-nine holes share columns with front-nine holes, so holes 10 to 18 fold onto 1
            // to 9.
            if (this.game.currentHole >= 10) {
                start = this.game.currentHole - 9;
            }
            this.firstHole = 1;
            // Example with 5 columns and currentHole 14: start is 5, so firstHole becomes 1 + 5 -
            // 3 = 3. Since 3 + 5 does not exceed 10, holes 3 to 7 and 12 to 16 are shown.
            if (start > row) {
                this.firstHole += start - row;
                // If the centred window would run past hole 9, it is pulled back to start -
                // columnsPerPage before the clamps below.
                if (this.firstHole + columnsPerPage > 10) {
                    this.firstHole = start - columnsPerPage;
                }
            }
            // The final clamps keep firstHole between 1 and 10 - columnsPerPage, so the window
            // always stays inside holes 1 to 9.
            if (this.firstHole < 1) {
                this.firstHole = 1;
            }
            if (this.firstHole > 10 - columnsPerPage) {
                this.firstHole = 10 - columnsPerPage;
            }
            this.lastHole = this.firstHole + columnsPerPage;
            this.holeCount = columnsPerPage;
            this.yOffset = 15;
            this.xOffset = 0;
        } else {
            // the totals box after the three hole cells
            this.lastHole = this.firstHole + columnsPerPage;
            // The single-row layout keeps the previous firstHole and paints only three grid holes,
            // drawn 30 pixels lower and indented by one 17-pixel cell pitch.
            this.holeCount = 3;
            this.yOffset = 30;
            this.xOffset = 17;
        }
        this.dirty = true;
    }

    /**
     * Repaints the whole card only when dirty is set, so repeated calls between changes draw
     * nothing. Drawing goes in this order: background, row strips and cells, captions, per-hole
     * values, totals, then the scroll arrows.
     */
    public final void paint(Graphics g) {
        if (this.dirty) {
            this.dirty = false;
            int hidx = this.firstHole;
            // Exclusive end of the visible window; it also fixes where the total column starts.
            int endHidx = this.lastHole;
            g.setColor(-16777216);
            // Clears the full screen so that no earlier frame shows through the 1-pixel gaps
            // between strips.
            g.fillRect(0, 0, this.game.width, this.game.height);
            g.setColor(-13421773);
            // Label strips: rows 31, 39 and 47 form the header rows, and rows 62 and 70 hold
            // strokes and score. Each strip is 7 pixels tall on an 8-pixel pitch, which leaves
            // 1-pixel gaps.
            g.fillRect(0 + this.xOffset, 31 + this.yOffset, labelWidth, 7);
            g.fillRect(0 + this.xOffset, 39 + this.yOffset, labelWidth, 7);
            g.fillRect(0 + this.xOffset, 47 + this.yOffset, labelWidth, 7);
            g.fillRect(0 + this.xOffset, 62 + this.yOffset, labelWidth, 7);
            g.fillRect(0 + this.xOffset, 70 + this.yOffset, labelWidth, 7);
            if (this.game.phase != 1 || this.game.tileY == 3) {
                // The second block sits 61 pixels lower and holds the back-nine rows. It is drawn
                // only in the two-block layout, and without xOffset.
                g.fillRect(0, 92 + this.yOffset, labelWidth, 7);
                g.fillRect(0, 100 + this.yOffset, labelWidth, 7);
                g.fillRect(0, 108 + this.yOffset, labelWidth, 7);
                g.fillRect(0, 123 + this.yOffset, labelWidth, 7);
                g.fillRect(0, 131 + this.yOffset, labelWidth, 7);
            }
            // The total column starts right after the visible hole columns. With 5 columns this is
            // 67 + 85 = 152.
            int x2 = labelWidth + 1 + (17 * (endHidx - hidx));
            int w = cellWidth;
            // In the single-row layout the 17-pixel xOffset is subtracted here but added to the
            // label strips, so both move inward by one cell pitch.
            g.fillRect(x2 - this.xOffset, 31 + this.yOffset, w, 7);
            g.fillRect(x2 - this.xOffset, 39 + this.yOffset, w, 7);
            g.fillRect(x2 - this.xOffset, 47 + this.yOffset, w, 7);
            g.fillRect(x2 - this.xOffset, 62 + this.yOffset, w, 7);
            g.fillRect(x2 - this.xOffset, 70 + this.yOffset, w, 7);
            if (this.game.phase != 1 || this.game.tileY == 3) {
                g.fillRect(x2, 92 + this.yOffset, w, 7);
                g.fillRect(x2, 100 + this.yOffset, w, 7);
                g.fillRect(x2, 108 + this.yOffset, w, 7);
                g.fillRect(x2, 123 + this.yOffset, w, 7);
                g.fillRect(x2, 131 + this.yOffset, w, 7);
            }
            g.setColor(-10066330);
            int x3 = 0;
            // Draws one 16-pixel cell per painted hole column in every strip, in a shade separate
            // from the label and total strips.
            while (x3 < this.holeCount) {
                g.fillRect(labelWidth + 1 + (x3 * 17) + this.xOffset, 31 + this.yOffset, 16, 7);
                g.fillRect(labelWidth + 1 + (x3 * 17) + this.xOffset, 39 + this.yOffset, 16, 7);
                g.fillRect(labelWidth + 1 + (x3 * 17) + this.xOffset, 47 + this.yOffset, 16, 7);
                g.fillRect(labelWidth + 1 + (x3 * 17) + this.xOffset, 62 + this.yOffset, 16, 7);
                g.fillRect(labelWidth + 1 + (x3 * 17) + this.xOffset, 70 + this.yOffset, 16, 7);
                if (this.game.phase != 1 || this.game.tileY == 3) {
                    g.fillRect(labelWidth + 1 + (x3 * 17), 92 + this.yOffset, 16, 7);
                    g.fillRect(labelWidth + 1 + (x3 * 17), 100 + this.yOffset, 16, 7);
                    g.fillRect(labelWidth + 1 + (x3 * 17), 108 + this.yOffset, 16, 7);
                    g.fillRect(labelWidth + 1 + (x3 * 17), 123 + this.yOffset, 16, 7);
                    g.fillRect(labelWidth + 1 + (x3 * 17), 131 + this.yOffset, 16, 7);
                }
                x3++;
            }
            MenuScreen.painter.setFontStyle(0);
            MenuScreen.painter.drawText(this.game.midlet.gameTexts[9][3], g, -1, 10, false, false, false);
            MenuScreen.painter.setFontStyle(1);
            if (this.game.phase != 1) {
                MenuScreen.painter.drawText(this.game.midlet.game.catalog.tracks.names[this.game.courseIndex], g, -1, 24, false, false, false);
            } else {
                MenuScreen.painter.drawText(this.game.midlet.game.catalog.tracks.names[this.game.courseIndex], g, -1, 24, false, false, false);
            }
            // Row captions in the label column; the second block repeats the first block's
            // captions for the back nine.
            MenuScreen.painter.drawText(this.game.midlet.gameTexts[8][6], g, 2 + this.xOffset, 32 + this.yOffset, false, false, false);
            MenuScreen.painter.drawText(this.game.midlet.gameTexts[9][4], g, 2 + this.xOffset, 40 + this.yOffset, false, false, false);
            MenuScreen.painter.drawText(this.game.midlet.gameTexts[8][7], g, 2 + this.xOffset, 48 + this.yOffset, false, false, false);
            if (this.game.phase != 1 || this.game.tileY == 3) {
                MenuScreen.painter.drawText(this.game.midlet.gameTexts[8][6], g, 2, 93 + this.yOffset, false, false, false);
                MenuScreen.painter.drawText(this.game.midlet.gameTexts[9][4], g, 2, 101 + this.yOffset, false, false, false);
                MenuScreen.painter.drawText(this.game.midlet.gameTexts[8][7], g, 2, 109 + this.yOffset, false, false, false);
            }
            // The ball's label names the stroke row in each block.
            MenuScreen.painter.drawText(this.game.ball.label, g, 2 + this.xOffset, 63 + this.yOffset, false, false, false);
            if (this.game.phase != 1 || this.game.tileY == 3) {
                MenuScreen.painter.drawText(this.game.ball.label, g, 2, 124 + this.yOffset, false, false, false);
                MenuScreen.painter.drawText(this.game.midlet.gameTexts[9][5], g, GameCanvas.screenWidth - 1, 24 + this.yOffset, true, false, false);
                MenuScreen.painter.drawText(this.game.midlet.gameTexts[9][6], g, GameCanvas.screenWidth - 1, 85 + this.yOffset, true, false, false);
                MenuScreen.painter.drawText(this.game.midlet.gameTexts[9][7], g, GameCanvas.screenWidth - 1, 93 + this.yOffset, true, false, false);
                MenuScreen.painter.drawText(this.game.midlet.gameTexts[8][7], g, 2, 101 + this.yOffset, true, false, false);
                MenuScreen.painter.drawText(this.game.midlet.gameTexts[8][7], g, 2, 101 + this.yOffset, true, false, false);
            }
            MenuScreen.painter.drawText(this.game.midlet.gameTexts[9][8], g, (GameCanvas.screenWidth - 1) - this.xOffset, 32 + this.yOffset, true, false, false);
            // The title goes on the bottom line. It is anchored to the right edge in mode 1 and to
            // x = 1 otherwise.
            if (this.mode == 1) {
                MenuScreen.painter.drawText(this.title, g, GameCanvas.screenWidth, this.game.height - 8, true, false, false);
            } else {
                MenuScreen.painter.drawText(this.title, g, 1, this.game.height - 8, false, false, false);
            }
            // Single-row layout: each of the three columns reads its hole through the round grid
            // entry at tileX, tileY.
            if (this.game.phase == 1 && this.game.tileY != 3) {
                // holes listed by the grid cell, or a fixed run starting at hole 16
                if (this.game.midlet.game.catalog.grid.rounds[this.game.tileX][this.game.tileY].holes[0] != -2) {
                    int col = 0;
                    while (col < this.holeCount) {
                        // Hole numbers are 1-based. Single-digit numbers are drawn at 78 and
                        // two-digit numbers at 80, the same offsets the two-block layout uses for
                        // the front and back nine.
                        if (this.game.midlet.game.catalog.grid.rounds[this.game.tileX][this.game.tileY].holes[col] < 10) {
                            MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.midlet.game.catalog.grid.rounds[this.game.tileX][this.game.tileY].holes[col]).toString(), g, 78 + (17 * col) + this.xOffset, 32 + this.yOffset, true, false, false);
                        } else {
                            MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.midlet.game.catalog.grid.rounds[this.game.tileX][this.game.tileY].holes[col]).toString(), g, 80 + (17 * col) + this.xOffset, 32 + this.yOffset, true, false, false);
                        }
                        // Each listed hole number minus 1 indexes the course's par, distance and
                        // stroke arrays.
                        MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.midlet.game.catalog.tracks.pars[this.game.courseIndex][this.game.midlet.game.catalog.grid.rounds[this.game.tileX][this.game.tileY].holes[col] - 1]).toString(), g, 78 + (17 * col) + this.xOffset, 48 + this.yOffset, true, false, false);
                        // Stored distances are converted through the fixed-point helpers only when
                        // useYards is set; otherwise the stored value is printed unchanged.
                        if (this.game.useYards) {
                            MenuScreen.painter.drawText(new StringBuffer().append("").append(FixedMath.metresToYards(FixedMath.toFixed(this.game.midlet.game.catalog.tracks.yards[this.game.courseIndex][this.game.midlet.game.catalog.grid.rounds[this.game.tileX][this.game.tileY].holes[col] - 1]))).toString(), g, 83 + (17 * col) + this.xOffset, 40 + this.yOffset, true, false, false);
                        } else {
                            MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.midlet.game.catalog.tracks.yards[this.game.courseIndex][this.game.midlet.game.catalog.grid.rounds[this.game.tileX][this.game.tileY].holes[col] - 1]).toString(), g, 83 + (17 * col) + this.xOffset, 40 + this.yOffset, true, false, false);
                        }
                        // A zero stroke count marks an unplayed hole and leaves its cell blank.
                        if (this.game.ball.holeStrokes[this.game.midlet.game.catalog.grid.rounds[this.game.tileX][this.game.tileY].holes[col] - 1] != 0) {
                            MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.ball.holeStrokes[this.game.midlet.game.catalog.grid.rounds[this.game.tileX][this.game.tileY].holes[col] - 1]).toString(), g, 79 + (17 * col) + this.xOffset, 63 + this.yOffset, true, false, false);
                        }
                        col++;
                    }
                } else {
                    // A first entry of -2 selects holes 16, 17 and 18, which are array indices 15
                    // to 17.
                    int col = 0;
                    while (col < this.holeCount) {
                        MenuScreen.painter.drawText(new StringBuffer().append("").append(col + 16).toString(), g, 80 + (17 * col) + this.xOffset, 32 + this.yOffset, true, false, false);
                        MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.midlet.game.catalog.tracks.pars[this.game.courseIndex][col + 15]).toString(), g, 78 + (17 * col) + this.xOffset, 48 + this.yOffset, true, false, false);
                        if (this.game.useYards) {
                            MenuScreen.painter.drawText(new StringBuffer().append("").append(FixedMath.metresToYards(FixedMath.toFixed(this.game.midlet.game.catalog.tracks.yards[this.game.courseIndex][col + 15]))).toString(), g, 83 + (17 * col) + this.xOffset, 40 + this.yOffset, true, false, false);
                        } else {
                            MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.midlet.game.catalog.tracks.yards[this.game.courseIndex][col + 15]).toString(), g, 83 + (17 * col) + this.xOffset, 40 + this.yOffset, true, false, false);
                        }
                        if (this.game.ball.holeStrokes[col + 15] != 0) {
                            MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.ball.holeStrokes[col + 15]).toString(), g, 79 + (17 * col) + this.xOffset, 63 + this.yOffset, true, false, false);
                        }
                        col++;
                    }
                }
            } else {
                // Two-block layout: each column shows front-nine hole hidx7 in the top block and
                // hole hidx7 + 9 directly below it.
                int hidx7 = hidx;
                while (hidx7 < endHidx) {
                    MenuScreen.painter.drawText(new StringBuffer().append("").append(hidx7).toString(), g, 78 + (17 * (hidx7 - hidx)), 32 + this.yOffset, true, false, false);
                    MenuScreen.painter.drawText(new StringBuffer().append("").append(hidx7 + 9).toString(), g, 80 + (17 * (hidx7 - hidx)), 93 + this.yOffset, true, false, false);
                    if (this.game.useYards) {
                        MenuScreen.painter.drawText(new StringBuffer().append("").append(FixedMath.metresToYards(FixedMath.toFixed(this.game.midlet.game.catalog.tracks.yards[this.game.courseIndex][hidx7 - 1]))).toString(), g, 83 + (17 * (hidx7 - hidx)), 40 + this.yOffset, true, false, false);
                        MenuScreen.painter.drawText(new StringBuffer().append("").append(FixedMath.metresToYards(FixedMath.toFixed(this.game.midlet.game.catalog.tracks.yards[this.game.courseIndex][(hidx7 + 9) - 1]))).toString(), g, 83 + (17 * (hidx7 - hidx)), 101 + this.yOffset, true, false, false);
                    } else {
                        MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.midlet.game.catalog.tracks.yards[this.game.courseIndex][hidx7 - 1]).toString(), g, 83 + (17 * (hidx7 - hidx)), 40 + this.yOffset, true, false, false);
                        MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.midlet.game.catalog.tracks.yards[this.game.courseIndex][(hidx7 + 9) - 1]).toString(), g, 83 + (17 * (hidx7 - hidx)), 101 + this.yOffset, true, false, false);
                    }
                    MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.midlet.game.catalog.tracks.pars[this.game.courseIndex][hidx7 - 1]).toString(), g, 78 + (17 * (hidx7 - hidx)), 48 + this.yOffset, true, false, false);
                    MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.midlet.game.catalog.tracks.pars[this.game.courseIndex][(hidx7 + 9) - 1]).toString(), g, 78 + (17 * (hidx7 - hidx)), 109 + this.yOffset, true, false, false);
                    if (this.game.ball.holeStrokes[hidx7 - 1] != 0) {
                        MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.ball.holeStrokes[hidx7 - 1]).toString(), g, 79 + (17 * (hidx7 - hidx)), 63 + this.yOffset, true, false, false);
                    }
                    if (this.game.ball.holeStrokes[(hidx7 + 9) - 1] != 0) {
                        MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.ball.holeStrokes[(hidx7 + 9) - 1]).toString(), g, 79 + (17 * (hidx7 - hidx)), 124 + this.yOffset, true, false, false);
                    }
                    hidx7++;
                }
            }
            // T collects the front nine, or the listed holes in the single-row card, and O
            // collects the back nine; the par sums are built alongside them.
            int totalT = 0;
            int totalO = 0;
            int parT = 0;
            int parO = 0;
            // In the two-block layout the totals cover all 18 holes whatever the window shows, so
            // scrolling does not change them.
            if (this.game.phase != 1 || (this.game.phase == 1 && this.game.tileY == 3)) {
                for (int hidx2 = 0; hidx2 < 9; hidx2++) {
                    totalT += this.game.ball.holeStrokes[hidx2];
                    totalO += this.game.ball.holeStrokes[hidx2 + 9];
                    parT += this.game.midlet.game.catalog.tracks.pars[this.game.courseIndex][hidx2];
                    parO += this.game.midlet.game.catalog.tracks.pars[this.game.courseIndex][hidx2 + 9];
                }
                // Stroke totals stay hidden while they are zero; par totals always show.
                if (totalO != 0) {
                    MenuScreen.painter.drawText(new StringBuffer().append("").append(totalO).toString(), g, GameCanvas.screenWidth, 124 + this.yOffset, true, false, false);
                }
                MenuScreen.painter.drawText(new StringBuffer().append("").append(parO).toString(), g, GameCanvas.screenWidth, 109 + this.yOffset, true, false, false);
            } else if (this.game.midlet.game.catalog.grid.rounds[this.game.tileX][this.game.tileY].holes[0] != -2) {
                int hidx3 = 0;
                while (hidx3 < this.holeCount) {
                    totalT += this.game.ball.holeStrokes[this.game.midlet.game.catalog.grid.rounds[this.game.tileX][this.game.tileY].holes[hidx3] - 1];
                    parT += this.game.midlet.game.catalog.tracks.pars[this.game.courseIndex][this.game.midlet.game.catalog.grid.rounds[this.game.tileX][this.game.tileY].holes[hidx3] - 1];
                    hidx3++;
                }
            } else {
                int hidx4 = 0;
                while (hidx4 < this.holeCount) {
                    totalT += this.game.ball.holeStrokes[hidx4 + 15];
                    parT += this.game.midlet.game.catalog.tracks.pars[this.game.courseIndex][hidx4 + 15];
                    hidx4++;
                }
            }
            if (totalT != 0) {
                MenuScreen.painter.drawText(new StringBuffer().append("").append(totalT).toString(), g, (GameCanvas.screenWidth - 1) - this.xOffset, 63 + this.yOffset, true, false, false);
            }
            MenuScreen.painter.drawText(new StringBuffer().append("").append(parT).toString(), g, (GameCanvas.screenWidth - 1) - this.xOffset, 48 + this.yOffset, true, false, false);
            // Score rows are filled in only for phase 1 with tileY 3.
            if (this.game.phase == 1 && this.game.tileY == 3) {
                MenuScreen.painter.drawText(this.game.score.label, g, 2, 71 + this.yOffset, false, false, false);
                MenuScreen.painter.drawText(this.game.score.label, g, 2, 132 + this.yOffset, false, false, false);
                int hidx5 = hidx;
                while (hidx5 < endHidx) {
                    // A hole's score shows only when the hole has strokes and lies before the
                    // current hole, or once currentHole reaches 18. With currentHole 5, only holes
                    // 1 to 4 qualify.
                    if (this.game.ball.holeStrokes[hidx5 - 1] != 0 && (hidx5 - 1 < this.game.currentHole - 1 || this.game.currentHole == 18)) {
                        MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.score.strokes[hidx5 - 1]).toString(), g, 79 + (17 * (hidx5 - hidx)), 71 + this.yOffset, true, false, false);
                    }
                    if (this.game.ball.holeStrokes[(hidx5 + 9) - 1] != 0 && ((hidx5 + 9) - 1 < this.game.currentHole - 1 || this.game.currentHole == 18)) {
                        MenuScreen.painter.drawText(new StringBuffer().append("").append(this.game.score.strokes[(hidx5 + 9) - 1]).toString(), g, 79 + (17 * (hidx5 - hidx)), 132 + this.yOffset, true, false, false);
                    }
                    hidx5++;
                }
                int totalT2 = 0;
                int totalO2 = 0;
                // Score totals apply the same test across all 18 holes, independent of the visible
                // window.
                for (int hidx6 = 0; hidx6 < 9; hidx6++) {
                    if (this.game.ball.holeStrokes[hidx6] != 0 && (hidx6 < this.game.currentHole - 1 || this.game.currentHole == 18)) {
                        totalT2 += this.game.score.strokes[hidx6];
                    }
                    if (this.game.ball.holeStrokes[hidx6 + 9] != 0 && (hidx6 + 9 < this.game.currentHole - 1 || this.game.currentHole == 18)) {
                        totalO2 += this.game.score.strokes[hidx6 + 9];
                    }
                }
                if (totalT2 != 0) {
                    MenuScreen.painter.drawText(new StringBuffer().append("").append(totalT2).toString(), g, GameCanvas.screenWidth, 71 + this.yOffset, true, false, false);
                }
                if (totalO2 != 0) {
                    MenuScreen.painter.drawText(new StringBuffer().append("").append(totalO2).toString(), g, GameCanvas.screenWidth, 132 + this.yOffset, true, false, false);
                }
            }
            // Draws the left arrow while the window can still scroll toward hole 1. A 5x9 clip at
            // (4, 155) cuts one frame out of the outline image strip, whose negative offset brings
            // that frame into the clip. Anchor 20 is the MIDP TOP|LEFT combination.
            if (hidx != 1 && (this.game.phase != 1 || (this.game.phase == 1 && this.game.tileY == 3))) {
                g.setClip(2 * 2, 155, 5, 9);
                g.drawImage(BitmapFont.outlineImage, 2 * 2, -695, 20);
                // Resetting the clip keeps later drawing unrestricted.
                g.setClip(0, 0, this.game.width, this.game.height);
            }
            // Draws the right arrow while firstHole is below its upper bound of 10 -
            // columnsPerPage.
            if (hidx != 10 - columnsPerPage && (this.game.phase != 1 || (this.game.phase == 1 && this.game.tileY == 3))) {
                g.setClip((GameCanvas.screenWidth - 3) - 5, 155, 5, 9);
                g.drawImage(BitmapFont.outlineImage, (GameCanvas.screenWidth - 3) - 5, -685, 20);
                g.setClip(0, 0, this.game.width, this.game.height);
            }
        }
    }

    /**
     * Handles one game action while the card is open and always reports it as consumed. Codes are
     * first remapped, and unsupported ones become 48, which no case matches. In mode 0, -6 closes
     * like -7, and only -5, -4 and -3 keep their meaning. In mode 1, -5 is disabled.
     */
    final boolean handleKey(int gameAction) {
        if (this.mode == 0) {
            if (gameAction == -6) {
                gameAction = -7;
            } else if (gameAction != -5 && gameAction != -4 && gameAction != -3) {
                gameAction = 48;
            }
        } else if (this.mode == 1 && gameAction == -5) {
            gameAction = 48;
        }
        switch (gameAction) {
            case -7:
            case -5:
                // Restores the ball mode saved by open before anything else happens.
                this.game.ball.mode = this.savedState;
                if (this.mode == 0) {
                    // The hole or round is finished, so progress is persisted and the scorecard is
                    // left.
                    if (this.game.holed) {
                        this.game.midlet.game.menu.dirty = true;
                        int score = 0;
                        // game.firstHole and game.lastHole belong to the hole screen, not to this
                        // panel's window. A score relative to par is computed only for a full
                        // 18-hole round: each hole adds strokes minus par, so 18 holes at par with
                        // two bogeys give +2.
                        if ((this.game.firstHole == 1 || this.game.firstHole == -1) && this.game.lastHole == 18) {
                            for (int i = 0; i < 18; i++) {
                                score += this.game.ball.holeStrokes[i] - this.game.midlet.game.catalog.tracks.pars[this.game.courseIndex][i];
                            }
                            // Statistics receive the score only outside phase 1.
                            if (this.game.phase != 1) {
                                this.game.midlet.game.catalog.stats.addScore(score);
                            }
                        }
                        this.game.midlet.gameLoaded = false;
                        this.game.midlet.saveRecord();
                        if (this.game.phase != 1) {
                            this.game.midlet.game.menu.openMenu(this.game.midlet.game.menu.returnMenu);
                        }
                        this.game.midlet.game.switchScreen((byte) 0);
                        this.dirty = true;
                    } else {
                        // The hole is not finished. In phase 1 on surface type 2, the course
                        // materials are reloaded and the current hole's stroke count is reset from
                        // a table indexed by tileY and shotIndex; the HUD then shows the next shot
                        // number.
                        if (this.game.phase == 1) {
                            if (TW2006.renderer.SceneRenderer.surfaceTypes[this.game.tileY] == 2) {
                                // One course name chooses between two material files according to
                                // the deployment flag; any other course loads its own name plus
                                // .crs.
                                if (this.game.midlet.game.catalog.tracks.names[this.game.courseIndex].compareTo("Pebble Beach") == 0) {
                                    if (GolfMIDlet.unityDeployed) {
                                        TW2006.renderer.SceneRenderer.loadMaterials(GolfMIDlet.localizedPath("peb.crs"));
                                    } else {
                                        TW2006.renderer.SceneRenderer.loadMaterials(GolfMIDlet.localizedPath("peb2.crs"));
                                    }
                                } else {
                                    TW2006.renderer.SceneRenderer.loadMaterials(GolfMIDlet.localizedPath(new StringBuffer().append(this.game.midlet.game.catalog.tracks.names[this.game.courseIndex]).append(".crs").toString()));
                                }
                                this.game.ball.holeStrokes[this.game.currentHole - 1] = TW2006.renderer.SceneRenderer.surfaceColors2[this.game.tileY][this.game.shotIndex];
                                this.game.hud.setShotNumber(this.game.ball.holeStrokes[this.game.currentHole - 1] + 1);
                            }
                        }
                        // Both redraw flags are set so the hole view and HUD repaint once the card
                        // is gone, and then screen 1 is shown again.
                        this.game.needsHudRedraw = true;
                        this.game.needsRedraw = true;
                        this.game.midlet.game.switchScreen((byte) 1);
                    }
                }
                // Mode 1 always returns to screen 0, with the menu marked for repaint.
                if (this.mode == 1) {
                    this.game.midlet.game.menu.dirty = true;
                    this.game.midlet.game.switchScreen((byte) 0);
                    this.dirty = true;
                }
                // The card counts as closed only after the restore and the screen switch are done.
                this.active = false;
                break;
            case -4:
                // Scrolls one column right. firstHole is clamped, and lastHole is kept exactly
                // columnsPerPage ahead so that paint always sees a full window.
                this.firstHole++;
                if (this.firstHole > 10 - columnsPerPage) {
                    this.firstHole = 10 - columnsPerPage;
                }
                this.lastHole = this.firstHole + columnsPerPage;
                this.dirty = true;
                break;
            case -3:
                // Scrolls one column left, clamped at hole 1.
                this.firstHole--;
                if (this.firstHole < 1) {
                    this.firstHole = 1;
                }
                this.lastHole = this.firstHole + columnsPerPage;
                this.dirty = true;
                break;
        }
        return true;
    }
}
