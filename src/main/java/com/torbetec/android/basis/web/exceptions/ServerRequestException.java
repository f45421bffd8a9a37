/*
 * Represents an HTTP error response from the server, keeping its status code, a message and the
 * serial number and firmware version of the current device at the moment of construction.
 */
package com.torbetec.android.basis.web.exceptions;

import com.torbetec.android.basis.bluetooth.DeviceInfo;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * The server refused a request; carries the watch the request was made for.
 */
public class ServerRequestException extends HttpResponseException {

    public String deviceName;
    public String firmwareVersion;

    public ServerRequestException(HttpUriRequest request, int statusCode, String reasonPhrase) {
        // A null request is allowed, and the message is then only the reason phrase.
        super(statusCode, (request != null ? request.getMethod() + " " + request.getURI() + ": " : "") + reasonPhrase);
        deviceName = DeviceInfo.current().getSerialNumber();
        firmwareVersion = DeviceInfo.current().getFirmwareVersion();
    }
}
