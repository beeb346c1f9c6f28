/*
 * Handles the button click of two permission dialogs in MainActivity, chosen by action. Action 0
 * tries to open a vendor screen for background running or auto-start and falls back to the app
 * settings. Any other action marks notification setup as done and opens the app's notification
 * settings, again falling back to the app settings.
 */
package app.offline;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;

import com.evdavia.evdavia_webview.MainActivity;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {
  public final int action;
  public final MainActivity activity;

  public PermissionDialogListener(MainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    MainActivity activity = this.activity;
    switch (this.action) {
      case 0:
        // Candidate vendor settings screens, tried in order.
        ComponentName[] componentNames =
        new ComponentName[] {
            new ComponentName(
                "com.coloros.oppoguardelf",
                "com.coloros.powermanager.fuelgaue.PowerAppsBgSetting"),
            new ComponentName(
                "com.coloros.safecenter",
                "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName(
                "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
  };
        for (ComponentName componentName : ArraysKt.asList(componentNames)) {
          Intent intent = new Intent().setComponent(componentName);
          // resolveActivity skips components not present on this device; a resolved screen that
          // still fails to start, for example with a SecurityException, moves on to the next
          // candidate.
          if (intent.resolveActivity(activity.getPackageManager()) != null) {
            try {
              activity.startActivity(intent);
              return;
            } catch (Exception ignored) {
            }
          }
        }
        // Reached only when no candidate started.
        activity.openAppSettings();
        break;
      default:
        AppStorage storage = activity.storage;
        if (storage == null) {
          Intrinsics.throwUninitializedPropertyAccessException("storage");
          throw null;
        }
        // Stored before any launch, so setup counts as completed even if no settings screen opens.
        storage.prefs.edit().putBoolean("notification_setup_completed_v3", true).apply();
        // Android 8 and later take the package from the standard extra; earlier releases use the
        // app_package and app_uid extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          Intent intent2 = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
          intent2.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
          Intent intent3 = intent2;
          try {
            activity.startActivity(intent3);
          } catch (Exception e) {
            activity.openAppSettings();
          }
        } else {
          Intent intent4 = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
          intent4.putExtra("app_package", activity.getPackageName());
          intent4.putExtra("app_uid", activity.getApplicationInfo().uid);
          Intent intent5 = intent4;
          try {
            activity.startActivity(intent5);
          } catch (Exception e) {
            activity.openAppSettings();
          }
        }
        break;
    }
  }
}
