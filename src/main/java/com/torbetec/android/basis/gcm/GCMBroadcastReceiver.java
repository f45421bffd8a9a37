package com.torbetec.android.basis.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

import com.torbetec.android.basis.Logger;

/**
 * Receives the push messages (com.google.android.c2dm.intent.RECEIVE) and hands each to
 * GCMIntentService, holding a wake lock until the service calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "com.torbetec.android.basis.gcm.wake_lock_id";

    /**
     * The longest a wake lock is held when the service never completes the intent.
     */
    private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();

    private static int nextWakeLockId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setComponent(new ComponentName(context, GCMIntentService.class));

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "basis:gcm");
        wakeLock.setReferenceCounted(false);
        synchronized (wakeLocks) {
            int id = nextWakeLockId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
            wakeLocks.put(id, wakeLock);
        }
        if (context.startService(service) == null) {
            Logger.error("GCMBroadcastReceiver", "Could not start GCMIntentService");
            completeWakefulIntent(service);
        }
    }

    /**
     * Releases the wake lock taken for an intent that onReceive handed on.
     */
    public static void completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return;
        }
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock != null) {
                wakeLock.release();
                wakeLocks.remove(id);
            }
        }
    }
}
