package com.torbetec.android.basis.util;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.torbetec.android.basis.BasisApp;
import com.torbetec.android.basis.Logger;
import com.torbetec.android.basis.R;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the zipped log files to an e-mail (send) app. The archive leaves the app as a content Uri
 * (a file: Uri in an intent throws FileUriExposedException), which this class also serves, as the
 * provider of the authority AUTHORITY.
 */
public class LogExporter extends ContentProvider {

    public static final String AUTHORITY = "com.torbetec.android.basis.logs";

    private static final String TAG = "LogExporter";

    /**
     * Zips the log files and offers the archive to the apps that can send it.
     */
    public static void exportLogs(Activity activity) {
        File archive = BasisApp.INSTANCE.logger.getLogArchive();
        if (archive == null) {
            Logger.error(TAG, "No log archive to send");
            return;
        }
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(archive.getName()).build();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " logs "
                + BasisApp.INSTANCE.getVersionName());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The archive that a Uri names; only files of the archive directory are served.
     */
    private File getArchive(Uri uri) throws FileNotFoundException {
        File directory = getContext().getExternalFilesDir("zip");
        String name = uri.getLastPathSegment();
        File file = (name == null) ? null : new File(directory, name);
        if (file == null || !directory.equals(file.getParentFile()) || !file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getArchive(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        try {
            File file = getArchive(uri);
            MatrixCursor cursor = new MatrixCursor(
                    new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return "application/zip";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
