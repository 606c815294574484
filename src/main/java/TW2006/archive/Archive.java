package TW2006.archive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's files, looked up by file name. Built-in files are resources at the JAR root;
 * downloaded items (courses, golfers) are kept in the record store "TWArchive", one record
 * per file: UTF item title, UTF file name, then the file's bytes.
 */
public final class Archive {
    /**
     * Opened on first use and kept open; synchronized so two threads cannot open it twice.
     */
    private static RecordStore store = null;

    static synchronized RecordStore store() throws RecordStoreException {
        if (store == null) {
            store = RecordStore.openRecordStore("TWArchive", true);
        }
        return store;
    }

    // id of the first record whose title (field 0) or file name (field 1) is key, 0 if none
    static int find(String key, int field) {
        try {
            RecordEnumeration records = store().enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store().getRecord(id)));
                String title = in.readUTF();
                // For field 1 the title is read first only to reach the file name. Records are
                // visited in the enumeration's order, so with duplicates any one may match.
                if (key.equals(field == 0 ? title : in.readUTF())) {
                    return id;
                }
            }
        } catch (Exception e) {
        }
        // 0 can mean "none" because record ids start at 1.
        return 0;
    }

    // the file from the JAR root, else the downloaded one; IOException when there is none
    public static InputStream open(String name) throws IOException {
        // The leading slash resolves from the JAR root, not the package folder. A built-in file
        // wins over a download of the same name.
        InputStream in = Archive.class.getResourceAsStream("/" + name);
        if (in == null) {
            int id = find(name, 1);
            if (id == 0) {
                throw new IOException("No file " + name);
            }
            try {
                DataInputStream record = new DataInputStream(new ByteArrayInputStream(store().getRecord(id)));
                // Skip the title and file name so the stream starts at the file's bytes.
                record.readUTF();
                record.readUTF();
                in = record;
            } catch (RecordStoreException e) {
                // Callers get a single failure type: IOException.
                throw new IOException(e.toString());
            }
        }
        return in;
    }

    public static InputStream openStream(String name) {
        try {
            return open(name);
        } catch (IOException e) {
            return null;
        }
    }

    // reads exactly length bytes; returns length, or -1 when the stream ends (or fails) first
    public static int readBytes(InputStream in, int unused, byte[] buffer, int offset, int length) {
        int done = 0;
        try {
            while (done < length) {
                // read may return fewer bytes than asked, so loop until length is reached.
                int count = in.read(buffer, offset + done, length - done);
                if (count < 0) {
                    return -1;
                }
                done += count;
            }
        } catch (IOException e) {
            return -1;
        }
        return done;
    }

    public static int readFully(InputStream in, int unused, byte[] buffer, int offset, int length) {
        return readBytes(in, unused, buffer, offset, length);
    }

    // the whole file, null when there is none
    public static byte[] readFile(String name) {
        InputStream in = openStream(name);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    // size of the file in bytes, 0 when there is none
    public static int sizeOf(String name) {
        // The whole file is read just to count it. An empty file and a missing one both give 0.
        byte[] data = readFile(name);
        return data == null ? 0 : data.length;
    }

    /**
     * Stores a downloaded item under its title, read from the shop's download stream:
     * int fileCount, then fileCount x {UTF fileName, int length, length bytes}.
     * Returns the number of files stored, -1 on failure (nothing of the item is kept).
     */
    public static int storeItem(String entry, DataInputStream in) {
        int stored = 0;
        // Storing a title again replaces its files instead of adding duplicates.
        delete(entry);
        try {
            int count = in.readInt();
            for (; stored < count; stored++) {
                String fileName = in.readUTF();
                // A negative length throws here, which removes the whole item.
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(entry);
                out.writeUTF(fileName);
                out.write(data);
                data = bytes.toByteArray();
                // Each file is its own record, added as soon as it is read, so a failure partway
                // leaves records that the catch removes.
                store().addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            delete(entry);
            return -1;
        }
        // A fileCount of 0 stores no record, so find will not see the item.
        return stored;
    }

    // removes every downloaded file of the item with this title
    public static void delete(String title) {
        int id;
        try {
            // find starts a new enumeration on each pass, so deleting never disturbs an iteration.
            // The loop ends when no record has the title, or on the first exception.
            while ((id = find(title, 0)) != 0) {
                store().deleteRecord(id);
            }
        } catch (Exception e) {
        }
    }
}
