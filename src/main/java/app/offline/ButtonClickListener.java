/*
 * Routes a button click to a callback held on a GroupScheduleView, chosen by the action code given
 * at construction; the callbacks are read at click time, so ones assigned later still apply.
 */
package app.offline;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ButtonClickListener implements View.OnClickListener {
    public final int action;
    public final GroupScheduleView scheduleView;

    public ButtonClickListener(GroupScheduleView group, int action) {
        this.action = action;
        this.scheduleView = group;
    }

    @Override
    public final void onClick(View v) {
        // Codes 0 and 1 both run onRetry and every other code runs onReminderSettings; a null
        // callback makes the click do nothing.
        switch (action) {
            case 0:
                Function0<Unit> onRetry = scheduleView.onRetry;
                if (onRetry != null) {
                    onRetry.invoke();
                }
                break;
            case 1:
                Function0<Unit> onRetry2 = scheduleView.onRetry;
                if (onRetry2 != null) {
                    onRetry2.invoke();
                }
                break;
            default:
                Function0<Unit> onReminder = scheduleView.onReminderSettings;
                if (onReminder != null) {
                    onReminder.invoke();
                }
                break;
        }
    }
}
