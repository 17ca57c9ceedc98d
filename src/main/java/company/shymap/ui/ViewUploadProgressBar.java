/*
 * Draws a half-ring gauge: a white upper semicircle with a green arc over it that grows from left
 * to right in proportion to progress out of 100. The stroke is 30 percent of the view height and
 * is recomputed, with the bounds, on every size change.
 */
package company.shymap.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ViewUploadProgressBar extends View {

    private int progress = 0;

    Paint paint;
    RectF oval;
    float strokeWidth;

    public ViewUploadProgressBar(Context context) {
        super(context);
        init();
    }

    public ViewUploadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewUploadProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        oval = new RectF();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        strokeWidth = h * 0.3f;
        paint.setStrokeWidth(strokeWidth);
        // Inset by half the stroke on each side so the thick line stays inside the view; the
        // bounds form a square of side w.
        oval.set(strokeWidth / 2, strokeWidth / 2, w - strokeWidth / 2, w - strokeWidth / 2);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(0xffffffff);
        // An angle of -180 starts at the left, and sweeping 180 degrees clockwise runs across the
        // top to the right.
        canvas.drawArc(oval, -180, 180, false, paint);
        paint.setColor(0xff8cc63f);
        // Computed in integers before conversion to float; for example, progress 50 gives 90
        // degrees and 33 gives 59.
        float angle = 180 * progress / 100;
        canvas.drawArc(oval, -180, angle, false, paint);
    }
}
