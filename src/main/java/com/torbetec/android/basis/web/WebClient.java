/*
 * Wraps an AndroidHttpClient that sends requests and returns the response body as a string,
 * turning every status other than 200 into an exception. sendRequest logs the request and executes
 * it, then branches on the status: a 401 or any other error status throws HttpResponseException, a
 * 503 stores a back-off time in the shared app session through applyRetryAfter and throws
 * ServerUnavailableException, and a 200 clears any stored retry state. initClient must run before
 * sendRequest or fetchBitmap, because it creates the client they both use. fetchBitmap decodes a
 * response body into a Bitmap.
 */
package com.torbetec.android.basis.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import org.apache.http.ParseException;
import android.net.http.AndroidHttpClient;
import android.text.format.Time;

import android.net.http.HttpResponseCache;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.web.exceptions.ServerUnavailableException;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/*
 *   Sends requests to the backend server and returns the response body, or throws when the
 *   server answers with an error status.
 */

public class WebClient {

	/**
	 * Assigned only by initClient and null until it runs.
	 */
	private AndroidHttpClient httpClient;

	/*
	 * Reads the Retry-After header of the response and stores until when the app should not contact the
	 * server. Without the header the wait time grows with the stored retry count, capped at one hour.
	 */
	private void applyRetryAfter(HttpResponse response) {
		Time time = new Time();
		time.setToNow();
		// The block runs only once the stored retry time has passed, so repeated 503s inside a
		// wait window neither extend it nor raise the retry count.
		if (time.toMillis(false) > BasisApp.INSTANCE.session.getServerRetryTime()) {
			Integer retryAfterSec = null;
			try {
				Header[] headerValues = response.getHeaders("Retry-After");
				if (headerValues != null && headerValues.length > 0) {
					String headerValue = headerValues[0].getValue();
					// Integer.valueOf throws on a value that is not an integer; the catch then
					// leaves retryAfterSec null, so the computed back-off is used instead.
					retryAfterSec = Integer.valueOf(headerValue);
					Logger.debug("WebClient", "response Retry-After header value in seconds " + retryAfterSec);
				}
			} catch (Exception e) {
				Logger.error("WebClient", "error reading response header value 'Retry-After', expecting an retry time integer in seconds");
			}
			if (retryAfterSec == null) {
				int retryCount = BasisApp.INSTANCE.session.getServerRetryCount();
				// Worked: count 0 gives 2^4 * 60 = 960 s, count 1 gives 1920 s, and count 2 gives
				// 3840 s, which the check below cuts to 3600.
				retryAfterSec = (int) Math.pow(2, (4 + retryCount)) * 60;
				Logger.debug("WebClient", String.format("Retry-After value missing from the response, calculated 'retry after' value in seconds %s retry count is %s", retryAfterSec, retryCount));
				BasisApp.INSTANCE.session.setServerRetryCount(retryCount + 1);
			}
			// A negative header value is also replaced by the one-hour cap.
			if (retryAfterSec < 0 || retryAfterSec > 60 * 60) {
				Logger.debug("WebClient", String.format("'Retry after' value exceeds 1 hour resetting 'retry after' value in seconds from %s to %s", retryAfterSec, 60 * 60));
				retryAfterSec = 60 * 60;
			}
			// The int product cannot overflow here, because retryAfterSec is at most 3600 at this
			// point.
			BasisApp.INSTANCE.session.setServerRetryTime(time.toMillis(false) + retryAfterSec * 1000);
		}
	}

	/**
	 * Builds a single log line holding the method, the URI and each header.
	 */
	private static String describeRequest(HttpUriRequest request) {
		StringBuilder sb = new StringBuilder();
		sb.append(request.getMethod() + " " + request.getURI());
		for (Header header : request.getAllHeaders()) {
			// credentials are kept out of the log
			String headerValue = "Authorization".equalsIgnoreCase(header.getName()) ? "***" : header.getValue();
			sb.append("   " + header.getName() + ": " + headerValue);
		}
		return sb.toString();
	}

	/**
	 * @return Server response, or null if the response has no entity.
     */
	public String sendRequest(HttpUriRequest request) throws HttpResponseException, IOException, ServerUnavailableException {
		Logger.debug("WebClient", "Sending request to server: " + describeRequest(request));
        try {
            // A request without a body fails this cast and is skipped by the ClassCastException
            // catch, as is a body that is not a StringEntity.
            HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest) request;
            if (enclosingRequest.getEntity() != null) {
                StringEntity body = (StringEntity) enclosingRequest.getEntity();
                // A body shorter than 512 bytes gets a buffer of its exact length, while a longer
                // one is logged only up to its first 200 bytes.
                byte[] entityContent = new byte[(body != null && body.getContentLength() < 512) ? (int) body.getContentLength() : 200];
                // A StringEntity hands out a fresh stream on each getContent call, so this read
                // does not consume the body that execute sends afterwards.
                int readBytes = enclosingRequest.getEntity().getContent().read(entityContent);
                if (readBytes > 0) {
                    Logger.debug("WebClient", "Body/Entity of request: " + new String(entityContent, 0, readBytes));
                }
            }
        } catch (ClassCastException ignored) {
        } catch (UnsupportedOperationException ignored) {
        }
		HttpResponse response = httpClient.execute(request);
		StatusLine statusLine = response.getStatusLine();
		// The 401 body is read so that token errors can be told apart from other authorization
		// failures.
		if (statusLine.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
			String content = null;
			try {
				content = EntityUtils.toString(response.getEntity());
			} catch (ParseException e) {
				Logger.error("WebClient", "Could not parse http response from server when converting to string");
				throw new IOException();
			}
			// token errors carry the response body as the message
			if (content != null && (content.contains("\"expired_token\"") || content.contains("\"invalid_token\""))) {
				throw new HttpResponseException(statusLine.getStatusCode(), content);
			} else {
				throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
			}
		} else if (statusLine.getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
			Logger.warn("WebClient", "Server is unavailable, saving retry time: " + statusLine.toString());
			applyRetryAfter(response);
			// the body is read so that the connection goes back to the pool
			try {
				EntityUtils.toString(response.getEntity());
			} catch (Exception e) {
			}
			throw new ServerUnavailableException(request, statusLine.getStatusCode(), statusLine.getReasonPhrase());
		} else if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
			Logger.error("WebClient", "Invalid response from server: " + statusLine.toString());
			String errorMsg = "";
			try {
				// If reading the body fails, errorMsg stays empty, so the exception never carries
				// a null message.
				errorMsg = EntityUtils.toString(response.getEntity());
				Logger.error("WebClient", "Server response: " + errorMsg);
			} catch (Exception e) {
			}
			throw new HttpResponseException(statusLine.getStatusCode(), errorMsg);
		} else {
			// successful response, clear retry after time 
			if (BasisApp.INSTANCE.session.getServerRetryTime() > 0) {
				Logger.debug("WebClient", "Server is available, clearing retry time and count");
				BasisApp.INSTANCE.session.resetServerRetry();
			}
		}
		// Only a 200 response reaches this point, since every other status has already thrown.
		HttpEntity entity = response.getEntity();
		String responseAsString;
		if (entity == null) {
			Logger.warn("WebClient", "Entity is null in http response from server");
			responseAsString = null;
		} else {
			try {
				responseAsString = EntityUtils.toString(entity);
			} catch (ParseException e) {
				Logger.error("WebClient", "Could not parse http response from server when converting to string");
				throw new IOException();
			}
			// Logs at most the first 50 characters of the body.
			Logger.debug("WebClient", "Server response: " + responseAsString.substring(0, Math.min(responseAsString.length(), 50)));
		}
		return responseAsString;
	}

	/**
	 * Sets both the connect timeout and the socket read timeout to 10 s, then installs a 5 MiB
	 * response cache in the "http" folder under the app cache directory; if installing the cache
	 * fails, the error is logged and the client is still used.
	 */
	public void initClient() {
		httpClient = AndroidHttpClient.newInstance("Android");
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10 * 1000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10 * 1000);
		try {
			HttpResponseCache.install(new File(BasisApp.INSTANCE.getContext().getCacheDir(), "http"), 5 * 1024 * 1024L);
		} catch (IOException e) {
			Logger.debug("WebClient", "HTTP response cache installation failed:" + e);
		}
	}

	/**
	 * The status code is not checked here. BufferedHttpEntity holds the whole body in memory, and
	 * a null result from decodeStream, which happens when the data is not a decodable image,
	 * becomes an IOException.
	 */
	public Bitmap fetchBitmap(HttpUriRequest request) throws IOException {
		HttpResponse response = httpClient.execute(request);
		BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(response.getEntity());
		Bitmap bitmap = BitmapFactory.decodeStream(bufferedHttpEntity.getContent());
		if (bitmap == null) throw new IOException();
		return bitmap;
	}

}
