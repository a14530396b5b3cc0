/**
 * Requests to the game's server, sent on a thread of their own.
 */
final class NetworkClient {
    public static void begin(String action) {
    }

    public static void put(String key, String value) {
    }

    public static void put(String key, int value) {
    }

    public static void put(String key, long value) {
    }

    public static void put(String key, byte[] value) {
    }

    public static boolean send() {
        return false;
    }

    public static int getState() {
        return 0;
    }

    public static int getInt(int group, int index) {
        return 0;
    }

    public static long getLong(int group, int index) {
        return 0;
    }

    public static byte[] getBytes(int group, int index) {
        return null;
    }

    public static boolean hasField(int group, int index) {
        return false;
    }

    public static int getLength() {
        return 0;
    }

    public static byte[] getResponseBody() {
        return null;
    }
}
