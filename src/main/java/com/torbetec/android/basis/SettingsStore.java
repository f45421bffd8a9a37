/*
 * Wraps the app's default SharedPreferences as typed getters and setters, one key each;
 * initDefaults must run first because it is what assigns prefs. Every write commits synchronously.
 * Several numeric settings are stored as strings and parsed on read, while the agreed sync
 * schedule is stored as int and long. A few calls reach other parts of the app: getServerDomain
 * rewrites one older stored domain, setServerDomain clears the uploader id and refresh token and
 * registers an analytics property, and saveAgreedSync asks the running sync service to reschedule.
 */
package com.torbetec.android.basis;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torbetec.android.basis.bluetooth.SyncSchedule;
import com.torbetec.android.basis.notification.NotificationQueue;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsStore {

	/**
	 * Kept as strings because these three settings are stored as strings and parsed with
	 * Integer.parseInt on read.
	 */
	private static final String defaultRfcommChannel = Integer.toString(2);
	private static final String defaultDailyGoalType = Integer.toString(0);
	private static final String defaultTimeFormat = Integer.toString(0);

	/**
	 * These are the stored preference names; renaming one leaves values saved under the old name
	 * unread.
	 */
	public static final String PREF_SERVER_DOMAIN = "server_domain";
	public static final String PREF_SERVER_VERSION = "server_version";
	public static final String PREF_FIRMWARE_UPDATE_VERSION = "firmware_update_version";
	public static final String PREF_PAIRED_DEVICE_ADDRESS = "paired_device_address";

	public static final String PREF_UPLOADER_ID = "uploader_id";
	public static final String PREF_SERVER_RETRY_TIME = "server_retry_time";
	public static final String PREF_SERVER_RETRY_COUNT = "server_retry_count";
	public static final String PREF_NOTIFY_FIRMWARE_UPDATE_DAY = "notify_firmware_update_day";
	public static final String PREF_NOTIFY_SOFTWARE_UPDATE_DAY = "notify_software_update_day";

	public static final String PREF_MIXPANEL_TOKEN = "mixpanel_token";

	public static final String PREF_REFRESH_TOKEN = "refresh_token";
	public static final String PREF_EMAIL = "email";

	private static final String PREF_BASIS_WATCH_BLUETOOTH_NAME = "basis_watch_bluetooth_name";
	private static final String PREF_SYNC_FREQUENCY_DESIRED = "sync_frequency_desired";
	private static final String PREF_SYNC_SCHEDULE_START_DESIRED = "sync_schedule_start_desired";
	private static final String PREF_SYNC_FREQUENCY_AGREED = "sync_frequency_agreed";
	private static final String PREF_SYNC_SCHEDULE_START_AGREED = "sync_schedule_start_agreed";
	private static final String PREF_SYNC_IMMEDIATELY_WHEN_CONNECTED = "sync_immediately_when_connected";
	private static final String PREF_SYNC_TAKE_OWNERSHIP = "sync_take_ownership";
	private static final String PREF_SYNC_DELETE_DATA = "sync_delete_data";
	private static final String PREF_SYNC_PROCESSING_WAIT_TIME = "sync_processing_wait_time";
	private static final String PREF_SYNC_PROCESSING_DISPLAY_DETAILS = "sync_processing_display_details";
	private static final String PREF_SYNC_DELETE_DATA_FILE = "sync_delete_data_file";
	private static final String PREF_SYNC_WAKEUP_DURATION = "sync_wakeup_duration";
	private static final String PREF_SYNC_WAKEUP_EARLY = "sync_wakeup_early";

	private static final String PREF_WEB_FAKE_DATA = "web_fake_data";
	private static final String PREF_WEB_CACHE_PRIVATE = "web_cache_private";
	private static final String PREF_WEB_CACHE_EVERYTHING = "web_cache_everything";

	private static final String PREF_DEVICE_RFCOMM_CHANNEL = "device_rfcomm_channel";
	private static final String PREF_DEVICE_DAILY_GOAL_TYPE = "device_daily_goal_type";
	private static final String PREF_DEVICE_TIME_FORMAT = "device_time_format";

	public static final String PREF_NOTIFY_HABITS = "notify_habits";
	public static final String PREF_NOTIFY_DEVICE = "notify_device";
	public static final String PREF_USE_PHONE_TIMEZONE = "phone_timezone";
	public static final String PREF_START_SERVICE_AT_BOOT = "start_service_at_boot";

	/**
	 * Null until initDefaults runs, and every other method reads or writes through it.
	 */
	private SharedPreferences prefs;

	/**
	 * Returns -1 while no day has been stored.
	 */
	public int getNotifyFirmwareUpdateDay() {
		return (prefs.getInt(PREF_NOTIFY_FIRMWARE_UPDATE_DAY, -1));
	}

	public int getNotifySoftwareUpdateDay() {
		return (prefs.getInt(PREF_NOTIFY_SOFTWARE_UPDATE_DAY, -1));
	}

	public String getFirmwareUpdateVersion() {
		return (prefs.getString(PREF_FIRMWARE_UPDATE_VERSION, null));
	}

	/**
	 * Both default to true when unset, the same value initDefaults writes.
	 */
	public boolean isPhoneTimezone() {
		return (prefs.getBoolean(PREF_USE_PHONE_TIMEZONE, true));
	}

	public boolean isStartServiceAtBoot() {
		return (prefs.getBoolean(PREF_START_SERVICE_AT_BOOT, true));
	}

	/**
	 * Both retry values read 0 until set, the same as after resetServerRetry.
	 */
	public long getServerRetryTime() {
		return (prefs.getLong(PREF_SERVER_RETRY_TIME, 0));
	}

	public int getServerRetryCount() {
		return (prefs.getInt(PREF_SERVER_RETRY_COUNT, 0));
	}

	/**
	 * True only when both the refresh token and the email are non-empty; a missing key reads as
	 * the empty string and counts as absent.
	 */
	public boolean hasLoginCredentials() {
		boolean loggedIn = true;

		String refreshToken = prefs.getString(PREF_REFRESH_TOKEN, "");
		loggedIn &= refreshToken != null && !refreshToken.equals("");
		String username = prefs.getString(PREF_EMAIL, "");
		loggedIn &= username != null && !username.equals("");
		return loggedIn;
	}

	/**
	 * True when a refresh token is stored but the web client holds no access token.
	 */
	public boolean isRefreshRequired() {
		String refreshToken = prefs.getString(PREF_REFRESH_TOKEN, "");
		// An empty or missing token gives false without consulting the web client, because &&
		// stops at the first false.
		return refreshToken != null && !refreshToken.equals("") && !BasisApp.INSTANCE.webClient.hasValidToken();
	}

	/**
	 * An empty address, as left by resetPairing, counts as unpaired.
	 */
	public boolean hasPairedDevice() {
		String deviceId = getPairedDeviceAddress();
		return deviceId != null && !deviceId.equals("");
	}

	/**
	 * Puts both retry values back to 0 in one commit.
	 */
	public void resetServerRetry() {
		Editor editor = prefs.edit();
		editor.putLong(PREF_SERVER_RETRY_TIME, 0);
		editor.putInt(PREF_SERVER_RETRY_COUNT, 0);
		editor.commit();
	}

	/**
	 * Stores the empty string rather than removing the key; hasLoginCredentials and
	 * isRefreshRequired treat that as no token.
	 */
	public void clearRefreshToken() {
		Editor editor = prefs.edit();
		editor.putString(PREF_REFRESH_TOKEN, "");
		editor.commit();
	}

	/**
	 * Clears the address, zeroes the agreed schedule (getAgreedSync then reads 0 and 0) and turns
	 * take-ownership back on. The desired schedule is kept.
	 */
	public void resetPairing() {
		Editor editor = prefs.edit();
		editor.putString(PREF_PAIRED_DEVICE_ADDRESS, "");
		editor.putInt(PREF_SYNC_FREQUENCY_AGREED, 0);
		editor.putLong(PREF_SYNC_SCHEDULE_START_AGREED, 0);

		editor.putBoolean(PREF_SYNC_TAKE_OWNERSHIP, true);
		editor.commit();
	}

	public String getServerDomain() {
		// Returns the empty string when no domain is stored; initDefaults normally writes a
		// default first.
		String domain = prefs.getString(PREF_SERVER_DOMAIN, "");

		// migrate the old default domain
		if ("service.example".equalsIgnoreCase(domain)) {
			domain = "app.service.example";
			// Saved back so later reads return the new value without migrating again.
			prefs.edit().putString(PREF_SERVER_DOMAIN, domain).commit();
		}
		return domain;
	}

	public void setNotifyFirmwareUpdateDay(int value) {
		Editor editor = prefs.edit();
		editor.putInt(PREF_NOTIFY_FIRMWARE_UPDATE_DAY, value);
		editor.commit();
	}

	public void setServerRetryTime(long value) {
		Editor editor = prefs.edit();
		editor.putLong(PREF_SERVER_RETRY_TIME, value);
		editor.commit();
	}

	/**
	 * Writes a default only for keys that are missing, so values the user changed survive every
	 * call. All defaults go out in one commit.
	 */
	public void initDefaults(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();

		if (!prefs.contains(PREF_SERVER_DOMAIN)) {
			editor.putString(PREF_SERVER_DOMAIN, "app.service.example");
		}

		if (!prefs.contains(PREF_BASIS_WATCH_BLUETOOTH_NAME)) {
			editor.putString(PREF_BASIS_WATCH_BLUETOOTH_NAME, "Basis B1");
		}

		if (!prefs.contains(PREF_SYNC_IMMEDIATELY_WHEN_CONNECTED)) {
			editor.putBoolean(PREF_SYNC_IMMEDIATELY_WHEN_CONNECTED, true);
		}

		if (!prefs.contains(PREF_SYNC_DELETE_DATA)) {
			editor.putBoolean(PREF_SYNC_DELETE_DATA, true);
		}

		if (!prefs.contains(PREF_SYNC_PROCESSING_WAIT_TIME)) {
			editor.putString(PREF_SYNC_PROCESSING_WAIT_TIME, "60");
		}

		if (!prefs.contains(PREF_SYNC_PROCESSING_DISPLAY_DETAILS)) {
			editor.putBoolean(PREF_SYNC_PROCESSING_DISPLAY_DETAILS, false);
		}

		if (!prefs.contains(PREF_SYNC_DELETE_DATA_FILE)) {
			editor.putBoolean(PREF_SYNC_DELETE_DATA_FILE, true);
		}

		if (!prefs.contains(PREF_SYNC_TAKE_OWNERSHIP)) {
			editor.putBoolean(PREF_SYNC_TAKE_OWNERSHIP, true);
		}

		if (!prefs.contains(PREF_SYNC_WAKEUP_DURATION)) {
			editor.putString(PREF_SYNC_WAKEUP_DURATION, "60");
		}

		if (!prefs.contains(PREF_SYNC_WAKEUP_EARLY)) {
			editor.putString(PREF_SYNC_WAKEUP_EARLY, "10");
		}

		if (!prefs.contains(PREF_WEB_FAKE_DATA)) {
			editor.putBoolean(PREF_WEB_FAKE_DATA, false);
		}

		if (!prefs.contains(PREF_WEB_CACHE_PRIVATE)) {
			editor.putBoolean(PREF_WEB_CACHE_PRIVATE, true);
		}

		if (!prefs.contains(PREF_WEB_CACHE_EVERYTHING)) {
			editor.putBoolean(PREF_WEB_CACHE_EVERYTHING, false);
		}

		if (!prefs.contains(PREF_DEVICE_RFCOMM_CHANNEL)) {
			editor.putString(PREF_DEVICE_RFCOMM_CHANNEL, defaultRfcommChannel);
		}

		if (!prefs.contains(PREF_DEVICE_DAILY_GOAL_TYPE)) {
			editor.putString(PREF_DEVICE_DAILY_GOAL_TYPE, defaultDailyGoalType);
		}

		if (!prefs.contains(PREF_DEVICE_TIME_FORMAT)) {
			editor.putString(PREF_DEVICE_TIME_FORMAT, defaultTimeFormat);
		}

		// The desired start and frequency are written as a pair from a freshly reset SyncSchedule
		// when either is missing, which also replaces the one that was present.
		if (!prefs.contains(PREF_SYNC_SCHEDULE_START_DESIRED) || !prefs.contains(PREF_SYNC_FREQUENCY_DESIRED)) {
			SyncSchedule ss = new SyncSchedule();
			ss.reset();
			editor.putString(PREF_SYNC_SCHEDULE_START_DESIRED, Long.toString(ss.getFirstSync()));
			editor.putString(PREF_SYNC_FREQUENCY_DESIRED, Integer.toString(ss.getFrequency()));
		}

		if (!prefs.contains(PREF_NOTIFY_HABITS)) {
			editor.putBoolean(PREF_NOTIFY_HABITS, true);
		}

		if (!prefs.contains(PREF_NOTIFY_DEVICE)) {
			editor.putBoolean(PREF_NOTIFY_DEVICE, true);
		}

		if (!prefs.contains(PREF_USE_PHONE_TIMEZONE)) {
			editor.putBoolean(PREF_USE_PHONE_TIMEZONE, true);
		}

		if (!prefs.contains(PREF_START_SERVICE_AT_BOOT)) {
			editor.putBoolean(PREF_START_SERVICE_AT_BOOT, true);
		}

		editor.commit();
	}

	/**
	 * The agreed schedule is stored as int and long, unlike the desired one. The service, when it
	 * exists, is asked to reschedule only after the commit, so the new values are already stored.
	 */
	public void saveAgreedSync(SyncSchedule sw) {
		Editor editor = prefs.edit();
		editor.putInt(PREF_SYNC_FREQUENCY_AGREED, sw.getFrequency());
		editor.putLong(PREF_SYNC_SCHEDULE_START_AGREED, sw.getFirstSync());
		editor.commit();

		if (BasisApp.INSTANCE.syncService != null) {
			BasisApp.INSTANCE.syncService.rescheduleSync();
		}
	}

	public void setServerDomain(String domain) {
		// The old domain is read through getServerDomain, which may migrate it before it is
		// logged.
		Logger.warn("Persistent", "Server domain changed from '" + getServerDomain() + "' to '" + domain + "'");
		Editor editor = prefs.edit();
		editor.putString(PREF_SERVER_DOMAIN, domain);
		// Clearing the uploader id here and the refresh token below leaves hasLoginCredentials
		// false until a new login stores a token.
		editor.putString(PREF_UPLOADER_ID, "");
		editor.commit();

		clearRefreshToken();

		// A JSONException from put is ignored, leaving the domain change in place without the
		// analytics property.
		try {
			JSONObject properties = new JSONObject();
			properties.put("server_domain", domain);
			BasisApp.INSTANCE.analytics.registerSuperProperties(properties);
		}
		catch (JSONException e) {
		}
	}

	public void setSyncTakeOwnership(boolean value) {
		Editor editor = prefs.edit();
		editor.putBoolean(PREF_SYNC_TAKE_OWNERSHIP, value);
		editor.commit();
	}

	public String getServerVersion() {
		return (prefs.getString(PREF_SERVER_VERSION, ""));
	}

	public void setNotifySoftwareUpdateDay(int value) {
		Editor editor = prefs.edit();
		editor.putInt(PREF_NOTIFY_SOFTWARE_UPDATE_DAY, value);
		editor.commit();
	}

	public void setServerVersion(String version) {
		String oldVersion = getServerVersion();
		// Warns only when a non-empty stored version differs, so storing the first version is not
		// logged.
		if (!"".equals(oldVersion) && !oldVersion.equals(version)) {
			Logger.warn("Persistent", "Server version changed from '" + oldVersion + "' to '" + version + "'");
		}

		Editor editor = prefs.edit();
		editor.putString(PREF_SERVER_VERSION, version);
		editor.commit();
	}

	/**
	 * The fallback is the same name initDefaults writes.
	 */
	public String getBasisWatchBluetoothName() {
		return (prefs.getString(PREF_BASIS_WATCH_BLUETOOTH_NAME, "Basis B1"));
	}

	public void setServerRetryCount(int value) {
		Editor editor = prefs.edit();
		editor.putInt(PREF_SERVER_RETRY_COUNT, value);
		editor.commit();
	}

	public void setEmail(String email) {
		Editor editor = prefs.edit();
		editor.putString(PREF_EMAIL, email);
		editor.commit();
	}

	public String getUploaderId() {
		return (prefs.getString(PREF_UPLOADER_ID, ""));
	}

	public void setUploaderId(String uploaderId) {
		Editor editor = prefs.edit();
		editor.putString(PREF_UPLOADER_ID, uploaderId);
		editor.commit();
	}

	public String getMixpanelToken() {
		return (prefs.getString(PREF_MIXPANEL_TOKEN, ""));
	}

	public void setMixpanelToken(String token) {
		Editor editor = prefs.edit();
		editor.putString(PREF_MIXPANEL_TOKEN, token);
		editor.commit();
	}

	public String getRefreshToken() {
		return (prefs.getString(PREF_REFRESH_TOKEN, ""));
	}

	public void setRefreshToken(String token) {
		Editor editor = prefs.edit();
		editor.putString(PREF_REFRESH_TOKEN, token);
		editor.commit();
	}

	public String getEmail() {
		return (prefs.getString(PREF_EMAIL, ""));
	}

	/**
	 * An empty address means unpaired to hasPairedDevice.
	 */
	public void setPairedDeviceAddress(String address) {
		Editor editor = prefs.edit();
		editor.putString(PREF_PAIRED_DEVICE_ADDRESS, address);
		editor.commit();
	}

	public String getPairedDeviceAddress() {
		return (prefs.getString(PREF_PAIRED_DEVICE_ADDRESS, ""));
	}

	public void setFirmwareUpdateVersion(String version) {
		Editor editor = prefs.edit();
		editor.putString(PREF_FIRMWARE_UPDATE_VERSION, version);
		editor.commit();
	}

	/**
	 * A schedule never agreed, or reset by resetPairing, comes back with frequency 0 and first
	 * sync 0.
	 */
	public SyncSchedule getAgreedSync() {
		SyncSchedule sync = new SyncSchedule();
		sync.setFrequency(prefs.getInt(PREF_SYNC_FREQUENCY_AGREED, 0));
		sync.setFirstSync(prefs.getLong(PREF_SYNC_SCHEDULE_START_AGREED, 0));
		return (sync);
	}

	/**
	 * Both values are stored as strings; a missing key parses as 0, and a non-numeric value throws
	 * NumberFormatException.
	 */
	public SyncSchedule getDesiredSync() {
		String desiredFrequency = prefs.getString(PREF_SYNC_FREQUENCY_DESIRED, "0");
		String desiredStartAt = prefs.getString(PREF_SYNC_SCHEDULE_START_DESIRED, "0");

		SyncSchedule sw = new SyncSchedule();
		sw.setFrequency(Integer.parseInt(desiredFrequency));
		sw.setFirstSync(Long.parseLong(desiredStartAt));

		return (sw);
	}

	/**
	 * Each boolean getter passes the same default that initDefaults writes, so an unset key and a
	 * defaulted one read the same.
	 */
	public boolean isSyncImmediatelyWhenConnected() {
		return (prefs.getBoolean(PREF_SYNC_IMMEDIATELY_WHEN_CONNECTED, true));
	}

	public boolean isSyncTakeOwnership() {
		return (prefs.getBoolean(PREF_SYNC_TAKE_OWNERSHIP, true));
	}

	public boolean isSyncDeleteData() {
		return (prefs.getBoolean(PREF_SYNC_DELETE_DATA, true));
	}

	/**
	 * Parsed from a string preference, so a non-numeric stored value throws NumberFormatException.
	 */
	public int getSyncProcessingWaitTime() {
		return (Integer.parseInt(prefs.getString(PREF_SYNC_PROCESSING_WAIT_TIME, "60")));
	}

	public boolean isSyncProcessingDisplayDetails() {
		return (prefs.getBoolean(PREF_SYNC_PROCESSING_DISPLAY_DETAILS, false));
	}

	public boolean isSyncDeleteDataFile() {
		return (prefs.getBoolean(PREF_SYNC_DELETE_DATA_FILE, true));
	}

	/**
	 * Uses the same string storage and parsing as the processing wait time.
	 */
	public int getSyncWakeupDuration() {
		return (Integer.parseInt(prefs.getString(PREF_SYNC_WAKEUP_DURATION, "60")));
	}

	public int getSyncWakeupEarly() {
		return (Integer.parseInt(prefs.getString(PREF_SYNC_WAKEUP_EARLY, "10")));
	}

	public boolean isWebFakeData() {
		return (prefs.getBoolean(PREF_WEB_FAKE_DATA, false));
	}

	public boolean isWebCachePrivate() {
		return (prefs.getBoolean(PREF_WEB_CACHE_PRIVATE, true));
	}

	public boolean isWebCacheEverything() {
		return (prefs.getBoolean(PREF_WEB_CACHE_EVERYTHING, false));
	}

	/**
	 * Parses the stored string and falls back to the class default when the key is absent.
	 */
	public int getDeviceRfcommChannel() {
		return (Integer.parseInt(prefs.getString(PREF_DEVICE_RFCOMM_CHANNEL, defaultRfcommChannel)));
	}

	public byte getDeviceDailyGoalType() {
		// The cast keeps only the low 8 bits, so a stored 300 becomes 44.
		return ((byte) Integer.parseInt(prefs.getString(PREF_DEVICE_DAILY_GOAL_TYPE, defaultDailyGoalType)));
	}

	public byte getDeviceTimeFormat() {
		return ((byte) Integer.parseInt(prefs.getString(PREF_DEVICE_TIME_FORMAT, defaultTimeFormat)));
	}

	public boolean isNotifyHabits() {
		return (prefs.getBoolean(PREF_NOTIFY_HABITS, true));
	}

	public boolean isNotifyDevice() {
		return (prefs.getBoolean(PREF_NOTIFY_DEVICE, true));
	}

	/**
	 * The line of the stacked notification: the titles of the queued notifications, newest first,
	 * each once.
	 */
	public String getStackedNotificationText() {
		// LinkedHashSet drops repeated titles and keeps first-seen order, so titles A, B, A join
		// to A, B; an empty queue gives the empty string.
		Set<String> titles = new LinkedHashSet<String>();
		for (NotificationQueue.NotificationEntry entry : BasisApp.INSTANCE.notificationQueue.getEntries()) {
			titles.add(entry.title);
		}
		return TextUtils.join(", ", titles);
	}

}
