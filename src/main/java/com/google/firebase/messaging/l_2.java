package com.google.firebase.messaging;

import android.view.View;

import com.evdavia.evdavia_webview.MainActivity;

/**
 * Kind 1 fetches the push token into the completion source (a = FirebaseMessaging, b = k1.i_2).
 * Kind 3 runs on the UI thread after an UPDATED refresh (a = MainActivity, b = its RefreshResult)
 * and shows the new schedule if the offline view is on screen.
 */
public final class l_2 implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public l_2(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            k1.r_2 task = ((k1.i_2) b).a;
            try {
                task.setResult(((FirebaseMessaging) a).token());
            } catch (Exception e) {
                task.setException(e);
            }
            return;
        }
        MainActivity activity = (MainActivity) a;
        if (!activity.destroyed && activity.offlineSchedule.getVisibility() == View.VISIBLE) {
            activity.showOfflineState();
        }
    }
}
