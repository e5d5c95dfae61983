/*
 * Coordinates the app's calls and messages: outgoing VoIP calls through CallControl, peer-to-peer
 * sessions through P2P, call-backs that join two numbers through Phone2PhoneControl, SMS through
 * Sms, and carrier dial-outs to local access numbers through LocalAccess. App code starts or ends
 * work through the public lower-case methods. The native engine reports back through the
 * CallRequests callbacks, and each outcome becomes state changes, tones, notifications, dialogs
 * and broadcasts on the app context, which the screens follow by action name. Engine calls are
 * wrapped in the global CLock, while P2P state changes only inside onP2PEvent under stateLock.
 * When a VoIP call ends, its log entry is held as pending and written once: with its charge by
 * TotalCharge, or without it through the Wait_For_Charge broadcast, whichever runs first.
 */
package app.communication;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.P2P.P2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.ISms;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import JavaVoipCommonCodebaseItf.Vtp.Dns;
import JavaVoipCommonCodebaseItf.Vtp.Proxy;
import JavaVoipCommonCodebaseItf.Vtp.Setting;
import JavaVoipCommonCodebaseItf.Vtp.VtpProxies;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.communication.AppSettings.FeatureFlag;
import app.communication.AccountService.Dialogs.DialogButton;
import app.communication.AccountService.ServiceFeature;
import app.communication.SmsHistory.SmsEntry;
import app.monitoring.SessionMonitor;
import app.ui.fragments.details.CallerIdFragment;
import app.ui.fragments.details.DiagnoseFragment;
import app.ui.fragments.details.FeedbackFragment;
import app.ui.fragments.details.LocalAccessWizardFragment;
import app.ui.fragments.details.NotificationsFragment;
import app.ui.fragments.details.RegisterFragment;
import app.ui.fragments.tabs.DialpadFragment;
import app.utils.EnrichmentController;
import app.logging.Logger;
import app.logging.Tracer;

import solredor.MobileVoip.NonWidgets.VerificationIdGenerator;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.services.ServiceEventLog;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;
import solredor.MobileVoip.ui.fragments.details.Phone2PhoneCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmsDiscount.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import shared.MobileVoip.ActionLog;
import shared.MobileVoip.ActionLog.LogCategory;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.CallLogWriter;
import shared.MobileVoip.ContactEnricher;
import shared.MobileVoip.IntentDispatcher;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.PhoneNumber;
import shared.MobileVoip.ResultCode;

/**
 * The CallRequests overrides keep the engine's naming (Charge, End, IP2P..., ISmsResult) and are
 * invoked by the engine, while the lower-case public methods are called by app code. Both groups
 * share the fields below, so a change on one path must keep the other's assumptions, such as
 * callState moving only through updateCallState.
 */
public class AppCommunicationControl implements CallRequests {

	/**
	 * Set by startVoipCall to the activity that asked for the call, before any check runs, so it
	 * changes even when the call is refused.
	 */
	static BaseActivity currentActivity;
	
	/**
	 * When true, startVoipCall and startPhone2PhoneCall refuse to start and show the blocked-state
	 * message; set through setCallBlocked.
	 */
	boolean startCallBlocked;
	/**
	 * Cause passed to the last updateCallState call; -1 for transitions that carry no cause, such
	 * as those from stopCall and setCallState.
	 */
	private int endCause;
	/**
	 * Caller number and name of the latest incoming P2P session, stored only when the session is
	 * not refused because the carrier line is busy.
	 */
	private String otherPartyNumber;
	private String otherPartyName;
	private ContactEnricher contactEnricher;
	private AppPreferences settings;
	private NetworkMonitor networkMonitor;
	private AudioControl audioControl;
	private AccountController userControl;
	private SmsStore smsStore;
	private CallLogWriter callLogger;
	/**
	 * Set when the engine reports Connected, and set back to null once the call's log entry is
	 * written. prepareCallLog uses it as the entry date, so a call that never connected is logged
	 * with the time it ended.
	 */
	private Date callStartTime;
	/**
	 * Session id returned by CallControl.StartCall; EndCall, SendDtmf and AudioDeviceStopped
	 * address the call by it.
	 */
	private int callSystemReference;
	/**
	 * Overwritten by each P2P callback with that callback's reference, so endP2PSession ends
	 * whichever session reported last.
	 */
	private int p2pSessionReference;
	
	private PostponedCall pendingSession = null;
	
	/**
	 * Monitor for P2P state: onP2PEvent changes p2pState inside it, and getP2PState reads it
	 * inside it.
	 */
	private final Object stateLock = new Object();
	/**
	 * State of the VoIP call; assigned only in updateCallState, which also broadcasts every
	 * change. isCallInProgress and abortAllCalls treat both Idle and Ended as no call.
	 */
	private CallState callState = CallState.Idle;
	private P2PState p2pState = P2PState.idle;
	/**
	 * Sent as CURRENT_CALLTYPE with every call-state and P2P broadcast. It becomes VoIPOut when a
	 * VoIP call starts, and P2PIncoming for each incoming session that is not refused as busy.
	 */
	private CallDirection callDirection = CallDirection.None;
	/**
	 * Own number from the constructor, written as the local party of every call log row this class
	 * inserts.
	 */
	private String localNumber;
	private Context context;
	/**
	 * Log entry of the VoIP call that just ended, created by prepareCallLog.
	 * processPostponedCallLog (with charge) and processCallLog (without charge) each write it and
	 * set it back to null, so whichever writer runs second finds nothing to write.
	 */
	private CallLogEntry pendingCallLog = null;
	private IntentDispatcher intentDispatcher;
	Timer timer = new Timer();
	/**
	 * Maps the request id that Sms.SendSms returned to the stored outgoing entry, so ISmsResult
	 * can update that entry's status. Ids are added only for requests the engine accepted, and
	 * removed when their result arrives.
	 */
	private Hashtable<Integer, SmsEntry> pendingSmsResults = new Hashtable<Integer, SmsEntry>();

	/**
	 * fillIntent puts getValue, not the ordinal, into the P2P broadcast, so listeners see these
	 * numbers; changing one changes what every listener receives.
	 */
	enum P2PEventType{
		incomming(0),
		ended(1),
		alterting(2),
		accepted(3),
		error(4),
		info(5),
		stats(6),
		start(7),
		end(8),
		accept(9),
		reject(10),
		reset(11),
		wakeup(12)
		;
		
		private final int value;
		
		private P2PEventType(int value){
			this.value = value;
		}
		
		public int getValue(){
			return value;
		}
	};
	
	/**
	 * Base of the events fed to onP2PEvent. The type selects the transition, and the extras
	 * describe the event to listeners of the P2P broadcast.
	 */
	private class P2PEvent{
		private P2PEventType eventType;

		public P2PEvent(P2PEventType type) {
			eventType = type;
		}
		
		public P2PEventType getEventType(){
			return eventType;
		}

		/**
		 * Writes the type first, then lets each subclass add its extras through putEventExtras.
		 */
		public void fillIntent(Intent i) {
			i.putExtra("solredor.MobileVoip.Value.P2P_EVENT_TYPE", eventType.getValue());
			putEventExtras(i);
		}
		
		/**
		 * Empty at the base. Each override calls super first, so a subclass's intent holds the
		 * extras of every class above it; an IncomingSessionEvent, for example, carries info,
		 * other party number, session type and name.
		 */
		protected void putEventExtras(Intent i) {};
	}
	
	/**
	 * Adds a free-text info extra, taken from the engine callback or from the code that ends or
	 * resets the session.
	 */
	private class InfoEvent extends P2PEvent{
		
		public String info;

		public InfoEvent(String info, P2PEventType eventType) {
			super(eventType);
			this.info = info;
		}
		
		@Override
		protected void putEventExtras(Intent i) {
			super.putEventExtras(i);
			i.putExtra("solredor.MobileVoip.Value.P2P_EVENT_INFO", info);
		}
	}
	
	/**
	 * Sent by onUserStateChanged. Every non-idle state in onP2PEvent handles reset like an end and
	 * returns to idle.
	 */
	private class ResetEvent extends InfoEvent{

		public ResetEvent(String info) {
			super(info, P2PEventType.reset);
		}
	}
	
	/**
	 * Sent by endP2PSession only after the engine accepted EndSession. It ends the session from
	 * any state except idle, where it is ignored.
	 */
	private class EndEvent extends InfoEvent{

		public EndEvent(String info) {
			super(info, P2PEventType.end);
		}
	}
	
	/**
	 * Carries the other party's number and the session type id for alerting, accepted, ended, info
	 * and error events.
	 */
	private class SessionEvent extends InfoEvent{
		
		public String otherPartyNumber;
		public IP2P.SessionType sessionType;
		
		public SessionEvent(IP2P.SessionType sessionType, String partyNumber, String info, 
				P2PEventType eventType) {
			super(info, eventType);
			this.otherPartyNumber = partyNumber; 
			this.sessionType = sessionType;
		}
		
		@Override
		protected void putEventExtras(Intent i) {
			super.putEventExtras(i);	
			i.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherPartyNumber);
			i.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
		}
		
	}
	
	/**
	 * Used only for incoming sessions; adds the caller's display name on top of the SessionEvent
	 * extras.
	 */
	private class IncomingSessionEvent extends SessionEvent{
		
		public String otherPartyName;
		
		public IncomingSessionEvent(IP2P.SessionType sessionType, String otherPartyNumber, String otherPartyName, String info, 
				P2PEventType eventType) {
			super(sessionType, otherPartyNumber, info, eventType);
			this.otherPartyName = otherPartyName;
		}
		
		@Override
		protected void putEventExtras(Intent i) {
			super.putEventExtras(i);	
			i.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME", otherPartyName);
		}
	}
	
	/**
	 * Extends P2PEvent directly, so its broadcast has no info extra. It moves a dialing session to
	 * wakingupdevice; in any other state only the broadcast goes out.
	 */
	private class WakeupEvent extends P2PEvent{

		public String partyNumber;
		public IP2P.SessionType sessionType;

		public WakeupEvent(IP2P.SessionType sessionType, String partyNumber) {
			super(P2PEventType.wakeup);
			this.partyNumber = partyNumber;
			this.sessionType = sessionType;
		}

		@Override
		protected void putEventExtras(Intent i) {
			super.putEventExtras(i);
			i.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", partyNumber);
			i.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
		}
	}

	/**
	 * Engine id of the running call-back, or null when none runs. A non-null value blocks a second
	 * call-back, counts as a call in progress, and is the id that endPhone2PhoneCall and
	 * getPhone2PhoneInformation use.
	 */
	Integer phone2PhoneCallId = null;
	/**
	 * Id of the local access request still waiting for a result. requestLocalAccessNumber cancels
	 * it before asking again, and both result callbacks set it back to null.
	 */
	Integer localAccessRequestId = null;
	int lastCallId = 0;
    
    /**
     * Number and name of the call being shown. The ending paths reset them to an empty number and
     * a null name, and processCallLog refuses to log an entry with that empty number.
     */
    private String currentNumber ="";
	private String currentName = "";
	
	/**
	 * Last value passed to setActiveCallCount, returned by getActiveCallCountValue.
	 */
	private int activeCallCount = 0;
    
    /**
     * Cached by getCurrencySymbol from the account currency; null until first use.
     */
    private String currencySymbol = null;
    /**
     * Display texts built by Charge. The end paths reset chargeText to empty, while
     * setupChargeText keeps its last value until the next Charge.
     */
    String setupChargeText = "";
	private String chargeText = "";
	
	private String pendingNumber = null;
	
	/**
	 * Outgoing UDP watcher for calls. createUdpMonitor replaces it, and it is null when monitoring
	 * is off; updateCallState feeds it start and end events.
	 */
	UdpDisruptionMonitor udpMonitor = null;
	
	/**
	 * Number dialled by callViaCarrier, handed back to the account controller when the carrier
	 * line next goes idle.
	 */
	private String autoVerifyNumber = "";
    
    private boolean phoneListening = false;
	/**
	 * Mirrors the carrier line and is true while it rings or is off hook. While true, incoming P2P
	 * sessions are ended as busy.
	 */
	private boolean phoneBusy = false;
	/**
	 * Persisted warning flags. Once one is set, its missing caller id dialog, for SMS or for
	 * calls, is not shown again, also after a restart, because initialize reloads both.
	 */
	private boolean smsWarned = false;
	private boolean callerIdWarned = false;
	/**
	 * Tell the phone listener which carrier call the next IDLE belongs to. Each is set just before
	 * the dialer starts and cleared when that IDLE is seen.
	 */
	private boolean localAccessCallActive = false;
	private boolean autoVerifyCallPending = false;
	/**
	 * Set while one of the two log writers runs, so the other writer returns early instead of
	 * inserting a second row.
	 */
	private boolean insertingCallLog= false;
	
	/**
	 * Follows the carrier call state. It keeps phoneBusy current, finishes a local access or
	 * auto-verify call when the line goes idle, and ends the app's own calls when the carrier line
	 * goes off hook.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Logger.debug("APPCOMCTRL]","[PhoneStateListener:onCallStateChanged] state: " + state);
			switch (state)
			{
				// At most one pending carrier call is finished per IDLE. If both flags are set,
				// the local access call is handled first and the auto-verify call waits for a
				// later IDLE.
				case TelephonyManager.CALL_STATE_IDLE:
					phoneBusy = false;
					smsStore.setPhoneIdle(true);
					if(localAccessCallActive) {
						smsStore.onLocalAccessCallEnded();
						localAccessCallActive = false;
					} else if(autoVerifyCallPending){
						Logger.debug("APPCOMCTRL", ">>>>>>> Auto Verify Call ended <<<<<<");
						// onAutoVerifyCallEnded runs under CLock, which the finally block releases
						// even if that call throws.
						CLock.getInstance().myLock();
						try
						{
							userControl.onAutoVerifyCallEnded(autoVerifyNumber);					
						}	
						finally
						{
							CLock.getInstance().myUnlock();
						}
						autoVerifyCallPending = false;
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					phoneBusy = true;
					break;
				// Off hook means a carrier call is dialling or active; stopAnyCalls then ends any
				// VoIP call and P2P session.
				case TelephonyManager.CALL_STATE_OFFHOOK:
					phoneBusy = true;
					stopAnyCalls();
					break;
				default:
					break;
			}

			// Runs for every state report, including values outside the three cases. Those leave
			// phoneBusy unchanged, but it is still broadcast.
			setPhoneBusy(phoneBusy);
			Tracer.trace(this, 
				"PhoneStateListener.onCallStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s",
				state, incomingNumber, Boolean.toString(phoneBusy)
				);
			
		}
	};
	
    /**
     * Preferences holding the Allowed key, which checkCallerIdBeforeCall reads to decide whether a
     * call without a caller id must first show a dialog.
     */
    SharedPreferences callerIdPrefs;
    
	/**
	 * All broadcast subscriptions are added before the dispatcher is registered. The collaborators
	 * most methods use are set later in initialize, which must run before any call, SMS or P2P
	 * callback arrives; initialize also starts following the carrier line, whose listener may
	 * report the current state at once.
	 */
	public AppCommunicationControl(Context context, String ownNumber)
	{
		this.context = context;
		localNumber = ownNumber;
		intentDispatcher = new IntentDispatcher(context);

		registerBroadcastReceivers(intentDispatcher);
	    intentDispatcher.register();
	    
        callerIdPrefs = context.getSharedPreferences("anonymous_callerid",
                Context.MODE_PRIVATE);
	}
	
	/**
	 * phoneListening keeps the listener from being registered twice. Any failure is logged and
	 * leaves listening off, so initialize still completes.
	 */
	private void registerPhoneStateListener()
	{
		try
		{
			if (!phoneListening)
			{
				((TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE))
					.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				phoneListening = true;
			}
		}
		catch (Throwable e)
		{
			Logger.exception("MobileVoip", "", e);
		}
	}
	
	/**
	 * Stores the collaborators the other methods rely on, reloads the persisted warning flags and
	 * writes a fresh verification id. It registers the phone listener last, after smsStore and
	 * userControl, both of which the listener's IDLE handling uses.
	 */
	public void initialize(	
			AudioControl audioControl, 
			AccountController userControl,
			NetworkMonitor networkMonitor,
			CallLogWriter callLogger, 
			AppPreferences appPreferences,
			SmsStore smsStore, 
			SmsStore smsStoreSHistory,
			SmsStore instanceOfSmsStore,
            ContactEnricher contactEnricher, 
            AppSettings appSettings
			)
	{
		this.audioControl = audioControl;
		this.networkMonitor = networkMonitor;
		this.callLogger = callLogger;
		this.userControl = userControl;
		settings = appPreferences;
		this.smsStore = smsStore;
        this.contactEnricher = contactEnricher;

		// Missing keys default to false, so on a fresh install each warning can appear once.
		smsWarned = settings.getBoolean("smswarned", false);
        callerIdWarned = settings.getBoolean("calleridwarned", false);
		
		generateVerificationAppId();
		registerPhoneStateListener();
	}
	
	/**
	 * Keeps the first generated id and stores it under VerificationAppIdentity, replacing the
	 * value from the previous start. The generator must return at least one id, because ids.get(0)
	 * is read twice.
	 */
	private void generateVerificationAppId()
	{
		ArrayList<String> ids = new VerificationIdGenerator(context).generate();
		Logger.debug("APPCOMM", "[AppCommunicationControl::GenerateVerificationAppId] VerificationAppId: " + ids.get(0));
		settings.putString("VerificationAppIdentity", ids.get(0));
	}
	
	/**
	 * Takes a fresh SIM operator id from smsStore and hands it to LocalAccess;
	 * requestLocalAccessNumber calls this when the stored id is -1.
	 */
	private void updateSimOperatorCode()
	{
		LocalAccess.getInstance().SetSIMImsiOperatorCode(smsStore.refreshSimOperatorId());
	}
	
	/**
	 * Sets the number and name that notifications and call-state broadcasts carry; the ending
	 * paths pass an empty number and a null name.
	 */
	@Override
	public void setCurrentContact(String nr, String name) {
		currentNumber = nr;
		currentName = name;
	}
	
	@Override
	public void setCallBlocked(boolean blocked) {
		startCallBlocked = blocked;
	}
	
	/**
	 * Ends the P2P session, the VoIP call and the call-back in that order, each only if it is
	 * active, all under one CLock hold. stopCall and endPhone2PhoneCall take CLock again inside
	 * it.
	 */
	@Override
	public void abortAllCalls() {
		Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] AbortAllCalls() > state: " + callState);

		CLock.getInstance().myLock();
		try
		{
			if (p2pState != P2PState.idle)
				endP2PSession("Exit");
			
			// Ended counts as finished here, so a call that is already ending is not stopped a
			// second time.
			if (callState != CallState.Idle && callState != CallState.Ended)
				stopCall();
			
			if (phone2PhoneCallId != null)
				endPhone2PhoneCall();
		} finally {
			CLock.getInstance().myUnlock();
		}
		
	}

	/**
	 * Sends a reset through the P2P state machine, which unlocks the network and returns to idle
	 * when a session was not idle.
	 */
	@Override
    public void onUserStateChanged() {
		if(p2pState != P2PState.idle)
			onP2PEvent(new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));
	}

	/**
	 * Subscriptions take effect only after the host registers, which the constructor does right
	 * after this call. Each listener maps one broadcast action to the handling inside it.
	 */
	public void registerBroadcastReceivers(BroadcastSubscription broadCastHost)
	{
		
		// Sent by the Later button of the caller id warning in checkCallerIdBeforeCall. It replays
		// the call with the same type, number and name through CallManager; a missing CallType
		// falls back to the VoIP call type.
		broadCastHost.subscribe("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID", new IntentDispatcher.BroadcastListener() {
			
			@Override
			public void receive(Intent intent) {
				int callType = intent.getIntExtra("CallType", R.id.fab_voip_type);
				String phoneNumber = intent.getStringExtra("PhoneNumber");
				String contactName = intent.getStringExtra("ContactName");
				CallManager.getInstance().startCall("Dialer", callType, phoneNumber, contactName, BaseActivity.current);				
			}
		});
	
		// Action of the end-call button on the active VoIP call notification.
		broadCastHost.subscribe("MobibleVoipApplication_Broadcast_End_Call", new IntentDispatcher.BroadcastListener() {
			
			@Override
			public void receive(Intent intent) {
				Logger.debug("APPCOM", "[" + getClass().getName() + "] BROADCAST_END_CALL -> StopCall ");
				stopCall();	
			}
		});
		
		// Action of the end-call button on the call-back notification; ends the call-back and
		// closes its call screen.
		broadCastHost.subscribe("MobibleVoipApplication_Broadcast_End_CallBack", new IntentDispatcher.BroadcastListener() {
			
			@Override
			public void receive(Intent intent) {
				
				stopCallBack();
			}
		});
		
		// Visible push messages become an in-app dialog, or update the notifications list when it
		// is already open.
		broadCastHost.subscribe("MobibleVoipApplication_Broadcast_Push_Notification", new IntentDispatcher.BroadcastListener() {
			
			@Override
			public void receive(Intent intent) {
				Logger.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION] -> SHOW DIALOG");
				handlePushNotification(intent);
			}
		});
		
		// Proxy-update pushes are counted in analytics and then applied without any UI.
		broadCastHost.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_Proxies", new IntentDispatcher.BroadcastListener() {
			
			@Override
			public void receive(Intent intent) {
				Logger.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_PROXIES] -> HANDLE SILENTLY");
				MobileApplication application = MobileApplication.instance;
				if (application != null)
				{
					application.getAnalytics().sendEvent(
						context.getResources().getString(R.string.AnalyticsCategories_PushRequest),
						context.getResources().getString(R.string.AnalyticsEventAction_PushRequestUpdateProxies),
						context.getResources().getString(R.string.AnalyticsEventLabel_Triggered),
						1L );
				}
				handleSilentPush(intent);
			}
		});
		
		// Starts a diagnostics run only when the push targets the unique number stored for this
		// installation, passing the Url extra to the run. A missing UniqueNr extra never matches,
		// because equals(null) is false.
		broadCastHost.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_StartTest", new IntentDispatcher.BroadcastListener() {
			
			@Override
			public void receive(Intent intent) {
				Logger.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> HANDLE SILENTLY");
				String numberFrom = intent.getStringExtra("UniqueNr");
				String url = intent.getStringExtra("Url");
				IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();
				settings.IConfigurationStorageGetUniqueNr(uniqueNr);
				
				if(uniqueNr.sNumber.equals(numberFrom))
				{
					MobileApplication application = MobileApplication.instance;
					if(application != null)
					{
						application.getAnalytics().sendEvent(
							context.getResources().getString(R.string.AnalyticsCategories_PushRequest),
							context.getResources().getString(R.string.AnalyticsEventAction_PushRequestDynamicTest),
							context.getResources().getString(R.string.AnalyticsEventLabel_Triggered),
							1L );
					}
					Logger.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> StartDynamicTestRun, using uniqueNr: " + uniqueNr.sNumber + ", url: " + url);
					MobileApplication.instance.startDiagnostics("Push Request", null, true, url);
				}
				else
				{
					Logger.error("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> SKIPP Broadcast, uniqueNr: " + numberFrom);
				}
			}
			});
		
		// Navigates to the screen named by ViewType, a decimal string. A missing ViewType becomes
		// Unknown and lands in the default branch, while a non-numeric one throws
		// NumberFormatException from parseInt.
		broadCastHost.subscribe("MobibleVoipApplication_Broadcast_Switch_to_View", new IntentDispatcher.BroadcastListener() {
			
			@Override
			public void receive(Intent intent) {
				String sUrl = intent.getStringExtra("Url");
				String sViewType = intent.getStringExtra("ViewType");			
				PushNotificationViewType eViewType = PushNotificationViewType.Unknown;
				Logger.debug("APPCOMM", "[BROADCAST_SWITCH_TO_VIEW] Switch to View: " + sViewType);
		        if(sViewType != null)
		        {
		            eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));
		        }
		        switch(eViewType){
		            case  Login :
		                BaseActivity.current.showFragment(
		                    LoginFragment.class, 
		                    null, 
		                    null, 
		                    "Log In",
		                    null);
		                break;
		            case Register : 
		                BaseActivity.current.showFragment(
		            		RegisterFragment.class, 
		            		null, 
		            		null, 
		            		"Register",
		            		null);
		                break;
		            case  Diagnose :
		                BaseActivity.current.showFragment(
		            		DiagnoseFragment.class, 
		            		null, 
		            		null, 
		            		"Diagnose",
		            		null);
		                break;
		            case  CallerId :
		                BaseActivity.current.showFragment(
		            		CallerIdFragment.class, 
		            		null, 
		            		null, 
		            		"CallerID",
		            		null);
		                break;
		            case  Feedback :
		                BaseActivity.current.showFragment(
		            		FeedbackFragment.class, 
		            		null, 
		            		null, 
		            		"Feedback",
		            		null);
		                break;
		            case Notibox : 
		                BaseActivity.current.showFragment(
		                		NotificationsFragment.class, 
		                		null, 
		                		null, 
		                		"Notifications",
		                		null);
		                break;
		            // A missing Url ends the handler without feedback. When no app can open the
		            // link, or starting that app fails, a message says the website could not be
		            // opened.
		            case Url :
		                Uri uri = sUrl == null ? null : Uri.parse(sUrl);
		                if (uri == null)
		                    return;
		                
		                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, uri);
		                
		                // If not installed, show an error
		                if (!BaseActivity.isIntentAvailable(BaseActivity.current, intentBrowser)) {
		                    userControl.showMessage(
									context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
		                			Toast.LENGTH_LONG, 
		                			Gravity.NO_GRAVITY);
		                    return;
		                }
		                
		                try {
		                    BaseActivity.current.startActivity(intentBrowser);
		                } catch (ActivityNotFoundException e) {
		                    userControl.showMessage(
									context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
		                			Toast.LENGTH_LONG, 
		                			Gravity.NO_GRAVITY);
		                    return;
		                }
		                break;
					// Logged-out users are sent to login first. For a logged-in user, buyCredit
					// runs under CLock only if the buy_credit feature is on; otherwise the push
					// does nothing.
					case BuyCredit:
			            if (userControl.getUserState() != IUserAccount.UserState.LoggedOn)
			            {
			                BaseActivity.current.showFragment(
		                		LoginFragment.class,
		                		null,
		                		null,
		                		"Log In",
		                		null);
			                return;
			            }
						if (MobileApplication.instance.appSettings.isEnabled(FeatureFlag.buy_credit)) {
							CLock.getInstance().myLock();
							Tracer.enter();
							try {
								userControl.buyCredit();
							} finally {
								Tracer.leave();
								CLock.getInstance().myUnlock();
							}
						}
						break;
					// Same login rule as BuyCredit; after that, the top-up navigation item is
					// selected.
					case TopUp:
			            if (userControl.getUserState() != IUserAccount.UserState.LoggedOn)
			            {
			                BaseActivity.current.showFragment(
		                		LoginFragment.class,
		                		null,
		                		null,
		                		"Log In",
		                		null);
			                return;
			            }
		                BaseActivity.current.selectNavigationItem(R.id.nav_topup, null);
						break;
					case Dialpad:
		                BaseActivity.current.showFragment(
		            		DialpadFragment.class,
		            		null,
		            		null,
		            		"Dialer",
		            		null);
						break;
					case Contacts:
		                BaseActivity.current.selectNavigationItem(R.id.nav_contacts, null);
						break;
					case History:
		                BaseActivity.current.selectNavigationItem(R.id.nav_history, null);
						break;
		            // Unknown or unhandled types fall back to the notifications list.
		            default :
		                Logger.debug("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + eViewType + ")");
		                BaseActivity.current.showFragment(
		            		NotificationsFragment.class, 
		            		null, 
		            		null, 
		            		"Notifications",
		            		null);                
		                break;
				}
			}
		});
		
		// Sent by End and stopCall: writes the pending entry without charge if TotalCharge has
		// not written it already.
		broadCastHost.subscribe("MobibleVoipApplication_Broadcast_Wait_For_Charge", new IntentDispatcher.BroadcastListener() {
            
            @Override
            public void receive(Intent intent) {
                Logger.debug("APPCOMM", "[BROADCAST_WAIT_FOR_CHARGE] -> waitForCharge()");
                insertPendingCallLog();
            }
        });

	}
	
	/**
	 * Turns a visible push into a dialog. It reads title, content, button text, view type and
	 * message status from the intent, drops prompts that do not fit the current state, and shows
	 * OK and Cancel buttons. OK marks the message opened and re-sends the extras as
	 * Switch_to_View, so the navigation in that handler runs only after the user accepts.
	 */
	public void handlePushNotification(Intent intent){
		String sTitle = intent.getStringExtra("Title");
		String sContent = intent.getStringExtra("Content");
		String sButtonText = intent.getStringExtra("Button");
		
		String sViewType = intent.getStringExtra("ViewType");					
		PushNotificationViewType eViewType = PushNotificationViewType.Unknown;
		String sMessageStatusId = intent.getStringExtra("MessageStatusId");
		String sMessageStatusCreated = intent.getStringExtra("MessageStatusCreated");
		int messageStatusId = 0;
		long messageStatusCreated = 0;
		
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(112);
		
		// An empty or missing Title falls back to Subject, and an empty or missing Button text
		// falls back to OK.
		if(sTitle == null || sTitle.isEmpty()){
			sTitle = intent.getStringExtra("Subject");
		}
		
		if(sButtonText == null || sButtonText.isEmpty()) 
		{
			sButtonText = "OK";
		}
		if(sViewType != null){
			eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));
		}
		// Both status fields are parsed in one try, so a failure keeps whatever was assigned
		// before it. With id "15" and created "abc", messageStatusId stays 15 and
		// messageStatusCreated is 0. A missing id leaves both at 0, and the OK button then skips
		// the status update.
		try
		{
			messageStatusId = Integer.parseInt(sMessageStatusId);
			messageStatusCreated = Long.parseLong(sMessageStatusCreated);
		} 
		catch (Throwable e)
		{
            Logger.exception("APPCOM", "Failed to convert message status info, error: ", e);
            messageStatusCreated = 0L;
		}
		
		
		// Login and register prompts are dropped for a logged-on user, and top-up prompts are
		// dropped when the show_mobile_top_up feature is off; every other type is shown.
		switch(eViewType){
		    case  Login :
	        case Register : 
	            if(userControl.getUserState() == IUserAccount.UserState.LoggedOn)
	            {
	            	Logger.debug("APPCOMM", ">>> SHOW DIALOG -> DENIED!!");
	                return;
	            }
	            break;
		    case TopUp:
			{
				boolean isTopUpAllowed = MobileApplication.instance.appSettings.isEnabled(FeatureFlag.show_mobile_top_up);
				if(!isTopUpAllowed)
				{
					Logger.debug("APPCOMM", ">>> SHOW DIALOG -> DENIED!! -> isTopUpAllowed: " + isTopUpAllowed);
					return;
				}
				break;
			}
		    default:
		    	break;
		}
				
		BaseActivity baseActivity = BaseActivity.current;
		// Falls back to the previous activity when no activity is current, so a push that arrives
		// during a screen change still finds one.
		final BaseActivity activeBaseActivity = (baseActivity == null ? BaseActivity.previous : baseActivity);
		
		Logger.debug("APPCOMM", ">>> SHOW DIALOG -> sTitle: " + sTitle.replace("%", "%%") + ", sButtonText: " + sButtonText + ", sContent: " + sContent.replace("%", "%%") + ", eViewType: " + eViewType + " <<<");
		
		if(activeBaseActivity != null && MobileApplication.instance != null)
		{
			try
			{
				String sCurrentFragment = activeBaseActivity.getCurrentFragmentTag();
				Logger.debug("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] current fragment: " + sCurrentFragment);
				// When the notifications list is on screen, no dialog appears; instead the intent,
				// with Hide set, is re-sent to the list. A failure while reading the fragment tag
				// is logged, and the dialog is shown instead.
				if(sCurrentFragment.contentEquals(NotificationsFragment.class.getName()))
				{
					Intent hideListIntent = new Intent("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List");
					intent.putExtra("Hide", true);
					hideListIntent.putExtras(intent);
					context.sendBroadcast(hideListIntent);
					return;
				}
			}
			catch (Exception e)
		    {
				Logger.error("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] PushMessages Task error: " + e.getMessage());
		    }
		}

	
		// Copied into final locals so the click listeners below can capture them.
		final String finalTitle = sTitle;
		final int statusId = messageStatusId;
		final long statusCreated = messageStatusCreated;
		
		this.userControl.showDialog(finalTitle,
			sContent,
			new DialogButton(sButtonText, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					if(MobileApplication.instance != null){
						// Only positive ids stand for a stored message, so the Opened status is
						// written only for those.
						if(statusId > 0)
						{
							NotiboxMessage msg = new NotiboxMessage(statusCreated, statusId, "", System.currentTimeMillis(), IUserAccount.OutboxStatus.New.getId(), "");
							MobileApplication.instance.notibox.setMessageStatus(msg, IUserAccount.OutboxStatus.Opened);
						}

						MobileApplication.instance.getAnalytics().sendEvent(
							context.getResources().getString(R.string.AnalyticsCategories_Notifications),
							context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened),
							context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
							1L );
						
						
						MobileApplication.instance.getAnalytics().logEvent(
							context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
							context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened)
							);
						
					}
					// The whole push intent, ViewType included, is re-sent, so the Switch_to_View
					// handler decides where to go.
					Intent i = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");
					i.putExtras(intent);
					context.sendBroadcast(i);
				}
			}),
			new DialogButton(context.getResources().getString(R.string.Global_ButtonTextCancel), new DialogInterface.OnClickListener() 
			{					
			// Cancel only records in analytics that the push was ignored; the message status stays
			// as it was.
			@Override
			public void onClick(DialogInterface arg0, int which) {
					
					MobileApplication application = MobileApplication.instance;
					if(application != null){
						application.getAnalytics().sendEvent(
							context.getResources().getString(R.string.AnalyticsCategories_Notifications),
							context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored),
							context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
							1L );
						
						
						MobileApplication.instance.getAnalytics().logEvent(
							context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
							context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored)
							);
						
					}
				}
			})
		);

	}
	
	/**
	 * Applies proxy, DNS and client-setting updates from a silent push. Only ViewType 50 does
	 * anything, and other values are ignored. Each missing or empty list is skipped on its own, so
	 * a push can, for example, update the proxies alone.
	 */
	public void handleSilentPush(Intent intent){
		String sViewType = intent.getStringExtra("ViewType");					
		try{
			ArrayList<Proxy> proxies = new ArrayList<Proxy>();
			ArrayList<Dns> dns = new ArrayList<Dns>();
			ArrayList<Setting> clientSettings = new ArrayList<Setting>();
			
	        switch(Integer.parseInt(sViewType)){
	            case 50: //Service Proxy Update
	                proxies = intent.getParcelableArrayListExtra("proxies");
	                dns = intent.getParcelableArrayListExtra("dns");
	                clientSettings = intent.getParcelableArrayListExtra("settings");
	                
	                if(proxies != null && proxies.size() > 0){
	                	VtpProxies.getInstance().AddProxies(proxies.toArray(new Proxy[proxies.size()]));
	                }
	                if(dns != null && dns.size() > 0){
	                	VtpProxies.getInstance().AddWellKnownHosts(dns.toArray(new Dns[dns.size()]));
	                }
	                if(clientSettings != null && clientSettings.size() > 0){
	                	VtpProxies.getInstance().SetClientSettings(clientSettings.toArray(new Setting[clientSettings.size()]));
	                }
	                break;
	        }
		}catch(Exception e){
			// Reached when ViewType is missing or non-numeric, or when reading or applying the
			// lists throws. The proxies that came with the push are logged, and nothing further is
			// applied.
			Logger.error("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] missing viewType: " + sViewType);
            ArrayList<Proxy> proxies = intent.getParcelableArrayListExtra("proxies");
            if(proxies != null){
            	for(Proxy p : proxies){
            		Logger.error("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] proxy => address: " + p.getIPAddress() + ", name: " + p.getServiceName() + ", port: " + p.getPort());
            	}
            }
		}
	}
	
	/**
	 * Pushes the own number into LocalAccess under CLock.
	 */
	public void setOwnNumber(String ownNr)
	{
		CLock.getInstance().myLock();
		LocalAccess.getInstance().SetOwnNumber(ownNr);
		CLock.getInstance().myUnlock();
	}
	
	/**
	 * Stores the count and broadcasts it, so screens can show how many calls are running.
	 */
	public void setActiveCallCount(int count)
	{
		activeCallCount = count;
		Intent i = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
		i.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", count);
		context.sendBroadcast(i);
	}
	
	/**
	 * Reached when the engine reports the tariff of a VoIP call. It turns the micro-cent amounts
	 * into display texts and broadcasts both; a tariff of 1234567 becomes 1.234567 and a setup
	 * charge of 50000 becomes 0.050, each shown with the account's currency symbol.
	 */
	@Override
	public void Charge(int systemreference, long setupCharge, long tariff, int interval)
	{
		Tracer.trace(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d",
			systemreference, setupCharge, tariff, interval
			);
		
		ActionLog.instance.add(LogCategory.VoipOut, String.format(Locale.US, "Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", setupCharge, tariff, interval));

		chargeText = formatCharge(tariff, interval);

        setupChargeText = formatSetupCharge(setupCharge);
		
		Intent intent = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");
		
		intent.putExtra("solredor.MobileVoip.Value.CHARGE", chargeText);
		intent.putExtra("solredor.MobileVoip.Value.SETUP_CHARGE", setupChargeText);
		context.sendBroadcast(intent);
	}
	
	public String getSetupChargeText() {
		return setupChargeText;
	}

	/**
	 * The start time set here drives the notification's clock and later becomes the call log date;
	 * the state change reaches the call screen as a broadcast.
	 */
	@Override
	public void Connected(int systemReference)
	{
		Tracer.trace(this, "Connected - iSystemReference=%d", systemReference);

		ActionLog.instance.add(LogCategory.VCCB, "Call connected");

		callStartTime = new Date();

		setCallState(CallState.Connected);
		
		showActiveCallNotification(context, currentNumber, callStartTime);
	}
	
	/**
	 * Stops and discards the current monitor, Timer included, before making a new one. Passing 0
	 * for either value leaves monitoring off until the next call with two non-zero values.
	 * Stopping first means a monitor caught in the middle of a disruption clears the disrupted
	 * flag on the network monitor.
	 */
	public void createUdpMonitor(int timeoutMs, int retryIntervalMs)
	{
		CLock.getInstance().myLock();
		try
		{
			UdpDisruptionMonitor monitor = this.udpMonitor;
			if (monitor != null)
			{
				monitor.onStop();
				// A cancelled java.util.Timer cannot schedule again, so the old monitor is
				// unusable from here on.
				monitor.timer.cancel();
				this.udpMonitor = null;
			}
			if (timeoutMs != 0 && retryIntervalMs != 0)
			{
				this.udpMonitor = new UdpDisruptionMonitor(timeoutMs, retryIntervalMs);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Asks the engine how the text splits into SMS parts, using one-element arrays as out
	 * parameters, and copies the four counts into info.
	 */
	public void getSmsInfo(String text, int mode, SmsInfo info)
	{
		int[] messageCount = new int[1];
		int[] characterCount = new int[1];
		int[] charactersLeft = new int[1];
		int[] charactersPerMessage = new int[1];
		Sms.getInstance().SmsInfo(text, messageCount, characterCount, charactersLeft, charactersPerMessage);
		info.messageCount = messageCount[0];
		info.characterCount = characterCount[0];
		info.charactersLeft = charactersLeft[0];
		info.charactersPerMessage = charactersPerMessage[0];
	}
	
	/**
	 * Order matters here. prepareCallLog runs first, while the current number and start time still
	 * describe the ended call, and setCurrentContact clears them afterwards. The pending entry then
	 * waits for TotalCharge; the Wait_For_Charge broadcast sent further down writes it without
	 * charge if no valid TotalCharge came first.
	 */
	@Override
	public void End(int systemReference, int endCause, String information)
	{
		Tracer.trace(this, 
			"End - iSystemReference=%d, iEndCause=%d, sInfo='%s'",
			systemReference, endCause, information
			);

		prepareCallLog();

		setCurrentContact("", null);
		setActiveCallCount(0);
		
		ActionLog actionLog = ActionLog.instance;
		actionLog.add(LogCategory.VCCB, "Call end, cause=" + endCause);
		
		// The tariff text is cleared at once, so getCurrentCharge returns an empty string from
		// here on.
		chargeText = "";
        // Cause 2, the Busy case below, gets the busy tone; every other cause gets the end tone.
        if (endCause == 2)
            audioControl.playBusyTone();
        else
            audioControl.playEndTone();
		
		String message = null;
		
		// The label defaults to Unknown with the raw number and goes to analytics and the event
		// log. message stays null for causes that need no dialog, such as Normal.
		String sEndCause = "Unknown (" + endCause + ")";
		
		switch(endCause)
		{
			
			case 1 :
				sEndCause = "Normal (" + endCause + ")";
				break;
			case 2 :
				sEndCause = "Busy (" + endCause + ")";
				message = ErrorServerInfo.getInstance().GetMediumText(
					context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
				break;
			case 3 :
				sEndCause = "NoAnswer (" + endCause + ")";
				message = ErrorServerInfo.getInstance().GetMediumText(
					context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
				break;
			case 4 :
				sEndCause = "SystemFailure (" + endCause + ")";
				message = ErrorServerInfo.getInstance().GetMediumText(
					context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			case 8 :
			case 9 :
				sEndCause = "InvalidNumber (" + endCause + ")";
				message = ErrorServerInfo.getInstance().GetMediumText(
					context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
				break;
			case 7 :
			{
				sEndCause = "BalanceTooLow (" + endCause + ")";
				// When handleLowBalance reports that it dealt with the case, no dialog is shown;
				// otherwise the buy-credit title text becomes the dialog message.
				if (userControl.handleLowBalance())
					break;
				message = ErrorServerInfo.getInstance().GetMediumText(
					context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
				break;
			}
			case 17 :
				sEndCause = "NetworkFailure (" + endCause + ")"; 
				message = 
					ErrorServerInfo.getInstance().GetMediumText(
						context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			case 16 :
				sEndCause = "Timeout (" + endCause + ")"; 
				message = 
					ErrorServerInfo.getInstance().GetMediumText(
						context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			case 5 :
				sEndCause = "ExternalProtocolCause (" + endCause + ")"; 
				message = 
					ErrorServerInfo.getInstance().GetMediumText(
						context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			case 10 :
				sEndCause = "ServiceNotAllowdForThisLabel (" + endCause + ")"; 
				message = 
					ErrorServerInfo.getInstance().GetMediumText(
						context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
			case 11:
	            sEndCause = "SIP_Unauthorized (" + endCause + ")";
	            message = 
	                    ErrorServerInfo.getInstance().GetMediumText(
	                        context.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized));
	            break;
			case 12:
	            sEndCause = "SIP_PaymentRequired (" + endCause + ")";
	            message = 
	                    ErrorServerInfo.getInstance().GetMediumText(
	                        context.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired));
				break;
			case 13:
	            sEndCause = "SIP_Unspecified_Error (" + endCause + ")";
	            message = 
	                    ErrorServerInfo.getInstance().GetMediumText(
	                        context.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error));
				break;
			default:
				break;
		}
	
		// Only causes that set a message open a dialog, and all of them share the Call_Failed
		// header.
		if(message != null)
		{
			String title = 	ErrorServerInfo.getInstance().GetHeader(
				context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
			userControl.showMessageDialog(title, message, Toast.LENGTH_LONG, Gravity.CENTER);
		}
		

		if(MobileApplication.instance != null){
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			String sEventLabel = "";
			
			// A SystemFailure label records the device maker and model for analytics; other causes
			// use the total-clicks label.
			if(endCause == 4)
				sEventLabel = "Device: " + manufacturer.toUpperCase() + " " + model;
			else
				sEventLabel = context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);
			
			MobileApplication.instance.getAnalytics().sendEvent(
				context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
				context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause,
				sEventLabel, 
				1L );
			MobileApplication.instance.getAnalytics().logEvent(
				context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
				context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause
				);
			Tracer.trace(this, "End -> sEndCause = %s, sEventLabel = %s", sEndCause, sEventLabel);
			
			actionLog.add(LogCategory.Phone, String.format(Locale.US, "End -> sEndCause = %s, sEventLabel = %s", sEndCause, sEventLabel));

		}

		//Log CallEnded event
		ServiceEventLog.log("CallEnded", "[End] Call ended -> sEndCause: " + sEndCause + ", Reason: " + message);

		// Ended carries the real cause. Since the call was running, updateCallState performs its
		// end effects here, and the state is left at Ended rather than Idle.
		updateCallState( CallState.Ended, endCause);

		networkMonitor.unlockNetwork();

		Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] End() > Remote Call is ended -> waitForCharge()");
		// sendBroadcast returns at once, so the log is written later, when the broadcast is
		// delivered. A valid TotalCharge handled before then writes the entry with its charge and
		// leaves nothing for this path.
		context.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_Wait_For_Charge"));

		String trackerContent;

		// Four causes also start a diagnostics run tagged with the cause; for Timeout, the
		// engine's information text is included.
		switch(endCause){
		case 4:
			trackerContent = "EndCause: SystemFailure (" + endCause + ")";
			MobileApplication.instance.startDiagnostics(trackerContent, null, false, null);
			break;
		case 5:
			trackerContent = "EndCause: ExternalProtocolCause (" + endCause + ")";
			MobileApplication.instance.startDiagnostics(trackerContent, null, false, null);
			break;
		case 16:
			trackerContent = "EndCause: Timeout (" + endCause + ") <" + information + ">";
			MobileApplication.instance.startDiagnostics(trackerContent, null, false, null);
			break;
		case 17:
			trackerContent = "EndCause: NetworkFailure (" + endCause + ")";
			MobileApplication.instance.startDiagnostics(trackerContent, null, false, null);
			break;
		default:
			break;
		}


	}

	/**
	 * Writes the pending entry without charge, under CLock. If TotalCharge already wrote it,
	 * pendingCallLog is null and only a debug line is logged.
	 */
	private void insertPendingCallLog() {
		
		if(pendingCallLog != null){
			Logger.debug("APPCOM","[" + AppCommunicationControl.class.getName() + "] " +
					"waitForCharge -> mCallLog: nr: " + pendingCallLog.number + ", date: " + pendingCallLog.date.toString());

			CLock.getInstance().myLock();
			try
			{
				// The entry is passed in so processCallLog can check that it is still the pending
				// one when the write starts.
				processCallLog(pendingCallLog);
			} finally {
				CLock.getInstance().myUnlock();
			}
		} else {
			Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] waitForCharge -> mCallLog is NULL!");
		}
		
	}

	@Override
	public void IChargeInfoSuccess(int systemReference, long chargePerMinuteMicroCents, long chargePerCallMicroCents, int tariffIntervalSecs) {

	}

	@Override
	public void IChargeInfoFailed(int systemReference) {

	}

	/**
	 * The state change lets the call screen show the ringing phase and keeps the call marked
	 * active.
	 */
	@Override
	public void Ringing(int systemReference)
	{
		Tracer.trace(this, "Ringing - iSystemReference=%d", systemReference);

		ActionLog.instance.add(LogCategory.VCCB, "Call ringing");

		setCallState(CallState.Ringing);
	}
		 
	/**
	 * Only a valid total writes the pending entry with charge and duration; an invalid one leaves
	 * the entry for the Wait_For_Charge path.
	 */
	@Override
	public void TotalCharge(int systemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs)
	{
		Tracer.trace(this, 
			"TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d",
			systemReference, bValidTotalCharge ? "true" : "false", lChargeMicroCents, iDurationMs
			);

		ActionLog.instance.add(LogCategory.VCCB, String.format(Locale.US, "TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));

		if(bValidTotalCharge)
			processPostponedCallLog(lChargeMicroCents, iDurationMs);
	}

	/**
	 * Takes the call service out of the foreground and removes its notification, provided the
	 * current or previous activity is bound to that service; otherwise nothing happens.
	 */
	private void stopForegroundService() {

		BaseActivity baseActivity = BaseActivity.current;
		final BaseActivity activeBaseActivity = (baseActivity == null ? BaseActivity.previous : baseActivity );

		
		if(activeBaseActivity != null && activeBaseActivity.getServiceConnection().isBound()){
			activeBaseActivity.getServiceConnection().getService().stopForeground(true);
		}

	}
	
	/**
	 * Stores the flag and broadcasts it on every call, even when the value did not change.
	 */
	private void setPhoneBusy(boolean busy)
	{
		Tracer.trace(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(busy));
		ActionLog.instance.add(LogCategory.Phone, busy ? "Phone is busy" : "Phone is not busy");
		phoneBusy = busy;
		Intent intent = new Intent("solredor.MobileVoip.Value.PHONE_BUSY");
		intent.putExtra("solredor.MobileVoip.Value.PHONE_BUSY", busy);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Shortcut for transitions that carry no end cause.
	 */
	public void setCallState(CallState callState) {
		updateCallState(callState, -1);
	}

	/**
	 * Only stores the direction; listeners receive it with the next call-state or P2P broadcast.
	 */
	public void updateCallDirection(CallDirection callDirection)
	{
		this.callDirection  = callDirection;
	}

	/**
	 * Asks the engine to end the current P2P session and returns the engine's result code. Only a
	 * result of 0 plays the end tone and moves the state machine; otherwise the state stays as it
	 * was.
	 */
	public int endP2PSession(String info)
	{
		ActionLog.instance.add(LogCategory.P2P, "EndSession");

		CLock.getInstance().myLock();
		int result = P2P.getInstance().EndSession(p2pSessionReference, info);
		CLock.getInstance().myUnlock();

		Tracer.trace(this, 
			"EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d",
			p2pSessionReference,
			info,
			result);

		if (result == 0)
		{
			audioControl.playEndTone();
			onP2PEvent(new EndEvent(info));
		}
		else
		{
            Logger.error("P2P", "EndSession failed, result=" + result);
		}

		return result;
	}
	
	
	/**
	 * Divides micro-cents by a million and prints at least three and at most seven decimals, so
	 * 25000 becomes 0.025 and 1234567 becomes 1.234567. The resource string supplies the text
	 * around the currency and the amount.
	 */
	public String formatCharge(long lTariffMicroCents, int iTariffInterval)
	{
		String currency = getCurrencySymbol();
		DecimalFormat df = new DecimalFormat("0.000####");
		
	    return String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_FormatCharge), currency, df.format(lTariffMicroCents / 1000000.0));
	}
	
	/**
	 * Uses the same scaling as formatCharge, with the symbol and a space in front: 50000 on a USD
	 * account gives $ 0.050.
	 */
	public String formatSetupCharge(long lSetupCharge)
	{
		String currency = getCurrencySymbol();
		DecimalFormat df = new DecimalFormat("0.000####");
		
	    return currency + " " +  df.format(lSetupCharge / 1000000.0) ;
	}
	
	
	/**
	 * Maps EUR, GBP and USD, ignoring case, to their symbols; any other currency yields an empty
	 * string. An empty result fails the cache test, so for such accounts the currency is fetched
	 * again on each call.
	 */
	private String getCurrencySymbol() {
		if(currencySymbol == null || currencySymbol.length() == 0)
		{
			String currency = UserAccount.getInstance().GetCurrency();
			Tracer.trace(this, "GetCurrency = %s", currency);

			if (currency.compareToIgnoreCase("EUR") == 0)
				currencySymbol = "\u20ac";
			else if (currency.compareToIgnoreCase("GBP") == 0)
				currencySymbol = "\u00a3";
			else if (currency.compareToIgnoreCase("USD") == 0)
				currencySymbol = "$";
			else
				currencySymbol = "";
		}
		return currencySymbol;
	}
	
	/**
	 * Tariff text from the last Charge, or an empty string once the call has ended.
	 */
	public String getCurrentCharge()
	{
		return chargeText;
	}

	/**
	 * CallControl is told first, then local state goes straight to Idle. The call's entry is
	 * prepared before the contact is cleared and written without charge.
	 */
	public void onAudioDeviceStopped(String sError)
	{

		Logger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > AudioDeviceStopped() -> error: " + sError);

		CLock.getInstance().myLock();
		try
		{
			ActionLog.instance.add(LogCategory.VoipOut, "Audio Device stoppped, error: " + sError);

			CallControl.getInstance().AudioDeviceStopped(callSystemReference, sError);

			chargeText = "";
			
			prepareCallLog();
			setCurrentContact("", null);
			setActiveCallCount(0);
			
			// Goes straight to Idle, so updateCallState performs its end effects from the running
			// state in one step instead of passing through Ended.
			setCallState(CallState.Idle);
			
			networkMonitor.unlockNetwork();

			audioControl.playEndTone();

			Logger.debug("APPCOM", "[" + getClass().getName() + "] AudioDeviceStopped() > waitForCharge()");
			// Written directly rather than through the broadcast, so this path does not wait for a
			// TotalCharge.
			insertPendingCallLog();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Ends the VoIP call the user is in. The state moves to Ended before EndCall is sent, so the
	 * call screen and the foreground service close even if the engine refuses. On success the
	 * contact is cleared and the state drops to Idle; on failure the state stays Ended and the
	 * contact is kept. Both paths send Wait_For_Charge.
	 */
	public void stopCall()
	{
		Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > StopCall()");

		CLock.getInstance().myLock();
		try
		{
			ActionLog.instance.add(LogCategory.VoipOut, "User ends call");

			updateCallState( CallState.Ended, -1);

			int result = CallControl.getInstance().EndCall(callSystemReference);

			chargeText = "";

			// Prepared after EndCall but before the contact is cleared, so the entry still holds
			// the call's number and name.
			prepareCallLog();

			if (result == 0)
			{
				setCurrentContact("", null);
				setActiveCallCount(0);
				
				updateCallState(CallState.Idle, -1);
				networkMonitor.unlockNetwork();
				audioControl.playEndTone();
				
				//Log CallEnded event
				MobileApplication.instance.getAnalytics().logEvent(
					context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
					context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal)
					);
			}
			else
			{
                Logger.error("VPO", "StopCall failed, result=" + result);
			}

			Logger.debug("APPCOM", "[" + getClass().getName() + "] > StopCall() -> waitForCharge()");
			context.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_Wait_For_Charge"));
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Unlike abortAllCalls, this treats only Idle as no call, so a call in Ended also goes through
	 * stopCall. It does not touch a running call-back.
	 */
	protected void stopAnyCalls()
	{
		
		Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] stopAnyCalls() > state: " + getCurrentCallState());

		CallState cs = getCurrentCallState();
		if (cs != CallState.Idle)
		{
			stopCall();
		}
		
		P2PState p2ps = getP2PState();
		if (p2ps != P2PState.idle){
			endP2PSession("Phone off hook");
		}
	}
	
	/**
	 * Starts an outgoing VoIP call. The checks run in this order: service allowed, calls not
	 * blocked, nothing else in progress. The first failing check returns false, and the last two
	 * show a message here. On engine success the call becomes Dialing, the network is locked and
	 * the call notification is shown without a start time.
	 */
	public boolean startVoipCall(String nr, String name, BaseActivity activity)
	{
		MobileApplication.instance.onUserActivity();
		CLock.getInstance().myLock();
		currentActivity = activity;
		try
		{
			if (!userControl.isServiceAllowed(ServiceFeature.CallVoip))
				return false;
			
			if(startCallBlocked)
			{
				userControl.showMessage(
						context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState),
						Toast.LENGTH_LONG, 
						Gravity.CENTER);
				return false;
			}
			
			if (isCallInProgress())
			{
				userControl.showMessage(
						context.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress),
						Toast.LENGTH_LONG, 
						Gravity.CENTER);
				
				ActionLog.instance.add(LogCategory.P2P, "Call block - already calling");
				return false;
			}
			
			// Set before StartCall, so the notification and the Dialing broadcast carry the
			// number; if the engine fails, the contact stays set.
			setCurrentContact(nr, name);
			
			int[] pSessionId = new int[1];

			int result = CallControl.getInstance().StartCall(pSessionId, nr);
			if (result == 0)
			{
			    callSystemReference = pSessionId[0];
				updateCallDirection(CallDirection.VoIPOut);
			    // Entering Dialing is where updateCallState blocks contact enrichment and starts
			    // the UDP monitor.
			    setCallState(CallState.Dialing);

			    // Lock network
			    networkMonitor.lockNetwork();

			    showActiveCallNotification(context, currentNumber, null);
			    Logger.info("MobileVOIP", "Notification sent!");
			}
			else
			{
				userControl.showMessage(
					context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState),
					Toast.LENGTH_LONG, 
					Gravity.CENTER);
				
				String sError = String.format(Locale.US, "StartCall - FAILED with errorcode{%d}", result);
				Tracer.trace(this, sError);
                Logger.error("VPO", sError);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		return true;
	}
	
	/**
	 * Builds the ongoing-call notification and puts the bound call service in the foreground with
	 * it, under id 1. Its action broadcasts End_Call, which leads to stopCall, and tapping the
	 * notification reopens CallActivity. Failures while building or showing it are logged, not
	 * thrown.
	 */
	private void showActiveCallNotification(Context context, String numberToCall, Date startTime){

		Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] createActiveCallNotification -> BROADCAST_END_CALL ");

		
        Intent stopCallIntent = new Intent("MobibleVoipApplication_Broadcast_End_Call");
        Intent openCallIntent = new Intent(context, CallActivity.class);
        
        openCallIntent.putExtra("activecall", true);
        openCallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and refreshes its extras
        // on each build.
        PendingIntent openCallPendingIntent = PendingIntent.getActivity(context, 0, openCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Notification channels exist from Android O on; older versions ignore the channel id, so
        // an empty one is passed.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationChannel() : "";
        
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, channelId);
        noti.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        noti.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        noti.setContentTitle(context.getResources().getString(R.string.hello));
        
        noti.setContentText(numberToCall);
        noti.setUsesChronometer(true);
        noti.setChronometerCountDown(false);
        noti.setAutoCancel(true);
        // FLAG_ONE_SHOT lets the end-call action fire only once.
        noti.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall), 
                PendingIntent.getBroadcast(context, 1, stopCallIntent, PendingIntent.FLAG_ONE_SHOT)));
        
        noti.setContentIntent(openCallPendingIntent);
        
        noti.setPriority(Notification.PRIORITY_MAX);
		// The time stays 0 until a start time is known; Connected rebuilds the notification with
		// the real start time and shows it.
		noti.setWhen(0);
		
        if(startTime != null){
        	noti.setWhen(startTime.getTime());
        	noti.setShowWhen(true);        
        }

        try
        {
			Notification n = noti.build();
        	
        	BaseActivity baseActivity = BaseActivity.current;
        	final BaseActivity activeBaseActivity = (baseActivity == null ? BaseActivity.previous : baseActivity );
        	// Without a bound service, the notification is not shown and only an error is logged.
        	if(activeBaseActivity != null && activeBaseActivity.getServiceConnection().isBound()){
        		activeBaseActivity.getServiceConnection().getService().startForeground(1, n);
        	}else{
        		Logger.error("APPCOM", "[" + this.getClass().getName() + "] > createActiveCallNotification() ->  Activity: " + (activeBaseActivity == null ? "NULL" : activeBaseActivity) + " or Service is not bound!");            		
        	}
        } 
        catch (Throwable e)
        {
            Logger.exception(
				"MobileVoip",
				"",
				e
			);  
        }
	}
	
	/**
	 * Call-back counterpart of showActiveCallNotification: it uses id 2, shows both numbers as its
	 * text, and has an action that sends End_CallBack.
	 */
	private void showOngoingCallNotification(Context context, String fromNumber, String toNumber, Date startTime)
    {
        Intent stopCallIntent = new Intent("MobibleVoipApplication_Broadcast_End_CallBack");
        Intent openCallIntent = new Intent(context, CallActivity.class);
        
        openCallIntent.putExtra("activecall", true);
        openCallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        
        PendingIntent openCallPendingIntent = PendingIntent.getActivity(context, 0, openCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationChannel() : "";
        
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context, channelId);
        noti.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        noti.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        noti.setContentTitle(context.getResources().getString(R.string.hello));
        
        noti.setContentText(fromNumber + " - " + toNumber);
        noti.setUsesChronometer(true);
        noti.setChronometerCountDown(false);
        noti.setAutoCancel(true);

        noti.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp, context.getResources().getString(R.string.LayoutCall_BTN_endcall), 
                PendingIntent.getBroadcast(context, 1, stopCallIntent, PendingIntent.FLAG_ONE_SHOT)));

        noti.setContentIntent(openCallPendingIntent);
        
        noti.setPriority(Notification.PRIORITY_MAX);
        noti.setWhen(0);
        
        if(startTime != null){
            noti.setWhen(startTime.getTime());
            noti.setShowWhen(true);
        }

		Notification n = noti.build();
		
        BaseActivity baseActivity = BaseActivity.current;
        final BaseActivity activeBaseActivity = (baseActivity == null ? BaseActivity.previous : baseActivity );
        if(activeBaseActivity != null && activeBaseActivity.getServiceConnection().isBound()){
            activeBaseActivity.getServiceConnection().getService().startForeground(2, n);

        }
        
    }
	
	/**
	 * Returns the fixed channel id after registering the channel; registering the same id again on
	 * each notification is allowed.
	 */
	private String createNotificationChannel() {
	    NotificationManager notificationManager =
	            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

	    String channelId = "call_service";
	    String channelName = "My Background Service";
	    NotificationChannel notificationChannel = new NotificationChannel(channelId,
	            channelName, NotificationManager.IMPORTANCE_NONE);
	    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
	    notificationManager.createNotificationChannel(notificationChannel);
	    return channelId;
	}


	/**
	 * Asks the user to pick a caller id, then starts the call-back to number from the current or
	 * previous activity, with the chosen id as the calling side. With no caller ids, the user gets
	 * a hint to add one and no call starts.
	 */
	public void startCallBack(Context context, final String number, final String contactName){
		
		Resources resources = context.getResources();
		
		showCallerIdSelection(userControl.getCallerIds(), new CallerIdSelectionListener(){
			
			@Override
			public void onSelected(String callerid, boolean manual) {
				BaseActivity baseActivity = BaseActivity.current;
				if(baseActivity == null)
				{
					baseActivity = BaseActivity.previous;
				}
				if(baseActivity != null)
				{
					baseActivity.startCall(R.id.fab_call_back_type, number, contactName, callerid);
				}				
			}
			
		}, 	resources.getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage), 
			resources.getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction), 
			context, 
			resources.getString(R.string.AppCommunicationControl_ToNumberSameAsFromNumber));
	}
	
	/**
	 * Ends the call-back in the engine, then closes its call screen.
	 */
	public void stopCallBack() 
	{
		endPhone2PhoneCall();
		stopActiveCall(Phone2PhoneCallFragment.class.getName());
	}

	/**
	 * Does nothing when no call-back runs. Otherwise, under CLock, it clears the shown contact,
	 * ends the call in the engine, unlocks the network, forgets the id and leaves the foreground.
	 */
	public void endPhone2PhoneCall()
	{
		CLock.getInstance().myLock();
		try
		{
			if (phone2PhoneCallId == null)
				return;
			
			setCurrentContact("", null);
			setActiveCallCount(0);
			Phone2PhoneControl.getInstance().EndCall(phone2PhoneCallId);
			networkMonitor.unlockNetwork();
			phone2PhoneCallId = null;
			stopForegroundService();
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Result of an earlier sendSms request. The entry is looked up by request id, and its status
	 * is set to success or failure in smsStore. A BalanceTooLow failure goes to the account
	 * controller; any other failure shows a generic error dialog.
	 */
	@Override
	public void ISmsResult(int systemReference, ISms.SmsResult eSmsResult, String sResultString) {
		Tracer.trace(this, 
			"ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s",
			systemReference,
			eSmsResult.toString(),
			sResultString
			);

		ActionLog.instance.add(LogCategory.VCCB, String.format(Locale.US, "Sms result: %s", eSmsResult.toString()));
 
		// Removing the entry rather than only reading it keeps finished requests out of the map.
		SmsEntry entry = pendingSmsResults.remove(systemReference);
 
		if(eSmsResult == ISms.SmsResult.Success) {
			entry.status = SmsEntry.SmsStatus.sendResponseSuccess;
			smsStore.updateMessage(entry);
		} else {

			entry.status = SmsEntry.SmsStatus.sendResponseFailed;
			smsStore.updateMessage(entry);
			if(eSmsResult == ISms.SmsResult.BalanceTooLow) {
				userControl.handleLowBalance();
			} else {
				userControl.showDialog(
					ErrorServerInfo.getInstance().GetHeader(
						context.getResources().getString(R.string.VCCBError_title)),
						ErrorServerInfo.getInstance().GetMediumText(
							context.getResources().getString(R.string.VCCBError_default)),
							new DialogButton(
								context.getResources().getString(R.string.close),
								null
							),
							null
							);
			}
		}

	}
	
	
	/**
	 * Dials number on the carrier line to verify the SIM's own number. Without the CALL_PHONE
	 * permission, the permission is requested from the current activity and nothing is dialled in
	 * this call. The flags are set just before the dialer starts, so the next IDLE hands the
	 * number back through onAutoVerifyCallEnded.
	 */
	public void callViaCarrier(final String number) {
		
		final Intent intent = new Intent(Intent.ACTION_CALL);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Needed when we use startActivity
		intent.setData(Uri.parse(String.format(Locale.US,"tel:%s", number)));

		if(BaseActivity.isIntentAvailable(context, intent)){
			try
			{

				// Runtime permissions exist from Android M on; earlier versions grant CALL_PHONE
				// at install time.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					if (   context != null
						&& ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED
						)
					{

                        Logger.error(
							"PERMISSION",
							"[" + getClass().getName() + "] startAutoVerify() -> We've not been granted the CALL_PHONE permission"
						);

						ActivityCompat.requestPermissions(BaseActivity.current, 
							new String[] {Manifest.permission.CALL_PHONE}, 
							7);

						return;	// Return and wait for reaction from user...
					}
				}

				Logger.debug("APPCOMCTRL", "[StartAutoVerificationCall] Start Call, using " + number + " to verify SIM number");
				this.autoVerifyCallPending = true;
				this.autoVerifyNumber = number;

				context.startActivity(intent);
			}
			catch (ActivityNotFoundException activityException)
			{
				// Show message "Can't make call"
				userControl.showMessage(
					this.context.getResources().getString(R.string.AppUserControl_StartCallFailed),
					Toast.LENGTH_LONG,
					Gravity.NO_GRAVITY);
			}
		} else {
			userControl.showMessage(
				context.getResources().getString(R.string.AppUserControl_StartCallFailed),
				Toast.LENGTH_SHORT,
				Gravity.NO_GRAVITY);
		}
	}

	/**
	 * Runs the local access flow only when the account allows the feature; otherwise nothing
	 * happens.
	 */
	public void startLocalAccessCall(final Context context, final String number,
			final String name) {
		if(userControl.isServiceAllowed(ServiceFeature.LocalAccess))
		{
			showLocalAccessFragment(context, number, name);
		}
	}
	
	/**
	 * Clears the request id, then maps the failure to one of several messages. LowBalance goes to
	 * the account controller without a message, and results without a case show nothing.
	 */
	@Override
	public void ILocalAccessResultError(int iSystemReference, ILocalAccess.ELocalAccessResult eLocalAccessResult, String sDescription)
	{
		Tracer.trace(this,
			"ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s",
			iSystemReference, eLocalAccessResult.toString(), sDescription);

		String message = null;
		localAccessRequestId = null;

		switch (eLocalAccessResult)
		{
			case ServiceNotAllowdForThisLabel:
				message = context.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
				break;
			case AllGeoNumbersInUseForThisSource:
				message = context.getResources().getString(R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
				break;
			case GeoCallServerNotAvailable:
			case GeoCallServerRespTimeout:
			case LoginFailed:
			case QueryServerTimeout:
			case Unspecified:
			case DecodeError:
			case DecodeErrorFromQs:
			case EncodeErrorToQs:
			case MissingIE:
			case MissingMessageType:
			case NoQueryServerAvailable:
			case Unknown:
			case UnsupportedMessageType:
				message = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
				break;
			case MaxFreeCallsReached:
			case MaxTariffReached:
			case NotFree:
			case Blocked:
			case ConditionRed:
				message = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
				break;
			case DestinationNotSupported:
				message = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
				break;
			case GeoNumberNotRecognized:
			case InvalidNumber:
				message = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
				break;
			case NoGeoNumberForThisArea:
				message = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
				break;
			case LowBalance:
				userControl.handleLowBalance();
				break;
			default:
				break;
		}

		if (message != null)
		{
			userControl.showMessage(message, Toast.LENGTH_LONG, Gravity.CENTER);
		}
	}

	/**
	 * Dials the returned local access number on the carrier line. The permission is requested
	 * from the current activity. localAccessCallActive is set just before the dialer starts, so
	 * the next IDLE reports the end of the local access call.
	 */
	@Override
	public void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse)
	{
		Tracer.trace(this, "ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s", iSystemReference, sLocalAccessNumberToUse);

		ActionLog.instance.add(LogCategory.Phone, String.format(Locale.US, "Action call %s", sLocalAccessNumberToUse));

		localAccessRequestId = null;

		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(String.format(Locale.US, "tel:%s", sLocalAccessNumberToUse)));

		if (BaseActivity.isIntentAvailable(context, intent))
		{
			try
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					if (   context != null
						&& ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED
						)
					{
						Logger.error(
							"PERMISSION",
							"[" + getClass().getName() + "] ILocalAccessResultOk() -> We've not been granted the CALL_PHONE permission"
						);

						ActivityCompat.requestPermissions(BaseActivity.current,
							new String[] {Manifest.permission.CALL_PHONE},
							7);

						return;
					}
				}

				localAccessCallActive = true;
				context.startActivity(intent);
			}
			catch (ActivityNotFoundException activityException)
			{
				userControl.showMessage(
					context.getResources().getString(R.string.AppUserControl_StartCallFailed),
					Toast.LENGTH_LONG,
					Gravity.NO_GRAVITY);
			}
		}
		else
		{
			userControl.showMessage(
				context.getResources().getString(R.string.AppUserControl_StartCallFailed),
				Toast.LENGTH_SHORT,
				Gravity.NO_GRAVITY);
		}
	}
	
	/**
	 * Requests a local access number to dial for number. An outstanding request is cancelled
	 * first, so only the newest one can answer. A SIM operator id of -1 triggers one refresh
	 * before the request. On success the request id waits for ILocalAccessResultOk or
	 * ILocalAccessResultError; a failure code shows a message, or for 9001 a dialog that names the
	 * number.
	 */
	public void requestLocalAccessNumber(String number)
	{
		MobileApplication.instance.onUserActivity();
		CLock.getInstance().myLock();
		try
		{
			if (localAccessRequestId != null)
			{
				LocalAccess.getInstance().CancelRequest(localAccessRequestId);
				localAccessRequestId = null;
			}
			
			if (userControl.isServiceAllowed(ServiceFeature.LocalAccess))
			{
				int simOperatorId = this.smsStore.getSimOperatorId();
				if (simOperatorId == -1)
				{
					updateSimOperatorCode();
					simOperatorId = this.smsStore.getSimOperatorId();
				}
				int operatorSource = this.smsStore.getOperatorSource();
				
				ActionLog.instance.add(LogCategory.User, String.format(Locale.US, "LocalAccess to %s (%d)", number, operatorSource));
				
				int[] pRequestId = new int[1];
				
				int result = LocalAccess.getInstance().RequestLocalAccessNumber(pRequestId, number, operatorSource, simOperatorId);
				if (result == 0)
				{
					localAccessRequestId = pRequestId[0];
				}
				else
				{
					switch( result )
					{
					case 9000:
						userControl.showMessage(
							this.context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed),
							Toast.LENGTH_LONG, 
							Gravity.CENTER);
						break;
					case 9001:
						{
							String header = this.context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle);
							String message = String.format(Locale.US,
								this.context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage), 
								number);
							userControl.showDialog(header, message, new DialogButton(
								this.context.getResources().getString(R.string.Global_ButtonTextOk), 
								null), null);
						}
						break;
					default:
						userControl.showMessage(
							this.context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed),
							Toast.LENGTH_LONG, 
							Gravity.CENTER);
						break;
					}
				}
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Starts a call-back that joins fromNumber and toNumber. It is refused when the feature is not
	 * allowed, when calls are blocked, or when a call-back already runs; the last two cases show
	 * the blocked-state message. On success the id is kept, the call count is broadcast, the
	 * network is locked and the call-back notification is shown. A failure code is inserted into
	 * the support-code message.
	 */
	public void startPhone2PhoneCall(String fromNumber, String toNumber) 
	{
		
		MobileApplication.instance.onUserActivity();
		CLock.getInstance().myLock();
		try
		{
			if (!userControl.isServiceAllowed(ServiceFeature.CallBack))
				return;
			
			if(startCallBlocked)
			{
				userControl.showMessage(
						context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState),
						Toast.LENGTH_LONG, 
						Gravity.CENTER);
				return;
			}
			
			if (phone2PhoneCallId != null)
			{
				userControl.showMessage(
					context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState),
					Toast.LENGTH_LONG, 
					Gravity.CENTER);
				return;
			}
			
			int[] pSessionId = new int[1];
			int result = Phone2PhoneControl.getInstance().StartCall(pSessionId, fromNumber, toNumber);
			if (result == 0)
			{
				phone2PhoneCallId = pSessionId[0];
				setActiveCallCount(CallManager.getInstance().getActiveCallCount());
				networkMonitor.lockNetwork();
				showOngoingCallNotification(context, fromNumber, toNumber, null);
			}
			else
			{
				userControl.showMessage(
					String.format(Locale.US,
						this.context.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode), result),
					Toast.LENGTH_LONG, 
					Gravity.CENTER);
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Returns false only when the account does not allow call-backs. It returns true otherwise,
	 * including when callBackIfNumberChanged starts nothing.
	 */
	public boolean startCallBackFlow(final Context context, final String number, final String name, final String callerIdToUse) {
		if(!userControl.isServiceAllowed(ServiceFeature.CallBack))
		{
			return false;
		}
		// Set name and number to call to UI, unless a running call-back, which refuses this one, keeps them.
		if (phone2PhoneCallId == null)
			setCurrentContact(number, name);
		
		callBackIfNumberChanged(context, number, callerIdToUse);
	
		return true;
	}
	
	/**
	 * Starts only when both numbers are non-null, non-empty and differ. The caller id goes first and the
	 * number to call second, so startPhone2PhoneCall receives the destination as its toNumber
	 * argument.
	 */
	private void callBackIfNumberChanged(Context context, final String numberToCall, final String numberFrom) {
		if (numberFrom != null && numberToCall != null && numberFrom.length() != 0 && numberToCall.length() != 0 && !numberFrom.equals(numberToCall))
		{
			startPhone2PhoneCall(numberFrom, numberToCall);
		}
	}
	
	/**
	 * Decides whether a call may go ahead without a caller id: true means a dialog was shown
	 * instead, false means proceed. With no caller id and Allowed stored as false, the select-now
	 * dialog appears and true is returned. With no caller id, Allowed true, the caller_id feature
	 * on and no earlier warning, the one-time warning appears instead and true is returned; its
	 * Later button replays the call through START_CALL_NO_CALLERID.
	 */
	public boolean checkCallerIdBeforeCall(final int iCallType, final String sPhoneNumber, final String sContactName)
	{
		// The caller id is read under CLock, and the lock is released before any dialog is built.
		CLock.getInstance().myLock();
		String callerId = userControl.getCallerId();
		CLock.getInstance().myUnlock();

	    // Marking the warning as shown here also persists calleridwarned for that application
	    // type.
	    if (this.userControl.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi)
	    {
			//Callmi needs no warning here
	    	setCallerIdWarned(true);
	        return false;
	    }
	    
	    // Any non-empty caller id means no warning is needed.
	    if (callerId != null && !callerId.equals(""))
	    {
	    	return false;
	    }
	    
	    // Allowed to send anonymous?
	    boolean allowed = true;
	    if(callerIdPrefs != null)
	    {
	        allowed = callerIdPrefs.getBoolean("Allowed", false); //return true if field exist and is true, otherwise false
	    }
	    
		// Without permission to call anonymously, this dialog appears every time, because
		// callerIdWarned is neither checked nor set on this branch.
		if (!allowed)
		{
		    if (callerId != null && !callerId.isEmpty()) 
			{
		    	return false;
			}
			userControl.showDialog(
				context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
				context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous),
				new DialogButton(
					context.getResources().getString(R.string.Global_ButtonTextSelectNow), 
					new DialogInterface.OnClickListener() 
					{ 
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent i = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
							context.sendBroadcast(i);
						}
					}
				),
				new DialogButton(
					context.getResources().getString(R.string.Global_ButtonTextCancel),
					 new DialogInterface.OnClickListener() {
	                     @Override
	                     public void onClick(DialogInterface dialog, int which) {

	                     }
                     })
				);
			return true;
		}
		
		// With permission to call anonymously, the warning appears only once, because the flag is
		// set before the dialog is shown.
		if(MobileApplication.instance.appSettings.isEnabled(FeatureFlag.caller_id) &&
			(callerId == null || callerId.contentEquals("")) && !callerIdWarned)
		{
			setCallerIdWarned(true);
            CLock.getInstance().myLock();
            try
            {
                userControl.showDialog(
                    context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                    context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall),
                    new DialogButton(
                        context.getResources().getString(R.string.Global_ButtonTextSelectNow), 
                        new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                Intent i = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                context.sendBroadcast(i);
                            }
                        }
                    ),
                    new DialogButton(
                        context.getResources().getString(R.string.Global_ButtonTextLater),
                        new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                final Intent startCallIntent = new Intent("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID");
                                startCallIntent.putExtra("CallType", iCallType);
                                startCallIntent.putExtra("PhoneNumber", sPhoneNumber);
                                startCallIntent.putExtra("ContactName", sContactName);
    
                                context.sendBroadcast(startCallIntent);
                            }
                        }
                    )
                );
            }
            finally
            {
                CLock.getInstance().myUnlock();
            }
			return true;
		}
		return false;
	}

	public void setWizardCompleted() {
		CLock.getInstance().myLock();
		LocalAccess.getInstance().SetWizardCompleted();
		CLock.getInstance().myUnlock();
	}

	/**
	 * Stores and persists the flag, so the next initialize reloads it.
	 */
	public void setCallerIdWarned(boolean warned)
	{
		callerIdWarned = warned;
		settings.putBoolean("calleridwarned", warned);
	}
	
	/**
	 * SMS counterpart of setCallerIdWarned; it can only set the flag to true.
	 */
	private void markSmsWarned() {
		smsWarned = true;
		settings.putBoolean("smswarned", true);
	}

	/**
	 * Sends text to each recipient separately and records every attempt in smsStore. With no
	 * caller id and no earlier warning, a one-time dialog is shown instead and nothing is sent;
	 * its Later path opens a second dialog whose OK broadcasts SEND_SMS_NO_CALLERID. The method
	 * returns the last recipient's result, or eUnknownError when sending is not allowed, the
	 * dialog took over, or the list is empty. With three recipients where only the second fails,
	 * it returns the third's eNoError.
	 */
	public ResultCode sendSms(ArrayList<SmsContact> recipients, String text, BaseActivity activity)
	{
		Tracer.trace(this, "SendSms - Number of recipients[%d] text[%s] ", recipients.size(), text);
		Logger.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > SendSms() ->  - Number of recipients: " + recipients.size() + " text: " + text);

		if (!userControl.isServiceAllowed(ServiceFeature.SendMessage))
		{
			ActionLog.instance.add(LogCategory.VCCB, "Sms not permitted");
			return ResultCode.eUnknownError;
		}

		ResultCode result = ResultCode.eUnknownError;
		CLock.getInstance().myLock();
		try
		{
			String callerId = userControl.getCallerId();
			if ((callerId == null || callerId.contentEquals("")) && !smsWarned)
			{
				markSmsWarned();
				userControl.showDialog(
					context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
					context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS),
					new DialogButton(
						context.getResources().getString(R.string.Global_ButtonTextSelectNow),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
								context.sendBroadcast(i);
							}
						}
					),
					new DialogButton(
						context.getResources().getString(R.string.Global_ButtonTextLater),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								CLock.getInstance().myLock();
								try
								{
									userControl.showDialog(
										context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle),
										String.format(Locale.US,
											context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage),
											userControl.getUserInfo().sUserName),
										new DialogButton(
											context.getResources().getString(R.string.Global_ButtonTextOk),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent i = new Intent("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID");
													context.sendBroadcast(i);
												}
											}
										),
										null
									);
								}
								finally
								{
									CLock.getInstance().myUnlock();
								}
							}
						}
					)
				);
				return result;
			}

			// Requests the engine accepts are parked in pendingSmsResults until ISmsResult
			// arrives; a refused one is stored as failed right away.
			for (SmsContact contact : recipients)
			{
				Tracer.trace(this, "SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s", contact.phoneNumber, contact.name, text);
				ActionLog actionLog = ActionLog.instance;
				actionLog.add(LogCategory.User, String.format(Locale.US, "SendSms to %s (%s): %s", contact.phoneNumber, contact.name, text));

				int[] pRequestId = {0};
				Logger.info("APPCOM", "[" + getClass().getName() + "] > SendSms() -> nummer: " + contact.phoneNumber + " text: " + text);
				result = ResultCode.fromInt(Sms.getInstance().SendSms(pRequestId, contact.phoneNumber, text));

				SmsEntry entry = new SmsEntry(
					new PhoneNumber(contact.phoneNumber),
					new Date(),
					text,
					result == ResultCode.eNoError ? SmsEntry.SmsStatus.sendRequestSuccess : SmsEntry.SmsStatus.sendRequestFailed,
					SmsEntry.SmsDirection.outgoing);
				smsStore.addMessage(entry);

				if (result == ResultCode.eNoError)
				{
					pendingSmsResults.put(pRequestId[0], entry);
				}
				else
				{
					actionLog.add(LogCategory.VCCB, String.format(Locale.US, "Sms send error %s", result.toString()));
				}
			}
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		return result;
	}

	////////////////////////////////////////
	// IP2P member functions
	////////////////////////////////////////

	@Override
	public void IP2PIncommingSession(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sOtherPartyName, String sInformation)
	{
		Tracer.trace(this,
			"IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s",
			iSystemReference,
			eSessionType.toString(),
			sOtherParty,
			sOtherPartyName,
			sInformation
			);

		ActionLog actionLog = ActionLog.instance;
		actionLog.add(LogCategory.VCCB, "IP2PIncommingSession");

		// A busy carrier line refuses the session at once with a busy result, leaving the state
		// machine and the stored references untouched.
		if (this.phoneBusy)
		{
			actionLog.add(LogCategory.VCCB,"EndSession because Busy");

			Tracer.trace(this, 
				"IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****"
				);

			CLock.getInstance().myLock();
			P2P.getInstance().EndSession(iSystemReference, IP2P.CallResult.callResultBusy, "Busy");
			CLock.getInstance().myUnlock();
			return;
		}

		// Stores the session reference and the caller. If P2P was idle, the incoming event then
		// locks the network and starts the ringtone.
		updateCallDirection(CallDirection.P2PIncoming);
		
		p2pSessionReference = iSystemReference;
		otherPartyNumber = sOtherParty;
		otherPartyName = sOtherPartyName;
		
		onP2PEvent(new IncomingSessionEvent(eSessionType, sOtherParty, sOtherPartyName, sInformation, P2PEventType.incomming));
	}

	/**
	 * The engine accepted the outgoing session, and an outgoing call log row is written at once,
	 * without charge or duration.
	 */
	@Override
	public void IP2PSessionAccepted(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation) {

		Tracer.trace(this, 
			"IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s",
			iSystemReference,
			eSessionType.toString(),
			sOtherParty,
			sInformation
			);

		ActionLog.instance.add(LogCategory.VCCB, "IP2PSessionAccepted");

		p2pSessionReference = iSystemReference;
		onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.accepted));
		callLogger.insert(new Date(), CallLog.Calls.OUTGOING_TYPE, localNumber, sOtherParty, null, null, null);
	}


	/**
	 * Remote or engine end of a session. Non-empty information is shown to the user, and
	 * information equal to busy, ignoring case, selects the busy tone instead of the end tone.
	 */
	@Override
	public void IP2PEndSession(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, IP2P.SessionResult eSessionResult, String sInformation)
	{
		Tracer.trace(this, 
			"IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s",
			iSystemReference,
			eSessionType.toString(),
			sOtherParty,
			eSessionResult.toString(),
			sInformation
			);

		ActionLog.instance.add(LogCategory.VCCB, "IP2PEndSession");

		// Show information to user if not empty.
		if(sInformation.compareTo("") != 0)
		{
			userControl.showMessage(
					sInformation,
					Toast.LENGTH_LONG, 
					Gravity.CENTER
					);
		}
		
        // This comparison runs after the message is shown, so a busy end both shows the text and
        // plays the busy tone.
        if (sInformation.equalsIgnoreCase("busy"))
            audioControl.playBusyTone();
        else
            audioControl.playEndTone();
		
		p2pSessionReference = iSystemReference;
		onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.ended));
	}

	
	/**
	 * The callee is alerting; from dialing or waking up, this starts the ringback.
	 */
	@Override
	public void IP2PSessionAlerting(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation)
	{
		Tracer.trace(this, 
			"IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s",
			iSystemReference,
			eSessionType.toString(),
			sOtherParty,
			sInformation
			);

		ActionLog.instance.add(LogCategory.VCCB, "IP2PSessionAlerting");

		p2pSessionReference = iSystemReference;		
		onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.alterting));
	}

	/**
	 * Information equal to wakingupdevices, ignoring case, becomes a wakeup event. Any other text
	 * is passed on as an info event, which changes no state.
	 */
	@Override
	public void IP2PSessionServerInformation(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation) 
	{
		Tracer.trace(this, 
			"IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s",
            iSystemReference,
			eSessionType.toString(),
			sOtherParty,
			sInformation
			);

		ActionLog.instance.add(LogCategory.VCCB, "IP2PSessionServerInformation");

		p2pSessionReference = iSystemReference;

		if(sInformation != null && sInformation.equalsIgnoreCase("wakingupdevices"))
			onP2PEvent(new WakeupEvent(eSessionType, sOtherParty));
		else
			onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.info));
		
	}

	/**
	 * Plays the error tone and passes the error text as info; an error ends the session from every
	 * non-idle state.
	 */
	@Override
	public void IP2PSessionError(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, int iError, String sErrorString)
	{
		Tracer.trace(this, 
			"IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s",
			iSystemReference,
			eSessionType.toString(),
			sOtherParty,
			iError,
			sErrorString
			);

		ActionLog.instance.add(LogCategory.VCCB, "IP2PSessionError");

		audioControl.playErrorTone();

		p2pSessionReference = iSystemReference;
		onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sErrorString, P2PEventType.error));
	}

	/**
	 * Final summary of a session, used only to write the call log.
	 */
	@Override
	public void IP2PCallStatistics(
		final IP2P.SessionType eSessionType,
		final String sOtherParty,
		final String sOtherPartyName,
		final IP2P.SessionResult eSessionResult
		) 
	{
		Tracer.trace(this, 
			"IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s",
			eSessionType.toString(),
			sOtherParty,
			sOtherPartyName,
			eSessionResult.toString()
			);

		ActionLog.instance.add(LogCategory.VCCB, "IP2PCallStatistics");
        insertCallLog(eSessionType, sOtherParty, sOtherPartyName, eSessionResult);
	}
	
	/**
	 * Writes an incoming or missed row for finished call sessions. If a call log permission is
	 * missing, it is requested on Android M and later, but the insert below still runs in this
	 * same call. Accepted and AcceptedOtherDevice are logged as incoming, Missed and Reject as
	 * missed; other results and other session types write nothing.
	 */
	private void insertCallLog(IP2P.SessionType sessionType, String otherParty, String otherPartyName, IP2P.SessionResult result) {
		
		Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] insertCallLog()");
		
		BaseActivity baseActivity = BaseActivity.current;
		final BaseActivity activeBaseActivity = (baseActivity == null ? BaseActivity.previous : baseActivity );

		if(context != null){
			if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED
					|| ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED){

		        Logger.error("PERMISSION",
		        		"[" + AppCommunicationControl.class.getName() + "] " +
		        		"insertCallLog() -> We've not been granted the WRITE_CALL_LOG permission");

				if(activeBaseActivity != null){
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        ActivityCompat.requestPermissions(activeBaseActivity, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG},
								9);
					}				
				}				
			}
		}

		int logType = 0;
		if(sessionType == IP2P.SessionType.sessionTypeCall){
			switch(result){
				case Accepted : 
				case AcceptedOtherDevice: 
					logType = CallLog.Calls.INCOMING_TYPE;
	                callLogger.insert(new Date(), logType, localNumber, otherParty, otherPartyName, null, null);
					break;
				case Missed : 
					logType = CallLog.Calls.MISSED_TYPE;
                    callLogger.insert(new Date(), logType, localNumber, otherParty, otherPartyName, null, null);
					break;
				case Reject : 
					logType = CallLog.Calls.MISSED_TYPE;
                    callLogger.insert(new Date(), logType, localNumber, otherParty, otherPartyName, null, null);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Writes the pending entry with the engine's charge and duration. Nothing happens when there
	 * is no entry or a write is already under way.
	 */
	private void processPostponedCallLog(long charge, long duration)
	{
		Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] processPostponedCallLog()");

		if (pendingCallLog == null || insertingCallLog)
		{
			Tracer.trace(this, 
				"processPostponedCallLog - No postponed call log for charge %d and duration %d, m_bInsertingCallLog: %d, mCallLog: %x",
				charge, duration, insertingCallLog, pendingCallLog
				);
			return;
		}
		
		insertingCallLog = true;
		callLogger.insert(pendingCallLog.date, CallLog.Calls.OUTGOING_TYPE, localNumber, pendingCallLog.number, pendingCallLog.name, charge, duration);
		pendingCallLog = null;
		callStartTime = null;
		insertingCallLog = false;
	}

	/**
	 * Writes entry without charge, but only while it is still the pending entry and no other write
	 * runs. An entry with an empty number is not written but still cleared, so a later TotalCharge
	 * finds nothing.
	 */
	private void processCallLog(CallLogEntry entry)
	{
		Logger.debug("APPCOM","[" + AppCommunicationControl.class.getName() + "] processCallLog");
		
		if(pendingCallLog != entry || insertingCallLog)
		{ 
			Tracer.trace(this, "processCallLog - No Call log to insert");
			return;
		}
		insertingCallLog = true;
		
		if(pendingCallLog != null && !pendingCallLog.number.isEmpty()) 
		{
			callLogger.insert(pendingCallLog.date, CallLog.Calls.OUTGOING_TYPE, localNumber, pendingCallLog.number, pendingCallLog.name, null, null);
		} 
		else
		{
			Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] mCallLog is not valid!");
		}
		pendingCallLog = null;
		callStartTime = null;
		
		insertingCallLog = false;
	}

    /**
     * Looks up the engine's ISO country number for the call in the settings' country list; a
     * number with no match gives Unknown.
     */
    public String getCallCountryCode()
    {
		String code;
		CLock.getInstance().myLock();
		int isoCountryCode = LocalAccess.getInstance().GetCallIsoCountryCode();
		CLock.getInstance().myUnlock();	
		AppPreferences.CountryInfo ci = settings.getCountryInfo(isoCountryCode);
		if (ci == null)
			code = "Unknown";
		else
			code = ci.code;
		return code;
    }
	
	/**
	 * Sends key as DTMF on the current VoIP call.
	 */
	public void sendDtmf(String key){
		Tracer.trace(this, "SendDTMF - sDtmf=%s", key);

		CLock.getInstance().myLock();
		CallControl.getInstance().SendDtmf(callSystemReference, key);
		CLock.getInstance().myUnlock();
	}
	
	public CallDirection getCallDirection() {
		return callDirection;
	}
	
	/**
	 * Null until Connected, and null again once the call's log entry is written.
	 */
	public Date getCallStartTime()
	{
		return callStartTime; 
	}
	
	public CallState getCallState()
	{
		return getCurrentCallState();
	}
	
	public int getActiveCallCountValue(){
		return activeCallCount;
	}

	public String getCurrentNumber() {
		return currentNumber;
	}
	
	public String getCurrentName() {
		return currentName;
	}

	public String getOwnNumber()
	{
		CLock.getInstance().myLock();
		String ownNumber = LocalAccess.getInstance().GetOwnNumber();
		CLock.getInstance().myUnlock();
		return ownNumber;
	}

	/**
	 * Null when no call-back runs; otherwise the engine's information on both sides of the call.
	 */
	public IPhone2PhoneControl.CallInformation getPhone2PhoneInformation()
	{
		CLock.getInstance().myLock();
		try
		{
		    IPhone2PhoneControl.CallInformation callInfo = null;
		    if (phone2PhoneCallId != null)
		    {
		    	callInfo = Phone2PhoneControl.getInstance().GetInformation(phone2PhoneCallId);
		    }
		    return callInfo;
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
		
	}

	/**
	 * Same lookup as getCallCountryCode, for the SIM's country.
	 */
	public String getSimCountryCode()
	{
		String code;
		CLock.getInstance().myLock();
		int isoCountryCode = LocalAccess.getInstance().GetSIMIsoCountryCode();
		CLock.getInstance().myUnlock();
		AppPreferences.CountryInfo ci = settings.getCountryInfo(isoCountryCode);
		if (ci == null)
			code = "Unknown";
		else
			code = ci.code;
		return code; 
	}

	public CallState getCurrentCallState() {
		return callState;
	}
	
	/**
	 * Reads under stateLock, so it waits for a transition in progress to finish.
	 */
	public P2PState getP2PState() 
	{
		synchronized (stateLock)
		{
			return p2pState;
		}
	}
	
	/**
	 * True while any of the three call kinds is active; a VoIP call in Ended counts as finished.
	 */
	public boolean isCallInProgress() 
	{
		if (p2pState != P2PState.idle)
			return true;
		if (callState != CallState.Idle && callState != CallState.Ended)
			return true;
		if (phone2PhoneCallId != null)
			return true;
		return false;
	}
	
	/**
	 * Returns the current monitor as its handle, or null when monitoring is off.
	 */
	public UdpMonitorHandle getUdpMonitor() {
		
		CLock.getInstance().myLock();
		try
		{
			return udpMonitor;
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Runs the P2P state machine: the current state and the event type pick the next state and its
	 * side effects, and events a state does not list are ignored. Every event, even an ignored
	 * one, is then broadcast with the previous and new state. For an outgoing session: idle plus
	 * start locks the network and dials, alerting starts the ringback, accepted stops it and
	 * connects, and ended unlocks and returns to idle.
	 */
	public synchronized void onP2PEvent(P2PEvent p2pEvent) 
	{
		synchronized(stateLock)
		{
			Tracer.trace(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", p2pEvent, p2pState);
			
			P2PState previousState = p2pState;
	
			switch(previousState)
			{
			// From idle, only an incoming offer or a start leaves the state, and both lock the
			// network.
			case idle:
				switch(p2pEvent.getEventType())
				{
				case incomming:
					networkMonitor.lockNetwork();
					audioControl.startRingtone();
					p2pState = P2PState.incomming;
					break;
				case start:
					networkMonitor.lockNetwork();
					p2pState = P2PState.dialing;
					break;
				default:
					break;
				}
				break;
			// A ringing incoming offer: reject, error, ended, end or reset stops the ringtone,
			// unlocks and returns to idle, while accept stops the ringtone and connects.
			case incomming:
				switch(p2pEvent.getEventType())
				{
				case reject:
				case error:
				case ended:
				case end:
				case reset:
					networkMonitor.unlockNetwork();
					stopForegroundService();
					audioControl.stopRingtone();
					p2pState = P2PState.idle;
					break;
				case accept:
					audioControl.stopRingtone();
					p2pState = P2PState.connected;
					break;
				default:
					break;
				}
				break;
			// Only ending events leave connected, and there is no tone to stop.
			case connected:
				switch(p2pEvent.getEventType())
				{
				case error:
				case ended:
				case reset:
				case end:
					networkMonitor.unlockNetwork();
					stopForegroundService();
					p2pState = P2PState.idle;
					break;
				default:
					break;
				}
				break;
			// Waking up behaves like dialing; the wakeup event is what moves dialing into it.
			// Alerting starts the ringback.
			case dialing:
			case wakingupdevice:
				switch(p2pEvent.getEventType())
				{
				case error:
				case ended:
				case reset:
				case end:
					networkMonitor.unlockNetwork();
					stopForegroundService();
					p2pState = P2PState.idle;
					break;
				case alterting:
					audioControl.startRingback();
					p2pState = P2PState.ringing;
					break;
				case wakeup:
					p2pState = P2PState.wakingupdevice;
					break;
				default:
					break;
				}
				break;
			// The ringback is stopped on both exits, ended and accepted.
			case ringing:
				switch(p2pEvent.getEventType())
				{
				case error:
				case ended:
				case reset:
				case end:
					networkMonitor.unlockNetwork();
					audioControl.stopRingback();
					stopForegroundService();
					p2pState = P2PState.idle;
					break;
				case accepted:
					audioControl.stopRingback();
					p2pState = P2PState.connected;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			
			Tracer.trace(this, "onP2PEvent - transition from %s to %s", previousState, p2pState);
			setActiveCallCount(CallManager.getInstance().getActiveCallCount());
			ActionLog.instance.add(LogCategory.P2P, "P2P is " + p2pState.toString());
            Logger.info("MobileVoip", String.format(Locale.US, "P2P is %s", p2pState));
			
			Intent i = new Intent("solredor.MobileVoip.BroadCastId.P2P");
			
			i.putExtra("solredor.MobileVoip.Value.P2P_TO_STATE", p2pState.getValue());
			i.putExtra("solredor.MobileVoip.Value.P2P_FROM_STATE", previousState.getValue());
			i.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallDirection().getValue());
			
			// The event adds its type and extras last, after the states and the direction.
			p2pEvent.fillIntent(i);
			context.sendBroadcast(i);	
		}
	}

	// IPhone2PhoneControl events
	
	@Override
    public void IPhone2PhoneControlCallEnd(int iSystemReference, IPhone2PhoneControl.EndCause endCause, IPhone2PhoneControl.EndLocation endLocation)
    {
		Tracer.trace(this, 
			"IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s",
			iSystemReference, endCause, endLocation
			);

		// Unlike a VoIP call, the call-back's log row is written at once, without waiting for a
		// charge.
		prepareCallLog();
		
		/*
		 * Insert phone2phone call log.
		 */
		callLogger.insert(pendingCallLog.date, CallLog.Calls.OUTGOING_TYPE, localNumber, pendingCallLog.number, pendingCallLog.name, null, null);
		
		networkMonitor.unlockNetwork();
		String message = null, title = null;
			
		// Clearing the id makes isCallInProgress false and lets a new call-back start.
		phone2PhoneCallId = null;
		stopForegroundService();
		String sEndCause = "Unknown (" + endCause.getId() + ")";
		
		setCurrentContact("", null);
		setActiveCallCount(0);
		
		// Tells the call-back screen the end cause and the end location, as their ids.
		Intent finishIntent = new Intent("solredor.MobileVoip.Phone2Phone.END");

		finishIntent.putExtra("solredor.MobileVoip.Phone2Phone.ENDCAUSE", endCause.getId());
		finishIntent.putExtra("solredor.MobileVoip.Phone2Phone.ENDLOCATION", endLocation.getId());

        context.sendBroadcast(finishIntent);

        
        // Low balance goes to the account controller without a dialog. Every other cause picks a
        // title and a message, except the default case, which sets only a title, so no dialog
        // appears for causes without a case.
        if(endCause == IPhone2PhoneControl.EndCause.BalanceTooLow){
			userControl.handleLowBalance();
		} else {
			switch(endCause){
			case ExternalProtocolCause:
			case NotFound:
			case SystemFailure:
			case Unknown:{
				title = 	ErrorServerInfo.getInstance().GetHeader(
						context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));

				message = ErrorServerInfo.getInstance().GetMediumText(
					context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
				break;
				}
			case Busy:{
				title = 	ErrorServerInfo.getInstance().GetHeader(
						context.getResources().getString(R.string.CallActivity_CallEnded));

				message = ErrorServerInfo.getInstance().GetMediumText(
					context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
				break;
				}
			case InvalidNumber:{
				title = 	ErrorServerInfo.getInstance().GetHeader(
						context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
				
				message = ErrorServerInfo.getInstance().GetMediumText(
						context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
				
				break;
				}
			case Normal:{
				title = 	ErrorServerInfo.getInstance().GetHeader(
						context.getResources().getString(R.string.CallActivity_CallEnded));
				
				message = ErrorServerInfo.getInstance().GetMediumText(
						context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
				
				break;
			}
			case NoAnswer:
			{
				title = 	ErrorServerInfo.getInstance().GetHeader(
						context.getResources().getString(R.string.CallActivity_CallEnded));
				
				message = ErrorServerInfo.getInstance().GetMediumText(
						context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
				
				break;
			}
			case ServiceNotAllowdForThisLabel:{
				title = 	ErrorServerInfo.getInstance().GetHeader(
						context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
				
				message = ErrorServerInfo.getInstance().GetMediumText(
						context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed));
				
				break;
				}
			default : 
				title = 	ErrorServerInfo.getInstance().GetHeader(
						context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
				break;
			}

			if(message != null)
			{			
				// Show dialog
				userControl.showMessageDialog(title, message, Toast.LENGTH_LONG, Gravity.CENTER);
			}
		}
		
		// The analytics label is the enum name followed by its id in brackets.
		sEndCause = endCause.toString() + "(" + endCause.getId() + ")";
		
		MobileApplication application = MobileApplication.instance;
		if(application != null)
		{	
			application.getAnalytics().sendEvent(
					context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
					context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause,
					context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 
					1L );
			MobileApplication.instance.getAnalytics().logEvent(
				context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
				context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause
				);
		}
		
        // As the last step, closes the call-back screen on the UI thread.
        stopActiveCall(Phone2PhoneCallFragment.class.getName());
    }
	
	/**
	 * Flattens the engine's per-side information into one broadcast. With a charge on the A side
	 * and none on the B side, ACHARGEVALID is true and the setup, tariff and interval extras are
	 * present, while BCHARGEVALID is false and the B charge extras are absent.
	 */
	@Override
	public void IPhone2PhoneControlCallUpdate(int iSystemReference, IPhone2PhoneControl.CallInformation callInformation)
	{

		Intent updateIntent = new Intent("solredor.MobileVoip.Phone2Phone.UPDATE");
		
		updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ANR", callInformation.ASideInfo.Nr);
		updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ASTATE", callInformation.ASideInfo.State.getId());
		updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ACONNECTEDSECS", callInformation.ASideInfo.ConnectedSecs);
		if(callInformation.ASideInfo.Charge != null)
		{
			updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", true);
			updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ASETUP", callInformation.ASideInfo.Charge.SetupCharge);
			updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ATARIF", callInformation.ASideInfo.Charge.Tariff);
			updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.AINTERVAL", callInformation.ASideInfo.Charge.Interval);
		}
		else
		{
			updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", false);
		}
		
		updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BNR", callInformation.BSideInfo.Nr);
		updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BSTATE", callInformation.BSideInfo.State.getId());
		updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BCONNECTEDSECS", callInformation.BSideInfo.ConnectedSecs);
		if(callInformation.BSideInfo.Charge != null)
		{
			updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", true);
			updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BSETUP", callInformation.BSideInfo.Charge.SetupCharge);
			updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BTARIF", callInformation.BSideInfo.Charge.Tariff);
			updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BINTERVAL", callInformation.BSideInfo.Charge.Interval);
		}
		else
		{
			updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", false);
		}

		context.sendBroadcast(updateIntent);
	}
	
	/**
	 * Called for every transition, including repeats of the same state, and always sends the
	 * broadcast. Side effects happen only on edges. Moving from any state other than Ended or Idle
	 * to Ended or Idle unblocks enrichment, feeds onEnd to the UDP monitor, closes the active
	 * call screen and takes the call service out of the foreground. Entering Dialing blocks
	 * enrichment and feeds onStart. Ended to Idle therefore only broadcasts. callEndReason is -1 for
	 * transitions that carry no cause.
	 */
	public void updateCallState( CallState newCallState, int callEndReason) 
	{
		
		Tracer.trace(this, 
			"setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********",
			callState,
			newCallState,
			callEndReason
			);
		
        Logger.info("MobileVoip", String.format(Locale.US, "Call is %s (%d)", newCallState, callEndReason));
		ActionLog.instance.add(LogCategory.VoipOut, "Call is " + newCallState.toString());

		if(newCallState == CallState.Dialing || newCallState == CallState.Ringing || newCallState == CallState.Connected)    {
			BaseActivity.setCallActive(true);    
		}    
		else{
			BaseActivity.setCallActive(false);            
		}
		
		if(newCallState == CallState.Ended || newCallState == CallState.Idle)
		{
			if(callState != CallState.Ended && callState != CallState.Idle)
			{	
				EnrichmentController.getInstance().unblock();
				ActionLog.instance.add(LogCategory.Connectivity, "Unblock Contact Enrichment ");
                contactEnricher.unblock();
				
				if (udpMonitor != null){
					udpMonitor.onEnd();
				}
				
				Logger.info("CONTROLER", "[" + AppCommunicationControl.class.getName() + "] > setCurrentCallState() > state: " + newCallState + " -> Stop active call");
				stopActiveCall(ActiveCallFragment.class.getName());
				stopForegroundService();
			}
		}

		if(callState != CallState.Dialing && newCallState == CallState.Dialing)
		{
			EnrichmentController.getInstance().block(5);
			ActionLog.instance.add(LogCategory.Connectivity, "Block Contact Enrichment ");
			contactEnricher.block();
			if (udpMonitor != null) {
				udpMonitor.onStart();
			}
		}

		callState = newCallState;
		endCause = callEndReason;
		setActiveCallCount(CallManager.getInstance().getActiveCallCount());

		Intent i = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");

		i.putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", newCallState.getValue());
		i.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", currentNumber);
		i.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallDirection().getValue());

		Tracer.trace(this, "SENDING BROADCASTID_CURRENT_CALLSTATE{%s}", newCallState.toString());
		context.sendBroadcast(i);
	}
	
	/**
	 * Date, number and name of a finished call that waits to be written to the call log.
	 */
	private static class CallLogEntry{
		public Date date;
		public String number;
		public String name;
		
		public CallLogEntry(Date date, String number, String name) {
			this.date = date;
			this.number=number;
			this.name = name;
		}
		
	}


	//
	// Call flow functions that are used to start/end calls
    //
    private void showLocalAccessFragment(final Context context, final String number, final String name) {

		// Until the local access wizard is completed, the wizard screen opens with number and name
		// as arguments and no request is made. After that, the number is remembered and requested
		// straight away.
		if (!LocalAccess.getInstance().GetWizardCompleted()){
			try {
				// context must be a FragmentActivity; otherwise the cast fails, the failure is
				// logged and nothing opens.
				FragmentActivity activity = (FragmentActivity) context;
				Fragment localAccessWizardFragment = new LocalAccessWizardFragment();
	
				Bundle bundle = new Bundle();
				bundle.putString("phonenumber", number);
				bundle.putString("name", name);
				localAccessWizardFragment.setArguments(bundle);
	
				FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
	
				transaction.replace(R.id.main_pane, localAccessWizardFragment, localAccessWizardFragment.getClass().getName());
				transaction.addToBackStack(localAccessWizardFragment.getClass().getName());
				transaction.commit();
	
			} catch (java.lang.ClassCastException ex) {
	
                Logger.debug("CONTROL","Can't get the fragment manager with this");
			}
		} else {
			storeActiveLocalAccess(number, name);
			requestLocalAccessNumber(number);
		}
	}
	
	/**
	 * Saves number and name in the current or previous activity's own preferences; with neither
	 * activity present, nothing is saved. commit writes synchronously.
	 */
	private void storeActiveLocalAccess(String number, String name) {
		
		Activity activity = BaseActivity.current;
		if(activity == null) {
			activity = BaseActivity.previous;
		}
		
		if(activity == null) {
			return;
		}
		
		SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
		if(preferences != null) {
			Logger.debug("LOCALACCESS", "storeRunningLocalAccessNumber() > number: " + number + ", name: " + name);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("ActiveLocalAccessNumber", number);
			editor.putString("ActiveLocalAccessName", name);
			editor.commit();
		}
	}
	
	/**
	 * Closes the call screen of an ended call, posting the work to the UI thread of the current or
	 * previous activity; nothing happens when CallActivity has no instance. The screen's own
	 * finish method does the closing. When no screen is found and the app is in the background,
	 * CallManager stops the call instead.
	 */
	private void stopActiveCall(String fragmentTag) {
		Logger.debug("CONTROL", "StopActiveCall -> FragmentTag: " + fragmentTag);
			
		if(CallActivity.instance != null) {
			BaseActivity baseActivity = BaseActivity.current;
			final BaseActivity activeBaseActivity = (baseActivity == null ? BaseActivity.previous : baseActivity );
			
			try {
				Logger.debug("CONTROL", "App is beeing shown");
				activeBaseActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Fragment fragment = null;
						Class<?> fragmentType = null;
						
						boolean appInForeground = isAppInForeground(activeBaseActivity);
						if(appInForeground){
							Logger.debug("CONTROL", "App is on foreground, show call activity");
							//Make sure we have to open the call-activity
							if(!(activeBaseActivity  instanceof CallActivity) && !BaseActivity.isCallActivityVisible()) {
								activeBaseActivity.showCallActivity();
							}
							
							//Get the fragment which is in front
							FragmentManager fragmentManager = CallActivity.instance.getSupportFragmentManager();
							// The top of CallActivity's back stack is the preferred target, and
							// currentFragment is the fallback.
							if(fragmentManager.getBackStackEntryCount() > 0 ) {
	
								String topFragmentTag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
								fragment = (BaseFragment) fragmentManager.findFragmentByTag(topFragmentTag);
								if(fragment != null) {
									fragmentType = fragment.getClass();
								}
							}
						} else {
							Logger.debug("CONTROL", "App is on background, show call activity");
							
						}
						
						if(fragment == null){
							BaseFragment currentFragment = CallActivity.instance.currentFragment;
							if(currentFragment != null){
								fragmentType = currentFragment.getClass();
								fragment = currentFragment;
							}
						}
						
						// Only the two call screens react; any other fragment type is left alone.
						if(fragment != null) {
							if(fragmentType == ActiveCallFragment.class) {
								ActiveCallFragment activeCallFragment = (ActiveCallFragment)fragment;
								activeCallFragment.scheduleFinish();
							} else if (fragmentType == Phone2PhoneCallFragment.class){
	                            Phone2PhoneCallFragment phone2PhoneCallFragment = (Phone2PhoneCallFragment)fragment;
	                            phone2PhoneCallFragment.finishCall();
							}
						} else if (!appInForeground){
							Logger.debug("CONTROL", "App is not beeing shown, just stop the call");
							CallManager.getInstance().stopCall(activeBaseActivity);
						}
					}
				});
			} catch (Throwable e) {
    	        Logger.exception("MobileVoip", "", e);
			}
		}
	}
	
    /**
     * True when this app's process has foreground importance; a null process list counts as
     * background.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
	
	private void createPendingCallLog(Date date, String number, String name) {
		pendingCallLog = new CallLogEntry(date, number, name);
	}

	/**
	 * Creates the pending log entry from the shown contact. A call that reached Connected is dated
	 * with its connect time, and a call that ended while dialing is dated with the current time. A
	 * null number creates nothing, while an empty one creates an entry that processCallLog later
	 * drops.
	 */
	private void prepareCallLog() {
		
		Logger.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > prepareCallLog() -> mCallStartTime: " + callStartTime);
		
		if(callStartTime != null){
			createPendingCallLog(callStartTime, getCurrentNumber(), getCurrentName());
		} else {
			String number = getCurrentNumber();
			if(number != null) {
				createPendingCallLog(new Date(), number, getCurrentName());
			}
		}	
	}
	///
	/// Methods to select callerId 
	/// 
	
	private interface CallerIdSelectionListener {
		/**
		 * selectionChanged is always false when called from showCallerIdSelection.
		 */
		public void onSelected(String selectedNumber, boolean selectionChanged);
	}
	
	/**
	 * Offers the caller ids as a list with Not listed appended as the last item; choosing that
	 * item shows a hint whose Add now button broadcasts CALLERID_REQUESTED. An empty or null list
	 * shows that hint directly. Appending the item changes the list the caller passed in.
	 */
	void showCallerIdSelection(final ArrayList<String> phoneNumbersList, final CallerIdSelectionListener callerIdListener, final String sMessage, final String title, final Context context, final String sHint)
	{
		if(phoneNumbersList != null && phoneNumbersList.size() > 0){
			if(phoneNumbersList.size() == 0){
				userControl.showDialog(
					this.context.getResources().getString(R.string.AppCommunicationControl_hintToNumberSameAsFromNumber),
					sHint,
					new DialogButton(
						this.context.getResources().getString(R.string.Global_ButtonTextAddNow), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
								AppCommunicationControl.this.context.sendBroadcast(i);								
							}
						}
					),
					new DialogButton(
						this.context.getResources().getString(R.string.Global_ButtonTextLater),
						null
					)
				);
			} else {
		            // Add not selected to list
		            phoneNumbersList.add("Not listed");
		            
		            final String [] items = new String[phoneNumbersList.size()];
		            phoneNumbersList.toArray(items);
		            
					AlertDialog.Builder builder = new AlertDialog.Builder(
						new ContextThemeWrapper(context, R.style.AlertDialogCustom)
					);
					builder.setTitle(title);

					builder.setItems(items, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int item) {
					    	// Every item except the last is a real caller id and goes to the
					    	// listener.
					    	if(item < (items.length - 1)){
					    		if(callerIdListener != null){
					    			callerIdListener.onSelected(items[item], false);
					    		}
					    	}else{
								userControl.showDialog(
									AppCommunicationControl.this.context.getResources().getString(R.string.Global_DialogTitleHint),
									sMessage,
									new DialogButton(
										AppCommunicationControl.this.context.getResources().getString(R.string.Global_ButtonTextAddNow), 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent i = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
												AppCommunicationControl.this.context.sendBroadcast(i);								
											}
										}
									),
									new DialogButton(
										AppCommunicationControl.this.context.getResources().getString(R.string.Global_ButtonTextLater),
										null
									)
								);					    	
					    	}
					    }
					});
					AlertDialog alert = builder.create();
					alert.show();					
			}
		} else {
			userControl.showDialog(
				this.context.getResources().getString(R.string.Global_DialogTitleHint),
				sMessage,
				new DialogButton(
					this.context.getResources().getString(R.string.Global_ButtonTextAddNow), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
							AppCommunicationControl.this.context.sendBroadcast(i);								
						}
					}
				),
				new DialogButton(
					this.context.getResources().getString(R.string.Global_ButtonTextLater),
					null
				)
			);			
		}



	}
	
	////
	///////////////////////////////////////////////////////////////////////
	///
	///	Helper class to monitor outgoing udp-stream.
	///
	
	private interface UdpState	{
		/**
		 * Each transition returns the next state, and the monitor stores it while holding its
		 * timer lock.
		 */
		public UdpState onStop();
		public UdpState onStart();
		public UdpState onEnd();
		public UdpState onTimeout();
	}
	
	/**
	 * Watches the outgoing UDP stream of a call through four states: Active, Waiting, Recovering
	 * and Ended. Every transition runs while holding this monitor's timer, both for calls from
	 * outside and for timer callbacks. Example with timeoutMs 3000 and retryIntervalMs 10000:
	 * onStart moves Active to Waiting and arms 3000 ms. If nothing else arrives in that time, a
	 * disruption is reported and Recovering arms 10000 ms. When that expires, the disruption is
	 * cleared and the state becomes Ended.
	 */
	private class UdpDisruptionMonitor implements UdpMonitorHandle {		

		/**
		 * Starts in Active; replaced only while the timer lock is held.
		 */
		UdpState state = new ActiveState();
		private final Timer timer = new Timer();
		/**
		 * The last scheduled task. A task that fires after being replaced or cleared finds it is
		 * no longer this task and does nothing.
		 */
		private TimerTask timeoutTask = null;
		
		private int timeoutMs ;
		private int retryIntervalMs ;
		
		
		
		UdpDisruptionMonitor(int timeout, int retryInterval){
			timeoutMs = timeout;
			retryIntervalMs = retryInterval;
		}
		
		/**
		 * Called only from a timer task that already holds the timer lock.
		 */
		private void advanceState(){
			state = state.onTimeout();
		}
		
		
		/**
		 * Tells the network monitor that the outgoing UDP stream is disrupted.
		 */
		private void onDisruptionStarted(){
            Logger.info("MV", "** UDP DISRUPTION STARTED **");
		
			networkMonitor.setUdpDisrupted(true);
		}
		
		/**
		 * Replaces any earlier task reference, so only the newest task can advance the state.
		 */
		private void scheduleTimeout(int timeMs){
			synchronized (timer) {
				
				timeoutTask = new TimerTask(){

					@Override
					public void run() {
						
						synchronized(timer){
							if (timeoutTask == this )
								advanceState();
						}						
					}
				};

				timer.schedule(timeoutTask, timeMs);
			}
		}
		
		private void onDisruptionStopped(){
            Logger.info("MV", "## UDP DISRUPTION STOPPED ##");
			
			networkMonitor.setUdpDisrupted(false);
		}

		/**
		 * Cancelling and clearing timeoutTask makes an already queued task skip advanceState; the
		 * Timer itself stays usable for the next call.
		 */
		private void cancelTimeout() {
			synchronized (timer) {
				timeoutTask.cancel();
				timeoutTask = null;
			}
		}
		
		
		@Override
		public int getTimeoutMs() {
			return timeoutMs;
		}

		@Override
		public int getRetryIntervalMs() {
			return retryIntervalMs;
		}

		/**
		 * Called by createUdpMonitor before the monitor is discarded. From Waiting or Recovering
		 * it cancels the timeout, and from Recovering it also clears the disrupted flag.
		 */
		public void onStop() {
			
			synchronized(timer){
				state = state.onStop();
			}
		}

		/**
		 * Resets the SessionMonitor before the state change, outside the timer lock.
		 */
		public void onEnd() {
			SessionMonitor.getInstance().reset();
			synchronized(timer){
				state = state.onEnd();
			}
		}

		/**
		 * Delivers the state machine's onStart transition. updateCallState calls this
		 * when the call state first becomes Dialing. From Active it arms the first timeout; from
		 * Waiting, Recovering or Ended it throws IllegalStateException.
		 */
		public void onStart() {
			
			synchronized(timer){
				state = state.onStart();
			}
		}
		
		 /**
		  * No timeout is armed in this state; onStart arms the first one, while onEnd and
		  * onTimeout throw IllegalStateException.
		  */
		 private class ActiveState implements UdpState{

			@Override
			public UdpState onStop() {
				return this;
			}

			@Override
			public UdpState onStart() {
				scheduleTimeout(timeoutMs);
				return new WaitingState();
			}

			@Override
			public UdpState onEnd() {
				throw new IllegalStateException();
			}

			@Override
			public UdpState onTimeout() {
				throw new IllegalStateException();
				
			}
		}
		/**
		 * Packets are not sent, wait until timeout occurs
		 *
		 */
		 private class WaitingState implements UdpState{

			/**
			 * Before the timeout fires, stop and end both cancel it and return to Active without
			 * reporting a disruption.
			 */
			@Override
			public UdpState onStop() {
				cancelTimeout();
				return new ActiveState();
			}

			@Override
			public UdpState onStart() {
				throw new IllegalStateException();
			}

			@Override
			public UdpState onEnd() {
				cancelTimeout();
				return new ActiveState();
			}

			/**
			 * The timeout passed without a stop or end: the disruption is reported and the retry
			 * interval is armed.
			 */
			@Override
			public UdpState onTimeout() {
				onDisruptionStarted();				
				scheduleTimeout(retryIntervalMs);
				return new RecoveringState();
			}
			
		}
		/**
		 * Disruption reported, wait for the retry interval to pass
		 *
		 */
		 private class RecoveringState implements UdpState{

			/**
			 * Stop and end both clear the disruption and cancel the retry wait.
			 */
			@Override
			public UdpState onStop() {
				onDisruptionStopped();
				cancelTimeout();
				return new ActiveState();
			}

			@Override
			public UdpState onStart() {
				throw new IllegalStateException();
			}

			@Override
			public UdpState onEnd() {
				onDisruptionStopped();
				cancelTimeout();
				return new ActiveState();
			}

			/**
			 * The retry wait passed: the disruption is cleared and no further timeout is armed.
			 */
			@Override
			public UdpState onTimeout() {
				onDisruptionStopped();
				return new EndedState();
			}
			
		}
		 
		/**
		 * Call has ended 
		 *
		 */
		 private class EndedState implements UdpState{

			/**
			 * Ended holds no timeout. onEnd returns to Active so the next Dialing can start again,
			 * while onStart and onTimeout throw.
			 */
			@Override
			public UdpState onStop() {
				// Ignore
				return this;
			}

			@Override
			public UdpState onStart() {
				throw new IllegalStateException();
			}

			@Override
			public UdpState onEnd() {
				return new ActiveState();
			}

			@Override
			public UdpState onTimeout() {
				throw new IllegalStateException();
			}
			
		}
		
	}
}
