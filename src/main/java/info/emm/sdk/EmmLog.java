/*
 * Logs to logcat and, when init turned file logging on, also appends each line as level/tag:
 * message to a file in the app's files folder. init picks the file once, and d and v both go
 * through write, which does nothing until init has set a file.
 */
package info.emm.sdk;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The SDK's log: every line goes to logcat and, when init was asked to write the log, is also
 * appended to LOG_FILE in the app's files folder.
 */
public class EmmLog {
	public static final String LOG_FILE = "emmsdk.log";
	private static File logFile = null;

	public static void init(boolean writelog, Context ctx, Handler handler) {
		logFile = writelog ? new File(ctx.getFilesDir(), LOG_FILE) : null;
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		write("D", tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
		write("V", tag, msg);
	}

	/**
	 * synchronized so that lines from different threads are appended whole and one after another;
	 * the file is opened in append mode and closed for every line.
	 */
	private static synchronized void write(String level, String tag, String msg) {
		if (logFile == null)
			return;
		try {
			FileWriter writer = new FileWriter(logFile, true);
			writer.write(level + "/" + tag + ": " + msg + "\n");
			writer.close();
		} catch (IOException e) {
			Log.e(tag, "Error writing log: " + e.getMessage());
		}
	}
}
