import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Resources from the MIDlet's jar, and the record stores that keep settings ("rms") and the own
 * avatar ("facebook_image"). Each store holds one record.
 */
final class ImageCache {
    private static MIDlet midlet;

    public static void init(MIDlet owner) {
        midlet = owner;
    }

    /**
     * The whole resource, or null when it is missing.
     */
    public static byte[] loadFile(String path) {
        try {
            InputStream in = midlet.getClass().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int count;
            while ((count = in.read(chunk)) > 0) {
                out.write(chunk, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A .chl file is a list of big-endian 16-bit signed values: 20 offsets (one per challenge, in
     * values), then per challenge a ball count n and n triples y, x, ball id.
     */
    public static int[] loadChallenges(String path) {
        byte[] data = loadFile(path);
        int[] values = new int[data.length / 2];
        for (int index = 0; index < values.length; index++) {
            values[index] = (short) ((data[index * 2] & 0xff) << 8 | data[index * 2 + 1] & 0xff);
        }
        return values;
    }

    public static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    public static boolean writeRecord(String name, byte[] data, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    public static void store(String name, byte[] data, int length) {
        writeRecord(name, data, length);
    }

    public static void remove(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
