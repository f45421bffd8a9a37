package com.torbetec.android.basis.web.exceptions;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * The server answered 503, or asked not to be contacted until its Retry-After time has passed.
 */
public class ServerUnavailableException extends ServerRequestException {

    public ServerUnavailableException(HttpUriRequest request, int statusCode, String reasonPhrase) {
        super(request, statusCode, reasonPhrase);
    }
}
