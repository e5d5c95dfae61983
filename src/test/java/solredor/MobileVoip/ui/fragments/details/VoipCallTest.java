/*
 * Runs outgoing VoIP calls through the app's own wiring: the communication control, the engine
 * singletons and a real CallService bound into the app. setUp sets a caller ID and a voice-call
 * volume of 7 and builds MainActivity. dial starts a call from MainActivity and builds
 * CallActivity from the intent it launched. Tests then invoke the engine callbacks on the control,
 * such as Ringing, Connected, Charge, End and TotalCharge. They check the call state, broadcasts,
 * the foreground notification, call-log inserts, tones, dialogs and audio settings. The tests
 * refer to calls by ids 1, 2, 3 and so on in the order they were started.
 */
package solredor.MobileVoip.ui.fragments.details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.*;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import app.TestSupport;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.P2P.P2P;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import app.communication.AppCommunicationControl;
import app.communication.CallState;
import app.ui.fragments.details.DiagnoseFragment;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.services.CallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmsDiscount.R;

/** An outgoing VoIP call and the in-call screen, through the app's own wiring. */
@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {
	MobileApplication app;
	AppCommunicationControl acc;
	CallService service;
	MainActivity main;
	ActivityController<CallActivity> screen;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.freshApp();
		acc = app.communicationControl;
		// setupService creates the service and runs its onCreate.
		service = Robolectric.setupService(CallService.class);
		// Maps the service's component name to the binder from onBind, so a bindService call from
		// the app connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class), service.onBind(null));
		UserAccount.getInstance().SetCallerId("+31201234567");
		// A voice volume of 7 avoids the low-volume toast; the bluetooth test lowers it to 4 to
		// get that toast.
		audio().setStreamVolume(AudioManager.STREAM_VOICE_CALL, 7, 0);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	AudioManager audio() {
		return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	}

	CallActivity dial(String number, String name) {
		main.startCall(R.id.fab_voip_type, number, name);
		// The CallActivity intent is the next activity started by main, so dial must come right
		// after startCall, and it consumes that intent.
		screen = Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		idle(0);
		return screen.get();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	Intent last(String action) {
		// Keeps the last broadcast with the given action, or null if none was sent.
		Intent found = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				found = i;
		return found;
	}

	List<ContentValues> callLog() {
		List<ContentValues> entries = new ArrayList<>();
		// Keeps only inserts into CallLog.Calls, in insert order.
		for (ShadowContentResolver.InsertStatement s : shadowOf(app.getContentResolver()).getInsertStatements())
			if (s.getUri().equals(CallLog.Calls.CONTENT_URI))
				entries.add(s.getContentValues());
		return entries;
	}

	String text(int id) {
		return ((TextView) screen.get().findViewById(id)).getText().toString();
	}

	View view(int id) {
		return screen.get().findViewById(id);
	}

	int lastTone() {
		List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
		// Returns the type of the last tone played; this throws if no tone has been played.
		return tones.get(tones.size() - 1).type();
	}

	@Test
	public void startingCallHoldsItInEngineAndOpensCallScreen() {
		// Dialing keeps call 1 active in the engine and broadcasts the Dialing value. It also
		// locks the connection and makes the service foreground with notification id 1. That
		// notification's text is the number and its first action is the end-call broadcast.
		CallActivity call = dial("0612345678", "Alice");

		assertTrue(CallControl.getInstance().IsActive(1));
		assertEquals(CallState.Dialing, acc.getCallState());
		assertEquals(CallState.Dialing.getValue(), last("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE").getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1));
		assertTrue(app.connection.isLocked());
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("0612345678", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("MobibleVoipApplication_Broadcast_End_Call", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
		assertTrue(call.currentFragment instanceof ActiveCallFragment);
		assertTrue(call.currentFragment.isVisible());
	}

	@Test
	public void startVoipCallRefusesAndReportsEngineFailure() {
		UserAccount.getInstance().SetServiceAllowed("CallVoip", false);
		assertFalse(acc.startVoipCall("0612345678", "Alice", main));
		UserAccount.getInstance().SetServiceAllowed("CallVoip", true);
		acc.setCallBlocked(true);
		assertFalse(acc.startVoipCall("0612345678", "Alice", main));
		assertEquals(main.getString(R.string.AppCommunicationControl_StartCallBlockedState), ShadowToast.getTextOfLatestToast());
		acc.setCallBlocked(false);
		main.startCall(R.id.fab_voip_type, " ", null);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(CallState.Idle, acc.getCallState());
		assertNull(shadowOf(main).getNextStartedActivity());
		acc.startVoipCall("0612345678", "Alice", main);
		assertFalse(acc.startVoipCall("0687654321", "Bob", main));
		assertEquals(main.getString(R.string.AppCommunicationControl_StartCallInProgress), ShadowToast.getTextOfLatestToast());
		assertFalse(CallControl.getInstance().IsActive(2));
	}

	@Test
	public void engineProgressReachesStateNotificationChargeAndCallLog() {
		CallActivity call = dial("0612345678", "Alice");
		acc.Ringing(1);
		assertEquals(CallState.Ringing, acc.getCallState());
		// Connected sets the notification's time to the call start time and turns on its
		// chronometer.
		acc.Connected(1);
		assertEquals(acc.getCallStartTime().getTime(), shadowOf(service).getLastForegroundNotification().when);
		assertTrue(shadowOf(service).getLastForegroundNotification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
		// 150000 is shown as € 0.150 and 2500000 as € 2.500, that is, divided by 1 000 000 and
		// shown to three decimals.
		acc.Charge(1, 150000, 2500000, 60);
		Intent charge = last("finerae.MobileVoip.BroadcastId.CHARGE");
		assertEquals("\u20ac 0.150", charge.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE"));
		assertEquals("\u20ac 2.500", charge.getStringExtra("solredor.MobileVoip.Value.CHARGE"));

		acc.End(1, 1, "");
		// The duration of 65000 passed to TotalCharge is logged as 65, so it is divided by 1000.
		// Type 2 is the call log's outgoing type.
		acc.TotalCharge(1, true, 2500000, 65000);
		idle(1000);
		assertEquals(CallState.Ended, acc.getCallState());
		assertEquals(1, callLog().size());
		ContentValues entry = callLog().get(0);
		assertEquals("0612345678", entry.getAsString(CallLog.Calls.NUMBER));
		assertEquals("Alice", entry.getAsString(CallLog.Calls.CACHED_NAME));
		assertEquals(2, (int) entry.getAsInteger(CallLog.Calls.TYPE));
		assertEquals(65L, (long) entry.getAsLong(CallLog.Calls.DURATION));
		// The call screen is still open one second after the end and is finishing by 1.5 s, when
		// the foreground notification is gone too.
		assertFalse(call.isFinishing());
		idle(500);
		assertTrue(call.isFinishing());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void endMessageAndDiagnoseOutliveTheClosedCallScreen() {
		// The busy text registered under the busy resource string becomes the end dialog's
		// message.
		ErrorServerInfo.getInstance().SetText(app.getString(R.string.AppCommunicationControl_CallEndMessageBuzy), "Call ended", "Busy now");
		dial("0612345678", "Alice");
		view(R.id.imagebuttonmicrophone).performClick();
		// End cause 2 shows the busy dialog for call 1.
		acc.End(1, 2, "");
		idle(1500);
		// After the call screen is destroyed, the microphone is no longer muted and the busy
		// dialog is still showing.
		screen.pause().stop().destroy();
		assertFalse(audio().isMicrophoneMute());
		AlertDialog busy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Busy now", shadowOf(busy).getMessage());
		assertTrue(busy.isShowing());
		busy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(busy.isShowing());
		dial("0612345678", "Alice");
		// Cause 17 on the second call leaves DiagnoseFragment as MainActivity's current fragment
		// after the call screen closes.
		acc.End(2, 17, "");
		idle(1500);
		screen.pause().stop().destroy();
		assertEquals(DiagnoseFragment.class.getName(), main.getCurrentFragmentTag());
	}

	@Test
	public void eachEndCauseGivesItsToneDialogAndDiagnostics() {
		Resources res = app.getResources();
		String busy = res.getString(R.string.AppCommunicationControl_CallEndMessageBuzy);
		String noAnswer = res.getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer);
		ErrorServerInfo.getInstance().SetText(busy, "Call ended", "Busy now");
		ErrorServerInfo.getInstance().SetText(noAnswer, "Call ended", "Nobody answered");

		// End with id 0 is raised without any started call. Cause 2 plays the busy tone with the
		// busy message, and cause 3 plays the prompt tone with the no-answer message. Neither
		// opens a fragment.
		acc.End(0, 2, "");
		idle(0);
		assertEquals(ToneGenerator.TONE_SUP_BUSY, lastTone());
		assertEquals("Busy now", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		acc.End(0, 3, "");
		idle(0);
		assertEquals(ToneGenerator.TONE_PROP_PROMPT, lastTone());
		assertEquals("Nobody answered", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(main.getCurrentFragmentTag());
		// Logged on, cause 7 shows the buy-credit request.
		UserAccount.getInstance().LogOn("user", "secret");
		acc.End(0, 7, "");
		idle(0);
		assertEquals(res.getString(R.string.SettingsActivity_BuyCreditRequest_Buy_Credit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Causes 4, 5, 16 and 17 each open DiagnoseFragment. Popping the back stack first makes
		// each cause open it on its own.
		for (int cause : new int[] { 4, 5, 16, 17 }) {
			main.getSupportFragmentManager().popBackStackImmediate();
			acc.End(0, cause, "late");
			idle(0);
			assertEquals(DiagnoseFragment.class.getName(), main.getCurrentFragmentTag());
		}
	}

	@Test
	public void callEndedWithoutValidTotalChargeIsLoggedOnceAtItsOwnTime() throws Exception {
		// The first call gets a valid total charge and one log entry.
		acc.startVoipCall("0611111111", null, main);
		acc.Connected(1);
		acc.End(1, 1, "");
		acc.TotalCharge(1, true, 100, 1000);
		// The 5 ms sleep gives the second call a later start time, and its log entry keeps that
		// later date.
		Thread.sleep(5);
		acc.startVoipCall("0612345678", "Alice", main);
		acc.End(2, 2, "");
		// The second call first gets an invalid total charge, and its later valid one does not log
		// it again. So there are two entries, and the second has no duration.
		acc.TotalCharge(2, false, 0, 0);
		idle(0);
		acc.TotalCharge(2, true, 100, 1000);
		idle(0);
		assertEquals(2, callLog().size());
		assertNull(callLog().get(1).get(CallLog.Calls.DURATION));
		assertTrue(callLog().get(1).getAsLong(CallLog.Calls.DATE) > callLog().get(0).getAsLong(CallLog.Calls.DATE));
	}

	@Test
	public void userEndsCallOnceByButtonNotificationOrStopCall() throws Exception {
		dial("0612345678", "Alice");
		view(R.id.imagebuttonmicrophone).performClick();
		view(R.id.imagebuttonspeaker).performClick();
		// Two clicks on end call end it only once, with one EndCall analytics event and one log
		// entry. The mute and speaker set during the call are reset, the prompt tone plays and the
		// connection is unlocked.
		view(R.id.fab_end_call).performClick();
		view(R.id.fab_end_call).performClick();
		idle(0);
		assertFalse(audio().isMicrophoneMute() || audio().isSpeakerphoneOn());
		assertFalse(CallControl.getInstance().IsActive(1));
		assertEquals(1, app.getAnalytics().events.stream().filter(e -> e.contains("|EndCall|")).count());
		assertEquals(CallState.Idle, acc.getCallState());
		assertEquals(ToneGenerator.TONE_PROP_PROMPT, lastTone());
		assertFalse(app.connection.isLocked());
		assertEquals(1, callLog().size());
		assertNull(shadowOf(service).getLastForegroundNotification());

		acc.startVoipCall("0687654321", "Bob", main);
		// Sending the notification's end action ends call 2 the same way.
		shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
		idle(0);
		assertFalse(CallControl.getInstance().IsActive(2));
		assertEquals(CallState.Idle, acc.getCallState());
		assertEquals(2, callLog().size());
		assertNull(shadowOf(service).getLastForegroundNotification());

		acc.startVoipCall("0687654321", "Bob", main);
		acc.stopCall();
		// After stopCall, a late TotalCharge for call 3 still sets its duration: 9000 gives 9.
		acc.TotalCharge(3, true, 100, 9000);
		idle(0);
		assertEquals(9L, (long) callLog().get(2).getAsLong(CallLog.Calls.DURATION));
		assertNull(shadowOf(service).getLastForegroundNotification());

		acc.startVoipCall("0611111111", null, main);
		// Ending call 4 in the engine first makes stopCall fail. The control logs "StopCall
		// failed" under tag VPO, the state becomes Ended, and a fourth log entry is still written.
		CallControl.getInstance().EndCall(4);
		acc.stopCall();
		idle(0);
		assertEquals(CallState.Ended, acc.getCallState());
		assertTrue(ShadowLog.getLogsForTag("VPO").get(0).msg.startsWith("StopCall failed"));
		assertEquals(4, callLog().size());
	}

	@Test
	public void carrierLineStopsCallsAndBroadcastsBusy() {
		ShadowTelephonyManager line = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		dial("0612345678", "Alice");
		P2P.getInstance().OpenSession(7);
		acc.IP2PIncommingSession(7, IP2P.SessionType.sessionTypeCall, "0699999999", "Carol", "");
		// A carrier call going off-hook ends the VoIP call and closes the P2P session, so ending
		// it again returns -1. It also broadcasts busy as true.
		line.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(CallControl.getInstance().IsActive(1));
		assertEquals(-1, P2P.getInstance().EndSession(7, ""));
		assertTrue(last("solredor.MobileVoip.Value.PHONE_BUSY").getBooleanExtra("solredor.MobileVoip.Value.PHONE_BUSY", false));
		// Going back to idle broadcasts busy as false.
		line.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(last("solredor.MobileVoip.Value.PHONE_BUSY").getBooleanExtra("solredor.MobileVoip.Value.PHONE_BUSY", true));
		int sent = shadowOf(app).getBroadcastIntents().size();
		// Two ringing reports send two broadcasts, both busy true, so repeated states are not
		// collapsed.
		line.setCallState(TelephonyManager.CALL_STATE_RINGING);
		line.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(last("solredor.MobileVoip.Value.PHONE_BUSY").getBooleanExtra("solredor.MobileVoip.Value.PHONE_BUSY", false));
		assertEquals(sent + 2, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void audioDeviceStoppedEndsAndLogsCall() {
		dial("0612345678", "Alice");
		acc.Connected(1);
		// A stopped audio device ends the connected call, returns the state to Idle, logs the call
		// and removes the notification.
		acc.onAudioDeviceStopped("no microphone");
		idle(0);
		assertFalse(CallControl.getInstance().IsActive(1));
		assertEquals(CallState.Idle, acc.getCallState());
		assertEquals("0612345678", callLog().get(0).getAsString(CallLog.Calls.NUMBER));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times every 10 ms, about five seconds, and returns the condition's final
		// value.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		return condition.getAsBoolean();
	}

	@Test
	public void udpMonitorReportsDisruptionUntilRetryUnlessCallEnds() throws Exception {
		// With these settings, a call stopped at once leaves no disruption after 500 ms. A live
		// call then sees disruption set and later cleared, and a first argument of 0 leaves no
		// monitor.
		acc.createUdpMonitor(300, 800);
		acc.startVoipCall("0612345678", "Alice", main);
		acc.stopCall();
		Thread.sleep(500);
		assertFalse(app.connection.isUdpDisrupted());
		acc.startVoipCall("0612345678", "Alice", main);
		assertTrue(waitFor(() -> app.connection.isUdpDisrupted()));
		assertTrue(waitFor(() -> !app.connection.isUdpDisrupted()));
		acc.createUdpMonitor(0, 800);
		assertNull(acc.getUdpMonitor());
	}

	@Test
	public void sessionStatisticsWriteIncomingAndMissedEntries() {
		// Accepted writes the incoming type 1; Missed writes the missed type 3 with the name and a
		// positive date.
		acc.IP2PCallStatistics(IP2P.SessionType.sessionTypeCall, "0699999999", "Carol", IP2P.SessionResult.Accepted);
		acc.IP2PCallStatistics(IP2P.SessionType.sessionTypeCall, "0699999999", "Carol", IP2P.SessionResult.Missed);
		assertEquals(1, (int) callLog().get(0).getAsInteger(CallLog.Calls.TYPE));
		assertEquals(3, (int) callLog().get(1).getAsInteger(CallLog.Calls.TYPE));
		assertEquals("Carol", callLog().get(1).getAsString(CallLog.Calls.CACHED_NAME));
		assertTrue(callLog().get(1).getAsLong(CallLog.Calls.DATE) > 0);
	}

	@Test
	public void initializeStoresFirstVerificationId() {
		String id = app.preferences.getString("VerificationAppIdentity", null);
		// The fresh application already holds a VerificationAppIdentity of 36 characters.
		assertEquals(36, id.length());
	}

	@Test
	public void inCallScreenShowsCallAndKeepsChargesAndHeadsetAcrossRecreation() throws Exception {
		dial("0612345678", "Alice");
		// When the call opens, the screen shows the name and number, a zero duration and the
		// Dialing state, with the charge hidden and no toast.
		assertEquals("Alice", text(R.id.number_or_name));
		assertEquals("0612345678", text(R.id.number));
		assertEquals("0:00:00", text(R.id.textviewduration));
		assertEquals("Dialing", text(R.id.textviewCallingState));
		assertEquals(View.GONE, view(R.id.textviewCallingCharge).getVisibility());
		assertNull(ShadowToast.getTextOfLatestToast());
		acc.Connected(1);
		idle(0);
		// Pausing and resuming while connected must not lose the updates that follow.
		screen.pause().resume();
		acc.Charge(1, 150000, 2500000, 60);
		// A quality value of 7 is shown as a rating of 4.
		app.sendBroadcast(new Intent("finerae.MobileVoip.BroadcastId.QUALITY").putExtra("solredor.MobileVoip.Value.QUALITY_INT", 7));
		// Sets the private callStartTime to 3725000 ms ago by reflection. 3725 s is 1 h 2 min 5 s,
		// so the display reads 1:02:05 after 1.5 s of updates.
		java.lang.reflect.Field start = AppCommunicationControl.class.getDeclaredField("callStartTime");
		start.setAccessible(true);
		start.set(acc, new Date(System.currentTimeMillis() - 3725000));
		idle(1500);
		assertEquals("1:02:05", text(R.id.textviewduration));
		assertEquals("Connected", text(R.id.textviewCallingState));
		assertEquals("\u20ac 0.150", text(R.id.textviewConnectionFee));
		assertEquals("\u20ac 2.500", text(R.id.textviewCallingCharge));
		assertEquals(4, ((RatingBar) view(R.id.call_quality_value)).getRating(), 0);

		view(R.id.imagebuttonspeaker).performClick();
		// Plugging in a headset turns the speaker off.
		app.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
		idle(0);
		assertFalse(audio().isSpeakerphoneOn());
		// After recreation the new fragment still knows the headset is in use and still shows the
		// last charge.
		screen.recreate();
		idle(0);
		assertTrue(((ActiveCallFragment) screen.get().currentFragment).headsetInUse);
		assertEquals("\u20ac 2.500", text(R.id.textviewCallingCharge));
	}

	@Test
	public void inCallControlsReachAudioEngineAndKeypad() {
		CallActivity call = dial("0612345678", "Alice");
		// Muting sets both the audio manager and the button's selected state.
		view(R.id.imagebuttonmicrophone).performClick();
		assertTrue(audio().isMicrophoneMute());
		assertTrue(view(R.id.imagebuttonmicrophone).isSelected());
		view(R.id.imagebuttonspeaker).performClick();
		assertTrue(audio().isSpeakerphoneOn());
		// The keypad button shows the DTMF pane and hides the call info.
		view(R.id.imagebuttondialer2).performClick();
		assertEquals(View.VISIBLE, view(R.id.dtmf_pane).getVisibility());
		assertEquals(View.GONE, view(R.id.callinfo).getVisibility());
		// Keypad digits reach the engine's DTMF for call 1 and are appended to the shown number.
		view(R.id.imagebutton5).performClick();
		view(R.id.imagebuttonpound).performClick();
		assertEquals("5#", CallControl.getInstance().GetDtmf(1));
		assertEquals("06123456785#", text(R.id.number));
		// The call-type button stores fab_call_back_type as iCalltype in MainActivity's
		// preferences.
		view(R.id.fab_selected_call_type).performClick();
		assertEquals(R.id.fab_call_back_type, main.getPreferences(0).getInt("iCalltype", 0));
		// Hiding the active call starts MainActivity.
		view(R.id.fab_hide_active_call).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(call).getNextStartedActivity().getComponent().getClassName());
		// At voice volume 0, a microphone click opens VolumeControlFragment.
		audio().setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
		view(R.id.imagebuttonmicrophone).performClick();
		idle(0);
		assertEquals(VolumeControlFragment.class.getName(), call.getCurrentFragmentTag());
		// Recreating the screen, a charge update, and saving state after stop must all pass
		// without an exception.
		screen.recreate();
		acc.Charge(1, 150000, 2500000, 60);
		idle(0);
		screen.pause().stop().saveInstanceState(new Bundle());
	}

	@Test
	public void bluetoothProximityAndLowVolumeFollowAndroid() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor near = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// The proximity sensor's range is 5; a reading of 0 turns the screen brightness off and a
		// reading of 5 restores it.
		shadowOf(near).setMaximumRange(5);
		shadowOf(sensors).addSensor(near);
		audio().setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
		CallActivity call = dial("0612345678", "Alice");
		// A starting voice volume of 4 gives the low-volume toast.
		assertEquals(app.getString(R.string.VolumeControlActivity_ToastLowVolume), ShadowToast.getTextOfLatestToast());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(near, new float[] { 0 }).build());
		idle(0);
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF, call.getWindow().getAttributes().screenBrightness, 0);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(near, new float[] { 5 }).build());
		idle(0);
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, call.getWindow().getAttributes().screenBrightness, 0);

		// The bluetooth row starts hidden.
		assertEquals(View.GONE, view(R.id.linearLayoutBluetooth).getVisibility());
		ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
		// With bluetooth enabled but no headset connected, the bluetooth button stays disabled.
		bluetooth.setEnabled(true);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		idle(0);
		assertFalse(view(R.id.imagebuttonbluetooth).isEnabled());
		// Once a headset profile is connected, the button is enabled. Choosing bluetooth after the
		// speaker turns SCO on, selects the button and turns the speaker off.
		bluetooth.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		idle(0);
		assertTrue(view(R.id.imagebuttonbluetooth).isEnabled());
		view(R.id.imagebuttonspeaker).performClick();
		view(R.id.imagebuttonbluetooth).performClick();
		assertTrue(audio().isBluetoothScoOn());
		assertTrue(view(R.id.imagebuttonbluetooth).isSelected());
		assertFalse(audio().isSpeakerphoneOn());
	}

	/** The phone's contacts, holding one contact with a 3 x 3 photo. */
	public static class Contacts extends ContentProvider {
		/**
		 * Served in the data15 column of every row this provider returns.
		 */
		static byte[] photo;

		public boolean onCreate() { return true; }

		/**
		 * Answers every query with one row, whatever the URI or selection: data15 gets the photo,
		 * _id gets 1, and every other column gets "Alice".
		 */
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
				row[i] = columns[i].equals("data15") ? photo : columns[i].equals("_id") ? (Object) 1 : "Alice";
			cursor.addRow(row);
			return cursor;
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Test
	public void contactAvatarShownAndNumberAloneWhenNameIsNumber() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 3 × 3 PNG whose width the avatar assertion reads back.
		Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Contacts.photo = png.toByteArray();
		// Registers the provider under the com.android.contacts authority, so contact lookups
		// reach it.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		// When the name equals the number, the number is shown once in the name field, the number
		// view is invisible, and the contact photo becomes the avatar.
		dial("0612345678", "0612345678");
		assertEquals("0612345678", text(R.id.number_or_name));
		assertEquals(View.INVISIBLE, view(R.id.number).getVisibility());
		assertEquals(3, ((BitmapDrawable) ((ImageView) view(R.id.avatar)).getDrawable()).getBitmap().getWidth());
	}
}
