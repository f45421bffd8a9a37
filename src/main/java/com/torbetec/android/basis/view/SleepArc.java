/*
 * Strokes a thin brown arc across the view's full width, rising from both bottom corners toward
 * the top center as a quadratic curve.
 */
package com.torbetec.android.basis.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.torbetec.android.basis.R;

/**
 *
 * Draw the arc for the sleep chart
 */
public class SleepArc extends View {

    private Paint paint;
    private Path path;

    public SleepArc(Context context) {
        super(context);
        initialize();
    }

    public SleepArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SleepArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {

        // Anti-aliased 1 px stroke with round caps and no fill, so only the curve outline is
        // drawn.
        paint = new Paint();

        paint.setColor(getResources().getColor(R.color.brown_text));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setDither(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        path = new Path();

    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        int startX = 0;
        int startY = getHeight();
        int stopX = getWidth();
        int stopY = getHeight();
        int midPointX = (startX + stopX) / 2;
        int midPointY = 0;

        path.moveTo(startX, startY);
        // The control point sits at top center, but a quadratic curve only gets halfway to it: at
        // height 100 the peak is at y 50.
        path.quadTo(midPointX, midPointY, stopX, stopY);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A fresh path is made whenever the size changes, since the coordinates come from width
        // and height.
        path = new Path();
    }


}
