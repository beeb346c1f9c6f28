/*
 * Runs the page lifecycle and error handling of the activity's WebView around one shared flag, the
 * activity's navigationPending. A main-frame network error, a main-frame HTTP status of 500 or
 * above, or an SSL error sets the flag and switches the activity to its offline state.
 * onPageStarted clears the flag when a new load begins. While it is set, onPageCommitVisible does
 * nothing and onPageFinished skips its delayed startup task. Teacher pages also run the
 * notification-permission flow and a refresh, and navigations reaching shouldOverrideUrlLoading go
 * to openExternalLink first.
 */
package app.offline;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdavia.evdavia_webview.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageCommitVisible(WebView webView, String str) {
        webView.getClass();
        str.getClass();
        MainActivity activity2 = activity;
        // Nothing is done after the activity is destroyed, or when an error has already put up the
        // offline state for this load.
        if (activity2.destroyed || activity2.navigationPending) return;
        MainActivity.flushCookies();
        MainActivity.showWebContent(activity2);
        if (MainActivity.isTeacherPage(str)) {
            // On Android 13 and later notifications need the runtime POST_NOTIFICATIONS
            // permission; older versions check a stored setup-completed flag instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (activity2.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    AppStorage storage = activity2.storage;
                    if (storage == null) {
                        // An unset storage throws an exception naming it; the throw after it is
                        // never reached.
                        Intrinsics.throwUninitializedPropertyAccessException("storage");
                        throw null;
                    }
                    // The system permission request is made at most once: the flag is saved before
                    // asking. The early return keeps the check below from also showing the
                    // activity's own prompt, because at this moment the permission is still not
                    // granted.
                    if (!storage.prefs.getBoolean("notification_permission_requested", false)) {
                        AppStorage storage2 = activity2.storage;
                        if (storage2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("storage");
                            throw null;
                        }
                        storage2.prefs.edit().putBoolean("notification_permission_requested", true).apply();
                        activity2.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1910);
                        activity2.refreshIfNeeded(true);
                        return;
                    }
                }
                if (activity2.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    activity2.showNotificationPrompt();
                }
            } else {
                AppStorage storage = activity2.storage;
                if (storage == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("storage");
                    throw null;
                }
                if (!storage.prefs.getBoolean("notification_setup_completed_v3", false)) {
                    activity2.showNotificationPrompt();
                }
            }
            activity2.refreshIfNeeded(true);
        }
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        webView.getClass();
        str.getClass();
        MainActivity activity2 = activity;
        if (activity2.destroyed) return;
        MainActivity.flushCookies();
        if (!activity2.navigationPending) {
            // The startup task runs 500 ms after the page finishes, and only when no error marked
            // this load as failed.
            webView.postDelayed(new StartupTask(activity2, 3), 500);
        }
        if (MainActivity.isTeacherPage(str)) {
            activity2.refreshIfNeeded(false);
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        webView.getClass();
        str.getClass();
        activity.navigationPending = false;
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        webView.getClass();
        webResourceRequest.getClass();
        webResourceError.getClass();
        // Only main-frame failures switch to the offline state; a broken image or script inside a
        // working page does not.
        if (webResourceRequest.isForMainFrame()) {
            activity.navigationPending = true;
            activity.showOfflineState();
        }
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        webView.getClass();
        webResourceRequest.getClass();
        webResourceResponse.getClass();
        if (webResourceRequest.isForMainFrame() && webResourceResponse.getStatusCode() >= 500) {
            activity.navigationPending = true;
            activity.showOfflineState();
        }
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        webView.getClass();
        sslErrorHandler.getClass();
        sslError.getClass();
        // Certificate errors always cancel the load, never proceed, and are handled the same way
        // as being offline.
        sslErrorHandler.cancel();
        activity.navigationPending = true;
        activity.showOfflineState();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        webView.getClass();
        webResourceRequest.getClass();
        Uri url = webResourceRequest.getUrl();
        url.getClass();
        // A true result from openExternalLink stops the WebView from loading the URL itself; false
        // lets it load in place.
        return MainActivity.openExternalLink(activity, url);
    }

    /**
     * The deprecated string overload parses the URL and applies the same rule.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
        webView.getClass();
        str.getClass();
        Uri parse = Uri.parse(str);
        parse.getClass();
        return MainActivity.openExternalLink(activity, parse);
    }
}
