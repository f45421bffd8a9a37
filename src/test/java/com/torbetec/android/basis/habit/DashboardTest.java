package com.torbetec.android.basis.habit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbetec.android.basis.AppHarness;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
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

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        harness.logInAndPair();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    static void dump(android.view.View v, String indent) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility() + t);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void showsTheUserAndTodaysHabitsOpensOneAndUploadsACameraPicture() throws Exception {
        BasisApp.INSTANCE.webClient.getSession(0, null).addHabit("steps_per_day", WebHabitScore.factory(4000));
        long now = System.currentTimeMillis() / 1000 / 60 * 60;
        StringBuilder records = new StringBuilder();
        for (int i = 1; i <= 50; i++) {
            records.append(now - i * 60).append(",100,2.0,90,33.0,0.5,\n");
        }
        harness.upload(records.toString());
        shadowOf(BasisApp.INSTANCE.getContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout habits = (LinearLayout) main.findViewById(R.id.dashboard_habit_scroll_layout);
        assertTrue(AppHarness.waitFor(() -> habits.getChildCount() == 1, 10000));
        assertEquals("ann", ((TextView) main.findViewById(R.id.user_name_textview)).getText().toString());
        assertEquals("5000", ((TextView) habits.findViewById(R.id.dashboard_today_score)).getText().toString());

        // The avatar: take a photo, which the camera writes where it was asked to.
        main.findViewById(R.id.springboard_avatar).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(AppHarness.waitFor(() -> {
            try {
                return BasisApp.INSTANCE.webClient.getSession(2, null).getUserInfo().profile.avatar != null;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        dump(main.findViewById(R.id.main_content), "");

        habits.getChildAt(0).performClick();
        AppHarness.waitFor(() -> false, 300);
        Object tab = main.getFragmentManager().findFragmentById(R.id.main_content);
        assertEquals("steps_per_day", ((HabitFragment) tab).templateName);
    }
}
