/*
 * Writes every message to logcat and, after init() has opened a file writer, appends those at or
 * above a settings-chosen level to client.log. init() turns the logging settings into sFileLevel
 * and the writer. The level check in log() runs without a lock; the date formatting and the
 * writing run inside the class lock, which init() also holds.
 */
package quatezo.android.app;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import quatezo.android.settings.LoggingSettings;
import quatezo.android.settings.SettingsView;

/**
 * App logging: every message goes to logcat. After init(), messages at or above the level chosen
 * in the logging settings are also appended to client.log in the logging directory, unless the
 * target is the console (1) or logging is off.
 */
public class ClientLog {
    private static final String LOG_TAG = ClientLog.class.getSimpleName();
    public static final String LOG_FILENAME = "client.log";

    private static Writer sWriter = null;
    /**
     * Log.ASSERT is above ERROR, so until init() opens a file no v/d/i/w/e message reaches it.
     */
    private static int sFileLevel = Log.ASSERT;
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the class lock.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * (Re)reads the logging settings and opens or closes the log file accordingly.
     */
    public static synchronized void init() {
        // Closing first lets init() run again without leaking the old writer; an early return then
        // leaves no file open.
        closeFile();
        if (!SettingsView.getLoggingStatus() || SettingsView.getLoggingTarget() == SettingsView.LOG_TARGET_CONSOLE) {
            sFileLevel = Log.ASSERT;
            return;
        }
        // settings level: 2 debug, 4 info, 3 (and 5) error
        switch (SettingsView.getLoggingLevel()) {
            case SettingsView.LOG_LEVEL_DEBUG: sFileLevel = Log.DEBUG; break;
            case SettingsView.LOG_LEVEL_INFO: sFileLevel = Log.INFO; break;
            // Error and any other level value keep only ERROR messages.
            default: sFileLevel = Log.ERROR;
        }
        File dir = getLoggingDirFile();
        // If the directory cannot be made, sFileLevel is set but sWriter stays null, so log()
        // writes nothing to the file.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(LOG_TAG, "could not create " + dir);
            return;
        }
        try {
            // Opened in append mode, so earlier sessions' lines stay in client.log.
            sWriter = new FileWriter(new File(dir, LOG_FILENAME), true);
        } catch (IOException e) {
            Log.e(LOG_TAG, "could not open log file: " + e.getMessage());
        }
    }

    private static void closeFile() {
        if (sWriter != null) {
            try {
                sWriter.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "close: " + e.getMessage());
            }
            sWriter = null;
        }
    }

    public static File getLoggingDirFile() {
        return new File(MobileClientApp.getInstance().getFilesDir(), "logs");
    }

    public static File getLogConfigurationFile() {
        return new File(getLoggingDirFile(), LoggingSettings.LOG_PROPERTY_FILENAME);
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, "V", tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, "D", tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, "I", tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, "W", tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, "E", tag, msg);
    }

    private static void log(int priority, String letter, String tag, String msg) {
        // String.valueOf turns a null message into "null" instead of failing in logcat.
        Log.println(priority, tag, String.valueOf(msg));
        // With the file level at INFO, for example, d() and v() stop here before taking the lock.
        if (priority < sFileLevel) {
            return;
        }
        synchronized (ClientLog.class) {
            if (sWriter == null) {
                return;
            }
            try {
                sWriter.write(sDateFormat.format(new Date()) + " " + letter + "/" + tag + ": " + msg + "\n");
                sWriter.flush();
            } catch (IOException e) {
                Log.e(LOG_TAG, "write failed: " + e.getMessage());
                // One failed write closes the file; nothing more goes to it until init() runs
                // again.
                closeFile();
            }
        }
    }
}
