/*
 * Turns a lesson alarm broadcast into reminder work for one lesson. The receiver first rebuilds a
 * LessonSession from the intent extras and drops the broadcast if the ids or times are invalid. It
 * then branches on the "reminder_type" extra. "before" and "start" show a notification only when
 * their preference flag is on, and then reschedule through LessonReminderScheduler. "end" clears
 * the lesson's notification and its stored id, and "test" always shows a notification. Unknown or
 * missing types do nothing.
 */
package com.evdavia.evdavia_webview;

import app.notify.NotificationParcelHelper;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import kotlin.text.StringsKt;

import app.offline.LessonSession;
import app.offline.LessonReminderScheduler;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class LessonReminderReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Dereferencing both arguments makes a null context or intent fail at once with a
        // NullPointerException.
        context.getClass();
        intent.getClass();
        LessonReminderScheduler scheduler = LessonReminderScheduler.INSTANCE;
        long scheduleId = intent.getLongExtra("schedule_id", 0L);
        long groupId = intent.getLongExtra("group_id", 0L);
        long startAt = intent.getLongExtra("start_at", 0L);
        long endAt = intent.getLongExtra("end_at", 0L);
        LessonSession session;
        // A session needs positive ids and start time and an end strictly after the start. For
        // example, startAt 1000 with endAt 1000 is rejected, and the broadcast is ignored.
        if (scheduleId <= 0 || groupId <= 0 || startAt <= 0 || endAt <= startAt) {
            session = null;
        } else {
            String rawGroupName = intent.getStringExtra("group_name");
            if (rawGroupName == null) rawGroupName = "";
            // A blank or missing group name is replaced by a fixed default label, so the
            // notification never shows an empty title.
            String groupName = StringsKt.isBlank(rawGroupName) ? "المجموعة" : rawGroupName;
            String groupGrade = intent.getStringExtra("grade_label");
            if (groupGrade == null) groupGrade = "";
            String room = intent.getStringExtra("room");
            if (room == null) room = "";
            int studentCount = intent.getIntExtra("students_count", 0);
            String sessionDate = intent.getStringExtra("session_date");
            if (sessionDate == null) sessionDate = "";
            // The session date is passed in two positions, and the status is always "scheduled"
            // for sessions built here.
            session = new LessonSession(scheduleId, groupId, groupName, groupGrade, room,
                    studentCount, "scheduled", sessionDate, startAt, endAt, sessionDate);
        }
        if (session == null) {
            return;
        }
        String reminderType = intent.getStringExtra("reminder_type");
        if (reminderType == null) reminderType = "";

        // Each case compares the hash first and then checks equals on the literal. A different
        // string with the same hash falls through to a bare return.
        switch (reminderType.hashCode()) {
            case -1392885889:
                if (reminderType.equals("before")) {
                    boolean before15 = context.getSharedPreferences("evdavia_native_app_v1", Context.MODE_PRIVATE)
                            .getBoolean("lesson_reminder_before_15_minutes", false);
                    if (before15) {
                        // معرّف إشعار ثابت لكل حصة ضمن نطاق التذكير المسبق
                        int notificationId = (int) (session.scheduleId % 700000L) + 120000;
                        NotificationParcelHelper.showReminderNotification(
                                context, session,
                                notificationId >= 1 ? notificationId : 1, false);
                        // The next "before" alarm is only set up again while the preference stays
                        // on. Turning it off stops the chain after this broadcast.
                        scheduler.rescheduleSession(context, session.scheduleId, reminderType, session.startAt);
                    }
                    return;
                }
                return;
            case 100571:
                if (reminderType.equals("end")) {
                    long sid = session.scheduleId;
                    // Locking the scheduler keeps the notification cancel, the edit of the stored
                    // id set and the alarm cancel together with other code that locks the same
                    // object.
                    synchronized (scheduler) {
                        int nid = LessonReminderScheduler.notificationId(sid);
                        NotificationManager nm = (NotificationManager)
                                context.getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(nid);
                        SharedPreferences sp = context.getSharedPreferences(
                                "evdavia_lesson_alarm_state", Context.MODE_PRIVATE);
                        Set<String> set = sp.getStringSet("active_notification_ids", Collections.<String>emptySet());
                        if (set == null) set = Collections.<String>emptySet();
                        // The set from getStringSet must not be changed in place, so the id is
                        // removed from a copy that is then written back.
                        Set<String> newSet = new LinkedHashSet<String>(set);
                        newSet.remove(String.valueOf(nid));
                        sp.edit().putStringSet("active_notification_ids", newSet).apply();
                        LessonReminderScheduler.cancelReminder(context, "end", sid);
                    }
                    return;
                }
                return;
            case 3556498:
                if (reminderType.equals("test")) {
                    // معرّف إشعار ثابت لكل حصة ضمن نطاق الإشعار التجريبي
                    int testNotificationId = (int) (session.scheduleId % 700000L) + 320000;
                    NotificationParcelHelper.showReminderNotification(
                            context, session,
                            testNotificationId < 1 ? 1 : testNotificationId, true);
                    return;
                }
                return;
            case 109757538:
                if (reminderType.equals("start")) {
                    boolean atStart = context.getSharedPreferences("evdavia_native_app_v1", Context.MODE_PRIVATE)
                            .getBoolean("lesson_reminder_at_start", false);
                    // The "start" branch acts only when the at-start preference is on. It tracks
                    // the shown notification's id so the "end" branch can find and remove it, then
                    // arms the end alarm for this session.
                    if (atStart) {
                        NotificationParcelHelper.showSessionNotification(context, session);
                        int nid2 = LessonReminderScheduler.notificationId(session.scheduleId);
                        LessonReminderScheduler.trackNotificationId(context, nid2);
                        scheduler.scheduleEndAlarm(context, session);
                        scheduler.rescheduleSession(context, session.scheduleId, reminderType, session.startAt);
                    }
                    return;
                }
                return;
        }
    }
}
