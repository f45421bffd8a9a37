/*
 * Runs once at process start: sets up the shared BasisApp singleton with the application context
 * first, then its logger, web client, Mixpanel and Bluetooth, in that order.
 */
package com.torbetec.android.basis;

import android.app.Application;

import com.torbetec.android.basis.util.MixPanelUtil;

public class BasisApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        BasisApp.INSTANCE.init(getApplicationContext());

        BasisApp.INSTANCE.logger.initialize();

        BasisApp.INSTANCE.webClient.init();
        MixPanelUtil.initMixpanel();

        BasisApp.INSTANCE.bluetooth.init();
    }

}
