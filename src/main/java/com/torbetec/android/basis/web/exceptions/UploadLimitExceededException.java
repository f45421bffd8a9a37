package com.torbetec.android.basis.web.exceptions;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * The server refused an upload because the account reached its upload limit (429).
 */
public class UploadLimitExceededException extends ServerRequestException {

    public UploadLimitExceededException(HttpUriRequest request, int statusCode, String reasonPhrase) {
        super(request, statusCode, reasonPhrase);
    }
}
