/*
 * Gathers the device's Android ID, build properties and the app's version code and name into
 * public fields when constructed. gcm_registration_id is not set here and is left for the caller
 * to assign.
 */
package com.torbetec.android.basis.web.data;

import android.provider.Settings;

import com.torbetec.android.basis.BasisApp;

public class WebPhoneInfo {

	/**
	 * An inner, non-static class, so an instance needs an enclosing WebPhoneInfo, as the
	 * constructor provides; its fields copy the android.os.Build values at creation.
	 */
	public class PhoneDetails {
		public String model = android.os.Build.MODEL;
		public String product = android.os.Build.PRODUCT;
		public String manufacturer = android.os.Build.MANUFACTURER;
		public String brand = android.os.Build.BRAND;
		public String display = android.os.Build.DISPLAY;
		public String serial = android.os.Build.SERIAL;
		public String fingerprint = android.os.Build.FINGERPRINT;
	}

	public int app_version_code;
	public String app_version_number;
	public String android_id;
	public String gcm_registration_id;
	public PhoneDetails phone_details;

	public WebPhoneInfo() {
		// Reads the secure setting named android_id through the app context's content resolver.
		android_id = Settings.Secure.getString(BasisApp.INSTANCE.getContext().getContentResolver(), "android_id");
		phone_details = new PhoneDetails();
		app_version_code = BasisApp.INSTANCE.getVersionCode();
		app_version_number = BasisApp.INSTANCE.getVersionName();
	}

}
