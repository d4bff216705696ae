// Stand-in for the servers the app talks to, which can't be had here: one HTTPS server on
// localhost:18443 for the video search API (GET /youtube/v3/search), the app's video server
// (POST /videos), the report server (POST /report) and thumbnails (GET /thumbs/<id>.png).
// Answers are computed from each request and the data files in stubs/data; field names are the
// app's own tokens, read from src/main/res/values.
package stubhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final int PORT = 18443;
    public static final String BASE = "https://localhost:" + PORT;
    /** Every report received, as its form fields. */
    public static final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    private static HttpsServer server;
    private static Map<String, String> strings;

    public static File dir() {
        return new File(System.getProperty("stubs.dir", "stubs"));
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        strings = readStrings();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir(), "data/localhost.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/youtube/v3/search", route(StubServer::search));
        server.createContext("/videos", route(StubServer::videos));
        server.createContext("/report", route(StubServer::report));
        server.createContext("/thumbs/", route(StubServer::thumbnail));
        server.start();
    }

    private interface Route {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static HttpHandler route(Route route) {
        return exchange -> {
            try {
                route.handle(exchange);
            } catch (Exception e) {
                throw new IOException(e);
            }
        };
    }

    /** A string resource of the app: a token for hidden ones, the value for plain ones. */
    public static String string(String name) {
        return strings.get(name);
    }

    private static Map<String, String> readStrings() throws IOException {
        Map<String, String> map = new HashMap<>();
        Pattern p = Pattern.compile("<string name=\"(\\w+)\">([^<]*)</string>");
        for (String file : new String[]{"hidden.xml", "strings.xml"}) {
            String xml = Files.readString(new File(dir(), "../src/main/res/values/" + file).toPath());
            Matcher m = p.matcher(xml);
            while (m.find()) {
                map.put(m.group(1), m.group(2));
            }
        }
        return map;
    }

    /** The channels of a data file, each with its videos as {id, title}, in file order. */
    private static Map<String, List<String[]>> channels(String file) throws IOException {
        Map<String, List<String[]>> map = new LinkedHashMap<>();
        for (String line : Files.readAllLines(new File(dir(), "data/" + file).toPath())) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cells = line.split("\t");
            List<String[]> videos = map.computeIfAbsent(cells[0], k -> new ArrayList<>());
            if (cells.length == 3) videos.add(new String[]{cells[1], cells[2]});
        }
        return map;
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String thumbnailUrl(String id) {
        return BASE + "/thumbs/" + id + ".png";
    }

    /** YouTube Data API v3 style search: the videos of the channel asked for, or 400 for an unknown channel. */
    private static void search(HttpExchange exchange) throws Exception {
        // The YouTube Data API requires an API key and pages its search results; this stub reads
        // only the channel parameter, ignores the key, paging and all other parameters, and
        // returns every video listed for the channel in one response.
        String channel = params(exchange.getRequestURI().getRawQuery())
                .get(string("search_channel_param").replace("=", ""));
        List<String[]> videos = channels("search-videos.tsv").get(channel);
        if (videos == null) {
            send(exchange, 400, "application/json", new JSONObject().put("error",
                    new JSONObject().put("code", 400).put("message", "channel not found: " + channel)).toString());
            return;
        }
        JSONArray items = new JSONArray();
        for (String[] video : videos) {
            JSONObject thumbnail = new JSONObject().put(string("strGvL"), thumbnailUrl(video[0]));
            JSONObject snippet = new JSONObject()
                    .put(string("strGvH"), video[1])
                    .put(string("strGvI"), new JSONObject().put(string("strGvJ"), thumbnail));
            items.put(new JSONObject()
                    .put(string("strGvD"), new JSONObject().put(string("strGvF"), video[0]))
                    .put(string("strGvB"), snippet));
        }
        send(exchange, 200, "application/json", new JSONObject().put(string("strGvC"), items).toString());
    }

    /** The app's video server: the videos of the channel in the posted form. */
    private static void videos(HttpExchange exchange) throws Exception {
        String channel = params(body(exchange)).get(string("video_server_channel_field"));
        JSONArray array = new JSONArray();
        for (String[] video : channels("server-videos.tsv").getOrDefault(channel, List.of())) {
            array.put(new JSONObject()
                    .put(string("strGvF"), video[0])
                    .put(string("strGvH"), video[1])
                    .put(string("strGvL"), thumbnailUrl(video[0])));
        }
        send(exchange, 200, "application/json", array.toString());
    }

    private static void report(HttpExchange exchange) throws IOException {
        Map<String, String> fields = params(body(exchange));
        reports.add(fields);
        System.out.println("report received: " + fields);
        send(exchange, 200, "text/plain", "ok");
    }

    /** A plain thumbnail: one solid colour taken from the video id. */
    private static void thumbnail(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().replaceAll(".*/|\\.png$", "");
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(id.hashCode() * 97, 360) / 360f, 0.5f, 0.8f);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 90; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        sendBytes(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        sendBytes(exchange, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
