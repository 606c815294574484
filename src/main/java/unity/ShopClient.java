package unity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * Shop service client.
 *
 */
public final class ShopClient extends ServiceBase {
    
    /**
     * Identifies download of specific content item.
     */
    static final int GETITEM = 1;
 
    /**
     * Identifies download of content items listing data.
     */
    static final int GETHEADERS = 2;
    
    
    /**
     * Downloads content from the shop.
     *
     * @param method content service method
     * @param itemID identifies the desired content item
     * @param batchOffset start offset
     * @param batchSize batch capacity
     * @param language filter for content headers data
     * @return stream for reading data, or <code>null</code> in case of error
     */
    private static DataInputStream sendContentRequest(int method, String itemID, int batchOffset, int batchSize, String language) {
        HttpConnection hc = null;
        DataOutputStream dos = null;
        DataInputStream is = null;

        try {
            hc = openConnection();

            // client request
            dos = writeRequestHeader(hc, SERVICE);

            // service request
            dos.writeUTF("ContentService");
            // Request body order is service name, method, item id, batch offset, batch size,
            // language. Unused fields are still sent, as empty strings or zeros.
            dos.writeInt(method);

            dos.writeUTF(itemID);
            dos.writeInt(batchOffset);
            dos.writeInt(batchSize);
            dos.writeUTF(language);
           
            // response
            is = openResponseStream(hc);

            int tmpStatus = is.readInt();
            // A negative status means no content: the stream is closed and null returned, and the
            // finally block then closes the connection.
            if (tmpStatus < 0){
                is.close();
                is = null;
            } else {
                // closing the stream releases the connection too
                final HttpConnection connection = hc;
                is = new DataInputStream(is) {
                    public void close() throws IOException {
                        super.close();
                        connection.close();
                    }
                };
            }
            
        } catch (Exception e) {
            // Everything opened is closed here. The references are then nulled so the finally
            // block does not close them a second time.
            closeQuietly(is, dos, hc);

            is = null;
            hc = null;
            dos = null;
        } finally {
            // the input stream stays open for the caller, and closes the connection when it is closed
            closeQuietly(null, dos, is == null ? hc : null);
        }

        return is;
    }
    
    /**
     * Opens specific content item from the shop.
     *
     * @param itemID item identifier
     * @return data stream for reading content data in item, or <code>null</code> in case of error
     */
    public static DataInputStream openItem(String itemID) {
        // Item downloads send no batch range and an empty language.
        return sendContentRequest(GETITEM, itemID, 0, 0, "");
    }

    /**
     * Opens content headers.
     *
     * @param batchOffset start offset
     * @param batchSize batch capacity
     * @param language filter
     * 
     * @return data stream for reading content headers, or <code>null</code> in case of error
     */
    public static DataInputStream openContent(int batchOffset, int batchSize, String language) {
        // Header listings send an empty item id.
        return sendContentRequest(GETHEADERS, "", batchOffset, batchSize, language);
    }
   
    /**
     * Purchase a content item from the store.
     * 
     * @param itemID item identifier
     * @param info transaction info
     * 
     * @return status code, or 0 in case of error
     */
    public static int purchaseItem(String itemID, StringBuffer info) {
    	int status = 0;
    	
        HttpConnection hc = null;
        DataOutputStream dos = null;
        DataInputStream is = null;
        try {
            hc = openConnection();

            // client request
            dos = writeRequestHeader(hc, SERVICE);

            // service request
            dos.writeUTF("PurchaseItem");

            dos.writeUTF(itemID);
          
            // response
            is = openResponseStream(hc);
            
            // If the info string cannot be read, status is reset to 0 and info is left unchanged.
            status = is.readInt();
            info.append(is.readUTF());
           
        } catch (Exception e) {
            status = 0;
        } finally {
            closeQuietly(is, dos, hc);
        }
                
        return status;
    }
    
    /**
     * Execute transaction.
     * 
     * @param xid transaction identifier
     * @param itemID item identifier
     * 
     * @return status code, or 0 in case of error
     */
    public static int confirmPurchase(int xid, int itemID) {
        HttpConnection hc = null;
        DataOutputStream dos = null;
        DataInputStream is = null;

        int status = 0;
        
        try {
            hc = openConnection();

            // client request
            dos = writeRequestHeader(hc, SERVICE);

            // service request
            dos.writeUTF("ConfirmPurchase");

            dos.writeInt(xid);
            dos.writeInt(itemID);
          
            // response
            is = openResponseStream(hc);
            
            status = is.readInt();
           
            
        } catch (Exception e) {
            // Returning here still runs the finally block, so everything opened is closed. status
            // is still 0, since no read follows its assignment.
            return status;
        } finally {
            closeQuietly(is, dos, hc);
        }
                
        return status;
    }
    
    /**
     * Quietly closes streams and connections.
     *
     * Swallows any exceptions.
     *
     * @param is input stream
     * @param dos output stream
     * @param hc http connection
     */
    private static void closeQuietly(DataInputStream is, DataOutputStream dos,
            HttpConnection hc) {
        // Output is closed first, then input, then the connection. Each null is skipped and each
        // IOException swallowed, so one failure does not stop the rest.
        if (dos != null) {
            try {
                dos.close();
            } catch (IOException e) {
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        if (hc != null) {
            try {
                hc.close();
            } catch (IOException e) {
            }
        }
    }
    
}
