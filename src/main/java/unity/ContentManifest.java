package unity;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Represents the properties of downloaded content data.
 *
 */
public final class ContentManifest {
    /**
     * Content title.
     */
    public String title;
    /**
     * Table of associations between manifest keys and manifest values.
     */
    public Hashtable properties = null;
    
    /**
     * Reads the properties of downloaded content data.
     * 
     * @param dis data stream for reading manifest
     * 
     * @return dis, or <code>null</code> if no content data in dis.
     */
    public final DataInputStream readManifest(DataInputStream dis) {
    	try {
			int cnt = dis.readInt();
			
			// A count of -1 means no content: the stream is closed and null returned. Any read
			// failure also closes the stream and returns null.
			if (cnt != -1){
				dis.readUTF();
				title = dis.readUTF(); // title
				dis.readUTF(); // description
				dis.readInt(); //rating
				dis.readLong(); //cost
				cnt = dis.readInt(); // # attributes
				
				if (null == properties){
					properties = new Hashtable();
				} else {
					// Pairs from an earlier read are dropped first, so a read that fails partway
					// leaves only the pairs read so far. A repeated key keeps its last value.
					properties.clear();
				}
				
				for (int i = 0; i < cnt; i++) {
					String key = dis.readUTF(); // category
					String value = dis.readUTF(); // value
					properties.put(key, value);
				}
				
				dis.readInt();
			} else {
				dis.close();
				dis = null;
			}
			
		} catch (Exception e){
			try {
				dis.close();
			} catch (IOException e1) {
				//nothing
			}
			dis = null;
		}
		
		return dis;
    }

}
