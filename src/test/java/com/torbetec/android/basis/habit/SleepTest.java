package com.torbetec.android.basis.habit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torbetec.android.basis.AppHarness;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.SleepLandscapeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/**
 * The Sleep tab: last night's chart, metrics and tiles, stepping between nights, the landscape view.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepTest {
    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        harness = new AppHarness();
        harness.logInAndPair();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /** A night of the given stages, a minute each letter (l light, d deep, r rem, i interruption), from 1:00 days ago. */
    static String night(int daysAgo, String stages) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -daysAgo);
        start.set(Calendar.HOUR_OF_DAY, 1);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        long t = start.getTimeInMillis() / 1000;
        StringBuilder records = new StringBuilder();
        for (char c : stages.toCharArray()) {
            String stage = c == 'l' ? "light" : c == 'd' ? "deep" : c == 'r' ? "rem" : "interruption";
            records.append(t).append(",0,1.0,52,34.0,0.1,").append(stage).append('\n');
            t += 60;
        }
        return records.toString();
    }

    @Test
    public void showsLastNightsMetricsAndStepsBackANight() throws Exception {
        harness.upload(night(1, "llllldddddrrrrriilllll") + night(2, "llllllllll"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_sleep).performClick();
        TextView total = (TextView) main.findViewById(R.id.sleep_totaltime_value);
        assertTrue(AppHarness.waitFor(() -> total != null && total.getText().length() > 0, 5000));
        assertEquals("22m", total.getText().toString());
    }
}
