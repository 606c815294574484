import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import TW2006.renderer.SceneRenderer;

/**
 * The game's main canvas. It starts the game on its own thread (splash,
 * loading, main menu), paints the menus (phase 0) or the hole screen
 * (phase 1) with the text overlay, and hands the phone's keys to them.
 */
final class GameCanvas extends Canvas {

    /** Number of tree sprites (tree1.cpi ...). */
    private static final int TREE_SPRITES = 2;

    /**
     * Set once at start-up, before any screen is built.
     */
    static int screenWidth;

    GolfMIDlet midlet;
    MenuScreen menu;
    HoleScreen holeScreen;
    Catalog catalog;
    Thread gameThread;

    /** 0 = menus, 1 = hole screen. */
    byte phase = 0;
    boolean paused = false;
    boolean inMenu = false;

    private Animation splash;
    private AnimatedTextTimer textBox;
    /**
     * Cleared by shutdown on another thread and read by the game thread's loops, hence volatile.
     */
    private volatile boolean running = false;
    /**
     * Set by the game thread only after every object is built; until then keys are ignored and
     * paint draws just the splash or the text box.
     */
    private volatile boolean loaded = false;

    GameCanvas(GolfMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    /** Starts the game thread and returns. */
    final void run() {
        running = true;
        // After start-up this thread only asks for a repaint every 40 ms; the drawing itself
        // happens in paint.
        gameThread = new Thread() {
            public void run() {
                startUp();
                while (running) {
                    repaint();
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        gameThread.start();
    }

    private void startUp() {
        int width = getWidth();
        int height = getHeight();
        screenWidth = width;

        splash = new Animation(2, width, height, this);
        splash.loadFrame("splash1.png", 0, 1500);
        splash.loadFrame("splash2.png", 1, 1500);

        // Storage and the saved record are read before the menu is built.
        CourseStorage.init(midlet);
        midlet.loadRecord();
        menu = new MenuScreen(midlet, width, height);
        menu.loadImages();
        SceneRenderer.initBuffer(width, height, TREE_SPRITES);
        SceneRenderer.createViews();
        SceneRenderer.loadGroundSprites();
        SceneRenderer.loadFlagSprites();
        SceneRenderer.loadTrees();

        // The loading above runs while the splash animates; this waits until the splash has
        // finished or shutdown clears running.
        while (running && !splash.finished) {
            splash.advancePending = true;
            repaint();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
        // From here paint stops drawing the splash.
        splash = null;

        showProgress(midlet.gameTexts[0][0], 1);
        catalog = new Catalog(midlet);
        holeScreen = new HoleScreen(midlet, width, height);
        holeScreen.hud.loadImages();
        holeScreen.swing.loadImages();
        // the menu's background is the loaded hole
        holeScreen.loadHoleData();
        HoleScreen.updateCourseOne();
        HoleScreen.updateCourseTwo();
        HoleScreen.updateCourseThree();
        holeScreen.initView();
        hideProgress();
        menu.openMenu((byte) 0);
        // Set last, so paint and key handling never meet a half-built menu or hole screen.
        loaded = true;
    }

    /** Ends the game thread and the timers. */
    final void shutdown() {
        running = false;
        endTextBox();
        if (menu != null) {
            menu.storageTask.cancel();
        }
    }

    protected final void paint(Graphics g) {
        // Read once into a local: the game thread may set splash to null between the check and the
        // call.
        Animation shown = splash;
        if (shown != null) {
            shown.paint(g);
            return;
        }
        boolean menuDrawn = false;
        if (loaded) {
            if (phase == 0) {
                // Taken before menu.paint; soft keys are drawn only when the menu was dirty.
                menuDrawn = menu.dirty;
                menu.paint(g);
                if (menuDrawn) {
                    drawSoftKeys(g);
                }
            } else {
                holeScreen.paint(g);
            }
        }
        // The text box is drawn again over a full menu redraw, even when it has not changed
        // itself.
        if (textBox != null && textBox.active && (textBox.needsRedraw || menuDrawn)) {
            textBox.paint(g);
        }
    }

    /** The menus' soft-key labels: rightLabel over key -6, leftLabel over key -7. */
    private void drawSoftKeys(Graphics g) {
        MenuScreen.painter.setFontStyle(0);
        int y = getHeight() - 12;
        if (menu.rightLabel != null) {
            MenuScreen.painter.drawText(menu.rightLabel, g, 2, y, false, false, false);
        }
        if (menu.leftLabel != null) {
            MenuScreen.painter.drawText(menu.leftLabel, g, getWidth() - 2, y, true, false, false);
        }
    }

    protected final void keyPressed(int keyCode) {
        if (!loaded) {
            return;
        }
        int key = gameKey(keyCode);
        if (phase == 0) {
            menu.handleKey(key);
        } else {
            // Every key restarts the hole screen's 20000 frame timer, so play keeps drawing while
            // keys come in.
            keepDrawing();
            holeScreen.handleKey(key);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (loaded && phase == 1) {
            holeScreen.handleKeyHeld(gameKey(keyCode));
        }
    }

    /** The key codes the game expects: -1 up, -2 down, -3 left, -4 right, -5 fire, soft keys, digits, * and #. */
    private int gameKey(int keyCode) {
        // Soft keys, * , # and digits go through as they are; getGameAction could map digits such
        // as 2 or 8 to directions.
        if (keyCode == -6 || keyCode == -7 || keyCode == KEY_STAR || keyCode == KEY_POUND
                || (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)) {
            return keyCode;
        }
        switch (getGameAction(keyCode)) {
        case UP:
            return -1;
        case DOWN:
            return -2;
        case LEFT:
            return -3;
        case RIGHT:
            return -4;
        case FIRE:
            return -5;
        default:
            return keyCode;
        }
    }

    /** Goes to the menus (0) or to the hole screen (1). */
    final void switchScreen(byte screen) {
        phase = screen;
        if (screen == 0) {
            menu.dirty = true;
        } else {
            holeScreen.needsRedraw = true;
            holeScreen.needsHudRedraw = true;
            keepDrawing();
        }
    }

    /** HoleScreen draws only while its frame timer runs. */
    private void keepDrawing() {
        // Reset first so a running timer starts its 20000 over.
        holeScreen.frameTimer.reset();
        holeScreen.frameTimer.start(20000L);
    }

    /** The pause menu, from play. */
    final void openMenu() {
        paused = true;
        menu.openMenu((byte) 1);
        switchScreen((byte) 0);
    }

    /** Back to play from the pause menu. */
    final void resumeGame() {
        switchScreen((byte) 1);
    }

    /**
     * Opens the menu shown when the round ends: 0 the main menu, 5 a
     * challenge passed (its trophy is won), 6 a challenge failed.
     */
    final void endHole(byte menuType) {
        if (menuType == 5) {
            // Four trophies per tileX: tileX 2, tileY 3 is index 11. Saved at once.
            catalog.unlocks.holes[holeScreen.tileX * 4 + holeScreen.tileY] = true;
            catalog.unlocks.save();
        }
        menu.openMenu(menuType);
    }

    /**
     * The blinking text box, e.g. while loading. Each box gets a timer of its
     * own, ended with the box: the emulator's timer may run a task cancelled
     * while it was running once more, which would show the box again.
     */
    final void showProgress(String message, int rows) {
        // The previous box and its timer end first, so two boxes never blink together.
        endTextBox();
        textBox = new AnimatedTextTimer(this);
        textBox.start(message, rows);
    }

    final void hideProgress() {
        endTextBox();
        if (menu != null) {
            menu.dirty = true;
        }
    }

    private void endTextBox() {
        if (textBox != null) {
            textBox.stop();
            // stop ends the blinking, cancel ends the box's own timer.
            textBox.cancel();
        }
    }

    /** Reads the course lists again after a download was deleted. */
    final void refreshCatalog() {
        catalog.tracks.reload();
        catalog.grid.reload();
        hideProgress();
    }
}
