/*
 * Shows one day's summary: most values come straight from intent extras, and the sleep details are
 * loaded in the background. onCreate fills habits, points, resting heart rate, steps, calories and
 * durations, hides the bike, walk and run rows when they are zero, finds the views the fetch
 * result will fill, and then calls loadSummary. SummaryDataTask fetches the sleep summary and the
 * sleep trend for the date through one session. Its onPostExecute fills quality, interruptions and
 * toss-and-turn, and when sleep minutes are positive and the trend is valid it compares each one
 * with its average using arrows. The average lines are shown or hidden by showMoreListener, whose
 * state lives in the view's tag. onPause and onResume cancel and restart the fetch through
 * loadCancelled.
 */
package com.torbetec.android.basis;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.util.LoadingViews;
import com.torbetec.android.basis.web.WebClient2;
import com.torbetec.android.basis.web.data.WebSleepSummary;
import com.torbetec.android.basis.web.data.WebSleepTrend;

import java.text.DecimalFormat;
import java.util.Date;

public class SummaryActivity extends BaseActivity {
	
	/**
	 * Seconds since the epoch; doInBackground multiplies it by 1000 to build the Date.
	 */
	private long summaryDateSeconds;
	/**
	 * Used for the time-slept text and as today's value against the average; a value of 0 keeps
	 * the show-more link invisible.
	 */
	private int sleepMinutes;
	private View loadingView;
	
	private TextView qualityAverageView;
	private TextView timeSleptAverageView;
	private TextView interruptionsAverageView;
	private TextView tossTurnAverageView;
	private TextView showMoreView;
	private ScrollView scrollView;
	/**
	 * "#0" prints no decimals and rounds, so a resting heart rate of 61.6 shows as "62".
	 */
	private DecimalFormat numberFormat;

	private SummaryDataTask dataTask;
	private boolean loadCancelled;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent source = getIntent();
		String dateOfSummary = source.getStringExtra("habits_date");
		// The "habits_date" extra is used as the title text exactly as given.
		showActionBarTitle(dateOfSummary, true);

		setContentView(R.layout.day_summary_activity);
		
		int habitsHit = source.getIntExtra("habits_hit", 0);
		int habitsTotal = source.getIntExtra("habits_total", 0);
		int points = source.getIntExtra("points", 0);
		// The default NaN makes a missing extra fall through to the missing-data text below.
		Float restingHr = source.getFloatExtra("resting_hr", Float.NaN);
		int steps = source.getIntExtra("steps",0);
		int calories = source.getIntExtra("calories",0);
		int minutes = source.getIntExtra("exercise_minutes",0);
		sleepMinutes = source.getIntExtra("sleep_minutes",0);
		int bikeDuration = source.getIntExtra("bike_duration",0);
		int walkDuration = source.getIntExtra("walk_duration",0);
		int runDuration = source.getIntExtra("run_duration",0);
		summaryDateSeconds = source.getLongExtra("summary_date_seconds", 0);
		
		numberFormat = new DecimalFormat("#0");
		
		TextView habitsHitView = (TextView) findViewById(R.id.habits_hit);
		// For example, 3 habits hit out of 5 shows "3 / 5".
		habitsHitView.setText(habitsHit+" / "+habitsTotal);
		
		TextView pointsView = (TextView) findViewById(R.id.points);
		pointsView.setText(String.valueOf(points));
		
		TextView restingHrView = (TextView) findViewById(R.id.resting_hr);
		// NaN and infinite values both show the missing_data string instead of a number.
		if (restingHr != null && !restingHr.isNaN() && !restingHr.isInfinite()) {
			restingHrView.setText(numberFormat.format(restingHr));
		} else {
			restingHrView.setText(R.string.missing_data);
		}
		
		TextView stepsView = (TextView) findViewById(R.id.steps);
		stepsView.setText(String.valueOf(steps));
		
		TextView caloriesView = (TextView) findViewById(R.id.calories);
		caloriesView.setText(String.valueOf(calories));
		
		TextView minutesView = (TextView) findViewById(R.id.minutes);
		// Zero or negative minutes show a plain "0" instead of a formatted duration.
		if (minutes > 0) {
			minutesView.setText(DateUtils.formatDurationMinutes(minutes));
		}
		else {
			minutesView.setText("0");
		}
		
		TextView timeSleptView = (TextView) findViewById(R.id.time_slept);
		if (sleepMinutes > 0) {
			timeSleptView.setText(DateUtils.formatDurationMinutes(sleepMinutes));
		}
		else {
			timeSleptView.setText("0");
		}
		
		TextView bikeDurationView = (TextView) findViewById(R.id.bike_duration);
		// When a duration is not positive, its row is hidden together with its label and divider,
		// so no empty line is left.
		if (bikeDuration > 0) {
			bikeDurationView.setText(DateUtils.formatDurationMinutes(bikeDuration));
		}
		else {
			bikeDurationView.setVisibility(View.GONE);
			findViewById(R.id.bike_duration_text).setVisibility(View.GONE);
			findViewById(R.id.activity_item_divider3).setVisibility(View.GONE);
		}
		
		TextView walkDurationView = (TextView) findViewById(R.id.walk_duration);
		if (walkDuration > 0) {
			walkDurationView.setText(DateUtils.formatDurationMinutes(walkDuration));
		}
		else {
			walkDurationView.setVisibility(View.GONE);
			findViewById(R.id.walk_duration_text).setVisibility(View.GONE);
			findViewById(R.id.activity_item_divider4).setVisibility(View.GONE);
		}
		
		TextView runDurationView = (TextView) findViewById(R.id.run_duration);
		if (runDuration > 0) {
			runDurationView.setText(DateUtils.formatDurationMinutes(runDuration));
		}
		else {
			runDurationView.setVisibility(View.GONE);
			findViewById(R.id.run_duration_text).setVisibility(View.GONE);
			findViewById(R.id.activity_item_divider5).setVisibility(View.GONE);
		}
		
		scrollView = (ScrollView) findViewById(R.id.summaryScrollView);
		timeSleptAverageView = (TextView) findViewById(R.id.time_slept_average);
		qualityAverageView = (TextView) findViewById(R.id.quality_average);
		interruptionsAverageView = (TextView) findViewById(R.id.interruptions_average);
		tossTurnAverageView = (TextView) findViewById(R.id.toss_turn_average);
		
		showMoreView = (TextView) findViewById(R.id.sleep_show_more);
		// The listener parses the view's tag as an integer. This code sets the tag only inside the
		// listener, so the first click relies on a tag already present on the view.
		showMoreView.setOnClickListener(showMoreListener);
		
		loadingView = findViewById(R.id.loading_progress_layout);
		// The load starts after all the views are found, because onPostExecute writes to them.
		loadSummary();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// A fetch cancelled here is started again in onResume.
		if (dataTask != null && dataTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			dataTask.cancel(true);
			dataTask = null;
			loadCancelled = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (loadCancelled) {
			loadCancelled = false;
			loadSummary();
		}
	}

	/**
	 * Same guard as in the other screens: only one RUNNING task at a time, and a PENDING or
	 * FINISHED task is replaced because an AsyncTask can execute only once.
	 */
	private synchronized void loadSummary() {
		if (dataTask == null || !dataTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			dataTask = new SummaryDataTask();
			dataTask.execute();
		}
	}

	private class SummaryDataTask extends AsyncTask<Void, Void, Boolean> {

		private WebSleepSummary sleepSummary;
		private WebSleepTrend sleepTrend;
		/**
		 * Set from the progress listener on the worker thread and read in onPostExecute.
		 */
		private boolean hasError;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				WebClient2.ProgressListener progressListener = new WebClient2.ProgressListener() {
					public void onProgress(int progress) {
						if (progress == 0) {
							hasError = true;
						}
					}
				};
				// Converts seconds to milliseconds; for example, 86400 seconds becomes 86,400,000
				// ms.
				Date date = new Date(summaryDateSeconds * 1000);

				WebClient2.WebSession session = BasisApp.INSTANCE.webClient.getSession(0, progressListener);
				// Both results come from the same session, and an exception from either one fails
				// the whole load.
				sleepSummary = session.getSleepSummary(date);
				sleepTrend = session.getSleepTrend(date);
				return true;
			} catch (Exception e) {
				Logger.error("SummaryActivity", "Failed to fetch data " + e);
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			LoadingViews.showLoading(loadingView);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				LoadingViews.hide(loadingView);
				
				// The comparison needs positive sleep minutes and a valid trend; otherwise the
				// link is INVISIBLE, so it keeps its space in the layout.
				boolean showSummary = (sleepMinutes > 0 && sleepTrend != null && sleepTrend.isValid());
				showMoreView.setVisibility(showSummary ? View.VISIBLE : View.INVISIBLE);
				
				// The averages are filled only inside this block, so a trend without a summary
				// leaves every sleep field as the layout had it.
				if (sleepSummary != null) {
					int interruptionsInt = sleepSummary.content.interruptions;
					int tossTurnInt = sleepSummary.content.toss_and_turn;
					int qualityInt = sleepSummary.content.quality;
					
					TextView qualityView = (TextView)findViewById(R.id.quality);
					qualityView.setText(numberFormat.format(qualityInt));

					TextView interruptionsView = (TextView)findViewById(R.id.interruptions);
					// Exactly 1 picks the singular format string; every other count, including 0,
					// uses the plural one.
					if (interruptionsInt==1) {
						interruptionsView.setText(String.format(getResources().getString(R.string.sleep_metric_time), interruptionsInt));
					}
					else {
						interruptionsView.setText(String.format(getResources().getString(R.string.sleep_metric_times), interruptionsInt));
					}

					TextView tossTurnView = (TextView)findViewById(R.id.toss_turn);
					if (tossTurnInt==1) {
						tossTurnView.setText(String.format(getResources().getString(R.string.sleep_metric_time), tossTurnInt));
					}
					else {
						tossTurnView.setText(String.format(getResources().getString(R.string.sleep_metric_times), tossTurnInt));
					}

					// "#.#" prints at most one decimal; for example, 2.37 shows as "2.4" and 3.0
					// as "3".
					DecimalFormat decimalFormat = new DecimalFormat("#.#");
					
					if (showSummary) {
						// The average is rounded before comparing, so 421.6 becomes 422. An equal
						// value hides the arrow, a lower average shows the up arrow, and a higher
						// average shows the down arrow.
						int avgMinutesInt = Math.round(sleepTrend.content.sleep.minutes);
						ImageView timeSleptArrow = (ImageView) findViewById(R.id.time_slept_average_arrow);
						if (avgMinutesInt==sleepMinutes) {
							timeSleptArrow.setVisibility(View.GONE);
						}
						else if (avgMinutesInt < sleepMinutes) {
							timeSleptArrow.setImageResource(R.drawable.sleep_icon_modalarrow_up_light);
						}
						else {
							timeSleptArrow.setImageResource(R.drawable.sleep_icon_modalarrow_down_light);
						}
						// getString fills summary_average with the compact duration, and
						// String.format is then applied to that finished text.
						timeSleptAverageView.setText(String.format(getResources().getString(R.string.summary_average, DateUtils.formatCompactDurationMinutes(avgMinutesInt))));

						// Quality follows the same rule: the average is rounded and compared with
						// today's integer.
						int averageQualityInt = Math.round(sleepTrend.content.sleep.quality);
						ImageView qualityArrow = (ImageView) findViewById(R.id.quality_average_arrow);
						if (averageQualityInt==qualityInt) {
							qualityArrow.setVisibility(View.GONE);
						}
						else if (averageQualityInt < qualityInt) {
							qualityArrow.setImageResource(R.drawable.sleep_icon_modalarrow_up_light);
						}
						else {
							qualityArrow.setImageResource(R.drawable.sleep_icon_modalarrow_down_light);
						}
						qualityAverageView.setText(String.format(getResources().getString(R.string.summary_average, String.valueOf(averageQualityInt))));

						ImageView interruptionsArrow = (ImageView) findViewById(R.id.interruptions_average_arrow);
						// Interruptions and toss-and-turn are compared without rounding. For
						// example, an average of 1.5 against today's 2 shows the up arrow and the
						// text "1.5".
						if (sleepTrend.content.sleep.interruptions==interruptionsInt) {
							interruptionsArrow.setVisibility(View.GONE);
						}
						else if (sleepTrend.content.sleep.interruptions < interruptionsInt) {
							interruptionsArrow.setImageResource(R.drawable.sleep_icon_modalarrow_up_light);
						}
						else {
							interruptionsArrow.setImageResource(R.drawable.sleep_icon_modalarrow_down_light);
						}
						interruptionsAverageView.setText(String.format(getResources().getString(R.string.summary_average, decimalFormat.format(sleepTrend.content.sleep.interruptions))));
						
						ImageView tossTurnArrow = (ImageView) findViewById(R.id.toss_turn_average_arrow);
						if (sleepTrend.content.sleep.toss_and_turn==tossTurnInt) {
							tossTurnArrow.setVisibility(View.GONE);
						}
						else if (sleepTrend.content.sleep.toss_and_turn < tossTurnInt) {
							tossTurnArrow.setImageResource(R.drawable.sleep_icon_modalarrow_up_light);
						}
						else {
							tossTurnArrow.setImageResource(R.drawable.sleep_icon_modalarrow_down_light);
						}
						tossTurnAverageView.setText(String.format(getResources().getString(R.string.summary_average, decimalFormat.format(sleepTrend.content.sleep.toss_and_turn))));
					}
				}

				// The failure dialog can appear even after the data was shown, because a 0
				// progress report does not stop the fetch.
				if (hasError) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SummaryActivity.this);
					builder.setTitle(R.string.loading_title_failed).setMessage(R.string.loading_details_failed);
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();					
				}
			} else {
				// An exception during the fetch goes to BaseActivity's sync-error handling.
				handleState(STATE_SYNC_ERROR);
			}
		}
	}
	
	// The tag holds the visibility the average views get on the next click
	private View.OnClickListener showMoreListener = new View.OnClickListener() {
		public void onClick(View v) {
			// A tag of GONE means the averages are hidden now, so this click shows them and flips
			// the tag; otherwise it hides them.
			if (Integer.parseInt(v.getTag().toString())==View.GONE) {
				showMoreView.setText(getResources().getString(R.string.sleep_show_less));
				showMoreView.setTag(View.VISIBLE);
				timeSleptAverageView.setVisibility(View.VISIBLE);
				qualityAverageView.setVisibility(View.VISIBLE);
				tossTurnAverageView.setVisibility(View.VISIBLE);
				interruptionsAverageView.setVisibility(View.VISIBLE);
				// The scroll is posted so it runs after the newly visible views are laid out,
				// which lets fullScroll reach the new bottom.
				scrollView.post(new Runnable() {
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}
			else {
				showMoreView.setText(getResources().getString(R.string.sleep_show_more));
				showMoreView.setTag(View.GONE);
				timeSleptAverageView.setVisibility(View.GONE);
				qualityAverageView.setVisibility(View.GONE);
				tossTurnAverageView.setVisibility(View.GONE);
				interruptionsAverageView.setVisibility(View.GONE);
			}
		}
	};
}
