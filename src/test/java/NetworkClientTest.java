/*
 * Runs NetworkClient against a local HTTP server whose handler builds each answer from the query:
 * "body" gives the bytes, "status" the code, and "hold" blocks on the shared latch. Tests send
 * with begin, put and send, poll through await, then read the parsed rows. The server and the
 * latch are static and shared, so a test that holds a request sets a fresh latch first and calls
 * release afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NetworkClient's rules against a server on the JAD's address that answers with the parameter
 * "body" as sent, with the status "status" (200 when absent), and with "hold" only once the test
 * releases it.
 */
public class NetworkClientTest {
    static HttpServer server;
    /**
     * With no latch set, await throws a NullPointerException and the catch closes the exchange
     * without an answer.
     */
    static CountDownLatch held;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    String body = "";
                    int status = 200;
                    // Splitting the raw query before decoding keeps an encoded & or = inside a
                    // value from making extra pairs.
                    for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                        // ISO-8859-1 maps each %XX to one char of that value, and encoding back
                        // the same way restores the exact bytes, so all 256 byte values survive
                        // the round trip.
                        String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "ISO-8859-1");
                        if (pair.startsWith("hold=")) {
                            held.await();
                        } else if (pair.startsWith("status=")) {
                            status = Integer.parseInt(value);
                        } else if (pair.startsWith("body=")) {
                            body = value;
                        }
                    }
                    byte[] out = body.getBytes("ISO-8859-1");
                    // A length of -1 means no body; 0 would announce a chunked body of unknown
                    // length.
                    exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
                    exchange.getResponseBody().write(out);
                    exchange.close();
                } catch (Exception e) {
                    exchange.close();
                }
            }
        });
        // The default executor runs handlers on the server's own thread, where a held request
        // would stall the second request of replacesARequestInFlight.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        Emulator.start();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return ProjectMain.midlet != null;
            }
        }, 5000));
    }

    /**
     * Polls as GameController does, once a tick, until 2; the next poll gives 0.
     */
    static long await() throws Exception {
        long start = System.currentTimeMillis();
        int state;
        while ((state = NetworkClient.getState()) != 2) {
            // Any state but 1 while waiting, or 15000 ms without reaching 2, fails the test.
            assertEquals(1, state);
            assertTrue(System.currentTimeMillis() - start < 15000);
            Thread.sleep(20);
        }
        assertEquals(0, NetworkClient.getState());
        // failuresEndEmpty uses this time to see that a silent server is given up on only after a
        // timeout.
        return System.currentTimeMillis() - start;
    }

    static void request(String body, String extra) throws Exception {
        NetworkClient.begin(null);
        NetworkClient.put("body", body);
        if (extra != null) {
            // extra reads "name=number", so "hold=1" becomes put("hold", 1).
            NetworkClient.put(extra.substring(0, extra.indexOf('=')), Integer.parseInt(extra.substring(extra.indexOf('=') + 1)));
        }
        NetworkClient.send();
    }

    /** Lets the server answer a held request, and waits until the client has read that answer. */
    static void release() throws Exception {
        held.countDown();
        Menus.until(new Emulator.Condition() {
            public boolean holds() {
                // A NetworkClient frame in any thread means the dropped request is still being
                // read.
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getClassName().equals("NetworkClient")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void parsesRowsAndFields() throws Exception {
        // Rows split at \n and fields at commas: row 1 is empty, row 2 holds 7 and x9, and there
        // is no row 4.
        request("12,-34,ab c,,1234567890123\n\n7,x9\nnone", null);
        await();
        assertEquals(12, NetworkClient.getInt(0, 0));
        assertEquals(-34, NetworkClient.getInt(0, 1));
        assertEquals(0, NetworkClient.getInt(0, 2));
        // Bytes come back zero-terminated, so the empty field is a single 0 byte; text that is no
        // number, or a field past the row's end, reads as 0.
        assertArrayEquals("ab c\0".getBytes(), NetworkClient.getBytes(0, 2));
        assertTrue(NetworkClient.hasField(0, 3));
        assertArrayEquals(new byte[1], NetworkClient.getBytes(0, 3));
        assertEquals(1234567890123L, NetworkClient.getLong(0, 4));
        assertFalse(NetworkClient.hasField(0, 5));
        assertNull(NetworkClient.getBytes(1, 0));
        assertEquals(0, NetworkClient.getInt(2, 1));
        assertEquals(0, NetworkClient.getInt(2, 2));
        assertArrayEquals("none\0".getBytes(), NetworkClient.getBytes(3, 0));
        assertNull(NetworkClient.getBytes(4, 0));
        assertEquals(1, GameController.rowCount(40));
    }

    /**
     * Bytes and text reach the server as they were put, whatever they hold.
     */
    @Test
    public void encodesValues() throws Exception {
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        NetworkClient.begin(null);
        NetworkClient.put("body", all);
        NetworkClient.send();
        await();
        assertArrayEquals(all, NetworkClient.getResponseBody());
        // Space, é, &, =, + and % all clash with query syntax; the answer must be exactly the
        // text's UTF-8 bytes.
        request("1,2 é&x=+%", null);
        await();
        assertArrayEquals("1,2 é&x=+%".getBytes("UTF-8"), NetworkClient.getResponseBody());
    }

    /**
     * The game never waits on the server; a new request drops the answer to the one in flight.
     */
    @Test
    public void replacesARequestInFlight() throws Exception {
        held = new CountDownLatch(1);
        request("first", "hold=1");
        assertEquals(1, NetworkClient.getState());
        request("second", null);
        await();
        assertEquals("second", new String(NetworkClient.getResponseBody()));
        release();
        // The first answer, read only after release, is dropped: the state stays 0 and the body is
        // still the second one.
        assertEquals(0, NetworkClient.getState());
        assertEquals("second", new String(NetworkClient.getResponseBody()));
    }

    /**
     * An error status, a server that keeps silent (after the timeout) and one that is gone all
     * end as 2 with an empty body: no rows, length 0.
     */
    @Test
    public void failuresEndEmpty() throws Exception {
        request("5", "status=500");
        await();
        assertEquals(0, NetworkClient.getLength());
        held = new CountDownLatch(1);
        request("5", "hold=1");
        // Never answered, the request ends only after the client's own timeout, over 9000 ms.
        assertTrue(await() > 9000);
        assertEquals(0, NetworkClient.getLength());
        assertNull(NetworkClient.getBytes(0, 0));
        release();
        assertEquals(0, NetworkClient.getLength());
        // With the server stopped, the connection itself fails.
        server.stop(0);
        request("5", null);
        await();
        assertEquals(0, NetworkClient.getLength());
    }
}
