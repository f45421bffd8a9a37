/*
 * Feeds push messages through the app's broadcast receiver and GCMIntentService and checks the
 * notifications they post. It covers the title, the tab a tap opens, stacking of several pushes,
 * clearing by the delete intent and dropping while logged out. Each test starts logged in and
 * paired with an empty notification queue, and the harness is stopped after it. Pushes are read
 * back from notification id 5.
 */
package com.torbetec.android.basis.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.torbetec.android.basis.AppHarness;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.MainActivity;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.habit.HabitFragment;
import com.torbetec.android.basis.notification.NotificationUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Push messages: received, shown as notifications that open the app on their tab, stacked, cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private AppHarness harness;
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        harness.logInAndPair();
        // The queue decides whether a push stacks, so leftovers from setup would change the
        // counts.
        BasisApp.INSTANCE.notificationQueue.clear();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /** Sends a push as the push service does and runs the service that the receiver starts. */
    private Notification push(String title, String habit) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.torbetec.android.basis.gcm.version", "1")
                .putExtra("com.torbetec.android.basis.gcm.message_type", "notification_show_habit")
                .putExtra("com.torbetec.android.basis.gcm.message_body", "{\"notification_title\":\"" + title
                        + "\",\"notification_details\":\"Well done\",\"habit_name\":\"" + habit + "\",\"event_time\":1700000000}");
        // Cleared so the next started service is the one this broadcast starts.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(push);
        // The condition never holds, so this only waits 100 ms for the broadcast to be delivered.
        AppHarness.waitFor(() -> false, 100);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, started).create();
        // onHandleIntent is called directly on the test thread, so its notification is posted
        // before the method returns.
        service.get().onHandleIntent(started);
        service.destroy();
        // Null when the push posted nothing.
        return shadowOf(notifications).getNotification(5);
    }

    private static Intent intentOf(PendingIntent pending) {
        // Each PendingIntent must state IMMUTABLE or MUTABLE; the check fails if neither flag is
        // set.
        assertNotEquals(0, shadowOf(pending).getFlags() & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE));
        return shadowOf(pending).getSavedIntent();
    }

    @Test
    public void pushesAreShownStackedAndCleared() throws Exception {
        Notification first = push("Steps goal met", "steps_per_day");
        assertEquals("Steps goal met", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = intentOf(first.contentIntent);
        // Opening the saved intent must land MainActivity on the habit tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_content) instanceof HabitFragment);

        // The tapped one is gone from the stack: the next push is shown alone, the one after stacks.
        Notification alone = push("Sleep goal met", "more_night_sleep");
        assertNull(alone.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
        assertEquals("Sleep goal met", alone.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Notification stacked = push("Bedtime kept", "consistent_bedtime");
        // The info text counts the stacked pushes and the sub text lists their titles, newest
        // first.
        assertEquals("2", stacked.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals("Bedtime kept, Sleep goal met", stacked.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("stacked", intentOf(stacked.contentIntent).getStringExtra("notification_type"));

        intentOf(stacked.deleteIntent); // valid
        // Sending the delete intent, as dismissing the notification would, empties the queue.
        stacked.deleteIntent.send();
        AppHarness.waitFor(() -> false, 100);
        assertEquals(0, BasisApp.INSTANCE.notificationQueue.getEntries().size());

        // Logged out, pushes are dropped.
        notifications.cancelAll();
        // All notifications were cancelled just above so a null below means the new push posted
        // nothing; clearing the refresh token logs the user out.
        BasisApp.INSTANCE.session.clearRefreshToken();
        assertNull(push("Steps goal met", "steps_per_day"));
    }

    @Test
    public void aNoticeKeepsItsTabWhenAnotherIsPosted() {
        // Two notices with different ids, 4 then 2; posting the second must not change the first
        // one's intent, which has no extra_bluetooth_disabled.
        NotificationUtil.showForActivity("Low battery", "Charge the watch", MainActivity.class, 4);
        NotificationUtil.showForActivity("Basis can't sync", "Pair the watch again", MainActivity.class, 2);
        assertFalse(intentOf(shadowOf(notifications).getNotification(4).contentIntent).hasExtra("extra_bluetooth_disabled"));
    }
}
