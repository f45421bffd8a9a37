/*
 * Draws each present data point as a filled bar outlined in dark brown, using the bar rectangles
 * BaseChart computes on each draw, and logs an analytics event carrying an activity insight before
 * the base class handles each touch.
 */
package com.torbetec.android.basis.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.R;

public class BarChart extends BaseChart {

    private Paint fillPaint;
    private Paint strokePaint;

    public BarChart(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(getResources().getColor(R.color.dark_brown));
        strokePaint.setStrokeWidth(1);
    }

    @Override
    public void drawSeries(Canvas canvas, int visibleCount) {
        // Only the first visibleCount bars are drawn, so the reveal animation grows the chart from
        // the left, and a null value leaves an empty slot.
        for (int i = 0; i < visibleCount; i++) {
            if (values.get(i) != null) {
                fillPaint.setColor(getDataFillColor(i));
                canvas.drawRect(barRects[i], fillPaint);
                // The outline is drawn after the fill so it stays on top.
                canvas.drawRect(barRects[i], strokePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        BasisApp.INSTANCE.analytics.track("DatScrubber", insightFor("activity"));
        return super.onTouchEvent(motionEvent);
    }
}
