package shared.MobileVoip;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.logging.Logger;

/** The last {@value #MAX_LINES} user-visible actions (calls, SMS, P2P, connectivity), time-stamped. */
public class ActionLog {

	public enum LogCategory { VoipOut, VCCB, Phone, P2P, User, Connectivity }

	public static final int MAX_LINES = 200;
	public static final ActionLog instance = new ActionLog();

	private final ArrayDeque<String> lines = new ArrayDeque<>();

	public void add(LogCategory category, String text) {
		String line = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + category + ": " + text;
		synchronized (lines) {
			if (lines.size() == MAX_LINES) {
				lines.removeFirst();
			}
			lines.addLast(line);
		}
		Logger.info("ActionLog", line);
	}

	/** The kept lines, oldest first. */
	public List<String> getLines() {
		synchronized (lines) {
			return new ArrayList<>(lines);
		}
	}
}
