package solredor.MobileVoip.services;

import app.logging.Logger;

/**
 * Log of the call service's events (a call ending and why), written to the app log.
 */
public final class ServiceEventLog {
	private ServiceEventLog() {
	}

	public static void log(String event, String message) {
		Logger.infTag("SERVICE", event + ": " + message);
	}
}
