package com.evdavia.evdavia_webview;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.offline.SessionEndTask;

/**
 * Receives the "end lesson" action of the ongoing lesson notification. The server call runs off
 * the main thread; SessionEndTask finishes the broadcast on every path.
 */
public final class SessionActionReceiver extends BroadcastReceiver {
    /** Read by SessionEndTask when it starts. */
    public static int STATE;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"com.evdavia.evdavia_webview.FINISH_SESSION".equals(intent.getAction())) return;
        long scheduleId = intent.getLongExtra("schedule_id", 0L);
        String sessionDate = intent.getStringExtra("session_date");
        String groupName = intent.getStringExtra("group_name");
        int notificationId = intent.getIntExtra("notification_id", 0);
        // The ongoing notification goes at once; the outcome is posted as its own notification.
        if (notificationId > 0) context.getSystemService(NotificationManager.class).cancel(notificationId);
        PendingResult pending = goAsync();
        new Thread(new SessionEndTask(context, scheduleId, sessionDate != null ? sessionDate : "",
                groupName != null ? groupName : "", pending), "session-end").start();
    }
}
