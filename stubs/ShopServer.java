/*
 * Stand-in for the UNITY content shop server, which can't be had here.
 * It speaks the protocol the game's unity package (ServiceBase, ShopClient, ItemIndex,
 * ContentManifest) and CourseStorage write and read: big-endian DataOutput over HTTP POST.
 * The items it sells are the folders of the content directory (one folder per item title);
 * their files are read when an item is listed or downloaded.
 *
 * Start: java stubs/ShopServer.java [port] [contentDir]   (defaults 8765 and stubs/content)
 * Listens on the loopback address only. The shop is any path but /control (the JAD points at /unity).
 *
 * Purchases are refused (status < 0 and a message) unless a test has set the shop to paid:
 *   POST /control?paid=true     (paid=false sets it back and forgets all purchases)
 * When paid, PurchaseItem answers a transaction id (> 0) with no info, GETITEM serves the item,
 * ConfirmPurchase(+1, txn) commits it and ConfirmPurchase(-1, txn) cancels it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ShopServer {
    static final int DATA_PACKET = 60007;
    static final int SERVICE = 1;
    static final int GETITEM = 1;
    static final int GETHEADERS = 2;

    /** Category (as CourseStorage sends it) and its titles in the game's order: item i = the game's entry i+1. */
    static final String[][] CATALOG = {
        { "COURSES", "Cedar Ridge", "Harbour Links", "Desert Springs" },
        { "Golfers", "Maria Santos", "Ken Walker", "Ivan Petrov" },
    };

    static File contentDir;
    static boolean paid = false;
    static int nextTxn = 1;
    static final Map<Integer, String> openTxns = new HashMap<>(); // txn -> item title
    static final Set<String> owned = new HashSet<>();              // committed purchases

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String source = System.getProperty("jdk.launcher.sourcefile", "ShopServer.java");
        contentDir = args.length > 1 ? new File(args[1])
                : new File(new File(source).getAbsoluteFile().getParentFile(), "content");

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ShopServer::shop);
        server.createContext("/control", ShopServer::control);
        server.start();
        for (String[] row : CATALOG) {
            for (int i = 1; i < row.length; i++) {
                if (filesOf(row[i]).length == 0) {
                    System.out.println("warning: no files in " + new File(contentDir, row[i]));
                }
            }
        }
        System.out.println("ShopServer on http://localhost:" + port + "/unity serving " + contentDir);
    }

    /** POST /control?paid=true|false: the test's switch between refused and paid purchases (false also resets). */
    static synchronized void control(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        if (!"POST".equals(ex.getRequestMethod()) || query == null
                || !(query.equals("paid=true") || query.equals("paid=false"))) {
            reply(ex, 400, "text/plain", "use POST /control?paid=true or ?paid=false\n".getBytes("UTF-8"));
            return;
        }
        paid = query.equals("paid=true");
        if (!paid) { // back to the start state: no purchases
            openTxns.clear();
            owned.clear();
        }
        reply(ex, 200, "text/plain", ("paid=" + paid + "\n").getBytes("UTF-8"));
    }

    static synchronized void shop(HttpExchange ex) throws IOException {
        byte[] answer;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                throw new IOException("not a POST");
            }
            answer = answer(new DataInputStream(ex.getRequestBody()));
        } catch (IOException e) {
            reply(ex, 400, "text/plain", ("bad request: " + e.getMessage() + "\n").getBytes("UTF-8"));
            return;
        }
        reply(ex, 200, "application/octet-stream", answer);
    }

    /** Reads one request (ServiceBase.writeRequestHeader, then the ShopClient service) and builds the packet. */
    static byte[] answer(DataInputStream in) throws IOException {
        if (in.readInt() != DATA_PACKET) {
            throw new IOException("not a data packet");
        }
        String user = in.readUTF();
        int device = in.readInt();
        in.readInt();  // game id
        in.readUTF();  // language
        if (in.readInt() != SERVICE) {
            throw new IOException("unknown service module");
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(DATA_PACKET); // packet type
        out.writeUTF(user);
        out.writeInt(device);

        String service = in.readUTF();
        if (service.equals("ContentService")) {
            int method = in.readInt();
            String itemID = in.readUTF();
            int offset = in.readInt();
            int size = in.readInt();
            String category = in.readUTF();
            if (method == GETHEADERS) {
                writeHeaders(out, category, offset, size);
            } else if (method == GETITEM) {
                writeItem(out, itemID);
            } else {
                throw new IOException("unknown content method " + method);
            }
        } else if (service.equals("PurchaseItem")) {
            String itemID = in.readUTF();
            if (categoryOf(itemID) == null) {
                out.writeInt(-1);
                out.writeUTF("Unknown item: " + itemID);
            } else if (!paid) {
                out.writeInt(-1);
                out.writeUTF("Purchase refused: " + itemID + " has not been paid for.");
            } else {
                int txn = nextTxn++;
                openTxns.put(txn, itemID);
                out.writeInt(txn);
                out.writeUTF(""); // no info: the game downloads directly
            }
        } else if (service.equals("ConfirmPurchase")) {
            int decision = in.readInt();
            int txn = in.readInt();
            if ((decision != 1 && decision != -1) || !openTxns.containsKey(txn)) {
                out.writeInt(0); // unknown transaction
            } else {
                String item = openTxns.remove(txn);
                if (decision == 1) {
                    owned.add(item);
                }
                out.writeInt(1);
            }
        } else {
            throw new IOException("unknown service " + service);
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** GETHEADERS: status, counter, N, N x {key, name, type, size, time, path, flags = RMS bytes needed}. */
    static void writeHeaders(DataOutputStream out, String category, int offset, int size) throws IOException {
        String[] row = rowOf(category);
        if (row == null) {
            out.writeInt(-1); // unknown category
            return;
        }
        String[] titles = Arrays.copyOfRange(row, 1, row.length);
        int first = Math.max(0, Math.min(offset, titles.length));
        int n = size > 0 ? Math.min(size, titles.length - first) : titles.length - first;
        out.writeInt(0);             // status
        out.writeInt(titles.length); // counter
        out.writeInt(n);
        for (int i = first; i < first + n; i++) {
            File[] files = filesOf(titles[i]);
            int total = totalSize(files);
            out.writeUTF(titles[i]);        // key
            out.writeUTF(titles[i]);        // name
            out.writeUTF(row[0]);           // type: the category
            out.writeInt(total);
            out.writeLong(new File(contentDir, titles[i]).lastModified());
            out.writeUTF("/" + row[0] + "/" + titles[i]);
            out.writeInt(total);
        }
    }

    /** GETITEM: status, the manifest, then int fileCount and fileCount x {UTF name, int length, bytes}. */
    static void writeItem(DataOutputStream out, String itemID) throws IOException {
        String category = categoryOf(itemID);
        if (category == null || !(owned.contains(itemID) || openTxns.containsValue(itemID))) {
            out.writeInt(-1); // unknown or not paid for
            return;
        }
        File[] files = filesOf(itemID);
        if (files.length == 0) {
            out.writeInt(-1); // nothing to serve: its folder is missing or empty
            return;
        }
        out.writeInt(0);       // status
        out.writeInt(1);       // manifest present
        out.writeUTF(itemID);  // key
        out.writeUTF(itemID);  // title
        out.writeUTF(category + ": " + itemID);
        out.writeInt(0);       // rating
        out.writeLong(0L);     // cost
        out.writeInt(1);       // attributes
        out.writeUTF("category");
        out.writeUTF(category);
        out.writeInt(totalSize(files));

        out.writeInt(files.length);
        for (File f : files) {
            byte[] data = Files.readAllBytes(f.toPath());
            out.writeUTF(f.getName());
            out.writeInt(data.length);
            out.write(data);
        }
    }

    static String[] rowOf(String category) {
        for (String[] row : CATALOG) {
            if (row[0].equalsIgnoreCase(category)) {
                return row;
            }
        }
        return null;
    }

    static String categoryOf(String title) {
        for (String[] row : CATALOG) {
            for (int i = 1; i < row.length; i++) {
                if (row[i].equals(title)) {
                    return row[0];
                }
            }
        }
        return null;
    }

    /** The item's files, read from its folder now (sorted by name); none if the folder is missing. */
    static File[] filesOf(String title) {
        File[] files = new File(contentDir, title).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    static int totalSize(File[] files) {
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        return (int) total;
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
