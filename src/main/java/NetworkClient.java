import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Requests to the game's server, sent on a thread of their own. A request is a GET of the address
 * in the JAD property Server-URL with the parameters as a URL-encoded query. The answer is read as
 * rows split by '\n' of fields split by ','.
 */
final class NetworkClient implements Runnable {
    /**
     * Milliseconds after which a request without an answer counts as failed.
     */
    private static final int timeoutMillis = 10000;
    private static final String hexDigits = "0123456789ABCDEF";
    private static final StringBuffer query = new StringBuffer();
    /**
     * Numbers the requests; only the answer to the latest one is kept.
     */
    private static int serial;
    private static int state;
    private static long sentAt;
    private static byte[] body = new byte[0];
    /**
     * End of the field that find located.
     */
    private static int fieldEnd;

    private final String url;
    private final int id;

    private NetworkClient(String url, int id) {
        this.url = url;
        this.id = id;
    }

    /**
     * Starts a new parameter list; the argument is unused (callers pass null).
     */
    public static void begin(String action) {
        query.setLength(0);
    }

    public static void put(String key, String value) {
        try {
            put(key, value.getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
        }
    }

    public static void put(String key, int value) {
        put(key, (long) value);
    }

    public static void put(String key, long value) {
        name(key);
        query.append(value);
    }

    /**
     * Every byte other than a letter or digit goes as %XX.
     */
    public static void put(String key, byte[] value) {
        name(key);
        for (int i = 0; i < value.length; i++) {
            int b = value[i] & 0xff;
            if (b >= '0' && b <= '9' || b >= 'A' && b <= 'Z' || b >= 'a' && b <= 'z') {
                query.append((char) b);
            } else {
                query.append('%').append(hexDigits.charAt(b >> 4)).append(hexDigits.charAt(b & 15));
            }
        }
    }

    private static void name(String key) {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(key).append('=');
    }

    /**
     * Sends the parameters on a new thread and returns at once; a request still in flight is
     * dropped.
     */
    public static synchronized boolean send() {
        String base = GameCanvas.projectMain.getAppProperty("Server-URL");
        state = 1;
        sentAt = System.currentTimeMillis();
        new Thread(new NetworkClient(base + "?" + query.toString(), ++serial)).start();
        return true;
    }

    public void run() {
        byte[] data = new byte[0];
        HttpConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                in = connection.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int count;
                while ((count = in.read(chunk)) > 0) {
                    out.write(chunk, 0, count);
                }
                data = out.toByteArray();
            }
        } catch (Exception e) {
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        try {
            connection.close();
        } catch (Exception e) {
        }
        finish(id, data);
    }

    private static synchronized void finish(int request, byte[] data) {
        if (request == serial) {
            body = data;
            state = 2;
        }
    }

    /**
     * 1 while a request is in flight, 2 once its answer is complete (an empty body when it failed
     * or took longer than timeoutMillis), then 0 after 2 has been returned once.
     */
    public static synchronized int getState() {
        if (state == 1 && System.currentTimeMillis() - sentAt > timeoutMillis) {
            serial++;
            body = new byte[0];
            state = 2;
        }
        if (state == 2) {
            state = 0;
            return 2;
        }
        return state;
    }

    /**
     * Start of field index of row group, -1 when the row or the field is absent (an empty row has
     * no fields); sets fieldEnd.
     */
    private static int find(int group, int index) {
        byte[] data = body;
        int start = 0;
        for (int row = 0; row < group && start < data.length; row++) {
            while (start < data.length && data[start] != '\n') {
                start++;
            }
            start++;
        }
        if (start >= data.length || data[start] == '\n') {
            return -1;
        }
        for (int field = 0; field <= index; field++) {
            if (field > 0) {
                if (fieldEnd >= data.length || data[fieldEnd] == '\n') {
                    return -1;
                }
                start = fieldEnd + 1;
            }
            for (fieldEnd = start; fieldEnd < data.length && data[fieldEnd] != ',' && data[fieldEnd] != '\n'; fieldEnd++) {
            }
        }
        return start;
    }

    public static int getInt(int group, int index) {
        return (int) getLong(group, index);
    }

    /**
     * A signed decimal; 0 when the field is missing or not a number.
     */
    public static long getLong(int group, int index) {
        int start = find(group, index);
        if (start < 0 || start == fieldEnd) {
            return 0;
        }
        boolean negative = body[start] == '-';
        long value = 0;
        for (int i = negative ? start + 1 : start; i < fieldEnd; i++) {
            int digit = body[i] - '0';
            if (digit < 0 || digit > 9) {
                return 0;
            }
            value = value * 10 + digit;
        }
        return negative ? -value : value;
    }

    /**
     * A copy of the field followed by a 0 byte, or null when it is absent.
     */
    public static byte[] getBytes(int group, int index) {
        int start = find(group, index);
        if (start < 0) {
            return null;
        }
        byte[] copy = new byte[fieldEnd - start + 1];
        System.arraycopy(body, start, copy, 0, fieldEnd - start);
        return copy;
    }

    public static boolean hasField(int group, int index) {
        return find(group, index) >= 0;
    }

    public static int getLength() {
        return body.length;
    }

    public static byte[] getResponseBody() {
        return body;
    }
}
