/*
 * Schedules lesson reminder alarms from a stored weekly timetable and cancels them again.
 * scheduleAll is the entry point. It first cancels every tracked alarm and notification. Then,
 * according to the two reminder toggles in preferences, it parses the timetable JSON, shows a
 * notification plus an end alarm for any lesson in progress, and sets the next weekly start alarm
 * and 15-minute-before alarm. Each tracked alarm adds a "type:scheduleId" key to a private
 * preferences file, and each shown notification id is stored there as well; cancelAllReminders
 * reaches only what those two sets list. All parsing, date formatting and weekly steps use the
 * Africa/Cairo time zone.
 */
package app.offline;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import app.notify.NotificationParcelHelper;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import com.evdavia.evdavia_webview.LessonReminderReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LessonReminderScheduler {
    /**
     * Shared instance whose synchronized methods lock on it, so scheduleAll, scheduleEndAlarm and
     * rescheduleSession called through INSTANCE never overlap; the static helpers take no lock.
     */
    public static final LessonReminderScheduler INSTANCE = new LessonReminderScheduler();
    /**
     * Private preferences file holding the tracked alarm keys and shown notification ids, kept
     * apart from the app storage prefs.
     */
    private static final String ALARM_STATE_PREFS = "evdavia_lesson_alarm_state";
    private static final String ALARM_KEYS_KEY = "alarm_keys";
    private static final String ACTIVE_NOTIFICATION_IDS_KEY = "active_notification_ids";
    /**
     * Lead time of the before reminder: 15 × 60 × 1000 = 900,000 ms.
     */
    private static final long BEFORE_MILLIS = 15L * 60L * 1000L;
    /**
     * Times are read and stepped as Cairo wall-clock times whatever the device zone is.
     */
    public static final TimeZone CAIRO_TIME_ZONE = TimeZone.getTimeZone("Africa/Cairo");
    /**
     * notificationId maps a positive schedule id into 220000 through 919999, which is the minimum
     * plus the count minus one.
     */
    private static final int ORDINARY_NOTIFICATION_ID_MIN = 220000;
    private static final int ORDINARY_NOTIFICATION_ID_COUNT = 700000;

    /**
     * Rebuilds all reminder state from scratch; cancelling first means alarms for removed sessions
     * or disabled toggles do not survive, even when both toggles are off and nothing new is set.
     */
    public final synchronized void scheduleAll(Context context, AppStorage storage) {
        cancelAllReminders(context);
        boolean beforeEnabled = storage.prefs.getBoolean("lesson_reminder_before_15_minutes", false);
        boolean startEnabled = storage.prefs.getBoolean("lesson_reminder_at_start", false);
        if (!beforeEnabled && !startEnabled) {
            return;
        }

        // One timestamp for the whole pass, so every session is judged against the same moment.
        long now = System.currentTimeMillis();
        List<LessonSession> sessions = parseSchedule(storage);
        for (LessonSession session : sessions) {
            if (startEnabled) {
                // A lesson already running gets its notification now and an end alarm, because its
                // start time has passed and scheduleReminder would drop an alarm for it.
                LessonSession current = findCurrentSession(session, now);
                if (current != null) {
                    NotificationParcelHelper.showSessionNotification(context, current);
                    // Recorded so the next cancelAllReminders can remove this notification.
                    trackNotificationId(context, notificationId(current.scheduleId));
                    INSTANCE.scheduleEndAlarm(context, current);
                }
                // Start alarm for the first weekly occurrence starting after now; for a running
                // lesson that is next week's.
                scheduleNextReminder(context, session, "start", now);
            }
            if (beforeEnabled) {
                scheduleNextReminder(context, session, "before", now);
            }
        }
    }

    /**
     * Only future end times get an alarm, tracked under the key end:scheduleId.
     */
    public final synchronized void scheduleEndAlarm(Context context, LessonSession session) {
        if (session.endAt <= System.currentTimeMillis()) {
            return;
        }
        scheduleReminder(context, session, "end", session.endAt, true);
    }

    /**
     * Sets the next reminder of one session again; only before and start are honoured, and only
     * while their toggle is on, so any other type returns at once.
     */
    public final synchronized void rescheduleSession(Context context, long scheduleId, String type, long delayMillis) {
        AppStorage storage = new AppStorage(context, 1);
        boolean enabled = type.equals("before")
            ? storage.prefs.getBoolean("lesson_reminder_before_15_minutes", false)
            : type.equals("start") && storage.prefs.getBoolean("lesson_reminder_at_start", false);
        if (!enabled) {
            return;
        }

        // Linear search by schedule id; if the timetable no longer holds the id, nothing is set.
        LessonSession target = null;
        for (LessonSession session : parseSchedule(storage)) {
            if (session.scheduleId == scheduleId) {
                target = session;
                break;
            }
        }
        if (target == null) {
            return;
        }

        // The search point is the later of now and delayMillis plus one minute; findNextSession
        // then picks the first weekly occurrence whose trigger falls after it.
        long triggerAt = Math.max(System.currentTimeMillis(), delayMillis + 60L * 1000L);
        scheduleNextReminder(context, target, type, triggerAt);
    }

    /**
     * Alarms the occurrence whose trigger lies after now: before fires 900,000 ms ahead of
     * startAt, every other type at startAt.
     */
    public static void scheduleNextReminder(Context context, LessonSession session, String type, long now) {
        LessonSession target = findNextSession(session, type, now);
        if (target == null) {
            return;
        }

        long triggerAt = type.equals("before") ? target.startAt - BEFORE_MILLIS : target.startAt;
        scheduleReminder(context, target, type, triggerAt, true);
    }

    /**
     * Sets one RTC_WAKEUP alarm that broadcasts to LessonReminderReceiver with all session fields
     * as extras; trigger times at or before now are dropped.
     */
    public static void scheduleReminder(
        Context context,
        LessonSession session,
        String type,
        long triggerAt,
        boolean track
    ) {
        long scheduleId = session.scheduleId;
        if (triggerAt <= System.currentTimeMillis()) {
            return;
        }

        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        // Test alarms get the current time appended to the data URI and a time-based request code,
        // so each one is a new PendingIntent instead of replacing the previous test alarm.
        String dataPath = type.equals("test") ? "/" + System.currentTimeMillis() : "";
        Intent intent = new Intent(context, LessonReminderReceiver.class)
            .setAction("com.evdavia.evdavia_webview.LESSON_REMINDER")
            .setData(Uri.parse("evdavia://lesson-reminder/" + type + "/" + scheduleId + dataPath))
            .putExtra("reminder_type", type)
            .putExtra("schedule_id", scheduleId)
            .putExtra("group_id", session.groupId)
            .putExtra("group_name", session.groupName)
            .putExtra("grade_label", session.gradeLabel)
            .putExtra("room", session.room)
            .putExtra("students_count", session.studentsCount)
            .putExtra("session_date", session.sessionDate)
            .putExtra("start_at", session.startAt)
            .putExtra("end_at", session.endAt);
        // Other types use requestCode(scheduleId, type) so cancelReminder can rebuild the same
        // code; with FLAG_UPDATE_CURRENT a second alarm for the same type and id replaces the
        // first and refreshes its extras.
        int requestCode = type.equals("test")
            ? (int) (System.currentTimeMillis() & 0x7fffffffL)
            : requestCode(scheduleId, type);
        PendingIntent operation = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        try {
            // From Android 12 exact alarms need permission; without it an inexact idle-allowed
            // alarm is set, which may fire late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
            }
        } catch (SecurityException ignored) {
            // A SecurityException from the exact call also falls back to the inexact alarm.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation);
        }
        // The set returned by getStringSet must not be modified, so the keys are copied into a new
        // set before adding; repeats of the same type and id collapse into one key.
        if (track) {
            SharedPreferences state = context.getSharedPreferences(ALARM_STATE_PREFS, Context.MODE_PRIVATE);
            Set<String> existing = state.getStringSet(ALARM_KEYS_KEY, Collections.<String>emptySet());
            Set<String> updated = new LinkedHashSet<String>(existing != null ? existing : Collections.<String>emptySet());
            updated.add(type + ":" + scheduleId);
            state.edit().putStringSet(ALARM_KEYS_KEY, updated).apply();
        }
    }

    /**
     * Walks weekly occurrences from the template's first date and returns a copy of the first one
     * whose trigger (start minus the offset) is after now. Example: start 10:00 with now 09:50.
     * For before, the trigger is 09:45, which is not after now, so the walk moves a week on. For
     * start, the trigger is 10:00, so week 0 is returned.
     */
    public static LessonSession findNextSession(LessonSession template, String type, long now) {
        long offset = type.equals("before") ? BEFORE_MILLIS : 0L;
        long startAt = template.startAt;
        long endAt = template.endAt;
        String sessionDate = formatDate(startAt);
        // Looks ahead up to 520 weekly repeats.
        for (int week = 0; week <= 520; week++) {
            long triggerAt = startAt - offset;
            if (triggerAt > now) {
                // Only the occurrence on the template's own date is skipped when its status is not
                // scheduled; later weeks fall on other dates and count as regular repeats.
                boolean oneTime = sessionDate.equals(template.dateKey)
                    && !template.status.equals("scheduled");
                if (!oneTime) {
                    return LessonSession.copyWithTimes(template, startAt, endAt, sessionDate);
                }
            }
            // Both ends move by one Cairo calendar week.
            startAt = addWeek(startAt);
            endAt = addWeek(endAt);
            sessionDate = formatDate(startAt);
        }
        // Null when no occurrence within the lookahead triggers after now.
        return null;
    }

    /**
     * Returns the occurrence in progress at now, or null. It stops at the first occurrence ending
     * after now; if that one has not started yet, or is the skipped own-date occurrence, the
     * result is null without looking further. Example: 10:00–11:00 with now 10:30 returns week 0;
     * with now 09:00 it returns null.
     */
    private static LessonSession findCurrentSession(LessonSession template, long now) {
        long startAt = template.startAt;
        long endAt = template.endAt;
        String sessionDate = formatDate(startAt);
        for (int week = 0; week <= 520; week++) {
            if (endAt > now) {
                boolean oneTime = sessionDate.equals(template.dateKey)
                    && !template.status.equals("scheduled");
                return now >= startAt && now < endAt && !oneTime
                    ? LessonSession.copyWithTimes(template, startAt, endAt, sessionDate)
                    : null;
            }
            startAt = addWeek(startAt);
            endAt = addWeek(endAt);
            sessionDate = formatDate(startAt);
        }
        return null;
    }

    /**
     * Cancels every alarm and notification the state file lists, then removes both lists.
     */
    public static void cancelAllReminders(Context context) {
        SharedPreferences state = context.getSharedPreferences(ALARM_STATE_PREFS, Context.MODE_PRIVATE);
        Set<String> keys = state.getStringSet(ALARM_KEYS_KEY, Collections.<String>emptySet());
        if (keys == null) {
            keys = Collections.emptySet();
        }
        // Iterates over a copy, since the set from getStringSet must not be changed.
        for (String key : new ArrayList<String>(keys)) {
            // Splits at the first colon only, so before:42 gives type before and id 42; keys whose
            // last part is not a long are skipped.
            List<String> parts = StringsKt.split(key, new char[]{':'}, false, 2);
            String idPart = CollectionsKt.lastOrNull(parts);
            if (idPart == null) {
                continue;
            }
            Long scheduleId = StringsKt.toLongOrNull(idPart);
            if (scheduleId == null) {
                continue;
            }
            cancelReminder(context, parts.get(0), scheduleId.longValue());
        }
        Set<String> notificationKeys = state.getStringSet(ACTIVE_NOTIFICATION_IDS_KEY, Collections.<String>emptySet());
        if (notificationKeys == null) {
            notificationKeys = Collections.emptySet();
        }
        List<Integer> notificationIds = new ArrayList<Integer>();
        for (String notificationKey : notificationKeys) {
            Integer parsedId = StringsKt.toIntOrNull(notificationKey);
            if (parsedId != null) notificationIds.add(parsedId);
        }
        for (int notificationId : notificationIds) {
            context.getSystemService(NotificationManager.class).cancel(notificationId);
        }
        // Clears both lists after cancelling, so the next scheduleAll starts tracking from empty.
        state.edit().remove(ALARM_KEYS_KEY).remove(ACTIVE_NOTIFICATION_IDS_KEY).apply();
    }

    /**
     * Rebuilds the alarm's PendingIntent with the same component, action, data URI and request
     * code; extras play no part in PendingIntent matching, so they are left out.
     */
    public static void cancelReminder(Context context, String type, long scheduleId) {
        Intent intent = new Intent(context, LessonReminderReceiver.class)
            .setAction("com.evdavia.evdavia_webview.LESSON_REMINDER")
            .setData(Uri.parse("evdavia://lesson-reminder/" + type + "/" + scheduleId));
        PendingIntent operation = PendingIntent.getBroadcast(
            context,
            requestCode(scheduleId, type),
            intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE
        );
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and then nothing is
        // cancelled; otherwise both the alarm and the PendingIntent itself are cancelled.
        if (operation != null) {
            context.getSystemService(AlarmManager.class).cancel(operation);
            operation.cancel();
        }
    }

    /**
     * Reads the stored timetable into one LessonSession per valid item; it expects an object with
     * a days array whose entries hold an items array. A missing or malformed payload makes
     * JSONObject throw, and the catch turns any such failure into an empty list.
     */
    public static List<LessonSession> parseSchedule(AppStorage storage) {
        try {
            String payload = storage.prefs.getString("weekly_schedule_json", "");
            if (payload == null) payload = "";
            JSONObject json = new JSONObject(payload);
            JSONArray days = json.optJSONArray("days");
            if (days == null) return Collections.emptyList();

            ArrayList<LessonSession> sessions = new ArrayList<LessonSession>();
            for (int dayIndex = 0; dayIndex < days.length(); dayIndex++) {
                JSONObject day = days.optJSONObject(dayIndex);
                // Non-object entries and days without items are skipped rather than failing the
                // whole parse.
                if (day == null) continue;
                JSONArray items = day.optJSONArray("items");
                if (items == null) continue;
                for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                    JSONObject item = items.optJSONObject(itemIndex);
                    if (item == null) continue;
                    String sessionDate = item.optString("session_date");
                    String startValue = item.optString("starts_at");
                    Long startAt = parseDateTime(sessionDate, startValue);
                    if (startAt == null) continue;
                    String endValue = item.optString("ends_at");
                    Long endAt = parseDateTime(sessionDate, endValue);
                    if (endAt == null) continue;
                    // A session ending at or before its start runs past midnight.
                    if (endAt.longValue() <= startAt.longValue()) {
                        Calendar calendar = Calendar.getInstance(CAIRO_TIME_ZONE);
                        calendar.setTimeInMillis(endAt.longValue());
                        // Example: 22:00–01:00 parses the end as 01:00 on the same date, before
                        // the start; adding one day moves it to 01:00 the following day.
                        calendar.add(Calendar.DAY_OF_YEAR, 1);
                        endAt = calendar.getTimeInMillis();
                    }

                    // optLong yields 0 for a missing or non-numeric value, so such items are
                    // dropped by the check below.
                    long scheduleId = item.optLong("schedule_id");
                    long groupId = item.optLong("group_id");
                    if (scheduleId <= 0 || groupId <= 0) continue;
                    // The name falls back from display_name to group_name to a fixed default;
                    // session_date fills both the date key used by the own-date check and the
                    // session date.
                    sessions.add(new LessonSession(
                        scheduleId,
                        groupId,
                        Objects.requireNonNull(item.optString("display_name", item.optString("group_name", "المجموعة"))),
                        Objects.requireNonNull(item.optString("grade_label")),
                        Objects.requireNonNull(item.optString("room")),
                        item.optInt("students_count", 0),
                        Objects.requireNonNull(item.optString("status", "scheduled")),
                        sessionDate,
                        startAt.longValue(),
                        endAt.longValue(),
                        sessionDate
                    ));
                }
            }
            return sessions;
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Parses a date and an HH:mm time as a Cairo instant in strict mode, so out-of-range values
     * fail instead of rolling over; any failure, null input included, yields null.
     */
    public static Long parseDateTime(String sessionDate, String timeValue) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            parser.setLenient(false);
            parser.setTimeZone(CAIRO_TIME_ZONE);
            // Keeps the first five characters, so 08:30:00 becomes 08:30; shorter values are used
            // whole.
            String cleanTime = timeValue.substring(0, Math.min(5, timeValue.length()));
            java.util.Date date = parser.parse(sessionDate + " " + cleanTime);
            return date != null ? Long.valueOf(date.getTime()) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Calendar.add keeps the local time of day, so a week step across a DST change is not exactly
     * 604,800,000 ms.
     */
    public static long addWeek(long timestamp) {
        Calendar calendar = Calendar.getInstance(CAIRO_TIME_ZONE);
        calendar.setTimeInMillis(timestamp);
        calendar.add(Calendar.WEEK_OF_YEAR, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * Cairo calendar date of an instant as yyyy-MM-dd, the same format as the session_date
     * compared in the occurrence checks.
     */
    public static String formatDate(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        formatter.setTimeZone(CAIRO_TIME_ZONE);
        return formatter.format(new java.util.Date(timestamp));
    }

    /**
     * Derives the code from the type:id string, masked to non-negative and with 0 mapped to 1; the
     * same inputs always give the same code, which cancelReminder relies on.
     */
    public static int requestCode(long scheduleId, String type) {
        int value = (type + ":" + scheduleId).hashCode() & 0x7fffffff;
        return value == 0 ? 1 : value;
    }

    /**
     * Example: id 1234567 gives 1234567 % 700000 = 534567, plus 220000 is 754567. A negative id
     * gives a negative remainder, and results below 1 become 1.
     */
    public static int notificationId(long scheduleId) {
        int value = ORDINARY_NOTIFICATION_ID_MIN
            + (int) (scheduleId % ORDINARY_NOTIFICATION_ID_COUNT);
        return value < 1 ? 1 : value;
    }

    /**
     * Adds the id to the tracked notification set with the same copy-then-store step as the alarm
     * keys.
     */
    public static void trackNotificationId(Context context, int id) {
        SharedPreferences state = context.getSharedPreferences(ALARM_STATE_PREFS, Context.MODE_PRIVATE);
        Set<String> existing = state.getStringSet(
            ACTIVE_NOTIFICATION_IDS_KEY,
            Collections.<String>emptySet()
        );
        Set<String> updated = new LinkedHashSet<String>(
            existing != null ? existing : Collections.<String>emptySet()
        );
        updated.add(String.valueOf(id));
        state.edit().putStringSet(ACTIVE_NOTIFICATION_IDS_KEY, updated).apply();
    }
}
