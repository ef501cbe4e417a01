package com.alipay.face.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the verification SDK: the round window the face is seen through, drawn as a ring
 * of width {@code f} and height {@code g} in the colour {@code a} sets.
 */
public class CircleHoleView extends View {
    public int f;
    public int g;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleHoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        paint.setColor(Color.WHITE);
    }

    public void a(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(f > 0 ? f : getWidth(), g > 0 ? g : getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
    }
}
