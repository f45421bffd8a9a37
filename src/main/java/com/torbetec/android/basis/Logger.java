package com.torbetec.android.basis;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Logs messages to logcat and to rotating log files, depending on the logging mode.
 */
@SuppressLint("SimpleDateFormat")
public class Logger {
    /**
     * Every static log call writes through BasisApp.INSTANCE.logger's manager, so only that
     * instance's manager writes files.
     */
    private LogFileManager fileLogger = new LogFileManager();

    /**
     * Logging modes: nothing, file only, or file and logcat.
     */
    private final static int LOG_OFF = 0;
    private final static int LOG_FILE = 1;
    private final static int LOG_ALL = 2;

    /**
     * Log an info message to the appropriate location, based on the logging mode.
     * @param message message to be logged
     */
    public static void info (String tag, String message) {
        log(Log.INFO, tag, message);
    }

    /**
     * Log a debug message to the appropriate location, based on the logging mode.
     * @param message message to be logged
     */
    public static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message);

    }

    /**
     * Log a warning message to the appropriate location, based on the logging mode.
     * @param message message to be logged
     */
    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    /**
     * Log an error message to the appropriate location, based on the logging mode.
     * @param message message to be logged
     */
    public static void error (String tag, String message) {
        log(Log.ERROR, tag, message);

    }

    /**
     * Internal method to print a message to logcat.
     * @param level the level of the message to be logged, e.g. Log.DEBUG
     * @param message the message to be logged
     */
    private static void printLogcat(int level, String tag, String message) {
        // Log.println rejects a null message, so logcat skips it. The file copy records "message
        // was null" instead. Logcat gets the same redacted text as the file.
        if ( message != null )
            Log.println(level, tag, BasisApp.INSTANCE.logger.fileLogger.redact(message));
    }

    /**
     * Returns the logging mode; currently always LOG_ALL.
     * @return the app's logging mode
     */
    public static int getLogLevel() {
        // Constant, so log() always writes to both the file and logcat.
        return LOG_ALL;
    }



    /**
     * Internal method used to log messages to the appropriate location, based on the logging mode.
     * @param level log level constant, e.g. <code>Log.DEBUG</code>
     * @param message message to be logged
     */
    private static void log(int level, String tag, String message) {
        switch(getLogLevel()) {
            case LOG_OFF:
                break;

            case LOG_FILE:
                BasisApp.INSTANCE.logger.fileLogger.write(level, tag, message);
                break;

            case LOG_ALL:
                BasisApp.INSTANCE.logger.fileLogger.write(level, tag, message);
                printLogcat(level, tag, message);
                break;

            // Unknown modes behave like LOG_ALL.
            default:
                BasisApp.INSTANCE.logger.fileLogger.write(level, tag, message);
                printLogcat(level, tag, message);
                break;
        }
    }

    /**
     * Initialize the logger and remove old log files.
     */
    public void initialize() {
        // This goes through log(), so the first log file is already open before old ones are
        // pruned.
        info("Log", "Initializing Basis logging utility...");
        fileLogger.removeOldLogs();
    }

    /**
     * Create an archive of the log files.
     */
    public File getLogArchive() {
        return fileLogger.zipLogs();
    }

    /**
     * Get a File object pointing to the directory containing the log files.
     * @return log directory
     */
    public static File getLogDirectory() {
        // mkdirs runs on every call. It does nothing when the directory already exists.
        File ext_dir = BasisApp.INSTANCE.getContext().getExternalFilesDir(null);
        File log_dir = new File(ext_dir, "logs");
        log_dir.mkdirs();
        return log_dir;
    }

    // ---------------------------------------------------------------------------------------------
    // Inner class for handling rotating log files

    /**
     * Internal class handling writing of log messages to the log files.
     *
     */
    private static class LogFileManager {
        /**
         * Both null means no file is open, and the next write starts a new one.
         */
        private File currentFile = null;
        private OutputStream currentStream = null;

        /**
         * Each pattern replaces the key together with its value by a fixed marker. For the plain
         * key=value patterns, the value ends at the next comma, ampersand or semicolon; for the
         * quoted JSON fields it ends at a comma or closing brace.
         */
        private String redact(String message) {
            return (message == null) ? "message was null" : message
                    .replaceAll("password=[^,&;]+", "PASSWORD_REDACTED")
                    .replaceAll("client_id=[^,&;]+", "CLIENT_ID_REDACTED")
                    .replaceAll("client_secret=[^,&;]+", "CLIENT_SECRET_REDACTED")
                    .replaceAll("\"access_token\": \"[^,}]+\"", "ACCESS_TOKEN_REDACTED")
                    .replaceAll("\"refresh_token\": \"[^,}]+\"", "REFRESH_TOKEN_REDACTED")
                    .replaceAll("\"facebook_token\": \"[^,}]+\"", "FACEBOOK_TOKEN_REDACTED")
                    .replaceAll("X-Basis-Authorization: (\\w+) (\\w+)", "BASIS_AUTH_REDACTED")
            ;
        }

        /**
         * Write an entry into the current log file, possibly after creating a new one if none exists.
         *
         * @param level message level (e.g. Log.DEBUG, Log.WARN, etc.)
         * @param tag prefix of the log output
         * @param message message to log
         */
        synchronized private void write(int level, String tag, String message) {
            // VERBOSE and DEBUG go to logcat only. The file keeps INFO and above.
            if (level < Log.INFO) {
                return; // bail out early
            }
            // The same timestamp is used for the entry and, when a new file is opened, for its
            // header.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date());
            String line = String.format("level=%d", level);

            String entry = timestamp + " " + line + " " + tag + " " + redact(message) + "\n";

            if (currentFile == null || currentStream == null) {
                try {
                    String fileName = newFileName();
                    currentFile = new File(getLogDirectory(), fileName);
                    currentStream = new BufferedOutputStream(new FileOutputStream(currentFile));
                    // The header is written first. If that write fails, the stream stays set, so
                    // later entries go into the same file without a header.
                    currentStream.write(buildHeader(timestamp).getBytes());
                } catch(Exception e) {
                    Log.e("LogFileManager", "Could not open log file for writing");
                    return;
                }
            }

            if (currentFile == null || currentStream == null) {
                return;
            }

            try {
                currentStream.write(entry.getBytes());
                // Flushing every entry keeps currentFile.length() in step with what was written,
                // so the size check below sees each entry.
                currentStream.flush();
            } catch (IOException e) {
                Log.e("LogFileManager", "Could not write to log file " + currentFile.getAbsolutePath());
                return;
            }

            // The size is checked after writing, so a file ends slightly over 1,000,000 bytes. The
            // next write then opens a new file.
            if (currentFile.length() > 1000000L) { // about 1 MB log files
                String rolloverNotice = "Current log file (" + currentFile.getName() + ") is too big; starting new log file...";
                try {
                    currentStream.write(rolloverNotice.getBytes());
                    currentStream.flush();
                } catch (IOException e) {
                    Log.e("LogFileManager", "Failed to write to the current log file " + currentFile.getAbsolutePath());
                } finally {
                    try {
                        currentStream.close();
                    } catch ( IOException e ) {
                        Log.e("LogFileManager", "Could not close mFileStream " + e.getMessage());
                    }
                    currentStream = null;
                    currentFile = null;
                }
                // removeOldLogs logs through info(), which reenters write on this thread. The
                // monitor is reentrant, and because the stream is now null, that call opens the
                // next file.
                removeOldLogs();
            }
        }

        /**
         * Build a string to use as the header for the log.
         * @param timestamp formatted timestamp
         * @return header string
         */
        private String buildHeader(String timestamp) {
            StringBuilder sb = new StringBuilder();
            // Records the build, the app version, and server and account fields from the session.
            sb.append("Log created: ").append(timestamp).append("\n");
            sb.append("Android OS version: ").append(Build.VERSION.RELEASE).append("\n");
            sb.append("Phone model: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
            sb.append("Basis Android version: ").append(BasisApp.INSTANCE.getVersionName()).append("\n");
            sb.append("Server domain: ").append(BasisApp.INSTANCE.session.getServerDomain()).append("\n");
            sb.append("Server version: ").append(BasisApp.INSTANCE.session.getServerVersion()).append("\n");
            sb.append("User email: ").append(BasisApp.INSTANCE.session.getEmail()).append("\n");
            return sb.toString();
        }

        /**
         * Return a name for a log file, based on the current time.
         * @return filename.
         */
        synchronized private String newFileName() {
            // Names sort by creation time, to one-second resolution.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            return String.format("log_%s.txt", timestamp);
        }

        /**
         * Delete all log files last modified more than 14 days ago.
         */
        synchronized public void removeOldLogs() {
            info("LogFileManager", "Removing old log files");

            // Get the current date and subtract the expiration limit
            Calendar expirationDate = Calendar.getInstance();
            // Calendar handles month and year boundaries when stepping back 14 days.
            expirationDate.add(Calendar.DATE, -14);

            long expirationTime = expirationDate.getTimeInMillis();

            File logDirectory = Logger.getLogDirectory();
            File[] logFiles = logDirectory.listFiles();
            if (logFiles != null) {
                for( File logFile : logFiles ) {
                    // Compares last-modified time, so a file still being written is never expired.
                    // Every file in the directory is a candidate, not only log_ files.
                    if (logFile.lastModified() < expirationTime) {
                        if (logFile.delete()) {
                            info("LogFileManager", "Deleted old log file " + logFile.getAbsolutePath());
                        } else {
                            error("LogFileManager", "Could not delete old log file " + logFile.getAbsolutePath());
                        }
                    }
                }
            }
        }

        /**
         * Creates a Zip file of all log files
         *
         * @return zip file, or null if it could not be created
         */
        public synchronized File zipLogs() {
            File zipFile = null;
            ZipOutputStream out = null;
            InputStream in = null;
            try {
                File zipDir = BasisApp.INSTANCE.getContext().getExternalFilesDir("zip");
                // createTempFile inserts a unique part between the prefix and suffix, so repeated
                // archives do not overwrite each other.
                zipFile = File.createTempFile("basis-logs", ".zip", zipDir);
                Log.i("LogFileManager", "Created temporary zip file at " + zipFile.getAbsolutePath());
                out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
                File logDirectory = Logger.getLogDirectory();
                File[] logFiles = logDirectory.listFiles();
                byte data[] = new byte[2048];

                // If the directory cannot be listed, logFiles is null, the loop throws, and the
                // catch returns null.
                for( File logFile : logFiles ) {
                    Log.i("LogFileManager", "Adding log file to zip file " + logFile.getName());
                    in = new BufferedInputStream(new FileInputStream(logFile), 2048);

                    // write the file to the zip
                    ZipEntry entry = new ZipEntry(logFile.getName());
                    // Entries are bare file names, so the archive has no folders.
                    out.putNextEntry(entry);

                    int count;
                    while ((count = in.read(data, 0, 2048)) != -1) {
                        out.write(data, 0, count);
                    }
                    in.close();
                }

                out.close();

            } catch (Exception e) {
                // Any failure returns null, even if the temporary file was already created.
                Log.e("LogFileManager", "Could not create zip file " + e);
                zipFile = null;
                // The streams the failure left open are closed here.
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                } catch (IOException ignored) {
                }
            }

            return zipFile;
        }
    }
}
