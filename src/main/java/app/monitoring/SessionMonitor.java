package app.monitoring;

import app.logging.Logger;

/** The network session monitor: a call that ends resets the session. */
public final class SessionMonitor {

	private static final SessionMonitor INSTANCE = new SessionMonitor();

	private SessionMonitor() {
	}

	public static SessionMonitor getInstance() {
		return INSTANCE;
	}

	public void reset() {
		Logger.info("SessionMonitor", "session reset");
	}
}
