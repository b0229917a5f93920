/*
 * Stand-in for the game's web server, which can't be had: json.php (players, games, puzzles,
 * replays, scores), upload.php (photos), the stored photos, replays and king pictures, and the
 * Facebook profile pictures (<host>/<id>/picture). A plain local program on 127.0.0.1:80 that
 * answers every host by path and keeps players and games in memory.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class GameServer {
    private static final String BASE = "http://www.game-server.example/";
    private static final String EN = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String HE = "\u05d0\u05d1\u05d2\u05d3\u05d4\u05d5\u05d6\u05d7\u05d8\u05d9\u05db"
            + "\u05dc\u05de\u05e0\u05e1\u05e2\u05e4\u05e6\u05e7\u05e8\u05e9\u05ea";
    private static final Pattern PHOTO = Pattern.compile("/photos/([^/]+)"),
            REPLAY = Pattern.compile("/replays/(\\d+)\\.json"), KING = Pattern.compile("/king/([a-z]+)\\.jpg"),
            PICTURE = Pattern.compile("/([^/]+)/picture"), NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    private static final class Player {
        final int id; final String uid; String name, email, token = ""; int score, coins;
        Player(int id, String uid) { this.id = id; this.uid = uid; }
    }

    private static final class Puzzle {
        final int by; final String photo, description, hint, language; int replay;
        Puzzle(int by, String photo, String description, String hint, String language) {
            this.by = by; this.photo = photo; this.description = description; this.hint = hint; this.language = language;
        }
    }

    /** Two sides kept by Facebook id (an unregistered side joins when that id registers). */
    private static final class Game {
        final int id; final String[] uid = new String[2], name = new String[2]; int turn;
        final List<Puzzle> puzzles = new ArrayList<>();
        Game(int id) { this.id = id; }
        int side(String u) { return u.equals(uid[0]) ? 0 : u.equals(uid[1]) ? 1 : -1; }
        Puzzle last(int by) {
            for (int i = puzzles.size() - 1; i >= 0; i--) if (puzzles.get(i).by == by) return puzzles.get(i);
            return null;
        }
    }

    private static HttpServer server;
    private static JSONObject king = new JSONObject();
    private static final Map<Integer, Player> players = new LinkedHashMap<>();
    private static final Map<String, Player> byUid = new HashMap<>();
    private static final Map<Integer, Game> games = new LinkedHashMap<>();
    private static final Map<String, byte[]> photos = new HashMap<>();
    private static final List<String> replays = new ArrayList<>();
    private static final Map<String, Map<String, String>> last = new ConcurrentHashMap<>();
    private static final Random random = new Random();
    private static volatile boolean down;

    private GameServer() {}

    public static synchronized void start() {
        if (server != null) return;
        try {
            king = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "king.json")), UTF_8));
        } catch (Exception e) {
            System.err.println("GameServer: no stubs/king.json: " + e);
        }
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            s.createContext("/", GameServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "game-server");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread inherits daemon status from the thread that starts it.
            Thread starter = new Thread(s::start, "game-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException("GameServer: cannot listen on 127.0.0.1:80", e);
        }
    }

    /** While down, every request is answered 503, as a server that is down or out of reach. */
    public static void down(boolean on) {
        down = on;
    }

    /** Parameters (query, form and multipart text fields) of the last request for a json.php action or "upload.php". */
    public static Map<String, String> lastRequest(String action) {
        return last.getOrDefault(action, Collections.emptyMap());
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (down) { send(ex, 503, "text/plain", new byte[0]); return; }
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/")) multipart(body, type, params, files);
            else if (body.length > 0) form(new String(body, UTF_8), params);
            Matcher m;
            if (path.equals("/json.php")) {
                String action = params.getOrDefault("action", "");
                last.put(action, Collections.unmodifiableMap(params));
                JSONObject reply;
                synchronized (GameServer.class) { reply = action(action, params); }
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(UTF_8));
            } else if (path.equals("/upload.php")) {
                last.put("upload.php", Collections.unmodifiableMap(params));
                byte[] file = files.get("Filedata");
                if (file == null) { send(ex, 400, "text/plain", "no Filedata".getBytes(UTF_8)); return; }
                String name;
                synchronized (GameServer.class) { name = "p" + (photos.size() + 1) + ".jpg"; photos.put(name, file); }
                send(ex, 200, "text/plain; charset=utf-8", name.getBytes(UTF_8));
            } else if ((m = PHOTO.matcher(path)).matches()) {
                byte[] photo;
                synchronized (GameServer.class) { photo = photos.get(m.group(1)); }
                if (photo == null) send(ex, 404, "text/plain", new byte[0]); else send(ex, 200, "image/jpeg", photo);
            } else if ((m = REPLAY.matcher(path)).matches()) {
                int n = toInt(m.group(1));
                String replay;
                synchronized (GameServer.class) { replay = n >= 1 && n <= replays.size() ? replays.get(n - 1) : null; }
                if (replay == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "application/json; charset=utf-8", replay.getBytes(UTF_8));
            } else if ((m = KING.matcher(path)).matches() && king.has(m.group(1))) {
                send(ex, 200, "image/jpeg", solid(300, m.group(1), "jpg"));
            } else if ((m = PICTURE.matcher(path)).matches()) {
                // Any id gets a generated solid 200-pixel PNG in this stub, even an id that
                // belongs to no player, unlike Facebook, which answers this path with that user's
                // own profile picture.
                send(ex, 200, "image/png", solid(200, m.group(1), "png"));
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private static JSONObject action(String action, Map<String, String> p) throws Exception {
        switch (action) {
            case "register": {
                String uid = p.get("uid");
                if (uid == null || uid.isEmpty()) return error("no uid");
                Player pl = byUid.get(uid);
                if (pl == null) {
                    pl = new Player(players.size() + 1, uid);
                    pl.name = p.getOrDefault("name", "");
                    pl.email = p.getOrDefault("email", "");
                    players.put(pl.id, pl);
                    byUid.put(uid, pl);
                }
                return data("account", new JSONObject().put("ID", "" + pl.id).put("name", pl.name)
                        .put("uid", pl.uid).put("email", pl.email));
            }
            case "android_token": {
                Player pl = player(p.get("id"));
                if (pl == null) return error("no player");
                pl.token = p.getOrDefault("token", "");
                return data("status", "ok");
            }
            case "notify":
                return data("status", "ok");
            case "games": {
                Player pl = player(p.get("id"));
                if (pl == null) return error("no player");
                JSONArray list = new JSONArray();
                for (Game g : games.values()) {
                    int s = g.side(pl.uid);
                    if (s < 0) continue;
                    Player op = byUid.get(g.uid[1 - s]);
                    list.put(new JSONObject().put("ID", "" + g.id).put("user_id", op == null ? "0" : "" + op.id)
                            .put("uid", g.uid[1 - s]).put("name", op == null ? g.name[1 - s] : op.name)
                            .put("turn", String.valueOf(g.turn == s)));
                }
                return new JSONObject().put("data", new JSONObject().put("score", pl.score).put("coins", pl.coins)
                        .put("games", list));
            }
            case "playing": {
                JSONArray users = new JSONArray(), mine = new JSONArray();
                for (String uid : new LinkedHashSet<>(Arrays.asList(p.getOrDefault("ids", "").split(",")))) {
                    Player f = byUid.get(uid.trim());
                    if (f != null) users.put(new JSONObject().put("uid", f.uid).put("ID", "" + f.id).put("name", f.name));
                }
                Player pl = player(p.get("id"));
                if (pl != null) for (Game g : games.values()) {
                    int s = g.side(pl.uid);
                    if (s < 0) continue;
                    Player op = byUid.get(g.uid[1 - s]);
                    mine.put(new JSONObject().put("ID", "" + g.id).put("user_id", op == null ? "0" : "" + op.id));
                }
                return new JSONObject().put("data", new JSONObject().put("users", users).put("games", mine));
            }
            case "random": {
                List<Player> others = new ArrayList<>();
                for (Player x : players.values()) if (!("" + x.id).equals(p.get("id"))) others.add(x);
                if (others.isEmpty()) return error("no player");
                Player x = others.get(random.nextInt(others.size()));
                return data("user", new JSONObject().put("ID", "" + x.id).put("uid", x.uid).put("name", x.name));
            }
            case "upload": {
                Player me = player(p.get("player_id"));
                if (me == null) return error("no player");
                Game g;
                int s = 0;
                if (p.getOrDefault("game_id", "0").equals("0")) {
                    Player op = player(p.get("opponent_id"));
                    if (op == null) op = byUid.get(p.getOrDefault("opponent_uid", ""));
                    String uid = op != null ? op.uid : p.getOrDefault("opponent_uid", "");
                    if (uid.isEmpty() || uid.equals(me.uid)) return error("no opponent");
                    g = new Game(games.size() + 1);
                    g.uid[0] = me.uid;
                    g.name[0] = me.name;
                    g.uid[1] = uid;
                    g.name[1] = op != null ? op.name : p.getOrDefault("opponent_name", "");
                    games.put(g.id, g);
                } else {
                    g = games.get(toInt(p.get("game_id")));
                    if (g == null || (s = g.side(me.uid)) < 0) return error("no game");
                }
                g.puzzles.add(new Puzzle(s, p.getOrDefault("photo", ""), p.getOrDefault("description", ""),
                        p.getOrDefault("hint", ""), p.getOrDefault("lng", "en-US")));
                g.turn = 1 - s;
                return new JSONObject().put("data", new JSONObject().put("game_id", "" + g.id)
                        .put("post", String.valueOf(!byUid.containsKey(g.uid[1 - s]))));
            }
            case "gameplay": {
                Game g = games.get(toInt(p.get("game_id")));
                Player u = player(p.get("user_id"));
                int s = g == null || u == null ? -1 : g.side(u.uid);
                if (s < 0) return error("no game");
                Puzzle now = g.last(1 - s), mine = g.last(s);
                if (now == null) return error("no puzzle");
                JSONObject d = puzzle(now.description, now.hint, now.language, BASE + "photos/" + now.photo);
                boolean prev = mine != null && mine.replay > 0;
                d.put("prev_description", prev ? mine.description : JSONObject.NULL)
                        .put("prev_language", prev ? mine.language : JSONObject.NULL)
                        .put("prev_image", prev ? BASE + "photos/" + mine.photo : JSONObject.NULL)
                        .put("replay", prev ? BASE + "replays/" + mine.replay + ".json" : JSONObject.NULL);
                return new JSONObject().put("data", d);
            }
            case "king": {
                String path = p.getOrDefault("path", "");
                JSONArray list = king.optJSONArray(path);
                if (list == null || list.length() == 0) return error("no category");
                JSONObject k = list.getJSONObject(random.nextInt(list.length()));
                return new JSONObject().put("data", puzzle(k.getString("description"), k.getString("hint"),
                        k.optString("language", "en-US"), BASE + "king/" + path + ".jpg"));
            }
            case "game_finish": {
                Player me = player(p.get("player_id"));
                if (me == null) return error("no player");
                Game g = games.get(toInt(p.get("game_id")));
                int s = g == null ? -1 : g.side(me.uid);
                Puzzle solved = s < 0 ? null : g.last(1 - s);
                if (solved != null && p.get("gameplay") != null) {
                    replays.add(p.get("gameplay").trim());
                    solved.replay = replays.size();
                }
                me.score += toInt(p.get("score"));
                return data("score", me.score);
            }
            default:
                return error("unknown action");
        }
    }

    private static JSONObject puzzle(String description, String hint, String language, String image) throws Exception {
        return new JSONObject().put("description", description).put("hint", hint).put("language", language)
                .put("language_letters", language.equals("he-IL") ? HE : EN).put("image", image);
    }

    private static JSONObject data(String key, Object value) throws Exception {
        return new JSONObject().put("data", new JSONObject().put(key, value));
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", message);
    }

    private static Player player(String id) {
        return players.get(toInt(id));
    }

    private static int toInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    private static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** multipart/form-data: text fields into fields, parts with a filename into files. */
    private static void multipart(byte[] body, String type, Map<String, String> fields, Map<String, byte[]> files) {
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        String text = new String(body, ISO_8859_1), delim = "--" + boundary;
        for (int pos = text.indexOf(delim); pos >= 0; ) {
            int start = pos + delim.length(), next = text.indexOf("\r\n" + delim, start);
            if (text.startsWith("--", start) || next < 0) break;
            int head = text.indexOf("\r\n\r\n", start);
            if (head >= 0 && head + 4 <= next) {
                String headers = text.substring(start, head);
                Matcher name = NAME.matcher(headers);
                byte[] value = Arrays.copyOfRange(body, head + 4, next);
                if (!name.find()) { /* a part without a name carries nothing */ }
                else if (headers.contains("filename=")) files.put(name.group(1), value);
                else fields.put(name.group(1), new String(value, UTF_8));
            }
            pos = next + 2;
        }
    }

    /** A plain solid picture, its colour taken from the key. */
    private static byte[] solid(int size, String key, String format) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[size * size];
        Arrays.fill(px, (key.hashCode() & 0xffffff) | 0x303030);
        img.setRGB(0, 0, size, size, px, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
