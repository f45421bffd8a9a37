package com.torbetec.android.basis.web.exceptions;

import com.torbetec.android.basis.bluetooth.DeviceInfo;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * A request that never got an answer from the server; carries the watch it was made for.
 */
public class NetworkRequestException extends IOException {

    public String deviceName;
    public String firmwareVersion;

    public NetworkRequestException(HttpUriRequest request, IOException cause) {
        super(request.getMethod() + " " + request.getURI() + ": " + cause, cause);
        deviceName = DeviceInfo.current().getSerialNumber();
        firmwareVersion = DeviceInfo.current().getFirmwareVersion();
    }
}
