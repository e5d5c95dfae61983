package shared.MobileVoip;

/** Collects broadcast actions and the listener each one goes to. */
public interface BroadcastSubscription {
	void subscribe(String action, IntentDispatcher.BroadcastListener listener);
}
