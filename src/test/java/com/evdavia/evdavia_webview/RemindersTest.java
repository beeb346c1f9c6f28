/*
 * Drives the lesson reminder flows through shared preferences, Robolectric's alarm and
 * notification shadows and the offline view's reminder dialog. Tests save a schedule and the two
 * reminder switches first, then either build MainActivity or call
 * LessonReminderScheduler.scheduleAll directly. Alarms are told apart by the reminder_type extra
 * of their PendingIntent: before, start, end or test. Firing an alarm and idling the looper lets
 * LessonReminderReceiver post or cancel notifications, which are then checked by id, title and
 * channel.
 */
package com.evdavia.evdavia_webview;

import static com.evdavia.evdavia_webview.TestSupport.app;
import static com.evdavia.evdavia_webview.TestSupport.idle;
import static com.evdavia.evdavia_webview.TestSupport.lesson;
import static com.evdavia.evdavia_webview.TestSupport.texts;
import static com.evdavia.evdavia_webview.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import app.offline.LessonReminderScheduler;
import app.offline.LessonSession;

import app.offline.AppStorage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
    private AppStorage storage;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // Opens the same preferences file the activity and scheduler read, so values saved here
        // are what they see.
        storage = new AppStorage(app(), 1);
        alarms = shadowOf(app().getSystemService(AlarmManager.class));
        notifications = app().getSystemService(NotificationManager.class);
        shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    /**
     * commit writes synchronously, so an activity or scheduler started right after reads the new
     * schedule and switches.
     */
    private void save(String schedule, boolean before, boolean atStart) {
        storage.prefs.edit().putString("weekly_schedule_json", schedule)
                .putBoolean("lesson_reminder_before_15_minutes", before)
                .putBoolean("lesson_reminder_at_start", atStart).commit();
    }

    /**
     * Reads the reminder_type extra from the intent saved inside each scheduled PendingIntent.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarmsOfType(String type) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (type.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("reminder_type"))) found.add(alarm);
        }
        return found;
    }

    private void fire(String type) {
        // Fires the first alarm of that type, then idles the main looper so the receiver's posting
        // runs before the asserts.
        alarms.fireAlarm(alarmsOfType(type).get(0));
        idle();
    }

    /**
     * Children 0 and 1 of the dialog's view are the two checkboxes, in the order the asserts use:
     * 15 minutes before, then at start.
     */
    private static CheckBox box(AlertDialog dialog, int index) {
        return (CheckBox) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(index);
    }

    @Test
    public void reminderSettingsDialogSavesPlansAndTriesNow() throws Exception {
        // The second lesson starts 26 hours after the first's offset, so it falls on another day.
        save(TestSupport.schedule(lesson(5, 120, 60, "scheduled"), lesson(6, 60 * 26, 60, "scheduled")), false, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        withText(activity.offlineSchedule, "🔔  جرس مواعيد المجموعات").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(box(dialog, 0).isChecked());
        box(dialog, 0).setChecked(true);
        // The negative button leaves the saved switches untouched even though a box was ticked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse("Cancel changes nothing", storage.prefs.getBoolean("lesson_reminder_before_15_minutes", false));

        withText(activity.offlineSchedule, "🔔  جرس مواعيد المجموعات").performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        box(dialog, 0).setChecked(true);
        box(dialog, 1).setChecked(true);
        // The channel is deleted first, so the assert at 738 proves that saving creates it again.
        notifications.deleteNotificationChannel("lesson_reminder_updates");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(storage.prefs.getBoolean("lesson_reminder_before_15_minutes", false));
        assertTrue(storage.prefs.getBoolean("lesson_reminder_at_start", false));
        // Two lessons with both switches on give two before alarms and two start alarms.
        assertEquals(2, alarmsOfType("before").size());
        assertEquals(2, alarmsOfType("start").size());
        assertNotNull(notifications.getNotificationChannel("lesson_reminder_updates"));
        // Saving also opens the system screen for exact-alarm permission.
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(String.join("|", texts(activity.offlineSchedule)).contains("قبل الموعد بـ15 دقيقة"));

        withText(activity.offlineSchedule, "🔔  جرس مواعيد المجموعات").performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("the dialog shows the saved choices", box(dialog, 0).isChecked() && box(dialog, 1).isChecked());
        // The click time is taken just before the neutral button, so the test alarm must fall
        // about 3000 ms later, within a 1 s tolerance.
        long clicked = System.currentTimeMillis();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("سيظهر إشعار تجريبي خلال 3 ثوانٍ", ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager.ScheduledAlarm test = alarmsOfType("test").get(0);
        assertTrue(Math.abs(test.triggerAtTime - clicked - 3000) < 1000);
        // The test alarm carries the first saved lesson's id, 5.
        assertEquals(5L, shadowOf(test.operation).getSavedIntent().getLongExtra("schedule_id", 0));
        alarms.fireAlarm(test);
        idle();
        assertEquals("تجربة جرس المدرس ناجحة", shadowOf(notifications).getNotification(320005).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tryNowWithNoLessonSavedAsksToGoOnlineOnce() throws Exception {
        // An empty schedule leaves nothing to try, so the neutral button only shows a toast and
        // schedules no test alarm.
        save(TestSupport.schedule(), false, false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        withText(activity.offlineSchedule, "🔔  جرس مواعيد المجموعات").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("اتصل بالإنترنت مرة واحدة لحفظ جدول المجموعات", ShadowToast.getTextOfLatestToast());
        assertTrue(alarmsOfType("test").isEmpty());
    }

    @Test
    public void firedAlarmsPostBeforeStartEndAndTestNotifications() throws Exception {
        save(TestSupport.schedule(lesson(5, 120, 60, "scheduled")), true, true);
        LessonReminderScheduler.INSTANCE.scheduleAll(app(), storage);
        LessonSession session = LessonReminderScheduler.parseSchedule(storage).get(0);

        fire("before");
        Notification before = shadowOf(notifications).getNotification(120005);
        assertEquals("بعد 15 دقيقة: رياضيات 5", before.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull("posted on a channel that exists", notifications.getNotificationChannel(before.getChannelId()));
        // Once fired, the before alarm is planned again one week later: start + 604,800,000 −
        // 900,000 ms.
        assertEquals(session.startAt + WEEK - 15 * 60_000L, alarmsOfType("before").get(0).triggerAtTime);

        fire("start");
        Notification ongoing = shadowOf(notifications).getNotification(LessonReminderScheduler.notificationId(5));
        assertTrue(shadowOf(ongoing).isOngoing());
        assertNotNull(notifications.getNotificationChannel(ongoing.getChannelId()));
        assertTrue(shadowOf(ongoing).usesChronometer());
        assertEquals("إنهاء الحصة", ongoing.actions[0].title.toString());
        String opens = shadowOf(ongoing.contentIntent).getSavedIntent().getStringExtra("url");
        // The notification's tap intent carries a url that MainActivity.isTeacherPage accepts.
        assertTrue("tapping it opens the lesson page in the app", MainActivity.isTeacherPage(opens));
        // The start alarm schedules an end alarm at the lesson's end, while the start alarm itself
        // moves a week ahead.
        assertEquals(session.endAt, alarmsOfType("end").get(0).triggerAtTime);
        assertEquals(session.startAt + WEEK, alarmsOfType("start").get(0).triggerAtTime);

        fire("end");
        // The end alarm removes the ongoing lesson notification.
        assertNull(shadowOf(notifications).getNotification(LessonReminderScheduler.notificationId(5)));

        storage.prefs.edit().putBoolean("lesson_reminder_before_15_minutes", false).commit();
        // Clearing all notifications first makes the zero count at 801 cover only the three
        // deliveries that follow.
        notifications.cancelAll();
        fire("before");
        Intent unknown = new Intent(shadowOf(alarmsOfType("start").get(0).operation).getSavedIntent()).putExtra("reminder_type", "later");
        new LessonReminderReceiver().onReceive(app(), unknown);
        // end_at equal to startAt gives the lesson zero length, which counts as bad extras.
        new LessonReminderReceiver().onReceive(app(), new Intent(unknown).putExtra("reminder_type", "start").putExtra("end_at", session.startAt));
        assertEquals("a switched-off setting, an unknown type and bad extras post nothing", 0, shadowOf(notifications).size());
    }

    @Test
    public void planningShowsARunningLessonAtOnceAndSkipsEndedDates() throws Exception {
        // Lesson 7 started 10 minutes ago, lesson 8 is marked completed and lesson 9 is marked
        // holiday; only the at-start switch is on.
        save(TestSupport.schedule(lesson(7, -10, 60, "scheduled"), lesson(8, 30, 60, "completed"), lesson(9, 60, 60, "holiday")), false, true);
        LessonReminderScheduler.INSTANCE.scheduleAll(app(), storage);
        // Only the running lesson gets a notification straight away; the completed and holiday
        // ones post nothing.
        assertNotNull(shadowOf(notifications).getNotification(LessonReminderScheduler.notificationId(7)));
        assertEquals(1, shadowOf(notifications).size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmsOfType("start")) {
            // All three start alarms, including the running lesson's, lie more than six days
            // ahead, meaning next week's date.
            assertTrue("ended and holiday dates wait for next week", alarm.triggerAtTime > System.currentTimeMillis() + 6 * 24 * 3_600_000L);
        }
        assertEquals(3, alarmsOfType("start").size());
    }

    @Test
    public void aLessonEndingAfterMidnightEndsTheNextDay() throws Exception {
        // The end time is earlier on the clock than the start time, and starts_at carries seconds
        // while ends_at does not.
        save(TestSupport.schedule(lesson(3, 60, 60, "scheduled").put("session_date", "2026-12-17")
                .put("starts_at", "23:00:00").put("ends_at", "01:00")), false, false);
        LessonSession late = LessonReminderScheduler.parseSchedule(storage).get(0);
        // 23:00 to 01:00 on the next day is 2 h, or 7,200,000 ms.
        assertEquals(2 * 3_600_000L, late.endAt - late.startAt);
        // parseDateTime returns a Long, and the parsed start must equal 23:00 on the saved date,
        // with the seconds ignored.
        assertEquals(LessonReminderScheduler.parseDateTime("2026-12-17", "23:00"), Long.valueOf(late.startAt));
    }

    @Test
    public void switchingRemindersOffCancelsWhatWasPlanned() throws Exception {
        save(TestSupport.schedule(lesson(5, 120, 60, "scheduled"), lesson(6, 240, 60, "scheduled")), true, true);
        LessonReminderScheduler.INSTANCE.scheduleAll(app(), storage);
        // Two lessons with both switches on give two before and two start alarms.
        assertEquals(4, alarms.getScheduledAlarms().size());
        storage.prefs.edit().putBoolean("lesson_reminder_before_15_minutes", false).commit();
        LessonReminderScheduler.INSTANCE.scheduleAll(app(), storage);
        // Scheduling again with the before switch off cancels the before alarms and keeps only the
        // two start alarms.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertTrue(alarmsOfType("before").isEmpty());
    }
}
