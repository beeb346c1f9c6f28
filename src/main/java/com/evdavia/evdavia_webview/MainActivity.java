/*
 * Hosts the app's single WebView screen and manages its lifecycle. onCreate builds a layered
 * FrameLayout, with the WebView at the bottom, the offline schedule view above it, and a launch
 * cover on top that fades out once. It also configures WebView and cookies, starts Firebase token
 * retrieval, reschedules stored lesson reminders, chooses the first URL from the launch intent and
 * watches the network. The shared flags destroyed, coverHidden and refreshInFlight turn later
 * calls into no-ops once the activity is gone or work is already running. Background refreshes run
 * on a single-thread executor and are limited to one every 30 seconds unless forced.
 */
package com.evdavia.evdavia_webview;

import app.api.SchoolApiClient;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import callbacks.ActivityCallback;

import com.google.android.gms.tasks.SuccessListenerCompletion;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import app.offline.AppStorage;
import app.offline.PostedTask;

import kotlin.text.StringsKt;

import app.notify.NotificationParcelHelper;

import app.offline.LessonReminderScheduler;
import app.offline.StartupTask;
import app.offline.PermissionDialogListener;
import app.offline.ReminderDialogSupplier;
import app.offline.MainWebViewClient;
import app.offline.FileChooserClient;
import app.offline.NetworkAvailableCallback;
import app.offline.GroupScheduleView;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * نقطة الدخول الرئيسية: شاشة WebView للتطبيق.
 */
public final class MainActivity extends Activity {

    /**
     * This is the fallback URL whenever an intent carries no URL on the app's own host.
     */
    private static final String HOME_URL = "https://school.example/teacher/dashboard";

    public FrameLayout rootLayout;
    public GroupScheduleView offlineSchedule;
    public android.view.View launchCover;
    public WebView webView;
    public ValueCallback<Uri[]> filePathCallback;
    public AppStorage storage;
    public SchoolApiClient apiClient;
    /**
     * A single thread means background refresh tasks run one after another, never in parallel.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean refreshInFlight = new AtomicBoolean(false);
    public final NetworkAvailableCallback networkCallback = new NetworkAvailableCallback(this);
    /**
     * This holds the wall-clock time of the last started refresh, and refreshIfNeeded compares
     * against it.
     */
    public long lastRefreshMillis = 0L;
    /**
     * Once set by onDestroy, this makes the UI-changing methods below return without touching
     * views.
     */
    public boolean destroyed;
    public boolean coverHidden = false;
    public boolean navigationPending = false;
    /**
     * This records whether registration succeeded, so onDestroy only unregisters a callback that
     * was actually registered.
     */
    public boolean networkCallbackRegistered;
    // لإظهار نافذة تفعيل الإشعارات مرة واحدة فقط
    public boolean notificationPromptShown = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // storage must exist before the apiClient, handleLaunchIntent and scheduleAll, which all
        // use it.
        storage = new AppStorage(getApplicationContext(), 1);
        apiClient = new SchoolApiClient(getApplicationContext(), storage);

        // إعداد شريطي الحالة والتنقل
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.rgb(221, 235, 255));
        getWindow().setNavigationBarColor(Color.rgb(244, 248, 255));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // Notification channels are created before anything can post a notification.
        NotificationParcelHelper.ensureChannels(this);

        // إعداد الهيكل
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundResource(R.drawable.launch_background);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(244, 248, 255));
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(webView);

        // The offline view starts hidden and sits above the WebView, so showing it covers the web
        // content.
        offlineSchedule = new GroupScheduleView(this);
        offlineSchedule.setVisibility(View.GONE);
        offlineSchedule.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        offlineSchedule.setOnRetry(new ReminderDialogSupplier(this, 0));
        offlineSchedule.setOnReminderSettings(new ReminderDialogSupplier(this, 1));
        rootLayout.addView(offlineSchedule);

        // ─── غطاء البداية: يغطي WebView حتى يُزال بحركة تلاشٍ ───
        launchCover = new android.view.View(this);
        launchCover.setBackgroundResource(R.drawable.launch_background);
        launchCover.setClickable(true);
        launchCover.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        launchCover.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The cover is added last so FrameLayout draws it above both other children until
        // hideLaunchCover fades it.
        rootLayout.addView(launchCover);

        setContentView(rootLayout);

        // Remote debugging is turned off for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setMediaPlaybackRequiresUserGesture(true);

        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setWebChromeClient(new FileChooserClient(this));

        // Firebase push: token registration
        FirebaseApp firebaseApp = null;
        // If Firebase cannot be initialized, the exception is swallowed and push token setup is
        // skipped.
        try {
            firebaseApp = FirebaseApp.initializeApp(this);
        } catch (Exception ignored) {}
        if (firebaseApp != null) {
            firebaseApp.checkNotDeleted();
            String configuredValue = firebaseApp.applicationId;
            // A token is requested only when the Firebase app has a non-blank application id.
            if (!StringsKt.isBlank(configuredValue)) {
                FirebaseMessaging messaging;
                synchronized (FirebaseMessaging.class) {
                    messaging = FirebaseMessaging.getInstance(FirebaseApp.getInstance());
                }
                Task tokenTask;
                // When installation ids are turned off in the manifest, the task fails at once and
                // the success listener never runs.
                if (messaging.metadata.isInstallationIdOff()) {
                    tokenTask = Tasks.forException(new IllegalStateException("API disabled. Please use {@link #register()} instead or enable this API by removing {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} from your app's manifest."));
                } else {
                    TaskCompletionSource completion = new TaskCompletionSource();
                    // The token is fetched on Firebase's own executor and delivered through the
                    // completion source's task.
                    messaging.tokenExecutor.execute(new PostedTask(1, messaging, completion));
                    tokenTask = completion.task;
                }
                ActivityCallback tokenCallback = new ActivityCallback(6, this);
                Executor mainExecutor = TaskExecutors.MAIN_THREAD;
                SuccessListenerCompletion successListener = new SuccessListenerCompletion(mainExecutor, tokenCallback);
                // notifyListenersIfComplete after adding the listener means a task that finished
                // already still reaches the callback on the main thread.
                tokenTask.listeners.add(successListener);
                tokenTask.notifyListenersIfComplete();
            }
        }

        // ─── جدولة التذكيرات المخزنة ───
        LessonReminderScheduler.INSTANCE.scheduleAll(getApplicationContext(), storage);

        // ─── التوجيه ───
        String initialUrl = handleLaunchIntent(getIntent());
        // A launch intent without an app URL opens the dashboard.
        if (initialUrl == null) initialUrl = HOME_URL;

        // عرض الحالة الأولى
        if (!isNetworkAvailable()) {
            showOfflineState();
        }

        // ─── تحميل URL ───
        webView.loadUrl(initialUrl);

        // تسجيل مراقبة الشبكة
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            cm.registerDefaultNetworkCallback(networkCallback);
            networkCallbackRegistered = true;
        } catch (Exception e) {
            networkCallbackRegistered = false;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();

        // When offline, the offline state is shown and no refresh is tried.
        if (!isNetworkAvailable()) {
            showOfflineState();
            return;
        }
        // إذا كانت الشبكة متاحة والصفحة من صفحات المعلم — حدّث
        String currentUrl = webView.getUrl();
        // Only teacher pages trigger a refresh, and it is not forced, so the 30-second limit
        // applies.
        if (currentUrl != null && isTeacherPage(currentUrl)) {
            refreshIfNeeded(false);
        }
    }

    @Override
    public final void onPause() {
        // Cookies are flushed before the WebView pauses, so the session survives if the process is
        // killed while in the background.
        flushCookies();
        webView.onPause();
        super.onPause();
    }

    @Override
    public final void onStop() {
        flushCookies();
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // The flag is set first so callbacks arriving during teardown see the activity as gone.
        destroyed = true;
        flushCookies();
        if (networkCallbackRegistered) {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {}
        }
        // shutdownNow interrupts a running refresh and drops any queued one.
        backgroundExecutor.shutdownNow();
        // A pending file chooser must get an answer, here null, or the page's file input would
        // stay waiting.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        filePathCallback = null;
        webView.stopLoading();
        // Loading a blank page before destroy stops page scripts from running during teardown.
        webView.loadUrl("about:blank");
        webView.clearHistory();
        webView.removeAllViews();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 1909 go to the pending file chooser callback, which is cleared
        // so it is answered only once.
        if (requestCode == 1909) {
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            if (filePathCallback != null) filePathCallback.onReceiveValue(results);
            filePathCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent instead of the launch
        // intent.
        setIntent(intent);
        String newUrl = handleLaunchIntent(intent);
        if (newUrl == null) newUrl = HOME_URL;
        webView.loadUrl(newUrl);
        refreshIfNeeded(true);
    }

    public final void showNotificationPrompt() {
        // The flag limits the dialog to once per activity instance, and it is not shown while the
        // activity is closing.
        if (notificationPromptShown || destroyed || isFinishing()) return;
        notificationPromptShown = true;

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The first line of the message depends on whether notifications are currently enabled for
        // the app.
        String statusNote = nm.areNotificationsEnabled()
                ? "الإشعارات الأساسية مسموحة، وأكمل تفعيل البانر وشاشة القفل والتشغيل في الخلفية."
                : "الإشعارات موقوفة حاليًا لهذا التطبيق.";

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("فعّل إشعارات دار المعرفة")
                .setMessage(statusNote + "\n\nحتى تصلك رسائل الإدارة والتطبيق مغلق، فعّل السماح بالإشعارات، والعرض كبانر وعلى شاشة القفل والصوت. وفي هاتف OPPO فعّل التشغيل في الخلفية أيضًا.")
                .setPositiveButton("فتح الإشعارات", new PermissionDialogListener(this, 1))
                .setNeutralButton("تشغيل الخلفية", new PermissionDialogListener(this, 0))
                .setNegativeButton("لاحقًا", null)
                .show();
        // RTL support for Arabic UI
        Window dw = dialog.getWindow();
        // The dialog's decor view is forced to right-to-left layout so the buttons and text follow
        // the Arabic layout.
        if (dw != null && dw.getDecorView() != null)
            dw.getDecorView().setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
    }

    @Override
    public final void onBackPressed() {
        // While the offline schedule covers the screen, Back skips web history and uses the
        // default activity behavior.
        if (webView.canGoBack() && offlineSchedule.getVisibility() != View.VISIBLE) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public final void reloadDashboard() {
        if (destroyed) return;
        navigationPending = false;
        webView.setVisibility(View.VISIBLE);
        String current = webView.getUrl();
        // The current page is reloaded only if its URL starts with "http". For example,
        // "about:blank" or a null URL loads HOME_URL instead.
        String target = current != null && current.startsWith("http") ? current : HOME_URL;
        webView.loadUrl(target);
        refreshIfNeeded(true);
    }

    // يفتح الروابط غير http/https في تطبيق خارجي
    public static final boolean openExternalLink(MainActivity activity, Uri uri) {
        // Any scheme other than http or https, including a missing scheme, returns true. It
        // returns true even if no app could handle the link and startActivity threw.
        if (!StringsKt.equals(uri.getScheme(), "https", true) && !StringsKt.equals(uri.getScheme(), "http", true)) {
            try {
                activity.startActivity(new Intent("android.intent.action.VIEW", uri));
            } catch (Exception ignored) {}
            return true;
        }
        return false;
    }

    public static final void showWebContent(MainActivity activity) {
        // This shows the WebView, hides the offline schedule and starts the cover fade. Nothing
        // happens after destroy.
        if (activity.destroyed) return;
        activity.webView.setVisibility(View.VISIBLE);
        activity.offlineSchedule.setVisibility(View.GONE);
        activity.hideLaunchCover();
    }

    public static boolean isTeacherPage(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (isAppUrl(url)) {
                String path = uri.getPath();
                if ((path == null ? "" : path).startsWith("/teacher/")) {
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Only https URLs on exactly these two hosts count, compared case-insensitively. Plain http
     * and any other subdomain return false.
     */
    public static boolean isAppUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (StringsKt.equals(uri.getScheme(), "https", true)) {
                return StringsKt.equals(uri.getHost(), "school.example", true) || StringsKt.equals(uri.getHost(), "www.school.example", true);
            }
        } catch (Exception ignored) {}
        return false;
    }

    public static void flushCookies() {
        CookieManager.getInstance().flush();
    }

    // يحفظ معرّف الإعلان المعلّق ويعيد رابط الفتح إن كان من موقع التطبيق
    public final String handleLaunchIntent(Intent intent) {
        if (intent != null) {
            String announcementExtra = intent.getStringExtra("announcement_id");
            Long parsedId;
            long announcementId;
            if (announcementExtra != null && (parsedId = StringsKt.toLongOrNull(announcementExtra)) != null) {
                announcementId = parsedId;
            } else {
                announcementId = intent.getLongExtra("announcement_id", 0L);
            }
            // Only positive ids are stored, so a missing or zero id never overwrites a pending
            // one.
            if (announcementId > 0L) {
                storage.prefs.edit().putLong("pending_announcement_id", announcementId).apply();
            }
            String url = intent.getStringExtra("url");
            if (url == null) {
                url = "";
            }
            // Non-app URLs, and a missing url extra read as "", return null, so callers fall back
            // to HOME_URL.
            if (isAppUrl(url)) {
                return url;
            }
        }
        return null;
    }

    /**
     * The result is truncated, not rounded. For example, 14 dp at density 2.75 gives 38.5, which
     * becomes 38 px.
     */
    public final int dpToPx(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Checks only that the active network claims internet capability. It does not check that the
     * network has been validated.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
        if (capabilities == null) {
            return false;
        }
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public final void openAppSettings() {
        try {
            startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {}
    }

    public final GradientDrawable buildOfflineCardBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.rgb(246, 251, 250));
        drawable.setStroke(dpToPx(1), Color.rgb(188, 226, 216));
        drawable.setCornerRadius(dpToPx(14));
        return drawable;
    }

    public final void hideLaunchCover() {
        if (!coverHidden && !destroyed) {
            coverHidden = true;
            // coverHidden makes the 180 ms fade run at most once. The end action runs after the
            // cover is fully transparent.
            launchCover.animate().alpha(0.0F).setDuration(180L).withEndAction(new StartupTask(this, 1)).start();
        }
    }

    /**
     * The two flags are saved first, and then every stored reminder is rescheduled so the new
     * settings take effect.
     */
    public final void applyLessonReminders(boolean before15Minutes, boolean atStart) {
        storage.prefs.edit()
                .putBoolean("lesson_reminder_before_15_minutes", before15Minutes)
                .putBoolean("lesson_reminder_at_start", atStart)
                .apply();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 26) {
            NotificationParcelHelper.ensureReminderChannel(this);
        }
        LessonReminderScheduler.INSTANCE.scheduleAll(getApplicationContext(), storage);
        // A visible offline schedule is redrawn so it reflects the new reminder settings.
        if (offlineSchedule.getVisibility() == View.VISIBLE) {
            showOfflineState();
        }
        // يطلب إذن المنبهات الدقيقة عند تفعيل أي تذكير
        if (!before15Minutes && !atStart || sdk < 31
                || getSystemService(AlarmManager.class).canScheduleExactAlarms()) {
            return;
        }
        try {
            startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            openAppSettings();
        }
    }

    public final void showOfflineState() {
        if (destroyed) return;
        // Posting to the UI thread lets network callbacks and background work call this safely.
        runOnUiThread(new StartupTask(this, 0));
    }

    // تحديث في الخلفية، مرة كل 30 ثانية على الأكثر ما لم يُفرض
    public final void refreshIfNeeded(boolean force) {
        if (!destroyed && isNetworkAvailable()) {
            long now = System.currentTimeMillis();
            // compareAndSet lets only one refresh start while another is in flight. For example,
            // with the last refresh at 10000 ms and now 35000 ms, the 25000 ms gap is under 30000,
            // so only a forced call proceeds.
            if ((force || now - lastRefreshMillis >= 30000L) && refreshInFlight.compareAndSet(false, true)) {
                lastRefreshMillis = now;
                backgroundExecutor.execute(new StartupTask(this, 2));
            }
        }
    }
}
