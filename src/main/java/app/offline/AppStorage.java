package app.offline;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's storage: field prefs is the evdavia_native_app_v1 preferences, which hold the saved
 * weekly schedule, the reminder choices, the tokens and the pending announcement.
 */
public final class AppStorage {
    public final SharedPreferences prefs;

    public AppStorage(Context context, int kind) {
        this.prefs = context.getSharedPreferences("evdavia_native_app_v1", Context.MODE_PRIVATE);
    }

    /**
     * Marks the lesson's occurrence on sessionDate "completed" in the saved schedule, so the
     * offline view shows it ended and reminders skip that date. Other items are left as they are.
     */
    public final synchronized void markSessionCompleted(long scheduleId, String sessionDate) {
        try {
            JSONObject schedule = new JSONObject(prefs.getString("weekly_schedule_json", ""));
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
            if (changed) prefs.edit().putString("weekly_schedule_json", schedule.toString()).apply();
        } catch (Exception ignored) {
            // Nothing saved, or not JSON: there is no occurrence to mark.
        }
    }
}
