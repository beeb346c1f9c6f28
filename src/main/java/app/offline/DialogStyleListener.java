/*
 * Styles an AlertDialog when it appears. It turns the window right-to-left, gives it a white
 * background with 20 dp rounded corners, and gives the positive, neutral and negative buttons
 * different text colours.
 */
package app.offline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evdavia.evdavia_webview.MainActivity;

public final class DialogStyleListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final MainActivity activity;

    public DialogStyleListener(AlertDialog dialog, MainActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    /**
     * Styling waits for the show event because the dialog's window content and buttons are created
     * during show. It styles the stored dialog and ignores the interface passed in.
     */
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog alertDialog = dialog;
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            GradientDrawable gradient = new GradientDrawable();
            gradient.setShape(GradientDrawable.RECTANGLE);
            gradient.setColor(Color.WHITE);
            gradient.setCornerRadius(activity.dpToPx(20));
            window.setBackgroundDrawable(gradient);
        }
        // -1, -3 and -2 are the framework's positive, neutral and negative button ids; a button is
        // recoloured only when getButton returns it.
        TextView saveButton = alertDialog.getButton(-1);
        if (saveButton != null) saveButton.setTextColor(Color.rgb(10, 126, 101));
        TextView testButton = alertDialog.getButton(-3);
        if (testButton != null) testButton.setTextColor(Color.rgb(33, 92, 176));
        TextView cancelButton = alertDialog.getButton(-2);
        if (cancelButton != null) cancelButton.setTextColor(Color.rgb(86, 101, 124));
    }
}
