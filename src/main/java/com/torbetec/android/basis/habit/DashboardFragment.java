/*
 * Shows a user dashboard. On each resume it fetches the user's profile, avatar, level progress and
 * the day's habit summaries from a web session in a background task, then fills in the name, the
 * last sync time, a level bar of eight chevrons and one clickable row per habit. The refresh menu
 * item cancels the running load, clears web client cache entries and starts a forced load, which
 * shows an action bar spinner instead of the full loading layout. Tapping the avatar offers a
 * camera capture or a gallery pick. The result arrives in onActivityResult, is rotated by its EXIF
 * orientation or scaled into a cache file, and is then uploaded by a second task that updates the
 * profile and the shown image.
 */
package com.torbetec.android.basis.habit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.R;
import com.torbetec.android.basis.util.BitmapUtils;
import com.torbetec.android.basis.util.DateUtils;
import com.torbetec.android.basis.util.HabitResources;
import com.torbetec.android.basis.util.LoadingViews;
import com.torbetec.android.basis.util.MixPanelUtil;
import com.torbetec.android.basis.habit_widget.HabitAppWidgetProvider;
import com.torbetec.android.basis.web.ProgressListener;
import com.torbetec.android.basis.web.WebSession;
import com.torbetec.android.basis.web.data.WebDailySummary;
import com.torbetec.android.basis.web.data.WebUserInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {

    private static final String TAG = "DashboardFragment";
    /**
     * Capture target of the camera, set by AvatarSourceListener before the camera starts and read
     * back in onActivityResult, which then reassigns it to the processed cache file. Being static,
     * it is shared by all instances of this fragment.
     */
    private static File avatarFile;
    /**
     * Output of scaleImage and rotateImage; both point it at the same temp_avatar.jpg path in the
     * cache directory, and a successful upload deletes that file.
     */
    private File tempAvatarFile;
    /**
     * Full loading view, shown by non-forced loads and by uploads; habit row clicks are ignored
     * while it is visible.
     */
    private View loadingLayout;
    /**
     * The current dashboard load; startLoad, onPause and the refresh item read and replace it on
     * the main thread.
     */
    private LoadDashboardTask loadTask;
    /**
     * Set in onCreateOptionsMenu and null until then; during a forced refresh it holds the action
     * bar spinner.
     */
    protected MenuItem refreshItem;
    private LinearLayout habitScrollLayout;
    private OnHabitSelectedListener habitSelectedListener;
    /**
     * Written by LoadDashboardTask in the background and read in its onPostExecute to build the
     * habit rows.
     */
    protected WebDailySummary dailySummary;
    /**
     * Orientation found by the latest needsRotation call; onActivityResult reads it right after
     * that call to pick the angle, so the two calls must stay paired.
     */
    private int exifOrientation;

    /* The activity that creates an instance of this fragment must
    * implement this interface in order to receive event callbacks. */
    public interface OnHabitSelectedListener {

        /**
         * Clicking on the habit list item opens the appropriate habit detail view
         * 
         * @param tableName
         */
        public void onHabitSelected(String tableName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the habit container and the loading layout are kept as fields; the other dashboard
        // views are looked up again on each load result.
        View v = inflater.inflate(R.layout.dashboard_fragment, container, false);
        habitScrollLayout = (LinearLayout) v.findViewById(R.id.dashboard_habit_scroll_layout);
        loadingLayout = v.findViewById(R.id.loading_progress_layout);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Avatar image taken with camera
        if (resultCode == Activity.RESULT_OK) {
            // Request code 0 is the camera capture started by AvatarSourceListener; the photo was
            // written to avatarFile through EXTRA_OUTPUT, so the returned Intent is not read in
            // this branch.
            if (requestCode == 0) {
                // A null avatarFile means no capture target was recorded, so there is nothing to
                // process.
                if (avatarFile == null) {
                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.error_avatar_upload_file), Toast.LENGTH_LONG)
                            .show();
                } else {
                    Uri contentUri = Uri.fromFile(avatarFile);
                    Intent mediaScanIntent =
                            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                    // The media scan broadcast asks the system to index the new photo. Both
                    // rotateImage and scaleImage return the cache file, so after this step
                    // avatarFile points at temp_avatar.jpg rather than at the photo; rotateImage
                    // scales before it rotates.
                    getActivity().sendBroadcast(mediaScanIntent);
                    // rotate/scale image
                    if (needsRotation(avatarFile)) {
                        // require rotations
                        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            // needsRotation returns true only for these three orientations, so
                            // one branch always runs.
                            avatarFile = rotateImage(avatarFile, 90);
                        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            avatarFile = rotateImage(avatarFile, 180);
                        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            avatarFile = rotateImage(avatarFile, 270);
                        }
                    } else {
                        // scale image
                        avatarFile = scaleImage(avatarFile);
                    }
                    // upload image
                    new AvatarUploadTask().execute(avatarFile);
                }
            } else if (requestCode == 1) {
                // Avatar image selected from gallery
                if (data != null) {
                    // retrieve file path
                    Uri selectedImage = data.getData();
                    // The gallery returns a content Uri; its MediaStore DATA column gives a file
                    // system path that ExifInterface and FileInputStream can open.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor =
                            getActivity().getContentResolver().query(selectedImage, filePathColumn, null,
                                    null, null);
                    if (cursor != null) {
                        // Only the first row is read for the path.
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);
                        cursor.close();
                        // upload file
                        if (picturePath != null) {
                            // rotate the image if necessary
                            if (needsRotation(new File(picturePath))) {
                                // image requires rotation
                                if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                    // The picked picture is only read; the rotated copy is written
                                    // to the cache file, which becomes avatarFile.
                                    avatarFile = rotateImage(new File(picturePath), 90);
                                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                    avatarFile = rotateImage(new File(picturePath), 180);
                                } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                    avatarFile = rotateImage(new File(picturePath), 270);
                                }
                            } else {
                                // no rotation required -> just scale it
                                avatarFile = scaleImage(new File(picturePath));
                            }
                            // Both branches hand the cache file to AvatarUploadTask, which deletes
                            // it after a successful upload.
                            new AvatarUploadTask().execute(avatarFile);
                        } else {
                            Toast.makeText(getActivity(),
                                    getResources().getString(R.string.error_avatar_upload_file),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // A null cursor means the provider returned nothing for the picked Uri, so
                        // the same file error is shown.
                        Toast.makeText(getActivity(),
                                getResources().getString(R.string.error_avatar_upload_file),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Determines the ideal sample size for scaling/rotating the file
     * 
     * @param options
     * @param reqWidth
     * @param reqHeight
     * @return sample size
     */
    private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // A value of 1 keeps full resolution; it is used whenever the image already fits within
        // both limits.
        int inSampleSize = 1;

        // Example with scaleImage's limits of 1024 wide by 768 tall: a photo 3264 wide and 2448
        // tall gives round(2448/768)=3 and round(3264/1024)=3, so 3. A photo 2448 wide and 3264
        // tall gives a height ratio of 4 and a width ratio of 2, so 2.
        if (height > reqHeight || width > reqWidth) {
            // use the smaller of the two ratios
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Taking the smaller ratio shrinks less. An image 2000 wide and 1000 tall gives a
            // height ratio of round(1.30)=1 and a width ratio of round(1.95)=2, so it is decoded
            // at full size.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Rotates the image by the specified number of rotation degrees
     * 
     * @param file
     * @param rotation (90, 180, 270 only)
     * @return rotated image
     */
    private File rotateImage(File file, int rotation) {
        InputStream in = null;
        FileOutputStream out = null;
        // tempAvatarFile is pointed at the cache path before anything is written, so it is the
        // return value even when an IOException is logged.
        tempAvatarFile = new File(getActivity().getCacheDir(), "temp_avatar.jpg");
        try {
            // scale the file first
            file = scaleImage(file);
            // file is now the scaled copy at that same cache path. It must be fully decoded before
            // the output stream is opened below, because FileOutputStream truncates the file.
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            in = new BufferedInputStream(new FileInputStream(file));
            Bitmap origBitmap = BitmapFactory.decodeStream(in);
            // createBitmap with the matrix returns a new bitmap turned by the given degrees; for
            // 90 or 270 its width and height are swapped, and the true flag filters the result.
            Bitmap rotatedBitmap =
                    Bitmap.createBitmap(origBitmap, 0, 0, origBitmap.getWidth(), origBitmap.getHeight(),
                            matrix, true);
            out = new FileOutputStream(tempAvatarFile);
            // Written as JPEG at quality 100 into the file that will be uploaded.
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            // Both bitmaps are recycled to free their pixel memory once the file is written.
            origBitmap.recycle();
            rotatedBitmap.recycle();
        } catch (IOException e) {
            Logger.error(TAG, "exception rotating image: " + e.getMessage());
        } finally {
            // Streams are closed here so that they close both on success and after a logged
            // IOException.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error(TAG, "exception closing rotating inputStream: " + e.getMessage());
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.error(TAG, "exception closing rotating outStream: " + e.getMessage());
                }
            }
        }

        return tempAvatarFile;
    }

    /**
     * Determines whether or not the saved image requires a rotation (due to portrait
     * orientation), using the EXIF tags information stored in the image file
     * 
     * @param file
     * @return true when a rotation is required, false otherwise
     */
    private boolean needsRotation(File file) {
        // Defaults to false, so an unreadable file or any other orientation value means the image
        // is only scaled.
        boolean rotationRequired = false;
        try {
            // Besides returning the flag, this stores the orientation in exifOrientation; after an
            // IOException the field keeps its value from an earlier call.
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            // Images without an orientation tag read as ORIENTATION_NORMAL. Mirrored or transposed
            // values are not in the list below, so such images are only scaled.
            exifOrientation =
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // check whether the image needs to be rotated and by how much
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90
                    || exifOrientation == ExifInterface.ORIENTATION_ROTATE_180
                    || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationRequired = true;
            }
        } catch (IOException e) {
            Logger.error(TAG, "exception imageNeedsRotation " + e.getMessage());
        }
        return rotationRequired;
    }

    /**
     * Scales an image using a Bitmap of the specified file
     * 
     * @param file
     * @return a temp file for uploading
     */
    private File scaleImage(File file) {
        InputStream in = null;
        FileOutputStream out = null;
        // Same cache path as in rotateImage, which calls this method and then overwrites the file
        // it returns.
        tempAvatarFile = new File(getActivity().getCacheDir(), "temp_avatar.jpg");
        // Find and set the appropriate scale
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode reads only the header into outWidth and
        // outHeight and allocates no pixels.
        decodeOptions.inJustDecodeBounds = true;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            BitmapFactory.decodeStream(in, null, decodeOptions);
            // Limits are passed as width 1024 and height 768, in calculateSampleSize's parameter
            // order.
            decodeOptions.inSampleSize = calculateSampleSize(decodeOptions, 1024, 768);
            decodeOptions.inJustDecodeBounds = false;
            // The bounds pass has consumed the first stream, so it is closed and the file is
            // opened again for the real decode.
            in.close();
            in = new BufferedInputStream(new FileInputStream(file));
            Bitmap scaledBitmap = BitmapFactory.decodeStream(in, null, decodeOptions);
            out = new FileOutputStream(tempAvatarFile);
            // The returned cache path is what callers use from here on; the original file is never
            // modified.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            scaledBitmap.recycle();
        } catch (IOException e) {
            Logger.error(TAG, "exception scaleImage: " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error(TAG, "exception closing scaleImage inputStream: " + e.getMessage());
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.error(TAG, "exception closing scaleImage outStream: " + e.getMessage());
                }
            }
        }
        return tempAvatarFile;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the host activity has implemented the
        // callback interface
        // If not, it throws an exception
        try {
            // The cast fails at attach time, so the habit row clicks can later call
            // habitSelectedListener without checks.
            habitSelectedListener = (OnHabitSelectedListener) activity;
        } catch (ClassCastException e) {
            // Rethrowing with the activity's string puts the offending host into the crash
            // message.
            throw new ClassCastException(activity.toString() + " must implement OnHabitSelectedListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dashboard_options, menu);
        // refreshItem is kept so that a forced load can swap in an action bar spinner.
        refreshItem = menu.findItem(R.id.option_refresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.option_refresh:
            // A cancelled task still reports RUNNING, so it is dropped here, as in onPause(), for
            // startLoad to start the refresh.
            loadTask.cancel(true);
            // startLoad replaces loadTask right after this, so the cancelled task's onCancelled
            // finds it non-null and leaves the new spinner alone.
            loadTask = null;
            // make sure to clear the web cache to get the latest data
            BasisApp.INSTANCE.webClient.invalidate(64);
            BasisApp.INSTANCE.webClient.invalidate(128);
            BasisApp.INSTANCE.webClient.invalidate(512);
            // true makes the task show the action bar spinner and register analytics super
            // properties.
            startLoad(true);
            return true;
        default:
            return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the refresh item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        BasisApp.INSTANCE.analytics.track("VewDashboard", new JSONObject());
        // Every resume reloads the dashboard; if a load is still RUNNING, the call is ignored.
        startLoad(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a RUNNING task is cancelled; a finished one stays in loadTask, and startLoad treats
        // it as replaceable.
        if (loadTask != null && loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            loadTask.cancel(true);
            loadTask = null;
            hideActionProgress();
        }
    }

    /**
     * Starts the data load unless a load is already running
     * 
     * @param forceRefresh
     */
    private synchronized void startLoad(boolean forceRefresh) {
        // A new task is created only when the current one is null or not RUNNING. A call made
        // while one runs is dropped; the refresh drops the running task first.
        if (loadTask == null || !loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            // forceRefresh is fixed per task and chooses between the full loading layout and the
            // action bar spinner.
            loadTask = new LoadDashboardTask(forceRefresh);
            loadTask.execute();
        }
    }

    /**
     * Hides the progress spinner in the action bar when finished loading (or cancelled)
     */
    private void hideActionProgress() {
        // The guard covers calls from onPause and onCancelled, which can run before the menu
        // exists.
        if (refreshItem != null) {
            // Clearing the action view removes the spinner from the refresh item.
            refreshItem.setActionView(null);
        }
    }

    /**
     * Fetches the data from the webClient, then updates UI
     * 
     */
    private class LoadDashboardTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * These fields are filled in doInBackground and read in onPostExecute on the main thread.
         */
        private Bitmap avatarBitmap;
        private WebUserInfo userInfo;
        private boolean forceRefresh;
        /**
         * Set when the progress listener reports 0. A load can return true with this set; its data
         * is then shown and the failure dialog follows.
         */
        private boolean fetchFailed;

        LoadDashboardTask(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected void onPreExecute() {
            // A normal load covers the dashboard with the loading layout, which also blocks habit
            // row clicks.
            if (!forceRefresh) {
                LoadingViews.showLoading(loadingLayout);
            } else {
                // refreshItem is set in onCreateOptionsMenu. startLoad(true) is called only when
                // the refresh item is selected, so it is set by then. The loading layout of a
                // load that the refresh cancelled goes.
                refreshItem.setActionView(R.layout.actionbar_progress);
                LoadingViews.hide(loadingLayout);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The listener goes to getSession; a progress value of 0 marks the fetch as failed
                // without stopping the task.
                ProgressListener progressListener = new ProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        if (progress == 0) {
                            // Error encountered
                            fetchFailed = true;
                        }
                    }
                };
                WebSession session = BasisApp.INSTANCE.webClient.getSession(0, progressListener);
                // The avatar, user info and daily summary are fetched in this order; an exception
                // at any step skips the rest and returns false.
                avatarBitmap = BitmapUtils.toBitmap(session.getAvatar());
                userInfo = session.getUserInfo();
                if (forceRefresh) {
                    // update analytics info
                    JSONObject properties = MixPanelUtil.buildMixpanelProperties(userInfo);
                    BasisApp.INSTANCE.analytics.registerSuperProperties(properties);
                }
                // The summary requested is the one for the time given by
                // DateUtils.getCurrentTime().
                dailySummary = session.getDailySummary(DateUtils.getCurrentTime());
                return true;
            } catch (Exception e) {
                // Any exception is logged and turned into false, which onPostExecute shows as the
                // failure dialog.
                Logger.error(TAG, "Failed to fetch data " + e);
                return false;
            }
        }

        @Override
        protected void onCancelled() {
            // A refresh that took this task's place keeps its spinner.
            if (loadTask == null) {
                // After onPause, loadTask is null, so the spinner is removed.
                hideActionProgress();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (forceRefresh) {
                hideActionProgress();
                forceRefresh = false;
            } else {
                // A normal load hides the full loading layout, which re-enables habit row clicks.
                LoadingViews.hide(loadingLayout);
            }

            if (result) {
                // update the widget as well
                Intent updateWidgetIntent =
                        new Intent(getActivity(), HabitAppWidgetProvider.class);
                updateWidgetIntent
                        .setAction("com.torbetec.action.APPWIDGET_UPDATE");
                // Broadcasts to the widget provider with its custom update action after fresh data
                // has arrived.
                getActivity().sendBroadcast(updateWidgetIntent);

                // the view from which the loading layout will be retrieved
                final View rootView = getView();

                // All views below come from getView(); the row click listeners keep this rootView
                // so they can look up the loading layout at click time.
                TextView userNameView =
                        (TextView) rootView.findViewById(R.id.user_name_textview);
                ImageView userAvatarView =
                        (ImageView) rootView.findViewById(R.id.springboard_avatar);
                TextView lastSyncView =
                        (TextView) rootView.findViewById(R.id.last_sync_textview);
                LinearLayout levelBarView =
                        (LinearLayout) rootView.findViewById(R.id.levelbar_container);
                TextView levelTextView =
                        (TextView) rootView.findViewById(R.id.level_textview);
                TextView levelMoreView =
                        (TextView) rootView.findViewById(R.id.level_more_textview);

                // A null avatar leaves whatever image the view already shows.
                if (avatarBitmap != null) {
                    userAvatarView.setImageBitmap(avatarBitmap);
                }
                // The avatar listener is set again on every successful load, replacing the
                // previous one.
                userAvatarView.setOnClickListener(new AvatarClickListener());
                userNameView.setText(userInfo.profile.full_name);

                // last_synced is in seconds and is multiplied by 1000 as a long; for example,
                // 1,000,000,000 s becomes 1,000,000,000,000 ms, which would overflow an int.
                String formattedDate =
                        DateFormat.format("d MMM ", userInfo.last_synced * 1000L).toString();
                lastSyncView.setText(formattedDate
                        + DateUtils.formatHourLowercase(new Date(userInfo.last_synced * 1000L)));

                // determine level and the achievements needed for next level
                int achievements = 0;
                // These defaults apply when progress is missing: 0 of 10 gives no orange chevrons
                // and a next-level text asking for 10 more.
                int nextLevelRequirements = 10;

                if (userInfo.progress != null) {
                    achievements = userInfo.progress.current;
                    nextLevelRequirements = userInfo.progress.next;
                }

                int level = userInfo.level;

                // first clear the dynamic levelbar layout
                if (levelBarView.getChildCount() > 1) {
                    // Child 0 is kept and only the chevrons added by an earlier load are removed,
                    // so repeated loads do not stack chevrons.
                    levelBarView.removeViews(1, levelBarView.getChildCount() - 1);
                }
                levelTextView.setText(Html.fromHtml(String.format(
                        getString(R.string.springboard_level), level)));

                // When achievements meet or pass the requirement, for example 10 of 10, the max
                // level text is shown instead.
                if ((nextLevelRequirements - achievements) > 0) {
                    levelMoreView
                            .setText(Html.fromHtml(String
                                    .format(getString(R.string.springboard_next_level),
                                            nextLevelRequirements - achievements,
                                            level + 1)));
                } else {
                    levelMoreView
                            .setText(R.string.springboard_max_level_reached);
                }
                // always draw 8 chevrons, the orange ones show the progress
                final int levelbarCount = 8;
                // Float division keeps the fraction: 7 of 10 gives 0.7 * 8 = 5.6, floored to 5
                // orange chevrons, and 10 of 10 gives 8.
                int orangeChevrons =
                        (int) Math.floor((float) achievements / nextLevelRequirements * levelbarCount);
                for (int i = 0; i < levelbarCount; i++) {
                    ImageView chevron = new ImageView(getActivity());
                    // Chevron i is orange when at least i+1 chevrons are earned, so the orange
                    // ones fill from the first chevron onward.
                    if (orangeChevrons >= i + 1) {
                        chevron.setImageResource(R.drawable.dashboard_levelbar_chevron_orange);
                    } else {
                        chevron.setImageResource(R.drawable.dashboard_levelbar_chevron_grey);
                    }
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                    // A 1 pixel left margin separates the chevrons.
                    params.leftMargin = 1;
                    chevron.setLayoutParams(params);
                    levelBarView.addView(chevron);
                }

                String habitName;
                boolean habitComplete;

                LayoutInflater inflater = getActivity().getLayoutInflater();
                // keep track of the number of completed habits on the selected day
                int habitsComplete = 0;

                // size is also the total shown in the completed count below.
                int size = dailySummary.habits.size();
                ImageView habitIconView;
                TextView habitTitleView;
                TextView habitGoalView;
                TextView todayScoreView;
                TextView scorePrefaceView;
                ProgressBar progressView;
                // first remove all the views from the habit scrolling layout
                if (habitScrollLayout.getChildCount() > 0) {
                    // Rows are rebuilt from scratch on every load, so the old rows are removed
                    // first.
                    habitScrollLayout.removeAllViews();
                }

                for (int i = 0; i < size; i++) {
                    // Inflated with a null parent; the row gets its layout params when addView
                    // attaches it.
                    View layout =
                            inflater.inflate(R.layout.dashboard_habit_scroll_item, null);

                    habitIconView =
                            (ImageView) layout.findViewById(R.id.dashboard_habit_icon);
                    habitTitleView =
                            (TextView) layout.findViewById(R.id.dashboard_habit_title);
                    habitGoalView =
                            (TextView) layout.findViewById(R.id.dashboard_habit_goal_text);
                    todayScoreView =
                            (TextView) layout.findViewById(R.id.dashboard_today_score);
                    scorePrefaceView =
                            (TextView) layout.findViewById(R.id.dashboard_score_preface);
                    progressView =
                            (ProgressBar) layout.findViewById(R.id.dashboard_progress);

                    final WebDailySummary.HabitSummary habitSummary =
                            dailySummary.habits.get(i);
                    // Only the result string "win" counts as complete; any other value is shown as
                    // partial progress.
                    habitComplete = habitSummary.result.equals("win");
                    habitName = habitSummary.template_name;

                    // Titles, score prefaces, goal formats and icons all come from HabitResources,
                    // keyed by the template name.
                    habitTitleView.setText(getString(HabitResources.getTitleRes(habitName)));
                    scorePrefaceView.setText(getString(HabitResources.getScorePrefaceRes(habitName)));
                    habitGoalView.setText(Html.fromHtml(String.format(getString(HabitResources.getGoalFormatRes(habitName)),
                            habitSummary.getGoalValueToDisplay())));
                    habitIconView.setImageResource(HabitResources.getIconRes(habitName));
                    // A null actual value gets the habit's no-value text from HabitResources
                    // instead of a number.
                    if (habitSummary.actual_value == null) {
                        todayScoreView.setText(HabitResources.getNoValueText(habitName));
                    } else {
                        todayScoreView.setText(habitSummary.getActualValueToDisplay());
                    }
                    if (habitComplete) {
                        habitsComplete += 1;
                        // A completed habit shows a full bar with the success drawable, whatever
                        // its progress_bar value is.
                        progressView.setProgress(100);
                        progressView.setProgressDrawable(getResources().getDrawable(
                                R.drawable.progress_bar_layers_success));
                    } else {
                        // progress_bar is shown as a value out of 100.
                        progressView.setMax(100);
                        progressView.setProgressDrawable(getResources().getDrawable(
                                R.drawable.progress_bar_layers));
                        if (habitSummary.actual_value != null) {
                            progressView.setProgress(habitSummary.progress_bar);
                        } else {
                            progressView.setProgress(0);
                        }
                    }
                    // Each row's listener captures its own final habitSummary, so a click reports
                    // that row's template name.
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            View loadingLayout =
                                    rootView.findViewById(R.id.loading_progress_layout);
                            // disable clicking on easy steps when loading
                            // animation is shown
                            if (loadingLayout == null
                                    || (loadingLayout != null && loadingLayout
                                            .getVisibility() != View.VISIBLE)) {
                                // Clicks are forwarded only when the loading layout is absent or
                                // not visible, so a row cannot be opened while a load or an upload
                                // covers the screen.
                                habitSelectedListener
                                        .onHabitSelected(habitSummary.template_name);
                            }
                        }
                    });
                    habitScrollLayout.addView(layout);
                }
                TextView habitsCompleteTextView =
                        (TextView) rootView.findViewById(R.id.habits_completed_textview);
                // The format gets the completed count and the total, for example 3 and 5.
                String habitsText =
                        String.format(
                                getResources().getString(R.string.habit_completed),
                                habitsComplete, size);
                habitsCompleteTextView.setText(habitsText);
                // A fetch that reported progress 0 but did not throw still shows its data,
                // followed by this dialog.
                if (fetchFailed) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.loading_title_failed).setMessage(
                            R.string.loading_details_failed);
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            } else {
                // On failure, the dashboard keeps its previous views and only the dialog is shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.loading_title_failed).setMessage(
                        R.string.loading_details_failed);
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        }
    }

    /**
     * Click listener to start an {@code Intent} for selecting and uploading a new avatar (picture)
     * 
     */
    private class AvatarClickListener implements View.OnClickListener {

        AvatarClickListener() {

        }

        @Override
        public void onClick(View v) {
            PackageManager packageManager = getActivity().getPackageManager();
            // The dialog, including the gallery option, is offered only on devices that report a
            // camera.
            if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                // a camera is required for profile picture upload
                Logger.warn(TAG,
                        "This phone does not have a camera, "
                                + "so clicking on the avatar picture does nothing");
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getResources().getString(
                        R.string.springboard_want_replace));
                // One listener serves all three buttons and tells them apart by the which
                // argument.
                AvatarSourceListener listener = new AvatarSourceListener();
                builder.setPositiveButton(
                        getResources().getString(R.string.springboard_take_photo), listener);
                builder.setNegativeButton(
                        getResources().getString(android.R.string.cancel), listener);
                builder.setNeutralButton(
                        getResources().getString(R.string.springboard_from_gallery), listener);
                AlertDialog dialog = builder.create();
                dialog.show();
                // The event is tracked when the dialog opens, not when a source is chosen.
                BasisApp.INSTANCE.analytics.track("SetChangePic", new JSONObject());
            }
        }
        
        private class AvatarSourceListener implements DialogInterface.OnClickListener {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Request code 1 routes the gallery result to the second branch of
                // onActivityResult.
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    // start an Intent for selecting an image from gallery
                    Intent mediaIntent =
                            new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(mediaIntent, 1);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dialog.cancel();
                } else {
                    // start an Intent for taking a picture
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        // The capture target is a new file in the public Pictures folder named
                        // IMG_ plus the current time in milliseconds, kept in the static
                        // avatarFile so that onActivityResult can find the photo.
                        avatarFile =
                                new File(
                                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                                        "IMG_" + System.currentTimeMillis() + ".jpg");
                    } catch (Exception e) {
                        Logger.error(TAG, "Could not create temp avatar file");
                    }

                    Uri tempUri = Uri.fromFile(avatarFile);
                    // EXTRA_OUTPUT makes the camera app write the full image to this Uri; request
                    // code 0 sends the result to the camera branch.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                    startActivityForResult(cameraIntent, 0);
                }
            }
        }
    }

    /**
     * Async task for uploading an avatar image given a {@link File}
     */
    private class AvatarUploadTask extends AsyncTask<File, Void, Boolean> {

        /**
         * Set by whichever catch runs, and shown as a toast when the upload fails.
         */
        private String errorMessage;
        /**
         * Stays false unless every step in doInBackground finishes, so it becomes the task's
         * result.
         */
        private boolean uploadSucceeded;
        private Bitmap uploadedAvatar;

        @Override
        protected void onPreExecute() {
            // The loading layout also blocks habit row clicks for the length of the upload.
            LoadingViews.showLoading(loadingLayout);
        }

        @Override
        protected Boolean doInBackground(File... files) {
            try {
                // This local shadows the static avatarFile; the task works only on the file it was
                // given.
                File avatarFile = files[0];
                WebSession session = BasisApp.INSTANCE.webClient.getSession(0, null);
                // The returned URL is stored in the profile and sent back with updateUserInfo, and
                // then the avatar is fetched again so the uploaded image is shown.
                String avatarUrl = session.uploadAvatar(avatarFile);
                WebUserInfo webUserInfo = session.getUserInfo();
                webUserInfo.profile.avatar = avatarUrl;
                session.updateUserInfo(webUserInfo);
                uploadedAvatar = BitmapUtils.toBitmap(session.getAvatar());
                uploadSucceeded = true;
            } catch (FileNotFoundException e) {
                errorMessage =
                        getResources().getString(R.string.error_avatar_upload_file);
                Logger.error(TAG,
                        "FileNotFoundException - "
                                + "Could not upload avatar image to Examplecorp website: " + e);
            } catch (UnknownHostException e) {
                // An unknown host and both timeouts share the network message; a missing file gets
                // the file message, and any other exception gets the generic one.
                errorMessage =
                        getResources().getString(R.string.error_avatar_upload_network);
                Logger.error(TAG,
                        "UnknownHostException - "
                                + "Could not upload avatar image to Examplecorp website: " + e);
            } catch (ConnectTimeoutException e) {
                errorMessage =
                        getResources().getString(R.string.error_avatar_upload_network);
                Logger.error(TAG,
                        "ConnectTimeoutException - "
                                + "Could not upload avatar image to Examplecorp website: " + e);
            } catch (SocketTimeoutException e) {
                errorMessage =
                        getResources().getString(R.string.error_avatar_upload_network);
                Logger.error(TAG,
                        "SocketTimeoutException - "
                                + "Could not upload avatar image to Examplecorp website: " + e);
            } catch (Exception e) {
                errorMessage =
                        getResources().getString(R.string.error_avatar_upload_generic);
                Logger.error(TAG,
                        "Could not upload avatar image to Examplecorp website: " + e);
            }
            return uploadSucceeded;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            updateAfterUpload(result);
        }

        private void updateAfterUpload(Boolean result) {
            // getView() is null once the fragment's view is gone, so the view updates are skipped
            // then.
            if (getView() != null) {
                LoadingViews.hide(loadingLayout);
            }
            if (result) {
                // make sure to clear the caches for the relevant requests
                BasisApp.INSTANCE.webClient.invalidate(64);
                BasisApp.INSTANCE.webClient.invalidate(128);
                // delete the temp file if it exists
                if (tempAvatarFile != null && tempAvatarFile.exists()) {
                    tempAvatarFile.delete();
                }
                if (getView() != null && uploadedAvatar != null) {
                    ((ImageView) getView().findViewById(R.id.springboard_avatar))
                            .setImageBitmap(uploadedAvatar);
                }
            } else {
                // errorMessage holds the text chosen by the matching catch in doInBackground.
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
