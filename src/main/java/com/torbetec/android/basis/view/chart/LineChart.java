/*
 * Draws the series as a thick polyline through the top centers of the bar rectangles BaseChart
 * computes, marking points with a colored ring around a white dot, and logs an analytics event
 * carrying a sleep insight before the base class handles each touch.
 */
package com.torbetec.android.basis.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.torbetec.android.basis.BasisApp;

public class LineChart extends BaseChart {

    private Paint fillPaint;
    private Paint dotPaint;
    private Paint linePaint;

    public LineChart(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.WHITE);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
    }

    @Override
    public void drawSeries(Canvas canvas, int visibleCount) {
        // The line takes the color for position 0 once, while each marker takes the color for its
        // own position.
        linePaint.setColor(getDataFillColor(0));
        for (int i = 0; i < visibleCount; i++) {
            if (values.get(i) != null) {
                fillPaint.setColor(getDataFillColor(i));
                // For each non-null point after the first, the segment back to the previous slot
                // is drawn before the previous point's marker, so the marker covers the segment
                // ends.
                if (i > 0) {
                    canvas.drawLine(barRects[i].centerX(), barRects[i].top, barRects[i - 1].centerX(), barRects[i - 1].top, linePaint);
                    canvas.drawCircle(barRects[i - 1].centerX(), barRects[i - 1].top, 10, fillPaint);
                    canvas.drawCircle(barRects[i - 1].centerX(), barRects[i - 1].top, 4, dotPaint);
                }
                // The last point, and a point before a gap, draw their own marker.
                if (i == values.size() - 1 || values.get(i + 1) == null) {
                    canvas.drawCircle(barRects[i].centerX(), barRects[i].top, 10, fillPaint);
                    canvas.drawCircle(barRects[i].centerX(), barRects[i].top, 4, dotPaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        BasisApp.INSTANCE.analytics.track("DatScrubber", insightFor("sleep"));
        return super.onTouchEvent(motionEvent);
    }
}
