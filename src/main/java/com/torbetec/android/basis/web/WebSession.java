/*
 * Turns each web service call into a path on the server's base URL and sends it through the owning
 * WebClient2. Reads go through client.load with the session's mode and listener, so they may be
 * answered from WebCache. Writes go through client.execute, and afterwards the cached answers
 * under the given path prefixes are marked dirty. JSON answers are parsed into the web.data types
 * with the app's shared jsonMapper. The mode is the only mutable state, and a change made by
 * setRequestMode holds for every later call on the same session.
 */
package com.torbetec.android.basis.web;

import android.graphics.Bitmap;
import android.text.format.Time;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.bluetooth.DeviceInfo;
import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.web.data.WebActivityContent;
import com.torbetec.android.basis.web.data.WebChartData;
import com.torbetec.android.basis.web.data.WebClockResponse;
import com.torbetec.android.basis.web.data.WebDailyGoals;
import com.torbetec.android.basis.web.data.WebDailySummary;
import com.torbetec.android.basis.web.data.WebDeviceInfo;
import com.torbetec.android.basis.web.data.WebFeedItem;
import com.torbetec.android.basis.web.data.WebHabit;
import com.torbetec.android.basis.web.data.WebHabitScore;
import com.torbetec.android.basis.web.data.WebHabitSlot;
import com.torbetec.android.basis.web.data.WebHabitSlotArray;
import com.torbetec.android.basis.web.data.WebHabitTemplate;
import com.torbetec.android.basis.web.data.WebPhoneInfo;
import com.torbetec.android.basis.web.data.WebSleepSummary;
import com.torbetec.android.basis.web.data.WebSleepTrend;
import com.torbetec.android.basis.web.data.WebUploadData;
import com.torbetec.android.basis.web.data.WebUserInfo;
import com.torbetec.android.basis.web.exceptions.NetworkRequestException;
import com.torbetec.android.basis.web.exceptions.ServerRequestException;
import com.torbetec.android.basis.web.exceptions.ServerUnavailableException;
import com.torbetec.android.basis.web.exceptions.UploadLimitExceededException;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The calls of the web service, made in the session's mode (see WebClient2) and telling its
 * listener when a cached copy stands in for a failed call.
 */
public class WebSession {

    private final WebClient2 client;
    /**
     * The mode bits in force for each later call; only setRequestMode changes them after
     * construction.
     */
    private int mode;
    /**
     * May be null; WebClient2.load checks it before telling it 0.
     */
    private final ProgressListener listener;

    protected WebSession(WebClient2 client, int mode, ProgressListener listener) {
        this.client = client;
        this.mode = mode;
        this.listener = listener;
    }

    /**
     * 0 returns to the normal mode; other values add their bits.
     */
    public void setRequestMode(int mode) {
        // Bits are ORed, so they build up: mode 2 and then 8 gives 10, and in load the cache-only
        // bit 8 then decides the path; only 0 clears them.
        this.mode = mode == 0 ? 0 : this.mode | mode;
    }

    private String get(String path) throws IOException {
        // Passing bitmap false makes load return the response text or the cached text, hence the
        // cast.
        return (String) client.load(new HttpGet(client.getBaseUrl() + path), mode, listener, false);
    }

    private <T> T get(String path, Class<T> type) throws IOException {
        // The parse uses whichever copy load chose, cached or fresh, so a stale cached answer is
        // parsed just like a new one.
        return BasisApp.INSTANCE.jsonMapper.readValue(get(path), type);
    }

    /**
     * Sends a write and marks the cached answers under the given path prefixes dirty.
     */
    private String sendJson(HttpEntityEnclosingRequestBase request, Object body, String... dirtyPrefixes) throws IOException {
        // The body is serialized before anything is sent, so a serialization failure throws before
        // the request goes out and nothing is marked dirty.
        WebClient2.setJsonBody(request, body);
        return send(request, dirtyPrefixes);
    }

    private String send(HttpRequestBase request, String... dirtyPrefixes) throws IOException {
        // Writes bypass load, so they never read or fill the cache; the mode only decides whether
        // an Authorization header is sent (bit 1), and execute retries once on an expired token.
        String response = client.execute(request, mode);
        // Runs only after execute returned, so a failed write leaves the cached answers as they
        // were.
        for (String prefix : dirtyPrefixes) {
            client.cache.invalidatePrefix(prefix);
        }
        return response;
    }

    private String url(String path) {
        return client.getBaseUrl() + path;
    }

    private static String day(Date date) {
        return WebClient2.formatDay(date);
    }

    /**
     * The app's version code is sent in the query; getServerVersion and checkUpdate each make this
     * request and read one field of the answer.
     */
    private JsonNode getVersion() throws IOException {
        return BasisApp.INSTANCE.jsonMapper.readTree(get("/v1/version?version_code=" + BasisApp.INSTANCE.getVersionCode()));
    }

    /**
     * @return the server's version
     */
    public String getServerVersion() throws IOException {
        // path() gives a missing node rather than null, so an absent field gives an empty string
        // instead of a NullPointerException.
        return getVersion().path("version").asText();
    }

    /**
     * @return true when a newer version of the app exists
     */
    public boolean checkUpdate() throws IOException {
        // An absent field reads as false.
        return getVersion().path("update_available").asBoolean();
    }

    /**
     * @return the refresh token, which the watch keeps as its uploader's token
     */
    public String getUserToken() {
        // No network call; the value comes straight from SettingsStore.
        return BasisApp.INSTANCE.session.getRefreshToken();
    }

    public WebUserInfo getUserInfo() throws IOException {
        return get("/v1/me", WebUserInfo.class);
    }

    public WebUserInfo updateUserInfo(WebUserInfo userInfo) throws IOException {
        // After the PUT the cached /v1/me answer is dirty, so the next getUserInfo in normal mode
        // goes to the network; the returned object is parsed from the PUT's own answer.
        String response = sendJson(new HttpPut(url("/v1/me")), userInfo, "/v1/me");
        return BasisApp.INSTANCE.jsonMapper.readValue(response, WebUserInfo.class);
    }

    public WebDeviceInfo getDeviceInfo() throws IOException {
        return get("/v1/device", WebDeviceInfo.class);
    }

    /**
     * Tells the server which watch this user syncs, making the user its owner.
     *
     * @return the device as the server keeps it, with its firmware update status
     */
    public WebDeviceInfo updateDeviceInfo(DeviceInfo deviceInfo, String userId, String serialNumber, String hardwareVersion, String firmwareVersion) throws IOException {
        // The Bluetooth module's versions go as a nested object under bluetooth_module, next to
        // the watch's own firmware and bootloader versions taken from deviceInfo.
        Map<String, String> module = new HashMap<String, String>();
        module.put("hardwareVersion", hardwareVersion);
        module.put("firmwareVersion", firmwareVersion);
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("owner_id", userId);
        body.put("serial_number", serialNumber);
        // The Bluetooth address comes from the stored pairing, not from the arguments.
        body.put("bluetooth_address", BasisApp.INSTANCE.session.getPairedDeviceAddress());
        body.put("bluetooth_module", module);
        body.put("firmware_version", deviceInfo.getFirmwareVersion());
        body.put("bootloader_version", deviceInfo.getBootloaderVersion());
        // Both the device answer and the user answer are marked dirty after the PUT succeeds.
        String response = sendJson(new HttpPut(url("/v1/device")), body, "/v1/device", "/v1/me");
        return BasisApp.INSTANCE.jsonMapper.readValue(response, WebDeviceInfo.class);
    }

    public WebDailySummary getDailySummary(Date date) throws IOException {
        // The day is sent as yyyy-MM-dd in the default time zone, through WebClient2.formatDay.
        return get("/v1/summary/day?date=" + day(date), WebDailySummary.class);
    }

    /**
     * @return the server's clock in seconds
     */
    public long fetchServerTime() throws IOException {
        return get("/v1/clock", WebClockResponse.class).unix_time;
    }

    public WebDailyGoals fetchDailyGoals() throws IOException {
        return get("/v1/goals", WebDailyGoals.class);
    }

    /**
     * Refuses while the server's Retry-After time has not passed.
     */
    public void prepareUpload() throws ServerUnavailableException {
        // The retry time is in milliseconds on the clock of toMillis; a stored 0 or any past time
        // lets the upload go ahead.
        long retryTime = BasisApp.INSTANCE.session.getServerRetryTime();
        // the same clock as WebClient's, which stores the time
        Time now = new Time();
        now.setToNow();
        if (now.toMillis(false) < retryTime) {
            // Refused here without contacting the server, with a 503 status so callers can treat
            // it like the server's own refusal.
            throw new ServerUnavailableException(null, HttpStatus.SC_SERVICE_UNAVAILABLE, "Server asked not to be contacted before " + new Date(retryTime));
        }
    }

    /**
     * Uploads the gzipped watch data.
     *
     * @return the upload's id, empty when the server gave none
     */
    public String uploadPulseFile(String serialNumber, File file, UploadProgressWrapper.UploadProgressListener progressListener) throws IOException {
        // String.valueOf turns a null serial into the text "null" before it is URL-encoded as
        // UTF-8.
        HttpPost request = new HttpPost(url("/v1/uploads?serial=" + URLEncoder.encode(String.valueOf(serialNumber), "UTF-8")));
        // The wrapper reports progress against the file's length.
        request.setEntity(new UploadProgressWrapper(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM), (int) file.length(), progressListener));
        String response;
        // Errors are sorted by kind: an exception already of the server type passes unchanged, an
        // HTTP 429 becomes UploadLimitExceededException, any other HTTP status a
        // ServerRequestException, and any other IOException a NetworkRequestException.
        try {
            response = client.execute(request, mode);
        } catch (ServerRequestException e) {
            throw e;
        } catch (HttpResponseException e) {
            if (e.getStatusCode() == 429) {
                throw new UploadLimitExceededException(request, e.getStatusCode(), e.getReasonPhrase());
            }
            throw new ServerRequestException(request, e.getStatusCode(), e.getReasonPhrase());
        } catch (IOException e) {
            throw new NetworkRequestException(request, e);
        }
        WebUploadData upload = BasisApp.INSTANCE.jsonMapper.readValue(response, WebUploadData.class);
        // A missing upload or id gives "" rather than null.
        return upload.upload != null && upload.upload.id != null ? upload.upload.id : "";
    }

    /**
     * @return the processing states of the latest upload; the last one is the current state
     */
    public String[] fetchPulseEtlState() throws IOException {
        return get("/v1/uploads/latest/state", String[].class);
    }

    public ArrayList<WebActivityContent.SleepActivity> getSleepActivities(Date date) throws IOException {
        WebActivityContent content = get("/v1/sleep/activities?date=" + day(date), WebActivityContent.class);
        // A missing content or activities list gives an empty list, never null.
        return content.content != null && content.content.activities != null
                ? content.content.activities : new ArrayList<WebActivityContent.SleepActivity>();
    }

    public WebSleepSummary getSleepSummary(Date date) throws IOException {
        return get("/v1/sleep/summary?date=" + day(date), WebSleepSummary.class);
    }

    public WebSleepTrend getSleepTrend(Date date) throws IOException {
        return get("/v1/sleep/trend?date=" + day(date), WebSleepTrend.class);
    }

    public WebFeedItem[] getFeedItems(Date date) throws IOException {
        WebFeedItem[] items;
        try {
            // The feed is parsed with org.json rather than Jackson; invalid JSON becomes an
            // IOException with the cause attached.
            items = WebFeedItem.createArrayFromJson(new JSONArray(get("/v1/feed?date=" + day(date))));
        } catch (JSONException e) {
            throw new IOException("Could not read the feed", e);
        }
        // A null array from createArrayFromJson is also turned into an IOException, so callers get
        // either the items or an exception.
        if (items == null) {
            throw new IOException("Could not read the feed");
        }
        return items;
    }

    /**
     * Loads the feed of each day of the week that has begun.
     */
    public void fetchWeekDetails(Date monday) throws IOException {
        Calendar day = Calendar.getInstance();
        day.setTime(monday);
        Date now = new Date();
        // At most 7 days, stopping at the first day after now: with this week's Monday and now on
        // Wednesday, Monday to Wednesday are loaded and Thursday ends the loop; a Monday in the
        // future loads nothing. The results are dropped, and the first failure stops the loop and
        // propagates.
        for (int i = 0; i < 7 && !day.getTime().after(now); i++) {
            getFeedItems(day.getTime());
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    private JsonNode getHabitSlots() throws IOException {
        // getSlotCount and getFilledCount each make their own request for this answer.
        return BasisApp.INSTANCE.jsonMapper.readTree(get("/v1/habit_slots"));
    }

    /**
     * @return the user's habit slots; -1 when no slot can be added
     */
    public int getSlotCount() throws IOException {
        // An absent field reads as 0.
        return getHabitSlots().path("slots").asInt();
    }

    public int getFilledCount() throws IOException {
        return getHabitSlots().path("filled").asInt();
    }

    public WebHabitSlotArray loadSlots(Date date) throws IOException {
        // Any day of a week asks for the path of its Monday, the same path that
        // WebClient2.invalidate marks dirty for bit 16; a TypeReference is needed because a class
        // literal cannot carry the list's element type.
        ArrayList<WebHabitSlot> slots = BasisApp.INSTANCE.jsonMapper.readValue(
                get("/v1/habits/week?date=" + day(DateUtils.getMonday(date))),
                new TypeReference<ArrayList<WebHabitSlot>>() {
                });
        return new WebHabitSlotArray(slots);
    }

    public WebHabitTemplate[] getHabitTemplates() throws IOException {
        return get("/v1/habit_templates", WebHabitTemplate[].class);
    }

    public WebHabitTemplate getHabitTemplate(String name) throws IOException {
        return get("/v1/habit_templates/" + name, WebHabitTemplate.class);
    }

    /**
     * @param date a day of the week to show, or null for this week
     */
    public WebHabit getHabit(String templateName, Date date) throws IOException {
        // Without a date no query is added.
        return get("/v1/habits/" + templateName + (date != null ? "?date=" + day(date) : ""), WebHabit.class);
    }

    /**
     * @return the habit the template gives a user who has not added it yet
     */
    public WebHabit getDefaultHabit(String templateName) throws IOException {
        return get("/v1/habit_templates/" + templateName + "/default", WebHabit.class);
    }

    /**
     * Shared by the habit PUTs: the body is a one-key object, e.g. {"paused": true}, and the
     * habit, goals and daily summary answers are marked dirty once the PUT succeeds; "/v1/habit"
     * is also the start of "/v1/habits" paths.
     */
    private WebHabit sendHabit(HttpEntityEnclosingRequestBase request, String key, Object value) throws IOException {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put(key, value);
        String response = sendJson(request, body, "/v1/habit", "/v1/goals", "/v1/summary/day");
        return BasisApp.INSTANCE.jsonMapper.readValue(response, WebHabit.class);
    }

    public WebHabit addHabit(String templateId, WebHabitScore goal) throws IOException {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("template_id", templateId);
        body.put("goal", goal);
        // The same prefixes are marked dirty as in sendHabit, but the body has two keys.
        String response = sendJson(new HttpPost(url("/v1/habits")), body, "/v1/habit", "/v1/goals", "/v1/summary/day");
        return BasisApp.INSTANCE.jsonMapper.readValue(response, WebHabit.class);
    }

    public WebHabit setHabitPaused(String habitId, boolean paused) throws IOException {
        return sendHabit(new HttpPut(url("/v1/habits/" + habitId + "/paused")), "paused", paused);
    }

    public WebHabit updateHabitGoal(String habitId, WebHabitScore goal) throws IOException {
        return sendHabit(new HttpPut(url("/v1/habits/" + habitId + "/goal")), "goal", goal);
    }

    /**
     * @param startTime start, in seconds
     * @param endTime end, in seconds
     */
    public WebChartData getChartData(long startTime, long endTime) throws IOException {
        // The times go into the query as plain numbers.
        return get("/v1/chart?start=" + startTime + "&end=" + endTime, WebChartData.class);
    }

    /**
     * @return the picture at the user's avatar address, or null when the user has none
     */
    public Bitmap getAvatar() throws IOException {
        // The avatar address comes from getUserInfo, which itself is loaded through the cache in
        // this mode.
        WebUserInfo userInfo = getUserInfo();
        String avatar = userInfo.profile != null ? userInfo.profile.avatar : null;
        if (avatar == null || avatar.equals("")) {
            return null;
        }
        // The avatar address is used as given, not joined to the base URL; bitmap true makes load
        // fetch an image, and like text it can fall back to a cached copy.
        return (Bitmap) client.load(new HttpGet(avatar), mode, listener, true);
    }

    /**
     * @return the address of the uploaded picture
     */
    public String uploadAvatar(File file) throws IOException {
        HttpPost request = new HttpPost(url("/v1/avatars"));
        request.setEntity(new FileEntity(file, ContentType.create("image/jpeg")));
        // The avatar and user answers are marked dirty, since /v1/me holds the avatar address that
        // getAvatar reads.
        String response = send(request, "/v1/avatars", "/v1/me");
        // A missing url field gives an empty string.
        return BasisApp.INSTANCE.jsonMapper.readTree(response).path("url").asText();
    }

    public void updatePhoneInfo(WebPhoneInfo phoneInfo) throws IOException {
        // No prefixes are passed, so nothing cached is marked dirty, and the answer is ignored.
        sendJson(new HttpPut(url("/v1/phone")), phoneInfo);
    }

    public void unregisterGcm() throws IOException {
        // A DELETE with no body; nothing cached is marked dirty.
        send(new HttpDelete(url("/v1/phone/gcm")));
    }

}
