/*
 * Draws text with bitmap fonts stored as vertical strips of glyph cells, each one lineHeight tall,
 * by clipping to a glyph's cell and drawing its strip image shifted up by the glyph index.
 * setFontStyle picks a width table and line height, charToGlyph and accentIndex turn characters
 * into glyph indices, and drawText paints one line from the regular or special-character strips.
 * wrapText breaks long text into lines, drawWrappedText paints the visible window starting at
 * scrollOffset, and scrollUp and scrollDown move that window. The images and the screen size are
 * static, so all instances share them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
	
	/**
	 * Upper bound on the lines painted per drawWrappedText call, and the window size that
	 * scrollDown clamps against; the constructor sets it to 14.
	 */
	public int visibleLines;
	private String text;
	private int maxLineWidth;
	/**
	 * Result of the last wrap done by drawWrappedText; scrollDown reads it, so it must be non-null
	 * before scrolling down.
	 */
	public String[] lines;
	
	/**
	 * Pixel width of each glyph, indexed by the value charToGlyph returns; setFontStyle swaps in a
	 * different table per style, and drawText draws the last 29 entries from the special-character
	 * images.
	 */
	public byte[] charWidths;
	/**
	 * Both the pitch between text lines and the height of one glyph cell in the strip images, so
	 * glyph n starts n * lineHeight pixels down its image.
	 */
	public byte lineHeight = 10;
	
	/**
	 * The glyph strips are static, so every instance shares them and each construction reloads
	 * them.
	 */
	public static Image outlineImage;
	private static Image greyImage;
	private static Image blackImage;
	public static Image outlineSchImage;
	private static Image greySchImage;
	private static Image blackSchImage;
	private static Image gameImage;
	private static Image gameSchImage;
	/**
	 * Written by every constructor call and used for centring and for resetting the clip after
	 * each draw.
	 */
	private static int screenWidth;
	private static int screenHeight;
	
	/**
	 * Index of the first wrapped line drawn; scrollUp and scrollDown keep it between 0 and
	 * lines.length - visibleLines, and drawing new text does not reset it.
	 */
	int scrollOffset;
	int fontStyle;
	GolfMIDlet game;
	
	Image dialogTop;
	Image dialogBottom;
	Image dialogMiddle;
	
	static {
		"\u00c0\u00c1\u00c2\u00c4\u00c7\u00c6\u00c8\u00c9\u00ca\u00cb\u00ce\u00cf\u00cc\u00cd\u00d1\u00d4\u00d2\u00d3\u00d6\u00db\u00d9\u00da\u00dc\u00ab\u00bb\u00a1\u00bf\u00e0\u00e1\u00e2\u00e4\u00e7\u00e6\u00e8\u00e9\u00ea\u00eb\u00ee\u00ef\u00ec\u00ed\u00f1\u00f4\u00f2\u00f3\u00f6\u00df\u00fb\u00f9\u00fa\u00fc"
				.length();
	}
	
	public BitmapFont (int width, int height, GolfMIDlet game) {
		this.game = game;
		fontStyle = FONT_OUTLINE;
		screenWidth = width;
		screenHeight = height;
		visibleLines = 14;
		lines = null;
		 
		gameImage = GolfMIDlet.loadImage("font_game.png");
		
		outlineImage = GolfMIDlet.loadImage("font_outline.png");
		greyImage = GolfMIDlet.loadImage("font_grey.png");
		blackImage = GolfMIDlet.loadImage("font_black.png");
		
		// The special-character images are optional: a load failure only prints a message,
		// construction continues, and those static fields keep their previous values.
		try {
			gameSchImage = GolfMIDlet.loadImage("font_gameSCH.png");
			outlineSchImage = GolfMIDlet.loadImage("font_outlineSCH.png");
			greySchImage = GolfMIDlet.loadImage("font_greySCH.png");
			blackSchImage = GolfMIDlet.loadImage("font_blackSCH.png");
		} catch (Exception e) {
			System.out.println(" =====> IMAGE Specialncy znakov NENACITANE !!!!");
		}
		
		dialogTop = GolfMIDlet.loadImage("dialog_top.png");
		dialogMiddle = GolfMIDlet.loadImage("dialog_middle.png");
		dialogBottom = GolfMIDlet.loadImage("dialog_bottom.png");
		
		scrollOffset = 0;
		// Fills charWidths and lineHeight, which every measuring and drawing method reads.
		setFontStyle(FONT_OUTLINE);
	}
	
	public static final byte FONT_GAME = 1;
	public static final byte FONT_OUTLINE = 0;
	public static final byte FONT_BLACK = 2;
	
	/**
	 * Each call allocates a fresh width table and sets the line height (10 for outline and black,
	 * 7 for game); a style other than the three constants is stored but keeps the previous table
	 * and height.
	 */
	public final void setFontStyle(int newStyle) {
		fontStyle = newStyle;
		
		if (fontStyle == FONT_OUTLINE) {
			lineHeight = 10;
			charWidths = new byte[] {
				4, 7, 9, 8, 8, 4, 4, 2, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 7,
				4, 7, 8, 7, 10, 8, 7, 7, 8, 7, 7, 8, 7, 8, 10, 8, 8, 8, 7, 7, 7, 7, 6, 6, 8, 7,
				4, 7, 8, 6, 9, 8, 7, 7, 8, 7, 7, 6, 7, 8, 10, 8, 8, 6, 5, 5, 5, 6, 3,
				5, 5, 4, 8, 8, 5, 9, 8, 4, 5, 5, 7, 7, 7, 4, 7, 7, 7, 7, 7, 10, 7, 7, 7, 7, 4,
				4, 4, 4, 8, 7, 7, 7, 7, 7, 7, 7, 7, 10, 10, 4, 6, 7, 10
			};
		} else if (fontStyle == FONT_GAME) {
			lineHeight = 7;
			charWidths = new byte[] {
					3, 3, 4, 6, 6, 6, 4, 3, 5, 4, 4, 4, 4, 4, 4, 4,
					4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5,
					5, 5, 6, 6, 5, 5, 5, 5, 5, 4, 5,
					6, 6, 4, 5, 5, 5, 5, 5, 5, 5, 6, 5,
					5, 5, 5, 4, 4, 4, 4, 6, 5, 5, 5, 5,
					6, 6, 6, 6, 6, 6, 2, 4, 5, 6
				};
		} else if (fontStyle == FONT_BLACK) {
			lineHeight = 10;
			charWidths = new byte[] {
				2, 5, 7, 6, 6, 2, 2, 2, 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 6,
				3, 6, 7, 6, 9, 7, 6, 6, 7, 6, 6, 7, 6, 7, 9, 7, 7, 7, 6, 6, 6, 6, 5, 5, 7, 6,
				3, 6, 7, 5, 9, 7, 6, 6, 7, 6, 6, 5, 6, 7, 8, 7, 7, 5, 4, 4, 4, 5,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 9, 6, 6, 6, 6,
				4, 4, 4, 4, 7, 6, 6, 6, 6, 6, 6, 6, 6, 7, 7, 4, 7, 6, 9
			};
		}
	}
	
	/**
	 * Arrow glyphs always come from the outline strip, while the clip sizes use the current
	 * style's charWidths; every branch restores the full-screen clip afterwards.
	 */
	private void drawScrollArrow(Graphics g, int y, int direction) {
		// direction: -1 clears the bottom arrow, 0 top arrow, 1 bottom arrow, 2 left arrow, 3 right arrow
		if (direction == -1) {
			// Erasing repaints the back buffer only inside the bottom arrow's cell.
			g.setClip(screenWidth / 2 - 3, y, charWidths[87], lineHeight - 1);
			g.drawImage(TW2006.renderer.SceneRenderer.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else if  (direction == 0) {
			// top arrow pointing UP
			g.setClip(screenWidth / 2 - 3, y - lineHeight, charWidths[86], lineHeight - 1);
			g.drawImage(outlineImage, screenWidth / 2 - 3, y - (86 + 1) * lineHeight, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else if  (direction == 1) {
			// bottom arrow pointing DOWN
			g.setClip(screenWidth / 2 - 3, y, charWidths[87], lineHeight - 1);
			g.drawImage(outlineImage, screenWidth / 2 - 3, y - (86 + 1) * lineHeight, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else if  (direction == 2) {
			// left arrow
			g.setClip(4, y - lineHeight / 2, charWidths[85], lineHeight - 1);
			g.drawImage(outlineImage, 4, y - lineHeight / 2 - (85 + 0) * lineHeight, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else if  (direction == 3) {
			// right arrow
			g.setClip(screenWidth - 4 - charWidths[84], y - lineHeight / 2, charWidths[84], lineHeight - 1);
			g.drawImage(outlineImage, screenWidth - 4 - charWidths[84], y - lineHeight / 2 - (84 + 0) * lineHeight, Graphics.LEFT | Graphics.TOP);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}
	
	/**
	 * Maps a character to a glyph row in the current style's strips; outline and black share one
	 * layout, e.g. 'A' (65) gives 18, 'a' (97) gives 44 and '0' (48) gives 8. Unlisted characters
	 * give 0.
	 */
	private int charToGlyph(int ch) {
					
		switch (fontStyle) {
		case FONT_BLACK:
		case FONT_OUTLINE:
			if (ch >= 65 && ch <= 90) { // A-Z
				return ch - 47;
			} else if (ch >= 97 && ch <= 122) { // a-z
				return ch - 53;
			} else if (ch >= 48 && ch <= 57) { // 0-9
				return ch - 40;
			} else {
				// non-alphanumeric
				switch (ch) {
				
					case ' ': return 7;
					case '\u00A0': return 7;
					// This sentinel returns an index beyond every width table, so drawText skips
					// it and measureWidth ignores it.
					case '\uFFFF': return 65535;
					case '!': return 0;
					case '.': return 6;
					case '"': return 1;
					case '#': return 2;
					case '%': return 4;
					case 39: return 5;
					case '@': return 82;
					case ':': return 74;
					case ';': return 89;
					case '<': return 75;
					case 0x003e: return 76; // >
					case '=': return 80;
					case '*': return 81;
					case '?': return 73;
					case '-': return 70;
					case 40: return 72;
					case 41: return 71;
					case 0x005F: return 88; // _
					case 44: return 83;
					case 0x00A9: return 78;
					case 0x0099: return 79;
					case 0x002F: return 77;
					default:
						// Accented characters map to 90 plus their frame number, e.g. 0x00E9 gives
						// 97.
						if (ch >= 160 && ch <= 260) {
							return 90 + accentIndex(ch);
						}
						
						return 0;
				}
			}
		// The outline and black branch always returns, so control never falls through into this
		// case. The game style has no lowercase layout, so drawText and wrapText uppercase the
		// text first; '(' (40) maps to 1 and 'A' (65) to 19.
		case FONT_GAME:
			if (ch >= 40 && ch < 58) {
				return ch - 39;
			} else if (ch >= 65 && ch <= 90) { // A-Z
				return ch - 46;
			} else {
				// non-alphanumeric
				switch (ch) {
					case 32: return 0;
					case 33: return 1;
					case 34: return 2;
					case 35: return 3;
					case 36: return 4;
					case 37: return 5;
					case 38: return 6;
					case 39: return 7;
					default:
						if (ch >= 160 && ch <= 260) {
							// Game accents start at 45, matching the lower offset that drawText
							// subtracts for the game special-character image.
							return 45 + accentIndex(ch);
						}
						return 0;
				}
			}
		default:
			return 0;
		}
	}
	
	/**
	 * Upper and lowercase forms of a letter share one frame; any character not listed, including
	 * ones in the 160..260 range that charToGlyph sends here, returns frame 0.
	 */
	private static int accentIndex(int ch) {
		// frame of the accented character in the special character images
		switch (ch) {
		case 0x00E0: // a
		case 0x00C0:
			return 0;
		case 0x00E1:
		case 0x00C1:
			return 1;
		case 0x00E2:
		case 0x00C2:
			return 2;
		case 0x00E4:
		case 0x00C4:
			return 3;
		case 0x00E7:
		case 0x00C7:
			return 4;
		case 0x00C6:
			return 5;
		case 0x00E8: // e
		case 0x00C8:
			return 6;
		case 0x00E9:
		case 0x00C9:
			return 7;
		case 0x00EA:
		case 0x00CA:
			return 8;
		case 0x00EB:
		case 0x00CB:
			return 9;
		case 0x00ee: // i
		case 0x00CE:
			return 10;
		case 0x00eF:
		case 0x00CF:
			return 11;
		case 0x00EC:
		case 0x00CC:
			return 12;
		case 0x00ED:
		case 0x00CD:
			return 13;
		case 0x00f1: // n
		case 0x00d1:
			return 14;
		case 0x00f4: // o
		case 0x00d4:
			return 15;
		case 0x00F2:
		case 0x00D2:
			return 16;
		case 0x00F3:
		case 0x00D3:
			return 17;
		case 0x00f6:
		case 0x00d6:
			return 18;
		case 0x00fb: // u
		case 0x00db:
			return 19;
		case 0x00f9:
		case 0x00d9:
			return 20;
		case 0x00fa:
		case 0x00da:
			return 21;
		case 0x00fc:
		case 0x00dc:
			return 22;
		case 0x00AB:
			return 23;
		case 0x00BB:
			return 24;
		case 0x00a1:
			return 25;
		case 0x00bf:
			return 26;
		case 0x00df: // sharp s
			return 27;
		case 0x00e6: // ae
			return 28;
		default:
			return 0;
		}
	}
	
	/**
	 * Sums glyph widths for a single-line string; only a space in the very first or last position
	 * is skipped, so inner spaces and a second space at either end still count.
	 */
	private int measureWidth(String s) {
		int sum = 0;
		
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch != '\uFFFF' && ch != '\u00A0' && 
					(!(i == 0 || i == s.length() - 1) || ch != ' ')) {
				// trailing/leading whitespace aren't counted
				sum += charWidths[charToGlyph(ch)];
			}
		}
		
		return sum;
	}
	
	/**
	 * Wraps text to lineWidth, then paints the window of lines starting at scrollOffset,
	 * optionally framed by the three dialog images centred at x 88, with arrows showing that more
	 * lines lie above or below.
	 */
	public final void drawWrappedText(String text, Graphics g,
					int x, int y, int lineWidth, boolean bReverse, boolean centered, boolean bGrey, boolean bPaintDialog) {
		maxLineWidth = lineWidth;
		this.text = text;
		lines = wrapText(this.text, lineWidth);
		
		int i;
		// i is the number of lines to draw; with 20 lines and 14 visible, 14 lines from
		// lines[scrollOffset] are painted. scrollOffset must not exceed lines.length - i, or
		// lines[ln] is indexed past the end.
		if (lines.length > visibleLines) {
			i = visibleLines;
		} else {
			i = lines.length;
		}
		
		int ln;
		if (bPaintDialog) {
			// dialog top part
			g.drawImage(dialogTop, 88, y - lineHeight / 2 - 2, Graphics.HCENTER | Graphics.TOP);
		}
		
		// paint scroll arrow at the top
		if (scrollOffset > 0) {
			drawScrollArrow(g, y, 0);
		}
		
		for (ln = 0 + scrollOffset; ln < i + scrollOffset; ln++) {
			if (bPaintDialog) {
				// dialog middle part(s)
				g.drawImage(dialogMiddle, 88, y - 2, Graphics.HCENTER | Graphics.TOP);
			}
			
			drawText(lines[ln], g, x, y, bReverse, centered, bGrey);
			y = y + lineHeight; 
			// Stops before a line would start within the last lineHeight pixels of the screen, so
			// fewer than i lines may appear.
			if (y > screenHeight - lineHeight) {
				// over screen limit
				break;
			}
		}
		
		// More lines remain below the window, so the down arrow is drawn under the last painted
		// line.
		if (i + scrollOffset < lines.length) {
			// paint scroll arrow at the bottom
			if (bPaintDialog) {
				g.drawImage(dialogBottom, 88, y - 2, Graphics.HCENTER | Graphics.TOP);
			}
			drawScrollArrow(g, y, 1);
		} else if (scrollOffset > 0) {
			// At the end of scrolled text, the down arrow left from an earlier frame is erased
			// instead.
			drawScrollArrow(g, y, -1);
			if (bPaintDialog) {
				g.drawImage(dialogBottom, 88, y - 2, Graphics.HCENTER | Graphics.TOP);
			}
		} else if (bPaintDialog) {
			g.drawImage(dialogBottom, 88, y - 2, Graphics.HCENTER | Graphics.TOP);
		}
	}
	
	/**
	 * Draws one line glyph by glyph: each glyph is clipped to its cell and its strip image is
	 * drawn shifted up by glyph index * lineHeight, so with lineHeight 10 the outline 'A' (glyph
	 * 18) draws the image at top - 180.
	 */
	public final void drawText(String text, Graphics g, 
			 int x, int y, boolean bReverse, boolean bCenter, boolean bGrey) {
		
		if (fontStyle == FONT_GAME) {
			text = text.toUpperCase();
		}
		
		int progress = 0, buf = 0, width = 0;
		int left = screenWidth / 2;
		int top = screenHeight / 2;
		
		if (y != -1) {
			top = y;
		}
		
		if (x != -1) {
			left = x;
		}
		
		// An x of -1 centres the text horizontally: a 40 pixel wide string on a 176 pixel screen
		// starts at 88 - 20 = 68. A y of -1 uses the vertical middle as the top.
		if (x == -1) {
			buf = measureWidth(text);
			left = screenWidth / 2 - (buf >> 1);
		}
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		// bCenter paints a filled rounded box with a white border 3 pixels around the text, before
		// the glyphs are drawn.
		if (bCenter) {
			int wd = measureWidth(text);
			g.setColor(0x8282CF);
			g.fillRoundRect(left - 3, top - 3 + 1, wd + 6 - 0, lineHeight + 6 - 3, 10, 10);
			g.setColor(0xFFFFFF);
			g.drawRoundRect(left - 3, top - 3 + 1, wd + 6 - 0, lineHeight + 6 - 3, 10, 10);
		}
		
		int ch;
		
		if (!bReverse) {
			for (int i = 0; i < text.length(); i++) {
				ch = charToGlyph(text.charAt(i));
				
				// Indices below the last 29 are regular glyphs and the last 29 come from the
				// special-character images; anything else, such as 65535, is skipped without
				// advancing.
				if (ch > -1 && ch < charWidths.length - 29) {
					g.setClip(left, top, charWidths[ch], lineHeight);
					
					switch (fontStyle) { 
						case FONT_OUTLINE:
							if (!bGrey) {
								g.drawImage(outlineImage, left, top - ch * lineHeight, 
										Graphics.LEFT | Graphics.TOP);
							} 
							if (bGrey) {
								g.drawImage(greyImage, left, top - ch * lineHeight, 
										Graphics.LEFT | Graphics.TOP);
							}
							break;
							
						case FONT_GAME:
							g.drawImage(gameImage, left, top - ch * lineHeight, 
									Graphics.LEFT | Graphics.TOP);
							break;
						case FONT_BLACK:
							g.drawImage(blackImage, left, top - ch * lineHeight, 
									Graphics.LEFT | Graphics.TOP);
							break;
					}
					left += charWidths[ch];
				} else if (charWidths.length - 29 <= ch && ch < charWidths.length) {
					// accented special character
					g.setClip(left, top, charWidths[ch], lineHeight);
					// The special images hold accented frames from row 0, so the base glyph index
					// (90, or 45 for game) is subtracted; the game image is clipped and drawn one
					// pixel higher.
					switch (fontStyle) {
						case FONT_OUTLINE:
							if (!bGrey) {
								g.drawImage(outlineSchImage, left, top - (ch - 90) * lineHeight, 
										Graphics.LEFT | Graphics.TOP);
							} 
							if (bGrey) {
								g.drawImage(greySchImage, left, top - (ch - 90) * lineHeight, 
										Graphics.LEFT | Graphics.TOP);
							}
							break;
							
						case FONT_GAME:
							g.setClip(left, top - 1, charWidths[ch], lineHeight);
							g.drawImage(gameSchImage, left, top - (ch - 45) * lineHeight - 1, 
									Graphics.LEFT | Graphics.TOP);
							break;
						case FONT_BLACK:
							g.drawImage(blackSchImage, left, top - (ch - 90) * lineHeight, 
									Graphics.LEFT | Graphics.TOP);
							break;
					}
					left += charWidths[ch];
				}
			}
		} else {
			// Reverse mode walks from the last character leftwards with a growing negative
			// progress, so the text ends at left instead of starting there, which right-aligns it.
			for (int i = text.length() - 1; i > -1; i--) {
				ch = charToGlyph(text.charAt(i));
				
				if (ch > -1 && ch < charWidths.length - 29) {
					progress = progress - charWidths[ch];
					g.setClip(left + progress, top, charWidths[ch], lineHeight);
					
					switch (fontStyle) { 
						case FONT_OUTLINE:
							if (!bGrey) {
								g.drawImage(outlineImage, left + progress, top - ch * lineHeight, 
										Graphics.LEFT | Graphics.TOP);
							} else {
								g.drawImage(greyImage, left + progress, top - ch * lineHeight, 
										Graphics.LEFT | Graphics.TOP);
							}
							break;
							
						case FONT_GAME:
							g.drawImage(gameImage, left + progress, top - ch * lineHeight, 
									Graphics.LEFT | Graphics.TOP);
							break;
						case FONT_BLACK:
							g.drawImage(blackImage, left + progress, top - ch * lineHeight, 
									Graphics.LEFT | Graphics.TOP);
							break;
					}
				} else if (charWidths.length - 29 <= ch && ch < charWidths.length) {
					// accented special character
					progress = progress - charWidths[ch];
					g.setClip(left + progress, top, charWidths[ch], lineHeight);
					
					switch (fontStyle) { 
						case FONT_OUTLINE:
							if (!bGrey) {
								g.drawImage(outlineSchImage, left + progress, top - (ch - 90) * lineHeight, 
										Graphics.LEFT | Graphics.TOP);
							} 
							if (bGrey) {
								g.drawImage(greySchImage, left + progress, top - (ch - 90) * lineHeight, 
										Graphics.LEFT | Graphics.TOP);
							}
							break;
							
						case FONT_GAME:
							g.setClip(left + progress, top - 1, charWidths[ch], lineHeight);
							g.drawImage(gameSchImage, left + progress, top - (ch - 45) * lineHeight - 1, 
									Graphics.LEFT | Graphics.TOP);
							break;
						case FONT_BLACK:
							g.drawImage(blackSchImage, left + progress, top - (ch - 90) * lineHeight, 
									Graphics.LEFT | Graphics.TOP);
							break;
					}
					
				}
			}
		}
		
		// Leaves the clip at the full screen for whatever draws next.
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Splits text into lines that fit lineWidth, preferring the last space inside the fitting
	 * prefix and always breaking after a newline; null text yields an empty array.
	 */
	public final String [] wrapText(String text, int lineWidth) {
		// break the input text into lines
		Vector tmp = new Vector();
		int width, length = 0, spIndex, eolIndex;
		String tText, tLine; // temporary text and line
		
		if (text != null) {
			tText = text;
			do {
				if (tText == "") {
					break;
				}
				
				width = 0;
				length = 0;
				
				// Measures until the width reaches lineWidth - 7 or the text ends; a width beyond
				// lineWidth drops the last counted character. Unlike measureWidth, spaces at the
				// ends are counted here.
				while (width < lineWidth - 7 && length < tText.length()) {
					int ch = charToGlyph(fontStyle == FONT_GAME ? Character.toUpperCase(tText.charAt(length)) : tText.charAt(length));
					
					if (ch > -1 && ch < charWidths.length) {
						width += charWidths[ch];
					}
					length++;
				}
				if (width > lineWidth) {
					--length;
				}
				
				// find blank
				spIndex = -1;
				if (tText.length() > length) {
					tLine = tText.substring(0, length);
					spIndex = tLine.lastIndexOf(' ');
				} else {
					tLine = tText;
				}
							
				// No space, or only a leading one, forces a hard break at the measured length,
				// which splits a long word.
				if (spIndex == -1 || spIndex == 0) {
					spIndex = length;
				}
				
				// search for EOL
				eolIndex = tLine.indexOf('\n');
				// A newline within the prefix wins over the space: the break comes right after it,
				// so the newline is consumed and the rest starts on the next line.
				if (eolIndex > -1 && eolIndex <= length) {
					spIndex = eolIndex + 1;
					tLine = tLine.replace('\n', ' ');
				}
				
				if (spIndex > 0) {
					tLine = tLine.substring(0, spIndex);
				} else {
					spIndex = tLine.length();
				}
				
				// Lines are trimmed, so the spaces at break points are not kept.
				tmp.addElement(tLine.trim());
				tText = tText.substring(spIndex, tText.length());
				
				if (tText.length() == 0) {
					// was last line
					break;
				}
			} while (true);
		}
		
		String[] result = new String[tmp.size()];
		// maxLineWidth is recomputed from the finished lines as a rough sum: any char code above
		// 90 counts 7 pixels, and the others index charWidths by code minus 32.
		maxLineWidth = 0;
		
		// copy the contents into a string array
		for (int i = 0; i < tmp.size(); i++) {
			result[i] = (String) tmp.elementAt(i);
			result[i].trim();
			
			width = 0;
			for (int j = 0; j < result[i].length(); j++) {
				int line = result[i].charAt(j);
				if (line > 90) {
					width += 7;
				} else {
					line = line - 32;
					if (line > -1 && line < charWidths.length) {
						width += charWidths[line];
					}
				}
			}
			
			if (width > maxLineWidth) {
				maxLineWidth = width;
			}

		}
		return result;
	}

	/**
	 * Moves the window one line up, never below 0.
	 */
	public final void scrollUp() {
		scrollOffset--;
		if (scrollOffset < 0) scrollOffset = 0;
	}
	
	/**
	 * Needs lines from an earlier drawWrappedText; it only scrolls when the text overflows the
	 * window and clamps at lines.length - visibleLines, e.g. 20 lines with 14 visible stop at 6.
	 */
	public final void scrollDown() {
		if (lines.length > visibleLines) {
			scrollOffset++;
			if (scrollOffset > lines.length - visibleLines) {
				scrollOffset = lines.length - visibleLines;
			}
		}
	}
}
