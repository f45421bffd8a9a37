package com.torbetec.android.basis.util;

import android.view.View;

/**
 * Shows and hides a screen's loading view (loading_progress_layout).
 */
public class LoadingViews {

    /**
     * The feed's first load starts before its view exists; its layout shows the loading view then.
     */
    public static void showLoading(View loadingView) {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public static void hide(View loadingView) {
        loadingView.setVisibility(View.GONE);
    }
}
