/*
 * Tests the P2P session state machine in AppCommunicationControl by calling its IP2P callbacks
 * directly, as the engine would. Each test checks the state and call direction, the ringtone, the
 * network lock in app.connection, the broadcasts on the P2P action, the tones played and the
 * toasts. incoming() opens the session in the P2P engine singleton first. A later EndSession on
 * the engine that returns -1 then shows that the app has already ended that session. Each test
 * uses its own session reference.
 */
package app.communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.P2P.IP2P.SessionResult;
import JavaVoipCommonCodebaseItf.P2P.P2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import app.TestSupport;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.MainActivity;

import static JavaVoipCommonCodebaseItf.P2P.IP2P.SessionType.sessionTypeCall;
import static JavaVoipCommonCodebaseItf.P2P.IP2P.SessionType.sessionTypeMessage;

/** P2P sessions raised as the engine raises them, through AppCommunicationControl's onP2PEvent. */
@RunWith(RobolectricTestRunner.class)
public class P2PSessionTest
{
	/**
	 * Prefix shared by every extra key in the P2P broadcast.
	 */
	private static final String VALUE = "solredor.MobileVoip.Value.";
	private MobileApplication app;
	private AppCommunicationControl acc;

	@Before
	public void setUp() throws Exception
	{
		app = TestSupport.freshApp();
		acc = app.communicationControl;
	}

	private void incoming(int ref)
	{
		// Opening the engine session first lets the app end it later. Without it, endP2PSession
		// returns -1, as endP2PSessionFailureLeavesTheState shows.
		P2P.getInstance().OpenSession(ref);
		acc.IP2PIncommingSession(ref, sessionTypeCall, "+3120", "Anna", "hello");
	}

	private List<Intent> p2pBroadcasts()
	{
		// Keeps only the P2P broadcasts among all broadcasts the application shadow has recorded,
		// in the order they were sent.
		List<Intent> found = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (i.getAction().equals("solredor.MobileVoip.BroadCastId.P2P"))
				found.add(i);
		return found;
	}

	private Intent lastP2P()
	{
		List<Intent> all = p2pBroadcasts();
		// Throws IndexOutOfBoundsException when no P2P broadcast has been sent.
		return all.get(all.size() - 1);
	}

	private int lastTone()
	{
		List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		// Returns -1 when no tone has played, which lets a test assert that no tone played at all.
		return tones.isEmpty() ? -1 : tones.get(tones.size() - 1).type();
	}

	private void assertIdleAndReleased()
	{
		// Idle means all three are back: the state is idle, the ringtone is off and the network
		// lock is released.
		assertEquals(P2PState.idle, acc.getP2PState());
		assertFalse(app.audioControl.isRingtonePlaying());
		assertFalse(app.connection.isLocked());
	}

	@Test
	public void incomingSessionRingsLocksNetworkAndBroadcasts()
	{
		incoming(5);

		assertEquals(P2PState.incomming, acc.getP2PState());
		assertEquals(CallDirection.P2PIncoming, acc.getCallDirection());
		assertTrue(app.audioControl.isRingtonePlaying());
		assertTrue(app.connection.isLocked());
		Intent i = lastP2P();
		// The broadcast reports the move from idle to incomming, with the direction, the event
		// type, the info text and both party fields.
		assertEquals(P2PState.idle.getValue(), i.getIntExtra(VALUE + "P2P_FROM_STATE", -1));
		assertEquals(P2PState.incomming.getValue(), i.getIntExtra(VALUE + "P2P_TO_STATE", -1));
		assertEquals(CallDirection.P2PIncoming.getValue(), i.getIntExtra(VALUE + "CURRENT_CALLTYPE", -1));
		assertEquals(AppCommunicationControl.P2PEventType.incomming.getValue(), i.getIntExtra(VALUE + "P2P_EVENT_TYPE", -1));
		assertEquals("hello", i.getStringExtra(VALUE + "P2P_EVENT_INFO"));
		assertEquals("+3120", i.getStringExtra(VALUE + "P2P_OTHER_PARTY_NR"));
		assertEquals("Anna", i.getStringExtra(VALUE + "P2P_OTHER_PARTY_NAME"));
		assertEquals(sessionTypeCall.getId(), i.getIntExtra(VALUE + "P2P_SESSION_TYPE", -1));
	}

	@Test
	public void incomingSessionWhileCarrierLineBusyIsEndedAtOnce()
	{
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing carrier line, delivered by idling the looper, makes the app refuse the P2P
		// session.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(Looper.getMainLooper()).idle();

		incoming(6);

		// The app has already ended the engine session and sent no broadcast, so the state never
		// left idle.
		assertEquals(-1, P2P.getInstance().EndSession(6, "again"));
		assertEquals(P2PState.idle, acc.getP2PState());
		assertTrue(p2pBroadcasts().isEmpty());
		assertFalse(app.audioControl.isRingtonePlaying());
	}

	@Test
	public void unhandledEventsKeepTheStateButAreBroadcastAndEndPlaysBusyTone()
	{
		incoming(7);
		// Alerting, accepted and server-information events leave the incomming state and the
		// ringtone as they are, but each one is still broadcast: 1 incoming plus 4 more gives 5
		// broadcasts.
		acc.IP2PSessionAlerting(7, sessionTypeCall, "+3120", "");
		acc.IP2PSessionAccepted(7, sessionTypeCall, "+3120", "");
		// The text WakingUpDevices maps to the wakeup event type; other server text, such as
		// "queued", maps to info.
		acc.IP2PSessionServerInformation(7, sessionTypeCall, "+3120", "WakingUpDevices");
		Intent wakeup = lastP2P();
		acc.IP2PSessionServerInformation(7, sessionTypeCall, "+3120", "queued");

		assertEquals(P2PState.incomming, acc.getP2PState());
		assertTrue(app.audioControl.isRingtonePlaying());
		assertFalse(app.audioControl.isRingbackPlaying());
		assertEquals(5, p2pBroadcasts().size());
		assertEquals(AppCommunicationControl.P2PEventType.wakeup.getValue(), wakeup.getIntExtra(VALUE + "P2P_EVENT_TYPE", -1));
		Intent info = lastP2P();
		assertEquals(AppCommunicationControl.P2PEventType.info.getValue(), info.getIntExtra(VALUE + "P2P_EVENT_TYPE", -1));
		assertEquals("queued", info.getStringExtra(VALUE + "P2P_EVENT_INFO"));
		// The defaults -1 and -2 differ, so the check only passes if both state extras are present
		// and equal.
		assertEquals(info.getIntExtra(VALUE + "P2P_FROM_STATE", -1), info.getIntExtra(VALUE + "P2P_TO_STATE", -2));

		// An end with text plays the busy tone and shows that text as a toast.
		acc.IP2PEndSession(7, sessionTypeCall, "+3120", SessionResult.Other, "Busy");
		assertIdleAndReleased();
		assertEquals(ToneGenerator.TONE_SUP_BUSY, lastTone());
		assertEquals("Busy", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void errorPlaysErrorToneAndEndWithoutTextPlaysEndTone()
	{
		incoming(8);
		// An error ends the session, plays the error tone and releases everything.
		acc.IP2PSessionError(8, sessionTypeCall, "+3120", 3, "failed");
		assertIdleAndReleased();
		assertEquals(ToneGenerator.TONE_SUP_ERROR, lastTone());

		// An end with empty text plays the prompt tone and shows no toast.
		acc.IP2PEndSession(8, sessionTypeCall, "+3120", SessionResult.Other, "");
		assertEquals(ToneGenerator.TONE_PROP_PROMPT, lastTone());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(P2PState.idle, acc.getP2PState());
	}

	@Test
	public void endP2PSessionEndsTheEngineSessionAndReturnsToIdle()
	{
		incoming(9);
		// endP2PSession returns 0 once the engine has ended the session.
		assertEquals(0, acc.endP2PSession("Hang up"));

		assertEquals(-1, P2P.getInstance().EndSession(9, "again"));
		assertEquals(ToneGenerator.TONE_PROP_PROMPT, lastTone());
		assertIdleAndReleased();
	}

	@Test
	public void endP2PSessionFailureLeavesTheState()
	{
		// No OpenSession was made here, so the engine cannot end the session; the state stays
		// incomming and no tone plays.
		acc.IP2PIncommingSession(10, sessionTypeCall, "+3120", "Anna", "");
		assertEquals(-1, acc.endP2PSession("Hang up"));

		assertEquals(P2PState.incomming, acc.getP2PState());
		assertEquals(-1, lastTone());
	}

	@Test
	public void userStateChangeResetsTheSession()
	{
		incoming(11);
		// Logging on changes the user state, which resets the session and broadcasts the reset
		// event type.
		UserAccount.getInstance().LogOn("anna", "secret");

		assertIdleAndReleased();
		assertEquals(AppCommunicationControl.P2PEventType.reset.getValue(), lastP2P().getIntExtra(VALUE + "P2P_EVENT_TYPE", -1));
	}

	@Test
	public void abortAllCallsEndsSessionVoipAndCallBackUnderOneLockHold()
	{
		// A VoIP call, a Phone2Phone callback and a P2P session are all active before
		// abortAllCalls runs.
		assertTrue(acc.startVoipCall("+3130", "Bob", null));
		acc.startPhone2PhoneCall("+3140", "Cid");
		int callBack = acc.phone2PhoneCallId;
		incoming(12);

		acc.abortAllCalls();

		// The shared lock must not be left held once every call has been ended.
		assertFalse(CLock.getInstance().isHeldByCurrentThread());
		assertFalse(acc.isCallInProgress());
		assertFalse(Phone2PhoneControl.getInstance().IsActive(callBack));
		assertEquals(-1, P2P.getInstance().EndSession(12, "again"));
		assertIdleAndReleased();
	}

	@Test
	public void callStatisticsWriteTheCallLogAndAskForPermission()
	{
		// The activity must exist so that the app can ask it for the call-log permission, with
		// request code 9.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Accepting a session writes an outgoing entry (CallLog type 2).
		acc.IP2PSessionAccepted(13, sessionTypeCall, "+3101", "");
		acc.IP2PCallStatistics(sessionTypeCall, "+3102", "Anna", SessionResult.Accepted);
		acc.IP2PCallStatistics(sessionTypeCall, "+3103", "Anna", SessionResult.AcceptedOtherDevice);
		acc.IP2PCallStatistics(sessionTypeCall, "+3104", "Anna", SessionResult.Missed);
		acc.IP2PCallStatistics(sessionTypeCall, "+3105", "Anna", SessionResult.Reject);
		acc.IP2PCallStatistics(sessionTypeCall, "+3106", "Anna", SessionResult.Other);
		acc.IP2PCallStatistics(sessionTypeMessage, "+3107", "Anna", SessionResult.Accepted);

		StringBuilder log = new StringBuilder();
		for (ShadowContentResolver.InsertStatement s : shadowOf(app.getContentResolver()).getInsertStatements())
			if (s.getUri().equals(CallLog.Calls.CONTENT_URI))
				log.append(s.getContentValues().getAsString(CallLog.Calls.NUMBER)).append('=')
					.append(s.getContentValues().getAsInteger(CallLog.Calls.TYPE)).append(' ');
		// Accepted and AcceptedOtherDevice are logged as incoming (1), Missed and Reject as missed
		// (3); the Other result and the message session write no entry.
		assertEquals("+3101=2 +3102=1 +3103=1 +3104=3 +3105=3 ", log.toString());
		assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);
	}
}
