/*
 * Integration tests that run the app against a local SchoolServer, started fresh for each test.
 * setUp seeds the server with a two-lesson schedule and a teacher, copies the server's login
 * cookie into the WebView cookie jar, and grants the notification permission. The first test
 * drives a full refresh from the offline screen's retry button and checks everything that refresh
 * persists and reports to the server. It then checks that an unchanged second refresh is
 * NOT_MODIFIED, and that a refresh without the cookie fails and leaves the saved schedule alone.
 * The second test ends lessons through the action on their ongoing notifications and checks the
 * outcome notification for a success, a repeat and a lost login.
 */
package com.evdavia.evdavia_webview;

import static com.evdavia.evdavia_webview.TestSupport.app;
import static com.evdavia.evdavia_webview.TestSupport.await;
import static com.evdavia.evdavia_webview.TestSupport.idle;
import static com.evdavia.evdavia_webview.TestSupport.lesson;
import static com.evdavia.evdavia_webview.TestSupport.online;
import static com.evdavia.evdavia_webview.TestSupport.texts;
import static com.evdavia.evdavia_webview.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;

import app.api.SchoolApiClient;
import app.offline.AssetResolver;
import app.offline.LessonReminderScheduler;
import app.offline.RefreshStatus;

import app.offline.AppStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import school.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class SchoolServerTest {
    /**
     * Fresh local server for each test: reset replaces the schedule JSON it serves, and
     * loginCookie is the cookie the app's requests must carry to be accepted.
     */
    private SchoolServer server;
    /**
     * Opened on the application context so the tests can seed and read the same prefs the app
     * uses.
     */
    private AppStorage storage;

    @Before
    public void setUp() throws Exception {
        server = SchoolServer.start();
        // Lesson 5 starts 30 minutes from now, lasts an hour and carries an explicit card image,
        // so the refresh has a card to cache besides the teacher avatar; lesson 6 starts 60 * 30 =
        // 1800 minutes (30 hours) ahead.
        JSONObject today = lesson(5, 30, 60, "scheduled").put("card_image_path", "assets/img/primary2.png");
        server.reset(new JSONObject(TestSupport.schedule(today, lesson(6, 60 * 30, 60, "scheduled")))
                .put("teacher", new JSONObject().put("name", "أ. هدى").put("avatar_path", "assets/img-teacher/huda.png")).toString());
        // Requests to the app host are signed in through this cookie, and the tests simulate a
        // lost login by removing all cookies later.
        CookieManager.getInstance().setCookie("https://app.example", server.loginCookie);
        storage = new AppStorage(app(), 1);
        // Granted up front so reminder and outcome notifications can be posted under Robolectric.
        shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    @Test
    public void backgroundRefreshSavesTheScheduleCachesImagesAndReportsTokenAndAnnouncement() throws Exception {
        // With the at-start reminder on, the refresh is expected to leave two alarms scheduled,
        // one for each future lesson.
        storage.prefs.edit().putBoolean("lesson_reminder_at_start", true).commit();
        // The announcement id arrives as a long extra; after the refresh the server must have
        // acknowledged 42 and the pending id must be back to 0.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("announcement_id", 42L)).setup().get();
        idle();
        // Nothing is saved yet and the network is down, so the offline view shows the
        // could-not-open card, whose retry button drives the refresh below.
        assertTrue(texts(activity.offlineSchedule).contains("تعذر فتح جدول المجموعات"));

        // Wait until a push token is stored, so that the refresh has a token to register with the
        // server.
        await(() -> !storage.prefs.getString("fcm_token", "").isEmpty());
        online();
        withText(activity.offlineSchedule, "إعادة الاتصال بدار المثال").performClick();
        // refreshInFlight goes false when the background refresh ends; idle then runs its
        // main-thread follow-up, which redraws the offline view with the new teacher.
        await(() -> !activity.refreshInFlight.get());
        idle();
        // The stored schedule must match the server's JSON exactly when both are compared as
        // strings.
        assertEquals(server.schedule().toString(), storage.prefs.getString("weekly_schedule_json", ""));
        assertEquals(server.csrfToken(), storage.prefs.getString("csrf_token", ""));
        assertNotNull(AssetResolver.getCachedImage(app(), "assets/img-teacher/huda.png"));
        assertNotNull(AssetResolver.getCachedImage(app(), "assets/img/primary2.png"));
        assertTrue(server.pushTokens.contains(storage.prefs.getString("fcm_token", "")));
        assertTrue(server.acknowledgedAnnouncements.contains(42L));
        assertEquals(0L, storage.prefs.getLong("pending_announcement_id", 0));
        assertEquals(2, shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertTrue("the offline view shows the new schedule", texts(activity.offlineSchedule).contains("أ. هدى"));

        // A second client on the same storage refreshes directly, without the activity.
        SchoolApiClient client = new SchoolApiClient(app(), storage);
        // The server's schedule has not changed since the activity's refresh, so this refresh
        // reports NOT_MODIFIED.
        assertEquals(RefreshStatus.NOT_MODIFIED, client.refresh().status);
        CookieManager.getInstance().removeAllCookies(null);
        server.setSchedule(TestSupport.schedule(lesson(9, 60, 60, "scheduled")));
        String saved = storage.prefs.getString("weekly_schedule_json", "");
        // The server's schedule has just changed, but without cookies the request is refused, so
        // the refresh must report FAILED and keep the old saved JSON.
        assertEquals(RefreshStatus.FAILED, client.refresh().status);
        assertEquals("a refused refresh changes nothing", saved, storage.prefs.getString("weekly_schedule_json", ""));
        // post returns false for the refused request even though it carries the server's current
        // CSRF token.
        assertFalse(client.post("https://app.example/api/app/v1/notification-opened.php", server.csrfToken(), "{\"announcement_id\":1}"));
    }

    /**
     * Returns the first posted notification whose title extra equals title, or null when none
     * matches.
     */
    private static Notification titled(String title) {
        for (Notification posted : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(posted.extras.getString(Notification.EXTRA_TITLE))) return posted;
        }
        return null;
    }

    /** Taps the ongoing notification's "end lesson" action and waits for the outcome with that title. */
    private static Notification endLesson(Notification ongoing, String outcomeTitle) throws Exception {
        // The first action is the end-lesson button; its PendingIntent does its work off the test
        // thread, so the outcome is polled for by title.
        ongoing.actions[0].actionIntent.send();
        await(() -> titled(outcomeTitle) != null);
        return titled(outcomeTitle);
    }

    @Test
    public void endingALessonFromItsNotificationMarksItCompletedAndSaysHowItWent() throws Exception {
        // Lesson 5 started 10 minutes ago and lesson 6 started 5 minutes ago, both for an hour, so
        // both are under way when reminders are scheduled.
        JSONObject running = lesson(5, -10, 60, "scheduled");
        server.reset(TestSupport.schedule(running, lesson(6, -5, 60, "scheduled")));
        storage.prefs.edit().putBoolean("lesson_reminder_at_start", true).commit();
        // The schedule must be stored (UPDATED) before scheduleAll reads it to post the lesson
        // notifications.
        assertEquals(RefreshStatus.UPDATED, new SchoolApiClient(app(), storage).refresh().status);
        // The notifications it posts are looked up below under the ids notificationId gives for
        // schedule ids 5 and 6.
        LessonReminderScheduler.INSTANCE.scheduleAll(app(), storage);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        Notification lesson5 = shadowOf(notifications).getNotification(LessonReminderScheduler.notificationId(5));
        Notification lesson6 = shadowOf(notifications).getNotification(LessonReminderScheduler.notificationId(6));

        endLesson(lesson5, "تم إنهاء الحصة");
        // The server records an ended lesson as scheduleId@session_date, and the saved schedule
        // must now hold a completed status.
        assertTrue(server.endedLessons.contains("5@" + running.getString("session_date")));
        assertTrue(storage.prefs.getString("weekly_schedule_json", "").contains("\"status\":\"completed\""));

        // Ending the same lesson a second time yields the failure outcome, whose text says the
        // lesson is already ended.
        Notification again = endLesson(lesson5, "لم يتم إنهاء الحصة");
        assertEquals("هذه الحصة منتهية بالفعل", again.extras.getString(Notification.EXTRA_TEXT));

        CookieManager.getInstance().removeAllCookies(null);
        // With cookies cleared the server refuses the request, so the outcome asks the teacher to
        // sign in again, and the tapped lesson-6 notification must be removed.
        assertEquals("سجّل الدخول من جديد", endLesson(lesson6, "افتح تطبيق المدرسة").extras.getString(Notification.EXTRA_TEXT));
        assertNull("the tapped notification goes", shadowOf(notifications).getNotification(LessonReminderScheduler.notificationId(6)));
    }
}
