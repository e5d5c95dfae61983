// Plain stand-in for the analytics service, which can't be had here.
package shared.MobileVoip;

import java.util.ArrayList;
import java.util.List;

/** Keeps every event it is given, in order, instead of sending it. */
public class Analytics {
	/** "category|action|label|value" for sent events, "event|action[|id]" for logged ones. */
	public final List<String> events = new ArrayList<>();

	public void sendEvent(String category, String action, String label, long value) {
		events.add(category + "|" + action + "|" + label + "|" + value);
	}

	public void trackEvent(String category, String action, String label, long value) {
		sendEvent(category, action, label, value);
	}

	public void logEvent(String event, String action) {
		events.add(event + "|" + action);
	}

	public void logEvent(String event, String action, String id) {
		events.add(event + "|" + action + "|" + id);
	}
}
