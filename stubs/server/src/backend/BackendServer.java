// Stands in for the app's backend: the scripts under /findmyfriends/v<version>/ on its placeholder
// hosts, and the push service that delivers send_msg_to_gcm.php messages (here a queue per
// recipient, handed out by /stub/pushes.php and takePushes).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer implements HttpHandler {

    // Made by make-keys.sh; read relative to the working directory (the project root).
    static final String KEY_STORE = "stubs/server/server.p12";
    static final char[] KEY_STORE_PASSWORD = "backend-stand-in".toCharArray();

    private static final Pattern SCRIPT = Pattern.compile("^/findmyfriends/v[^/]*/([A-Za-z_0-9]+)\\.php/?$");
    // The keys FindMyFriendsGetGCMMsgService reads from a push, with the request parameter
    // each one is taken from.
    private static final String[][] PUSH_KEYS = {
            {"message", "userMsg"}, {"name", "userName"}, {"email", "userEmail"},
            {"action", "action"}, {"network", "network"}, {"userId", "userId"},
            {"senderNetworkId", "senderNetworkId"}, {"imageURL", "imageURL"},
            {"messageIdToAck", "messageIdToAck"}, {"messageAcked", "messageAcked"}};

    private static BackendServer instance;

    private static final class User {
        String email, name = "", gcmId = "", webLocation = "-", subscription = "";
    }

    // Everything is keyed by norm(e-mail or id); guarded by this.
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> networkIds = new HashMap<>();   // network + "\n" + id -> user
    private final Map<String, String> positions = new HashMap<>();    // owner + "\n" + viewer -> fix
    private final Map<String, String> webPositions = new HashMap<>(); // owner -> fix
    private final Map<String, Integer> incompatibleDevices = new HashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();

    private BackendServer() {
    }

    public static synchronized BackendServer start() {
        if (instance == null) {
            try {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(KEY_STORE)) {
                    keys.load(in, KEY_STORE_PASSWORD);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, KEY_STORE_PASSWORD);
                SSLContext tls = SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);

                BackendServer backend = new BackendServer();
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.createContext("/", backend);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend");
                    t.setDaemon(true);
                    return t;
                }));
                // The dispatcher thread takes the daemon flag of the thread that starts it, so a
                // test or start JVM is not kept alive by the server.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                instance = backend;
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend stand-in listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    // Hands out the pushes queued for this recipient and empties the queue.
    public synchronized List<Map<String, String>> takePushes(String email) {
        List<Map<String, String>> queued = pushes.remove(norm(email));
        return queued != null ? queued : new ArrayList<>();
    }

    // The subscription end date stored for this user ("" when none), for a test to look at.
    public synchronized String subscriptionOf(String email) {
        User user = users.get(norm(email));
        return user != null ? user.subscription : "";
    }

    // The push token stored for this user ("" when none), for a test to look at.
    public synchronized String gcmIdOf(String email) {
        User user = users.get(norm(email));
        return user != null ? user.gcmId : "";
    }

    // The fix (as download_proximities.php gives it) that owner shares with viewer ("" when none),
    // for a test to look at.
    public synchronized String positionOf(String owner, String viewer) {
        return positions.getOrDefault(norm(owner) + "\n" + norm(viewer), "");
    }

    // The browser-link token stored for this user ("-" when off or none), for a test to look at.
    public synchronized String webLocationOf(String email) {
        User user = users.get(norm(email));
        return user != null ? user.webLocation : "-";
    }

    // The last fix uploaded for this user's browser link ("" when none), for a test to look at.
    public synchronized String webPositionOf(String email) {
        return webPositions.getOrDefault(norm(email), "");
    }

    // How often this device ("<manufacturer> <model>") was reported unsupported, for a test.
    public synchronized int incompatibleReports(String device) {
        return incompatibleDevices.getOrDefault(device, 0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, List<String>> p = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
            if ("POST".equals(exchange.getRequestMethod())) {
                // HttpClient's UrlEncodedFormEntity encodes in ISO-8859-1 unless told otherwise.
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                Charset cs = type != null && type.contains("charset=")
                        ? Charset.forName(type.substring(type.indexOf("charset=") + 8).trim())
                        : StandardCharsets.ISO_8859_1;
                parse(new String(exchange.getRequestBody().readAllBytes(), cs), cs, p);
            }
            String path = exchange.getRequestURI().getPath();
            Matcher m = SCRIPT.matcher(path);
            String reply = null;
            if (m.matches()) {
                reply = reply(m.group(1), p);
            } else if (path.equals("/stub/pushes.php")) {
                StringBuilder json = new StringBuilder("[");
                for (Map<String, String> push : takePushes(get(p, "email"))) {
                    json.append(json.length() > 1 ? "," : "").append(json(push));
                }
                reply = json.append("]").toString();
            }
            byte[] body = reply == null ? new byte[0] : (reply + "\n").getBytes(StandardCharsets.UTF_8);
            if (reply != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.startsWith("{") || reply.startsWith("[")
                        ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
            }
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String reply(String script, Map<String, List<String>> p) {
        switch (script) {
            case "upload_user_data_db": {
                String fix = fix(p);
                if (get(p, "userDomainId").isEmpty() || fix == null) {
                    return error(-1);
                }
                String owner = user(get(p, "userDomainId")).email;
                for (String viewer : get(p, "allFriendIds").split(",")) {
                    if (!viewer.trim().isEmpty()) {
                        positions.put(norm(owner) + "\n" + norm(viewer), fix);
                    }
                }
                return error(0);
            }
            case "upload_location_to_browser": {
                String fix = fix(p);
                if (get(p, "userDomainId").isEmpty() || fix == null) {
                    return error(-1);
                }
                webPositions.put(norm(user(get(p, "userDomainId")).email), fix);
                return error(0);
            }
            case "download_proximities": {
                Map<String, String> reply = new LinkedHashMap<>();
                String viewer = norm(get(p, "currentUserId"));
                // One key per requested id, spelled as requested; "0,0,0,0" means no position
                // shared with this viewer.
                for (String id : get(p, "closeContactIds").split(",", -1)) {
                    reply.put(id, positions.getOrDefault(norm(id) + "\n" + viewer, "0,0,0,0"));
                }
                return json(reply);
            }
            case "update_gcm_user_web_location": {
                if (get(p, "userEmail").isEmpty() || get(p, "webLocationValue").isEmpty()) {
                    return error(-1);
                }
                user(get(p, "userEmail")).webLocation = get(p, "webLocationValue");
                return error(0);
            }
            case "upload_gcm_user_data": {
                if (get(p, "userEmail").isEmpty()) {
                    return error(-1);
                }
                User user = user(get(p, "userEmail"));
                if (!get(p, "gcmId").isEmpty()) {
                    user.gcmId = get(p, "gcmId");
                }
                if (!get(p, "userName").isEmpty()) {
                    user.name = get(p, "userName");
                }
                if (!get(p, "userNetworkId").isEmpty() && !get(p, "network").isEmpty()) {
                    networkIds.put(get(p, "network") + "\n" + norm(get(p, "userNetworkId")), norm(user.email));
                }
                // A user with no end date has no paid time: it ends on the registration day. The
                // stand-in has no payments to vouch for, so it always asks the app to check.
                if (user.subscription.isEmpty()) {
                    user.subscription = LocalDate.now().toString();
                }
                Map<String, String> reply = new LinkedHashMap<>();
                reply.put("error", "0");
                reply.put("subscriptionEndDate", user.subscription);
                reply.put("checkSubscription", "1");
                return json(reply);
            }
            case "get_gcm_user_data": {
                User user = find(get(p, "network"), get(p, "userNetworkId"));
                return json(Map.of("user_email", user != null ? user.email : "-1"));
            }
            case "check_email": {
                User user = users.get(norm(get(p, "email")));
                Map<String, String> reply = new LinkedHashMap<>();
                reply.put("user_email", user != null ? user.email : "-1");
                reply.put("user_name", user != null ? user.name : "");
                return json(reply);
            }
            case "who_is_available": {
                // One character per netIds[] entry, in order: '1' for a user of the app.
                StringBuilder reply = new StringBuilder();
                for (String id : p.getOrDefault("netIds[]", List.of())) {
                    reply.append(find(get(p, "network"), id) != null ? '1' : '0');
                }
                return reply.toString();
            }
            case "send_msg_to_gcm": {
                User recipient = users.get(norm(get(p, "userId")));
                if (recipient == null) {
                    return error(-1);
                }
                if (!get(p, "userEmail").isEmpty()) {
                    User sender = user(get(p, "userEmail"));
                    if (!get(p, "userName").isEmpty()) {
                        sender.name = get(p, "userName");
                    }
                }
                Map<String, String> push = new LinkedHashMap<>();
                for (String[] key : PUSH_KEYS) {
                    push.put(key[0], get(p, key[1]));
                }
                for (String key : new String[] {"messageIdToAck", "messageAcked"}) {
                    if (!push.get(key).matches("-?[0-9]+")) {
                        push.put(key, "0");
                    }
                }
                pushes.computeIfAbsent(norm(recipient.email), k -> new ArrayList<>()).add(push);
                return error(0);
            }
            case "upload_gcm_user_subscription": {
                try {
                    LocalDate.parse(get(p, "subscription"));
                } catch (RuntimeException e) {
                    return error(-1);
                }
                if (get(p, "userEmail").isEmpty()) {
                    return error(-1);
                }
                user(get(p, "userEmail")).subscription = get(p, "subscription");
                return error(0);
            }
            case "upload_incompatible_device":
                incompatibleDevices.merge(get(p, "deviceManufacturer") + " " + get(p, "deviceModel"), 1, Integer::sum);
                return error(0);
            default:
                return null;
        }
    }

    // "<latE6>,<lonE6>,<timestamp ms>,<accuracy>" from an upload, or null if its position is not
    // two integers.
    private static String fix(Map<String, List<String>> p) {
        String[] latLon = get(p, "userLatLon").split(",");
        try {
            int lat = Integer.parseInt(latLon[0].trim());
            int lon = Integer.parseInt(latLon[1].trim());
            long time = get(p, "timestamp").matches("[0-9]+")
                    ? Long.parseLong(get(p, "timestamp")) : System.currentTimeMillis();
            String accuracy = get(p, "userAccuracy").isEmpty() ? "0" : get(p, "userAccuracy");
            return lat + "," + lon + "," + time + "," + accuracy;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private User user(String email) {
        return users.computeIfAbsent(norm(email), k -> {
            User user = new User();
            user.email = email.trim();
            return user;
        });
    }

    // The user behind an id on a network; on "Email" the id is the user's e-mail.
    private User find(String network, String id) {
        String email = "Email".equals(network) ? norm(id) : networkIds.get(network + "\n" + norm(id));
        return email != null ? users.get(email) : null;
    }

    // The app strips '+' from some ids and e-mails before sending them.
    private static String norm(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT).replace("+", "");
    }

    private static String get(Map<String, List<String>> p, String name) {
        List<String> values = p.get(name);
        return values == null ? "" : values.get(0);
    }

    private static void parse(String form, Charset cs, Map<String, List<String>> p) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs);
            p.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private static String error(int code) {
        return "{\"error\":\"" + code + "\"}";
    }

    private static String json(Map<String, String> map) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> e : map.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
        }
        return json.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                q.append('\\').append(c);
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                q.append(String.format("\\u%04x", (int) c));
            } else {
                q.append(c);
            }
        }
        return q.append('"').toString();
    }
}
