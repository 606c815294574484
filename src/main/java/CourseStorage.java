/*
 * Connects the game to a content shop. init reads the UNITYDEPLOYED application property once, and
 * openStore downloads the item list for the course or golfer shop. loadData then buys one listed
 * item, and importRecord or closeStore finish that purchase. The static fields carry state between
 * these calls: openStore must succeed before loadData or importRecord index courseStore, and
 * loadData sets lastResult, which both closing calls pass back to ShopClient.confirmPurchase. Each
 * shop call is wrapped in showProgress and hideProgress, and every return path hides the progress
 * display.
 */
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import TW2006.archive.Archive;
import unity.ContentManifest;
import unity.ItemIndex;
import unity.ServiceBase;
import unity.ShopClient;

public final class CourseStorage {
    /**
     * Both flags stay false unless init finds the property; openStore returns 4 unless both are
     * set.
     */
    static boolean unityDeployed = false;
    static boolean hasSaveFlag = false;
    static DataInputStream courseStream = null;
    public static ItemIndex courseStore = null;
    public static StringBuffer messageBuffer = new StringBuffer();
    static int lastResult;
    static GolfMIDlet midlet;

    public static final void init(GolfMIDlet game) {
        midlet = game;
        String appProperty;
        if ((appProperty = ((MIDlet) game).getAppProperty("UNITYDEPLOYED")) != null) {
            unityDeployed = true;
            ServiceBase.init(game);

            try {
                // Bit 4 of the numeric property enables saving. "5" gives 5 & 4 = 4 and sets
                // hasSaveFlag, while "3" gives 0. A non-numeric value still marks the game
                // deployed but leaves hasSaveFlag false.
                int deployFlags = Integer.parseInt(appProperty);
                if ((deployFlags & 4) > 0) {
                    hasSaveFlag = true;
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    // shop 0 opens the course shop, shop 1 the golfer shop
    public static final byte openStore(int shop) {
        // Empties the shared buffer in place, so any code holding a reference to messageBuffer
        // sees it cleared.
        messageBuffer.delete(0, messageBuffer.length());
        midlet.game.showProgress(midlet.menuExtras[19][0], 1);
        // Returns 0 after reading the item list into a new courseStore. Returns 4 when saving is
        // not enabled or no content stream opens.
        if (unityDeployed && hasSaveFlag) {
            if (shop == 0) {
                courseStream = ShopClient.openContent(0, 0, "COURSES");
            } else if (shop == 1) {
                courseStream = ShopClient.openContent(0, 0, "Golfers");
            }

            if (courseStream == null) {
                midlet.game.hideProgress();
                return 4;
            } else {
                courseStore = new ItemIndex();
                courseStore.readItems(courseStream);
                midlet.game.hideProgress();
                return 0;
            }
        } else {
            midlet.game.hideProgress();
            return 4;
        }
    }

    public static final byte loadData(int index) {
        // Replaces messageBuffer with a new buffer, which ShopClient.purchaseItem fills with any
        // message text.
        messageBuffer = new StringBuffer("");

        try {
            // Compares the free space of the TWTestData record store with the item's flags entry
            // and returns -100 when that entry is larger. If the check throws, the exception is
            // swallowed and the purchase goes ahead.
            RecordStore store = RecordStore.openRecordStore("TWTestData", true);
            int available = store.getSizeAvailable();
            store.closeRecordStore();
            if (available < courseStore.flags[index]) {
                return -100;
            }
        } catch (Exception e) {
        }

        midlet.game.showProgress(midlet.menuExtras[19][0], 1);
        lastResult = ShopClient.purchaseItem(courseStore.keys[index], messageBuffer);
        midlet.game.hideProgress();
        // Maps the purchase result: positive gives 1 with a message or 3 without one, negative
        // gives 2, and zero gives 4. The raw value stays in lastResult for the later
        // confirmPurchase call.
        if (lastResult > 0) {
            return (byte) (messageBuffer.length() > 0 ? 1 : 3);
        } else if (lastResult < 0) {
            return 2;
        } else {
            return 4;
        }
    }

    public static final void closeStore() {
        midlet.game.showProgress(midlet.menuExtras[19][0], 1);
        // Confirms with -1 and the last purchase result, the same arguments importRecord uses when
        // an item could not be stored.
        ShopClient.confirmPurchase(-1, lastResult);
        midlet.game.hideProgress();
    }

    /**
     * Synchronized so two imports cannot interleave their use of the shared courseStream. slot
     * indexes courseStore.keys, and slot plus one indexes the catalog name table. Shop 0 stores
     * under the tracks names and records the title in TWCourses; any other shop uses the courses
     * names and TWGolfers.
     */
    public static final synchronized boolean importRecord(int slot, int shop) {
        boolean added = false;
        RecordStore store = null;
        ContentManifest manifest = new ContentManifest();
        midlet.game.showProgress(midlet.menuExtras[19][0], 1);
        courseStream = ShopClient.openItem(courseStore.keys[slot]);
        if (courseStream != null) {
            // readManifest consumes the header and returns the stream to store; a null result
            // leads to the failure branch below.
            courseStream = manifest.readManifest(courseStream);
            String title = manifest.title;
            if (courseStream != null) {
                if (shop == 0) {
                    if (Archive.storeItem(midlet.game.catalog.tracks.names[slot + 1], courseStream) > 0) {
                        added = true;
                    }
                } else if (Archive.storeItem(midlet.game.catalog.courses.names[slot + 1], courseStream) > 0) {
                    added = true;
                }

                int result;
                // The purchase is confirmed with 1 when storeItem returned a positive result and
                // with -1 otherwise. A confirmation below 1 deletes the archive entry named by the
                // manifest title and returns false. A failed store whose confirmation still
                // succeeds falls through, so its title is recorded while false is returned.
                if (!added) {
                    result = ShopClient.confirmPurchase(-1, lastResult);
                    if (result < 1) {
                        try {
                            Archive.delete(manifest.title);
                        } catch (Exception e) {
                        }

                        midlet.game.hideProgress();
                        return false;
                    }
                } else {
                    result = ShopClient.confirmPurchase(1, lastResult);
                    if (result < 1) {
                        try {
                            Archive.delete(manifest.title);
                        } catch (Exception e) {
                        }

                        midlet.game.hideProgress();
                        return false;
                    }
                }

                // The stream is closed and cleared before the record-store writes, so a later call
                // starts with no open stream.
                if (courseStream != null) {
                    try {
                        courseStream.close();
                    } catch (Exception e) {
                    }

                    courseStream = null;
                }

                // Each import appends the title bytes, in the platform default encoding, as a new
                // record without looking for an existing one. Record-store errors are ignored and
                // do not change the result.
                if (shop == 0) {
                    try {
                        store = RecordStore.openRecordStore("TWCourses", true);
                        byte[] name = title.getBytes();
                        store.addRecord(name, 0, name.length);
                        store.closeRecordStore();
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        store = RecordStore.openRecordStore("TWGolfers", true);
                        byte[] name = title.getBytes();
                        store.addRecord(name, 0, name.length);
                        store.closeRecordStore();
                    } catch (Exception e) {
                    }
                }

                midlet.game.hideProgress();
                return added;
            } else {
                try {
                    Archive.delete(manifest.title);
                } catch (Exception e) {
                }

                midlet.game.hideProgress();
                return false;
            }
        } else {
            try {
                Archive.delete(manifest.title);
            } catch (Exception e) {
            }

            midlet.game.hideProgress();
            return false;
        }
    }
}
