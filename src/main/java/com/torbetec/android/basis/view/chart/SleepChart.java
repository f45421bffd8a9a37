/*
 * Turns a night's sleep stages and events into a horizontal timeline and paints it. setSleepData
 * (day layout, 7 rows, chart starting at row 1) or setNightData (night layout, 9 rows, chart
 * starting at row 3) stores the mode and data. layoutChart converts seconds into pixel rectangles,
 * connector paths, tick paths and hour labels held in fields, and onDraw only paints those
 * precomputed shapes. setSleepData waits for onSizeChanged when the view has no height yet.
 * setNightData lays out at once and then places its arc using the rowHeight and stageEndX that
 * layout just set, so it needs a measured view.
 */
package com.torbetec.android.basis.view.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.torbetec.android.basis.R;
import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.util.TypefaceLoader;
import com.torbetec.android.basis.web.data.WebActivityContent.SleepEvent;
import com.torbetec.android.basis.web.data.WebActivityContent.SleepStage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sleep chart showing the sleep stages and toss &amp; turn events.
 */
public class SleepChart extends View
{
	/**
	 * Dimension resources are truncated to whole pixels; leftMargin is the x where the time axis
	 * starts, so the first stage, the entry boundary line and the asleep icon all sit on it.
	 */
	private final int cornerRadius;
	private final int leftMargin;
	private final int rightMargin;
	private final int textLeftMargin;

	/**
	 * Used twice: as the gap between the last background row and the x axis, and as the length of
	 * each hour tick below the axis.
	 */
	private final int hourScaleHeight;

	/** Size of each row */
	private int rowHeight;
	/** Number of rows in total. Depends on night vs day view */
	private int rowCount;
	/** Row index where the chart starts, depends on night vs day view */
	private int baseRow;

	/** Cached data to fill up at layout time */
	private long startTime;
	/**
	 * Times are epoch seconds: layoutChart multiplies them by 1000 for Date and divides their
	 * difference by 60 to get the minute scale.
	 */
	private long endTime;
	private List<SleepStage> stages;
	private List<SleepEvent> events;
	/**
	 * Offset from UTC in minutes, added to the start time to get local wall-clock hours for the
	 * labels.
	 */
	private int utcOffset;
	/** Record whether layout has been done */
	private boolean laidOut;

	/** Used to calculate the polygons */
	private int baseY;
	private int chartWidth;

	/**
	 * Right edge of the last stage bar; the awake icon, end label, right boundary line and arc end
	 * are all placed from it.
	 */
	private long stageEndX;

	/**
	 * One label per hour, at least two, starting with the local hour that contains the start time.
	 */
	private String[] hourLabels;
	/**
	 * Pixels between the hour mark before the start and the chart's left edge; hour ticks are
	 * shifted left by this amount.
	 */
	private int startOffset;
	private int hourWidth;

	// For night chart

	private String startLabel;
	private String endLabel;
	private String titleText;
	private String dateLabel;
	private Path arcPath;
	private Paint arcPaint;

	/**
	 * setSleepData and setNightData each decode their own pair of drawables into these fields.
	 */
	private Bitmap asleepIcon;
	private Bitmap awakeIcon;

	/**
	 * Indexed by background row: 0 rem, 1 light, 2 deep, 3 interruptions, 4 toss & turn;
	 * stageColors uses the same index for each row's background.
	 */
	private String[] stageLabels;
	private int[] stageColors;

	private Paint fillPaint;

	/**
	 * Recreated on each layoutChart call, so a new data set replaces the previous shapes rather
	 * than adding to them.
	 */
	private List<RectF> remRects;
	private Paint remPaint;
	private List<RectF> lightRects;
	private Paint lightPaint;
	private List<RectF> deepRects;
	private Paint deepPaint;
	private List<RectF> interruptionRects;
	private Paint interruptionPaint;
	private Paint separatorPaint;
	private Paint darkLinePaint;
	private Paint tossTurnPaint;
	private Paint unknownPaint;
	private Paint textPaint;

	private List<Path> boundaryPaths;
	private List<Path> tossTurnPaths;
	private List<RectF> unknownRects;

	private Path separatorPath;

	/**
	 * Scratch rectangle reused by every getTextBounds call in onDraw.
	 */
	private Rect textBounds;

	private Path hourLinePath;

	public SleepChart(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		cornerRadius = (int) getResources().getDimension(R.dimen.sleep_chart_corner_radius);
		leftMargin = (int) getResources().getDimension(R.dimen.sleep_chart_left_margin);
		rightMargin = (int) getResources().getDimension(R.dimen.sleep_chart_right_margin);
		textLeftMargin = (int) getResources().getDimension(R.dimen.sleep_chart_text_left_margin);
		hourScaleHeight = (int) getResources().getDimension(R.dimen.sleep_chart_hour_scale_height);

		stageLabels = new String[] { getResources().getString(R.string.sleep_chart_rem),
				getResources().getString(R.string.sleep_chart_light),
				getResources().getString(R.string.sleep_chart_deep),
				getResources().getString(R.string.sleep_chart_interruptions),
				getResources().getString(R.string.sleep_chart_toss_turn) };
		// Light, interruption and toss & turn rows get a white background, so only the rem and
		// deep rows are tinted.
		stageColors = new int[] { getResources().getColor(R.color.sleep_rem_bg), Color.WHITE,
				getResources().getColor(R.color.sleep_deep_bg), Color.WHITE, Color.WHITE };

		fillPaint = new Paint();
		fillPaint.setStyle(Style.FILL);
		fillPaint.setAntiAlias(true);

		remPaint = new Paint();
		remPaint.setStyle(Style.FILL);
		remPaint.setAntiAlias(true);
		remPaint.setColor(getResources().getColor(R.color.sleep_rem));

		lightPaint = new Paint();
		lightPaint.setStyle(Style.FILL);
		lightPaint.setAntiAlias(true);
		lightPaint.setColor(getResources().getColor(R.color.sleep_light));

		deepPaint = new Paint();
		deepPaint.setStyle(Style.FILL);
		deepPaint.setAntiAlias(true);
		deepPaint.setColor(getResources().getColor(R.color.sleep_deep));

		interruptionPaint = new Paint();
		interruptionPaint.setStyle(Style.FILL);
		interruptionPaint.setAntiAlias(true);
		interruptionPaint.setColor(getResources().getColor(R.color.sleep_interruptions));

		separatorPaint = new Paint();
		separatorPaint.setStyle(Style.STROKE);
		separatorPaint.setStrokeWidth(1);
		separatorPaint.setColor(getResources().getColor(R.color.light_separator));
		// Dash pattern of 5 px drawn, 5 px gap.
		separatorPaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));

		darkLinePaint = new Paint();
		darkLinePaint.setStyle(Style.STROKE);
		darkLinePaint.setStrokeWidth(1);
		darkLinePaint.setColor(getResources().getColor(R.color.dark_separator));

		tossTurnPaint = new Paint();
		tossTurnPaint.setStyle(Style.STROKE);
		tossTurnPaint.setStrokeWidth(1);
		tossTurnPaint.setColor(getResources().getColor(R.color.sleep_tossturn));
		tossTurnPaint.setAntiAlias(true);

		unknownPaint = new Paint();
		unknownPaint.setStyle(Style.FILL);
		unknownPaint.setColor(getResources().getColor(R.color.sleep_unknown));
		unknownPaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(getResources().getDimension(R.dimen.sleep_chart_small_textsize));
		textPaint.setTypeface(TypefaceLoader.loadFont(context, attrs));
		textPaint.setColor(getResources().getColor(R.color.grey_text));

		separatorPath = new Path();

		textBounds = new Rect();

	}

	/**
	 * Computes every shape in view pixels; it must run with rowCount already set by one of the
	 * setters, and it ends by requesting a redraw.
	 */
	private void layoutChart(long startTime, long endTime, List<SleepStage> stages, List<SleepEvent> events,
			int utcOffset)
	{
		// Set up lists to hold the elements we draw
		remRects = new ArrayList<RectF>();
		lightRects = new ArrayList<RectF>();
		deepRects = new ArrayList<RectF>();
		interruptionRects = new ArrayList<RectF>();

		boundaryPaths = new ArrayList<Path>();

		tossTurnPaths = new ArrayList<Path>();
		unknownRects = new ArrayList<RectF>();

		hourLinePath = new Path();

		// Dimensions
		rowHeight = getHeight() / rowCount;
		// rowHeight is height / rowCount in integer pixels; for example 630 px over 7 rows gives
		// 90, and the chart area begins baseRow rows down.
		chartWidth = getWidth() - leftMargin - rightMargin;

		// Calc base Y where we start drawing the graph
		baseY = rowHeight * baseRow;

		// Calc the number of hours for labels
		long startTimeMs = startTime * 1000;
		// At least two hour labels are produced even for very short spans.
		int hours = DateUtils.getHoursBetween(new Date(startTimeMs), new Date(endTime * 1000));
		if (hours < 2)
			hours = 2;

		// Local start time and its minute within the hour
		long zoneOffsetMs = utcOffset * 60 * 1000;
		// Shifting the instant by the offset and then formatting in GMT yields the local
		// wall-clock hour without using the device zone.
		long localTimeMs = startTimeMs + zoneOffsetMs;
		Date localDate = new Date(localTimeMs);
		SimpleDateFormat fmt = new SimpleDateFormat("ha", Locale.getDefault());
		// Set GMT so that local time is passed in to the formatter without any
		// additional time zone conversion
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.setTime(localDate);
		// Minute within the local start hour; for example 23:40 gives 40.
		int minute = cal.get(Calendar.MINUTE);

		// Calc hour labels
		hourLabels = new String[hours];
		for (int i = 0; i < hours; i++)
		{
			String label = fmt.format(localDate);
			// For a format result such as "11PM" this keeps "11p"; the last character is cut and
			// the rest lowercased.
			label = label.substring(0, label.length() - 1).toLowerCase(); // Remove
																			// trailing
																			// character
			hourLabels[i] = label;
			localTimeMs += 1000 * 60 * 60;
			localDate = new Date(localTimeMs);
		}

		// Calc offset from mathematical hour to start of bin
		float totalMinutesFloat = (endTime - startTime) / 60;
		// The span is divided into whole minutes (long division) before the scale is taken; for
		// example 28800 s gives 480 minutes, and 960 px over 480 gives 2.0 px per minute.
		double pixelsPerMinute = chartWidth / totalMinutesFloat;
		// With minute 40 and 2.0 px per minute, startOffset is 80 and hourWidth is 120.
		startOffset = (int) Math.round(minute * pixelsPerMinute);
		hourWidth = (int) Math.round(60 * pixelsPerMinute);

		// Calc polygons for the main chart
		RectF element = null;
		// Stages are laid end to end from the left margin, each width rounded on its own, so the
		// last right edge can differ slightly from leftMargin + chartWidth.
		long leftBound = leftMargin;
		int previousRow = 1;
		// Bars are half a row tall and vertically centered: with rowHeight 90, yMargin is 22 and a
		// bar spans row top + 22 to row bottom - 22.
		int previousHeight = rowHeight / 2;
		int heightDifference = rowHeight - previousHeight;
		int yMargin = heightDifference / 2;
		SleepStage previousStage = null;
		for (SleepStage stage : stages)
		{
			// Row offset from baseRow picks the lane: rem +0, light +1, deep +2, interruption +3;
			// a type matching none of these adds no rectangle.
			int startRow = baseRow;
			long stageWidth = Math.round(stage.minutes * pixelsPerMinute);
			long rightBound = leftBound + stageWidth;
			stageEndX = rightBound;

			// Add rounded rect
			if (stage.type.equals("rem"))
			{
				// Right edge is one pixel wider so neighbouring bars overlap instead of leaving a
				// hairline seam.
				element = new RectF(leftBound, (rowHeight * (startRow)) + yMargin, rightBound + 1, (rowHeight * (startRow + 1)) - yMargin);
				remRects.add(element);
			}
			else if (stage.type.equals("light"))
			{
				startRow++;
				element = new RectF(leftBound, (rowHeight * (startRow)) + yMargin, rightBound + 1, (rowHeight * (startRow + 1)) - yMargin);
				lightRects.add(element);
			}
			else if (stage.type.equals("deep"))
			{
				startRow += 2;
				element = new RectF(leftBound, (rowHeight * (startRow)) + yMargin, rightBound + 1, (rowHeight * (startRow + 1)) - yMargin);
				deepRects.add(element);
			}
			else if (stage.type.equals("interruption"))
			{
				startRow += 3;
				element = new RectF(leftBound, (rowHeight * startRow) + yMargin, rightBound + 1, (rowHeight * (startRow + 1)) - yMargin);
				interruptionRects.add(element);
			}
			else if (stage.type.equals("unknown"))
			{
				// Allow unknown elements to be 3 rows high
				element = new RectF(leftBound, (rowHeight * (startRow)), rightBound, (rowHeight * (startRow + 3)));
				// Unknown spans fill rows baseRow through baseRow + 2 in full height, without the
				// margin or extra pixel, and never get connector lines.
				unknownRects.add(element);
			}

			// Add connections
			Path boundsPath = new Path();
			// A vertical connector at the stage's left edge joins the previous bar to this one
			// only when both stages are of known kinds.
			if (element != null && previousStage != null &&
					!previousStage.type.equals("unknown") &&
					!stage.type.equals("unknown"))
			{
				long startY;
				long endY;

				// Moving down goes from the previous bar's bottom to the new bar's top; for rem
				// (row 1) to deep (row 3) with rowHeight 90 that is y 158 to 292. Otherwise it
				// runs from the previous bar's top to the new bar's bottom.
				if (startRow - previousRow > 0)
				{
					startY = (rowHeight * (previousRow + 1)) - yMargin;
					endY = (long) element.top;
				}
				else
				{
					startY = (rowHeight * previousRow) + yMargin;
					endY = (long) element.bottom;
				}

				boundsPath.moveTo(leftBound, startY);
				boundsPath.lineTo(leftBound, endY);
				boundaryPaths.add(boundsPath);
			}
			else if (!stage.type.equals("unknown"))
			{
				// First stage, or a stage after an unknown one: the line drops from 20 px above
				// the chart to the bar's top, always at leftMargin.
				long startY = (rowHeight * baseRow) - 20;
				long endY = (rowHeight * startRow) + yMargin;

				boundsPath.moveTo(leftMargin, startY);
				boundsPath.lineTo(leftMargin, endY);
				boundaryPaths.add(boundsPath);

			}

			// Updated for unknown stages too, so a connector or right edge after them starts from
			// baseRow.
			previousRow = startRow;

			leftBound += stageWidth;
			previousStage = stage;
		}

		// Toss & turn ticks are a third of a row tall, centered in the fifth lane (baseRow + 4).
		int tossTurnHeight = rowHeight / 3;
		int tossTurnYMargin = (rowHeight - tossTurnHeight) / 2;
		int tossTurnRowIndex = baseRow + 4;
		// Calc polygons for toss & turn events
		for (SleepEvent event : events)
		{
			// Event offset is whole minutes after the start; events before the start land left of
			// the margin.
			long offsetMinutes = (event.time.timestamp - (startTime)) / 60;
			long eventPosX = Math.round(offsetMinutes * pixelsPerMinute) + leftMargin;

			// Only events of type "toss_and_turn" produce a tick; other event types are skipped.
			if (event.type.equals("toss_and_turn"))
			{

				Path tossTurnPath = new Path();
				tossTurnPath.moveTo(eventPosX, (rowHeight * (tossTurnRowIndex)) + tossTurnYMargin);
				tossTurnPath.lineTo(eventPosX, (rowHeight * (tossTurnRowIndex + 1)) - tossTurnYMargin);
				tossTurnPaths.add(tossTurnPath);
			}
		}

		// Right edge
		if (previousStage != null)
		{
			Path boundsPath = new Path();

			// Closing line rises from the top of the last bar to 20 px above the chart, mirroring
			// the entry line.
			long startY = (rowHeight * previousRow) + yMargin;
			long endY = (rowHeight * baseRow) - 20;

			boundsPath.moveTo(stageEndX, startY);
			boundsPath.lineTo(stageEndX, endY);
			boundaryPaths.add(boundsPath);
		}

		invalidate(); // Get drawing
	}

	/**
	 * Day layout: 7 rows with the chart from row 1; data is kept in fields so onSizeChanged can
	 * lay it out later.
	 */
	public void setSleepData(final long startTime, final long endTime, List<SleepStage> stages, List<SleepEvent> events,
			final int utcOffset)
	{
		this.rowCount = SleepChart.MAIN_CHART_ROWS;
		this.baseRow = 1;

		this.startTime = startTime;
		this.endTime = endTime;
		this.stages = stages;
		this.events = events;
		this.utcOffset = utcOffset;

		// Load resources
		asleepIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_icon_asleep_vis);
		awakeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_icon_awake_vis);

		// Lays out now if the view is already sized; laidOut alone also qualifies after the first
		// sizing.
		if (laidOut || getHeight() > 0)
		{
			// View has already done its layout calc.
			layoutChart(startTime, endTime, stages, events, utcOffset);
		}
		// Otherwise we will wait for onSizeChanged()
	}

	/**
	 * Night layout: 9 rows with the chart from row 3. Data is passed straight to layoutChart and
	 * not stored, and creating arcPath here is what makes onDraw paint the night header.
	 */
	public void setNightData(Date day, final long startTime, final long endTime, List<SleepStage> stages,
			List<SleepEvent> events, final String title, final int utcOffset)
	{
		this.rowCount = SleepChart.NIGHT_CHART_ROWS;
		this.baseRow = 3;

		this.utcOffset = utcOffset;

		// Load resources
		asleepIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_icon_asleep);
		awakeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_icon_awake);

		arcPaint = new Paint();
		arcPaint.setColor(getResources().getColor(R.color.brown_text));
		arcPaint.setStyle(Style.STROKE);
		arcPaint.setStrokeWidth(1);
		arcPaint.setDither(true);
		arcPaint.setStrokeCap(Cap.ROUND);
		arcPaint.setAntiAlias(true);
		arcPath = new Path();

		// The arc below is placed from the rows and stage end that the layout sets.
		layoutChart(startTime, endTime, stages, events, utcOffset);

		// The curve runs between the icons at 2.25 rows down with its control point at 1 row;
		// since both ends share a y, its highest point is at 0.25·2.25 + 0.5·1 + 0.25·2.25 = 1.625
		// rows.
		int startY = (int) (rowHeight * 2.25);
		int startX = leftMargin + asleepIcon.getWidth() + 10;

		int endY = startY;
		// End point stops 10 px before the awake icon's width measured back from the last stage's
		// right edge.
		int endX = (int) stageEndX - awakeIcon.getWidth() + -10;

		float controlX = (endX + startX) / 2;
		float controlY = rowHeight;

		arcPath.moveTo(startX, startY);
		arcPath.quadTo(controlX, controlY, endX, endY);

		// Offset in hours, fractional where needed: -300 gives -5.0, 330 gives 5.5.
		double zone = utcOffset / 60d;

		Date startDate = new Date(startTime * 1000);

		startLabel = DateUtils.formatHourOffset(startTime * 1000, zone);
		endLabel = DateUtils.formatHourOffset(endTime * 1000, zone);
		titleText = title;
		// The second part formats the day as " d MMM" and uppercases it, so two spaces separate it
		// from the first part.
		dateLabel =
				DateUtils.formatDayWithSuffix(startDate, day, getResources().getString(R.string.sleep_night)) + " "
						+ DateFormat.format(" d MMM", day).toString().toUpperCase();
	}

	/**
	 * Paint order: night header, icons, row backgrounds with labels, stage bars, unknown spans,
	 * connectors, toss & turn ticks, then the axis and hour labels.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// rowCount stays 0 until a setter runs, so nothing is drawn before data arrives.
		if (rowCount == 0)
			return;

		// For night chart
		if (arcPath != null)
		{
			// Draw the start time
			textPaint.setTextSize(getResources().getDimension(R.dimen.sleep_chart_small_textsize));
			textPaint.getTextBounds(startLabel, 0, startLabel.length(), textBounds);
			int textWidth = textBounds.width();
			int textWidthDiff = textWidth / 2; // Start x centered on margin
			int textHeightDiff = textBounds.height();
			// The start label is centered on leftMargin, with its baseline one text height above
			// the asleep icon's top.
			canvas.drawText(startLabel, leftMargin - textWidthDiff, baseY - (asleepIcon.getHeight() * 2) - textHeightDiff, textPaint);

			// Draw the end time
			textPaint.getTextBounds(endLabel, 0, endLabel.length(), textBounds);
			textWidth = textBounds.width();
			textWidthDiff = textWidth / 2; // Start x centered on margin
			textHeightDiff = textBounds.height();
			canvas.drawText(endLabel, stageEndX - textWidthDiff, baseY - (awakeIcon.getHeight() * 2) - textHeightDiff, textPaint);

			// Draw the title text
			textPaint.setTextSize(getResources().getDimension(R.dimen.sleep_chart_large_textsize));
			textPaint.getTextBounds(titleText, 0, titleText.length(), textBounds);
			textWidth = textBounds.width();
			textWidthDiff = textWidth / 2; // Start x centered on middle
			// The title uses the large size and stays centered horizontally, its baseline one icon
			// height above the chart.
			canvas.drawText(titleText, (getWidth() / 2) - textWidthDiff, baseY - asleepIcon.getHeight(), textPaint);

			// Draw band behind date text
			int startY = (int) (rowHeight * 1.25);
			// Date band covers the top 1.25 rows across the full width.
			fillPaint.setColor(getResources().getColor(R.color.dark_beige));
			canvas.drawRect(0, 0, getWidth(), startY, fillPaint);

			// Draw date
			textPaint.getTextBounds(dateLabel, 0, dateLabel.length(), textBounds);
			textWidth = textBounds.width();
			// textBounds.top is negative, so the baseline becomes (startY - top) / 2 and the
			// text's middle lands at startY / 2; with startY 112 and top -20 the text spans y 46
			// to 66.
			textHeightDiff = (textBounds.top + startY) / 2;
			textWidthDiff = textWidth / 2; // Start x centered on middle
			canvas.drawText(dateLabel, (getWidth() / 2) - textWidthDiff, startY - textHeightDiff, textPaint);

			// Draw arc
			canvas.drawPath(arcPath, arcPaint);
		}

		if (asleepIcon != null)
		{
			// The asleep icon straddles leftMargin, a third of its width to the left, with its top
			// two icon heights above the chart.
			canvas.drawBitmap(asleepIcon, leftMargin - (asleepIcon.getWidth() / 3), baseY - (asleepIcon.getHeight() * 2),
					null);
		}

		if (awakeIcon != null)
		{
			canvas.drawBitmap(awakeIcon, stageEndX - (awakeIcon.getWidth() / 2), baseY - (awakeIcon.getHeight() * 2),
					null);
		}

		// Draw bg rows and text labels
		int currRowY = baseY;
		// Five lanes, matching stageLabels and stageColors; they cover rows baseRow to baseRow +
		// 4.
		for (int i = 0; i < 5; i++)
		{

			// Rem and deep rows get a lighter strip left of the chart, ending 20 px before
			// leftMargin where the row colour takes over.
			if (i == 0)
			{
				// Give rem a 'cushion'
				fillPaint.setColor(getResources().getColor(R.color.sleep_rem_bg_light));
				canvas.drawRect(0, currRowY, leftMargin - 20, (currRowY + rowHeight), fillPaint);
			}
			else if (i == 2)
			{
				// Give deep a 'cushion'
				fillPaint.setColor(getResources().getColor(R.color.sleep_deep_bg_light));
				canvas.drawRect(0, currRowY, leftMargin - 20, (currRowY + rowHeight), fillPaint);
			}

			fillPaint.setColor(stageColors[i]);
			canvas.drawRect(leftMargin - 20, currRowY, getWidth(), (currRowY + rowHeight), fillPaint);

			// Text labels
			textPaint.setTextSize(getResources().getDimension(R.dimen.sleep_chart_small_textsize));
			textPaint.getTextBounds(stageLabels[i], 0, stageLabels[i].length(), textBounds);
			Rect fontBounds = textBounds;
			// Centers the label vertically: baseline = row top - top + (top + rowHeight) / 2; with
			// rowHeight 90 and top -20 that is 55 px down, so the text spans 35 to 55 around the
			// middle at 45.
			int fontHeight = fontBounds.top + rowHeight;
			fontHeight = fontHeight / 2;
			canvas.drawText(stageLabels[i], textLeftMargin, (currRowY - fontBounds.top) + fontHeight, textPaint);

			// Each dashed separator runs through the row's middle, the same y as the center of
			// that lane's bars.
			separatorPath.moveTo(leftMargin, (rowHeight / 2) + currRowY);
			separatorPath.lineTo(getWidth(), (rowHeight / 2) + currRowY);
			if (i == 4)
			{
				canvas.drawLine(leftMargin, (rowHeight / 2) + currRowY, getWidth(), (rowHeight / 2) + currRowY, separatorPaint);
			}
			else
			{
				canvas.drawPath(separatorPath, separatorPaint);
			}
			currRowY += rowHeight;
		}

		// Draw stage elements
		for (RectF element : remRects)
		{
			canvas.drawRoundRect(element, cornerRadius, cornerRadius, remPaint);
		}

		for (RectF element : lightRects)
		{
			canvas.drawRoundRect(element, cornerRadius, cornerRadius, lightPaint);
		}

		for (RectF element : deepRects)
		{
			canvas.drawRoundRect(element, cornerRadius, cornerRadius, deepPaint);
		}

		for (RectF element : interruptionRects)
		{
			canvas.drawRoundRect(element, cornerRadius, cornerRadius, interruptionPaint);
		}

		for (RectF element : unknownRects)
		{
			canvas.drawRect(element, unknownPaint);
		}

		// Connectors are painted after the bars so they stay visible on top of bar edges.
		for (Path path : boundaryPaths)
		{
			canvas.drawPath(path, darkLinePaint);
		}

		for (Path path : tossTurnPaths)
		{
			canvas.drawPath(path, tossTurnPaint);
		}

		// Draw the x axis
		int xAxis = currRowY + hourScaleHeight;
		// currRowY now sits just below the fifth lane, so the axis is hourScaleHeight below it.
		canvas.drawLine(0, xAxis, getWidth(), xAxis, darkLinePaint);

		textPaint.setTextSize(getResources().getDimension(R.dimen.sleep_chart_hour_textsize));

		// Draw the hour labels
		int x = 0;
		// Tick i sits at leftMargin - startOffset + i·hourWidth; with leftMargin 100, startOffset
		// 80 and hourWidth 120 that is 20, 140, 260 and so on.
		for (int i = 0; i < hourLabels.length; i++)
		{
			String hour = hourLabels[i];
			textPaint.getTextBounds(hour, 0, hour.length(), textBounds);
			// Labels are centered on their tick and kept only when their left edge is more than
			// one label width from 0 and they end at least 4 px before the right edge.
			int xToDraw = x - textBounds.width() / 2 + leftMargin - startOffset;
			// Check that this is within the scale
			// Don't draw label too close to edge
			if (xToDraw > textBounds.width() && xToDraw < getWidth() - textBounds.width() - 4)
			{
				// Draw the tick
				hourLinePath.moveTo(x + leftMargin - startOffset, xAxis);
				hourLinePath.lineTo(x + leftMargin - startOffset, xAxis + hourScaleHeight);
				canvas.drawPath(hourLinePath, darkLinePaint);

				// Draw the label
				canvas.drawText(hour, xToDraw, xAxis - (textBounds.top * 2), textPaint);
			}
			// Labels beyond the view width fail the edge check, so extra hours cost nothing
			// visible.
			x += hourWidth;
		}

	}

	/**
	 * Lays out once, on the first nonzero height after setSleepData has stored stages; laidOut
	 * blocks any relayout on later size changes.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// Is it time to layout?
		if (h > 0 && !laidOut && stages != null)
		{
			layoutChart(startTime, endTime, stages, events, utcOffset);
			laidOut = true;
		}

	}

	/**
	 * Number of rows in chart
	 */
	private static final int MAIN_CHART_ROWS = 7;
	/**
	 * Day layout has one row above the five lanes and one below for the axis; night layout has
	 * three header rows above.
	 */
	private static final int NIGHT_CHART_ROWS = 9;
}
