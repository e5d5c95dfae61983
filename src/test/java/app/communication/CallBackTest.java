/*
 * Drives call-back calls through the UI and the communication control in Robolectric. Each test
 * gets a fresh application, the CallService bound in-process and MainActivity set up. Calls are
 * then started from the activity or the control, and engine callbacks are invoked directly. Checks
 * come after idle(), because dialogs, broadcasts and screen updates are posted to the main looper.
 * Dialogs are compared as title|message.
 */
package app.communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl.EndCause;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import app.TestSupport;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.services.CallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.Phone2PhoneCallFragment;
import solredor.SmsDiscount.R;

/** Call-back calls through the engine's Phone2PhoneControl, and the caller-id checks. */
@RunWith(RobolectricTestRunner.class)
public class CallBackTest
{
	/**
	 * ID is the user's own number, used as the caller id and the A side; TO is the number called,
	 * the B side.
	 */
	static final String ID = "+31611111111", TO = "+4412345";
	MobileApplication app;
	AppCommunicationControl acc;
	MainActivity main;
	CallService service;

	@Before
	public void setUp() throws Exception
	{
		app = TestSupport.freshApp();
		acc = app.communicationControl;
		// The service is created first and its binder registered, so a bindService to CallService
		// from the app gets this instance.
		service = Robolectric.setupService(CallService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class), service.onBind(null));
		// setup runs the activity through its start lifecycle; idle then delivers what that
		// posted.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(AlertDialog d)
	{
		// Title and message are joined with '|' so one assertEquals checks both.
		return shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(AlertDialog d, int button)
	{
		d.getButton(button).performClick();
		idle();
	}

	/** The call-back as the caller-id list starts it, with the call screen it opens. */
	CallActivity callBack()
	{
		// With the caller id given, no picker appears and the call screen intent is started at
		// once.
		main.startCall(R.id.fab_call_back_type, TO, "Bob", ID);
		Intent screen = shadowOf(main).getNextStartedActivity();
		assertTrue(screen.getBooleanExtra("callback", false));
		// Robolectric only records started activities, so the call screen is built from the
		// recorded intent.
		CallActivity call = Robolectric.buildActivity(CallActivity.class, screen).setup().get();
		idle();
		return call;
	}

	@Test
	public void pickingCallerIdStartsCallBack()
	{
		// With one caller id the picker lists it followed by "Not listed"; picking index 0 starts
		// the call with that id as the A side.
		UserAccount.getInstance().AddCallerId(ID);
		main.startCall(R.id.fab_call_back_type, TO, "Bob");
		idle();
		assertEquals(Arrays.asList(ID, "Not listed"), Arrays.asList(shadowOf(dialog()).getItems()));
		shadowOf(dialog()).clickOnItem(0);
		idle();
		IPhone2PhoneControl.CallInformation info = acc.getPhone2PhoneInformation();
		assertEquals(ID, info.ASideInfo.Nr);
		assertEquals(TO, info.BSideInfo.Nr);
		assertEquals(CallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notListedOrNoCallerIdsAsksToAddOne()
	{
		// With no caller id at all the hint shows directly; later, choosing "Not listed" at index
		// 1 leads to the same hint.
		main.startCall(R.id.fab_call_back_type, TO, "Bob");
		idle();
		String hint = "Hint|" + main.getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage);
		assertEquals(hint, text(dialog()));
		UserAccount.getInstance().AddCallerId(ID);
		main.startCall(R.id.fab_call_back_type, TO, "Bob");
		idle();
		shadowOf(dialog()).clickOnItem(1);
		idle();
		assertEquals(hint, text(dialog()));
		// Positive opens the caller-id screen, and no call is started.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("app.ui.fragments.details.CallerIdFragment", main.getCurrentFragmentTag());
		assertNull(acc.getPhone2PhoneInformation());
	}

	@Test
	public void startedCallLocksNetworkNotifiesAndShowsScreen()
	{
		CallActivity call = callBack();
		// A started call keeps the network locked and runs the service in the foreground:
		// notification id 2, text "A - B", first action End call.
		assertTrue(app.connection.isLocked());
		assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(ID + " - " + TO, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("End call", n.actions[0].title.toString());
		assertTrue(call.currentFragment instanceof Phone2PhoneCallFragment);
		assertEquals(ID, text(call, R.id.a_number));
		assertEquals(TO, text(call, R.id.b_number));
	}

	@Test
	public void startRefusals()
	{
		// Each refusal leaves no call: service not allowed, then call blocked with a toast, then
		// an empty A number with support code -1.
		UserAccount.getInstance().SetServiceAllowed("CallBack", false);
		acc.startPhone2PhoneCall(ID, TO);
		assertNull(acc.getPhone2PhoneInformation());
		UserAccount.getInstance().SetServiceAllowed("CallBack", true);
		String blocked = main.getString(R.string.AppCommunicationControl_StartCallBlockedState);
		acc.setCallBlocked(true);
		acc.startPhone2PhoneCall(ID, TO);
		assertEquals(blocked, ShadowToast.getTextOfLatestToast());
		assertNull(acc.getPhone2PhoneInformation());
		acc.setCallBlocked(false);
		acc.startPhone2PhoneCall("", TO);
		assertEquals("The call could not be started (support code -1).", ShadowToast.getTextOfLatestToast());
		// This start succeeds, so the next one meets an active call.
		acc.startPhone2PhoneCall(ID, TO);
		// Reset so the toast checked next can only come from the second start.
		ShadowToast.reset();
		acc.startPhone2PhoneCall(ID, "+4400");
		assertEquals(blocked, ShadowToast.getTextOfLatestToast());
		// The second start shows the blocked toast and leaves the first call's B side in place.
		assertEquals(TO, acc.getPhone2PhoneInformation().BSideInfo.Nr);
	}

	@Test
	public void callUpdateReachesBroadcastAndScreen()
	{
		CallActivity call = callBack();
		IPhone2PhoneControl.CallInformation info = acc.getPhone2PhoneInformation();
		// The engine's own CallInformation is changed in place and passed back through the update
		// callback for call 1.
		info.ASideInfo.State = IPhone2PhoneControl.SideState.Connected;
		info.ASideInfo.ConnectedSecs = 65;
		info.ASideInfo.Charge = new IPhone2PhoneControl.ChargeInfo();
		info.ASideInfo.Charge.SetupCharge = 150000;
		info.BSideInfo.State = IPhone2PhoneControl.SideState.Ringing;
		acc.IPhone2PhoneControlCallUpdate(1, info);
		idle();
		// The last broadcast sent is the UPDATE built from that information.
		Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		String prefix = "solredor.MobileVoip.Phone2Phone.";
		assertEquals(ID, update.getStringExtra(prefix + "ANR"));
		assertEquals(65, update.getIntExtra(prefix + "ACONNECTEDSECS", 0));
		assertEquals(150000, update.getLongExtra(prefix + "ASETUP", 0));
		// With no charge on B, CHARGEVALID is false and no SETUP extra is put at all.
		assertFalse(update.getBooleanExtra(prefix + "BCHARGEVALID", true));
		assertFalse(update.hasExtra(prefix + "BSETUP"));
		assertEquals(IPhone2PhoneControl.SideState.Ringing.getId(), update.getIntExtra(prefix + "BSTATE", -1));
		// 65 seconds show as 01:05 after the state name; B, with no connected seconds, shows the
		// name only.
		assertEquals("Connected 01:05", text(call, R.id.a_state));
		assertEquals("Ringing", text(call, R.id.b_state));
		assertTrue(text(call, R.id.charge_info).startsWith(ID + ": € 0.150 + "));
	}

	@Test
	public void callEndLogsBroadcastsShowsCauseAndClosesScreen()
	{
		String ended = "Call ended|", failed = "The call failed.|";
		// Each end cause with its expected title|message: Normal and NoAnswer count as ended, the
		// other three as failed.
		Object[][] causes = { { EndCause.Normal, ended + "The call has ended." }, { EndCause.NoAnswer, ended + "There was no answer." },
				{ EndCause.InvalidNumber, failed + "The number you called is not valid." },
				{ EndCause.ServiceNotAllowdForThisLabel, failed + "This service is not available for your account." },
				{ EndCause.SystemFailure, failed + "The service is not available at the moment. Please try again later." } };
		for (Object[] c : causes)
		{
			// No call is running yet, and the end dialog still appears for each cause.
			acc.IPhone2PhoneControlCallEnd(1, (EndCause) c[0], IPhone2PhoneControl.EndLocation.Server);
			idle();
			assertEquals(c[1], text(dialog()));
		}
		AlertDialog last = dialog();
		// BalanceTooLow brings no new dialog: the latest one is still the previous dialog.
		acc.IPhone2PhoneControlCallEnd(1, EndCause.BalanceTooLow, IPhone2PhoneControl.EndLocation.Server);
		idle();
		assertSame(last, dialog());
		CallActivity call = callBack();
		// A second call-back to another number while one is active; the log entry checked below
		// still holds TO.
		main.startCall(R.id.fab_call_back_type, "+4499999", "Carol", ID);
		// Busy from the B side: END carries the cause and location ids, the call is logged, and
		// the screen closes.
		acc.IPhone2PhoneControlCallEnd(1, EndCause.Busy, IPhone2PhoneControl.EndLocation.BSide);
		idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent end = sent.get(sent.size() - 1);
		assertEquals("solredor.MobileVoip.Phone2Phone.END", end.getAction());
		assertEquals(EndCause.Busy.getId(), end.getIntExtra("solredor.MobileVoip.Phone2Phone.ENDCAUSE", -1));
		assertEquals(IPhone2PhoneControl.EndLocation.BSide.getId(), end.getIntExtra("solredor.MobileVoip.Phone2Phone.ENDLOCATION", -1));
		// The call log entry shows up as an insert into the content resolver.
		List<ShadowContentResolver.InsertStatement> log = shadowOf(app.getContentResolver()).getInsertStatements();
		assertEquals(TO, log.get(log.size() - 1).getContentValues().get(CallLog.Calls.NUMBER));
		assertEquals("Call ended|The number you called is busy.", text(dialog()));
		assertTrue(call.isFinishing());
		assertFalse(app.connection.isLocked());
		// After END the network is unlocked, the call information cleared and the foreground
		// notification gone.
		assertNull(acc.getPhone2PhoneInformation());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void userEndsCallByNotificationOrStopCallBack() throws Exception
	{
		CallActivity call = callBack();
		// Firing the notification's End call action ends call 1; the second half repeats the same
		// checks for stopCallBack on call 2.
		shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
		idle();
		assertFalse(Phone2PhoneControl.getInstance().IsActive(1));
		assertFalse(app.connection.isLocked());
		assertTrue(call.isFinishing());
		assertNull(shadowOf(service).getLastForegroundNotification());
		call = callBack();
		acc.stopCallBack();
		idle();
		assertFalse(Phone2PhoneControl.getInstance().IsActive(2));
		assertNull(acc.getPhone2PhoneInformation());
		assertTrue(call.isFinishing());
		assertNull(shadowOf(service).getLastForegroundNotification());
		// With no call-back active, endPhone2PhoneCall leaves a lock taken here in place.
		app.connection.lockNetwork();
		acc.endPhone2PhoneCall();
		assertTrue(app.connection.isLocked());
	}

	@Test
	public void missingCallerIdWarnsOnceAndLaterRestartsCall()
	{
		// With anonymous calls allowed, a VoIP call without a caller id warns: the dialog appears,
		// calleridwarned is stored and the call waits in Idle.
		app.getSharedPreferences("anonymous_callerid", 0).edit().putBoolean("Allowed", true).commit();
		main.startCall(R.id.fab_voip_type, TO, "Bob");
		idle();
		assertEquals("Caller ID|" + main.getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall), text(dialog()));
		assertTrue(app.preferences.getBoolean("calleridwarned", false));
		assertEquals(CallState.Idle, acc.getCallState());
		// Negative goes on with the call: the state becomes Dialing and the call screen is
		// started.
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(CallState.Dialing, acc.getCallState());
		assertEquals(CallActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void callerIdCheckRules()
	{
		// true goes with the dialog and the call staying Idle; false lets the call go ahead.
		assertTrue(acc.checkCallerIdBeforeCall(R.id.fab_voip_type, TO, "Bob"));
		assertEquals("Caller ID|" + main.getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous), text(dialog()));
		assertEquals("Cancel", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Positive opens the caller-id screen instead of calling.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("app.ui.fragments.details.CallerIdFragment", main.getCurrentFragmentTag());
		assertEquals(CallState.Idle, acc.getCallState());
		// With a caller id set, the check lets the call go ahead.
		UserAccount.getInstance().SetCallerId(ID);
		assertFalse(acc.checkCallerIdBeforeCall(R.id.fab_voip_type, TO, "Bob"));
		UserAccount.getInstance().SetCallerId("");
		// Without a caller id but with this application type the call still goes ahead, and
		// calleridwarned is true afterwards.
		app.preferences.putString("ApplicationType", "Callmi");
		assertFalse(acc.checkCallerIdBeforeCall(R.id.fab_voip_type, TO, "Bob"));
		assertTrue(app.preferences.getBoolean("calleridwarned", false));
	}
}
