/*
 * Builds a one-line description of the active network connection from the platform
 * ConnectivityManager, reached through the app context, for sync results.
 */
package com.torbetec.android.basis.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbetec.android.basis.BasisApp;

/**
 * Describes the phone's network connection, for sync results.
 */
public class NetworkUtil {

    /**
     * For example "Network: WIFI, connected" or "Network: none".
     */
    public static String getNetworkDescription() {
        ConnectivityManager manager = (ConnectivityManager) BasisApp.INSTANCE.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like having no active network, so both cases
        // give "Network: none".
        NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
        if (info == null) {
            return "Network: none";
        }
        String description = "Network: " + info.getTypeName();
        // The subtype goes in parentheses only when it is non-empty, e.g. type MOBILE with subtype
        // LTE, connected, gives "Network: MOBILE (LTE), connected".
        if (info.getSubtypeName() != null && info.getSubtypeName().length() > 0) {
            description += " (" + info.getSubtypeName() + ")";
        }
        return description + (info.isConnected() ? ", connected" : ", not connected");
    }
}
