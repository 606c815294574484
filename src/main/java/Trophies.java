import javax.microedition.rms.RecordStore;

/**
 * The trophies (menu 22), kept in the record store "TWTrophies": one for
 * each challenge level passed (group * 4 + level) and one for each group
 * whose 18-hole match is won.
 */
final class Trophies {

    /**
     * holes[group * 4 + level] marks a passed challenge level; extras hold the match trophies.
     */
    final boolean[] holes = new boolean[16];
    final boolean[] extras = new boolean[5];

    Trophies() {
        byte[] data = read("TWTrophies");
        if (data != null) {
            for (int i = 0; i < holes.length; i++) {
                // The record is 16 hole bytes then 5 extra bytes, nonzero meaning won. A record
                // shorter than 21 bytes throws here.
                holes[i] = data[i] != 0;
            }
            for (int i = 0; i < extras.length; i++) {
                extras[i] = data[holes.length + i] != 0;
            }
        }
    }

    final void save() {
        // 16 + 5 = 21 bytes, laid out as the constructor reads them.
        byte[] data = new byte[holes.length + extras.length];
        for (int i = 0; i < holes.length; i++) {
            data[i] = (byte) (holes[i] ? 1 : 0);
        }
        for (int i = 0; i < extras.length; i++) {
            data[holes.length + i] = (byte) (extras[i] ? 1 : 0);
        }
        write("TWTrophies", data);
    }

    /** Record 1 of a record store, or null when there is none. */
    static byte[] read(String storeName) {
        RecordStore store = null;
        try {
            // Not created, so reading never leaves an empty store behind. A missing store or
            // missing record 1 gives null.
            store = RecordStore.openRecordStore(storeName, false);
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            // store is still null if opening failed; close swallows the exception that follows.
            close(store);
        }
    }

    /** Writes record 1 of a record store. */
    static void write(String storeName, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // In a new store the first record added gets id 1, which later writes replace.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
