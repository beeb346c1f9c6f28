/*
 * Lessons are stamped with Cairo dates and times computed from the current clock, so every
 * schedule stays relative to the moment the test runs. schedule wraps each lesson in a day of its
 * own under a fixed teacher, which is the JSON the tests save in prefs or serve. await polls a
 * condition while draining the main looper, so results that background threads post to the main
 * thread get delivered. texts and withText walk a view tree depth-first in child order.
 */
package com.evdavia.evdavia_webview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.offline.LessonReminderScheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Shared steps of the app's tests: the network, schedules built around now, and what a view shows. */
final class TestSupport {
    private TestSupport() {}

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Gives the current active network a capability set holding only NET_CAPABILITY_INTERNET,
     * which is how the tests put the app online.
     */
    static void online() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Runs the tasks currently queued on the main looper, which is where the activity's UI updates
     * land.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: background work ends on its own threads. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds; each pass sleeps 20 ms and then drains the looper so
        // main-thread callbacks from background work can run.
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
            idle();
        }
    }

    /** A lesson item starting minutesFromNow from now (Cairo time), lasting durationMinutes. */
    static JSONObject lesson(long scheduleId, int minutesFromNow, int durationMinutes, String status) throws Exception {
        // The long multiplier keeps the product from overflowing int; minutesFromNow may be
        // negative, e.g. -10 with 60 minutes starts 10 minutes ago and ends 50 minutes from now.
        long start = System.currentTimeMillis() + minutesFromNow * 60_000L;
        // Locale.US keeps the digits ASCII, and the Cairo zone keeps the date and times
        // independent of the device's default zone.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
        date.setTimeZone(LessonReminderScheduler.CAIRO_TIME_ZONE);
        time.setTimeZone(LessonReminderScheduler.CAIRO_TIME_ZONE);
        // group_id is scheduleId + 1000 (1005 for lesson 5), the name fields carry the id, and the
        // remaining fields are the same for every lesson.
        return new JSONObject()
                .put("schedule_id", scheduleId).put("group_id", scheduleId + 1000)
                .put("group_name", "مجموعة " + scheduleId).put("display_name", "رياضيات " + scheduleId)
                .put("description", "").put("stage", "preparatory").put("grade", "Grade 2")
                .put("grade_label", "الصف الثاني").put("room", "4").put("students_count", 20)
                .put("status", status).put("session_date", date.format(start))
                .put("starts_at", time.format(start))
                .put("ends_at", time.format(start + durationMinutes * 60_000L))
                .put("card_image_path", "");
    }

    /** A weekly schedule with one day per lesson, labelled by its date. */
    static String schedule(JSONObject... lessons) throws Exception {
        // Each lesson gets its own day, dated by its session_date and never marked as today; the
        // teacher always has an empty avatar path.
        JSONArray days = new JSONArray();
        for (JSONObject lesson : lessons) {
            days.put(new JSONObject().put("label", "يوم").put("date", lesson.getString("session_date"))
                    .put("is_today", false).put("items", new JSONArray().put(lesson)));
        }
        return new JSONObject().put("teacher", new JSONObject().put("name", "أ. منى").put("avatar_path", ""))
                .put("days", days).toString();
    }

    /**
     * Collects TextView texts depth-first in child order, including those in nested groups.
     */
    static List<String> texts(View view) {
        List<String> found = new ArrayList<String>();
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /**
     * Returns the first TextView, depth-first, whose whole text equals text exactly, or null when
     * there is none.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
