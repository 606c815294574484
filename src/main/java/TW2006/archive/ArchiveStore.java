package TW2006.archive;

import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The downloaded items as the menus see them: whether one is there, and its removal
 * (its files in Archive and its entry in the download lists TWCourses / TWGolfers).
 */
public final class ArchiveStore {
    // nonzero when a downloaded item has this title, or a file of this name is there
    public static int exists(String name) {
        // A file hit returns 1, not a record id; a title hit returns its first file's record id.
        // Only zero versus nonzero is meaningful.
        InputStream in = Archive.openStream(name);
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
            return 1;
        }
        // An item stored with no files has no record here, so it reads as missing.
        return Archive.find(name, 0);
    }

    public static void delete(String title) {
        Archive.delete(title);
        for (int list = 0; list < 2; list++) {
            try {
                // Created if absent so a missing list does not throw. Each record holds just the
                // title's bytes.
                RecordStore store = RecordStore.openRecordStore(list == 0 ? "TWCourses" : "TWGolfers", true);
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                while (records.hasNextElement()) {
                    int id = records.nextRecordId();
                    // Every record with this title is removed, not only the first.
                    if (title.equals(new String(store.getRecord(id)))) {
                        store.deleteRecord(id);
                    }
                }
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
