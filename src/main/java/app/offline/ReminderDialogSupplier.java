/*
 * Supplies deferred actions to the activity as Kotlin Function0 objects. The dialog path builds a
 * right-to-left white panel with two styled checkboxes, preset from the stored reminder
 * preferences. It wraps the panel in an AlertDialog with save, test and cancel buttons. Save and
 * test are ReminderButtonListener instances that share the same two checkboxes and differ only in
 * index. Styling waits for a DialogStyleListener that runs when the dialog shows.
 */
package app.offline;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.evdavia.evdavia_webview.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 reloads the dashboard; any other kind builds and shows the reminder settings dialog. Both
 * paths return Unit.INSTANCE.
 */
public final class ReminderDialogSupplier implements Function0<Unit> {
    public final int kind;
    public final MainActivity activity;

    public ReminderDialogSupplier(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        switch (kind) {
            case 0: {
                Unit unitValue = Unit.INSTANCE;
                MainActivity mainActivity = activity;
                mainActivity.reloadDashboard();
                return unitValue;
            }
            default: {
                Unit unitValue2 = Unit.INSTANCE;
                MainActivity activity2 = activity;
                // No dialog is built for a destroyed or finishing activity, since the dialog needs
                // the activity's live window.
                if (activity2.destroyed || activity2.isFinishing()) return unitValue2;
                LinearLayout linearLayout = new LinearLayout(activity2);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                linearLayout.setPadding(activity2.dpToPx(22), activity2.dpToPx(4), activity2.dpToPx(22), activity2.dpToPx(6));
                linearLayout.setBackgroundColor(Color.WHITE);

                CheckBox checkBefore = new CheckBox(activity2);
                checkBefore.setText("قبل موعد الدرس بـ15 دقيقة");
                checkBefore.setTextSize(17.5f);
                checkBefore.setTypeface(Typeface.DEFAULT_BOLD);
                checkBefore.setTextColor(Color.rgb(17, 34, 61));
                AppStorage storage = activity2.storage;
                if (storage == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("storage");
                    throw null;
                }
                // The box starts from the saved preference, and is unchecked when the key was
                // never written.
                checkBefore.setChecked(storage.prefs.getBoolean("lesson_reminder_before_15_minutes", false));
                checkBefore.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                checkBefore.setMinHeight(activity2.dpToPx(58));
                checkBefore.setPadding(activity2.dpToPx(14), activity2.dpToPx(8), activity2.dpToPx(14), activity2.dpToPx(8));
                // ColorStateList uses the first entry whose state set matches. The empty set
                // matches every state, so it must stay last or the checked colour would never
                // apply.
                checkBefore.setButtonTintList(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                    new int[]{Color.rgb(22, 157, 126), Color.rgb(112, 132, 157)}
                ));
                checkBefore.setBackground(activity2.buildOfflineCardBackground());

                CheckBox checkStart = new CheckBox(activity2);
                checkStart.setText("عند بدء المجموعة");
                checkStart.setTextSize(17.5f);
                checkStart.setTypeface(Typeface.DEFAULT_BOLD);
                checkStart.setTextColor(Color.rgb(17, 34, 61));
                AppStorage storage2 = activity2.storage;
                if (storage2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("storage");
                    throw null;
                }
                checkStart.setChecked(storage2.prefs.getBoolean("lesson_reminder_at_start", false));
                checkStart.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                checkStart.setMinHeight(activity2.dpToPx(58));
                checkStart.setPadding(activity2.dpToPx(14), activity2.dpToPx(8), activity2.dpToPx(14), activity2.dpToPx(8));
                checkStart.setButtonTintList(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                    new int[]{Color.rgb(22, 157, 126), Color.rgb(112, 132, 157)}
                ));
                checkStart.setBackground(activity2.buildOfflineCardBackground());

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Only the first box gets the 10 dp bottom margin, which spaces it from the
                // second; the second box gets new params with no margin.
                layoutParams.bottomMargin = activity2.dpToPx(10);

                linearLayout.addView(checkBefore, layoutParams);
                linearLayout.addView(checkStart, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ));

                // Save and test read the same two CheckBox objects, so each sees whatever was
                // ticked when pressed; index 0 saves and 1 runs the test. Cancel has no listener
                // and just closes the dialog without saving.
                AlertDialog dialog = new AlertDialog.Builder(activity2, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("🔔 جرس مواعيد المجموعات")
                    .setView(linearLayout)
                    .setPositiveButton("حفظ", new ReminderButtonListener(activity2, checkBefore, checkStart, 0))
                    .setNeutralButton("تجربة الآن", new ReminderButtonListener(activity2, checkBefore, checkStart, 1))
                    .setNegativeButton("إلغاء", null)
                    .create();

                // The show listener is set before show() so the styling runs once the window and
                // buttons first exist.
                dialog.setOnShowListener(new DialogStyleListener(dialog, activity2));
                dialog.show();
                return unitValue2;
            }
        }
    }
}
