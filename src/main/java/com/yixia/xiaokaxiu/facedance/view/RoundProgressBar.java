/*
 * Draws a dark-grey full ring with a yellow arc over it that starts at twelve o'clock. The arc's
 * sweep is the progress share of 360 degrees. setProgress clamps the value and requests a redraw.
 */
package com.yixia.xiaokaxiu.facedance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress, 0 to 100.
 */
public class RoundProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        // The value is clamped to 0..100, so 150 becomes 100 and -5 becomes 0. postInvalidate may
        // be called from any thread.
        this.progress = Math.max(0, Math.min(100, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, and the oval is inset by half a stroke so the
        // ring's outer edge meets the bounds. For example, a 200x100 view gives stroke 10 and an
        // oval from (5,5) to (195,95).
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(Color.DKGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.YELLOW);
        // -90 degrees is the top of the ring. A progress of 25 gives a 90 degree sweep.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
    }
}
