/*
 * Exercises SMS sending through the app's communication control against the engine singletons.
 * Each test starts from a fresh application with a logged-on account and a caller ID, then sends
 * with sendSms. It feeds engine results back through ISmsResult and reads the stored history with
 * a new SmsStore, so the check is what a later read of the database would see. The caller-ID test
 * builds a MainActivity first, then drives the warning dialogs by idling the main looper around
 * each click. The last test checks the four figures getSmsInfo fills in for GSM, extended and
 * non-GSM texts.
 */
package app.communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import JavaVoipCommonCodebaseItf.Sms.ISms.SmsResult;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import app.TestSupport;
import app.communication.SmsHistory.SmsEntry.SmsStatus;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.ResultCode;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmsDiscount.R;

/** Sending SMS through AppCommunicationControl, the engine's results, counts and the history. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest
{
	private MobileApplication app;
	private AppCommunicationControl acc;

	@Before
	public void setUp() throws Exception
	{
		// Every test gets a new application from TestSupport.freshApp. Every send and engine
		// result below goes through its communication control.
		app = TestSupport.freshApp();
		acc = app.communicationControl;
		// Logging on and setting a caller ID lets sends pass the account checks. Tests that want a
		// refusal change the service flag or clear the caller ID afterwards.
		UserAccount.getInstance().LogOn("anna", "secret");
		UserAccount.getInstance().SetCallerId("+3111");
	}

	private ResultCode send(String... numbers)
	{
		// Each number becomes an SmsContact with "N" plus the number as its second argument. Every
		// send uses the text "Hi" and passes null as the third argument.
		ArrayList<SmsContact> to = new ArrayList<>();
		for (String n : numbers)
			to.add(new SmsContact(n, "N" + n));
		return acc.sendSms(to, "Hi", null);
	}

	/** The history as a new start of the app reads it from its database. */
	private String history()
	{
		StringBuilder s = new StringBuilder();
		// Each entry is written as number, direction and status followed by ';'. With no entries
		// the result is the empty string, which the refusal test compares against.
		for (SmsHistory.SmsEntry e : new SmsStore(app).getHistory())
			s.append(e.number).append(' ').append(e.direction).append(' ').append(e.status).append(';');
		return s.toString();
	}

	private AlertDialog dialog()
	{
		// Idling first lets dialogs posted by the code under test be shown before the latest one
		// is taken.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog d, int button)
	{
		d.getButton(button).performClick();
		// Idling after the click lets whatever the button posted, such as a broadcast or a
		// follow-up dialog, run before the test looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> broadcasts()
	{
		List<String> actions = new ArrayList<>();
		// Collects the action of every broadcast the application has sent, in order, so tests can
		// check membership.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			actions.add(i.getAction());
		return actions;
	}

	@Test
	public void sendSmsSendsEachRecipientAndTheResultUpdatesTheHistory()
	{
		assertEquals(ResultCode.eNoError, send("+3120", "+3130"));
		// Two recipients give two engine sends in recipient order, each written as number, colon
		// and text.
		assertEquals(Arrays.asList("+3120: Hi", "+3130: Hi"), Sms.getInstance().GetSent());

		// A result for id 2 changes only the second entry to sendResponseSuccess; the first keeps
		// sendRequestSuccess. Results therefore reach entries by an id that numbers the recipients
		// from 1.
		acc.ISmsResult(2, SmsResult.Success, "");
		assertEquals("+3120 outgoing sendRequestSuccess;+3130 outgoing sendResponseSuccess;", history());
	}

	@Test
	public void sendSmsRefusalsAndEngineFailures()
	{
		// With the SendMessage service refused, and again with no recipients, sendSms returns
		// eUnknownError and stores nothing.
		UserAccount.getInstance().SetServiceAllowed("SendMessage", false);
		assertEquals(ResultCode.eUnknownError, send("+3120"));
		UserAccount.getInstance().SetServiceAllowed("SendMessage", true);
		assertEquals(ResultCode.eUnknownError, send());
		assertEquals("", history());

		// A blank number fails on its own: the first recipient is still sent and stored as
		// sendRequestSuccess, and the blank one is stored with its blank number as
		// sendRequestFailed. The overall result is eUnknownError.
		assertEquals(ResultCode.eUnknownError, send("+3120", " "));
		assertEquals(Arrays.asList("+3120: Hi"), Sms.getInstance().GetSent());
		assertEquals("+3120 outgoing sendRequestSuccess; outgoing sendRequestFailed;", history());
	}

	@Test
	public void missingCallerIdWarnsOnceThenSends()
	{
		// The activity is built before the caller ID is cleared, so the warning dialog has a
		// screen to appear on.
		Robolectric.buildActivity(MainActivity.class).setup();
		UserAccount.getInstance().SetCallerId("");

		// The first send without a caller ID sends nothing, returns eUnknownError and records the
		// smswarned preference.
		assertEquals(ResultCode.eUnknownError, send("+3120"));
		assertTrue(Sms.getInstance().GetSent().isEmpty());
		assertTrue(new AppPreferences(app).getBoolean("smswarned", false));
		AlertDialog warning = dialog();
		assertEquals(app.getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle), shadowOf(warning).getTitle());
		// The positive button broadcasts a caller-ID request; the same dialog is then used again
		// for its negative button.
		click(warning, DialogInterface.BUTTON_POSITIVE);
		assertTrue(broadcasts().contains("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED"));

		// The negative button opens a second dialog whose message names the logged-on user. Its
		// positive button broadcasts the no-caller-ID send action.
		click(warning, DialogInterface.BUTTON_NEGATIVE);
		AlertDialog second = dialog();
		assertTrue(shadowOf(second).getMessage().toString().contains("anna"));
		click(second, DialogInterface.BUTTON_POSITIVE);
		assertTrue(broadcasts().contains("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID"));

		// Once warned, the next send goes through although the caller ID is still empty, giving
		// exactly one engine send.
		assertEquals(ResultCode.eNoError, send("+3120"));
		assertEquals(1, Sms.getInstance().GetSent().size());
	}

	@Test
	public void failedResultShowsTheErrorAndLowBalanceOffersCredit()
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		// ErrorServerInfo texts registered under these resource strings supply the failure
		// dialog's title and message.
		ErrorServerInfo.getInstance().SetText(app.getString(R.string.VCCBError_title), "Not sent", null);
		ErrorServerInfo.getInstance().SetText(app.getString(R.string.VCCBError_default), null, "Try later");
		send("+3120", "+3130");

		// A Failed result for id 1 shows that error dialog. A BalanceTooLow result for id 2 shows
		// the buy-credit dialog instead, and both entries end as sendResponseFailed.
		acc.ISmsResult(1, SmsResult.Failed, "x");
		AlertDialog error = dialog();
		assertEquals("Not sent", shadowOf(error).getTitle());
		assertEquals("Try later", shadowOf(error).getMessage());

		acc.ISmsResult(2, SmsResult.BalanceTooLow, "x");
		assertEquals(app.getString(R.string.AppUserControl_ShowBuyCreditDialogTitle), shadowOf(dialog()).getTitle());
		assertEquals("+3120 outgoing sendResponseFailed;+3130 outgoing sendResponseFailed;", history());
	}

	@Test
	public void smsInfoCountsGsmAndOtherTexts()
	{
		SmsInfo info = new SmsInfo();
		// The arrays are messageCount, characterCount, charactersLeft and charactersPerMessage.
		// "Hello" is 5 GSM characters of 160, leaving 155.
		acc.getSmsInfo("Hello", 0, info);
		assertArrayEquals(new int[] { 1, 5, 155, 160 }, counts(info));
		// The euro sign counts as 2: the 6 characters of "Hello " plus 2 make 8, leaving 152 of
		// 160.
		acc.getSmsInfo("Hello \u20ac", 0, info);
		assertArrayEquals(new int[] { 1, 8, 152, 160 }, counts(info));
		// A character outside the GSM set switches to 70 per message: 7 characters leave 63.
		acc.getSmsInfo("Hello \u0416", 0, info);
		assertArrayEquals(new int[] { 1, 7, 63, 70 }, counts(info));
		// 161 characters need two parts of 153 each, so 2 × 153 − 161 = 145 are left.
		acc.getSmsInfo("a".repeat(161), 0, info);
		assertArrayEquals(new int[] { 2, 161, 145, 153 }, counts(info));
	}

	private static int[] counts(SmsInfo i)
	{
		return new int[] { i.messageCount, i.characterCount, i.charactersLeft, i.charactersPerMessage };
	}
}
