/*
 * Runs WebClient2 against a local WebServer holding one account, covering login and token refresh,
 * the cache behaviour chosen by getSession's first argument, the Retry-After window after 503s,
 * pulse uploads and their processing, habits, and cached bitmaps. start() brings up the server on
 * a free port, stores its address in the preferences, then builds and inits a new client and
 * installs it as the app's shared client, so each test has its own server and client; stop() shuts
 * the server down.
 */
package com.torbetec.android.basis.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.SettingsStore;
import com.torbetec.android.basis.web.data.WebActivityContent;
import com.torbetec.android.basis.web.data.WebHabit;
import com.torbetec.android.basis.web.data.WebHabitScore;
import com.torbetec.android.basis.web.data.WebHabitSlotArray;
import com.torbetec.android.basis.web.data.WebUserInfo;
import com.torbetec.android.basis.web.exceptions.ServerUnavailableException;
import com.torbetec.android.basis.web.exceptions.UploadLimitExceededException;
import com.torbetec.stubs.server.WebServer;
import com.sun.management.UnixOperatingSystemMXBean;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

/**
 * The app's web client against the web service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WebClient2Test {
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret";

    private WebServer server;
    private WebClient2 client;
    private SettingsStore settings;

    @Before
    public void start() throws IOException {
        // android.text.format.Time, which WebClient's Retry-After uses, reads Robolectric's clock
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server = new WebServer(EMAIL + ":" + PASSWORD);
        server.start(0);
        // The address is stored before the client is created, so it is in place when init runs.
        PreferenceManager.getDefaultSharedPreferences(BasisApp.INSTANCE.getContext()).edit()
                .putString(SettingsStore.PREF_SERVER_DOMAIN, "http://127.0.0.1:" + server.getPort()).commit();
        settings = BasisApp.INSTANCE.session;
        // Installed as BasisApp's client too, so app code reaching the client through the app uses
        // this one.
        client = BasisApp.INSTANCE.webClient = new WebClient2();
        client.init();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void logsInRefusesAWrongPasswordAndRefreshesAnExpiredToken() throws Exception {
        try {
            // A wrong password fails with 401 and leaves neither a token nor stored credentials.
            client.setCredentials(EMAIL, "wrong");
            fail();
        } catch (HttpResponseException e) {
            assertEquals(401, e.getStatusCode());
        }
        assertFalse(client.hasValidToken());
        assertFalse(settings.hasLoginCredentials());

        client.setCredentials(EMAIL, PASSWORD);
        assertTrue(settings.hasLoginCredentials());
        // A fresh login needs no refresh.
        assertFalse(settings.isRefreshRequired());

        // After the server expires the token, a server read still returns the user, so the client
        // refreshed the token without the caller seeing it.
        server.expireToken(EMAIL);
        assertEquals(EMAIL, client.getSession(2, null).getUserInfo().email);
    }

    @Test
    public void cacheOnlyAndBypassModes() throws Exception {
        client.setCredentials(EMAIL, PASSWORD);
        try {
            // Right after login nothing is cached, so session 8, which answers only from the
            // cache, fails with an IOException.
            client.getSession(8, null).getUserInfo();
            fail();
        } catch (IOException expected) {
        }
        WebUserInfo info = client.getSession(0, null).getUserInfo();
        String name = info.profile.first_name;
        info.profile.first_name = "Changed";
        // The update through session 0 reaches the server, but the cached copy keeps the old name,
        // as the next line shows.
        client.getSession(0, null).updateUserInfo(info);

        assertEquals(name, client.getSession(8, null).getUserInfo().profile.first_name);
        // Session 2 fetches the changed name from the server and refreshes the cache, so session 8
        // then sees it too.
        assertEquals("Changed", client.getSession(2, null).getUserInfo().profile.first_name);
        assertEquals("Changed", client.getSession(8, null).getUserInfo().profile.first_name);
    }

    @Test
    public void servesTheCachedCopyAndTellsTheListenerZeroWhileTheServerIsDown() throws Exception {
        client.setCredentials(EMAIL, PASSWORD);
        client.getSession(0, null).getUserInfo();
        server.stop();
        client.invalidate(64);

        // Starts at -1, so the assertion below proves the listener was called with 0.
        final int[] told = {-1};
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                told[0] = progress;
            }
        };
        // With the server down, session 0 still answers from the copy cached above, while session
        // 2, which needs the server, fails.
        assertEquals(EMAIL, client.getSession(0, listener).getUserInfo().email);
        assertEquals(0, told[0]);
        try {
            client.getSession(2, null).getUserInfo();
            fail();
        } catch (IOException expected) {
        }
    }

    @Test(timeout = 60000)
    public void prepareUploadRefusesInsideTheRetryAfterWindow() throws Exception {
        client.setCredentials(EMAIL, PASSWORD);
        WebClient2.WebSession session = client.getSession(2, null);
        // The server answers 503 with a retry window of 120 s.
        server.setUnavailable(120);
        // more 503s than the connection pool holds: each must give its connection back
        for (int i = 0; i < 3; i++) {
            try {
                session.getUserInfo();
                fail();
            } catch (ServerUnavailableException e) {
                assertEquals(503, e.getStatusCode());
            }
        }
        server.setUnavailable(0);
        // The server is back, yet 110 s into the 120 s window the client still refuses without
        // asking it; at 110 + 20 = 130 s the window has passed and the call goes through.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(110));
        try {
            session.prepareUpload();
            fail();
        } catch (ServerUnavailableException expected) {
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        session.prepareUpload();
    }

    @Test
    public void uploadIsProcessedIntoTheDayAndTheUploadLimitIsKept() throws Exception {
        client.setCredentials(EMAIL, PASSWORD);
        // Processing takes 300 ms, so the state reads processing at once and done after the 400 ms
        // sleep.
        server.setProcessingMillis(300);
        WebClient2.WebSession session = client.getSession(2, null);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -1);
        day.set(Calendar.HOUR_OF_DAY, 1);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        // an hour asleep from 1:00, then half an hour walking at 100 steps a minute
        File records = records(day.getTimeInMillis() / 1000, 60, 30);

        String id = session.uploadPulseFile("123", records, (written, total) -> { });
        assertFalse(id.isEmpty());
        String[] state = session.fetchPulseEtlState();
        // The last entry of the state array is the current state.
        assertEquals("processing", state[state.length - 1]);
        Thread.sleep(400);
        state = session.fetchPulseEtlState();
        assertEquals("done", state[state.length - 1]);

        // Thirty walking minutes at 100 steps make 3000 steps, and the sixty deep minutes make one
        // night.
        assertEquals(3000, session.getDailySummary(day.getTime()).statistics.steps);
        ArrayList<WebActivityContent.SleepActivity> nights = session.getSleepActivities(day.getTime());
        assertEquals(1, nights.size());
        assertEquals(60, nights.get(0).sleep.deep_minutes);

        // With a limit of one and one upload already made, the next upload is refused with 429.
        server.setUploadLimit(1);
        try {
            session.uploadPulseFile("123", records, (written, total) -> { });
            fail();
        } catch (UploadLimitExceededException e) {
            assertEquals(429, e.getStatusCode());
        }
    }

    @Test
    public void habitIsAddedAndItsGoalChanged() throws Exception {
        client.setCredentials(EMAIL, PASSWORD);
        WebClient2.WebSession session = client.getSession(0, null);
        try {
            // Before it is added, the habit is not found and the lookup fails with 404.
            session.getHabit("morning_stroll", null);
            fail();
        } catch (HttpResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
        WebHabit habit = session.getDefaultHabit("morning_stroll");
        // Adds the habit from its default's template with the default's pending goal.
        habit = session.addHabit(habit.template_id, habit.goal.pending);
        assertEquals(habit.id, session.getHabit("morning_stroll", null).id);

        // The first goal option becomes the pending goal; compareTo gives 0 when the two are
        // equal.
        WebHabitScore goal = session.getHabitTemplate("morning_stroll").getGoalOptions()[0];
        session.updateHabitGoal(habit.id, goal);
        assertEquals(0, session.getHabit("morning_stroll", null).goal.pending.compareTo(goal));
        WebHabitSlotArray slots = session.loadSlots(new Date());
        assertEquals(2, slots.numFilledSlots()); // after the starter habit
        // The new habit fills slot 1.
        assertEquals(habit.id, slots.get(1).habit.id);
    }

    @Test
    public void readingACachedBitmapLeavesNoFileOpen() {
        HttpGet avatar = new HttpGet("http://127.0.0.1/v1/avatars/a.jpg");
        client.cache.put(avatar, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        // The first read happens before the count is taken, so files opened once for setup are not
        // counted.
        client.cache.get(avatar).readBitmap();
        UnixOperatingSystemMXBean system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = system.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            client.cache.get(avatar).readBitmap();
        }
        // Twenty more reads must add fewer than 10 open descriptors, so each read has to close its
        // file.
        assertTrue(system.getOpenFileDescriptorCount() < open + 10);
    }

    /**
     * Gzipped minute records from start: minutes in deep sleep, then minutes walking.
     */
    private File records(long start, int asleep, int walking) throws IOException {
        File file = File.createTempFile("pulse", ".gz");
        file.deleteOnExit();
        // Text goes through a UTF-8 writer into a gzip stream on the temp file, which is removed
        // when the JVM exits.
        Writer out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), "UTF-8");
        for (int i = 0; i < asleep + walking; i++) {
            boolean sleeping = i < asleep;
            // One line per minute at start + i × 60 seconds: 0 steps while asleep or 100 while
            // walking, the other fields differing only between the two phases, and deep as the
            // stage only while asleep.
            out.write((start + i * 60) + "," + (sleeping ? 0 : 100) + ",1.5," + (sleeping ? 52 : 95) + ",33.0,0.4,"
                    + (sleeping ? "deep" : "") + "\n");
        }
        // Closing finishes the gzip stream and writes its trailer before the file is uploaded.
        out.close();
        return file;
    }
}
