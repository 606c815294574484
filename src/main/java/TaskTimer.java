/*
 * Runs a menu's load-and-import work once on a Timer background thread. start schedules a single
 * task with no delay. The task derives the store (shop) and the record (pendingIndex) from the
 * MenuScreen's current menu and selection, opens that store through CourseStorage, loads the
 * record and opens a menu chosen by the result code. Every run that passes the running check ends
 * by calling stop, which cancels the task and clears running, so each start handles one request.
 */
import java.util.Timer;
import java.util.TimerTask;

public final class TaskTimer extends Timer {
    boolean running = false;
    MenuScreen game;
    TimerTask task;

    public TaskTimer(MenuScreen game) {
        this.game = game;
    }

    public final void start() {
        running = true;

        // runs the storage work once on the timer thread
        task = new TimerTask() {
            public final synchronized void run() {
                // A task that fires after stop has cleared running cancels itself without touching
                // the menu.
                if (!running) {
                    cancel();

                    return;
                }

                // pick the store and record index for the current menu
                if (game.menuType == 8) {
                    game.shop = 1;
                    game.pendingIndex = game.selected - 1;
                } else if (game.menuType == 9) {
                    game.shop = 0;
                    game.pendingIndex = game.selected - 1;
                } else if (game.menuType == 2) {
                    // Menu type 2 sets shop and pendingIndex only for selections 0 and 2; any
                    // other selection reuses the values left from an earlier run.
                    if (game.selected == 0) {
                        game.shop = 1;
                        game.pendingIndex = game.courseIndex - 1;
                    } else if (game.selected == 2) {
                        game.shop = 0;
                        game.pendingIndex = game.trackIndex - 1;
                    }
                } else if (game.menuType == 3) {
                    game.shop = 0;
                    game.pendingIndex = game.groupIndex - 1;
                } else if (game.menuType == 4) {
                    game.shop = 1;
                    game.pendingIndex = game.courseIndex - 1;
                }

                // open the store selected by shop
                if (CourseStorage.openStore(game.shop) != 0) {
                    game.message = MenuScreen.midlet.menuExtras[20][0];
                    game.openMenu((byte) 20);

                    stop();
                } else {
                    int errorCode = CourseStorage.loadData(game.pendingIndex);

                    switch (errorCode) {
                    case -100:
                        game.message = MenuScreen.midlet.menuExtras[20][2];
                        game.openMenu((byte) 20);
                        break;

                    case 1:
                        game.openMenu((byte) 19);
                        break;

                    case 2:
                        // Code 2 shows CourseStorage's own message when it has one, otherwise the
                        // same default text as the other failures.
                        if (CourseStorage.messageBuffer.length() != 0) {
                            game.message = new String(CourseStorage.messageBuffer.toString());
                        } else {
                            game.message = MenuScreen.midlet.menuExtras[20][0];
                        }

                        game.openMenu((byte) 20);
                        break;

                    case 3:
                        // import the record at pendingIndex into the selected store
                        if (CourseStorage.importRecord(game.pendingIndex, game.shop)) {
                            // After a successful import, store 1 just reopens the current menu,
                            // while store 0 first reloads the game catalog's tracks and grid.
                            if (game.shop == 1) {
                                game.openMenu(game.menuType);
                            } else {
                                // reset the loaded game's trails before reopening the menu
                                MenuScreen.midlet.game.catalog.tracks.reload();
                                MenuScreen.midlet.game.catalog.grid.reload();

                                game.openMenu(game.menuType);

                            }
                        } else {
                            if (CourseStorage.messageBuffer.length() == 0) {
                                game.message = MenuScreen.midlet.menuExtras[20][0];
                            } else {
                                game.message = new String(CourseStorage.messageBuffer.toString());
                            }
                            game.openMenu((byte) 20);
                        }
                        break;

                    case 4:
                        game.message = MenuScreen.midlet.menuExtras[20][0];
                        game.openMenu((byte) 20);
                        break;

                    // Unlisted codes open no menu, but the task still stops below.
                    default:
                        break;
                    }

                    stop();
                }
            }

        };

        schedule(task, 0L);
    }

    /**
     * Synchronized on the timer and called from inside the running task; it needs the task set by
     * start, so it must not run before start.
     */
    public final synchronized void stop() {
        task.cancel();

        running = false;

        task = null;

        System.gc();
    }
}
