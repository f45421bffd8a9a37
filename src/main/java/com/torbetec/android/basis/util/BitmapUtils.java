package com.torbetec.android.basis.util;

import android.graphics.Bitmap;

/**
 * Turns the avatar that WebSession.getAvatar() gives into the Bitmap that an ImageView shows.
 */
public class BitmapUtils {

    /**
     * The avatar is already decoded (WebSession.getAvatar() returns a Bitmap), so it is shown as
     * it is; null, when the user has no avatar, stays null.
     */
    public static Bitmap toBitmap(Bitmap avatar) {
        return avatar;
    }
}
