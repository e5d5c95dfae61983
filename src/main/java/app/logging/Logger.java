package app.logging;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * The app's log, written to android.util.Log. No method throws: a message that is not a valid
 * format for its arguments is logged as written, with the arguments appended.
 */
public final class Logger {

	private Logger() {
	}

	/** Logs {@code String.format(format, args)}; callers escape a literal '%' as "%%". */
	public static void debug(String tag, String format, Object... args) {
		write(Log.DEBUG, tag, format(format, args), null);
	}

	public static void info(String tag, String message) {
		write(Log.INFO, tag, message, null);
	}

	public static void error(String tag, String message) {
		write(Log.ERROR, tag, message, null);
	}

	public static void exception(String tag, String message, Throwable t) {
		write(Log.ERROR, tag, message, t);
	}

	public static void infTag(String tag, String message) {
		write(Log.INFO, tag, message, null);
	}

	public static void infoTag(String tag, String message) {
		write(Log.INFO, tag, message, null);
	}

	public static void noticeTag(String tag, String message) {
		write(Log.INFO, tag, message, null);
	}

	public static void errorTag(String tag, String message) {
		write(Log.ERROR, tag, message, null);
	}

	/** The formatted text, or the format and the arguments as written when they don't match. */
	static String format(String format, Object... args) {
		if (format == null) {
			return args == null || args.length == 0 ? "null" : "null " + Arrays.deepToString(args);
		}
		try {
			return String.format(Locale.US, format, args);
		} catch (IllegalFormatException e) {
			return args == null || args.length == 0 ? format : format + " " + Arrays.deepToString(args);
		}
	}

	static void write(int priority, String tag, String message, Throwable t) {
		try {
			String text = String.valueOf(message);
			if (t != null) {
				text += '\n' + Log.getStackTraceString(t);
			}
			Log.println(priority, tag == null ? "MobileVoip" : tag, text);
		} catch (RuntimeException ignored) {
			// logging never breaks the caller
		}
	}
}
