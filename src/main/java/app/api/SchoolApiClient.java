/*
 * Talks to the school server's JSON API over HttpURLConnection, sending the login cookies the
 * WebView's CookieManager holds for each URL. refresh does a GET with the saved schedule version.
 * It stores the new schedule, version and CSRF token in the shared preferences and caches the
 * lesson images. registerFcmToken and endSession later POST with that stored CSRF token, so they
 * depend on an earlier refresh having saved one. Every request goes through call, which reduces
 * the exchange to a status code and an optional JSON object, with -1 standing for a network
 * failure.
 */
package app.api;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import app.offline.AppStorage;
import app.offline.AssetResolver;
import app.offline.RefreshResult;
import app.offline.RefreshStatus;
import app.offline.SessionResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The school server's client. It signs in with the login cookies the WebView holds and sends the
 * CSRF token that the last refresh saved as csrf_token.
 */
public final class SchoolApiClient {
    /**
     * Each endpoint name is appended to this base, so it must keep its trailing slash.
     */
    private static final String API_BASE = "https://app.example/api/app/v1/";

    public final Context context;
    public final AppStorage storage;

    public SchoolApiClient(Context context, AppStorage storage) {
        this.context = context;
        this.storage = storage;
    }

    /**
     * Fetches the teacher's schedule. A new one is saved with its version and CSRF token and its
     * images are cached; a refused or failed call saves nothing.
     */
    public RefreshResult refresh() {
        // On the first run nothing is saved and "" is sent, which makes the server treat the app
        // as having no schedule.
        String version = storage.prefs.getString("schedule_version", "");
        // A null body makes call send a GET with no CSRF header; Uri.encode keeps a version
        // containing reserved characters intact in the query.
        Response response = call(API_BASE + "teacher-schedule.php?version="
                + Uri.encode(version != null ? version : ""), null, null);
        // A network failure (-1), any non-200 code, or a 200 whose body is not a JSON object all
        // end here, and nothing in storage changes.
        if (response.code != 200 || response.json == null) return new RefreshResult(RefreshStatus.FAILED, null);
        JSONObject payload = response.json;
        JSONObject schedule = payload.optJSONObject("schedule");
        // A 200 answer without a schedule object means the saved one is current: only the CSRF
        // token is renewed, and the saved schedule and version stay as they were.
        if (schedule == null) {
            storage.prefs.edit().putString("csrf_token", payload.optString("csrf_token")).apply();
            return new RefreshResult(RefreshStatus.NOT_MODIFIED, payload);
        }
        String scheduleJson = schedule.toString();
        // All three values go in one editor, so apply writes them together and the stored version
        // always matches the stored schedule.
        storage.prefs.edit()
                .putString("weekly_schedule_json", scheduleJson)
                .putString("schedule_version", payload.optString("version"))
                .putString("csrf_token", payload.optString("csrf_token"))
                .apply();
        // Runs only after the save, and receives the same JSON string that was stored.
        AssetResolver.cacheLessonImages(context, scheduleJson);
        return new RefreshResult(RefreshStatus.UPDATED, payload);
    }

    /** Registers the push token with the school server after a successful refresh. */
    public void registerFcmToken(JSONObject payload, String token) {
        try {
            String csrf = storage.prefs.getString("csrf_token", "");
            // The boolean from post is not checked, so a refused answer is dropped just like a
            // thrown exception.
            post(API_BASE + "register-push-token.php", csrf != null ? csrf : "",
                    new JSONObject().put("token", token).toString());
        } catch (Exception ignored) {
            // Tried again after the next refresh.
        }
    }

    /** Posts JSON with the login cookies and the CSRF token; true on a 2xx answer. */
    public boolean post(String url, String csrf, String json) {
        // A failed connection gives -1, which falls outside 200..299, so it returns false just as
        // a 4xx or 5xx does.
        int code = call(url, csrf, json).code;
        return code >= 200 && code < 300;
    }

    /** Ends one lesson occurrence on the server. */
    public SessionResult endSession(long scheduleId, String sessionDate) {
        String csrf = storage.prefs.getString("csrf_token", "");
        Response response;
        try {
            // Building the JSON body sits inside the try; if it throws, the result is FAILED with
            // an empty message.
            response = call(API_BASE + "end-session.php", csrf != null ? csrf : "",
                    new JSONObject().put("schedule_id", scheduleId).put("session_date", sessionDate).toString());
        } catch (Exception e) {
            return new SessionResult(SessionResult.Status.FAILED, "");
        }
        // The message comes from whichever body the server sent, whether success or error, and is
        // "" when that body was not JSON.
        String message = response.json != null ? response.json.optString("message") : "";
        if (response.code >= 200 && response.code < 300) return new SessionResult(SessionResult.Status.ENDED, message);
        // 401 is checked before the general 4xx range; for example, 403 gives REFUSED, while 500
        // or -1 gives FAILED.
        if (response.code == 401) return new SessionResult(SessionResult.Status.LOGIN_REQUIRED, message);
        if (response.code >= 400 && response.code < 500) return new SessionResult(SessionResult.Status.REFUSED, message);
        return new SessionResult(SessionResult.Status.FAILED, message);
    }

    /** A GET when body is null, else a POST of the JSON body. A network failure gives code -1. */
    private Response call(String url, String csrf, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/json");
            // Reusing the WebView's cookies for this URL sends the same login session as the web
            // page; when there are none, no Cookie header is set.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Only POSTs carry the CSRF token, because refresh's GET passes null for both csrf
                // and body.
                connection.setRequestProperty("X-CSRF-Token", csrf);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The stream is closed before getResponseCode, so the whole body is sent before
                // the code is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // For codes of 400 and above, getInputStream throws, so the error stream is read
            // instead; it can be null, and then json stays null.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            JSONObject json = null;
            if (in != null) {
                try (InputStream answer = in) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Reads until read returns 0 or -1, collecting the full body before parsing.
                    for (int count; (count = answer.read(buffer)) > 0; ) data.write(buffer, 0, count);
                    // A body that is not one JSON object, including an empty one, throws here;
                    // json becomes null but the status code is still returned.
                    json = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
                } catch (Exception notJson) {
                    json = null;
                }
            }
            return new Response(code, json);
        } catch (IOException e) {
            return new Response(-1, null);
        } finally {
            // Runs on every path, including the -1 return, so no connection is left open.
            if (connection != null) connection.disconnect();
        }
    }

    private static final class Response {
        final int code;
        final JSONObject json;

        Response(int code, JSONObject json) {
            this.code = code;
            this.json = json;
        }
    }
}
