/*
 * Runs the app inside Robolectric as a manual launch rather than as an assertion test. It starts
 * the school server, stores its login cookie, builds MainActivity with an optional link, and
 * replays the WebView's page callbacks. Once the refresh has finished, it can optionally drop the
 * network. It then prints what the screen shows and saves a PNG of the window. The url and offline
 * system properties pick the variant.
 */
package com.evdavia.evdavia_webview;

import static com.evdavia.evdavia_webview.TestSupport.await;
import static com.evdavia.evdavia_webview.TestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import school.SchoolServer;

/**
 * Starts the app as its host would: the school server stand-in runs, the teacher is signed in, the
 * WebView reports the page shown, and the screen is printed and saved to target/launch.png.
 * -Durl=... is the launch intent's link; -Doffline=true drops the network after that first visit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class Launch {
    @Test
    public void launch() throws Exception {
        SchoolServer server = SchoolServer.start();
        // The cookie is stored under the origin of the API base URL, so CookieManager.getCookie in
        // SchoolApiClient's requests finds it.
        CookieManager.getInstance().setCookie("https://app.example", server.loginCookie);
        TestSupport.online();
        String url = System.getProperty("url", "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                url.isEmpty() ? new Intent() : new Intent().putExtra("url", url)).setup();
        MainActivity activity = controller.get();
        WebView web = activity.webView;
        String loaded = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Robolectric's WebView does not load pages, so the client's callbacks are called by hand,
        // in the order a real page load reports them.
        client.onPageStarted(web, loaded, null);
        client.onPageCommitVisible(web, loaded);
        client.onPageFinished(web, loaded);
        // Waits for the refresh to finish. The fixed half-second sleep and the idle give any work
        // posted afterwards time to reach the main looper and run.
        await(() -> !activity.refreshInFlight.get());
        Thread.sleep(500);
        idle();
        if (Boolean.getBoolean("offline")) {
            // The capabilities are replaced while the activity is paused. The resume and idle that
            // follow let the activity run with a network that has no capabilities.
            controller.pause();
            ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
            controller.resume();
            idle();
        }

        System.out.println("WebView loads: " + loaded);
        // Which summary is printed depends only on whether the offline schedule view ended up
        // visible.
        if (activity.offlineSchedule.getVisibility() == View.VISIBLE) {
            System.out.println("Offline schedule shows:");
            for (String text : TestSupport.texts(activity.offlineSchedule)) System.out.println("  " + text);
        } else {
            System.out.println("Web page shown; saved schedule: "
                    + !activity.storage.prefs.getString("weekly_schedule_json", "").isEmpty()
                    + ", push tokens the server has: " + server.pushTokens.size());
        }
        View window = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes drawing the decor view onto this bitmap produce real pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory the test runs in.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/launch.png");
    }
}
