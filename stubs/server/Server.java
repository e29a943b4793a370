/*
 * STAND-IN, not the real servers: a small in-process HTTPS server on 127.0.0.1:443 that plays
 * the mosque-times server (its mosques' subdomains included) and the app-update server, for the
 * tests and the launcher. It answers the app's calls from the state below, which a test or a run
 * changes in code. stubs/hosts points the app's host names here; its key is the PKCS12 that the
 * build makes and the tests trust (javax.net.ssl.trustStore).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Server {
    public static final String BASE = "mosque-times.example";
    public static final String UPDATES = "app-updates.example";

    public static final class Mosque {
        public final String name, address, sub;
        /** The data document that <sub>.mosque-times.example/data serves. */
        public final JSONObject data;

        Mosque(String name, String address, String sub, JSONObject data) {
            this.name = name;
            this.address = address;
            this.sub = sub;
            this.data = data;
        }

        public String url() {
            return "https://" + sub + "." + BASE;
        }
    }

    public static final class Tv {
        public final int number;
        public volatile boolean down, online;

        public Tv(int number) {
            this.number = number;
        }
    }

    /** A staff member's TV watch on one mosque: its TVs and the day a payment is due, if one is. */
    public static final class Watch {
        public final String sub;
        public final List<Tv> tvs = new CopyOnWriteArrayList<>();
        public volatile String payDay;

        public Watch(String sub) {
            this.sub = sub;
        }
    }

    public static final List<Mosque> mosques = new CopyOnWriteArrayList<>();
    /** TV watches by token: https://<sub>.mosque-times.example/tv/<token>. */
    public static final Map<String, Watch> watches = new ConcurrentHashMap<>();
    /** The install reports received, as posted. */
    public static final List<JSONObject> installs = new CopyOnWriteArrayList<>();
    public static volatile int versionCode;
    public static volatile String versionName;
    /** The update's bytes; null answers 404. */
    public static volatile byte[] apk;
    /** Drops every connection unanswered, as a lost network would. */
    public static volatile boolean offline;

    private static HttpsServer server;

    private Server() {}

    /** Starts the server once; later calls find it running. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", Server::handle);
        server.start();
        reset();
    }

    /** The state a run starts from: two mosques, this build's version, no watches or reports. */
    public static void reset() {
        mosques.clear();
        mosques.add(new Mosque("Masjid-e-Noor", "Hosur Road, Bengaluru", "blr", data("05:15")));
        mosques.add(new Mosque("Baitul Mukarram", "Paltan, Dhaka", "dhk", data("05:00")));
        watches.clear();
        installs.clear();
        versionCode = 10;
        versionName = "1.9";
        apk = null;
        offline = false;
    }

    private static JSONObject data(String fajr) {
        try {
            return new JSONObject()
                    .put("jamaat", new JSONObject().put("fajr", fajr).put("dhuhr", "13:30")
                            .put("asr", "16:45").put("isha", "20:15"))
                    .put("jumuah", new JSONObject().put("jamaat", "13:15"))
                    .put("maghribJamaatAfter", 5)
                    .put("schedule", new JSONObject());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (offline) return;
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            Object answer = answer(host, route, new String(body, StandardCharsets.UTF_8));
            byte[] out = answer instanceof byte[] ? (byte[]) answer
                    : answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
            if (out == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type",
                    answer instanceof byte[] ? "application/vnd.android.package-archive" : "application/json");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** The answer to one request, or null for 404. */
    private static Object answer(String host, String route, String body) throws Exception {
        if (host.equals(BASE)) {
            switch (route) {
                case "GET /api/mosques":
                    JSONArray list = new JSONArray();
                    for (Mosque m : mosques) {
                        list.put(new JSONObject().put("name", m.name).put("address", m.address).put("url", m.url()));
                    }
                    return new JSONObject().put("mosques", list);
                case "POST /api/installs":
                    installs.add(new JSONObject(body));
                    return new JSONObject();
                case "GET /muezzin.apk":
                    return apk;
                default:
                    return null;
            }
        }
        if (host.equals(UPDATES)) {
            return route.equals("GET /api/app-version/muezzin")
                    ? new JSONObject().put("versionCode", versionCode).put("versionName", versionName) : null;
        }
        if (!host.endsWith("." + BASE)) return null;
        String sub = host.substring(0, host.length() - BASE.length() - 1);
        Mosque mosque = null;
        for (Mosque m : mosques) if (m.sub.equals(sub)) mosque = m;
        if (mosque == null) return null;
        if (route.equals("GET /data")) return mosque.data;
        Watch watch = route.startsWith("GET /tv/") ? watches.get(route.substring("GET /tv/".length())) : null;
        if (watch == null || !watch.sub.equals(sub)) return null;
        JSONArray tvs = new JSONArray();
        for (Tv tv : watch.tvs) {
            tvs.put(new JSONObject().put("number", tv.number).put("down", tv.down).put("online", tv.online)
                    .put("downText", "টিভি " + tv.number + " সাড়া দিচ্ছে না")
                    .put("backText", "টিভি " + tv.number + " আবার চলছে"));
        }
        JSONObject answer = new JSONObject().put("mosque", mosque.name).put("tvs", tvs);
        if (watch.payDay != null) {
            answer.put("payment", new JSONObject().put("day", watch.payDay)
                    .put("title", "সার্ভিস চার্জ জমা দিন").put("text", watch.payDay + " তারিখের মধ্যে")
                    .put("url", mosque.url() + "/pay"));
        }
        return answer;
    }
}
