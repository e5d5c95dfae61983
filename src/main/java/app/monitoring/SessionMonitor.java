package app.monitoring;

import android.os.SystemClock;

import app.logging.Logger;

/** Marks where the current network session starts: reset when a call ends. */
public final class SessionMonitor {

	private static final SessionMonitor INSTANCE = new SessionMonitor();

	private volatile long sessionStart = SystemClock.elapsedRealtime();

	private SessionMonitor() {
	}

	public static SessionMonitor getInstance() {
		return INSTANCE;
	}

	public void reset() {
		sessionStart = SystemClock.elapsedRealtime();
		Logger.info("SessionMonitor", "session reset");
	}

	/** SystemClock.elapsedRealtime() of the last reset (or of creation). */
	public long getSessionStart() {
		return sessionStart;
	}
}
