/*
 * Removes the app's call notifications by their fixed ids, 1 and 2, through the application
 * context. The single instance is created eagerly, so cancel can be called at any time without
 * setup.
 */
package solredor.MobileVoip.NonWidgets;

import androidx.core.app.NotificationManagerCompat;

import shared.MobileVoip.MobileApplication;

/**
 * Removes the call notifications: 1 for a VoIP call, 2 for a call-back call.
 */
public final class CallNotifier {
	private static final int VOIP_CALL_NOTIFICATION = 1;
	private static final int CALL_BACK_NOTIFICATION = 2;

	private static final CallNotifier instance = new CallNotifier();

	private CallNotifier() {
	}

	public static CallNotifier getInstance() {
		return instance;
	}

	public void cancel() {
		MobileApplication app = MobileApplication.instance;
		// With no application instance yet, cancel does nothing and throws nothing.
		if (app != null) {
			NotificationManagerCompat manager = NotificationManagerCompat.from(app);
			manager.cancel(VOIP_CALL_NOTIFICATION);
			manager.cancel(CALL_BACK_NOTIFICATION);
		}
	}
}
