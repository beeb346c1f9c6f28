package app.offline;

import android.view.View;

import com.evdavia.evdavia_webview.MainActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Kind 1 fetches the push token into the completion source (target = FirebaseMessaging,
 * argument = TaskCompletionSource).
 * Kind 3 runs on the UI thread after an UPDATED refresh (target = MainActivity, argument = its
 * RefreshResult) and shows the new schedule if the offline view is on screen.
 */
public final class PostedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public PostedTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            Task task = ((TaskCompletionSource) argument).task;
            try {
                task.setResult(((FirebaseMessaging) target).token());
            } catch (Exception e) {
                task.setException(e);
            }
            return;
        }
        MainActivity activity = (MainActivity) target;
        if (!activity.destroyed && activity.offlineSchedule.getVisibility() == View.VISIBLE) {
            activity.showOfflineState();
        }
    }
}
