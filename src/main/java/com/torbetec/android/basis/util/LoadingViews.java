package com.torbetec.android.basis.util;

import android.view.View;

/**
 * Shows and hides a screen's loading view (loading_progress_layout).
 */
public class LoadingViews {

    public static void showLoading(View loadingView) {
        loadingView.setVisibility(View.VISIBLE);
    }

    public static void hide(View loadingView) {
        loadingView.setVisibility(View.GONE);
    }
}
