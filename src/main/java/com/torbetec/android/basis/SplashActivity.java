/*
 * Splash screen that runs a server version and software update check in the background, then
 * routes to the main or the login screen. onCreate starts UpdateCheckTask. Its onPostExecute
 * either shows an update dialog, whose cancel path calls navigateNext, or calls navigateNext
 * directly. navigateNext opens MainActivity when stored credentials and a valid token exist, runs
 * LoginRefreshTask when the token is not valid, and otherwise opens LoginActivity. onPause cancels
 * whichever task is running and sets a flag, and onResume uses that flag to restart the same step.
 */
package com.torbetec.android.basis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torbetec.android.basis.util.MixPanelUtil;
import com.torbetec.android.basis.web.WebClient2;
import com.torbetec.android.basis.web.data.WebUserInfo;

import java.util.Calendar;

import org.json.JSONObject;

public class SplashActivity extends Activity {
	
	/**
	 * Non-null only while a refresh is outstanding; onPostExecute or onPause clears it.
	 */
	private LoginRefreshTask loginRefreshTask;
	private UpdateCheckTask updateCheckTask;
	private boolean refreshCancelled;
	private boolean checkCancelled;
	
	private class LoginRefreshTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				// Any exception from the refresh is treated as a failed login and leads to the
				// login screen.
				BasisApp.INSTANCE.webClient.refreshToken();
				return true;
			}
			catch(Exception e) {
				Logger.error("SplashActivity", "Failed to login with refreshToken "+e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Intent intent;
			// MainActivity is opened even when fetching the user info fails, because that
			// exception is only logged.
			if (success) {
				intent = new Intent(SplashActivity.this.getApplicationContext(), MainActivity.class);
				try {
					WebClient2.WebSession session = BasisApp.INSTANCE.webClient.getSession(8, null);
					WebUserInfo userInfo = session.getUserInfo();
					if (userInfo != null) {
						// The user info is turned into analytics super properties so that later
						// analytics events carry them.
						JSONObject userInfoProperties = MixPanelUtil.buildMixpanelProperties(userInfo);
						BasisApp.INSTANCE.analytics.registerSuperProperties(userInfoProperties);
					}
				}
				catch (Exception e) {
					Logger.error("SplashActivity",e.getMessage());
				}
			}
			else {
				intent = new Intent(SplashActivity.this.getApplicationContext(), LoginActivity.class);
			}
			
			SplashActivity.this.startActivity(intent);
			// Cleared so that a later onPause does not cancel a finished task and wrongly set
			// refreshCancelled.
			loginRefreshTask = null;
		}
	}
	
	private class UpdateCheckTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				WebClient2.WebSession session = BasisApp.INSTANCE.webClient.getSession(0, null);

				session.setRequestMode(2);
				session.setRequestMode(1);
				String version = session.getServerVersion();
				// The string returned by getServerVersion is what gets stored as the server version.
				BasisApp.INSTANCE.session.setServerVersion(version);
				
				String mixpanelToken = BasisApp.INSTANCE.session.getMixpanelToken();

				// A stored token equal to "using_default_token" is replaced by an empty string,
				// and Mixpanel is initialised again.
				if (mixpanelToken!= null && mixpanelToken.equals("using_default_token")) {
					BasisApp.INSTANCE.session.setMixpanelToken("");
					MixPanelUtil.initMixpanel();	
				}

				Calendar calendar = Calendar.getInstance();

				// Ask about updates at most once per day of the year
				if (BasisApp.INSTANCE.session.getNotifySoftwareUpdateDay() < calendar.get(Calendar.DAY_OF_YEAR)) {

					// The day is saved only when an update is reported, so a false result leads to
					// another check on the next launch that same day.
					boolean result = session.checkUpdate();

					if (result) {
						BasisApp.INSTANCE.session.setNotifySoftwareUpdateDay(calendar.get(Calendar.DAY_OF_YEAR));
					}

					return result;
				}
			}
			catch(Exception e) {
				Logger.error("SplashActivity", "Failed to check software update = "+e.getMessage());
			}

			// Reached when the day was already handled or when any step above threw.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean updateAvailable) {
			if (updateAvailable) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
				builder.setTitle(getResources().getString(R.string.dialog_update_available_title));
				builder.setMessage(getResources().getString(R.string.dialog_update_available_message));
				// OK opens the store listing with ACTION_VIEW; this button does not call
				// navigateNext.
				builder.setPositiveButton(getResources().getString(android.R.string.ok),new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=com.torbetec.android.basis"));
						SplashActivity.this.startActivity(intent);
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.dialog_update_available_not_now),new DialogInterface.OnClickListener () {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// cancel fires the OnCancelListener below, so both "not now" and a touch
						// outside the dialog lead on to navigateNext.
						dialog.cancel();
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						navigateNext();
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
			else {
				navigateNext();
			}

			// Cleared so that onPause after completion does not set checkCancelled and run the
			// check a second time.
			updateCheckTask = null;
		}
	}
	
	private void navigateNext() {
		if (BasisApp.INSTANCE.session.hasLoginCredentials()) {
			// Credentials exist but the token is not valid, so the refresh runs off the UI thread
			// and its result decides the next screen.
			if (!BasisApp.INSTANCE.webClient.hasValidToken()) {
				loginRefreshTask = new LoginRefreshTask();
				loginRefreshTask.execute();
			}
			else {
				Intent intent = new Intent(SplashActivity.this, MainActivity.class);
				startActivity(intent);
			}
		}
		else {
			// Hand a running sync service an intent before showing the login screen
			if (SyncService.getInstance() != null) {
				Intent intent = new Intent(this, SyncService.class);
				SyncService.getInstance().onIntent(intent);
			}
			
			Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.splash);
		
		updateCheckTask = new UpdateCheckTask();
		updateCheckTask.execute();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// A cancelled AsyncTask skips onPostExecute, so pausing mid-check means no navigation
		// happens until onResume starts the cancelled step again.
		if (loginRefreshTask != null) {
			loginRefreshTask.cancel(true);
			loginRefreshTask = null;
			refreshCancelled = true;
		}

		if (updateCheckTask != null) {
			updateCheckTask.cancel(true);
			updateCheckTask = null;
			checkCancelled = true;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The update check is restarted. A refresh is resumed through navigateNext, which checks
		// the credentials and token again instead of running the refresh blindly.
		if (checkCancelled) {
			checkCancelled = false;
			updateCheckTask = new UpdateCheckTask();
			updateCheckTask.execute();
		}
		if (refreshCancelled) {
			refreshCancelled = false;
			navigateNext();
		}
	}
}
