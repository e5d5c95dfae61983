package solredor.MobileVoip.application;

import shared.MobileVoip.MobileApplication;

import solredor.MobileVoip.services.CallServiceConnection;

/**
 * The app's Application: MobileApplication's controllers plus the app-wide connection to the call
 * service.
 */
public class MobileVoipApplication extends MobileApplication {
	public final CallServiceConnection serviceConnection = new CallServiceConnection();
}
