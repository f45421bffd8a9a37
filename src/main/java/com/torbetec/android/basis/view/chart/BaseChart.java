/*
 * Custom view that gives each data value an equal-width slot across its drawing rectangle, leaving
 * 10 px at each side, and lets subclasses paint the series into those slots. Each draw recomputes
 * the bounds, then the bar centers, then the bar rectangles. It then paints the background, the
 * grid, the series and, once every bar is revealed, a vertical selection line. scheduleReveal
 * animates the series in by raising visibleCount on timed steps. Touches and setDataValues set
 * selectedIndex and pass the new index to the registered listeners.
 */
package com.torbetec.android.basis.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.torbetec.android.basis.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseChart extends View {

    private static final float LEFT_PADDING = 10;
    private static final float RIGHT_PADDING = 10;
    private static final int NUM_INITIAL_BARS = 10;
    private static final int DELAY_MS = 20;
    private int dataFillColor;
    private Paint gridPaint;
    protected RectF[] barRects = new RectF[0];
    protected List<Float> values = new ArrayList<Float>();
    /**
     * Index into barRects of the selected bar, or null when nothing is selected.
     */
    protected Integer selectedIndex;
    protected JSONObject insight;
    private Paint backgroundPaint;
    private Paint selectionPaint;
    private Rect bounds = new Rect();
    private float yAxisMaxValue = 100;
    private int visibleCount;
    /**
     * Midpoints of each bar.
     */
    private float[] barCenters = new float[0];
    private Set<OnSelectedIndexListener> listeners = new HashSet<OnSelectedIndexListener>();

    public BaseChart(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(getResources().getColor(R.color.light_separator));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(0);
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.WHITE);
        selectionPaint = new Paint();
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setColor(getResources().getColor(R.color.dark_brown));
        selectionPaint.setStrokeWidth(3);
    }

    /**
     * Returns the single color set by setDataFillColor, whatever the position.
     */
    public int getDataFillColor(int position) {
        return dataFillColor;
    }

    /**
     * The object is built on the first call only, so later calls return it with the first insight
     * type even when another type is passed.
     */
    protected JSONObject insightFor(String insightType) {
        if (insight == null) {
            insight = new JSONObject();
            try {
                insight.put("InsightType", insightType);
            } catch (JSONException e) {
            }
        }
        return insight;
    }

    protected void computeBarRects() {
        float barWidth = getBarWidth();
        // A value equal to yAxisMaxValue reaches 90 px below the top of the bounds.
        float heightAvailable = bounds.height() - 90;
        barRects = new RectF[values.size()];
        for (int i = 0; i < values.size(); i++) {
            RectF barRect = new RectF();
            barRect.left = barCenters[i] - barWidth / 2;
            barRect.right = barRect.left + barWidth;
            barRect.bottom = bounds.bottom;
            float heightRatio = 0;
            try {
                // A null value throws on unboxing, and the catch leaves the ratio at 0, so that
                // bar has no height. Example: a height of 290 gives 200 px usable, and a value of
                // 50 against 100 puts the top 100 px above the bottom.
                heightRatio = values.get(i) / yAxisMaxValue;
            } catch (Exception e) {
            }
            barRect.top = bounds.bottom - heightRatio * heightAvailable;
            barRects[i] = barRect;
        }
    }

    protected void drawGrid(Canvas canvas) {
        gridPaint.setStrokeWidth(1);
        // Draw horizontal lines
        float rowHeight = bounds.height() / 10;
        for (int i = 1; i < 10; i++) {
            float y = bounds.top + i * rowHeight;
            canvas.drawLine(bounds.left, y, bounds.right, y, gridPaint);
        }
        // Draw vertical lines
        float columnWidth = bounds.width() / 10;
        for (int i = 1; i < 10; i++) {
            float x = i * columnWidth + bounds.left;
            canvas.drawLine(x, bounds.top, x, bounds.bottom, gridPaint);
        }
    }

    /**
     * Draws the series onto the canvas.
     *
     * @param canvas       The canvas.
     * @param visibleCount The number of bars we want to draw, starting from the first one.
     */
    protected abstract void drawSeries(Canvas canvas, int visibleCount);

    /**
     * Adds an entry to the observer set.
     *
     * @throws IllegalArgumentException If entry was null.
     */
    public void addListener(OnSelectedIndexListener listener) {
        // Locking the set here and in notifyListeners makes an add wait for a running
        // notification; a listener already present is kept once.
        synchronized (listeners) {
            if (listener == null)
                throw new IllegalArgumentException();
            listeners.add(listener);
        }
    }

    protected void updateBounds() {
        Rect canvasBounds = new Rect();
        getDrawingRect(canvasBounds);
        bounds.left = canvasBounds.left + 0;
        bounds.bottom = canvasBounds.bottom + 0;
        bounds.right = canvasBounds.right + 0;
        bounds.top = canvasBounds.top + 0;
    }

    /**
     * Each tick reveals one more bar when there are fewer than 10 values, otherwise a tenth of the
     * values, clamped to the total. It reposts itself 20 ms later until all bars are visible.
     * Example: 25 values step by 2, reach 24 after 12 ticks and 25 on the 13th.
     */
    public void scheduleReveal(int offset) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (values.size() < NUM_INITIAL_BARS)
                    visibleCount = Math.min(visibleCount + 1, values.size());
                else {
                    visibleCount += values.size() / NUM_INITIAL_BARS;
                    if (visibleCount > values.size()) {
                        visibleCount = values.size();
                    }
                }
                if (visibleCount < values.size())
                    scheduleReveal(DELAY_MS);
                postInvalidate();
            }
        }, offset);
    }

    protected void drawSelection(Canvas canvas) {
        if (selectedIndex != null) {
            canvas.drawLine(barRects[selectedIndex].centerX(), bounds.top, barRects[selectedIndex].centerX(), bounds.bottom, selectionPaint);
        }
    }

    protected void notifyListeners(int index) {
        synchronized (listeners) {
            for (OnSelectedIndexListener listener : listeners) {
                listener.onIndexSelected(index);
            }
        }
    }

    protected float[] computeBarCenters() {
        float barWidth = getBarWidth();
        // Bars touch with no gap. Example: a width of 220 with 10 values gives 20 px bars centered
        // at left+20, left+40 and so on.
        float firstBarCenter = bounds.left + LEFT_PADDING + barWidth / 2;
        barCenters = new float[values.size()];
        for (int i = 0; i < values.size(); i++) {
            barCenters[i] = firstBarCenter + i * barWidth;
        }
        return barCenters;
    }

    protected float getBarWidth() {
        return (bounds.width() - LEFT_PADDING - RIGHT_PADDING) / values.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Order matters: centers use the bounds, rectangles use the centers, and drawSeries,
        // drawSelection and touch handling read the rectangles.
        updateBounds();
        computeBarCenters();
        computeBarRects();

        canvas.drawRect(bounds, backgroundPaint);
        canvas.drawRect(bounds, gridPaint);

        drawGrid(canvas);

        drawSeries(canvas, visibleCount);

        // The selection line waits until the reveal has shown every bar.
        if (visibleCount == values.size())
            drawSelection(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        // Clearing first means a touch outside every bar leaves nothing selected and notifies no
        // listener; a hit goes through setSelectedIndex, which notifies.
        selectedIndex = null;
        for (int i = 0; i < barRects.length; i++) {
            if (barRects[i].left <= touchX && touchX < barRects[i].right) {
                setSelectedIndex(i);
                break;
            }
        }
        invalidate();
        // Returning true consumes the event, so the view keeps receiving the move events that let
        // a finger scrub across bars.
        return true;
    }

    public void setDataFillColor(int color) {
        dataFillColor = color;
    }

    public void setDataValues(List<Float> values) {
        // The list is kept by reference, not copied.
        this.values = values;

        // Find the index of maximum value
        Float maxValue = Float.NEGATIVE_INFINITY;
        int maxValueIndex = -1;
        for (int i = 0; i < this.values.size(); i++) {
            Float value = this.values.get(i);
            // Null and NaN entries are skipped, and the strict comparison keeps the first of equal
            // maxima: [3, null, 7, 7] selects index 2. An all-null list leaves the selection
            // unchanged.
            if (value != null && !value.isNaN() && value > maxValue) {
                maxValue = value;
                maxValueIndex = i;
            }
        }

        // Select by default the maximum value
        if (maxValueIndex >= 0) {
            setSelectedIndex(maxValueIndex);
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyListeners(this.selectedIndex);
    }

    public void setYAxisMaxValue(float yAxisMaxValue) {
        this.yAxisMaxValue = yAxisMaxValue;
    }

    public static interface OnSelectedIndexListener {

        /**
         * Gets fired anytime an index in the graph is selected.
         */
        public void onIndexSelected(int selectedIndex);
    }
}
