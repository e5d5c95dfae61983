/*
 * Writes one info log line per action, prefixed with the time of day to the millisecond and the
 * category name; callers reach it through the static instance.
 */
package shared.MobileVoip;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.logging.Logger;

/** Logs the user-visible actions (calls, SMS, P2P, connectivity), time-stamped. */
public class ActionLog {

	public enum LogCategory { VoipOut, VCCB, Phone, P2P, User, Connectivity }

	public static final ActionLog instance = new ActionLog();

	public void add(LogCategory category, String text) {
		String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + category + ": " + text;
		Logger.info("ActionLog", line);
	}
}
