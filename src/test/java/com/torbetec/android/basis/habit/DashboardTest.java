/*
 * Drives MainActivity's dashboard against the harness's server. It checks the user's name and
 * level, today's habit rows and scores, a refresh after a new upload and the opening of a tapped
 * habit. It also checks a refresh during the first load and changing the avatar with a camera
 * photo. Each test logs in and pairs before it and stops the harness after. Uploads are built by
 * walk(), one record per minute of today.
 */
package com.torbetec.android.basis.habit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetec.android.basis.AppHarness;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.web.WebSession;
import com.torbetec.android.basis.web.data.WebHabitScore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * The dashboard tab against the stand-ins: the user, today's habits, refresh, a habit's tap and
 * the avatar's change.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private AppHarness harness;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        harness.logInAndPair();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /** Minutes of walking, from the given minute of today on, 100 steps each. */
    private void walk(int fromMinute, int minutes) throws Exception {
        // Seconds at the start of today; minute i of the day is midnight plus i times 60.
        long midnight = DateUtils.getDayStartCalendar(new Date()).getTimeInMillis() / 1000;
        StringBuilder records = new StringBuilder();
        for (int i = fromMinute; i < fromMinute + minutes; i++) {
            // One record per minute with 100 steps, so 50 minutes give 5000 steps.
            records.append(midnight + i * 60).append(",100,2.0,90,33.0,0.5,\n");
        }
        harness.upload(records.toString());
    }

    private LinearLayout openDashboard(int rows) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout habits = (LinearLayout) main.findViewById(R.id.dashboard_habit_scroll_layout);
        // Loads run in the background, so the test polls for up to ten seconds until the expected
        // number of habit rows and a user name are shown.
        assertTrue(AppHarness.waitFor(() -> habits.getChildCount() == rows && text(R.id.user_name_textview).length() > 0, 10000));
        return habits;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Looks up through the window's decor view, which holds the whole activity layout.
        return text(main.getWindow().getDecorView(), id);
    }

    @Test
    public void showsTheUserAndTodaysHabitsRefreshesAndOpensATappedHabit() throws Exception {
        WebSession session = BasisApp.INSTANCE.webClient.getSession(0, null);
        // A 6000-step goal and an activity goal of 30; the 50 minutes below meet the second but
        // not the first, hence 1 of 2.
        session.addHabit("steps_per_day", WebHabitScore.factory(6000));
        session.addHabit("more_day_activity", WebHabitScore.factory(30));
        walk(0, 50);
        LinearLayout habits = openDashboard(2);
        assertEquals("ann", text(R.id.user_name_textview));
        assertEquals("Level 1", text(R.id.level_textview));
        assertEquals("5000", text(habits.getChildAt(0), R.id.dashboard_today_score));
        assertEquals("1 of 2 habits completed today", text(R.id.habits_completed_textview));

        // a new upload shows once the user refreshes
        walk(60, 10);
        assertTrue(shadowOf(main).clickMenuItem(R.id.option_refresh));
        assertTrue(AppHarness.waitFor(() -> text(habits.getChildAt(0), R.id.dashboard_today_score).equals("6000"), 10000));
        assertEquals("2 of 2 habits completed today", text(R.id.habits_completed_textview));

        // Row 1 is the activity habit, whose detail view shows its title.
        habits.getChildAt(1).performClick();
        assertTrue(AppHarness.waitFor(() -> main.findViewById(R.id.habit_title) != null, 10000));
        assertEquals("More daily activity", text(R.id.habit_title));
    }

    @Test
    public void aRefreshWhileTheFirstLoadRunsLoadsTheDashboard() {
        // the server holds its answers, so the first load still runs when the user refreshes
        synchronized (harness.server) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(shadowOf(main).clickMenuItem(R.id.option_refresh));
        }
        LinearLayout habits = (LinearLayout) main.findViewById(R.id.dashboard_habit_scroll_layout);
        // Only the starter habit exists here, hence one row once both loads are answered.
        assertTrue(AppHarness.waitFor(() -> habits.getChildCount() == 1 && text(R.id.user_name_textview).equals("ann"), 10000));
        // The refresh during the first load must not leave the loading overlay showing once both
        // are done.
        assertEquals(View.GONE, main.findViewById(R.id.loading_progress_layout).getVisibility());
    }

    @Test
    public void changesTheAvatarWithAPhotoFromTheCamera() throws Exception {
        // With a camera reported, tapping the avatar offers a photo, and the dialog's positive
        // button picks the camera.
        shadowOf(BasisApp.INSTANCE.getContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        openDashboard(1); // the starter habit
        main.findViewById(R.id.springboard_avatar).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits 100 ms for the camera request to be started.
        AppHarness.waitFor(() -> false, 100);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // the camera writes its photo where it was asked to
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the app must read the photo from the path it
        // chose.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        View loading = main.findViewById(R.id.loading_progress_layout);
        // Once the loading overlay is gone, the server must hold an avatar for the user.
        assertTrue(AppHarness.waitFor(() -> loading.getVisibility() != View.VISIBLE, 10000));
        String avatar = BasisApp.INSTANCE.webClient.getSession(2, null).getUserInfo().profile.avatar;
        assertNotNull(avatar);
        assertNotNull(BasisApp.INSTANCE.webClient.getSession(2, null).getAvatar());
    }
}
