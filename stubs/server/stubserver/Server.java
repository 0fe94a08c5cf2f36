/*
 * Replacement of the app's web services (the *.example hosts), for runs and tests on this machine.
 * The app reaches it through the JVM's proxy setting (http.proxyHost / http.proxyPort), so each
 * request line holds an absolute URL; the host is ignored. POSTs are dispatched on the URL's last
 * path segment, case-insensitively, then on the JSON body's "requestCode" or "code":
 *   appapi.ashx      020006 020002 020003 020004 (NewsHandler)
 *                    040010 040012 040001 040002 080005 080002 080006 (MessageHandler)
 *                    100003 090008 090002 090012 050004 050006 (PropHandler)
 *                    070006 060007 090013 (FindHandler)
 *   app.ashx         001001 001002 001013 001023 001026 (AccountHandler)
 *   data.ashx        10017 10003 10014 10008 10011 10018 10004 10007 (ForumHandler)
 *   edit.ashx        10015 10016 10006 10020 10021 20000 20001 20002 10019 (ForumHandler)
 *   handlerapp.ashx  001020 (FindHandler)
 *   frmactive.aspx   1001 1002 (FindHandler)
 * Codes chosen here for requests whose code the app lacks: 001001, sign-in (LoginActivity), data
 * {phone, pwd: MD5 of the password} -> data {Usr_id, Usr_nickname, Usr_head}; data.ashx 10004, one
 * floor with all its comments (CommentDetails), and 10007, a user's topics (MyTopic); edit.ashx
 * 20002, a comment or a reply to one (CommentDetails), and 10019, a report (ReportActivity).
 * GETs: an image URL (.png .jpg .jpeg .gif) is an uploaded picture when one is stored under its
 * path, else a small solid-colour PNG whose colour comes from the path; any other URL (the music
 * page, channel and game links, article, video and picture pages) is a plain HTML page, a picture
 * item's page showing its imgcount pictures (<page path>/1.png, 2.png ...) under its title.
 * State lives in a Store seeded from data.json; every start gets a fresh one.
 * Run on its own: main(port), from the project's root.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class Server {

    private final Store store;
    private final Map<String, Api> routes = new HashMap<>();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer http;

    public Server() throws IOException {
        store = Store.load(Store.DATA);
        new AccountHandler(store).register(routes);
        new NewsHandler(store).register(routes);
        new MessageHandler(store).register(routes);
        new PropHandler(store).register(routes);
        new FindHandler(store).register(routes);
        new ForumHandler(store).register(routes);
    }

    /** Starts on the port (0 = a free one) of 127.0.0.1 and returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** How many service requests (POSTs) it has answered. */
    public int requests() {
        return requests.get();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            if ("POST".equals(ex.getRequestMethod())) {
                requests.incrementAndGet();
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(ex, "application/json; charset=utf-8", answer(path, body).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("(?i).*\\.(png|jpe?g|gif)")) {
                byte[] stored;
                synchronized (store) {
                    stored = store.uploads.get(path);
                }
                reply(ex, stored != null ? "image/jpeg" : "image/png", stored != null ? stored : draw(path));
            } else {
                reply(ex, "text/html; charset=utf-8", page(uri).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, "application/json; charset=utf-8",
                    Api.status("-1", "服务器错误").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply to a service request: route "<last path segment> <code>". */
    String answer(String path, String body) {
        JsonObject req;
        try {
            JsonElement e = JsonParser.parseString(body);
            req = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            req = new JsonObject();
        }
        String service = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        String code = req.has("requestCode") ? Api.str(req, "requestCode") : Api.str(req, "code");
        Api api = routes.get(service + " " + code);
        Object out;
        synchronized (store) {
            out = api == null ? Api.status("-1", "未知的请求") : api.answer(req);
        }
        return out.toString();
    }

    private static void reply(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A 96x96 PNG of one colour, derived from the path. */
    private static byte[] draw(String path) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
        for (int y = 0; y < 96; y++) {
            for (int x = 0; x < 96; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A plain page: the title and text (and imgcount pictures) of the item whose URL it is, or the path. */
    private String page(URI uri) {
        String url = "http://" + uri.getHost() + uri.getPath();
        String title = uri.getPath(), text = "";
        synchronized (store) {
            if (uri.getPath().startsWith("/play/")) {
                return FindHandler.play(store, uri);
            }
            for (List<JsonObject> list : List.of(store.news, store.slides, store.videos,
                    store.pictures, store.tongren, store.channels)) {
                for (JsonObject o : list) {
                    for (String key : new String[] {"url", "content", "Sg_link"}) {
                        if (url.equals(Api.str(o, key))) {
                            title = o.has("title") ? Api.str(o, "title") : Api.str(o, "Sg_name");
                            text = o.has("description") ? Api.str(o, "description") : Api.str(o, "Sg_instruction");
                            for (int i = 1; i <= Api.num(o, "imgcount", 0); i++) {
                                text += "<img src=\"" + url.replace(".html", "/" + i + ".png") + "\">";
                            }
                        }
                    }
                }
            }
        }
        if (uri.getPath().startsWith("/song")) {
            title = "音乐";
            text = "每日推荐歌曲";
        }
        return html(title, text, "");
    }

    static String html(String title, String text, String script) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>" + script
                + "</head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new Server().start(port);
        System.out.println("stub server on 127.0.0.1:" + port
                + " (use it as the HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + ")");
    }
}
