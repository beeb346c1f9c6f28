/*
 * Checks that launching MainActivity saves this install's push token under fcm_token. It also
 * checks that a later launch saves the same token again after the stored one is removed. With the
 * installationIdOff flag set on the FirebaseMessaging metadata, a launch saves no token at all.
 */
package com.evdavia.evdavia_webview;

import static com.evdavia.evdavia_webview.TestSupport.app;
import static com.evdavia.evdavia_webview.TestSupport.await;
import static com.evdavia.evdavia_webview.TestSupport.idle;
import static org.junit.Assert.assertEquals;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    @Test
    public void theAppSavesThisInstallsPushTokenUnlessTheApiIsSwitchedOff() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first activity's storage is reused for every check; the later activities write to
        // the same preferences file, so its reads see their saves.
        await(() -> !activity.storage.prefs.getString("fcm_token", "").isEmpty());
        String token = activity.storage.prefs.getString("fcm_token", "");
        // commit, not apply, so the removal is on disk before the next activity starts.
        activity.storage.prefs.edit().remove("fcm_token").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> !activity.storage.prefs.getString("fcm_token", "").isEmpty());
        assertEquals("the install keeps its token", token, activity.storage.prefs.getString("fcm_token", ""));

        activity.storage.prefs.edit().remove("fcm_token").commit();
        FirebaseMessaging.getInstance(FirebaseApp.initializeApp(app())).metadata.installationIdOff = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        // There is no saved value to wait for in this case, so a fixed wait plus idle gives the
        // token path time to run before checking that nothing was saved.
        Thread.sleep(300);
        idle();
        assertEquals("", activity.storage.prefs.getString("fcm_token", ""));
    }
}
