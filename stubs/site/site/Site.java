/*
 * Stand-in for the streaming site, which can't be had here: its JSON API (/api/<call>), ajax.php,
 * the few pages that the app shows (/login, /list/, /profile, /user/<login>), the images and the
 * chat socket, with state of its own, on 127.0.0.1. The users come from users.json beside this
 * file. It serves the tests and the start command and is not compiled into the app.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class Site {

    public static final String DAEMON_ROOM = "daemon";
    static final String DIR = "stubs/site/";

    public final String base;
    public final String wsUri;
    public final List<String> debugReports = new ArrayList<>();
    public volatile int pings = 0;
    public volatile int pongs = 0;

    private final HttpServer http;
    private final Socket socket;
    private final Timer pinger = new Timer(true);
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, String> keys = new HashMap<>();        // login -> re-login key
    private final Map<String, Session> sessions = new HashMap<>();
    private final Set<String> live = new HashSet<>();                // live streams: each alias is its owner's login
    private final Set<String> banned = new HashSet<>();              // room + " " + session id
    private final Map<WebSocket, Client> clients = new HashMap<>();
    private int clientCount = 0;

    static class Session {
        final String id = UUID.randomUUID().toString();
        final String token = UUID.randomUUID().toString();
        String login = null;
    }

    static class Client {
        String id;
        Session session;
        String room = null;
    }

    static class Refused extends Exception {
        Refused(String text) {
            super(text);
        }
    }

    /** Listens on 127.0.0.1, 0 picking a free port; the server pings each socket every pingMs. */
    public Site(int httpPort, int wsPort, int pingMs) throws Exception {
        JSONArray list = new JSONArray(new String(Files.readAllBytes(new File(DIR + "users.json").toPath()), "UTF-8"));
        for (int i = 0; i < list.length(); i++) {
            users.put(list.getJSONObject(i).getString("login"), list.getJSONObject(i));
        }

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                serve(exchange);
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();

        socket = new Socket(wsPort);
        socket.start();
        while (socket.getPort() <= 0) Thread.sleep(10);
        wsUri = "ws://127.0.0.1:" + socket.getPort() + "/";

        pinger.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (Site.this) {
                    for (WebSocket conn : clients.keySet()) send(conn, "ping", new JSONObject());
                }
            }
        }, pingMs, pingMs);
    }

    /** Drops every chat socket from the server's side. */
    public void dropSockets() {
        for (WebSocket conn : new ArrayList<>(socket.connections())) conn.close();
    }

    public void stop() throws Exception {
        pinger.cancel();
        http.stop(0);
        dropSockets();    // the library's stop can deadlock while clients are still connected
        socket.stop();
    }

    /*------------------------- HTTP --------------------------*/

    private synchronized void serve(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            Map<String, String> post = params(body.toString("UTF-8"));
            Session s = sessions.get(cookie(exchange));

            String type = "text/html; charset=utf-8";
            byte[] out;
            if (path.startsWith("/api/")) {
                JSONObject answer = new JSONObject();
                try {
                    answer.put("error", "").put("data", call(path.substring(5), post, s));
                } catch (Refused e) {
                    answer.put("error", e.getMessage());
                }
                type = "application/json";
                out = answer.toString().getBytes("UTF-8");
            } else if (path.equals("/ajax.php")) {
                JSONObject answer = new JSONObject();
                try {
                    if (!"callenor".equals(p.get("cl"))) throw new Refused("Неизвестный класс");
                    answer.put("res", 1).put("data", call(p.get("f"), post, s));
                } catch (Refused e) {
                    answer.put("res", new JSONArray().put(e.getMessage()));
                }
                type = "application/json";
                out = answer.toString().getBytes("UTF-8");
            } else if (path.startsWith("/img/")) {
                type = "image/png";
                out = Files.readAllBytes(new File(DIR + "img.png").toPath());
            } else {
                out = page(path, p, post, s).getBytes("UTF-8");
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private static Map<String, String> params(String query) throws Exception {
        Map<String, String> res = new HashMap<>();
        if (query == null) return res;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) res.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return res;
    }

    private static String cookie(HttpExchange exchange) {
        return cookie(exchange.getRequestHeaders().getFirst("Cookie"));
    }

    private static String cookie(String header) {
        if (header != null) for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("callenor")) return kv[1];
        }
        return null;
    }

    /*------------------------- API --------------------------*/

    private JSONObject call(String name, Map<String, String> p, Session s) throws Exception {
        if ("auth".equals(name)) return auth(p);
        if (s == null) throw new Refused("Сессия истекла");
        boolean changes = "logout".equals(name) || "stream".equals(name) || "ban".equals(name);
        if (changes && !s.token.equals(p.get("_token"))) throw new Refused("Неверный токен");

        if ("logout".equals(name)) {
            s.login = null;
            return new JSONObject();
        }
        if ("stream".equals(name)) {
            if (s.login == null) throw new Refused("Войдите, чтобы начать трансляцию");
            live.add(s.login);
            JSONObject stream = streamInfo(s.login);
            toRoom(DAEMON_ROOM, "newPublish", new JSONObject().put("alias", s.login));
            return stream.put("alias", s.login);
        }
        if ("player".equals(name)) {
            String alias = p.get("stream_alias");
            if (alias == null || !live.contains(alias)) throw new Refused("Трансляция не найдена");
            JSONObject owner = users.get(alias);
            return streamInfo(alias).put("owner", new JSONObject()
                    .put("nickname", owner.getString("nickname"))
                    .put("avatar", base + owner.getString("avatar"))
                    .put("link", base + "/user/" + owner.getString("login")));
        }
        if ("ban".equals(name)) {
            String room = p.get("room");
            if (s.login == null || !s.login.equals(room) || !live.contains(room)) throw new Refused("Банить может только владелец комнаты");
            banned.add(room + " " + p.get("sid"));
            for (Map.Entry<WebSocket, Client> e : new ArrayList<>(clients.entrySet())) {
                Client c = e.getValue();
                if (room.equals(c.room) && c.id.equals(p.get("client_id"))) {
                    c.room = null;
                    send(e.getKey(), "ban", new JSONObject().put("room", room));
                    updateRoom(room);
                }
            }
            return new JSONObject();
        }
        if ("debug".equals(name)) {
            String mess = p.get("mess");
            if (mess == null || mess.isEmpty()) throw new Refused("Пустой отчет");
            debugReports.add(mess);
            return new JSONObject();
        }
        throw new Refused("Неизвестный вызов: " + name);
    }

    private JSONObject auth(Map<String, String> p) throws Exception {
        String login = p.get("login");
        String pass = p.get("pass");
        Session s = new Session();
        if (login != null && !login.isEmpty()) {
            if (!checkUser(login, pass, "1".equals(p.get("c")))) throw new Refused("Неверный логин или пароль");
            s.login = login;
        }
        sessions.put(s.id, s);
        JSONObject data = new JSONObject().put("session", s.id).put("token", s.token)
                .put("ws_uri", wsUri).put("daemonAlias", DAEMON_ROOM);
        if (s.login != null) data.put("user", user(s.login));
        return data;
    }

    private boolean checkUser(String login, String pass, boolean byKey) {
        JSONObject user = users.get(login);
        if (user == null || pass == null) return false;
        return byKey ? pass.equals(keys.get(login)) : pass.equals(user.optString("password"));
    }

    /** The user as the app keeps it: "pass" carries the re-login key, not the password. */
    private JSONObject user(String login) throws Exception {
        if (!keys.containsKey(login)) keys.put(login, UUID.randomUUID().toString());
        JSONObject user = users.get(login);
        return new JSONObject().put("login", login).put("pass", keys.get(login))
                .put("nickname", user.getString("nickname")).put("avatar", base + user.getString("avatar"));
    }

    private JSONObject streamInfo(String alias) throws Exception {
        return new JSONObject()
                .put("name", "Трансляция: " + users.get(alias).getString("nickname"))
                .put("rtmp", new JSONObject().put("uri", "rtmp://127.0.0.1:1935/live/" + alias));
    }

    /*------------------------- pages --------------------------*/

    private String page(String path, Map<String, String> p, Map<String, String> post, Session s) throws Exception {
        StringBuilder html = new StringBuilder();
        String onload = "";
        if (path.equals("/login")) {
            if (s != null && s.login == null && post.containsKey("login")) {
                if (checkUser(post.get("login"), post.get("pass"), false)) s.login = post.get("login");
                else html.append("<p>Неверный логин или пароль</p>");
            }
            if (s != null && s.login != null) {
                onload = receiver("setSession", new JSONObject().put("session", s.id).put("token", s.token))
                        + receiver("user", user(s.login));
                html.append("<p>Вы вошли</p>");
            } else {
                html.append("<form method=\"post\" action=\"/login\"><input name=\"login\">"
                        + "<input name=\"pass\" type=\"password\"><button>Войти</button></form>");
            }
        } else if (path.equals("/list/")) {
            for (String alias : live) {
                JSONObject click = new JSONObject().put("alias", alias).put("type", "rtmp").put("url", base + "/user/" + alias);
                html.append("<p><a href=\"#\" onclick=\"").append(receiver("streamClick", click)).append("\">")
                        .append(streamInfo(alias).getString("name")).append("</a></p>");
            }
            if (live.isEmpty()) html.append("<p>Сейчас никто не вещает</p>");
        } else if (path.equals("/profile") && s != null && s.login != null) {
            if ("1".equals(p.get("logout"))) {
                s.login = null;
                onload = receiver("logout", new JSONObject());
            } else {
                html.append(userBlock(s.login)).append("<a href=\"/profile?logout=1\">Выйти</a>");
            }
        } else if (path.startsWith("/user/") && users.containsKey(path.substring(6))) {
            html.append(userBlock(path.substring(6)));
        } else {
            html.append("<p>Страница не найдена</p>");
        }
        return "<html><body onload=\"" + onload + "\">" + html + "</body></html>";
    }

    private static String receiver(String name, JSONObject data) {
        return "LvMobileAppInterface.receiver('" + name + "', '" + data.toString().replace("&", "&amp;").replace("\"", "&quot;") + "');";
    }

    private String userBlock(String login) throws Exception {
        JSONObject user = users.get(login);
        return "<img src=\"" + user.getString("avatar") + "\"><h1>" + user.getString("nickname") + "</h1>"
                + (live.contains(login) ? "<p>В эфире</p>" : "");
    }

    /*------------------------- chat socket --------------------------*/

    private void send(WebSocket conn, String mess, JSONObject response) {
        try {
            if (conn.isOpen()) conn.send(new JSONObject().put("mess", mess).put("response", response).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toRoom(String room, String mess, JSONObject response) {
        for (Map.Entry<WebSocket, Client> e : clients.entrySet()) {
            if (room.equals(e.getValue().room)) send(e.getKey(), mess, response);
        }
    }

    private void updateRoom(String room) throws Exception {
        int count = 0;
        for (Client c : clients.values()) if (room.equals(c.room)) count++;
        toRoom(room, "updateRoom", new JSONObject().put("room", room).put("count", count));
    }

    private synchronized void onSocketMessage(WebSocket conn, JSONObject frame) throws Exception {
        Client c = clients.get(conn);
        String mess = frame.optString("mess");
        JSONObject data = frame.optJSONObject("data");
        if (c == null) return;
        if (data == null) data = new JSONObject();

        if (mess.equals("join")) {
            String room = data.optString("room");
            boolean another = false;
            for (Client other : clients.values()) {
                if (other != c && other.session == c.session && room.equals(other.room)) another = true;
            }
            if (banned.contains(room + " " + c.session.id)) {
                send(conn, "ban", new JSONObject().put("room", room));
            } else if (another) {
                send(conn, "openAnother", new JSONObject().put("room", room));
            } else {
                c.room = room;
                send(conn, "joined", new JSONObject().put("room", room));
                updateRoom(room);
            }
        } else if (mess.equals("chat")) {
            String text = data.optString("text");
            String room = data.optString("room");
            JSONObject user = c.session.login == null ? null : users.get(c.session.login);
            if (user == null || text.trim().isEmpty()) {
                String error = user == null ? "Войдите, чтобы писать в чат" : "Пустое сообщение";
                send(conn, "error", new JSONObject().put("errors", new JSONArray().put(error)));
                return;
            }
            String safe = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            JSONObject info = new JSONObject().put("uid", c.session.login).put("nickname", user.getString("nickname"))
                    .put("avatar", base + user.getString("avatar"));
            JSONObject owner = new JSONObject().put("id", c.id).put("sid", c.session.id)
                    .put("ip", conn.getRemoteSocketAddress().getAddress().getHostAddress())
                    .put("nickname", user.getString("nickname")).put("info", info);
            toRoom(room, "message", new JSONObject().put("text", text)
                    .put("textWithSmiles", safe.replace(":)", "<img src=\"/img/smile.png\">")).put("owner", owner));
        } else if (mess.equals("ping")) {
            pings++;
            send(conn, "pong", new JSONObject());
        } else if (mess.equals("pong")) {
            pongs++;
        }
    }

    private class Socket extends WebSocketServer {

        Socket(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            synchronized (Site.this) {
                Session s = sessions.get(cookie(handshake.getFieldValue("Cookie")));
                if (s == null) {
                    conn.close();
                    return;
                }
                Client c = new Client();
                c.id = String.valueOf(++clientCount);
                c.session = s;
                clients.put(conn, c);
                send(conn, "authorized", new JSONObject());
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (Site.this) {
                Client c = clients.remove(conn);
                try {
                    if (c != null && c.room != null) updateRoom(c.room);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            try {
                onSocketMessage(conn, new JSONObject(message));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }
    }
}
