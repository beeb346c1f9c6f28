/*
 * Ends a lesson session on the server from a broadcast, then shows a notification for the outcome
 * and finishes the receiver's PendingResult. The context, ids, lesson name and pending result are
 * captured at construction and read once in run. Success also marks the session completed in local
 * storage and reschedules lesson reminders from that storage.
 */
package app.offline;

import android.content.BroadcastReceiver;
import android.content.Context;

import app.api.SchoolApiClient;
import app.notify.NotificationParcelHelper;
import com.evdavia.evdavia_webview.SessionActionReceiver;
import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

import java.util.Objects;

public final class SessionEndTask implements Runnable {
    public final Context context;
    public final long sessionId;
    public final String sessionKey;
    public final String lessonName;
    public final BroadcastReceiver.PendingResult pendingResult;

    public SessionEndTask(Context context, long sessionId, String sessionKey, String lessonName, BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.sessionId = sessionId;
        this.sessionKey = sessionKey;
        this.lessonName = lessonName;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        Context context = this.context;
        long sessionId = this.sessionId;
        String sessionKey = this.sessionKey;
        String lessonName = this.lessonName;
        BroadcastReceiver.PendingResult pending = this.pendingResult;

        int i = SessionActionReceiver.STATE;
        try {
            // The application context, not the broadcast context, backs both the storage and the
            // API client.
            AppStorage scheduleCache = new AppStorage(Objects.requireNonNull(context.getApplicationContext()), 1);
            SessionResult outcome = new SchoolApiClient(Objects.requireNonNull(context.getApplicationContext()), scheduleCache).endSession(sessionId, sessionKey);
            String serverMessage = outcome.message;
            
            // Branches on the ordinal of the returned status, so the cases follow that enum's
            // declaration order; an ordinal past 3 throws.
            switch (outcome.status.ordinal()) {
                case 0:
                    // The session is marked completed before reminders are rescheduled from the
                    // same storage object.
                    scheduleCache.markSessionCompleted(sessionId, sessionKey);
                    LessonReminderScheduler.INSTANCE.scheduleAll(context.getApplicationContext(), scheduleCache);
                    NotificationParcelHelper.showSimpleNotification(context, "تم إنهاء الحصة",
                            "تم إنهاء حصة " + lessonName + " وتحديث سجل الطلاب بنجاح.", sessionId);
                    break;
                case 1:
                    // A blank server message is replaced by fixed fallback text, here and in the
                    // failure branch.
                    NotificationParcelHelper.showSimpleNotification(context, "افتح تطبيق المدرسة",
                            StringsKt.isBlank(serverMessage) ? "انتهت جلسة الدخول، افتح التطبيق ثم حاول مرة أخرى." : serverMessage, sessionId);
                    break;
                case 2:
                case 3:
                    NotificationParcelHelper.showSimpleNotification(context, "لم يتم إنهاء الحصة",
                            StringsKt.isBlank(serverMessage) ? "تعذر إنهاء الحصة الآن؛ حاول مرة أخرى." : serverMessage, sessionId);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        } finally {
            // Runs even when the API call or storage throws, so the pending broadcast is always
            // finished; the exception still propagates afterwards.
            pending.finish();
        }
    }
}
