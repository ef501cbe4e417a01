package com.alipay.face.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the verification SDK: the countdown ring around the face, an arc of
 * progress / max of a circle.
 */
public class RoundProgressBar extends View {
    public static final int DEFAULT_COLOR = 0xFF1677FF;
    public int max = 100;
    public int progress;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setColor(DEFAULT_COLOR);
    }

    /** Colour. */
    public void i(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** Maximum. */
    public void j(int max) {
        this.max = max;
        invalidate();
    }

    /** Progress. */
    public void k(int progress) {
        this.progress = progress;
        invalidate();
    }

    /** Back to the default colour. */
    public void l() {
        i(DEFAULT_COLOR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (max > 0) {
            canvas.drawArc(4, 4, getWidth() - 4, getHeight() - 4, -90, 360f * progress / max, false, paint);
        }
    }
}
