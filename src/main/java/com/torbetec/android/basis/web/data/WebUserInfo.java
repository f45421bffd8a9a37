/*
 * Holds a user's account record: id, email, level, settings, time zone offset, progress, profile,
 * body measurements, device details and last sync time. The nested groups are inner, non-static
 * classes, so each instance needs an enclosing WebUserInfo. The numeric fields are primitives, so
 * any that are never assigned read as zero rather than null.
 */
package com.torbetec.android.basis.web.data;

public class WebUserInfo {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = "WebUserInfo";

	public class Settings {
		public String timezone;
		public String units;
	}

	public class Progress {
		public int current;
		public int next;
	}

	public class Profile {
		public String first_name;
		public String last_name;
		public String full_name;
		public String avatar;
		public String location;
		public long joined;
	}

	public class Anatomy {
		public String gender;
		public float height;
		public float weight;
		public long dob;
	}

	public class Device {
		public String model;
		public String firmware_version;
		public String bootloader_version;
		public String serial_number;
	}

	public String id;
	public String facebook_id;
	public int level;
	public String email;
	public Settings settings;
	public float tzoffset;
	public Progress progress;
	public Profile profile;
	public Anatomy anatomy;
	public Device device;
	public long last_synced;

}
