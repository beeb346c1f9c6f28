/*
 * Handles the save and test buttons of the lesson reminder dialog, reading both reminder
 * checkboxes at click time. Index 0 only applies the two choices. Any other index applies them
 * too, then finds the saved lesson schedule whose next start comes soonest and schedules a test
 * reminder for it three seconds from now. A toast then reports either that the test was scheduled
 * or that no usable schedule was found.
 */
package app.offline;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Toast;

import com.evdavia.evdavia_webview.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

public final class ReminderButtonListener implements DialogInterface.OnClickListener {
    /**
     * 0 takes the save path; any other value takes the test path.
     */
    public final int buttonIndex;
    public final MainActivity activity;
    public final CheckBox reminderBeforeBox;
    public final CheckBox reminderAtStartBox;

    public ReminderButtonListener(MainActivity activity, CheckBox reminderBeforeBox, CheckBox reminderAtStartBox, int buttonIndex) {
        this.buttonIndex = buttonIndex;
        this.activity = activity;
        this.reminderBeforeBox = reminderBeforeBox;
        this.reminderAtStartBox = reminderAtStartBox;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (buttonIndex) {
            case 0: {
                activity.applyLessonReminders(reminderBeforeBox.isChecked(), reminderAtStartBox.isChecked());
                return;
            }
            default: {
                activity.applyLessonReminders(reminderBeforeBox.isChecked(), reminderAtStartBox.isChecked());

                LessonReminderScheduler scheduler = LessonReminderScheduler.INSTANCE;
                Context applicationContext = activity.getApplicationContext();
                applicationContext.getClass();
                AppStorage storage = activity.storage;
                if (storage == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("storage");
                    throw null;
                }

                // Parsing, choosing and scheduling all hold the LessonReminderScheduler
                // singleton's lock, so they do not interleave with other code synchronized on it.
                boolean scheduled = false;
                synchronized (scheduler) {
                    // Pick the saved schedule whose next start comes first
                    Iterator<LessonSession> iterator = LessonReminderScheduler.parseSchedule(storage).iterator();
                    LessonSession earliest = null;
                    if (iterator.hasNext()) {
                        earliest = iterator.next();
                        if (iterator.hasNext()) {
                            LessonSession earliestNext = LessonReminderScheduler.findNextSession(earliest, "start", System.currentTimeMillis());
                            // A schedule with no upcoming start ranks as Long.MAX_VALUE, so it
                            // loses to any that has one, and the strict comparison keeps the first
                            // of equal times. Example: next starts of 900, 600 and none pick the
                            // second schedule.
                            long earliestTime = earliestNext != null ? earliestNext.startAt : Long.MAX_VALUE;
                            do {
                                LessonSession candidate = iterator.next();
                                LessonSession candidateNext = LessonReminderScheduler.findNextSession(candidate, "start", System.currentTimeMillis());
                                long candidateTime = candidateNext != null ? candidateNext.startAt : Long.MAX_VALUE;
                                if (earliestTime > candidateTime) {
                                    earliest = candidate;
                                    earliestTime = candidateTime;
                                }
                            } while (iterator.hasNext());
                        }
                    }
                    if (earliest != null) {
                        // The winner's next session is looked up again; it is null when no
                        // schedule has an upcoming start, and then nothing is scheduled.
                        LessonSession nextSession = LessonReminderScheduler.findNextSession(earliest, "start", System.currentTimeMillis());
                        if (nextSession != null) {
                            // The reminder is tagged "test" and set to fire 3000 ms from now.
                            LessonReminderScheduler.scheduleReminder(applicationContext, nextSession, "test", System.currentTimeMillis() + 3000L, false);
                            scheduled = true;
                        }
                    }
                }
                // An empty schedule list, or one with no upcoming start, ends here with a warning
                // instead of the confirmation toast.
                if (!scheduled) {
                    Toast.makeText(activity, "اتصل بالإنترنت مرة واحدة لحفظ جدول المجموعات", Toast.LENGTH_LONG).show();
                    return;
                }

                Toast.makeText(activity, "سيظهر إشعار تجريبي خلال 3 ثوانٍ", Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}
