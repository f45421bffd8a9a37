package com.torbetec.android.basis.web;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.web.data.WebLoginResponse;
import com.torbetec.android.basis.web.exceptions.ServerUnavailableException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * The app's client of the web service. The access token is held in memory; the e-mail and the
 * refresh token are stored in SettingsStore. Requests go through WebClient, and GET answers are
 * kept in WebCache as the raw response text. Calls are made through sessions (web.WebSession),
 * whose mode bits are: 8 cache only, 2 bypass the cache, 1 no Authorization header, 0 normal
 * (a clean cached copy, else the network, and the cached copy when the network fails).
 */
public class WebClient2 {

    /**
     * web.ProgressListener under the name most screens use.
     */
    public static class ProgressListener extends com.torbetec.android.basis.web.ProgressListener {
    }

    /**
     * web.WebSession under the name most callers use.
     */
    public static class WebSession extends com.torbetec.android.basis.web.WebSession {
        WebSession(WebClient2 client, int mode, com.torbetec.android.basis.web.ProgressListener listener) {
            super(client, mode, listener);
        }
    }

    private final WebClient client = new WebClient();
    final WebCache cache = new WebCache();
    private volatile String accessToken;
    /**
     * The day whose week the week bits of invalidate(int) mean; null means today.
     */
    private Date requestDate;

    public void init() {
        client.initClient();
        cache.load();
    }

    /**
     * Logs in; on success the e-mail and the refresh token are stored.
     */
    public void setCredentials(String email, String password) throws IOException {
        Map<String, String> body = new HashMap<String, String>();
        body.put("username", email);
        body.put("password", password);
        HttpPost request = new HttpPost(getBaseUrl() + "/v1/auth/login");
        setJsonBody(request, body);
        storeLogin(client.sendRequest(request));
        BasisApp.INSTANCE.session.setEmail(email);
    }

    /**
     * Trades the stored refresh token for a new access token.
     */
    public synchronized void refreshToken() throws IOException {
        Map<String, String> body = new HashMap<String, String>();
        body.put("refresh_token", BasisApp.INSTANCE.session.getRefreshToken());
        HttpPost request = new HttpPost(getBaseUrl() + "/v1/auth/refresh");
        setJsonBody(request, body);
        storeLogin(client.sendRequest(request));
    }

    /**
     * Refreshes the token a request found missing or expired, unless another request already has.
     */
    private synchronized void renewToken(String seenToken) throws IOException {
        if (seenToken == null ? accessToken == null : seenToken.equals(accessToken)) {
            refreshToken();
        }
    }

    private void storeLogin(String response) throws IOException {
        WebLoginResponse login = BasisApp.INSTANCE.jsonMapper.readValue(response, WebLoginResponse.class);
        accessToken = login.access_token;
        BasisApp.INSTANCE.session.setRefreshToken(login.refresh_token);
    }

    public boolean hasValidToken() {
        return accessToken != null;
    }

    public WebSession getSession(int flags, com.torbetec.android.basis.web.ProgressListener listener) {
        return new WebSession(this, flags, listener);
    }

    /**
     * Forgets the login and empties the cache.
     */
    public void reset() {
        accessToken = null;
        cache.clear();
        cache.load();
    }

    public void setRequestDate(Date date) {
        requestDate = date;
    }

    /**
     * Marks cached answers dirty by bit: 16 the habit week, 32 the week's feed and sleep days (1
     * the week of the request date, 2 the week before), 64 the user info, 128 the avatar, 512 the
     * daily summaries.
     */
    public void invalidate(int bits) {
        Date monday = DateUtils.getMonday(requestDate != null ? requestDate : new Date());
        if ((bits & 2) != 0) {
            monday = DateUtils.getPreviousMonday(monday);
        }
        if ((bits & 16) != 0) {
            cache.invalidatePrefix("/v1/habits/week?date=" + formatDay(monday));
        }
        if ((bits & 32) != 0) {
            Calendar day = Calendar.getInstance();
            day.setTime(monday);
            for (int i = 0; i < 7; i++) {
                cache.invalidatePrefix("/v1/feed?date=" + formatDay(day.getTime()));
                invalidateDay(day.getTime());
                day.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        if ((bits & 64) != 0) {
            cache.invalidatePrefix("/v1/me");
        }
        if ((bits & 128) != 0) {
            cache.invalidatePrefix("/v1/avatars");
        }
        if ((bits & 512) != 0) {
            cache.invalidatePrefix("/v1/summary/day");
        }
    }

    /**
     * Marks the day's cached sleep answers dirty.
     */
    public void invalidateDay(Date date) {
        String day = formatDay(date);
        cache.invalidatePrefix("/v1/sleep/activities?date=" + day);
        cache.invalidatePrefix("/v1/sleep/summary?date=" + day);
        cache.invalidatePrefix("/v1/sleep/trend?date=" + day);
    }

    /**
     * The server domain is used as it is when it holds a scheme, else over https.
     */
    String getBaseUrl() {
        String domain = BasisApp.INSTANCE.session.getServerDomain();
        return domain.contains("://") ? domain : "https://" + domain;
    }

    static String formatDay(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    static void setJsonBody(HttpEntityEnclosingRequestBase request, Object body) throws IOException {
        request.setEntity(new StringEntity(BasisApp.INSTANCE.jsonMapper.writeValueAsString(body), ContentType.APPLICATION_JSON));
    }

    /**
     * Sends the request with the access token (unless mode has bit 1); an expired token is
     * refreshed and the request sent once more.
     */
    String execute(HttpRequestBase request, int mode) throws IOException {
        boolean authorize = (mode & 1) == 0;
        String usedToken = null;
        if (authorize) {
            if (accessToken == null && BasisApp.INSTANCE.session.hasLoginCredentials()) {
                renewToken(null);
            }
            usedToken = authorize(request);
        }
        try {
            return client.sendRequest(request);
        } catch (HttpResponseException e) {
            if (!authorize || e.getStatusCode() != HttpStatus.SC_UNAUTHORIZED || e.getReasonPhrase() == null
                    || !e.getReasonPhrase().contains("\"expired_token\"")) {
                throw e;
            }
            Logger.info("WebClient2", "Access token expired, refreshing it");
            renewToken(usedToken);
            authorize(request);
            return client.sendRequest(request);
        }
    }

    private String authorize(HttpRequestBase request) {
        String token = accessToken;
        request.removeHeaders("Authorization");
        if (token != null) {
            request.setHeader("Authorization", "Bearer " + token);
        }
        return token;
    }

    /**
     * Loads a GET answer, the response text or (bitmap true) the image, through the cache as the
     * mode says. When the network fails and a cached copy exists, the listener is told 0 and the
     * copy is returned.
     */
    Object load(HttpGet request, int mode, com.torbetec.android.basis.web.ProgressListener listener, boolean bitmap) throws IOException {
        WebCache.CacheEntry entry = cache.get(request);
        if ((mode & 8) != 0 || ((mode & 2) == 0 && entry != null && !entry.dirty)) {
            Object cached = read(entry, bitmap);
            if (cached != null) {
                return cached;
            }
            if ((mode & 8) != 0) {
                throw new IOException("Not in the cache: " + request.getURI());
            }
        }
        Object response;
        try {
            response = bitmap ? client.fetchBitmap(request) : execute(request, mode);
        } catch (IOException e) {
            boolean refused = e instanceof HttpResponseException && !(e instanceof ServerUnavailableException);
            Object cached = refused || (mode & 2) != 0 ? null : read(entry, bitmap);
            if (cached == null) {
                throw e;
            }
            Logger.warn("WebClient2", "Request failed, using the cached copy: " + e);
            if (listener != null) {
                listener.onProgress(0);
            }
            return cached;
        }
        if (response != null) {
            cache.put(request, response);
        }
        return response;
    }

    private static Object read(WebCache.CacheEntry entry, boolean bitmap) {
        if (entry == null) {
            return null;
        }
        return bitmap ? entry.readBitmap() : entry.readText();
    }

}
