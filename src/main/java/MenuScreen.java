/*
 * Builds and runs every front-end screen of the game from one object: openMenu(type) fills items,
 * itemEnabled, the soft-key labels and the layout for that screen from the midlet's label tables,
 * and marks the screen dirty. handleKey turns key codes into cursor moves, value changes,
 * confirmations or screen switches, and most of its branches end by calling openMenu again. paint
 * redraws only while dirty, drawing the background scene's back buffer, then the rows through
 * drawItems, then the stripe, logo and title. The prompt flags (exitPrompt, savePrompt,
 * confirmPrompt, loadPrompt, statsReset, trophiesReset) are shared by all screens; while one is
 * set, the confirm keys go to handlePendingDialog and the back key goes to cancelPendingDialog.
 * loadImages must run before the first openMenu, because openMenu writes to the static painter
 * that loadImages creates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import TW2006.archive.ArchiveStore;
import TW2006.renderer.SceneRenderer;
import TW2006.renderer.Screen;

/**
 * Main menu and overlay system.
 *
 * All menu screens are different configurations of this one class. Each
 * screen is set up by openMenu() with its labels, option flags, and
 * selection state.
 */
final class MenuScreen {

    /** Owning MIDlet. */
    static GolfMIDlet midlet;

    // --- Layout ---
    int width;
    /**
     * Screen size in pixels; startY and the hint line position (height - 50) are derived from it
     * on each open, so a 208-pixel-high screen gives a first row at 52 and hints at 158.
     */
    int height;

    // --- Selection state ---
    int selected;
    /**
     * Snapshot of selected taken at the start of handleKey; because openMenu resets selected to 0,
     * branches that rebuild the current screen restore the cursor from this value right after the
     * call.
     */
    int lastSelected;
    /**
     * Index of the open screen; it selects the rows of midlet.menuOptions, menuLabels, menuItems
     * and menuExtras and picks the case in openMenu, drawItems and handleKey.
     */
    byte menuType;
    /**
     * Screen that started the current action: backing out of menus 10, 11 and 20 reopens it, value
     * 1 makes menu 4 a read-only view, and menu 19 chooses its import kind from 8 or 9.
     */
    byte lastAction;
    byte returnMenu;

    // --- Option list ---
    int itemCount;
    /**
     * Row texts drawn top to bottom; a case in openMenu may replace the default menuLabels row
     * with built strings, and itemCount is taken from its length at the end of openMenu.
     */
    String[] items;
    /**
     * A true entry flags a row: in most screens the cursor steps over it, on the course and track
     * screens it marks a name whose archive lookup returned 0, and pressing select on such a row
     * starts storageTask instead of play.
     */
    boolean[] itemEnabled;
    /**
     * First row index drawn by drawItems; moveCursorUp lowers it by one while positive and
     * moveCursorDown resets it to 0 when the cursor wraps to the top.
     */
    int firstVisible = 0;
    /**
     * When true, drawItems skips redrawing the selected row highlighted; openMenu sets it back to
     * false on every call before a case may set it again.
     */
    boolean noCursor = false;

    /** Text renderer shared by all menus. */
    static BitmapFont painter = null;

    // --- Layout state ---
    int textX;
    /**
     * Y of the first row; drawItem advances by 12 pixels per row, so row n sits at startY + 12 *
     * n.
     */
    int startY;
    /**
     * Running y position that drawItem writes at and then advances; drawItems resets it to startY
     * on each pass.
     */
    int drawY;
    /**
     * paint returns at once unless this is set, so every key or state change that alters what is
     * shown must set it; paint clears it.
     */
    boolean dirty;

    // --- Left Soft Key / Right Soft Key text ---
    String leftLabel;
    String rightLabel;

    // --- Menu title ---
    String title;

    // --- UI sprites ---
    Image stripe;
    Image logo;

    // --- Modal confirmation flags ---
    boolean exitPrompt = false;
    /**
     * While exitPrompt, confirmPrompt, savePrompt or loadPrompt is set, handleKey drops all keys
     * except -6 and -7; -6 carries out the prompt through handlePendingDialog and -7 dismisses it
     * through cancelPendingDialog.
     */
    boolean confirmPrompt = false;
    boolean savePrompt = false;
    boolean loadPrompt = false;

    /** Set until the background camera has been placed. */
    boolean firstDraw = true;

    // --- Reset confirmation flags (stats and grid screens) ---
    boolean statsReset = false;
    /**
     * Pending reset on the grid screen (menu 22); the row texts go blank while it is set, and
     * either dialog handler clears it.
     */
    boolean trophiesReset = false;

    // --- Course select state ---
    public int courseIndex = 0;
    /**
     * Tee argument handed to startShot on confirmation; staged as -1 before a save prompt and set
     * to 0 when backing out of menu 3.
     */
    public int tee = 0;
    public int trackIndex = 0;
    /**
     * In menu 2 with style 0 it is zero-based (shown and started as holeIndex + 1, wrapping
     * 0..17); in menus 0 and 4 it is staged as the first hole passed straight to startShot.
     */
    public int holeIndex = 0;
    /**
     * Last hole passed to startShot when a staged save prompt is confirmed, for example 9 for
     * style 2 or 18 for grid rounds.
     */
    public int holeCount = 0;
    /**
     * First startShot argument staged for a save prompt: 0 for rounds started from menus 0 and 2,
     * 1 for grid rounds from menu 4.
     */
    public int mode = 0;
    /** Game mode kept by HoleScreen.startShot while a challenge runs. */
    public int savedMode = 0;

    // --- Game mode state (menu selection) ---
    public int styleIndex = 0;
    /**
     * Second startShot argument staged for a save prompt; the shown code only ever stages 0.
     */
    public int subMode = 0;
    /**
     * First index into catalog.grid arrays (courseOf, trackOf, rounds, locked, descriptions); left
     * and right on menu 3 step it past locked groups.
     */
    public int groupIndex = 0;
    /**
     * Second index into grid.rounds and grid.descriptions; menu 5 advances it while below 3 and
     * menu 4 cycles it through grid.levelCount values.
     */
    public int levelIndex = 0;

    /** Last argument passed to startShot when a saved setup is confirmed. */
    public int shotIndex;

    /** Selected cell of the 4x4 grid screen (menu 22). */
    int selectedCell = 0;

    /** Ball sprite (for the grid screen). */
    Image ball;

    /** Message string for simple info screens (menu 20). */
    String message = null;

    int shop;

    /** Index handed to CourseStorage.importRecord. */
    int pendingIndex;

    /** Blocks key input while running. */
    TaskTimer storageTask;

    /** Progress through the hidden key sequence. */
    int cheatState = 0;

    /**
     * Constructs the menu screen system.
     *
     * @param midlet the parent MIDlet
     * @param width  screen width
     * @param height screen height
     */
    public MenuScreen(GolfMIDlet midlet, int width, int height) {
        // midlet is static, so this assignment is also what the static setCameraView and every
        // later screen read.
        MenuScreen.midlet = midlet;
        this.menuType = 0;
        this.width = width;
        this.height = height;
        // The task receives this screen; while its running flag is set handleKey ignores every
        // key.
        this.storageTask = new TaskTimer(this);

        // Load strings and replace tokens
        midlet.loadTexts(24);
        // Rows 17 and 18 of menuLabels are templates whose %W token is replaced by the
        // MIDlet-Version and MIDlet-Vendor application properties; a missing property comes back
        // as null and StringBuffer.append then writes the text "null".
        String version = replaceToken(midlet.menuLabels[17][0], 'W',
                midlet.getAppProperty("MIDlet-Version"));
        // Writing the result back into the shared label table means menus 17 and 18, which use
        // their default menuLabels row, show the filled-in text.
        midlet.menuLabels[17][0] = new String(version);
        String vendor = replaceToken(midlet.menuLabels[18][0], 'W',
                midlet.getAppProperty("MIDlet-Vendor"));
        midlet.menuLabels[18][0] = new String(vendor);
    }

    /**
     * Loads UI sprite assets.
     */
    public final void loadImages() {
        // The font needs the screen size and the midlet; it must exist before openMenu, which sets
        // painter.scrollOffset, and before paint.
        painter = new BitmapFont(this.width, this.height, midlet);
        this.ball = GolfMIDlet.loadImage("ball1.png");
        this.stripe = GolfMIDlet.loadImage("menu_stripe.png");
        this.logo = GolfMIDlet.loadImage("eamenulogo.png");
    }

    /**
     * Replaces a %X token in a string with a replacement value.
     *
     * @param source the source string containing %X tokens
     * @param token  the character to match after %
     * @param replacement the replacement string
     * @return the string with the first matching token replaced
     */
    private static String replaceToken(String source, char token, String replacement) {
        // Returns source unchanged when no %token pair occurs.
        String result = source;

        int length = source.length();
        for (int i = 0; i < length; i++) {
            // Only the first match is replaced, because of the break; for example
            // replaceToken("v%W", 'W', "1.2") matches at i = 1 and returns "v" + "1.2" + "" =
            // "v1.2".
            if (source.charAt(i) == '%' && source.charAt(i + 1) == token) {
                result = new StringBuffer()
                        .append(source.substring(0, i))
                        .append(replacement)
                        .append(source.substring(i + 2, length))
                        .toString();
                break;
            }
        }

        return result;
    }

    /**
     * Opens a menu screen by type, configuring its layout, labels, and option flags.
     *
     * @param menuType the menu to open
     */
    public final void openMenu(byte menuType) {
        // Every open resets the cursor to row 0, the text x to -1, the top row to a quarter of the
        // height and the text scroll to 0; callers that want to keep the cursor copy selected to
        // lastSelected first and restore it after this call.
        this.noCursor = false;
        this.menuType = menuType;
        this.selected = 0;
        this.textX = -1;
        // For a 208-pixel-high screen this gives 52; several cases below move it.
        this.startY = this.height / 4;
        painter.scrollOffset = 0;

        // Column 0 of menuOptions holds each screen's default soft-key texts; the cases below
        // switch to column 1 or 2 for their alternate states.
        leftLabel = midlet.menuOptions[menuType][0][0];
        rightLabel = midlet.menuOptions[menuType][1][0];
        title = midlet.menuItems[menuType];

        // Default to this menu's label array; individual cases may override
        items = midlet.menuLabels[menuType];

        switch (menuType) {
            case 0: // main menu
                // Seven main-menu rows, none flagged; without a loaded game the first label row is
                // left out and six remain, and handleKey adds 1 to the cursor in that case so both
                // layouts map to the same actions.
                itemEnabled = new boolean[]{false, false, false, false, false, false, false};
                if(!midlet.gameLoaded) {
                    items = new String[] {
                        midlet.menuLabels[menuType][1],
                        midlet.menuLabels[menuType][2],
                        midlet.menuLabels[menuType][3],
                        midlet.menuLabels[menuType][4],
                        midlet.menuLabels[menuType][5],
                        midlet.menuLabels[menuType][6]};
                }
                // While the exit or save prompt is open the column-0 labels stay, so the soft keys
                // read as the prompt's answers.
                if(!exitPrompt && !savePrompt) {
                    this.leftLabel = midlet.menuOptions[menuType][0][1];
                    this.rightLabel = midlet.menuOptions[menuType][1][1];
                }
                break;
            case 1: // pause menu
                // In phase 1 all eight pause rows can be chosen; otherwise row 3 is flagged, so
                // the cursor steps over it and handleKey refuses to open menu 4 from it.
                if(midlet.game.holeScreen.phase == 1) {
                    itemEnabled = new boolean[]{false, false, false, false, false, false, false, false};
                } else {
                    itemEnabled = new boolean[]{false, false, false, true, false, false, false, false};
                }
                if(!exitPrompt && !confirmPrompt) {
                    // The pause menu has no left soft key unless a prompt is open.
                    this.leftLabel = null;
                    this.rightLabel = midlet.menuOptions[menuType][1][1];
                }
                break;
            case 2:
                // Rows alternate label and value; values the player can cycle with left and right
                // are wrapped in "< >". Style 0 adds a hole row, giving eight rows instead of six.
                // Without unityDeployed the course and track values are shown plain and the cursor
                // starts on row 4, since left and right only change them when unityDeployed is
                // set.
                if(styleIndex == 0) {
                    if(GolfMIDlet.unityDeployed) {
                        itemEnabled = new boolean[8];
                        items = new String[]{
                            midlet.menuLabels[menuType][0],
                            new StringBuffer().append("< ").append(midlet.game.catalog.courses.names[courseIndex]).append(" >").toString(),
                            midlet.menuLabels[menuType][1],
                            new StringBuffer().append("< ").append(midlet.game.catalog.tracks.names[trackIndex]).append(" >").toString(),
                            midlet.menuLabels[menuType][2],
                            new StringBuffer().append("< ").append(midlet.menuExtras[menuType][styleIndex]).append(" >").toString(),
                            midlet.menuLabels[menuType][3],
                            new StringBuffer().append("< ").append(Integer.toString(holeIndex + 1)).append(" >").toString()
                        };
                    } else {
                        itemEnabled = new boolean[8];
                        items = new String[]{
                            midlet.menuLabels[menuType][0], midlet.game.catalog.courses.names[courseIndex],
                            midlet.menuLabels[menuType][1], midlet.game.catalog.tracks.names[trackIndex],
                            midlet.menuLabels[menuType][2],
                            new StringBuffer().append("< ").append(midlet.menuExtras[menuType][styleIndex]).append(" >").toString(),
                            midlet.menuLabels[menuType][3],
                            new StringBuffer().append("< ").append(Integer.toString(holeIndex + 1)).append(" >").toString()
                        };
                        // Rows 0 to 3 cannot be changed here, so the cursor starts on the style
                        // label.
                        this.selected = 4;
                    }
                } else {
                    // Styles other than 0 play a fixed range of holes, so the hole rows are left
                    // out.
                    if(GolfMIDlet.unityDeployed) {
                        itemEnabled = new boolean[6];
                        items = new String[]{
                            midlet.menuLabels[menuType][0],
                            new StringBuffer().append("< ").append(midlet.game.catalog.courses.names[courseIndex]).append(" >").toString(),
                            midlet.menuLabels[menuType][1],
                            new StringBuffer().append("< ").append(midlet.game.catalog.tracks.names[trackIndex]).append(" >").toString(),
                            midlet.menuLabels[menuType][2],
                            new StringBuffer().append("< ").append(midlet.menuExtras[menuType][styleIndex]).append(" >").toString()
                        };
                    } else {
                        itemEnabled = new boolean[6];
                        items = new String[]{
                            midlet.menuLabels[menuType][0], midlet.game.catalog.courses.names[courseIndex],
                            midlet.menuLabels[menuType][1], midlet.game.catalog.tracks.names[trackIndex],
                            midlet.menuLabels[menuType][2],
                            new StringBuffer().append("< ").append(midlet.menuExtras[menuType][styleIndex]).append(" >").toString()
                        };
                        this.selected = 4;
                    }
                }
                // Flag the chosen course and track when their archive lookup returns 0
                boolean courseDisabled = (ArchiveStore.exists(new StringBuffer().append(midlet.game.catalog.courses.names[courseIndex].replace(' ', '_').toLowerCase()).append(".grs").toString()) == 0);
                if(courseDisabled && courseIndex != 0) { itemEnabled[1] = true; }
                // Track names are looked up with ".crs" appended and passed through
                // GolfMIDlet.localizedPath.
                boolean trackDisabled = (ArchiveStore.exists(GolfMIDlet.localizedPath(new StringBuffer().append(midlet.game.catalog.tracks.names[trackIndex]).append(".crs").toString())) == 0);
                if(trackDisabled && trackIndex != 0) { itemEnabled[3] = true; }
                // When the cursor is on the label of a flagged value the alternate right label is
                // shown; when the previous key left the cursor elsewhere the right label is
                // blanked.
                if((itemEnabled[3] && this.selected == 2) || (itemEnabled[1] && this.selected == 0)) {
                    this.rightLabel = midlet.menuOptions[menuType][1][1];
                } else if((itemEnabled[3] && this.lastSelected != 2) || (itemEnabled[1] && this.lastSelected != 0)) {
                    this.rightLabel = "";
                }
                // An open save prompt overrides both soft keys with its own answers.
                if(savePrompt) {
                    this.leftLabel = midlet.menuOptions[menuType][0][1];
                    this.rightLabel = midlet.menuOptions[menuType][1][2];
                }
                break;
            case 3:
                // Two fifths of the height, for example 82 on a 208-pixel screen.
                this.startY = (this.height / 5) * 2;
                itemEnabled = new boolean[4];
                // With unityDeployed the group's course can be cycled and four rows are shown;
                // otherwise course 0 is shown fixed in three rows with no cursor.
                if(GolfMIDlet.unityDeployed) {
                    items = new String[]{
                        midlet.menuLabels[menuType][0],
                        new StringBuffer().append("< ").append(midlet.game.catalog.courses.names[midlet.game.catalog.grid.courseOf[groupIndex]]).append(" >").toString(),
                        midlet.menuLabels[menuType][1],
                        midlet.game.catalog.tracks.names[midlet.game.catalog.grid.trackOf[groupIndex]]
                    };
                } else {
                    items = new String[]{
                        midlet.game.catalog.courses.names[0],
                        midlet.menuLabels[menuType][1],
                        midlet.game.catalog.tracks.names[midlet.game.catalog.grid.trackOf[groupIndex]]
                    };
                    this.noCursor = true;
                }
                // The group's track name is looked up as it stands; group 0 is never flagged. A
                // flagged track switches the right soft key to its alternate text.
                if(ArchiveStore.exists(midlet.game.catalog.tracks.names[midlet.game.catalog.grid.trackOf[groupIndex]]) == 0 && groupIndex != 0) {
                    itemEnabled[3] = true;
                    this.rightLabel = midlet.menuOptions[menuType][1][1];
                }
                break;
            case 4:
                // Eight rows need more room, so this screen starts 10 pixels above the usual
                // quarter height.
                this.startY -= 10;
                itemEnabled = new boolean[8];
                // Rows: group course, label, group track, blank, label, course choice, blank,
                // level choice; the cursor starts on row 4 with unityDeployed and on row 7
                // without.
                if(GolfMIDlet.unityDeployed) {
                    items = new String[]{
                        midlet.game.catalog.courses.names[midlet.game.catalog.grid.courseOf[groupIndex]],
                        midlet.menuLabels[menuType][0],
                        midlet.game.catalog.tracks.names[midlet.game.catalog.grid.trackOf[groupIndex]],
                        "",
                        midlet.menuLabels[menuType][1],
                        new StringBuffer().append("< ").append(midlet.game.catalog.courses.names[courseIndex]).append(" >").toString(),
                        "",
                        new StringBuffer().append("< ").append(midlet.menuLabels[menuType][2]).append(levelIndex + 1).append(" >").toString()
                    };
                    this.selected = 4;
                } else {
                    items = new String[]{
                        midlet.game.catalog.courses.names[0],
                        midlet.menuLabels[menuType][0],
                        midlet.game.catalog.tracks.names[midlet.game.catalog.grid.trackOf[groupIndex]],
                        "",
                        midlet.menuLabels[menuType][1],
                        midlet.game.catalog.courses.names[courseIndex],
                        "",
                        new StringBuffer().append("< ").append(midlet.menuLabels[menuType][2]).append(levelIndex + 1).append(" >").toString()
                    };
                    this.selected = 7;
                }
                // Reuses the courseDisabled local declared in case 2, which is in scope for the
                // whole switch; row 5 is the course choice shown below the row 4 label.
                courseDisabled = (ArchiveStore.exists(new StringBuffer().append(midlet.game.catalog.courses.names[courseIndex].replace(' ', '_').toLowerCase()).append(".grs").toString()) == 0);
                if(courseDisabled && courseIndex != 0) {
                    itemEnabled[5] = true;
                    this.rightLabel = midlet.menuOptions[menuType][1][2];
                }
                // Opened from the pause menu (lastAction 1): values lose their arrows, the right
                // soft key goes away and the cursor is hidden; handleKey ignores select, left and
                // right in this view.
                if(lastAction == 1) {
                    this.rightLabel = null;
                    items[5] = midlet.game.catalog.courses.names[courseIndex];
                    items[7] = new StringBuffer().append(midlet.menuLabels[menuType][2]).append(levelIndex + 1).toString();
                    this.noCursor = true;
                }
                // An open save prompt overrides both soft keys.
                if(savePrompt) {
                    this.leftLabel = midlet.menuOptions[menuType][0][1];
                    this.rightLabel = midlet.menuOptions[menuType][1][1];
                }
                break;
            case 5:
                // One third of the height, for example 69 on a 208-pixel screen.
                this.startY = (this.height * 1) / 3;
                // Level index 3 is the last one menu 5 advances through; it ends with label 4 when
                // unityDeployed is set and with no extra row otherwise, while other levels end
                // with label 3.
                if(levelIndex == 3) {
                    if(GolfMIDlet.unityDeployed) {
                        itemEnabled = new boolean[7];
                        items = new String[]{
                            midlet.menuLabels[menuType][0],
                            midlet.game.catalog.tracks.names[midlet.game.catalog.grid.trackOf[groupIndex]],
                            new StringBuffer().append(midlet.menuLabels[menuType][1]).append(levelIndex + 1).append(" ").append(midlet.menuLabels[menuType][2]).toString(),
                            "",
                            midlet.menuLabels[menuType][4]
                        };
                    } else {
                        itemEnabled = new boolean[5];
                        items = new String[]{
                            midlet.menuLabels[menuType][0],
                            midlet.game.catalog.tracks.names[midlet.game.catalog.grid.trackOf[groupIndex]],
                            new StringBuffer().append(midlet.menuLabels[menuType][1]).append(levelIndex + 1).append(" ").append(midlet.menuLabels[menuType][2]).toString()
                        };
                    }
                } else {
                    itemEnabled = new boolean[5];
                    items = new String[]{
                        midlet.menuLabels[menuType][0],
                        midlet.game.catalog.tracks.names[midlet.game.catalog.grid.trackOf[groupIndex]],
                        new StringBuffer().append(midlet.menuLabels[menuType][1]).append(levelIndex + 1).append(" ").append(midlet.menuLabels[menuType][2]).toString(),
                        "",
                        midlet.menuLabels[menuType][3]
                    };
                }
                // Menu 5 is a result page: any confirm key moves on, so no row is highlighted.
                this.noCursor = true;
                break;
            case 6:
                // Menu 6 is a two-line page with a blank row between; any confirm key returns to
                // menu 4.
                this.startY = (this.height * 1) / 3;
                itemEnabled = new boolean[3];
                items = new String[]{
                    midlet.menuLabels[menuType][0],
                    "",
                    midlet.menuLabels[menuType][1]
                };
                this.noCursor = true;
                break;
            case 7:
                // With unityDeployed the default label row is used and handleKey maps rows 0 to 4
                // to menus 8, 9, 21, 22 and 23; otherwise only labels 2 and 3 are shown and rows 0
                // and 1 map to menus 21 and 22.
                if(GolfMIDlet.unityDeployed) {
                    itemEnabled = new boolean[5];
                } else {
                    itemEnabled = new boolean[2];
                    items = new String[]{
                        midlet.menuLabels[menuType][2],
                        midlet.menuLabels[menuType][3]
                    };
                }
                break;
            case 8: // course list
                // Row 0 always shows course 0 unflagged; rows 1 to count - 1 are flagged when the
                // course's ".grs" lookup returns 0.
                itemEnabled = new boolean[midlet.game.catalog.courses.count];
                items = new String[midlet.game.catalog.courses.count];
                for(int i = 0; i < midlet.game.catalog.courses.count - 1; i++) {
                    if(ArchiveStore.exists(new StringBuffer().append(midlet.game.catalog.courses.names[i + 1].replace(' ', '_').toLowerCase()).append(".grs").toString()) != 0) {
                        itemEnabled[i + 1] = false;
                    } else {
                        itemEnabled[i + 1] = true;
                    }
                    items[i + 1] = midlet.game.catalog.courses.names[i + 1];
                }
                // selected is still 0 here because of the reset at the top, so the right soft key
                // is cleared on each open; cursor moves in handleKey set it again.
                if(this.selected == 0) {
                    this.rightLabel = null;
                }
                itemEnabled[0] = false;
                items[0] = midlet.game.catalog.courses.names[0];
                break;
            case 9: // track list
                // Same layout as the course list, using the ".crs" lookup through localizedPath
                // for rows 1 to count - 1.
                itemEnabled = new boolean[midlet.game.catalog.tracks.count];
                items = new String[midlet.game.catalog.tracks.count];
                for(int i = 0; i < midlet.game.catalog.tracks.count - 1; i++) {
                    if(ArchiveStore.exists(GolfMIDlet.localizedPath(new StringBuffer().append(midlet.game.catalog.tracks.names[i + 1]).append(".crs").toString())) != 0) {
                        itemEnabled[i + 1] = false;
                    } else {
                        itemEnabled[i + 1] = true;
                    }
                    items[i + 1] = midlet.game.catalog.tracks.names[i + 1];
                }
                if(this.selected == 0) {
                    this.rightLabel = null;
                }
                itemEnabled[0] = false;
                items[0] = midlet.game.catalog.tracks.names[0];
                break;
            case 10: // options: units, sound, gimmes, hole tips
                // Units row shows label 4 when useYards is set and label 5 otherwise; sound,
                // gimmes and tips rows get label 6 when on and label 7 when off.
                itemEnabled = new boolean[4];
                if(midlet.game.holeScreen.useYards) {
                    items = new String[]{
                        new StringBuffer().append("< ").append(midlet.menuLabels[menuType][0]).append(": ").append(midlet.menuLabels[menuType][4]).append(" >").toString(),
                        new StringBuffer().append("< ").append(midlet.menuLabels[menuType][1]).toString(),
                        new StringBuffer().append("< ").append(midlet.menuLabels[menuType][2]).toString(),
                        new StringBuffer().append("< ").append(midlet.menuLabels[menuType][3]).toString()
                    };
                } else {
                    items = new String[]{
                        new StringBuffer().append("< ").append(midlet.menuLabels[menuType][0]).append(": ").append(midlet.menuLabels[menuType][5]).append(" >").toString(),
                        new StringBuffer().append("< ").append(midlet.menuLabels[menuType][1]).toString(),
                        new StringBuffer().append("< ").append(midlet.menuLabels[menuType][2]).toString(),
                        new StringBuffer().append("< ").append(midlet.menuLabels[menuType][3]).toString()
                    };
                }
                // Each flag's text is appended after ": ", and the closing " >" is added
                // afterwards, giving "< " + label + ": " + value + " >".
                if(midlet.soundEnabled) {
                    items[1] = new StringBuffer().append(items[1]).append(": ").append(midlet.menuLabels[menuType][6]).toString();
                } else {
                    items[1] = new StringBuffer().append(items[1]).append(": ").append(midlet.menuLabels[menuType][7]).toString();
                }
                if(midlet.game.holeScreen.gimmes) {
                    items[2] = new StringBuffer().append(items[2]).append(": ").append(midlet.menuLabels[menuType][6]).toString();
                } else {
                    items[2] = new StringBuffer().append(items[2]).append(": ").append(midlet.menuLabels[menuType][7]).toString();
                }
                if(midlet.game.holeScreen.showTips) {
                    items[3] = new StringBuffer().append(items[3]).append(": ").append(midlet.menuLabels[menuType][6]).toString();
                } else {
                    items[3] = new StringBuffer().append(items[3]).append(": ").append(midlet.menuLabels[menuType][7]).toString();
                }
                items[1] = new StringBuffer().append(items[1]).append(" >").toString();
                items[2] = new StringBuffer().append(items[2]).append(" >").toString();
                items[3] = new StringBuffer().append(items[3]).append(" >").toString();
                break;
            case 11:
                // Without unityDeployed labels 3 and 4 are left out and five rows remain;
                // handleKey then maps rows 3 and 4 to text pages 17 and 18.
                if(GolfMIDlet.unityDeployed) {
                    itemEnabled = new boolean[7];
                    items = new String[]{
                        midlet.menuLabels[menuType][0], midlet.menuLabels[menuType][1], midlet.menuLabels[menuType][2],
                        midlet.menuLabels[menuType][3], midlet.menuLabels[menuType][4], midlet.menuLabels[menuType][5],
                        midlet.menuLabels[menuType][6]
                    };
                } else {
                    itemEnabled = new boolean[6];
                    items = new String[]{
                        midlet.menuLabels[menuType][0], midlet.menuLabels[menuType][1], midlet.menuLabels[menuType][2],
                        midlet.menuLabels[menuType][5], midlet.menuLabels[menuType][6]
                    };
                }
                break;
            case 12: // text pages 12-18
                // Menus 12 to 18 are scrolling text pages built from their default label rows; the
                // first line sits at height / 10 * 2 + 10 (50 on a 208-pixel screen) and 14 lines
                // show at once.
                this.startY = (this.height / 10) * 2 + 10;
                this.painter.visibleLines = 14;
                itemEnabled = new boolean[1];
                this.noCursor = true;
                break;
            case 13:
                this.startY = (this.height / 10) * 2 + 10;
                this.painter.visibleLines = 14;
                itemEnabled = new boolean[1];
                this.noCursor = true;
                break;
            case 14:
                this.startY = (this.height / 10) * 2 + 10;
                this.painter.visibleLines = 14;
                itemEnabled = new boolean[1];
                this.noCursor = true;
                break;
            case 15:
                this.startY = (this.height / 10) * 2 + 10;
                this.painter.visibleLines = 14;
                itemEnabled = new boolean[1];
                this.noCursor = true;
                break;
            case 16:
                this.startY = (this.height / 10) * 2 + 10;
                this.painter.visibleLines = 14;
                itemEnabled = new boolean[1];
                this.noCursor = true;
                break;
            case 17:
                this.startY = (this.height / 10) * 2 + 10;
                this.painter.visibleLines = 14;
                itemEnabled = new boolean[1];
                this.noCursor = true;
                break;
            case 18:
                this.startY = (this.height / 10) * 2 + 10;
                this.painter.visibleLines = 14;
                itemEnabled = new boolean[1];
                this.noCursor = true;
                break;
            case 19: // CourseStorage message box
                // Shows the current CourseStorage message text two thirds down the screen.
                this.startY = (this.height * 2) / 3;
                itemEnabled = new boolean[1];
                items = new String[]{ CourseStorage.messageBuffer.toString() };
                this.noCursor = true;
                break;
            case 20: // single message
                itemEnabled = new boolean[1];
                // The caller sets message before opening this screen.
                items = new String[]{this.message};
                this.noCursor = true;
                break;
            case 21: // stats display
                // Labels start at x 8 and drawItems writes the nine values at width - 8; the soft
                // keys use the alternate texts unless the reset prompt is open.
                this.textX = 8;
                this.startY = (this.height / 5) + 2;
                itemEnabled = new boolean[9];
                if(!statsReset) {
                    this.leftLabel = midlet.menuOptions[menuType][1][1];
                    this.rightLabel = midlet.menuOptions[menuType][0][1];
                }
                this.noCursor = true;
                break;
            case 23: // combined track and course list
                int unlockedTracks = 0;
                // Tracks 1 to count - 1 come first, then courses 1 to count - 1, so the list has
                // (tracks - 1) + (courses - 1) rows; with 4 tracks and 3 courses, tracks fill rows
                // 0 to 2 and courses rows 3 and 4.
                itemEnabled = new boolean[midlet.game.catalog.tracks.count + midlet.game.catalog.courses.count - 2];
                items = new String[midlet.game.catalog.tracks.count + midlet.game.catalog.courses.count - 2];
                for(int i = 1; i < midlet.game.catalog.tracks.count; i++) {
                    items[i - 1] = midlet.game.catalog.tracks.names[i];
                    if(ArchiveStore.exists(GolfMIDlet.localizedPath(new StringBuffer().append(midlet.game.catalog.tracks.names[i]).append(".crs").toString())) == 0) {
                        itemEnabled[i - 1] = true;
                        // The right soft key is cleared whenever any row is flagged and restored
                        // below when the cursor row is not flagged; handleKey ignores select on
                        // flagged rows and opens the delete prompt on the others.
                        this.rightLabel = null;
                    }
                }
                for(int i = 1; i < midlet.game.catalog.courses.count; i++) {
                    items[midlet.game.catalog.tracks.count - 2 + i] = midlet.game.catalog.courses.names[i];
                    if(ArchiveStore.exists(new StringBuffer().append(midlet.game.catalog.courses.names[i].replace(' ', '_').toLowerCase()).append(".grs").toString()) == 0) {
                        itemEnabled[(midlet.game.catalog.tracks.count - 2) + i] = true;
                        this.rightLabel = null;
                    }
                }
                // selected is still 0 after the reset at the top of openMenu, so this tests the
                // first row.
                if(!itemEnabled[this.selected]) {
                    this.rightLabel = midlet.menuOptions[menuType][1][0];
                }
                break;
            case 22: // 4x4 grid
                // Two text rows near the bottom describe the selected grid cell: menuExtras
                // entries cellIndex + 1 and cellIndex + 17, so cell 5 shows entries 6 and 22; both
                // rows go blank while the reset prompt is open.
                this.startY = height - 44;
                itemEnabled = new boolean[2];
                if(trophiesReset) {
                    items = new String[]{"", ""};
                } else {
                    items = new String[]{
                        midlet.menuExtras[menuType][selectedCell + 1],
                        midlet.menuExtras[menuType][selectedCell + 17]
                    };
                    this.leftLabel = midlet.menuOptions[menuType][1][1];
                    this.rightLabel = midlet.menuOptions[menuType][0][1];
                }
                this.noCursor = true;
                break;
            default:
                break;
        }

        // Taken after the switch so it matches the final items array, including the default label
        // rows used by menus 12 to 18.
        this.itemCount = items.length;
        dirty = true;
    }

    /**
     * Draws all menu items and screen-specific overlays.
     *
     * @param g graphics context
     */
    private void drawItems(Graphics g) {
        // Y for prompt and hint text, 158 on a 208-pixel screen.
        int bottomY = this.height - 50;
        this.drawY = this.startY;

        // Draw menu items
        for(int i = this.firstVisible; i < this.itemCount; i++) {
            // Each row is drawn with its flag, so the font can style flagged rows.
            drawItem(g, items[i], false, itemEnabled[i]);
        }

        // Draw selection box
        if(!this.noCursor) {
            // The selected row is drawn again highlighted at startY + 12 * selected; with startY
            // 52 and row 4 that is y 100.
            this.drawY = this.startY + (this.selected * 12);
            drawItem(g, items[this.selected], true, itemEnabled[this.selected]);
        }

        switch(menuType) {
            case 0:
                // Prompt text is drawn with the last argument true, hint text with false.
                if(exitPrompt) {
                    painter.drawWrappedText(midlet.menuExtras[menuType][0], g, -1, bottomY, 145, false, false, false, true);
                }
                break;
            case 1:
                // The restart question appears only while the game is not in a menu; otherwise the
                // quit question is shown when exitPrompt is set.
                if(confirmPrompt && !midlet.game.inMenu) {
                    painter.drawWrappedText(midlet.menuExtras[menuType][0], g, -1, bottomY, 145, false, false, false, true);
                } else if(exitPrompt) {
                    painter.drawWrappedText(midlet.menuExtras[menuType][1], g, -1, bottomY, 145, false, false, false, true);
                }
                break;
            case 2:
                // A hint explains a flagged course or track while the cursor is on that value's
                // label row.
                if(itemEnabled[1] && this.selected == 0) {
                    painter.drawWrappedText(midlet.menuExtras[menuType][5], g, -1, bottomY, 145, false, false, false, false);
                }
                if(itemEnabled[3] && this.selected == 2) {
                    painter.drawWrappedText(midlet.menuExtras[menuType][4], g, -1, bottomY, 145, false, false, false, false);
                }
                break;
            case 3:
                if(itemEnabled[3]) {
                    painter.drawWrappedText(midlet.menuExtras[menuType][0], g, -1, bottomY, 145, false, false, false, false);
                }
                break;
            case 4:
                // Either the flagged-course hint, when the cursor is on the course row, or the
                // description of the chosen grid group and level in a band starting 63 pixels
                // above the bottom.
                if(itemEnabled[5] && this.selected == 4) {
                    painter.drawWrappedText(midlet.menuExtras[menuType][0], g, -1, bottomY, 145, false, false, false, false);
                } else {
                    painter.drawWrappedText(midlet.game.catalog.grid.descriptions[groupIndex][levelIndex], g, -1, this.height - 63, this.width - 2, false, false, false, false);
                }
                break;
            case 8:
            case 9:
                if(itemEnabled[selected]) {
                    painter.drawWrappedText(midlet.menuExtras[menuType][0], g, -1, bottomY, 145, false, false, false, false);
                }
                break;
            case 21:
                // Values start at the same y as the labels in openMenu (height / 5 + 2) and step
                // 12 pixels, so each value lines up with its label row.
                int statsY = (this.height * 1) / 5 + 2;
                int statsValueX = this.width - 8;
                {
                    for(int i = 0; i < 9; i++) {
                        // Draw stat values
                        switch(i) {
                        default:
                            // Appending the int to an empty StringBuffer turns it into its decimal
                            // text.
                            painter.drawText(new StringBuffer().append("").append(midlet.game.catalog.stats.values[i]).toString(), g, statsValueX, statsY, true, false, false);
                            break;
                        case 7: 
                        case 8:
                            // Distance values
                            painter.drawText(midlet.game.holeScreen.formatDistance(FixedMath.toFixed(midlet.game.catalog.stats.values[i])), g, statsValueX, statsY, true, false, false);
                            break;
                        }
                        
                        // Increment Y position for next row
                        statsY += 12;
                    }

                    if(statsReset) {
                        // Draw reset confirmation
                        g.setClip(0, bottomY, this.width, 25);
                        // Redrawing the back buffer inside a 25-pixel clip band erases what was
                        // drawn there before the prompt text goes on top; the clip is then reset
                        // to the full screen.
                        g.drawImage(SceneRenderer.backBuffer, 0, 0, 0);
                        g.setClip(0, 0, this.width, this.height);
                        painter.drawWrappedText(midlet.menuExtras[menuType][0], g, -1, bottomY, 145, false, false, false, true);
                    }
                }
                break;
            case 22:
                // Cells are a quarter of the dialog image width and 8 pixels shorter; a 160-pixel
                // image gives 40 by 32 cells, and on a 176-pixel screen the grid starts at x (176
                // - 160) / 2 = 8.
                int cellW = painter.dialogTop.getWidth() / 4;
                int cellH = (painter.dialogTop.getWidth() / 4) - 8;
                
                int cellIndex = 0;
                {
                    g.drawImage(painter.dialogTop, this.width / 2, 44, Graphics.HCENTER | Graphics.BOTTOM);
                    for(int y = 0; y < 4; y++) {
                        for(int x = 0; x < 4; x++) {
                            // The post-increment makes cellIndex one ahead after the test, which
                            // is why the unlock lookup below reads cellIndex - 1. The selected
                            // cell is filled and the others outlined; rightmost cells are one
                            // pixel narrower so the grid stays inside its width.
                            if(cellIndex++ != selectedCell) {
                                if(x != 3) {
                                    g.drawRect(((this.width - (cellW * 4)) / 2) + (cellW * x), 44 + (cellH * y), cellW, cellH);
                                } else {
                                    g.drawRect(((this.width - (cellW * 4)) / 2) + (cellW * x), 44 + (cellH * y), cellW - 1, cellH);
                                }
                            } else if(x != 3) {
                                g.fillRect(((this.width - (cellW * 4)) / 2) + (cellW * x), 44 + (cellH * y), cellW + 1, cellH);
                            } else {
                                g.fillRect(((this.width - (cellW * 4)) / 2) + (cellW * x), 44 + (cellH * y), cellW, cellH);
                            }

                            // A ball marks each unlocked cell, centred horizontally and 2 pixels
                            // below the cell top.
                            if(midlet.game.catalog.unlocks.holes[cellIndex - 1]) {
                                g.drawImage(ball, ((this.width - (cellW * 4)) / 2) + (cellW * x) + (cellW / 2) + 1, 44 + (cellH * y) + 2, Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                    }
                    // The bottom image is placed right under the fourth row, at 44 + 4 * cellH.
                    g.drawImage(painter.dialogBottom, this.width / 2, 44 + (cellH * 4), Graphics.HCENTER | Graphics.TOP);
                    if(trophiesReset) {
                        painter.drawWrappedText(midlet.menuExtras[menuType][0], g, -1, this.height - 38, 145, false, false, false, true);
                    }
                }
                break;
            case 23:
                // The delete prompt wraps the selected name between two menuExtras texts.
                if(loadPrompt) {
                    painter.drawWrappedText(
                        new StringBuffer().append(midlet.menuExtras[menuType][1]).append(items[selected]).append(midlet.menuExtras[menuType][2]).toString(),
                        g, -1, this.height - 38, 145, false, false, false, true);
                } else {
                    int available = 0;
                    RecordStore rs = null;
                    try {
                        // Opening with true creates the record store if it does not exist; only
                        // its free size is read before closing, and any failure leaves 0, which is
                        // shown with the label that follows.
                        rs = RecordStore.openRecordStore("TWTestData", true);
                        available = rs.getSizeAvailable();
                        rs.closeRecordStore();
                    } catch (Exception e) {
                        // size stays 0 if the store cannot be opened
                    }
                    painter.drawWrappedText(new StringBuffer().append(available).append(" ").append(midlet.menuExtras[menuType][0]).toString(), g, -1, bottomY, 145, false, false, false, false);
                }
                break;
            default:
                break;
        }
        
        // The save prompt can be open on menus 0, 2 and 4, so it is drawn after the
        // screen-specific part, over a band cleared with the back buffer starting 5 pixels above
        // bottomY.
        if(savePrompt) {
            g.setClip(0, bottomY - 5, this.width, 25);
            g.drawImage(SceneRenderer.backBuffer, 0, 0, 0);
            g.setClip(0, 0, this.width, this.height);
            painter.drawWrappedText(midlet.menuExtras[0][1], g, -1, bottomY, 145, false, false, false, true);
        }
    }

    /**
     * Places the menu background camera relative to the hole position
     * and renders the scene once.
     */
    private static void setCameraView() {
        // Hole coordinates are shifted left by 12 to fixed point; the camera is then offset from
        // the origin along the heading to the hole, and the quadrant tests below set the signs of
        // the offset and the yaw.
        int relativeHeading = FixedMath.heading(0, 0, midlet.game.holeScreen.hole.x << 12, midlet.game.holeScreen.hole.z << 12, 0);
        int dx = FixedMath.mul(655360, FixedMath.cos(relativeHeading));
        int dz = FixedMath.mul(655360, FixedMath.sin(relativeHeading));
        
        int cameraAngle = 0;
        int headingRad = FixedMath.div(FixedMath.mul(relativeHeading, ArtilleryShot.halfTurn), 205887);
        
        // Quadrants: x and z negative give 270 - heading; x negative and z positive flip dz and
        // give 270 + heading; both positive flip dx and dz and give 90 - heading; x positive and z
        // negative flip dx and give 90 + heading; any zero coordinate gives 90 with the offset
        // unchanged.
        if(0 > (midlet.game.holeScreen.hole.x << 12) && 0 > (midlet.game.holeScreen.hole.z << 12)) { cameraAngle = 270 - FixedMath.toInt(headingRad); }
        else if(0 > (midlet.game.holeScreen.hole.x << 12) && 0 < (midlet.game.holeScreen.hole.z << 12)) { dz = -dz; cameraAngle = 270 + FixedMath.toInt(headingRad); }
        else if(0 < (midlet.game.holeScreen.hole.x << 12) && 0 < (midlet.game.holeScreen.hole.z << 12)) { dz = -dz; dx = -dx; cameraAngle = 90 - FixedMath.toInt(headingRad); }
        else if(0 < (midlet.game.holeScreen.hole.x << 12) && 0 > (midlet.game.holeScreen.hole.z << 12)) { dx = -dx; cameraAngle = 90 + FixedMath.toInt(headingRad); }
        else { cameraAngle = 90; }

        // Layer 2 is moved to the offset, raised above the hole's height by a fixed amount;
        // fromFixed12 converts each coordinate for the renderer.
        SceneRenderer.moveLayer((byte) 2, 
            SceneRenderer.fromFixed12(0 + dx), 
            SceneRenderer.fromFixed12((midlet.game.holeScreen.hole.y << 12) + 983040), 
            SceneRenderer.fromFixed12(0 + dz));
        SceneRenderer.moveLayerTo((byte) 2, cameraAngle, 10);
        
        // The last drawLayer argument is 43 when the hole screen's courseIndex is 0 and 11
        // otherwise.
        if(midlet.game.holeScreen.courseIndex == 0) {
            SceneRenderer.drawLayer((byte) 2, HoleScreen.course, 43);
        } else {
            SceneRenderer.drawLayer((byte) 2, HoleScreen.course, 11);
        }

        // The scene is rendered once here; paint afterwards only draws SceneRenderer.backBuffer,
        // so the 3D scene is not rendered on each menu repaint.
        Screen.blit(false);
    }
    
    /**
     * Paints the current screen and all menu items/decorations.
     *
     * On the first draw calls {@link #setCameraView()} to render the
     * background scene, then draws the back buffer, the menu items, the
     * stripe, the logo and the title.
     *
     * @param g graphics context
     */
    public final void paint(Graphics g) {
        // Skipping clean frames saves redrawing the whole screen; any change that must show has to
        // set dirty.
        if(!dirty) { return; }
        dirty = false;

        // The background camera is placed and rendered only on the first paint while firstDraw is
        // set.
        if(this.firstDraw) {
            MenuScreen.setCameraView();
            this.firstDraw = false;
        }

        // Drawing order matters: background first, then rows, then stripe, logo and title on top.
        g.drawImage(SceneRenderer.backBuffer, 0, 0, 0);
        // Font style is reset both before and after drawItems, so a style set while drawing rows
        // cannot reach the title.
        painter.setFontStyle(0);
        drawItems(g);
        painter.setFontStyle(0);
        g.drawImage(stripe, 0xb0, 10, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(logo, 0x87, 2, Graphics.LEFT | Graphics.TOP);
        painter.drawText(title, g, -1, 20, false, false, false);
    }

    /**
     * Moves the selection cursor up, wrapping to the bottom if past the first item.
     *
     * In most menus, recursively skips items flagged in itemEnabled. Menus 2
     * and 4 restrict the cursor to fixed rows; menus 8, 9 and 23 skip nothing.
     *
     * @param offset number of items to move up
     */
    private void moveCursorUp(int offset) {
        // Wraps to itemCount - offset: with 7 rows, offset 1 at row 0 gives 6; with 8 rows, offset
        // 2 at row 0 gives 6.
        dirty = true;
        selected -= offset;
        if (selected < 0) {
            selected = itemCount - offset;
        }
        
        if (firstVisible > 0) {
            firstVisible--;
        }

        switch(menuType) {
            default:
                // Recurses with the same offset until it lands on an unflagged row.
                if (itemEnabled[selected]) {
                    moveCursorUp(offset);
                }

                return;
            case 2:
                // Rows 0 to 3 are fixed without unityDeployed, so moving above row 4 wraps to the
                // last label row (row 6 with 8 rows, row 4 with 6).
                if (!GolfMIDlet.unityDeployed && selected < 4) {
                    selected = itemCount - offset;
                }

                return;
            case 4:
                // With unityDeployed only rows 4 and 7 are kept: up from 7 lands on 6 and goes to
                // 4, up from 4 lands on 3 and goes to 7; without it the cursor always stays on 7.
                if (GolfMIDlet.unityDeployed) {
                    if (selected == 6) {
                        selected = 4;
                        return;
                    }

                    if (selected == 3) {
                        selected = 7;
                        return;
                    }
                } else {
                    selected = 7;
                }

                return;
            // Flagged rows stay reachable in the course, track and combined lists, since select on
            // them means something there.
            case 8: 
            case 9: 
            case 23:
        }
    }

    /**
     * Moves the selection cursor down, wrapping to the top if past the last item.
     *
     * In most menus, recursively skips items flagged in itemEnabled. Menus 2
     * and 4 restrict the cursor to fixed rows; menus 8, 9 and 23 skip nothing.
     *
     * @param offset number of items to move down
     */
    private void moveCursorDown(int offset) {
        dirty = true;
        // Moving past the last row wraps to row 0 and shows the list from its top again.
        selected += offset;
        if (selected > itemCount - 1) {
            selected = 0;
            firstVisible = 0;
        }

        switch(menuType) {
            default:
                if (itemEnabled[selected]) {
                    moveCursorDown(offset);
                }

                return;
            case 2:
                // Without unityDeployed a wrap to row 0 jumps to row 4: with 8 rows, row 6 + 2 = 8
                // wraps to 0 and then to 4.
                if (!GolfMIDlet.unityDeployed && selected == 0) {
                    selected = 4;
                }

                return;
            case 4:
                // With unityDeployed, row 4 + 1 = 5 jumps to 7, and row 7 + 1 wraps to 0 and jumps
                // to 4.
                if (GolfMIDlet.unityDeployed) {
                    if (selected == 5) {
                        selected = 7;
                        return;
                    }

                    if (selected == 0) {
                        selected = 4;
                        return;
                    }
                } else {
                    selected = 7;
                }

                return;
            case 8: 
            case 9:
            case 23:
        }
    }
    
    /**
     * Handles a key press.
     *
     * The keys # 7 1 9 3 * in sequence toggle the hole screen's cheat flag;
     * other keys navigate the current menu (-1=up, -2=down, -3=left,
     * -4=right, -5=fire, -6/-7=soft keys).
     *
     * @param logicalKey the key code
     */
    public final void handleKey(int logicalKey) {
        // While the storage task runs every key is dropped, including keys of the hidden sequence.
        if(this.storageTask.running) { return; }

        // Taken before any handling, so branches that call openMenu can restore the cursor.
        this.lastSelected = this.selected;

        switch (logicalKey) {
        // Sequence trace: '#' (35) moves state 0 to 1, '7' (55) 1 to 2, '1' (49) 2 to 3, '9' (57)
        // 3 to 4, '3' (51) 4 to 5, and '*' (42) at state 5 flips cheatEnabled; a key out of order
        // resets the state to 0. These keys never navigate.
        case 35:
            if(cheatState == 0) {
                cheatState++;
            } else {
                cheatState = 0;
            }
            return;
        case 42: 
            if(cheatState == 5) {
                if(midlet.game.holeScreen.cheatEnabled) {
                    midlet.game.holeScreen.cheatEnabled = false;
                } else {
                    midlet.game.holeScreen.cheatEnabled = true;
                }
            }
            cheatState = 0;
            return;
        case 49:
            if(cheatState == 2) {
                cheatState++;
            } else {
                cheatState = 0;
            }
            return;
        case 51:
            if(cheatState == 4) {
                cheatState++;
            } else {
                cheatState = 0;
            }
            return;
        case 55:
            if(cheatState == 1) {
                cheatState++;
            } else {
                cheatState = 0;
            }
            return;
        case 57:
            if(cheatState == 3) {
                cheatState++;
            } else {
                cheatState = 0;
            }
            return;
        default:
            break;
        }

        // Any other key breaks the sequence.
        cheatState = 0;
        // Only process navigation when no dialog is active
        if(exitPrompt || savePrompt || confirmPrompt || loadPrompt) {
            // Only the soft keys -6 and -7 get through; -8 and the arrow keys are dropped.
            if(logicalKey != -6 && logicalKey != -7) {
                return;
            }
        }

        // In menus 2, 3 and 4 select acts like right, cycling the current value, so only -6 and -8
        // reach their confirm branches; in the read-only menu 4 select does nothing. In menus 21
        // and 22 select becomes 0x30, which no case below handles, so it does nothing.
        switch(menuType) {
        case 2:
        case 3:
            if(logicalKey == -5) { logicalKey = -4; }
            break;
        case 4:
            if(lastAction == 1 && logicalKey == -5) { return; }
            if(logicalKey == -5) { logicalKey = -4; }
            break;
        case 21:
        case 22:
            if(logicalKey == -5) { logicalKey = 0x30; }
            break;
        default:
            break;
        }

        switch(logicalKey) {
        default:
            break;

        // Keys -8, -6 and -5 confirm the current row; each screen's case decides what that means.
        case -8:
        case -6: 
        case -5:
            this.lastSelected = this.selected;
            switch (menuType) {
            case 0: {
                this.lastAction = menuType;
                // An open prompt takes the key: exit closes the app and save starts the staged
                // game.
                if(handlePendingDialog()) { return; }

                // Without a loaded game row 0 is the new-game row, so 1 is added to match the
                // seven-entry layout; row 0 then maps to case 1.
                int menuOffset = this.selected;
                if (!midlet.gameLoaded) { menuOffset++; }

                switch (menuOffset) {
                // Only reachable with a loaded game; per-hole strokes for 18 holes and the ball
                // flight values are copied back from the midlet before startShot rebuilds the hole
                // from the saved arguments.
                case 0: // continue the saved game
                    if (midlet.gameLoaded) {
                        midlet.game.holeScreen.shotPending = true;
                        groupIndex = midlet.cursorX;
                        levelIndex = midlet.cursorY;
                        for (int i = 0; i < 18; i++) {
                            midlet.game.holeScreen.ball.holeStrokes[i] = midlet.savedHoleStrokes[i];
                            midlet.game.holeScreen.score.strokes[i] = midlet.savedOpponentStrokes[i];
                        }

                        midlet.game.holeScreen.ball.flight.launchX = midlet.savedLaunchX;
                        midlet.game.holeScreen.ball.flight.height = midlet.savedFlightHeight;
                        midlet.game.holeScreen.ball.flight.launchY = midlet.savedLaunchY;

                        midlet.game.holeScreen.startShot(
                            midlet.stateMode, 
                            midlet.courseIndex, 
                            midlet.currentHole, 
                            midlet.maxHole, 
                            midlet.trackIndex, 
                            midlet.golferIndex, 
                            midlet.ballY, 
                            midlet.cursorX, 
                            midlet.cursorY, 
                            midlet.shotCount);
                        midlet.game.holeScreen.indicator.dirty = true;
                        midlet.game.switchScreen((byte) 1);
                    }
                    break;
                case 1:
                    lastSelected = selected;
                    // With a saved game the new-round settings are staged and the save prompt
                    // raised instead of starting; handlePendingDialog then passes holeIndex 1 to
                    // startShot unchanged, since this is menu 0.
                    if (midlet.gameLoaded) {
                        // ask before replacing the saved game
                        mode = 0;
                        subMode = 0;
                        holeIndex = 1;
                        holeCount = 18;
                        trackIndex = midlet.trackIndex;
                        courseIndex = 0;
                        tee = -1;
                        groupIndex = 0;
                        levelIndex = 0;
                        shotIndex = 0;
                        savePrompt = true;
                        // Reopening the main menu shows the prompt and resets selected, which is
                        // then restored.
                        openMenu((byte) 0);
                        selected = lastSelected;
                        break;
                    }
                    // No saved game to replace, so holes 1 to 18 start at once on the midlet's
                    // current track.
                    midlet.game.holeScreen.startShot((byte) 0, (byte) 0, (byte) 1, (byte) 18, midlet.trackIndex, (byte) 0,
                            (byte) -1, 0, 0, 0);
                    midlet.game.switchScreen((byte) 1);
                    return;
                case 2:
                    // Single-hole style starts at zero-based hole 0, shown as hole 1.
                    holeIndex = 0;
                    openMenu((byte) 2);
                    break;
                case 3:
                    openMenu((byte) 3);
                    break;
                case 4:
                    openMenu((byte) 7);
                    break;
                case 5:
                    openMenu((byte) 10);
                    break;
                case 6:
                    openMenu((byte) 11);
                    break;
                default:
                    break;
                }
                return;
            }

            // Pause menu rows: 0 resumes, 1 asks to restart, 2 opens the hole screen's own menu, 3
            // opens menu 4, 4 options, 5 info, 6 quits to the main menu, 7 asks to exit.
            case 1: 
                lastAction = menuType;
                if (!handlePendingDialog()) {
                    switch (selected) {
                    case 0:
                        midlet.game.paused = false;
                        midlet.game.resumeGame();
                        lastAction = 0;
                        break;
                    case 1:
                        confirmPrompt = true;
                        openMenu((byte) 1);
                        selected = lastSelected;
                        break;
                    case 2:
                        midlet.game.holeScreen.menu.open(1);
                        break;
                    case 3:
                        // lastAction is 1 here, so menu 4 opens in its read-only view; a flagged
                        // row 3 does nothing.
                        if (!itemEnabled[3]) {
                            openMenu((byte) 4);
                        }
                        break;
                    case 4:
                        openMenu((byte) 10);
                        break;
                    case 5:
                        openMenu((byte) 11);
                        break;
                    case 6:
                        midlet.game.paused = false;
                        openMenu((byte) 0);
                        break;
                    case 7:
                        exitPrompt = true;
                        openMenu((byte) 1);
                        selected = lastSelected;
                        break;
                    default:
                        break;
                    }
                    return;
                }
                break;

            case 2:
                // Reached only through -6 or -8, since select was remapped to right. When neither
                // course nor track is flagged a round is set up; otherwise the flagged row under
                // the cursor starts the storage task.
                if (!itemEnabled[1] && !itemEnabled[3]) {
                    lastSelected = selected;
                    int firstHole = 1;
                    int lastHole = 18;
                    // Hole range by style: 0 plays the single chosen hole, 2 plays 1 to 9, 3 plays
                    // 10 to 18, and style 1 keeps 1 to 18.
                    switch (styleIndex) {
                    case 0:
                        firstHole = holeIndex;
                        lastHole = holeIndex + 1;
                        break;
                    case 2:
                        lastHole = 9;
                        break;
                    case 3:
                        firstHole = 10;
                        break;
                    default:
                        break;
                    }
                    if (!handlePendingDialog()) {
                        if (!midlet.gameLoaded) {
                            // Style 0 stores holeIndex zero-based: holeIndex 4 gives firstHole 5
                            // and lastHole 5, a single round on hole 5.
                            if (styleIndex == 0) {
                                firstHole++;
                            }
                            midlet.game.holeScreen.startShot((byte) 0, (byte) 0, (byte) firstHole, (byte) lastHole,
                                    (byte) trackIndex, (byte) courseIndex, (byte) -1, 0, 0, 0);
                            midlet.game.switchScreen((byte) 1);
                            return;
                        }
                        // With a saved game the settings are staged for the save prompt;
                        // handlePendingDialog adds the same 1 for style 0 on menu 2, so both paths
                        // start the same hole.
                        mode = 0;
                        subMode = 0;
                        holeIndex = firstHole;
                        holeCount = lastHole;
                        tee = -1;
                        groupIndex = 0;
                        levelIndex = 0;
                        shotIndex = 0;
                        savePrompt = true;
                    }
                } else {
                    if (itemEnabled[3] && selected == 2) {
                        lastAction = menuType;
                        runAction();
                        return;
                    }
                    if (itemEnabled[1] && selected == 0) {
                        lastAction = menuType;
                        runAction();
                        return;
                    }
                }
                // Reopening shows the save prompt labels or refreshed values; the cursor is then
                // restored.
                openMenu((byte) 2);
                selected = lastSelected;
                return;

            case 3: 
                // A flagged group track starts the storage task; otherwise level 0 of the chosen
                // group opens.
                if (itemEnabled[3]) {
                    lastAction = menuType;
                    runAction();
                    return;
                }
                levelIndex = 0;
                openMenu((byte) 4);
                return;

            case 4:
                // A flagged course on row 4 starts the storage task instead of play.
                if (itemEnabled[5] && selected == 4) {
                    lastAction = menuType;
                    runAction();
                    return;
                }
                // Only outside the read-only view and with neither course nor level row flagged:
                // with a saved game a grid round is staged for the save prompt, otherwise it
                // starts at once when the course archive lookup is nonzero.
                if (lastAction != 1 && !itemEnabled[5] && !itemEnabled[7]) {
                    if (!handlePendingDialog()) {
                        if (midlet.gameLoaded) {
                            mode = 1;
                            subMode = 0;
                            // A first hole of -1 in the grid round is staged as hole 1.
                            if (midlet.game.catalog.grid.rounds[groupIndex][levelIndex].holes[0] == -1) {
                                holeIndex = 1;
                            } else {
                                holeIndex = midlet.game.catalog.grid.rounds[groupIndex][levelIndex].holes[0];
                            }
                            trackIndex = midlet.game.catalog.grid.trackOf[groupIndex];
                            holeCount = 18;
                            tee = -1;
                            shotIndex = 0;
                            savePrompt = true;
                        } else if (ArchiveStore.exists(new StringBuffer()
                                .append(midlet.game.catalog.courses.names[courseIndex].replace(' ', '_').toLowerCase())
                                .append(".grs").toString()) != 0) {
                            midlet.game.holeScreen.startShot((byte) 1, (byte) 0,
                                    midlet.game.catalog.grid.rounds[groupIndex][levelIndex].holes[0], (byte) 18,
                                    (byte) midlet.game.catalog.grid.trackOf[groupIndex], (byte) courseIndex, (byte) -1,
                                    groupIndex, levelIndex, 0);
                            midlet.game.switchScreen((byte) 1);
                            return;
                        }
                    }
                    openMenu((byte) 4);
                    selected = lastSelected;
                    return;
                }
                break;

            case 5: 
                lastAction = menuType;
                // Levels 0 to 2 move on to the next level's setup; after level 3 control returns
                // to group selection.
                if (levelIndex < 3) {
                    levelIndex++;
                    openMenu((byte) 4);
                    return;
                }
                openMenu((byte) 3);
                return;

            case 6: 
                lastAction = menuType;
                openMenu((byte) 4);
                return;

            case 7: 
                lastAction = menuType;
                // The row-to-screen mapping depends on the row layout openMenu chose for menu 7.
                if (GolfMIDlet.unityDeployed) {
                    switch (selected) {
                    case 0:
                        openMenu((byte) 8);
                        break;
                    case 1:
                        openMenu((byte) 9);
                        break;
                    case 2:
                        openMenu((byte) 21);
                        break;
                    case 3:
                        openMenu((byte) 22);
                        break;
                    case 4:
                        openMenu((byte) 23);
                        break;
                    default:
                        break;
                    }
                    return;
                }
                switch (selected) {
                case 0:
                    openMenu((byte) 21);
                    break;
                case 1:
                    openMenu((byte) 22);
                    break;
                default:
                    break;
                }
                return;

            case 8: 
            case 9: 
                // A flagged course or track row starts the storage task; select on an unflagged
                // row does nothing.
                if (itemEnabled[selected]) {
                    runAction();
                    return;
                }
                break;

            case 10: 
                // Select toggles the option under the cursor, the same as left and right.
                toggleOption();
                return;

            case 11:
                // The row-to-page mapping follows the two layouts openMenu builds for menu 11.
                if (GolfMIDlet.unityDeployed) {
                    switch (selected) {
                    case 0:
                        openMenu((byte) 12);
                        break;
                    case 1:
                        openMenu((byte) 13);
                        break;
                    case 2:
                        openMenu((byte) 14);
                        break;
                    case 3:
                        openMenu((byte) 15);
                        break;
                    case 4:
                        openMenu((byte) 16);
                        break;
                    case 5:
                        openMenu((byte) 17);
                        break;
                    case 6:
                        openMenu((byte) 18);
                        break;
                    default:
                        break;
                    }
                    return;
                }
                switch (selected) {
                case 0:
                    openMenu((byte) 12);
                    break;
                case 1:
                    openMenu((byte) 13);
                    break;
                case 2:
                    openMenu((byte) 14);
                    break;
                case 3:
                    openMenu((byte) 17);
                    break;
                case 4:
                    openMenu((byte) 18);
                    break;
                default:
                    break;
                }
                return;

            case 19: {
                boolean done = false;
                // Progress is shown before the import, which blocks until it finishes.
                midlet.game.showProgress(midlet.menuExtras[menuType][0], 1);
                if (lastAction == 9) {
                    // lastAction 9 imports a track (kind 0) and reloads the track list and grid,
                    // which depend on it; lastAction 8 imports a course (kind 1).
                    if (done = CourseStorage.importRecord(pendingIndex, 0)) {
                        midlet.game.catalog.tracks.reload();
                        midlet.game.catalog.grid.reload();
                        openMenu((byte) 9);
                    }
                } else if (lastAction == 8 && (done = CourseStorage.importRecord(pendingIndex, 1))) {
                    openMenu((byte) 8);
                }
                // A failed import, or any other lastAction, ends on the message screen with
                // menuExtras[20][0].
                if (!done) {
                    message = midlet.menuExtras[20][0];
                    openMenu((byte) 20);
                    return;
                }
                break;
            }

            case 21:
                // The first confirm raises the reset prompt; a second confirm while it is open
                // clears the stats in handlePendingDialog.
                if (!handlePendingDialog()) {
                    statsReset = true;
                    openMenu((byte) 21);
                    return;
                }
                break;

            case 22: 
                // Same two-step reset for the grid unlocks, keeping the cursor.
                if (!handlePendingDialog()) {
                    trophiesReset = true;
                    lastSelected = selected;
                    openMenu((byte) 22);
                    selected = lastSelected;
                    return;
                }
                break;

            case 23: 
                // Flagged rows cannot be deleted; an unflagged row raises the delete prompt, and a
                // second confirm performs the delete.
                if (itemEnabled[selected]) {
                    return;
                }
                if (!handlePendingDialog()) {
                    loadPrompt = true;
                    leftLabel = midlet.menuOptions[23][0][1];
                    rightLabel = midlet.menuOptions[23][1][1];
                }
                dirty = true;
                break;

            default:
                break;
            }
            break;

        case -7:
            lastSelected = selected;
            // An open prompt is dismissed first, so back never leaves a screen with a prompt open.
            if (cancelPendingDialog()) {
                return;
            }
            // Back targets: main menu asks to exit; menus 2, 3 and 7 return to the main menu; menu
            // 4 to the pause menu or group selection; lists to menu 7; options and info to the
            // screen that opened them; text pages to info; the import message box to the track
            // list.
            switch (menuType) {
            case 0:
                exitPrompt = true;
                openMenu((byte) 0);
                selected = lastSelected;
                break;
            case 3:
                // Clearing the tee here also happens on the way back to the main menu through the
                // cases below.
                tee = 0;
                // fall through
            case 2:
            case 7:
                openMenu((byte) 0);
                break;
            case 4:
                // lastAction is 1 here, so this reopens the pause menu.
                if (lastAction == 1) {
                    openMenu(lastAction);
                    break;
                }
                openMenu((byte) 3);
                break;
            case 8:
            case 9:
            case 23:
                openMenu((byte) 7);
                break;
            case 10:
            case 11:
                // lastAction was set when menu 0 or 1 opened these screens, so back returns to
                // whichever was used.
                openMenu(lastAction);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                openMenu((byte) 11);
                break;
            case 19:
                // The record store CourseStorage holds is closed before returning to the track
                // list.
                CourseStorage.closeStore();
                openMenu((byte) 9);
                break;
            case 20:
                openMenu(lastAction);
                break;
            case 21:
                if (logicalKey == -8) {
                    trophiesReset = false;
                    openMenu((byte) 7);
                    return;
                }
                openMenu((byte) 7);
                break;
            case 22:
                if (logicalKey == -8) {
                    statsReset = false;
                    openMenu((byte) 7);
                    return;
                }
                openMenu((byte) 7);
                break;
            default:
                break;
            }
            return;

        case -4:
            switch (menuType) {
            case 2:
                switch (selected) {
                case 0:
                    // Course and track only cycle with unityDeployed; style wraps 0 to 3 and the
                    // zero-based hole wraps 0 to 17, so right on hole 18 shows hole 1.
                    if (GolfMIDlet.unityDeployed && ++courseIndex == midlet.game.catalog.courses.count) {
                        courseIndex = 0;
                    }
                    break;
                case 2:
                    if (GolfMIDlet.unityDeployed && ++trackIndex == midlet.game.catalog.tracks.count) {
                        trackIndex = 0;
                    }
                    break;
                case 4:
                    if (++styleIndex == 4) {
                        styleIndex = 0;
                    }
                    break;
                case 6:
                    if (++holeIndex == 18) {
                        holeIndex = 0;
                    }
                    break;
                default:
                    break;
                }
                // Rebuilding refreshes the values, then the right soft key is chosen from the
                // value row under the label: the alternate text if it is flagged, the default if
                // nothing is flagged, none otherwise.
                openMenu(menuType);
                rightLabel = null;
                if (itemEnabled[lastSelected + 1]) {
                    rightLabel = midlet.menuOptions[menuType][1][1];
                    break;
                }
                if (!itemEnabled[1] && !itemEnabled[3]) {
                    rightLabel = midlet.menuOptions[menuType][1][0];
                }
                break;
            case 3:
                if (GolfMIDlet.unityDeployed) {
                    // skip locked groups
                    do {
                        // Steps at least once, wrapping at grid.count, and keeps stepping past
                        // locked groups.
                        if (++groupIndex == midlet.game.catalog.grid.count) {
                            groupIndex = 0;
                        }
                    } while (midlet.game.catalog.grid.locked[groupIndex]);
                    openMenu(menuType);
                }
                break;
            case 4:
                // The read-only view opened from the pause menu ignores left and right.
                if (lastAction == 1) {
                    return;
                }
                switch (selected) {
                case 4:
                    if (GolfMIDlet.unityDeployed && ++courseIndex == midlet.game.catalog.courses.count) {
                        courseIndex = 0;
                    }
                    break;
                case 7:
                    // Row 7 cycles the level through grid.levelCount values; row 4 cycles the
                    // course only with unityDeployed.
                    if (++levelIndex == midlet.game.catalog.grid.levelCount) {
                        levelIndex = 0;
                    }
                    break;
                default:
                    break;
                }
                openMenu(menuType);
                // openMenu may set the alternate right label for a flagged course; on the level
                // row it is hidden, on the course row it is set again.
                if (lastSelected == 7 && itemEnabled[5]) {
                    rightLabel = null;
                }
                if (lastSelected == 4 && itemEnabled[5]) {
                    rightLabel = midlet.menuOptions[4][1][2];
                }
                break;
            case 10:
                toggleOption();
                break;
            case 22:
                if (!trophiesReset) {
                    // Right moves to the next cell in reading order and wraps from cell 15 to 0,
                    // so cell 3 goes to cell 4 on the next row.
                    if (++selectedCell > 15) {
                        selectedCell -= 16;
                    }
                    openMenu(menuType);
                }
                break;
            default:
                break;
            }
            // openMenu reset the cursor, so it is restored here for every menu.
            selected = lastSelected;
            dirty = true;
            return;

        case -3:
            // Mirror of the right key: values step down and wrap to their highest index.
            switch (menuType) {
            case 2:
                switch (selected) {
                case 0:
                    if (GolfMIDlet.unityDeployed && --courseIndex == -1) {
                        courseIndex = midlet.game.catalog.courses.count - 1;
                    }
                    break;
                case 2:
                    if (GolfMIDlet.unityDeployed && --trackIndex == -1) {
                        trackIndex = midlet.game.catalog.tracks.count - 1;
                    }
                    break;
                case 4:
                    if (--styleIndex == -1) {
                        styleIndex = 3;
                    }
                    break;
                case 6:
                    if (--holeIndex == -1) {
                        holeIndex = 17;
                    }
                    break;
                default:
                    break;
                }
                openMenu(menuType);
                rightLabel = null;
                if (itemEnabled[lastSelected + 1]) {
                    rightLabel = midlet.menuOptions[menuType][1][1];
                    break;
                }
                if (!itemEnabled[1] && !itemEnabled[3]) {
                    rightLabel = midlet.menuOptions[menuType][1][0];
                }
                break;
            case 3:
                if (GolfMIDlet.unityDeployed) {
                    // skip locked groups
                    do {
                        // Wraps below 0 to grid.count - 1 and keeps stepping past locked groups.
                        if (--groupIndex < 0) {
                            groupIndex = midlet.game.catalog.grid.count - 1;
                        }
                    } while (midlet.game.catalog.grid.locked[groupIndex]);
                    openMenu(menuType);
                }
                break;
            case 4:
                // The read-only view ignores left and right here too.
                if (lastAction == 1) {
                    return;
                }
                switch (selected) {
                case 4:
                    if (GolfMIDlet.unityDeployed && --courseIndex == -1) {
                        courseIndex = midlet.game.catalog.courses.count - 1;
                    }
                    break;
                case 7:
                    // Level wraps from 0 to grid.levelCount - 1.
                    if (--levelIndex < 0) {
                        levelIndex = midlet.game.catalog.grid.levelCount - 1;
                    }
                    break;
                default:
                    break;
                }
                openMenu(menuType);
                if (lastSelected == 7 && itemEnabled[5]) {
                    rightLabel = null;
                }
                if (lastSelected == 4 && itemEnabled[5]) {
                    rightLabel = midlet.menuOptions[4][1][2];
                }
                break;
            case 10:
                toggleOption();
                break;
            case 22:
                if (!trophiesReset) {
                    // Left wraps from cell 0 to cell 15.
                    if (--selectedCell < 0) {
                        selectedCell += 16;
                    }
                    openMenu(menuType);
                }
                break;
            default:
                break;
            }
            selected = lastSelected;
            dirty = true;
            return;

        case -2:
            // Up and down never move the cursor while a prompt is open.
            if (!exitPrompt && !savePrompt && !confirmPrompt) {
                switch (menuType) {
                case 2:
                    // Steps of 2 keep the cursor on label rows 0, 2, 4 and 6; the right soft key
                    // then follows the value row under the new label.
                    moveCursorDown(2);
                    rightLabel = null;
                    if (itemEnabled[selected + 1]) {
                        rightLabel = midlet.menuOptions[menuType][1][1];
                        break;
                    }
                    if (!itemEnabled[1] && !itemEnabled[3]) {
                        rightLabel = midlet.menuOptions[menuType][1][0];
                    }
                    break;
                // Menu 3 has no vertical movement.
                case 3:
                    break;
                case 4:
                    moveCursorDown(1);
                    if (selected == 7 && itemEnabled[5]) {
                        rightLabel = null;
                    }
                    if (selected == 4 && itemEnabled[5]) {
                        rightLabel = midlet.menuOptions[4][1][2];
                    }
                    break;
                case 8:
                case 9:
                    moveCursorDown(1);
                    rightLabel = null;
                    if (itemEnabled[selected]) {
                        rightLabel = midlet.menuOptions[menuType][1][0];
                    }
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    // Text pages scroll their text instead of moving a cursor.
                    painter.scrollDown();
                    dirty = true;
                    break;
                case 22:
                    if (!trophiesReset) {
                        // Down moves one grid row and wraps to the top of the same column: cell 13
                        // + 4 = 17 becomes 1.
                        selectedCell += 4;
                        if (selectedCell > 15) {
                            selectedCell -= 16;
                        }
                        openMenu(menuType);
                    }
                    break;
                case 23:
                    // The right soft key is shown only on rows that are not flagged, since only
                    // those can be deleted.
                    if (!loadPrompt) {
                        rightLabel = null;
                        moveCursorDown(1);
                        if (!itemEnabled[selected]) {
                            rightLabel = midlet.menuOptions[menuType][1][0];
                        }
                    }
                    break;
                default:
                    moveCursorDown(1);
                    break;
                }
                dirty = true;
                return;
            }
            return;

        case -1:
            // Mirror of the down key for each screen.
            if (!exitPrompt && !savePrompt && !confirmPrompt) {
                switch (menuType) {
                case 2:
                    moveCursorUp(2);
                    rightLabel = null;
                    if (itemEnabled[selected + 1]) {
                        rightLabel = midlet.menuOptions[menuType][1][1];
                        break;
                    }
                    if (!itemEnabled[1] && !itemEnabled[3]) {
                        rightLabel = midlet.menuOptions[menuType][1][0];
                    }
                    break;
                case 3:
                    break;
                case 4:
                    moveCursorUp(1);
                    if (selected == 7 && itemEnabled[5]) {
                        rightLabel = null;
                    }
                    if (selected == 4 && itemEnabled[5]) {
                        rightLabel = midlet.menuOptions[4][1][2];
                    }
                    break;
                case 8:
                case 9:
                    moveCursorUp(1);
                    rightLabel = null;
                    if (itemEnabled[selected]) {
                        rightLabel = midlet.menuOptions[menuType][1][0];
                    }
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                    painter.scrollUp();
                    dirty = true;
                    break;
                case 22:
                    if (!trophiesReset) {
                        // Up moves one grid row and wraps to the bottom of the same column: cell 1
                        // - 4 = -3 becomes 13.
                        selectedCell -= 4;
                        if (selectedCell < 0) {
                            selectedCell += 16;
                        }
                        openMenu(menuType);
                    }
                    break;
                case 23:
                    // The list stays frozen while the delete prompt is open.
                    if (!loadPrompt) {
                        moveCursorUp(1);
                        rightLabel = null;
                        if (!itemEnabled[selected]) {
                            rightLabel = midlet.menuOptions[menuType][1][0];
                        }
                    }
                    break;
                default:
                    moveCursorUp(1);
                    break;
                }
                dirty = true;
                return;
            }
            return;
        }
    }

    /**
     * Dismisses the open confirmation without acting on it.
     *
     * @return true if a confirmation was open
     */
    private boolean cancelPendingDialog() {
        // Flags are checked in a fixed order and only the first one set is cleared; exit, restart
        // and save prompts reopen the current screen with the cursor restored, the others reopen
        // their own screens.
        if (exitPrompt) {
            exitPrompt = false;
            openMenu(menuType);
            selected = lastSelected;
            return true;
        }
        if (confirmPrompt) {
            confirmPrompt = false;
            openMenu(menuType);
            selected = lastSelected;
            return true;
        }
        if (savePrompt) {
            savePrompt = false;
            openMenu(menuType);
            selected = lastSelected;
            return true;
        }
        // Reopening menu 21 without the flag brings back its usual soft keys and values.
        if (statsReset) {
            statsReset = false;
            openMenu((byte) 21);
            return true;
        }
        if (trophiesReset) {
            trophiesReset = false;
            openMenu((byte) 22);
            return true;
        }
        // Labels go back to the default column before the list is rebuilt.
        if (loadPrompt) {
            loadPrompt = false;
            leftLabel = midlet.menuOptions[23][0][0];
            rightLabel = midlet.menuOptions[23][1][0];
            openMenu((byte) 23);
            return true;
        }
        return false;
    }

    /**
     * Carries out the open confirmation.
     *
     * @return true if a confirmation was open
     */
    private boolean handlePendingDialog() {
        // Prompts are carried out in a fixed order: exit, save, grid reset, stats reset, delete,
        // restart. Exit asks the app to shut down and ignores any exception it throws.
        if (exitPrompt) {
            try {
                midlet.destroyApp(true);
            } catch (Exception e) {}
            return true;
        }
        if (savePrompt) {
            // Only menu 2's single-hole style stores holeIndex zero-based, so only there is 1
            // added before startShot.
            if (styleIndex == 0 && menuType == 2) {
                midlet.game.holeScreen.startShot((byte) mode, (byte) subMode, (byte) (holeIndex + 1), (byte) holeCount,
                        (byte) trackIndex, (byte) courseIndex, (byte) tee, groupIndex, levelIndex, shotIndex);
            } else {
                midlet.game.holeScreen.startShot((byte) mode, (byte) subMode, (byte) holeIndex, (byte) holeCount,
                        (byte) trackIndex, (byte) courseIndex, (byte) tee, groupIndex, levelIndex, shotIndex);
            }
            savePrompt = false;
            midlet.game.switchScreen((byte) 1);
            return true;
        }
        // Clears all 16 hole unlocks and 5 extras, then saves them before showing the empty grid.
        if (trophiesReset) {
            trophiesReset = false;
            for (int i = 0; i < 16; i++) {
                midlet.game.catalog.unlocks.holes[i] = false;
            }
            for (int i = 0; i < 5; i++) {
                midlet.game.catalog.unlocks.extras[i] = false;
            }
            midlet.game.catalog.unlocks.save();
            openMenu((byte) 22);
            selected = lastSelected;
            return true;
        }
        // Zeros all nine stat values and saves them, so the screen shows the cleared values.
        if (statsReset) {
            statsReset = false;
            for (int i = 0; i < 9; i++) {
                midlet.game.catalog.stats.values[i] = 0;
            }
            midlet.game.catalog.stats.save();
            openMenu((byte) 21);
            return true;
        }
        // Row mapping matches openMenu case 23: rows below tracks.count - 1 are track
        // names[selected + 1], later rows are course names[selected - tracks.count + 2]; with 4
        // tracks, row 2 is track 3 and row 3 is course 1.
        if (loadPrompt) {
            // tracks come first in the list, courses after them
            if (selected < midlet.game.catalog.tracks.count - 1) {
                // Repaint and serviceRepaints make the progress screen draw before the blocking
                // delete starts.
                midlet.game.showProgress(midlet.gameTexts[0][2], 2);
                midlet.game.repaint();
                midlet.game.serviceRepaints();
                ArchiveStore.delete(midlet.game.catalog.tracks.names[selected + 1]);
                midlet.game.refreshCatalog();
                // Deleting the track of the saved game discards the save and resets the hole
                // screen's course index, then writes the record.
                if (midlet.trackIndex == selected + 1) {
                    midlet.game.holeScreen.courseIndex = 0;
                    midlet.gameLoaded = false;
                    midlet.saveRecord();
                }
            } else {
                midlet.game.showProgress(midlet.gameTexts[0][2], 2);
                midlet.game.repaint();
                midlet.game.serviceRepaints();
                ArchiveStore.delete(midlet.game.catalog.courses.names[selected - midlet.game.catalog.tracks.count + 2]);
                midlet.game.refreshCatalog();
                // For courses the deleted index is compared with midlet.golferIndex; on a match
                // the indicator selection is reset and the saved game discarded.
                if (midlet.golferIndex == selected - midlet.game.catalog.tracks.count + 2) {
                    midlet.game.holeScreen.indicator.selection[0] = 0;
                    midlet.gameLoaded = false;
                    midlet.saveRecord();
                }
            }
            loadPrompt = false;
            openMenu((byte) 23);
            return true;
        }
        // Restart: soft keys are cleared and the hole is started again with the hole screen's
        // current arguments.
        if (confirmPrompt) {
            leftLabel = null;
            rightLabel = null;
            dirty = true;
            // Phase 0 restarts with the current hole range; otherwise the grid round restarts from
            // its first hole to 18 with shotIndex 0.
            if (midlet.game.holeScreen.phase == 0) {
                midlet.game.holeScreen.shotPending = true;
                midlet.game.paused = false;
                midlet.game.holeScreen.startShot(midlet.game.holeScreen.swingType, midlet.game.holeScreen.swingStrength,
                        midlet.game.holeScreen.currentHole, midlet.game.holeScreen.lastHole,
                        midlet.game.holeScreen.courseIndex, midlet.game.holeScreen.golferIndex,
                        midlet.game.holeScreen.aimDirection, midlet.game.holeScreen.tileX,
                        midlet.game.holeScreen.tileY, midlet.game.holeScreen.shotIndex);
            } else {
                midlet.game.holeScreen.shotIndex = 0;
                midlet.game.paused = false;
                midlet.game.holeScreen.startShot(midlet.game.holeScreen.swingType, midlet.game.holeScreen.swingStrength,
                        midlet.game.catalog.grid.rounds[midlet.game.holeScreen.tileX][midlet.game.holeScreen.tileY].holes[0],
                        (byte) 18, midlet.game.holeScreen.courseIndex, midlet.game.holeScreen.golferIndex,
                        midlet.game.holeScreen.aimDirection, midlet.game.holeScreen.tileX,
                        midlet.game.holeScreen.tileY, midlet.game.holeScreen.shotIndex);
            }
            confirmPrompt = false;
            midlet.game.switchScreen((byte) 1);
            return true;
        }
        return false;
    }

    /**
     * Draws a single menu option item at the current drawY position.
     *
     * @param g              graphics context
     * @param label          the text to draw
     * @param isHighlighted  whether this is the selected item
     * @param isEnabled      the item's flag from itemEnabled
     */
    private void drawItem(Graphics g, String label, boolean isHighlighted, boolean isEnabled) {
        // textX is -1 on most screens and 8 on the stats screen; drawY comes from drawItems.
        painter.drawWrappedText(label, g, textX, drawY, width, false, isHighlighted, isEnabled, false);
        // Each row takes 12 pixels, the step drawItems and the highlight position also assume.
        drawY += (8 - 1) + 5;
    }

    /**
     * Toggles the selected option in the options menu and saves.
     */
    private void toggleOption() {
        // Each case flips one setting and reopens menu 10 so the row text shows the new value,
        // restoring the cursor afterwards.
        lastSelected = selected;
        switch (selected) {
        case 0:
            if (midlet.game.holeScreen.useYards) {
                midlet.game.holeScreen.useYards = false;
            } else {
                midlet.game.holeScreen.useYards = true;
            }

            openMenu(menuType);
            selected = lastSelected;
            break;

        case 1:
            midlet.toggleSound();
            openMenu(menuType);
            selected = lastSelected;
            break;

        case 2:
            if (midlet.game.holeScreen.gimmes) {
                midlet.game.holeScreen.gimmes = false;
            } else {
                midlet.game.holeScreen.gimmes = true;
            }

            openMenu(menuType);
            selected = lastSelected;
            break;

        case 3:
            if (midlet.game.holeScreen.showTips) {
                midlet.game.holeScreen.showTips = false;
            } else {
                midlet.game.holeScreen.showTips = true;
            }

            openMenu(menuType);
            selected = lastSelected;
            break;
        }

        // Settings are written with saveRecord in both branches, whether or not a game is loaded.
        if (!midlet.gameLoaded) {
            midlet.saveRecord();
            midlet.gameLoaded = false;
        } else {
            midlet.saveRecord();
        }

    }

    /**
     * Starts storageTask; while it runs handleKey drops every key. Menus 2, 3 and 4 set lastAction
     * to their own type before calling it.
     */
    private void runAction() {
        this.storageTask.start();
    }
}
