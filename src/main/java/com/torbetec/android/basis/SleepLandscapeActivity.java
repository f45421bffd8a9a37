/*
 * Shows one night's sleep chart and sleep scrubber in landscape, for the day and the activity
 * index passed in the launching intent. All setup happens only when onCreate runs in landscape: it
 * reads the intent extras, reads the system auto-rotate setting, and queues the first load until
 * the chart has been laid out. SleepDataTask fetches the day's sleep activities on a background
 * thread, then hands the selected one to the chart and the scrubber on the UI thread. onPause
 * cancels a running fetch and sets loadCancelled so that onResume starts it again. While
 * auto-rotate is on, an orientation listener finishes the activity once the device has been turned
 * to landscape and then back to portrait.
 */
package com.torbetec.android.basis;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.View;

import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.util.LoadingViews;
import com.torbetec.android.basis.view.chart.SleepChart;
import com.torbetec.android.basis.view.chart.SleepScrubber;
import com.torbetec.android.basis.web.WebClient2;
import com.torbetec.android.basis.web.data.WebActivityContent;

import java.util.ArrayList;
import java.util.Date;

public class SleepLandscapeActivity extends BaseActivity {

	/**
	 * Read from the intent extra "sleepSelectedDay" and passed straight to new Date, so it is
	 * treated as milliseconds; it is 0 when the extra is absent.
	 */
	private long selectedDay;
	/**
	 * Index into sleepActivities; if it is past the end of the list, nothing is drawn.
	 */
	private int activityIndex;
	/**
	 * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread.
	 */
	private ArrayList<WebActivityContent.SleepActivity> sleepActivities;
	private View loadingView;
	private SleepDataTask sleepTask;
	private boolean loadCancelled;

	private OrientationEventListener orientationListener;
	/**
	 * Latches to true at the first landscape reading and is never reset, so any later
	 * near-portrait reading closes the screen.
	 */
	private boolean reachedLandscape;
	/**
	 * Mirrors the system ACCELEROMETER_ROTATION setting, where 1 means on; it is read in onCreate
	 * and checked again in onResume.
	 */
	private boolean autoRotateEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showActionBarTitle(getString(R.string.chart_activity_title_sleep), true);
			setContentView(R.layout.sleep_activity);

			activityIndex = getIntent().getIntExtra("sleepActivityIndex", 0);
			selectedDay = getIntent().getLongExtra("sleepSelectedDay", 0);

			if (android.provider.Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
				autoRotateEnabled = true;
			} else {
				autoRotateEnabled = false;
			}

			// The listener is only created here; onResume, which runs after onCreate, enables it.
			if (autoRotateEnabled) {
				startOrientationListener();
			}

			loadingView = findViewById(R.id.loading_progress_layout);
			// The chart and the scrubber size their drawing from their own size when given data,
			// so the load starts once they are laid out.
			findViewById(R.id.sleep_chart).post(new Runnable() {
				public void run() {
					loadSleepData();
				}
			});
		}
	}

	/**
	 * An AsyncTask can execute only once, so a new task is built unless one is already RUNNING; a
	 * PENDING or FINISHED task is replaced.
	 */
	private synchronized void loadSleepData() {
		if (sleepTask == null || !sleepTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			sleepTask = new SleepDataTask();
			sleepTask.execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cleared after cancelling so the next loadSleepData builds a fresh task; onResume
		// starts it again.
		if (sleepTask != null && sleepTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			sleepTask.cancel(true);
			sleepTask = null;
			loadCancelled = true;
		}

		if (autoRotateEnabled && orientationListener != null) {
			orientationListener.disable();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		boolean currentRotateEnabled;
		if (android.provider.Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
			currentRotateEnabled = true;
		} else {
			currentRotateEnabled = false;
		}

		// Only a change in the setting matters here. Switching auto-rotate on while paused creates
		// the listener if none exists yet, and switching it off just skips the enable call below.
		if (currentRotateEnabled != autoRotateEnabled) {
			autoRotateEnabled = currentRotateEnabled;
			if (autoRotateEnabled && orientationListener == null) {
				startOrientationListener();
			}
		}

		if (autoRotateEnabled && orientationListener != null) {
			orientationListener.enable();
		}

		if (loadCancelled) {
			loadCancelled = false;
			loadSleepData();
		}
	}

	private void startOrientationListener() {

		// Closes the screen once the device has been turned to landscape and back to portrait
		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Readings of 0 or below are ignored, including
				// OrientationEventListener.ORIENTATION_UNKNOWN (-1), which is reported while the
				// device lies flat.
				if (orientation > 0) {
					// The landscape windows are 70 to 110 and 260 to 280 degrees, both exclusive;
					// for example, a reading of 95 sets the latch.
					if ((orientation > 70 && orientation < 110) || (orientation > 260 && orientation < 280)) {
						reachedLandscape = true;
					}

					// Portrait means above 340 or below 20, which wraps around 0, or between 170
					// and 190. For example, a reading of 95 followed by a reading of 10 finishes
					// the activity.
					if (reachedLandscape && ((orientation > 340 || orientation < 20)
							|| (orientation > 170 && orientation < 190))) {
						finish();
						// Disabling stops further callbacks from calling finish again.
						orientationListener.disable();
					}
				}
			}
		};
	}

	private class SleepDataTask extends AsyncTask<Void, Void, Boolean> {

		private boolean hasError;

		@Override
		protected Boolean doInBackground(Void... dummy) {
			try {
				// A progress value of 0 only marks an error. The fetch goes on, and if it returns
				// the data is drawn and a failure dialog is shown as well.
				WebClient2.ProgressListener progressListener = new WebClient2.ProgressListener() {
					public void onProgress(int progress) {
						if (progress == 0) {
							hasError = true;
						}
					}
				};

				WebClient2.WebSession session = BasisApp.INSTANCE.webClient.getSession(0, progressListener);

				sleepActivities = session.getSleepActivities(new Date(selectedDay));
				return true;
			} catch (Exception e) {
				Logger.error("SleepLandscapeActivity", "Failed to fetch data " + e);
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

				// When the list is empty or the index is out of range, the loading view is still
				// hidden but the chart stays empty.
				if (sleepActivities.size() > 0 && activityIndex < sleepActivities.size()) {
					WebActivityContent.SleepActivity activity = sleepActivities.get(activityIndex);
					SleepChart sleepChart = (SleepChart) findViewById(R.id.sleep_chart);
					sleepChart.setNightData(new Date(selectedDay), activity.start_time.timestamp, activity.end_time.timestamp, activity.stages, activity.events, DateUtils.formatCompactDurationMinutes(activity.activityDurationMinutes()), activity.start_time.time_zone.offset);

					SleepScrubber sleepScrubber = (SleepScrubber)findViewById(R.id.sleep_scrubber);
					sleepScrubber.setData(activity.start_time.timestamp, activity.end_time.timestamp, activity.stages, activity.start_time.time_zone.offset);
				}

				if (hasError) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SleepLandscapeActivity.this);
					builder.setTitle(R.string.loading_title_failed).setMessage(R.string.loading_details_failed);
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			} else {
				// An exception during the fetch goes to BaseActivity's sync-error handling instead
				// of a dialog.
				handleState(STATE_SYNC_ERROR);
			}

		}
	}
}
