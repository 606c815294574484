package unity;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds the list of available content items.
 *
 */
public final class ItemIndex {
    /**
     * number of content items
     */
    public int count;    
    /**
     * display names of content items
     */
    public String[] names;
    /**
     * keys of content items
     */
    public String[] keys;
    /**
     * types of content items
     */
    public String[] types;
    /**
     * sizes in bytes of content items
     */
    public int[] sizes;    
    /**
     * set of timestamps associated with content items
     */
    public long[] timestamps;    
    /**
     * remote paths, or URLs, of content items
     */
    public String[] paths;    
    /**
     * flag variables associated with each content item
     */
    public int[] flags;
    
    /**
     * Reads the list of currently available content items.
     *
     * @param dis source stream
     *     
     * @return number of items read as sent by the server (-1 for none);
     *         -1 if an I/O exception occurs
     */
    public final int readItems(DataInputStream dis) {
    	int cnt = 0;
		try {
			dis.readInt(); // counter
			cnt = dis.readInt();
			
			if (cnt != -1){
				if (cnt < 0) {
					throw new IOException("invalid item count");
				}
				// Capacity never falls below count, so a list no longer than the last one is
				// overwritten in place, and slots past the new count keep stale entries. A longer
				// list drops the arrays and regrows them in the loop.
				if (cnt > count) {
					resize(0, 0);
	            }
				count = 0;
				
				for (int i = 0; i < cnt; i++) {
					// Arrays grow only as entries arrive, not to the claimed count up front.
					// Capacity runs 1, 3, 7, ... capped at cnt, so cnt = 5 gives 1, 3, 5.
					if (i == keys.length) {
						resize(Math.min(cnt, 2 * i + 1), i);
					}
					keys[i] = dis.readUTF();
					names[i] = dis.readUTF(); // name
					types[i] = dis.readUTF();// file type

					sizes[i] = dis.readInt();

					timestamps[i] = dis.readLong();
					paths[i] = dis.readUTF();
					flags[i] = dis.readInt();
					// count advances only after a whole entry is read, so after a failure it
					// covers complete entries only.
					count = i + 1;
				}
			}
		} catch (IOException e) {
			cnt = -1;
		} finally {
			try {
				dis.close();
			} catch (IOException dioe) {
				// nothing
			}
		}
		
		// The stream is always closed. A count of -1 from the server leaves count and the arrays
		// untouched.
		return cnt;
    }

    /**
     * Reallocates the item arrays, keeping the first <code>used</code> entries.
     */
    private void resize(int size, int used) {
        // All seven arrays are reallocated together, so keys.length serves as the capacity of
        // every one.
        names = (String[]) copyInto(names, new String[size], used);
        keys = (String[]) copyInto(keys, new String[size], used);
        types = (String[]) copyInto(types, new String[size], used);
        sizes = (int[]) copyInto(sizes, new int[size], used);
        timestamps = (long[]) copyInto(timestamps, new long[size], used);
        paths = (String[]) copyInto(paths, new String[size], used);
        flags = (int[]) copyInto(flags, new int[size], used);
    }

    private static Object copyInto(Object src, Object dst, int used) {
        // With used = 0 nothing is copied, so src may still be null before the first allocation.
        if (used > 0) {
            System.arraycopy(src, 0, dst, 0, used);
        }
        return dst;
    }
    
    
}
