package shared.MobileVoip;

import android.app.Application;
import android.os.Bundle;

import java.util.UUID;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.P2P.P2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import app.communication.AccountController;
import app.communication.AppCommunicationControl;
import app.communication.AppPreferences;
import app.communication.AppSettings;
import app.communication.AudioControl;
import app.communication.CallManager;
import app.communication.NetworkMonitor;
import app.communication.SmsStore;
import app.logging.Logger;
import app.ui.fragments.details.DiagnoseFragment;
import solredor.MobileVoip.ui.activities.BaseActivity;
import voip.app.communication.ContactStore;

/**
 * The application: holds the one instance of each controller, created and joined once by
 * {@link #initialize()} (MainActivity.onCreate calls it).
 */
public class MobileApplication extends Application {

	public static MobileApplication instance;

	public AppSettings appSettings;
	public AppPreferences preferences;
	public AccountController account;
	public AudioControl audioControl;
	/** The same object as {@link #audioControl} (its media role: speaker, microphone). */
	public AudioControl mediaControl;
	public NetworkMonitor connection;
	public SmsStore smsStore;
	public CallLogWriter callLog;
	public ContactEnricher contactEnricher;
	public ContactStore contactControl;
	public NotificationBox notibox;
	/** The same object as {@link #notibox}. */
	public NotificationBox pushMessages;
	public AppCommunicationControl communicationControl;

	private Analytics analytics;
	private volatile long lastUserActivity;
	private boolean initialized;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/** Creates every controller and joins them; later calls do nothing. */
	public synchronized void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;
		appSettings = new AppSettings(this);
		preferences = new AppPreferences(this);
		account = new AccountController(this); // registers itself as the engine's IUserAccount callback
		audioControl = new AudioControl(this);
		mediaControl = audioControl;
		connection = new NetworkMonitor(this);
		smsStore = new SmsStore(this);
		callLog = new CallLogWriter(this);
		contactEnricher = new ContactEnricher();
		contactControl = new ContactStore(this);
		notibox = new NotificationBox();
		pushMessages = notibox;

		communicationControl = new AppCommunicationControl(this, LocalAccess.getInstance().GetOwnNumber());
		communicationControl.initialize(audioControl, account, connection, callLog, preferences,
				smsStore, smsStore, smsStore, contactEnricher, appSettings);

		CallControl.getInstance().SetCallback(communicationControl);
		Sms.getInstance().SetCallback(communicationControl);
		LocalAccess.getInstance().SetCallback(communicationControl);
		P2P.getInstance().SetCallback(communicationControl);
		Phone2PhoneControl.getInstance().SetCallback(communicationControl);
		Logger.info("MobileApplication", "initialized");
	}

	public synchronized Analytics getAnalytics() {
		if (analytics == null) {
			analytics = new Analytics();
		}
		return analytics;
	}

	/** A random id made on first use and kept in the app's preferences. */
	public synchronized String getAnalyticsId() {
		String id = preferences.getString("AnalyticsId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.putString("AnalyticsId", id);
		}
		return id;
	}

	public void onUserActivity() {
		lastUserActivity = System.currentTimeMillis();
	}

	/**
	 * Opens the diagnostics screen with "reason" and "url" in the current activity, or in the main
	 * screen when the current one is a call screen closing after its call.
	 */
	public void startDiagnostics(String reason, String details, boolean fromPush, String url) {
		Logger.info("MobileApplication", "startDiagnostics: " + reason + " (" + details + "), push=" + fromPush + ", url=" + url);
		final BaseActivity activity = CallManager.getInstance().hostActivity(BaseActivity.current);
		if (activity == null) {
			Logger.error("MobileApplication", "startDiagnostics: no activity to show it in");
			return;
		}
		final Bundle args = new Bundle();
		args.putString("reason", reason);
		args.putString("url", url);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showFragment(DiagnoseFragment.class, args, null, "Diagnose", null);
			}
		});
	}
}
