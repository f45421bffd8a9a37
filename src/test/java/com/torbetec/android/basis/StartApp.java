/*
 * Drives the app from its launcher intent through every activity it starts, under Robolectric,
 * with AppHarness supplying the web server and the fake watch. Each opened screen is printed as
 * its visible texts and saved as a numbered PNG under target/screens. When both basis.email and
 * basis.password are set, the loop fills in the login form and taps the first listed watch. If the
 * walk then ends in MainActivity, it waits for the sync and captures each tab. The finally block
 * stops the harness whether the walk finished or threw.
 */
package com.torbetec.android.basis;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (README): the launcher activity under Robolectric with the server and watch
 * stand-ins, following each screen the app opens. Run with -Dtest=StartApp; -Dbasis.email and
 * -Dbasis.password log in with that account, -Dbasis.port sets the server's port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * TABS and TAB_IDS are parallel arrays: TABS[i] names the tab whose view id is TAB_IDS[i], so
     * both must keep the same length and order.
     */
    private static final String[] TABS = { "Dashboard", "Habits", "Sleep", "Feed", "Device" };
    private static final int[] TAB_IDS = { R.id.tab_dashboard, R.id.tab_habits, R.id.tab_sleep, R.id.tab_feed, R.id.tab_device };

    private final File screens = new File("target/screens");
    /**
     * Counts show calls over the whole run and prefixes both the printed line and the file name,
     * so the saved pictures sort in the order the screens appeared.
     */
    private int screenCount;

    @Test
    public void start() throws Exception {
        String email = System.getProperty("basis.email");
        String password = System.getProperty("basis.password");
        // Logging in needs both properties; with only one of them set, the harness's default
        // account is used and the screens are only visited.
        boolean logIn = email != null && password != null;
        AppHarness harness = new AppHarness(logIn ? email : AppHarness.EMAIL, logIn ? password : AppHarness.PASSWORD,
                Integer.getInteger("basis.port", 0));
        System.out.println("Server stand-in at http://127.0.0.1:" + harness.server.getPort());
        screens.mkdirs();
        try {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = open(intent);
            while (true) {
                if (logIn && activity instanceof LoginActivity) {
                    ((EditText) activity.findViewById(R.id.login_email_edit)).setText(email);
                    ((EditText) activity.findViewById(R.id.login_password_edit)).setText(password);
                    ((LoginActivity) activity).login(null);
                } else if (logIn && activity instanceof SetupDeviceActivity) {
                    ListView list = (ListView) activity.findViewById(R.id.setup_device_list);
                    // Waits up to 15 seconds for the scan to list a watch; if none appears,
                    // nothing is clicked and the loop simply waits for a next screen.
                    if (AppHarness.waitFor(() -> list.getAdapter().getCount() > 0, 15000)) {
                        list.performItemClick(null, 0, 0);
                    }
                }
                // A null here means 15 seconds passed with no new activity, which ends the walk on
                // the current screen.
                Intent next = AppHarness.waitForNextActivity(activity, 15000);
                if (next == null) {
                    break;
                }
                activity = open(next);
            }
            if (logIn && activity instanceof MainActivity) {
                // The result is ignored, so the tabs are captured even if the sync is still
                // running after 90 seconds.
                AppHarness.waitFor(() -> !harness.syncService.isSyncing(), 90000);
                for (int i = 0; i < TABS.length; i++) {
                    activity.findViewById(TAB_IDS[i]).performClick();
                    // A condition that is never true makes waitFor just run the main looper for 3
                    // seconds, which gives the tab time to load before it is captured.
                    AppHarness.waitFor(() -> false, 3000);
                    show(activity, "MainActivity-" + TABS[i]);
                }
            }
            System.out.println("The app opened no new screen: done.");
        } finally {
            harness.stop();
        }
    }

    private Activity open(Intent intent) throws Exception {
        // Relies on the intent naming an explicit component, which the launcher intent and the
        // intents the screens start provide.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the main looper for 2 seconds so the screen's first work finishes before it is
        // captured.
        AppHarness.waitFor(() -> false, 2000);
        show(activity, type.getSimpleName());
        return activity;
    }

    /** Prints the screen's visible texts and saves its picture. */
    private void show(Activity activity, String name) throws Exception {
        // Incremented before use, so the first screen prints as "Screen 01" and is saved as
        // 01-<name>.png.
        screenCount++;
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may belong to an earlier screen, so its texts are added only while it
        // is still showing.
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println(String.format("Screen %02d: %s %s", screenCount, name, texts));

        // A decor view that was never laid out has width or height 0 and falls back to 480 by 800.
        // It is then measured and laid out at exactly that size so the drawing has something to
        // draw.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(screens, String.format("%02d-%s.png", screenCount, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not shown ends the walk for its whole subtree, so texts of hidden
        // children are never collected.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Newlines become spaces so each screen's texts print on a single line.
                texts.add(text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
