/*
 * Registers the device for push messages and reports the registration ID to the app's web session,
 * or asks that session to unregister. Calls to the app server run on BasisApp's shared executor
 * and only log their failures. register itself calls the messaging library directly, so it blocks
 * while registering and passes the library's IOException to its caller.
 */
package com.torbetec.android.basis.gcm;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.web.data.WebPhoneInfo;

import java.io.IOException;

public class GcmUtil
{

    /**
     * Returns at once. The request runs later on the executor, and any exception is logged rather
     * than thrown, so the caller cannot tell whether it succeeded.
     */
    public static void unregister()
    {
        //unregister GCM in background!
        BasisApp.INSTANCE.executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // unregister from Google Cloud Messaging
                    BasisApp.INSTANCE.webClient.getSession(0, null).unregisterGcm();
                    Logger.info("GCMUtil", "GCM Unregistered");
                } catch (Exception e)
                {
                    Logger.error("GCMUtil", "GCM unregister exception: " + e.getMessage());
                }
            }
        });
    }

    public static void register(Activity activity) throws IOException
    {

        // If Play services is missing or unusable, no registration happens. A user-recoverable
        // problem shows the library's error dialog with request code 9000; other problems are
        // passed over without a message.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
            }
        } else
        {
            String regid = GoogleCloudMessaging.getInstance(activity).register("YOUR_GCM_SENDER_ID");
            Logger.info("GCMUtil", "Device registered, registration ID = " + regid);
            // The ID is sent to the server only when it is non-null and non-empty.
            if (regid != null && !regid.isEmpty())
            {
                registerWithServer(regid);
            }
        }
    }

    //Sends gcm registration token to server
    private static void registerWithServer(final String registrationId)
    {

        //register GCM id in background!
        BasisApp.INSTANCE.executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Of the WebPhoneInfo fields, only gcm_registration_id is set here.
                WebPhoneInfo phoneInfo = new WebPhoneInfo();
                phoneInfo.gcm_registration_id = registrationId;
                try
                {
                    BasisApp.INSTANCE.webClient.getSession(0, null).updatePhoneInfo(phoneInfo);
                } catch (Exception e)
                {
                    Logger.error("GCMUtil", "GCM registerWithBasisServer " + e.getMessage());
                }

            }
        });
    }
}
