/*
 * Runs the splash, login and device setup screens under Robolectric against the harness's web
 * server and fake watch, with a fresh AppHarness built before each test and stopped after it. Each
 * test checks which activity a screen starts next, awaited through AppHarness.waitForNextActivity,
 * and what the session then holds.
 */
package com.torbetec.android.basis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.torbetec.android.basis.web.WebClient2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, the login and the pairing, through the app's screens against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /**
     * Fails the test when no activity was started in time, and otherwise gives the started class
     * name to compare with the expected screen.
     */
    private static String next(Intent intent) {
        assertNotNull(intent);
        return intent.getComponent().getClassName();
    }

    @Test
    public void startGoesToLoginWithoutAStoredLoginAndToMainWithOne() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), next(AppHarness.waitForNextActivity(splash, 10000)));

        harness.logInAndPair();
        // A new start holds the stored refresh token only.
        BasisApp.INSTANCE.webClient = new WebClient2();
        // The splash must reach MainActivity from what this new client loads at init, and the last
        // check shows it ends holding a valid token.
        BasisApp.INSTANCE.webClient.init();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(AppHarness.waitForNextActivity(splash, 10000)));
        assertTrue(BasisApp.INSTANCE.webClient.hasValidToken());
    }

    private LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_edit)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_edit)).setText(password);
        // Calls the login handler directly, as the button would, with no view.
        login.login(null);
        return login;
    }

    @Test
    public void logInChecksTheFieldsAndThePasswordThenOpensPairing() {
        LoginActivity login = logIn(AppHarness.EMAIL, "");
        // Runs the looper for 300 ms so the empty password can be rejected with a dialog and no
        // screen started.
        AppHarness.waitFor(() -> false, 300);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Please supply your password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        login = logIn(AppHarness.EMAIL, "wrong");
        // A wrong password starts no screen within 5 seconds and leaves no credentials stored.
        assertNull(AppHarness.waitForNextActivity(login, 5000));
        assertTrue(!BasisApp.INSTANCE.session.hasLoginCredentials());

        login = logIn(AppHarness.EMAIL, AppHarness.PASSWORD);
        // No watch is paired yet.
        assertEquals(SetupDeviceActivity.class.getName(), next(AppHarness.waitForNextActivity(login, 10000)));
        assertTrue(BasisApp.INSTANCE.session.hasLoginCredentials());
    }

    @Test
    public void pairingFindsTheWatchConnectsAndOpensMain() throws Exception {
        BasisApp.INSTANCE.webClient.setCredentials(AppHarness.EMAIL, AppHarness.PASSWORD);
        SetupDeviceActivity setup = Robolectric.buildActivity(SetupDeviceActivity.class).setup().get();
        ListView list = (ListView) setup.findViewById(R.id.setup_device_list);
        // The fake watch is the only device offered, so exactly one list entry is awaited.
        assertTrue(AppHarness.waitFor(() -> list.getAdapter().getCount() == 1, 5000));

        list.performItemClick(null, 0, 0);
        assertEquals(MainActivity.class.getName(), next(AppHarness.waitForNextActivity(setup, 5000)));
        assertEquals(harness.watch.address, BasisApp.INSTANCE.session.getPairedDeviceAddress());
    }

    @Test
    public void aStartLeftAndResumedDuringTheUpdateCheckGoesOn() {
        ActivityController<SplashActivity> splash;
        // Built and paused inside the lock, so its request can be answered only after the pause,
        // and resuming must still lead to LoginActivity.
        synchronized (harness.server) { // the server answers no call until the screen is left
            splash = Robolectric.buildActivity(SplashActivity.class).setup();
            splash.pause();
        }
        splash.resume();
        assertEquals(LoginActivity.class.getName(), next(AppHarness.waitForNextActivity(splash.get(), 10000)));
    }
}
