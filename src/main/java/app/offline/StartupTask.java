/*
 * Runs one of several MainActivity steps, chosen by action. Action 0 shows the offline timetable
 * from stored JSON and hides the launch cover. Action 1 detaches the cover view, action 2
 * refreshes data from the server and follows up, and action 3 shows the web content. Any other
 * value reloads the dashboard when the offline timetable is visible and requests a refresh. Action
 * 2 hands its UI step back through runOnUiThread and always clears the activity's refreshInFlight
 * flag; every Throwable leaves run unchanged.
 */
package app.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import app.api.SchoolApiClient;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.evdavia.evdavia_webview.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class StartupTask implements Runnable {
  public final int action;
  public final MainActivity activity;

  public StartupTask(MainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void run() {
    try {
      switch (this.action) {
        case 0:
          MainActivity activity = this.activity;
          // Skipped after the activity is destroyed, so no views are touched then.
          if (!activity.destroyed) {
            AppStorage storage = activity.storage;
            if (storage == null) {
              // throw null is reached only if throwUninitializedPropertyAccessException returns, and
              // then it throws NullPointerException.
              Intrinsics.throwUninitializedPropertyAccessException("storage");
              throw null;
            }
            String str = storage.prefs.getString("weekly_schedule_json", "");
            String scheduleJson = str != null ? str : "";
            // A blank stored timetable shows the error state instead of rendering.
            if (!StringsKt.isBlank(scheduleJson)) {
              GroupScheduleView view = activity.offlineSchedule;
              if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("offlineSchedule");
                throw null;
              }
              AppStorage storage2 = activity.storage;
              if (storage2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("storage");
                throw null;
              }
              boolean before = storage2.prefs.getBoolean("lesson_reminder_before_15_minutes", false);
              AppStorage storage3 = activity.storage;
              if (storage3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("storage");
                throw null;
              }
              boolean start = storage3.prefs.getBoolean("lesson_reminder_at_start", false);
              try {
                // The reminder toggles are passed along with the parsed JSON; a parse or render
                // exception shows the error state.
                view.renderSchedule(new JSONObject(scheduleJson), before, start);
              } catch (Exception e) {
                view.showError();
              }
            } else {
              GroupScheduleView view2 = activity.offlineSchedule;
              if (view2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("offlineSchedule");
                throw null;
              }
              view2.showError();
            }
            View view3 = activity.offlineSchedule;
            if (view3 == null) {
              Intrinsics.throwUninitializedPropertyAccessException("offlineSchedule");
              throw null;
            }
            view3.setVisibility(View.VISIBLE);
            View view4 = activity.offlineSchedule;
            if (view4 == null) {
              Intrinsics.throwUninitializedPropertyAccessException("offlineSchedule");
              throw null;
            }
            view4.bringToFront();
            View view5 = activity.launchCover;
            if (view5 == null) {
              Intrinsics.throwUninitializedPropertyAccessException("launchCover");
              throw null;
            }
            // Raised after the schedule, so the cover stays above it while hideLaunchCover runs.
            view5.bringToFront();
            activity.hideLaunchCover();
          }
          break;
        case 1:
          MainActivity activity2 = this.activity;
          View view6 = activity2.launchCover;
          if (view6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("launchCover");
            throw null;
          }
          ViewParent parent = view6.getParent();
          // Removal needs a ViewGroup parent; once the cover is detached the parent is null and
          // nothing happens.
          ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
          if (group != null) {
            View view7 = activity2.launchCover;
            if (view7 == null) {
              Intrinsics.throwUninitializedPropertyAccessException("launchCover");
              throw null;
            }
            group.removeView(view7);
          }
          break;
        case 2:
          MainActivity activity3 = this.activity;
          AtomicBoolean atomicBoolean = activity3.refreshInFlight;
          try {
            SchoolApiClient apiClient = activity3.apiClient;
            if (apiClient == null) {
              Intrinsics.throwUninitializedPropertyAccessException("apiClient");
              throw null;
            }
            RefreshResult refreshResult = apiClient.refresh();
            RefreshStatus refreshStatus = refreshResult.status;
            // UPDATED and NOT_MODIFIED both count as success for the follow-up calls; only UPDATED
            // reschedules reminders and posts the UI step.
            if (refreshStatus == RefreshStatus.UPDATED || refreshStatus == RefreshStatus.NOT_MODIFIED) {
              AppStorage storage4 = activity3.storage;
              if (storage4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("storage");
                throw null;
              }
              String str2 = storage4.prefs.getString("fcm_token", "");
              String token = str2 != null ? str2 : "";
              // A stored non-blank FCM token is registered together with the refresh payload.
              if (!StringsKt.isBlank(token)) {
                SchoolApiClient apiClient2 = activity3.apiClient;
                if (apiClient2 == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("apiClient");
                  throw null;
                }
                apiClient2.registerFcmToken(refreshResult.payload, token);
              }
              AppStorage storage5 = activity3.storage;
              if (storage5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("storage");
                throw null;
              }
              long pendingAnnouncementId = storage5.prefs.getLong("pending_announcement_id", 0L);
              // A positive pending announcement id is reported as opened, but only when a
              // non-blank CSRF token is stored; the post's boolean result decides whether the id
              // is cleared.
              if (pendingAnnouncementId > 0) {
                SchoolApiClient apiClient3 = activity3.apiClient;
                if (apiClient3 == null) {
                  Intrinsics.throwUninitializedPropertyAccessException("apiClient");
                  throw null;
                }
                AppStorage reminderStore = apiClient3.storage;
                boolean acknowledged = false;
                if (pendingAnnouncementId > 0) {
                  String str3 = reminderStore.prefs.getString("csrf_token", "");
                  String str4 = str3 != null ? str3 : "";
                  if (!StringsKt.isBlank(str4)) {
                    String notificationOpenedPayload = new JSONObject()
                        .put("announcement_id", pendingAnnouncementId)
                        .toString();
                    String csrf = reminderStore.prefs.getString("csrf_token", "");
                    acknowledged =
                        apiClient3.post("https://app.example/api/app/v1/notification-opened.php",
                            csrf != null ? csrf : "", notificationOpenedPayload);
                  }
                }
                if (acknowledged) {
                  AppStorage storage6 = activity3.storage;
                  if (storage6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("storage");
                    throw null;
                  }
                  SharedPreferences preferences = storage6.prefs;
                  // The id is removed only if it is still the one reported, so an id stored during
                  // the post is kept.
                  if (preferences.getLong("pending_announcement_id", 0L) == pendingAnnouncementId) {
                    preferences.edit().remove("pending_announcement_id").apply();
                  }
                }
              }
            }
            if (refreshStatus == RefreshStatus.UPDATED) {
              LessonReminderScheduler scheduler = LessonReminderScheduler.INSTANCE;
              Context context = activity3.getApplicationContext();
              AppStorage storage7 = activity3.storage;
              if (storage7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("storage");
                throw null;
              }
              // Alarms are rebuilt from the updated timetable before the UI step is queued.
              scheduler.scheduleAll(context, storage7);
              // PostedTask with action 3 runs on the UI thread with the refresh result.
              activity3.runOnUiThread(new PostedTask(3, activity3, refreshResult));
            }
          } finally {
            // Runs on every path, exceptions included, so the flag never stays set after this
            // attempt.
            atomicBoolean.set(false);
          }
          break;
        case 3:
          MainActivity activity4 = this.activity;
          // Web content is not shown while a navigation is pending or after destroy.
          if (!activity4.destroyed && !activity4.navigationPending) {
            MainActivity.showWebContent(activity4);
          }
          break;
        default:
          MainActivity activity5 = this.activity;
          if (!activity5.destroyed) {
            View view7 = activity5.offlineSchedule;
            if (view7 == null) {
              Intrinsics.throwUninitializedPropertyAccessException("offlineSchedule");
              throw null;
            }
            // The dashboard reloads only while the offline schedule is on screen.
            if (view7.getVisibility() == View.VISIBLE) {
              activity5.reloadDashboard();
            }
            // refreshIfNeeded(true) runs whether or not the dashboard reloaded.
            activity5.refreshIfNeeded(true);
          }
          break;
      }
    } catch (Throwable thrown) {
      // sneakyThrow never returns; the throw only gives the statement a form Java accepts, and the
      // original Throwable propagates unwrapped.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows checked exceptions unchanged without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
