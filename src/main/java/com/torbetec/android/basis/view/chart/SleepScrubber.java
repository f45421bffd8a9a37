package com.torbetec.android.basis.view.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbetec.android.basis.R;
import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.util.SleepStageMapper;
import com.torbetec.android.basis.util.TypefaceLoader;
import com.torbetec.android.basis.web.data.WebActivityContent.SleepStage;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch scrubber showing details of the sleep stage under the finger.
 */
public class SleepScrubber extends View
{
	/** Selection box */
	private Rect selectionBox;
	/** Width of box */
	private final int boxWidth;
	/** Margin of box */
	private final int boxMargin;
	/** Padding inside box */
	private final int boxPadding;
	/** Width of stroke around box */
	private final int boxStroke;

	/** Width of triangle for selection line */
	private final int triangleWidth;
	/** Height of triangle for selection line */
	private final int triangleHeight;

	/** Paint for stroke around box */
	private Paint boxStrokePaint;

	/** Utc offset in minutes */
	private int utcOffset;

	/** Selection line */
	private Path guidePath;
	private Paint guidePaint;

	/** Selection triangle */
	private Path trianglePath;

	private Paint trianglePaint;

	/** Graph dimensions */
	private final int leftMargin;
	private final int rightMargin;
	private int chartWidth;
	private int rowHeight;

	private double pixelsPerMinute;

	private long chartRight;
	private int touchX;

	/** Text and icon */
	private String durationText;
	private String timeText;
	private String stageName;
	private Bitmap clockIcon;

	private Paint textPaint;

	/** Chart segments, one per stage */
	private List<StageSegment> segments;

	/** Bounds and dimensions */
	private Rect textBounds;

	/** Background of box */
	private Paint boxPaint;

	/** Highlight color */
	private int highlightColor;
	/** Turn off drawing */
	private boolean suppressDraw;

	public SleepScrubber(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		boxWidth = (int) getResources().getDimension(R.dimen.sleep_scrubber_box_width);
		boxMargin = (int) getResources().getDimension(R.dimen.sleep_scrubber_box_margin);
		boxPadding = (int) getResources().getDimension(R.dimen.sleep_scrubber_box_padding);
		boxStroke = (int) getResources().getDimension(R.dimen.sleep_scrubber_box_stroke);
		triangleWidth = (int) getResources().getDimension(R.dimen.sleep_scrubber_triangle_width);
		triangleHeight = (int) getResources().getDimension(R.dimen.sleep_scrubber_triangle_height);
		leftMargin = (int) getResources().getDimension(R.dimen.sleep_chart_left_margin);
		rightMargin = (int) getResources().getDimension(R.dimen.sleep_chart_right_margin);

		boxPaint = new Paint();
		boxPaint.setStyle(Style.FILL);
		boxPaint.setColor(Color.WHITE);
		boxPaint.setAntiAlias(true);

		trianglePaint = new Paint();
		trianglePaint.setStyle(Style.FILL);
		trianglePaint.setColor(getResources().getColor(R.color.dark_separator));
		trianglePaint.setAntiAlias(true);

		guidePaint = new Paint();
		guidePaint.setStyle(Style.STROKE);
		guidePaint.setStrokeWidth(2);
		guidePaint.setColor(getResources().getColor(R.color.dark_separator));
		guidePaint.setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
		guidePaint.setAntiAlias(true);

		boxStrokePaint = new Paint();
		boxStrokePaint.setStyle(Style.STROKE);
		boxStrokePaint.setStrokeWidth(boxStroke);
		boxStrokePaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(getResources().getDimension(R.dimen.sleep_small_textsize));
		textPaint.setTypeface(TypefaceLoader.loadFont(context, attrs));
		textPaint.setColor(getResources().getColor(R.color.grey_text));

		clockIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_icon_clock);

		textBounds = new Rect();
	}

	/**
	 * Taps are passed to us, and we compare these to the segments to
	 * return which stage we are over
	 */
	private StageSegment segmentAt(float x, float y)
	{
		StageSegment ret = null;

		for (StageSegment segment : segments)
		{
			// RectF.contains includes left and top but excludes right and bottom, so a shared edge
			// belongs to the later segment.
			if (segment.bounds.contains(x, y))
			{
				ret = segment;
				break;
			}
		}

		return ret;
	}

	public void setData(long startTime, long endTime, List<SleepStage> stages, int utcOffset)
	{
		// Dimensions
		rowHeight = getHeight() / SleepScrubber.ROW_COUNT;
		chartWidth = getWidth() - leftMargin - rightMargin;

		// Utc offset for getting the start date
		this.utcOffset = utcOffset;

		// The span is truncated to whole minutes as in SleepChart, so the segments line up with
		// its bars.
		float totalMinutesFloat = (endTime - startTime) / 60;
		double scale = chartWidth / totalMinutesFloat;

		pixelsPerMinute = scale;

		// Calc x position according to stage lengths
		segments = new ArrayList<StageSegment>();
		long leftBound = leftMargin;

		RectF bounds = null;
		for (SleepStage stage : stages)
		{
			// Segments span the full view height, and each one's right edge is the next one's
			// left. chartRight ends as the last right edge.
			long rightBound = leftBound + Math.round(stage.minutes * scale);
			chartRight = rightBound;
			bounds = new RectF(leftBound, 0, rightBound, getHeight());

			StageSegment segment = new StageSegment(stage, bounds);
			segments.add(segment);

			leftBound = rightBound;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Eat up the selection draw when the finger is lifted
		if (suppressDraw)
		{
			// Only the draw right after the finger lifts is skipped. selectionBox is cleared on
			// lift, so later redraws show no box either.
			suppressDraw = false;
			return;
		}

		// Draw box container and triangle
		if (selectionBox != null)
		{

			// Draw box
			canvas.drawRect(selectionBox, boxPaint);
			boxStrokePaint.setColor(getResources().getColor(R.color.dark_separator));
			canvas.drawLine(selectionBox.left, selectionBox.bottom, selectionBox.right, selectionBox.bottom, boxStrokePaint);
			// The width is set to 1 for the sides and separators and must be restored to boxStroke
			// before the coloured top edge.
			boxStrokePaint.setStrokeWidth(1);
			canvas.drawLine(selectionBox.left, selectionBox.top, selectionBox.left, selectionBox.bottom, boxStrokePaint);
			canvas.drawLine(selectionBox.right, selectionBox.top, selectionBox.right, selectionBox.bottom, boxStrokePaint);

			// Draw separators
			int xMin = selectionBox.left + boxPadding;
			int xMax = selectionBox.right - boxPadding;
			int height = selectionBox.bottom - selectionBox.top;
			// The box has three text rows: stage name, duration, and clock icon with time.
			int yRowHeight = height / 3;
			boxStrokePaint.setStrokeWidth(1);
			canvas.drawLine(xMin, (selectionBox.top + yRowHeight), xMax, (selectionBox.top + yRowHeight), boxStrokePaint);
			canvas.drawLine(xMin, (selectionBox.top + (yRowHeight * 2)), xMax, (selectionBox.top + (yRowHeight * 2)), boxStrokePaint);

			// Draw box top
			boxStrokePaint.setStrokeWidth(boxStroke);
			boxStrokePaint.setColor(highlightColor);
			canvas.drawLine(selectionBox.left, selectionBox.top, selectionBox.right, selectionBox.top, boxStrokePaint);

			// Draw selection line
			canvas.drawPath(guidePath, guidePaint);
			canvas.drawPath(trianglePath, trianglePaint);

			// Draw text
			textPaint.setColor(getResources().getColor(R.color.grey_text));
			textPaint.getTextBounds(stageName, 0, stageName.length(), textBounds);
			int yPos = selectionBox.top + (yRowHeight / 2) + (textBounds.height() / 2);
			canvas.drawText(stageName, xMin, (yPos), textPaint);
			yPos = selectionBox.top + (yRowHeight * 2) + (yRowHeight / 2) + (clockIcon.getHeight() / 2);
			canvas.drawText(timeText, xMin + clockIcon.getWidth() + 12, (yPos), textPaint);
			// The icon's bottom is aligned with the time text's baseline.
			canvas.drawBitmap(clockIcon, xMin, yPos - clockIcon.getHeight(), null);
			textPaint.getTextBounds(durationText, 0, durationText.length(), textBounds);
			yPos = selectionBox.top + yRowHeight + (yRowHeight / 2) + (textBounds.height() / 2);
			textPaint.setColor(highlightColor);
			canvas.drawText(durationText, xMin, (yPos), textPaint);
		}
	}

	/**
	 * Use Down action to draw the pane and Up action to remove it
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean eaten = false;

		// Draw on touch down
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			// Remove box and line, stop drawing
			selectionBox = null;
			suppressDraw = true;
			invalidate();
			eaten = true;
		}
		else // ACTION_DOWN or ACTION_MOVE
		{
			touchX = (int) event.getX();
			// chartRight is the last segment's excluded right edge, so it is outside the chart.
			if (touchX < leftMargin || touchX >= chartRight)
			{
				// Wasn't inside chart
				return false;
			}

			// Get the thing we are over
			StageSegment segment = segmentAt(event.getX(), event.getY());

			// When no segment is hit, the texts from the previous hit are kept.
			if (segment != null)
			{
				// Get text for that element
				durationText = DateUtils.formatDurationMinutes(segment.stage.minutes);

				stageName = getResources().getString(SleepStageMapper.getSleepTitle(segment.stage.type));
				highlightColor = getResources().getColor(SleepStageMapper.getSleepColor(segment.stage.type));

				// Get time for that element based on x pos
				float offset = event.getX() - segment.bounds.left;
				// Example: at 2 px/min, a finger 45 px into a segment rounds to 23 minutes, adding
				// 1380 seconds to the stage start.
				long minuteOffset = Math.round(offset / pixelsPerMinute);
				long touchTime = segment.stage.start_time.timestamp + (minuteOffset * 60);
				timeText = DateUtils.formatHourOffset(touchTime * 1000, utcOffset / 60.);
			}

			// Get drawing dimensions
			int left = touchX - (boxWidth / 2);
			int top = rowHeight / 2;
			int right = touchX + (boxWidth / 2);
			int bottom = (rowHeight * 3) - boxMargin;

			// The right clamp is applied first and the left clamp second, so on a chart narrower
			// than the box the left clamp wins.
			if (right > chartRight)
			{
				// Box is past the right edge, so pull it back inside
				left = ((int) chartRight - boxWidth) + boxMargin;
				right = ((int) chartRight) + boxMargin;
			}

			if (leftMargin > left)
			{
				// Box is past the left edge, so push it back inside
				left = leftMargin - boxMargin;
				right = leftMargin - boxMargin + boxWidth;
			}

			selectionBox = new Rect(left, top, right, bottom);

			// Draw guide path
			guidePath = new Path();
			// The dashed guide runs from just below the box area down through row 8.
			int startY = (rowHeight * 3) + 10;
			int endY = (rowHeight * 8) + 10;
			guidePath.moveTo(touchX, startY);
			guidePath.lineTo(touchX, endY);

			// Add a triangle
			trianglePath = new Path();
			float triangleLeft = touchX - triangleWidth;
			// The triangle base is clipped to the box width so it never sticks out past the box
			// sides.
			if (triangleLeft < left)
			{
				triangleLeft = left;
			}
			float triangleRight = touchX + triangleWidth;
			if (triangleRight > right)
			{
				triangleRight = right;
			}

			// Start at base
			trianglePath.moveTo(triangleLeft, bottom);
			// Apex
			trianglePath.lineTo(touchX, bottom + triangleHeight);
			// Base
			trianglePath.lineTo(triangleRight, bottom);
			// Back to start
			trianglePath.lineTo(triangleLeft, bottom);

			// Draw it
			invalidate();
			eaten = true;
		}

		return eaten;
	}

	/**
	 * Helper class for holding rects and stage info together
	 */
	private static class StageSegment
	{
		/** The stage this represents */
		private SleepStage stage;

		/** Rect represents the area for that stage within the graph */
		private RectF bounds;

		StageSegment(SleepStage stage, RectF bounds)
		{
			this.stage = stage;
			this.bounds = bounds;
		}
	}

	/**
	 * Number of rows in chart
	 */
	private static final int ROW_COUNT = 9;
}
