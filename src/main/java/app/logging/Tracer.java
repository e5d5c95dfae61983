package app.logging;

import android.util.Log;

/**
 * Trace output at verbose level, prefixed with the source object's class. Never throws on a
 * format that does not match its arguments (see {@link Logger#format}).
 */
public final class Tracer {

	private static final String TAG = "Tracer";

	private Tracer() {
	}

	public static void trace(Object source, String format, Object... args) {
		Logger.write(Log.VERBOSE, TAG, "[" + sourceName(source) + "] " + Logger.format(format, args), null);
	}

	public static void d(Object source, String format, Object... args) {
		trace(source, format, args);
	}

	/** Logs the message as written (no formatting). */
	public static void debug(Object source, String message) {
		Logger.write(Log.DEBUG, TAG, "[" + sourceName(source) + "] " + message, null);
	}

	public static void e(String message) {
		Logger.write(Log.ERROR, TAG, message, null);
	}

	public static void enter() {
		Logger.write(Log.VERBOSE, TAG, "> " + caller(), null);
	}

	public static void leave() {
		Logger.write(Log.VERBOSE, TAG, "< " + caller(), null);
	}

	public static void functionEnter() {
		enter();
	}

	public static void functionExit() {
		leave();
	}

	private static String sourceName(Object source) {
		if (source == null) {
			return "-";
		}
		String name = source.getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** The first stack frame outside this class and Thread: the method that called in. */
	private static String caller() {
		for (StackTraceElement f : Thread.currentThread().getStackTrace()) {
			String cls = f.getClassName();
			if (!cls.equals(Tracer.class.getName()) && !cls.equals(Thread.class.getName())) {
				return cls.substring(cls.lastIndexOf('.') + 1) + "." + f.getMethodName();
			}
		}
		return "?";
	}
}
