// Stand-in for the company's sales server and its side hosts (as the app's net and api classes call it):
// the HTTP remote functions ("IIS": POST fn/<fn>), the FILES zip (GET files), the notifications API, the
// promotions REST API, the storage upload, the photo server (api/photos/name), the socket "APP" server and
// the GPS track sink. Reference data: stubs/server/data.txt (see Store).
//
// Run: java -cp <classes>:<gson.jar> salesstub.SalesServer [httpPort socketPort photoPort gpsPort [dataFile]]
// (defaults 8080 11000 10999 11001 stubs/server/data.txt). Tests: SalesServer.start() on free ports, stop().
package salesstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SalesServer {
    public final Store store;
    public final int httpPort, socketPort, photoPort, gpsPort;
    private final ExchangeFiles files;
    private final HttpServer http, photo;
    private final ServerSocket socket, gps;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "sales-stub");
        t.setDaemon(true);
        return t;
    });
    private final String token = UUID.randomUUID().toString();

    private SalesServer(Path dataFile, int httpPort, int socketPort, int photoPort, int gpsPort) throws IOException {
        Path data = dataFile != null ? dataFile : findData();
        store = new Store(data);
        files = new ExchangeFiles(store, data.toAbsolutePath().getParent().getParent().getParent());
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/", this::handleHttp);
        http.setExecutor(pool);
        photo = HttpServer.create(new InetSocketAddress(photoPort), 0);
        photo.createContext("/", this::handleHttp);
        photo.setExecutor(pool);
        socket = new ServerSocket(socketPort);
        gps = new ServerSocket(gpsPort);
        this.httpPort = http.getAddress().getPort();
        this.photoPort = photo.getAddress().getPort();
        this.socketPort = socket.getLocalPort();
        this.gpsPort = gps.getLocalPort();
        http.start();
        photo.start();
        pool.execute(() -> accept(socket, false));
        pool.execute(() -> accept(gps, true));
    }

    /** starts on free ports with stubs/server/data.txt */
    public static SalesServer start() throws IOException {
        return start(null);
    }

    /** starts on free ports; dataFile null = stubs/server/data.txt (looked up from the working directory up) */
    public static SalesServer start(Path dataFile) throws IOException {
        return new SalesServer(dataFile, 0, 0, 0, 0);
    }

    public void stop() {
        http.stop(0);
        photo.stop(0);
        try {
            socket.close();
            gps.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int[] p = {8080, 11000, 10999, 11001};
        for (int i = 0; i < 4 && i < args.length; i++) p[i] = Integer.parseInt(args[i]);
        SalesServer s = new SalesServer(args.length > 4 ? Paths.get(args[4]) : null, p[0], p[1], p[2], p[3]);
        System.out.printf("Sales stand-in: http %d, socket %d, photo %d, gps %d; list_files %s%n",
                s.httpPort, s.socketPort, s.photoPort, s.gpsPort, String.join(",", s.files.names));
    }

    static Path findData() {
        String prop = System.getProperty("salesstub.data");
        if (prop != null) return Paths.get(prop);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            Path p = d.resolve("stubs/server/data.txt");
            if (Files.exists(p)) return p;
        }
        throw new IllegalStateException("stubs/server/data.txt not found");
    }

    // ---- HTTP ----

    private void handleHttp(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, String> q = query(rawQuery);
            byte[] body = ex.getRequestBody().readAllBytes();
            int fn = path.indexOf("/fn/");
            if (fn >= 0) {
                String name = URLDecoder.decode(path.substring(fn + 4).replace("+", "%2B"), StandardCharsets.UTF_8);
                json(ex, 200, data(store.call(name, new String(body, StandardCharsets.UTF_8), null, true)));
            } else if (path.endsWith("/files")) {
                byte[] zip = "FILES".equals(q.get("script")) ? files.zip(q.get("manager")) : null;
                if (zip == null) send(ex, 404, "text/plain; charset=utf-8", ("Нет менеджера<ERR>").getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/zip", zip);
            } else if (path.contains("/notifications")) {
                notifications(ex, path, q, body);
            } else if (path.contains("/promotions")) {
                promotions(ex, path, q);
            } else if (path.endsWith("/upload")) {
                String key = q.getOrDefault("key", "");
                if (key.isEmpty() || body.length == 0) {
                    json(ex, 400, "{\"error\":\"no key or body\"}");
                    return;
                }
                store.photos.put(key, body);
                JsonObject loc = new JsonObject();
                loc.addProperty("Location", base(ex) + "storage/" + key);
                JsonObject o = new JsonObject();
                o.add("data", loc);
                json(ex, 200, o.toString());
            } else if (path.endsWith("/api/photos/name")) {
                String name = new String(Base64.getMimeDecoder().decode(
                        URLDecoder.decode(rawQuery == null ? "" : rawQuery.replace("+", "%2B"), StandardCharsets.UTF_8)),
                        StandardCharsets.UTF_8);
                if (name.isBlank() || body.length == 0) {
                    send(ex, 400, "text/plain; charset=utf-8", "Нет имени или данных<ERR>".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                store.photos.put(name, body);
                send(ex, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("/storage/") && store.photos.containsKey(path.substring(path.indexOf("/storage/") + 9))) {
                send(ex, 200, "image/jpeg", store.photos.get(path.substring(path.indexOf("/storage/") + 9)));
            } else if (path.endsWith("/get_images.php") && store.goods(q.getOrDefault("id", "")) != null) {
                send(ex, 200, "image/png", picture()); // the catalogue's picture of a goods
            } else {
                send(ex, 404, "text/plain; charset=utf-8", ("Нет такого адреса " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            json(ex, 200, data("Ошибка сервера: " + e + "<ERR>"));
        }
    }

    private void notifications(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws IOException {
        boolean authorized = ("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"));
        if (path.endsWith("/notifications/login")) {
            json(ex, 200, "{\"token\":\"" + token + "\"}");
        } else if (!authorized) {
            json(ex, 401, data("Нет авторизации<ERR>"));
        } else if (path.endsWith("/notifications")) {
            if (store.manager(q.getOrDefault("manager", "")) == null)
                json(ex, 200, data("Нет менеджера " + q.get("manager") + "<ERR>"));
            else json(ex, 200, data(store.notifications(q.get("manager"))));
        } else if (path.endsWith("/read")) {
            String[] parts = path.split("/");
            boolean ok = store.markRead(Integer.parseInt(parts[parts.length - 2]));
            json(ex, ok ? 200 : 404, data(ok ? "OK" : "Нет уведомления<ERR>"));
        } else if (path.endsWith("/notifications/clients")) {
            Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
            synchronized (store) {
                store.registeredClients.add(new String[]{form.get("login"), form.get("password"),
                        form.get("device_code"), form.get("phone")});
            }
            json(ex, 200, data("OK"));
        } else {
            json(ex, 404, data("Нет такого адреса<ERR>"));
        }
    }

    /** promo rows id;city(0 = all);weight;title;text;start;close;quantum;counts;type;excluded client */
    private void promotions(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String tail = path.substring(path.indexOf("/promotions") + "/promotions".length());
        String[] parts = tail.split("/");
        int page = Math.max(1, (int) Store.num(q.getOrDefault("page", "1")));
        String city = q.getOrDefault("city_id", "0"), client = q.getOrDefault("client", "");
        JsonObject out = new JsonObject();
        synchronized (store) {
            if (parts.length <= 1) {
                List<String[]> list = new java.util.ArrayList<>();
                for (String[] p : store.rows("promo"))
                    if ((p[1].equals("0") || p[1].equals(city) || city.equals("0")) 
                            && (p[10].isEmpty() || !p[10].equalsIgnoreCase(client)))
                        list.add(p);
                list.sort((a, b) -> Double.compare(Store.num(b[2]), Store.num(a[2])));
                JsonArray data = new JsonArray();
                List<String[]> onPage = page(list, page, 2, out, base(ex) + "promotions");
                for (String[] p : onPage) {
                    JsonObject d = new JsonObject();
                    d.addProperty("id", Integer.parseInt(p[0]));
                    d.addProperty("title", p[3]);
                    d.addProperty("text", p[4]);
                    d.addProperty("cover", cover(ex, "promo", p[0]));
                    data.add(d);
                }
                out.add("data", data);
            } else {
                String[] p = null;
                for (String[] r : store.rows("promo")) if (r[0].equals(parts[1])) p = r;
                if (p == null) {
                    json(ex, 404, "{\"message\":\"Нет акции " + parts[1] + "\"}");
                    return;
                }
                if (parts.length > 2 && parts[2].equals("products")) {
                    List<String[]> list = new java.util.ArrayList<>();
                    for (String[] r : store.rows("promoproduct")) if (r[0].equals(p[0])) list.add(r);
                    JsonArray data = new JsonArray();
                    for (String[] r : page(list, page, 3, out, base(ex) + "promotions/" + p[0] + "/products"))
                        data.add(product(ex, r[1]));
                    out.add("data", data);
                } else {
                    out.add("data", promotion(ex, p));
                }
            }
        }
        json(ex, 200, out.toString());
    }

    private JsonObject promotion(HttpExchange ex, String[] p) {
        JsonObject d = new JsonObject();
        d.addProperty("id", Integer.parseInt(p[0]));
        d.addProperty("title", p[3]);
        d.addProperty("text", p[4]);
        d.addProperty("cover", cover(ex, "promo", p[0]));
        d.addProperty("quantum", p[7]);
        d.addProperty("counts", Integer.parseInt(p[8]));
        d.add("start_at", date(p[5]));
        d.add("close_at", date(p[6]));
        JsonArray bonuses = new JsonArray();
        int n = 0;
        for (String[] b : store.rows("promobonus")) {
            if (!b[0].equals(p[0])) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", ++n);
            o.addProperty("counts", Integer.parseInt(b[2]));
            o.addProperty("quantum", b[3]);
            o.add("product", product(ex, b[1]));
            bonuses.add(o);
        }
        d.add("bonuses", bonuses);
        JsonObject city = new JsonObject();
        city.addProperty("id", Integer.parseInt(p[1]));
        city.addProperty("initial", "");
        city.addProperty("name", "");
        d.add("city", city);
        d.addProperty("is_stm", false);
        d.addProperty("only_required", false);
        d.add("photo", image(ex, "promo", p[0]));
        d.add("required", new JsonArray());
        d.addProperty("type", p[9]);
        d.add("activities", new JsonArray());
        JsonArray exceptions = new JsonArray();
        if (!p[10].isEmpty()) {
            String[] c = store.client(null, p[10]);
            JsonObject e = new JsonObject(), cl = new JsonObject();
            cl.addProperty("code", p[10]);
            cl.addProperty("id", 1);
            cl.addProperty("name", c == null ? p[10] : c[2]);
            e.addProperty("id", 1);
            e.add("client", cl);
            exceptions.add(e);
        }
        d.add("exceptions", exceptions);
        return d;
    }

    private JsonObject product(HttpExchange ex, String code) {
        String[] g = store.goods(code);
        JsonObject o = new JsonObject();
        o.addProperty("id", Math.abs(code.hashCode() % 100000));
        o.addProperty("origin_id", code);
        o.addProperty("title", g == null ? code : g[3]);
        o.add("cover", image(ex, "goods", code));
        return o;
    }

    private static JsonObject date(String day) {
        JsonObject o = new JsonObject();
        o.addProperty("date", Store.day(day) + " 00:00:00.000000");
        o.addProperty("timezone", "Europe/Moscow");
        o.addProperty("timezone_type", 3);
        return o;
    }

    private static String cover(HttpExchange ex, String kind, String id) {
        return base(ex) + "storage/covers/" + kind + "-" + id + ".jpg";
    }

    private static JsonObject image(HttpExchange ex, String kind, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("domain", base(ex));
        o.addProperty("id", Math.abs((kind + id).hashCode() % 100000));
        o.addProperty("path_url", "storage/covers/" + kind + "-" + id + ".jpg");
        o.addProperty("url", cover(ex, kind, id));
        return o;
    }

    /** one page of a list; fills meta into out */
    private static <T> List<T> page(List<T> list, int page, int perPage, JsonObject out, String path) {
        int last = Math.max(1, (list.size() + perPage - 1) / perPage);
        int from = Math.min(list.size(), (page - 1) * perPage), to = Math.min(list.size(), from + perPage);
        JsonObject meta = new JsonObject();
        meta.addProperty("current_page", page);
        meta.addProperty("from", from + 1);
        meta.addProperty("last_page", last);
        meta.addProperty("path", path);
        meta.addProperty("per_page", perPage);
        meta.addProperty("to", to);
        meta.addProperty("total", list.size());
        out.add("meta", meta);
        return list.subList(from, to);
    }

    /** a small grey square as the catalogue's picture */
    private static byte[] picture() throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0x808080);
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
    }

    private static String data(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("data", text);
        return o.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void json(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // ---- sockets ----

    private void accept(ServerSocket server, boolean isGps) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                pool.execute(() -> serve(s, isGps));
            } catch (IOException | RuntimeException e) {
                // closed by stop()
            }
        }
    }

    /** request = bytes up to <EOF> or the end of input; reply = text + <EOF> (FILES: raw zip bytes) */
    private void serve(Socket s, boolean isGps) {
        try (s) {
            s.setSoTimeout(30000);
            String req = readRequest(s.getInputStream());
            OutputStream out = s.getOutputStream();
            if (isGps) {
                out.write((store.gps(req) + "<EOF>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] f = req.split(";", -1);
            if (f[0].equals("FILES")) {
                byte[] zip = f.length > 1 ? files.zip(f[1]) : null;
                out.write(zip != null ? zip : ("Нет менеджера " + (f.length > 1 ? f[1] : "") + "<ERR><EOF>")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            String reply;
            if (f[0].equals("COMMAND") && f.length >= 3) {
                int start = f[0].length() + f[1].length() + f[2].length() + 3;
                reply = store.call(f[2], start <= req.length() ? req.substring(start) : "", f[1], false);
            } else if (f[0].equals("005") && f.length >= 2) {
                reply = store.call("ПолучитьОстатки", f[1], f[1], false);
            } else if (f[0].equals("GET_ORDER_TABLE_PART") && f.length >= 2) {
                reply = store.call("СодержаниеВОперативке", f[1], null, false);
            } else {
                reply = "Неизвестная команда " + f[0] + "<ERR>";
            }
            out.write((reply + "<EOF>").getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readRequest(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
            String text = buf.toString(StandardCharsets.UTF_8);
            if (text.contains("<EOF>")) return text.substring(0, text.indexOf("<EOF>"));
        }
        return buf.toString(StandardCharsets.UTF_8);
    }
}
