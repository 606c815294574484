package unity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * Shared services and connectivity.
 *
 */
public class ServiceBase {
	/**
	 * The UNITY Service Module identifier.
	 */
	protected static final int SERVICE = 1;

	/**
	 * Represents a data packet.
	 */
	public static final int DATA_PACKET = 60007;

	/**
	 * The relevant MIDlet.
	 */
	public static MIDlet midlet;
	/**
	 * The default language for all requests.
	 */
	protected static String language = "";

	/**
	 * Initializes ServiceBase.
	 * 
	 * @param m MIDlet owner
	 */
	public static void init(MIDlet m){
		midlet = m;
		language = midlet.getAppProperty("UNITYLANGUAGE");
		// language is never left null, since it is written with writeUTF in every request header.
		if (null != language) {
			language = language.trim();
		} else {
			language = "";
		}
	}
	
	/**
	 * Opens a server connection for issuing an UNITY request.
	 * 
	 * @return an open <code>HttpConnection</code>
	 * 
	 * @throws IOException if communication error occurs
	 */
	public static HttpConnection openConnection() throws IOException {
		// UNITYENTRYPOINT must be defined; its trimmed value is the connection URL.
		HttpConnection c = (HttpConnection) Connector.open(midlet
				.getAppProperty("UNITYENTRYPOINT").trim());

		return c;
	}

	/**
	 * Writes UNITY request headers.
	 * 
	 * @param c <code>HttpConnection</code>
	 * @param serviceInterface identifies UNITY service interface
	 * 
	 * @return DataOutputStream for writing packet
	 * 
	 * @throws IOException if communication error occurs
	 */
	public static DataOutputStream writeRequestHeader(HttpConnection c, int serviceInterface)
			throws IOException {
			
		// Method and headers are set before the body stream is opened and written.
		c.setRequestMethod(HttpConnection.POST);

		String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
		if (contentType == null) {
			contentType = "*/*";
		} else {
			contentType = contentType.trim();
			if ("NONE".equals(contentType)) {
				contentType = null;
			}
		}
		
		if (null != contentType){
			c.setRequestProperty("content-type", contentType);
		}
		
		String accept = "*/*";
		c.setRequestProperty("accept", accept);
		
		
		// Packet header order is packet type, user id, device id, game id, language, then the
		// service interface. openResponseStream reads back a reply header of packet type, user id
		// and device id.
		DataOutputStream dos = new DataOutputStream(c.openOutputStream());

		String userKey = "UNITYUSERID";
		// UNITYUSERTAG names the property that holds the user id, with UNITYUSERID as the default.
		// That property and UNITYDEVICEID must be defined, and the device id must parse as an int.
		if (midlet.getAppProperty("UNITYUSERTAG") != null) {
			userKey = midlet.getAppProperty("UNITYUSERTAG").trim();
		}

		// Packet Header
		dos.writeInt(DATA_PACKET);
		dos.writeUTF(midlet.getAppProperty(userKey).trim());
		dos.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID")
				.trim()));
		int gameId = getGameId();
		dos.writeInt(gameId);
		dos.writeUTF(language); // language

		// Module Service Request
		dos.writeInt(serviceInterface);

		return dos;
	}

	/**
	 * Opens the response stream for an UNITY service request.
	 * 
	 * @param c <code>HttpConnection</code>
	 * @return DataInputStream for reading response packet, or <code>null</code>
	 *         if the server did not answer with HTTP 200
	 * 
	 * @throws IOException if communication error occurs
	 */
	public static DataInputStream openResponseStream(HttpConnection c)
			throws IOException {

		DataInputStream is = null;
		
		int rc = HttpConnection.HTTP_OK;
		try {
			rc = c.getResponseCode();
		} catch (IOException ioe) {
			// A failure to get the response code is treated like a non-200 reply: null is
			// returned, not an exception.
			rc = 0;
		}
		
		if (rc == HttpConnection.HTTP_OK) {
			is = c.openDataInputStream();
			
			try {
				// packet type
				is.readInt();
				// user id
				is.readUTF();
				// device id
				is.readInt();
			} catch (IOException e) {
				// The stream is closed before rethrowing, since the caller never receives it.
				is.close();
				throw e;
			}
		}

		return is;
	}

	/**
	 * Gets the default Game identifier.
	 *
	 * @return game identifier
	 */
	public static int getGameId() {
		int gameId = -1;
		try {
			// A missing or non-numeric UNITYGAMEID yields -1, which is then sent as the game id.
			String tmpstr = midlet.getAppProperty("UNITYGAMEID");
			if (tmpstr != null) {
				gameId = Integer.parseInt(tmpstr.trim());
			}
		} catch (Exception e) {
			gameId = -1;
		}
		
		return gameId;
	}


	
}
