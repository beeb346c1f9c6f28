/*
 * Robolectric tests of MainActivity's screens and of the helpers it relies on. They cover WebView
 * setup and the launch cover, which intent URLs it opens, and the offline schedule with its retry.
 * They also cover how page, HTTP and SSL errors switch to the offline view, the card and avatar
 * image rules and the image cache, the notification permission flow, file uploads, external links
 * and teardown. Most tests start the activity through launch and then fire WebViewClient or
 * WebChromeClient callbacks by hand on the client read back from the WebView shadow. Saved
 * schedules are written to the evdavia_native_app_v1 preferences before launch so the activity
 * finds them when it starts, and online only marks the active network as having internet.
 */
package com.evdavia.evdavia_webview;

import static com.evdavia.evdavia_webview.TestSupport.app;
import static com.evdavia.evdavia_webview.TestSupport.idle;
import static com.evdavia.evdavia_webview.TestSupport.lesson;
import static com.evdavia.evdavia_webview.TestSupport.online;
import static com.evdavia.evdavia_webview.TestSupport.texts;
import static com.evdavia.evdavia_webview.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import app.offline.AssetResolver;
import app.offline.FileChooserClient;
import app.offline.MainWebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Start page the activity loads when online, and the page it loads instead of a rejected
     * intent URL.
     */
    private static final String DASHBOARD = "https://school.example/teacher/dashboard";

    /**
     * setup creates, starts and resumes the activity; draining the main looper afterwards lets
     * work posted during startup run before the assertions.
     */
    private static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Minimal request for the WebViewClient callbacks in which only the URL and the main-frame
     * flag vary; it always reports a GET with no redirect, no gesture and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Parameters for a single image pick; createIntent gives the GET_CONTENT intent that the
     * upload test expects the activity to start.
     */
    private static final class Chooser extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    @Test
    public void openingTheAppSetsUpTheWebViewAndFadesTheCoverOnceContentShows() {
        online();
        MainActivity activity = launch(null);
        WebView web = activity.webView;
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(shadowOf(web).getWebViewClient() instanceof MainWebViewClient);
        assertTrue(shadowOf(web).getWebChromeClient() instanceof FileChooserClient);
        // With no intent the activity loads the dashboard, and the launch cover stays attached
        // over the WebView.
        assertEquals(DASHBOARD, shadowOf(web).getLastLoadedUrl());
        assertNotNull(activity.launchCover.getParent());

        // Once a visible page is committed, the cover must be detached from its parent, the
        // WebView shown and the offline schedule hidden.
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, DASHBOARD);
        idle();
        assertNull(activity.launchCover.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.offlineSchedule.getVisibility());
    }

    @Test
    public void linksFromIntentsOpenOnlyOnTheSchoolSiteAndKeepTheAnnouncement() throws Exception {
        online();
        // A www host with a query string is accepted and loaded unchanged.
        String page = "https://www.school.example/teacher/messages?id=3";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("url", page).putExtra("announcement_id", "42")).setup();
        MainActivity activity = controller.get();
        assertEquals(page, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(42L, activity.storage.prefs.getLong("pending_announcement_id", 0));

        // Wait for the launch refresh to finish, then backdate the last refresh by 10 seconds, so
        // the assertion below proves newIntent refreshed again even though the last refresh was
        // recent.
        TestSupport.await(() -> !activity.refreshInFlight.get());
        long before = System.currentTimeMillis();
        activity.lastRefreshMillis = before - 10_000;
        // A plain http URL on the school host is rejected and the dashboard loads instead, but the
        // long announcement id 7 is still stored.
        controller.newIntent(new Intent().putExtra("url", "http://school.example/teacher/x").putExtra("announcement_id", 7L));
        assertEquals(DASHBOARD, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(7L, activity.storage.prefs.getLong("pending_announcement_id", 0));
        assertTrue("a new intent forces a refresh within 30 s", activity.lastRefreshMillis >= before);

        // A foreign host is rejected as well, and the id "-5" is not stored, so the pending id
        // stays 7.
        controller.newIntent(new Intent().putExtra("url", "https://evil.example/teacher/x").putExtra("announcement_id", "-5"));
        assertEquals(DASHBOARD, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(7L, activity.storage.prefs.getLong("pending_announcement_id", 0));
    }

    @Test
    public void appAndTeacherPagesAreHttpsOnTheSchoolHostsOnly() {
        // The host comparison ignores case and accepts only the bare host and www; http, any other
        // subdomain and a look-alike suffix are all refused.
        assertTrue(MainActivity.isAppUrl("https://SCHOOL.example/x"));
        assertTrue(MainActivity.isAppUrl("https://www.school.example/"));
        assertFalse(MainActivity.isAppUrl("http://school.example/"));
        assertFalse(MainActivity.isAppUrl("https://m.school.example/"));
        assertFalse(MainActivity.isAppUrl("https://school.example.evil.example/"));
        // A teacher page needs a path below /teacher/ on an app URL; /teacher alone, or the same
        // path on another host, fails.
        assertTrue(MainActivity.isTeacherPage("https://school.example/teacher/groups"));
        assertFalse(MainActivity.isTeacherPage("https://school.example/teacher"));
        assertFalse(MainActivity.isTeacherPage("https://other.example/teacher/groups"));
    }

    @Test
    public void offlineShowsTheSavedScheduleAndRetryReloads() throws Exception {
        JSONObject first = lesson(1, 60, 90, "scheduled");
        // Saved before launch: one upcoming lesson plus two later ones, completed and on holiday,
        // with the at-start reminder on.
        app().getSharedPreferences("evdavia_native_app_v1", 0).edit()
                .putString("weekly_schedule_json", TestSupport.schedule(first,
                        lesson(2, 60 * 30, 60, "completed"), lesson(3, 60 * 50, 60, "holiday")))
                .putBoolean("lesson_reminder_at_start", true).commit();
        // Without online() the activity starts offline and shows the saved schedule instead of the
        // page.
        MainActivity activity = launch(null);
        assertEquals(View.VISIBLE, activity.offlineSchedule.getVisibility());
        List<String> shown = texts(activity.offlineSchedule);
        // The expected texts come from the seeded data: the teacher name from schedule, the start
        // time, the group name and students_count 20 from lesson, the completed and holiday status
        // labels, and the chosen reminder option.
        assertTrue(shown.contains("أ. منى"));
        assertTrue(shown.contains(first.getString("starts_at")));
        assertTrue(shown.contains("1 مجموعة"));
        assertTrue(shown.contains("الحصة انتهت"));
        assertTrue(shown.contains("الحصة إجازة"));
        assertTrue(shown.contains("20"));
        assertTrue(shown.contains("عند بدء المجموعة"));
        assertNotNull(withText(activity.offlineSchedule, "🔔  جرس مواعيد المجموعات"));

        // Even though the WebView could go back, Back must finish the activity while the offline
        // schedule is shown.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertTrue("Back leaves the app while offline", activity.isFinishing());

        online();
        // Calling the registered callback directly simulates reconnecting, which must show the
        // WebView again and reload the dashboard.
        activity.networkCallback.onAvailable(app().getSystemService(ConnectivityManager.class).getActiveNetwork());
        idle();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(DASHBOARD, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void nothingSavedOrBadJsonShowsTheCouldNotOpenCard() {
        // Unparseable JSON must be treated the same as having no saved schedule.
        app().getSharedPreferences("evdavia_native_app_v1", 0).edit().putString("weekly_schedule_json", "{days:[").commit();
        MainActivity activity = launch(null);
        assertTrue(texts(activity.offlineSchedule).contains("تعذر فتح جدول المجموعات"));

        // Loading about:blank first ensures that the dashboard assertion below proves the retry
        // button reloaded it.
        activity.webView.loadUrl("about:blank");
        withText(activity.offlineSchedule, "إعادة الاتصال بدار المثال").performClick();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(DASHBOARD, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void mainFrameErrorsServerErrorsAndSslErrorsGoOfflineButNotFoundPagesStay() throws Exception {
        online();
        MainActivity activity = launch(null);
        WebView web = activity.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A visible page is committed first, so the offline view starts out hidden.
        client.onPageCommitVisible(web, "https://school.example/about");
        idle();
        // A main-frame 404, a 503 on an image subresource and a host-lookup failure on a script
        // must all leave the page in place without showing the offline schedule.
        client.onReceivedHttpError(web, request(DASHBOARD, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        client.onReceivedHttpError(web, request("https://school.example/x.png", false), new WebResourceResponse("image/png", null, 503, "Down", null, null));
        client.onReceivedError(web, request("https://school.example/x.js", false), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "x"; }
        });
        idle();
        assertEquals(View.GONE, activity.offlineSchedule.getVisibility());

        // A 5xx on the main frame switches to the offline view and leaves a navigation pending for
        // the next retry.
        client.onReceivedHttpError(web, request(DASHBOARD, true), new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
        idle();
        assertEquals(View.VISIBLE, activity.offlineSchedule.getVisibility());
        assertTrue(activity.navigationPending);

        // A new page start followed by visible content hides the offline view again.
        client.onPageStarted(web, DASHBOARD, null);
        client.onPageCommitVisible(web, "https://school.example/about");
        idle();
        assertEquals(View.GONE, activity.offlineSchedule.getVisibility());
        boolean[] cancelled = {false};
        // An SSL error must cancel the load and show the offline view; the handler records only
        // whether cancel was called.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED,
                new android.net.http.SslCertificate("school.example", "unknown", "20260101", "20270101"), DASHBOARD));
        idle();
        assertTrue(cancelled[0]);
        assertEquals(View.VISIBLE, activity.offlineSchedule.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardAndAvatarImagesFollowTheCacheRules() throws Exception {
        // The same item is changed step by step, so each call sees the earlier puts: secondary
        // with Grade 2 gives secondary2, Grade 5 gives secondary1, an unknown stage with Grade 5
        // gives primary5, and preparatory with display_description_as_title gives the plain
        // preparatory image.
        JSONObject item = new JSONObject().put("stage", "secondary").put("grade", "Grade 2");
        assertEquals("assets/img/secondary2.png", AssetResolver.resolveCardImagePath(item));
        assertEquals("assets/img/secondary1.png", AssetResolver.resolveCardImagePath(item.put("grade", "Grade 5")));
        assertEquals("assets/img/primary5.png", AssetResolver.resolveCardImagePath(item.put("stage", "other")));
        assertEquals("assets/img/preparatory.png", AssetResolver.resolveCardImagePath(
                item.put("stage", "preparatory").put("display_description_as_title", true)));
        // An explicit card_image_path URL is cut down to its assets path, dropping the scheme, the
        // host, the doubled slash and the query.
        assertEquals("assets/img/primary3.png", AssetResolver.resolveCardImagePath(
                new JSONObject().put("card_image_path", "https://cdn.example//assets/img/primary3.png?v=2")));
        // Avatar paths are trimmed and lose their leading slash and query; a parent-directory
        // step, an unaccepted extension or an empty value gives the default teacher image.
        assertEquals("assets/img-teacher/mona_1.jpg", AssetResolver.resolveTeacherAvatar(" /assets/img-teacher/mona_1.jpg?x=1"));
        assertEquals("assets/img/teacher.png", AssetResolver.resolveTeacherAvatar("assets/img-teacher/../secret.png"));
        assertEquals("assets/img/teacher.png", AssetResolver.resolveTeacherAvatar("assets/img-teacher/a.exe"));
        assertEquals("assets/img/teacher.png", AssetResolver.resolveTeacherAvatar(""));

        // Cached images live in offline_dashboard_images under the files dir, at the file name
        // cacheFileFor gives for an asset path.
        File dir = new File(app().getFilesDir(), "offline_dashboard_images");
        dir.mkdirs();
        File cached = AssetResolver.cacheFileFor(dir, "assets/img/preparatory2.png");
        // NATIVE graphics mode makes this a real 4x4 PNG that decodes, so getCachedImage returns
        // the same file.
        try (FileOutputStream out = new FileOutputStream(cached)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(cached, AssetResolver.getCachedImage(app(), "assets/img/preparatory2.png"));
        // A cached file that does not decode as an image yields null and is deleted.
        File broken = AssetResolver.cacheFileFor(dir, "assets/img/primary1.png");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes());
        }
        assertNull(AssetResolver.getCachedImage(app(), "assets/img/primary1.png"));
        assertFalse("an undecodable file is deleted", broken.exists());

        // Lesson 1 is preparatory Grade 2, whose card image was cached above; lesson 2 is
        // secondary, which has no cached file.
        JSONObject first = lesson(1, 60, 60, "scheduled");
        JSONObject second = lesson(2, 120, 60, "scheduled").put("stage", "secondary");
        app().getSharedPreferences("evdavia_native_app_v1", 0).edit()
                .putString("weekly_schedule_json", TestSupport.schedule(first, second)).commit();
        MainActivity activity = launch(null);
        // The card image is the first child of the row that holds the lesson's start-time text.
        ImageView cachedCard = (ImageView) ((android.view.ViewGroup) withText(activity.offlineSchedule, first.getString("starts_at")).getParent()).getChildAt(0);
        ImageView plainCard = (ImageView) ((android.view.ViewGroup) withText(activity.offlineSchedule, second.getString("starts_at")).getParent()).getChildAt(0);
        assertNotNull(cachedCard.getDrawable());
        // Without a cached file the card has no image drawable and shows only its background.
        assertNull(plainCard.getDrawable());
        assertNotNull(plainCard.getBackground());
    }

    @Test
    public void notificationPermissionIsAskedOnceThenPromptedAndItsButtonsOpenSettings() {
        online();
        MainActivity activity = launch(null);
        WebView web = activity.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        // On the first visible dashboard the activity requests POST_NOTIFICATIONS and shows no
        // dialog.
        client.onPageCommitVisible(web, DASHBOARD);
        idle();
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The next visible dashboard shows the settings prompt instead of requesting again.
        client.onPageCommitVisible(web, DASHBOARD);
        idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("فعّل إشعارات دار المعرفة", shadowOf(prompt).getTitle().toString());
        // The positive button opens this package's notification settings and marks notification
        // setup completed in prefs.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertTrue(activity.storage.prefs.getBoolean("notification_setup_completed_v3", false));

        // The neutral button starts an explicit component in another package, which is checked
        // here by its package name only.
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent background = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.coloros.oppoguardelf", background.getComponent().getPackageName());
    }

    @Test
    public void belowAndroid13ThePromptShowsUntilSetupIsDone() {
        online();
        MainActivity activity = launch(null);
        // SDK_INT is lowered to 32 to take the pre-Android 13 path and set back to 35 in finally
        // so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            // The shown flag is cleared before each page so that only the setup-completed pref can
            // stop the second prompt.
            activity.notificationPromptShown = false;
            shadowOf(activity.webView).getWebViewClient().onPageCommitVisible(activity.webView, DASHBOARD);
            idle();
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
            // Clearing the latest dialog lets the null check below see only what the second page
            // does.
            ShadowAlertDialog.reset();
            activity.notificationPromptShown = false;
            activity.storage.prefs.edit().putBoolean("notification_setup_completed_v3", true).commit();
            shadowOf(activity.webView).getWebViewClient().onPageCommitVisible(activity.webView, DASHBOARD);
            idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /** The WebView provider's parseResult, which Robolectric's WebView lacks: the picked Uri, or null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            // Only RESULT_OK with a non-null data Uri yields a one-element array.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileUploadsGoThroughTheSystemChooserAndBackToThePage() {
        MainActivity activity = launch(null);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // Single-element arrays let the lambdas record the value they were answered with.
        Uri[][] first = {null};
        boolean[] firstAnswered = {false};
        ValueCallback<Uri[]> firstCallback = value -> { firstAnswered[0] = true; first[0] = value; };
        assertTrue(chrome.onShowFileChooser(activity.webView, firstCallback, new Chooser()));
        Uri[][] second = {null};
        // Opening a second chooser while the first is pending must answer the first callback with
        // null before taking over.
        assertTrue(chrome.onShowFileChooser(activity.webView, value -> second[0] = value, new Chooser()));
        assertTrue("a newer chooser answers the older one with null", firstAnswered[0]);
        assertNull(first[0]);

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        // Delivering RESULT_OK with a picked Uri must pass it to the second callback and clear
        // filePathCallback.
        activity.onActivityResult(1909, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, second[0][0]);
        assertNull(activity.filePathCallback);
    }

    @Test
    public void linksToOtherAppsLeaveTheWebView() {
        MainActivity activity = launch(null);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Non-web schemes are handled by the activity: the call returns true and starts an
        // ACTION_VIEW intent with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:+20123"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("tel:+20123", opened.getDataString());
        // Web URLs stay in the WebView: the request overload with an upper-case HTTPS app URL and
        // the string overload with an http URL on another host both return false and start
        // nothing.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("HTTPS://school.example/teacher/x", true)));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://other.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavingTheAppUnregistersTheNetworkCancelsTheChooserAndDestroysTheWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // setup registers networkCallback with the ConnectivityManager.
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(activity.networkCallback));
        boolean[] cancelled = {false};
        // Stands in for a pending chooser and records whether it was answered with null.
        activity.filePathCallback = value -> cancelled[0] = value == null;
        WebView web = activity.webView;
        // Teardown must unregister the callback, answer the pending chooser with null and clear
        // it, destroy the WebView, shut down backgroundExecutor and set destroyed.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(activity.networkCallback));
        assertTrue(cancelled[0]);
        assertNull(activity.filePathCallback);
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(activity.backgroundExecutor.isShutdown());
        assertSame(true, activity.destroyed);
    }
}
