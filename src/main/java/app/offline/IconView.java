/*
 * Draws one filled placeholder shape for its IconType inside the largest centred square the view
 * allows. The paint colour is fixed in the constructor, and the view is hidden from accessibility
 * services.
 */
package app.offline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** A plain placeholder icon: one solid shape per type, in a colour of its own. */
public final class IconView extends View {
    public final IconType type;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IconView(Context context, IconType type) {
        super(context);
        this.type = type;
        switch (type) {
            case CALENDAR:
                paint.setColor(Color.rgb(35, 167, 131));
                break;
            case WIFI_OFF:
                paint.setColor(Color.rgb(214, 69, 65));
                break;
            default:
                paint.setColor(Color.rgb(33, 92, 176));
                break;
        }
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shape uses the shorter side so it stays square and centred; for example, a 100×60
        // view gives size 60, left 20 and top 0.
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        if (type == IconType.CALENDAR) {
            canvas.drawRoundRect(left, top, left + size, top + size, size / 5f, size / 5f, paint);
        } else if (type == IconType.WIFI_OFF) {
            // The oval's box is twice as tall as the square, so its centre sits at the square's
            // bottom edge. The 90° wedge from 225° to 315° then fans upward from that point to the
            // top.
            canvas.drawArc(left, top, left + size, top + size * 2f, 225f, 90f, true, paint);
        } else {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, paint);
        }
    }
}
