/*
 * Device response holding identifiers, serial number, Bluetooth address and module versions, and
 * firmware update details. The nested types are non-static inner classes, so each instance belongs
 * to an enclosing instance.
 */
package com.torbetec.android.basis.web.data;

public class WebDeviceInfo {
	public Device device;
	public class Device {
		public String id;
		public String owner_id;
		public String serial_number;
		public String bluetooth_address;
		public BluetoothModule bluetooth_module;
		public FirmwareUpdate firmware_update;
		public class BluetoothModule {
			public String firmwareVersion;
			public String hardwareVersion;
		}
		public class FirmwareUpdate {
			public String update_file;
			public String release_notes;
			public String version;
			public String physio_update_url;
			public String status;
		}
	}
}
