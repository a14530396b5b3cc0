// A stand-in for the game's server (the real one is not part of this project), for tests and play
// on this machine. Start: java -cp target/test-classes StandInServer 8765

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * A stand-in for the game's server: one path, GET query or POST form, answers in rows of
 * comma-separated fields, built only from what it was sent before. Seeded users 11, 12, 13 with
 * codes 111111111, 222222222, 333333333 are friends of each other. A game is closed once both
 * players have sent their result, or when one abandons it; an abandoned game then answers as gone.
 */
public final class StandInServer implements HttpHandler {
    static final class User {
        int id;
        String code;
        String password;
        String name;
        long seen = -1000000;
        TreeSet<Integer> badges = new TreeSet<Integer>();
    }

    static final class Game {
        int id;
        int p1;
        int p2;
        int style;
        int next;
        int shots;
        boolean delivered;
        boolean closed;
        boolean abandoned;
        String[] shot;
        Map<Integer, Integer> results = new HashMap<Integer, Integer>();
    }

    /**
     * get_game_state rows 1-19 in order: the send_shot parameter each one repeats.
     */
    private static final String[] shotFields = {"user_id", "power", "cue_angle", "side_spin", "top_spin", "swerve", "jump",
            "p1_colour", "p2_colour", "balls", "free_shot", "free_shot_count", "count", "order_potted", "game_break",
            "break_shot", "pushout", "nomination", "physics"};

    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final List<Game> games = new ArrayList<Game>();
    private long shotIds = 1000;
    private final Random random = new Random();

    StandInServer() {
        String[] names = {"Ann", "Ben", "Cat"};
        for (int i = 0; i < names.length; i++) {
            User user = new User();
            user.id = 11 + i;
            user.code = "" + (i + 1) * 111111111;
            user.password = "pw" + user.code + "abcdefghi";
            user.name = names[i];
            users.put(user.id, user);
        }
    }

    public static HttpServer start(int port) throws IOException {
        return start(port, new StandInServer());
    }

    /** Serves handler on port (localhost); a test may change its users before it starts. */
    public static HttpServer start(int port, StandInServer handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        start(Integer.parseInt(args[0]));
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        String form = new String(read(in), "ISO-8859-1");
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        byte[] out;
        try {
            out = answer(p);
        } catch (RuntimeException e) {
            out = new byte[0];
        }
        exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    private static int num(Map<String, String> p, String key) {
        return Integer.parseInt(p.get(key));
    }

    private boolean online(int id) {
        return System.currentTimeMillis() - users.get(id).seen < 15000;
    }

    private Game game(int id) {
        for (Game game : games) {
            if (game.id == id) {
                return game;
            }
        }
        return null;
    }

    /**
     * The game of user a with user b that is not closed and has no result yet, or null.
     */
    private Game open(int a, int b) {
        for (Game game : games) {
            if (!game.closed && game.results.isEmpty() && (game.p1 == a && game.p2 == b || game.p1 == b && game.p2 == a)) {
                return game;
            }
        }
        return null;
    }

    byte[] answer(Map<String, String> p) throws IOException {
        StringBuilder out = new StringBuilder();
        String action = p.get("action");
        User user = users.get(p.containsKey("user_id") ? num(p, "user_id") : 0);
        Game game = p.containsKey("game_id") ? game(num(p, "game_id")) : null;
        if (action == null && p.containsKey("raw")) {
            for (Game g : games) {
                if (!g.closed && !g.delivered && g.p2 == user.id) {
                    g.delivered = true;
                    return (g.id + "," + g.style).getBytes();
                }
            }
            out.append(0);
        } else if (action == null) {
            return user == null ? new byte[0] : avatar(user, p);
        } else if (action.equals("get_user_id_password")) {
            for (User u : users.values()) {
                if (u.code.equals(p.get("key"))) {
                    out.append(u.id).append(',').append(u.password);
                }
            }
        } else if (action.equals("validate_user_password")) {
            out.append(user.password.equals(p.get("password")) ? random.nextInt(1 << 30) + 1 : 0);
        } else if (action.equals("get_badges")) {
            for (int badge : user.badges) {
                out.append(out.length() > 0 ? "," : "").append(badge);
            }
        } else if (action.equals("claim_badge")) {
            user.badges.add(num(p, "badge_id"));
        } else if (action.equals("get_friends")) {
            for (User u : users.values()) {
                if (u != user) {
                    Game g = open(user.id, u.id);
                    out.append(u.id).append(',').append(u.name).append(',').append(online(u.id) ? 1 : 0)
                            .append(',').append(g == null ? -1 : g.style).append('\n');
                }
            }
        } else if (action.equals("get_current_games")) {
            for (Game g : games) {
                if (!g.closed && !g.results.containsKey(user.id) && (g.p1 == user.id || g.p2 == user.id)) {
                    User other = users.get(g.p1 == user.id ? g.p2 : g.p1);
                    out.append(g.id).append(',').append(g.shots).append(',').append(g.next == user.id ? 1 : 0)
                            .append(',').append(other.name).append(',').append(g.style).append(',')
                            .append(online(other.id) ? 1 : 0).append(',').append(other.id).append('\n');
                }
            }
        } else if (action.equals("create_match")) {
            Game g = open(user.id, num(p, "other_id"));
            if (g == null) {
                g = new Game();
                g.id = games.size() + 1;
                g.p1 = g.next = user.id;
                g.p2 = users.get(num(p, "other_id")).id;
                g.style = num(p, "style");
                games.add(g);
            }
            out.append(g.id);
        } else if (action.equals("get_game_state")) {
            if (game.shot == null || game.abandoned) {
                out.append("none");
            } else {
                for (String row : game.shot) {
                    out.append(row).append('\n');
                }
            }
        } else if (action.equals("get_game_info")) {
            // An abandoned game answers nothing, as an unknown one does.
            for (int id : game.abandoned ? new int[0] : new int[]{game.p1, game.p2}) {
                out.append(game.id).append(',').append(id).append(',').append(users.get(id).name).append(',')
                        .append(game.style).append('\n');
            }
        } else if (action.equals("send_shot")) {
            game.shots++;
            game.shot = new String[20];
            game.shot[0] = "" + ++shotIds;
            for (int row = 1; row < 20; row++) {
                game.shot[row] = p.containsKey(shotFields[row - 1]) ? p.get(shotFields[row - 1]) : "";
            }
            out.append(shotIds);
        } else if (action.equals("send_next_player")) {
            game.next = num(p, "next_user_id");
        } else if (action.equals("send_result")) {
            game.results.put(user.id, num(p, "result"));
            game.closed = game.closed || game.results.size() == 2;
        } else if (action.equals("abandon_game")) {
            game.results.put(user.id, -1);
            game.closed = game.abandoned = true;
        } else if (action.equals("send_online")) {
            user.seen = System.currentTimeMillis();
        }
        return out.toString().getBytes("UTF-8");
    }

    /**
     * A disc in a colour of the user id with the name's initial, size px; with size2, the
     * client's two-image form: the length of the first PNG (4 bytes, big-endian), it, the second.
     */
    private static byte[] avatar(User user, Map<String, String> p) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] small = png(user, num(p, "size"));
        if (p.containsKey("size2")) {
            new DataOutputStream(out).writeInt(small.length);
        }
        out.write(small);
        if (p.containsKey("size2")) {
            out.write(png(user, num(p, "size2")));
        }
        return out.toByteArray();
    }

    private static byte[] png(User user, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(user.id * 0.37f, 0.7f, 0.9f));
        g.fillOval(0, 0, size, size);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size * 2 / 3));
        g.drawString(user.name.substring(0, 1), size / 4, size * 3 / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
