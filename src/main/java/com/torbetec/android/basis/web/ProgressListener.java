package com.torbetec.android.basis.web;

/**
 * Told how a web call went: 0 when the call failed and a cached copy was given instead.
 */
public class ProgressListener {

    public void onProgress(int progress) {
    }

}
