/*
 * Stand-in for the site (the live map and ride uploads) that the app talks to, which these
 * machines cannot reach. One file on the JDK's HTTP server:
 *
 *     java stubs/SiteStub.java PORT [DIR]
 *
 * and the app pointed at it with -Dtracker.api=http://127.0.0.1:PORT/live. Every call is a POST
 * of JSON to URL/<call>, but for GET URL, which lists the riders on the map:
 *   start  {rider}                -> {id, token}: a new live session
 *   points {id, token, pts|rough} -> the rider's track lines kept, the rider on the map
 *   stop   {id, token}            -> the rider off the map
 *   ride   {id, token, ...}       -> the uploaded ride, stored as DIR/<id>.json as sent
 *   raw?id=&token= (raw bytes)    -> the raw sensor log, stored as DIR/<id>.gz as sent
 * A missing session or a wrong token is refused with {message}. Prints "ready" once listening.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SiteStub {

    static final class Session {
        String rider, token, last;
        final List<String> pts = new ArrayList<>();
        boolean onMap;
    }

    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static Path dir;

    public static void main(String[] args) throws IOException {
        dir = Files.createDirectories(Path.of(args.length > 1 ? args[1] : "site-data"));
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        s.createContext("/", x -> {
            try {
                answer(x, 200, handle(x));
            } catch (Refused e) {
                answer(x, e.code, "{\"message\":\"" + e.getMessage() + "\"}");
            } catch (RuntimeException e) {
                answer(x, 400, "{\"message\":\"Неверный запрос\"}");
            }
        });
        s.start();
        System.out.println("ready");
    }

    static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static synchronized String handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = x.getRequestBody().readAllBytes();
        if (x.getRequestMethod().equals("GET")) return riders();
        if (call.equals("raw")) {
            String q = x.getRequestURI().getQuery();
            String id = param(q, "id");
            session(id, param(q, "token"));
            Files.write(dir.resolve(id + ".gz"), body);
            return "{\"ok\":true}";
        }
        String json = new String(body, StandardCharsets.UTF_8);
        if (call.equals("start")) {
            Session n = new Session();
            n.rider = field(json, "rider");
            n.token = UUID.randomUUID().toString().replace("-", "");
            String id = String.valueOf(sessions.size() + 1);
            sessions.put(id, n);
            return "{\"id\":\"" + id + "\",\"token\":\"" + n.token + "\"}";
        }
        String id = field(json, "id");
        Session n = session(id, field(json, "token"));
        switch (call) {
            case "points":
                n.pts.addAll(strings(json, "pts"));
                List<String> rough = strings(json, "rough");
                n.last = !rough.isEmpty() ? rough.get(0) : n.pts.isEmpty() ? null : n.pts.get(n.pts.size() - 1);
                n.onMap = n.last != null;
                break;
            case "stop":
                n.onMap = false;
                break;
            case "ride":
                Files.writeString(dir.resolve(id + ".json"), json);
                break;
            default:
                throw new Refused(404, "Нет такого запроса");
        }
        return "{\"ok\":true}";
    }

    static Session session(String id, String token) {
        Session n = sessions.get(id);
        if (n == null) throw new Refused(404, "Сессия не найдена");
        if (!n.token.equals(token)) throw new Refused(403, "Неверный токен");
        return n;
    }

    /** {"riders":[{"id","rider","lat","lng","ts","points"}]} — those on the map. */
    static String riders() {
        StringBuilder b = new StringBuilder("{\"riders\":[");
        sessions.forEach((id, n) -> {
            if (!n.onMap) return;
            String[] f = n.last.split(",");
            if (b.charAt(b.length() - 1) == '}') b.append(',');
            b.append("{\"id\":\"").append(id).append("\",\"rider\":\"").append(n.rider)
                .append("\",\"lat\":").append(f[0]).append(",\"lng\":").append(f[1])
                .append(",\"ts\":").append(f[2]).append(",\"points\":").append(n.pts.size()).append('}');
        });
        return b.append("]}").toString();
    }

    // The app's JSON is flat and its strings hold no quotes or backslashes: a plain scan reads it.

    static String field(String json, String name) {
        List<String> v = strings(json, name);
        return v.isEmpty() ? null : v.get(0);
    }

    /** The string value of name, or each string of its array. */
    static List<String> strings(String json, String name) {
        List<String> out = new ArrayList<>();
        int i = json.indexOf("\"" + name + "\":");
        if (i < 0) return out;
        i += name.length() + 3;
        boolean array = json.charAt(i) == '[';
        do {
            int a = json.indexOf('"', i), b = json.indexOf('"', a + 1);
            if (array && (a < 0 || json.indexOf(']', i) < a)) break;
            out.add(json.substring(a + 1, b));
            i = b + 1;
        } while (array);
        return out;
    }

    static String param(String query, String name) {
        for (String p : query.split("&")) if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        return null;
    }

    static void answer(HttpExchange x, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
