package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's storage: field a is the evdavia_native_app_v1 preferences, which hold the saved
 * weekly schedule, the reminder choices, the tokens and the pending announcement.
 */
public final class h0 {
    public final SharedPreferences a;

    public h0(Context context, int kind) {
        this.a = context.getSharedPreferences("evdavia_native_app_v1", Context.MODE_PRIVATE);
    }

    /**
     * Marks the lesson's occurrence on sessionDate "completed" in the saved schedule, so the
     * offline view shows it ended and reminders skip that date. Other items are left as they are.
     */
    public final synchronized void a(long scheduleId, String sessionDate) {
        try {
            JSONObject schedule = new JSONObject(a.getString("weekly_schedule_json", ""));
            JSONArray days = schedule.optJSONArray("days");
            boolean changed = false;
            for (int dayIndex = 0; days != null && dayIndex < days.length(); dayIndex++) {
                JSONObject day = days.optJSONObject(dayIndex);
                JSONArray items = day == null ? null : day.optJSONArray("items");
                for (int itemIndex = 0; items != null && itemIndex < items.length(); itemIndex++) {
                    JSONObject item = items.optJSONObject(itemIndex);
                    if (item != null && item.optLong("schedule_id") == scheduleId
                            && sessionDate.equals(item.optString("session_date"))) {
                        item.put("status", "completed");
                        changed = true;
                    }
                }
            }
            if (changed) a.edit().putString("weekly_schedule_json", schedule.toString()).apply();
        } catch (Exception ignored) {
            // Nothing saved, or not JSON: there is no occurrence to mark.
        }
    }
}
