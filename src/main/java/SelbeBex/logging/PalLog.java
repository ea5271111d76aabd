package SelbeBex.logging;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * PAL logging to logcat, or to a file when the properties file read by changeLogLevelOrTarget
 * names one. Keys: level = off|error|warn|info|debug, file = path of the log file (none: logcat).
 * The subclasses log under their own tag with the same settings.
 */
public class PalLog {
	private static final int OFF = Log.ASSERT + 1;
	private static final PalLog instance = new PalLog("PAL");

	private static int level = Log.INFO;
	private static String file = null;
	private static String config = null;
	private static Writer writer = null;

	private final String tag;

	protected PalLog (String tag) {
		this.tag = tag;
	}

	public static PalLog getInstance () {
		return instance;
	}

	public void deb (String msg) {
		log (Log.DEBUG, msg, null);
	}

	public void info (String msg) {
		log (Log.INFO, msg, null);
	}

	public void warn (String msg) {
		log (Log.WARN, msg, null);
	}

	public void err (String msg) {
		log (Log.ERROR, msg, null);
	}

	public void err (String msg, Exception e) {
		log (Log.ERROR, msg, e);
	}

	private void log (int prio, String msg, Exception e) {
		if (prio < level) {
			return;
		}
		String text = (e == null)? msg : msg + "\n" + Log.getStackTraceString(e);
		synchronized (PalLog.class) {
			if (file != null) {
				try {
					// reopened after uninit, so late messages still reach the file
					if (writer == null) {
						writer = new FileWriter (file, true);
					}
					String time = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format (new Date());
					writer.write (time + " " + "VDIWE".charAt(prio - Log.VERBOSE) + " " + tag + ": " + text + "\n");
					writer.flush ();
					return;
				} catch (IOException x) {
					Log.e (tag, "log file " + file + ": " + x);
				}
			}
			Log.println (prio, tag, text);
		}
	}

	/** Closes the log file; later messages open it again. */
	public static synchronized void uninit () {
		try {
			if (writer != null) {
				writer.close ();
			}
		} catch (IOException e) {
			Log.e ("PAL", "uninit: " + e);
		}
		writer = null;
	}

	public static synchronized void enableLogging (boolean toConsole) {
		level = Log.DEBUG;
		if (toConsole) {
			uninit ();
			file = null;
		}
	}

	/** Reads the last properties file again. */
	public static void changeLogLevelOrTarget () {
		if (config != null) {
			try {
				changeLogLevelOrTarget (config);
			} catch (IOException e) {
				instance.err ("changeLogLevelOrTarget " + config, e);
			}
		}
	}

	public static void changeLogLevelOrTarget (String path) throws IOException {
		Properties props = new Properties ();
		InputStream in = new FileInputStream (path);
		try {
			props.load (in);
		} finally {
			in.close ();
		}
		String levelName = props.getProperty ("level", "info").trim().toLowerCase(Locale.US);
		String fileName = props.getProperty ("file", "").trim();
		synchronized (PalLog.class) {
			config = path;
			level = levelName.equals("off")? OFF : levelName.equals("error")? Log.ERROR : levelName.equals("warn")? Log.WARN
				: levelName.equals("debug")? Log.DEBUG : Log.INFO;
			uninit ();
			file = (fileName.length() > 0)? fileName : null;
		}
	}
}
