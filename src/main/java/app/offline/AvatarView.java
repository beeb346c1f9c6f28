/*
 * Image view that crops its picture to a rounded rectangle and draws a white border over it, with
 * corner radius and stroke width scaled from density-independent units.
 */
package app.offline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

public final class AvatarView extends ImageView {
    public final Paint borderPaint;
    public final RectF bounds;
    /**
     * Scaled by display density, for example 15 dp gives 30 px at density 2.
     */
    public final float cornerRadius = getResources().getDisplayMetrics().density * 15.0f;

    public AvatarView(Context context) {
        super(context);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // -1 as an ARGB int is opaque white.
        paint.setColor(-1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 3.0f);
        this.borderPaint = paint;
        this.bounds = new RectF();
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setBackgroundColor(0);
        setElevation(getResources().getDisplayMetrics().density * 3.0f);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        this.bounds.set(0.0f, 0.0f, getWidth(), getHeight());
        // The clip is saved and restored so it shapes only the image; the border below is drawn
        // without it.
        int checkpoint = canvas.save();
        Path path = new Path();
        path.addRoundRect(this.bounds, this.cornerRadius, this.cornerRadius, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(checkpoint);
        // A stroke is centered on its path, so insetting by half the width keeps the whole border
        // inside the view; with a 6 px stroke the rectangle starts at 3 px.
        float inset = this.borderPaint.getStrokeWidth() / 2.0f;
        this.bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float f = this.cornerRadius;
        canvas.drawRoundRect(this.bounds, f, f, this.borderPaint);
    }
}
