/*
 * Base for the app's activities: it binds to SyncService, listens for sync events and shows a
 * sliding status indicator of ten progress segments while a sync runs. onResume starts and binds
 * the service, onServiceConnected registers the SyncStatusListener and calls the onServiceReady
 * hook, and onPause removes the listener and hides the indicator. Listener callbacks move to the
 * UI thread, save the last progress in static fields and drive showSyncStatus, updateSyncProgress
 * and hideSyncStatus. handleState switches the screen or shows a dialog for each STATE_ constant,
 * and subclasses react through the onRetry, onSyncComplete and onServiceReady hooks.
 */
package com.torbetec.android.basis;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbetec.android.basis.util.LoadingViews;
import com.torbetec.android.basis.util.SessionUtil;

public abstract class BaseActivity extends FragmentActivity {

	/**
	 * Registers the activity's listener once the bind completes; later resumes re-add it directly
	 * because serviceBound is then already true.
	 */
	private class SyncServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			SyncService.SyncBinder binder = (SyncService.SyncBinder) service;
			SyncService ss = binder.getService();
			ss.addListener(syncListener);
			// Runs after the listener is added, so sync events from this point on reach the
			// activity.
			onServiceReady();
		}

		/**
		 * Leaves serviceBound set, so onDestroy still unbinds and onResume still takes its
		 * addListener branch.
		 */
		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	}

	/**
	 * Turns sync events into indicator and setup-button updates; every view change goes through
	 * runOnUiThread, since Android views may only be touched on the UI thread.
	 */
	private class SyncStatusListener extends SyncService.SyncListener {

		/**
		 * Set when the server is still processing; a successful finish of that sync then shows
		 * the delayed-processing text and skips onSyncComplete. Each finish clears it.
		 */
		private boolean delayedProcessing = false;

		@Override
		public void onSyncProgress(final float progress, final int stage) {
			runOnUiThread(new Runnable() {

				public void run() {
					// Kept in static fields shared by every BaseActivity instance, so a screen
					// opened mid-sync can redraw the indicator from STATE_HAS_SERVICE.
					lastProgress = progress;
					lastStep = stage;
					updateSyncProgress(progress, stage);
				}
			});
		}

		@Override
		public void onSyncStarted() {
			// Written on the calling thread before the UI work, so a state change arriving during
			// this sync starts from false.
			delayedProcessing = false;
			runOnUiThread(new Runnable() {

				public void run() {
					// The setup button exists only in some layouts; it stays disabled until
					// onSyncFinished enables it again.
					Button b = (Button) findViewById(R.id.device_setup_button);
					if (b != null && b.isEnabled()) {
						b.setEnabled(false);
					}
				}
			});
		}

		@Override
		public void onSyncFinished(final SyncResult result) {
			// Copied before clearing so the posted Runnable sees this sync's value even if another
			// sync starts before it runs.
			final boolean delayed = delayedProcessing;
			delayedProcessing = false;
			runOnUiThread(new Runnable() {

				public void run() {
					Button b = (Button) findViewById(R.id.device_setup_button);
					if (b != null && !b.isEnabled()) {
						b.setEnabled(true);
					}

					switch (result.status) {
					case SyncResult.Status.SUCCESS:
						// A delayed finish shows the processing text and does not call the
						// onSyncComplete hook.
						if (delayed) {
							hideSyncStatus(R.string.sync_processing_delayed);
						}
						else {
							hideSyncStatus(R.string.sync_complete);
							onSyncComplete();
						}

						// The details popup appears only when that setting is on;
						// SettingsStore.initDefaults writes false for it.
						if (BasisApp.INSTANCE.session.isSyncProcessingDisplayDetails()) {
							String message = result.dataUploaded ? String.format("The server finished processing data uploaded from the watch in %d seconds", result.uploadedBytes) : String.format("The server didn't finished processing data uploaded from the watch within %d seconds", result.uploadedBytes);
							AlertDialog popup = new AlertDialog.Builder(BaseActivity.this).create();
							popup.setMessage(message);
							popup.setCanceledOnTouchOutside(true);
							popup.show();

						}
						break;
					case SyncResult.Status.FAILED:
					case SyncResult.Status.SERVER_CONNECTION_FAILED:
					case SyncResult.Status.BLUETOOTH_DISABLED:
					case SyncResult.Status.NOT_USERS_REGISTERED_WATCH:
					case SyncResult.Status.SYNC_DATA_FILE_ERROR:
						// These statuses show the result's own dialog and then slide the indicator
						// away with the failure text.
						result.showDialog(BaseActivity.this);
						hideSyncStatus(R.string.sync_failed);
						break;
					// A logged-out result leads to the non-cancelable login dialog, whose button
					// logs out.
					case SyncResult.Status.LOGGED_OUT:
						hideSyncStatus(R.string.sync_failed);
						handleState(STATE_NOT_LOGGED_IN);
						break;
					// Any other status hides the indicator with the complete text but does not
					// call onSyncComplete.
					default:
						hideSyncStatus(R.string.sync_complete);
					}
				}
			});
		}

		@Override
		public void onSyncStateChanged(int state) {
			if (state == 2) {
				// show the delayed processing message when the sync finishes
				delayedProcessing = true;
			}
		}

	}

	/**
	 * State codes accepted by handleState; any other value falls to its default branch, which only
	 * dismisses the loading dialog.
	 */
	public static final int STATE_HAS_SERVICE = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_LOGIN_FAILED = 2;
	public static final int STATE_LOGGING_IN = 3;
	public static final int STATE_SYNC_ERROR = 4;
	public static final int STATE_NOT_LOGGED_IN = 5;
	public static final int STATE_INVALID_DATE = 6;

	/**
	 * Static so the last reported progress outlives an activity instance; it is read only by the
	 * STATE_HAS_SERVICE branch.
	 */
	private static int lastStep;
	private static float lastProgress;

	private ProgressDialog loadingDialog;

	private Button retryButton;

	protected MenuItem actionMenuItem;

	/**
	 * serviceBound records whether bindService succeeded. It decides whether onDestroy unbinds and
	 * whether onResume binds again.
	 */
	private SyncServiceConnection serviceConnection = new SyncServiceConnection();
	private boolean serviceBound;
	private SyncService.SyncListener syncListener = new SyncStatusListener();

	/**
	 * Looked up lazily and dropped in onPause; null means the next show has to find the view
	 * again.
	 */
	private RelativeLayout statusIndicator;
	private TextView statusTextView;

	protected boolean syncEnabled = true;

	/**
	 * Ten segment ids; the loops below index them from 0 to 9 and light them by tenths of
	 * progress.
	 */
	private int[] progressViews = { R.id.sync_progress_1, R.id.sync_progress_2, R.id.sync_progress_3, R.id.sync_progress_4, R.id.sync_progress_5, R.id.sync_progress_6, R.id.sync_progress_7, R.id.sync_progress_8, R.id.sync_progress_9, R.id.sync_progress_10 };

	/**
	 * Every state except STATE_LOGGING_IN calls this first; it does nothing when no dialog is
	 * held.
	 */
	private void dismissProgress() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Slides the indicator in only when it is GONE; when it is already visible this does nothing
	 * and updateSyncProgress redraws instead.
	 */
	protected void showSyncStatus(final float progress, final int stage) {
		if (statusIndicator == null) {
			statusIndicator = (RelativeLayout) findViewById(R.id.status_indicator);
		}

		// All segments are cleared first, so a new slide-in starts empty rather than showing the
		// previous fill.
		if (statusIndicator != null && statusIndicator.getVisibility() == View.GONE) {
			for (int i = 0; i < 10; i++) {
				ImageView p = (ImageView) findViewById(progressViews[i]);
				if (p != null) {
					p.setImageLevel(0);
				}
			}

			statusTextView = (TextView) statusIndicator.findViewById(R.id.sync_status_textview);
			// Starts translated down by the view's bottom coordinate and slides to 0 over one
			// second.
			ObjectAnimator a = ObjectAnimator.ofFloat(statusIndicator, View.TRANSLATION_Y, statusIndicator.getBottom(), 0);
			a.setDuration(1000);
			a.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					// Setting VISIBLE first makes updateSyncProgress take its drawing branch
					// instead of re-entering showSyncStatus.
					statusIndicator.setVisibility(View.VISIBLE);
					updateSyncProgress(progress, stage);
				}

			});
			a.start();
		}
	}

	/**
	 * The two loading states replace the whole content view, and the error states show dialogs.
	 * STATE_LOGGING_IN only swaps the action item's view, and STATE_HAS_SERVICE restores the
	 * indicator for a running sync.
	 */
	protected void handleState(int state) {
		switch (state) {
		case STATE_LOGIN_FAILED:
			dismissProgress();
			// setContentView discards the previous layout, so the retry button is looked up in the
			// new one and wired to the onRetry hook.
			setContentView(R.layout.loading_failed);
			retryButton = (Button) findViewById(R.id.loading_retry_button);
			retryButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					onRetry();
				}
			});

			break;
		case STATE_LOADING:
			dismissProgress();
			setContentView(R.layout.loading_progress);
			LoadingViews.showLoading(findViewById(R.id.loading_progress_layout));
			break;
		case STATE_LOGGING_IN:
			// actionMenuItem is set by subclasses; with none set this state changes nothing, and
			// it never dismisses a loading dialog.
			if (actionMenuItem != null) {
				actionMenuItem.setActionView(R.layout.actionbar_progress);
			}
			break;
		case STATE_SYNC_ERROR:
			dismissProgress();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.loading_title_failed).setMessage(R.string.loading_details_failed);
			AlertDialog d = builder.create();
			d.setCanceledOnTouchOutside(true);
			d.show();
			break;
		case STATE_NOT_LOGGED_IN:
			dismissProgress();
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			// Not cancelable, so the only way out is the button, which calls SessionUtil.logout.
			b.setTitle(R.string.overlay_login_needed_title).setMessage(R.string.overlay_login_needed_message).setCancelable(false).setPositiveButton(R.string.overlay_login_needed_button, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					SessionUtil.logout(BaseActivity.this);
				}
			});
			AlertDialog dialog = b.create();
			dialog.show();
			break;
		case STATE_INVALID_DATE:
			dismissProgress();
			AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
			errorBuilder.setTitle(R.string.habit_no_data).setMessage(R.string.habit_date_precedes);
			AlertDialog errorDialog = errorBuilder.create();
			errorDialog.setCanceledOnTouchOutside(true);
			errorDialog.show();
			break;
		case STATE_HAS_SERVICE:
			dismissProgress();
			// A fresh lookup replaces any cached view, then the indicator slides in at the
			// progress last stored by onSyncProgress.
			if (isSyncRunning()) {
				statusIndicator = (RelativeLayout) findViewById(R.id.status_indicator);
				showSyncStatus(lastProgress, lastStep);
			}
			break;
		default:
			dismissProgress();
		}
	}

	/**
	 * Puts an inflated custom view in place of the action bar title. When back is true the
	 * home-as-up arrow is shown, and onOptionsItemSelected answers it with finish.
	 */
	protected void setActionBarTitle(String title, boolean back) {
		ActionBar actionBar = getActionBar();
		View titleView = getLayoutInflater().inflate(R.layout.actionbar_layout, null);
		TextView titleTextView = (TextView) titleView.findViewById(R.id.action_bar_title);
		titleTextView.setText(title);
		actionBar.setCustomView(titleView);

		actionBar.setDisplayHomeAsUpEnabled(back);
	}

	/**
	 * Shows the indicator first if it is hidden or not yet found; otherwise it sets the text by
	 * stage and fills segments from the progress fraction.
	 */
	protected void updateSyncProgress(float progress, int stage) {
		if (statusIndicator == null || (statusIndicator != null && statusIndicator.getVisibility() == View.GONE)) {
			showSyncStatus(progress, stage);
		}
		else {
			if (statusTextView != null) {
				// stages 15 and 16 show the processing text
				if (stage != SyncResult.Stage.SERVER_PROCESSING && stage != SyncResult.Stage.FETCH_PROCESSED_DATA) {
					statusTextView.setText(R.string.sync_syncing);
				}
				else {
					statusTextView.setText(R.string.sync_processing);
				}

				// Segment i lights when i <= progress10. For example, progress 0.35 gives 3 and
				// lights segments 0 to 3, progress 0 still lights the first, and 1.0 gives 10 and
				// lights all ten.
				int progress10 = (int) (progress * 10);
				for (int i = 0; i < 10; i++) {
					ImageView p = (ImageView) findViewById(progressViews[i]);
					if (p != null) {
						if (i <= progress10) {
							p.setImageLevel(1);
						}
						else {
							p.setImageLevel(0);
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing when no indicator is held, as after onPause. Otherwise it fills all segments,
	 * shows the final text and slides the view down by its height before hiding it.
	 */
	public void hideSyncStatus(int stringResource) {
		if (statusIndicator != null) {
			for (int i = 0; i < 10; i++) {
				ImageView p = (ImageView) findViewById(progressViews[i]);
				if (p != null) {
					p.setImageLevel(1);
				}
			}

			if (statusTextView != null) {
				statusTextView.setText(stringResource);
			}

			ObjectAnimator a = ObjectAnimator.ofFloat(statusIndicator, View.TRANSLATION_Y, statusIndicator.getHeight());
			a.setDuration(1000);

			a.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					// onPause may have dropped the field during the one-second animation.
					if (statusIndicator != null) {
						statusIndicator.setVisibility(View.GONE);
					}
				}

			});
			a.start();
		}
	}

	/**
	 * Same as setActionBarTitle, plus the actionbar_back_heart_icon drawable as the icon.
	 */
	protected void showActionBarTitle(String title, boolean back) {

		setActionBarTitle(title, back);

		getActionBar().setIcon(getResources().getDrawable(R.drawable.actionbar_back_heart_icon));
	}

	/**
	 * Hook for the retry button of the STATE_LOGIN_FAILED layout.
	 */
	protected void onRetry() {
		// default do nothing
	}

	/**
	 * Hook called only for a SUCCESS result without delayed processing.
	 */
	protected void onSyncComplete() {
		// default do nothing
	}

	/**
	 * Hook called from onServiceConnected after the sync listener is registered; later resumes
	 * while still bound do not call it again.
	 */
	protected void onServiceReady() {
		// default do nothing
	}

	/**
	 * False while the service has no instance.
	 */
	public boolean isSyncRunning() {
		return SyncService.getInstance() != null ? SyncService.getInstance().isSyncing() : false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Unbinds only when bindService reported success.
	 */
	@Override
	public void onDestroy() {
		if (serviceBound) {
			unbindService(serviceConnection);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		// The home item, shown through setActionBarTitle's back flag, closes this activity.
		case android.R.id.home:
			finish();
			consumed = true;
			break;

		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the listener stops indicator updates while paused; onResume adds it back.
		if (SyncService.getInstance() != null) {
			SyncService.getInstance().removeListener(syncListener);
		}

		// Hidden without animation and forgotten, so after resume the indicator is found again and
		// slides in fresh.
		if (statusIndicator != null) {
			statusIndicator.setVisibility(View.GONE);
			statusIndicator = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Started as well as bound, so under Android's service rules it keeps running after this
		// activity unbinds.
		Intent intent = new Intent(this, SyncService.class);
		startService(intent);

		// Already bound from an earlier resume, so onServiceConnected will not fire again; the
		// listener removed in onPause is re-added here.
		if (serviceBound) {
			SyncService.getInstance().addListener(syncListener);
		}
		else {
			// On the first resume the listener is added later, in onServiceConnected.
			serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
	}
}
