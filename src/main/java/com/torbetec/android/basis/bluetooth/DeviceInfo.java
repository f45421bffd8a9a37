package com.torbetec.android.basis.bluetooth;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.bluetooth.PresenceBroadcast.FirmwareType;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates data about the connected device: it's info.
 *
 */
public class DeviceInfo {

    /**
     * Strings default to empty rather than null, so isSameAs can call equals on them and
     * isComplete reads empty as missing.
     */
    private FirmwareType mode = FirmwareType.Unknown;
    private String bootloaderVersion = new String();
    private String firmwareVersion = new String();
    private String hardwareVersion = new String();
    private String serialNumber = new String();
    private String productFamily = new String();
    private String productSequence = new String();
    private int sequenceNumber = 0;
    private int batteryLevel = 0;
    private Set<Listener> listeners = new HashSet<Listener>();

    /**
     * Creates an empty DeviceInfo object.
     */
    public DeviceInfo() {
    }


    /**
     * Copy Constructor
     *
     * @param other The object to copy
     */
    public DeviceInfo(DeviceInfo other) {
        // Copies values only, not listeners, so the snapshots taken before each update never
        // notify anyone. The strings are immutable, so sharing them is harmless.
        this.mode = other.mode;
        this.bootloaderVersion = other.bootloaderVersion;
        this.firmwareVersion = other.firmwareVersion;
        this.hardwareVersion = other.hardwareVersion;
        this.serialNumber = other.serialNumber;
        this.productFamily = other.productFamily;
        this.productSequence = other.productSequence;
        this.sequenceNumber = other.sequenceNumber;
        this.batteryLevel = other.batteryLevel;
    }

    /**
     * Returns the single app-wide instance held by BasisApp, not a copy.
     */
    public static DeviceInfo current() {
        return BasisApp.INSTANCE.deviceInfo;
    }

    /**
     * Notifies all registered listeners that values in DeviceInfo have been updated.
     */
    private synchronized void notifyListeners() {
        // Runs with this object's lock held. onChanged must not add or remove listeners, because
        // that changes the HashSet while it is being iterated.
        for (Listener l : listeners) {
            l.onChanged();
        }
    }

    /**
     * Updates the internal sequenceNumber of the DeviceInfo.
     *
     * @param sequenceNumber The higher the sequence number, the more recent the information is.
     */
    public synchronized void setSequenceNumber(int sequenceNumber) {
        // Snapshot, change, compare: listeners hear only about real changes, and setting the same
        // value twice notifies once.
        DeviceInfo original = new DeviceInfo(this);
        this.sequenceNumber = sequenceNumber;
        if (!this.isSameAs(original)) {
            notifyListeners();
        }
    }

    /**
     * Add a listener to the set of listeners.
     *
     * @param listener The object to listen for events.
     */
    public synchronized void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    /**
     * Updates the DeviceInfo with values from a parsed serialNumber object.
     *
     * @param serialNumber The serialNumber to store values of.
     */
    public synchronized void updateSerialNumber(SerialNumber serialNumber) {
        DeviceInfo original = new DeviceInfo(this);

        this.serialNumber = serialNumber.formatNumber();
        this.productFamily = Integer.toString(serialNumber.family);
        this.productSequence = Integer.toString(serialNumber.sequence);

        if (!isSameAs(original)) notifyListeners();
    }

    /**
     * Updates the DeviceInfo with values from a parsed presence broadcast object.
     *
     * @param presenceBroadcast The presenceBroadcast to store values of.
     */
    public synchronized void updatePresence(PresenceBroadcast presenceBroadcast) {
        DeviceInfo original = new DeviceInfo(this);

        // mode is stored before the switch. An Unknown or Manufacturing broadcast puts it back and
        // throws before any listener is told or analytics run.
        mode = presenceBroadcast.firmwareType;
        switch (mode) {
            case Bootloader:
                bootloaderVersion = presenceBroadcast.firmwareVersion;
                hardwareVersion = presenceBroadcast.hardwareVersion;
                break;
            case Application:
                firmwareVersion = presenceBroadcast.firmwareVersion;
                hardwareVersion = presenceBroadcast.hardwareVersion;
                break;
            default:
                mode = original.mode;
                throw new IllegalArgumentException();
        }

        // Analytics below are sent on every call, even when nothing changed.
        if (!isSameAs(original)) notifyListeners();

        // register the device versions with analytics...
        try {
            JSONObject props = new JSONObject();
            props.put("firmware", this.firmwareVersion);
            props.put("hardware", this.hardwareVersion);
            BasisApp.INSTANCE.analytics.registerSuperProperties(props);
        } catch (JSONException e) {
            // this shouldn't happen.
        }

        // attach the versions to the analytics user profile
        MixpanelAPI.People peopleProps = BasisApp.INSTANCE.analytics.getPeople();

        // identify the profile by the current user
        peopleProps.identify(BasisApp.INSTANCE.session.getEmail());

        peopleProps.set("$hardware", hardwareVersion);

    }

    /**
     * Updates the DeviceInfo with the given bootloader and firmware versions.
     *
     * @param bootloaderVersion The version string of the bootloader
     * @param firmwareVersion   The version string of the firmware
     */
    public synchronized void updateVersions(String bootloaderVersion, String firmwareVersion) {
        // mode, hardware, serial and product fields are left as they were.
        DeviceInfo original = new DeviceInfo(this);

        this.bootloaderVersion = bootloaderVersion;
        this.firmwareVersion = firmwareVersion;

        if (!isSameAs(original)) notifyListeners();

        // attach the versions to the analytics user profile
        MixpanelAPI.People peopleProps = BasisApp.INSTANCE.analytics.getPeople();

        // identify the profile by the current user
        peopleProps.identify(BasisApp.INSTANCE.session.getEmail());

        peopleProps.set("$bootloader", bootloaderVersion);
        peopleProps.set("$firmware", firmwareVersion);
    }

    /**
     * Check equality between this object and another.
     *
     * @param other The DeviceInfo object to compare.
     * @return True if this object's values are the same as other, false otherwise.
     */
    public synchronized boolean isSameAs(DeviceInfo other) {
        boolean isSame = true;

        // Non-short-circuit & compares every field. This object's strings must not be null; the
        // other's may be, since equals(null) is just false.
        isSame = isSame & this.mode.equals(other.mode);
        isSame = isSame & this.bootloaderVersion.equals(other.bootloaderVersion);
        isSame = isSame & this.firmwareVersion.equals(other.firmwareVersion);
        isSame = isSame & this.hardwareVersion.equals(other.hardwareVersion);
        isSame = isSame & this.serialNumber.equals(other.serialNumber);
        isSame = isSame & this.productFamily.equals(other.productFamily);
        isSame = isSame & this.productSequence.equals(other.productSequence);
        // & binds more loosely than ==, so this reads isSame & (sequenceNumber ==
        // other.sequenceNumber).
        isSame = isSame & this.sequenceNumber == other.sequenceNumber;
        isSame = isSame & this.batteryLevel == other.batteryLevel;

        return isSame;
    }

    public FirmwareType getMode() {
        return mode;
    }

    /**
     * Update the battery level in the device info.
     *
     * @param batteryLevel The battery level to set.
     */
    public synchronized void setBatteryLevel(int batteryLevel) {
        DeviceInfo original = new DeviceInfo(this);

        this.batteryLevel = batteryLevel;

        if (!isSameAs(original)) {
            notifyListeners();
        }
    }

    /**
     * Removes a listener from the set of listeners if it exists.
     */
    public synchronized void removeListener(Listener toRemove) {
        listeners.remove(toRemove);
    }

    public String getBootloaderVersion() {
        return bootloaderVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getProductFamily() {
        return productFamily;
    }

    public String getProductSequence() {
        return productSequence;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Tells whether the data in this DeviceInfo object is sufficient to be useful.
     *
     * @return True if the data can be useful, false otherwise.
     */
    public synchronized boolean isComplete() {
        boolean isComplete = true;

        // Null and empty both count as missing, so a freshly reset object is never complete.
        isComplete &= this.mode != null
                && !this.mode.equals(FirmwareType.Unknown);
        isComplete &= this.bootloaderVersion != null
                && !this.bootloaderVersion.equals("");
        isComplete &= this.firmwareVersion != null
                && !this.firmwareVersion.equals("");
        isComplete &= this.hardwareVersion != null
                && !this.hardwareVersion.equals("");
        isComplete &= this.serialNumber != null
                && !this.serialNumber.equals("");
        isComplete &= this.productFamily != null
                && !this.productFamily.equals("");
        isComplete &= this.productSequence != null
                && !this.productSequence.equals("");
        // sequenceNumber and batteryLevel are not part of isComplete

        return isComplete;
    }

    /**
     * Clears all values back to their defaults and notifies listeners.
     */
    public synchronized void reset() {
        this.mode = FirmwareType.Unknown;
        this.bootloaderVersion = new String();
        this.firmwareVersion = new String();
        this.hardwareVersion = new String();
        this.serialNumber = new String();
        this.productFamily = new String();
        this.productSequence = new String();
        this.sequenceNumber = 0;
        this.batteryLevel = 0;

        // Notifies even if every field was already at its default.
        this.notifyListeners();
    }

    /**
     * Defines the DeviceInfo.Listener interface.
     * Any class that wishes to register for events coming from DeviceInfo needs to extend DeviceInfo.Listener.
     */
    public static class Listener {

        /**
         * Override this function. It is used to handle notifications from objects that this listener has been registered with.
         */
        public void onChanged() {

        }
    }
}
