// Stand-in for the school's server (the app.example API and cdn.example images): one teacher's state over HTTPS on 127.0.0.1:443.
package school;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The names app.example and cdn.example reach it through stubs/hosts (jdk.net.hosts.file), and its
 * certificate is trusted through stubs/server.p12 (javax.net.ssl.trustStore).
 */
public final class SchoolServer {
    private static SchoolServer running;

    /** The cookie a signed-in WebView holds for app.example. */
    public final String loginCookie = "teacher_session=" + UUID.randomUUID();
    public final Set<String> pushTokens = new LinkedHashSet<String>();
    public final List<Long> acknowledgedAnnouncements = new ArrayList<Long>();
    public final List<String> endedLessons = new ArrayList<String>();
    private String csrfToken = UUID.randomUUID().toString();
    private JSONObject schedule = new JSONObject();
    private int version;

    /** Starts the server once for this process, serving stubs/schedule.json. */
    public static synchronized SchoolServer start() throws Exception {
        if (running == null) {
            SchoolServer school = new SchoolServer();
            school.setSchedule(new String(Files.readAllBytes(Paths.get("stubs/schedule.json")), StandardCharsets.UTF_8));
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/server.p12")) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, new SecureRandom());
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", school::handle);
            server.start();
            running = school;
        }
        return running;
    }

    /** Serves a new weekly schedule, as when the school edits the teacher's groups. */
    public synchronized void setSchedule(String json) throws Exception {
        schedule = new JSONObject(json);
        version++;
    }

    public synchronized JSONObject schedule() {
        return schedule;
    }

    public synchronized String csrfToken() {
        return csrfToken;
    }

    /** Forgets what earlier runs registered, acknowledged and ended, and issues a new CSRF token. */
    public synchronized void reset(String scheduleJson) throws Exception {
        pushTokens.clear();
        acknowledgedAnnouncements.clear();
        endedLessons.clear();
        csrfToken = UUID.randomUUID().toString();
        setSchedule(scheduleJson);
    }

    private void handle(HttpExchange exchange) {
        try (HttpExchange ex = exchange) {
            String host = ex.getRequestHeaders().getFirst("Host");
            String path = ex.getRequestURI().getPath();
            if (host != null && host.startsWith("cdn.example")) {
                image(ex, path);
                return;
            }
            String cookies = ex.getRequestHeaders().getFirst("Cookie");
            if (cookies == null || !cookies.contains(loginCookie)) {
                reply(ex, 401, new JSONObject().put("message", "سجّل الدخول من جديد"));
                return;
            }
            if (ex.getRequestMethod().equals("GET") && path.equals("/api/app/v1/teacher-schedule.php")) {
                reply(ex, 200, scheduleAnswer(ex.getRequestURI().getQuery()));
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                reply(ex, 404, new JSONObject().put("message", "not found"));
                return;
            }
            if (!csrfToken().equals(ex.getRequestHeaders().getFirst("X-CSRF-Token"))) {
                reply(ex, 403, new JSONObject().put("message", "رمز الحماية غير صالح"));
                return;
            }
            JSONObject body;
            try (InputStream in = ex.getRequestBody()) {
                body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            switch (path) {
                case "/api/app/v1/register-push-token.php":
                    synchronized (this) {
                        pushTokens.add(body.getString("token"));
                    }
                    reply(ex, 200, new JSONObject().put("ok", true));
                    break;
                case "/api/app/v1/notification-opened.php":
                    synchronized (this) {
                        acknowledgedAnnouncements.add(body.getLong("announcement_id"));
                    }
                    reply(ex, 200, new JSONObject().put("ok", true));
                    break;
                case "/api/app/v1/end-session.php":
                    endSession(ex, body.getLong("schedule_id"), body.getString("session_date"));
                    break;
                default:
                    reply(ex, 404, new JSONObject().put("message", "not found"));
            }
        } catch (Exception e) {
            try {
                reply(exchange, 500, new JSONObject().put("message", String.valueOf(e)));
            } catch (Exception ignored) {
                // The client sees the connection close.
            }
        }
    }

    /** The schedule with its version, or only the version when the caller already has it. */
    private synchronized JSONObject scheduleAnswer(String query) throws Exception {
        String current = "v" + version;
        JSONObject answer = new JSONObject()
                .put("ok", true)
                .put("version", current)
                .put("csrf_token", csrfToken);
        if (query == null || !query.equals("version=" + current)) answer.put("schedule", new JSONObject(schedule.toString()));
        return answer;
    }

    /** Marks the occurrence completed in the schedule served next; unknown or ended lessons are refused. */
    private synchronized void endSession(HttpExchange ex, long scheduleId, String sessionDate) throws Exception {
        JSONArray days = schedule.optJSONArray("days");
        for (int d = 0; days != null && d < days.length(); d++) {
            JSONArray items = days.getJSONObject(d).optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.optLong("schedule_id") != scheduleId || !sessionDate.equals(item.optString("session_date"))) continue;
                if (!item.optString("status", "scheduled").equals("scheduled")) {
                    reply(ex, 409, new JSONObject().put("message", "هذه الحصة منتهية بالفعل"));
                    return;
                }
                item.put("status", "completed");
                version++;
                endedLessons.add(scheduleId + "@" + sessionDate);
                reply(ex, 200, new JSONObject().put("ok", true).put("message", "تم إنهاء الحصة"));
                return;
            }
        }
        reply(ex, 404, new JSONObject().put("message", "الحصة غير موجودة في جدولك"));
    }

    /** A plain placeholder PNG for any image path under assets/, its colour taken from the path. */
    private static void image(HttpExchange ex, String path) throws Exception {
        if (!path.startsWith("/assets/") || !path.endsWith(".png")) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        BufferedImage picture = new BufferedImage(96, 60, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.35f, 0.95f);
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) picture.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static void reply(HttpExchange ex, int code, JSONObject json) throws Exception {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
