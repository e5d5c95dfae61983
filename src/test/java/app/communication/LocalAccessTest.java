/*
 * Robolectric tests for the local-access flow in AppCommunicationControl, driven through
 * MainActivity and shadowed Android services. The tests cover the first-use wizard, stored numbers
 * and the request id counter, the handling of good and bad results, carrier dialing under the
 * CALL_PHONE permission, and the detection that a carrier call has ended. Each test begins from a
 * fresh application with MainActivity set up. The `line` shadow lets a test set the SIM operator
 * and the call state. After anything that posts work to the main looper, idle() must run before
 * the UI is checked.
 */
package app.communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess.ELocalAccessResult;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import app.TestSupport;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.SmsDiscount.R;

/** Local-access calls, carrier calls, own number and country codes. */
@RunWith(RobolectricTestRunner.class)
public class LocalAccessTest
{
	/**
	 * Tag that main.getCurrentFragmentTag() returns while the local-access wizard is showing; it
	 * is compared as a plain string.
	 */
	static final String WIZARD = "app.ui.fragments.details.LocalAccessWizardFragment";
	MobileApplication app;
	AppCommunicationControl acc;
	ActivityController<MainActivity> controller;
	MainActivity main;
	ShadowTelephonyManager line;

	@Before
	public void setUp() throws Exception
	{
		app = TestSupport.freshApp();
		acc = app.communicationControl;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// The TelephonyManager shadow is the one the app gets from its own context, so call states
		// set here reach the app's listeners.
		line = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		// Flushes work that the activity posted during setup, so that each test starts with no
		// pending fragment changes or dialogs.
		idle();
	}

	static void idle()
	{
		// Runs every task queued on the main looper, so that fragment transactions, dialogs and
		// listener callbacks have happened before the next assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void addDialer()
	{
		// Registers a fake activity that handles ACTION_CALL for tel: URIs. Without it the dial
		// intent has no target, and the app shows the AppUserControl_StartCallFailed toast
		// instead.
		ComponentName dialer = new ComponentName("org.example.dialer", "org.example.dialer.Dial");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(dialer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
		filter.addDataScheme("tel");
		// An implicit activity start only matches filters that declare CATEGORY_DEFAULT, so the
		// filter is not found without this line.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(dialer, filter);
	}

	/** The carrier line goes off hook, back to idle, and reports idle once more. */
	void carrierCallEnds()
	{
		line.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		line.setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The repeated IDLE report checks that the end of a call is counted once, not once per
		// idle report.
		line.setCallState(TelephonyManager.CALL_STATE_IDLE);
	}

	@Test
	public void wizardFirstThenNumberStoredAndRequested()
	{
		// On the first local-access call the wizard opens instead of a request; its text ends with
		// "name (number)".
		main.startCall(R.id.fab_local_access_type, "+4412345", "Bob");
		idle();
		assertEquals(WIZARD, main.getCurrentFragmentTag());
		assertTrue(((TextView) main.findViewById(R.id.wizard_text)).getText().toString().endsWith("Bob (+4412345)"));
		// Finishing the wizard marks it completed and sends the first request, so the request id
		// becomes 1.
		main.findViewById(R.id.wizard_done).performClick();
		idle();
		assertTrue(LocalAccess.getInstance().GetWizardCompleted());
		assertEquals(Integer.valueOf(1), acc.localAccessRequestId);
		// Once the wizard is done, later calls skip it, store the number and name in the activity
		// preferences, and raise the request id to 2.
		main.startCall(R.id.fab_local_access_type, "+4499999", "Al");
		assertEquals("+4499999", main.getPreferences(0).getString("ActiveLocalAccessNumber", null));
		assertEquals("Al", main.getPreferences(0).getString("ActiveLocalAccessName", null));
		assertEquals(Integer.valueOf(2), acc.localAccessRequestId);
		// With local access stored as the call type and a user logged on, an incoming ACTION_DIAL
		// tel: intent is routed through local access. Its number is stored and the request id
		// becomes 3.
		main.getPreferences(0).edit().putInt("iCalltype", R.id.fab_local_access_type).commit();
		UserAccount.getInstance().LogOn("user", "secret");
		controller.newIntent(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+4477777", null)));
		assertEquals("+4477777", main.getPreferences(0).getString("ActiveLocalAccessNumber", null));
		assertEquals(Integer.valueOf(3), acc.localAccessRequestId);
	}

	@Test
	public void requestRefreshesSimOperatorAndHandlesResults()
	{
		// The request reads the SIM operator again, so "20408" set just before is seen as the int
		// 20408.
		line.setSimOperator("20408");
		acc.requestLocalAccessNumber("+4412345");
		assertEquals(20408, LocalAccess.getInstance().GetSIMImsiOperatorCode());
		assertNotNull(acc.localAccessRequestId);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A number that does not parse ("abc") brings up a dialog whose message contains that
		// text.
		acc.requestLocalAccessNumber("abc");
		idle();
		assertEquals(main.getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage, "abc"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// An empty number gives the failure toast and no dialog.
		acc.requestLocalAccessNumber("");
		assertEquals(main.getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), ShadowToast.getTextOfLatestToast());
		// Once the account disallows LocalAccess, startCall opens no wizard and no other fragment.
		UserAccount.getInstance().SetServiceAllowed("LocalAccess", false);
		main.startCall(R.id.fab_local_access_type, "+4412345", "Bob");
		idle();
		assertNull(main.getCurrentFragmentTag());
	}

	@Test
	public void localNumberIsDialledAndIdleEndsCallOnce()
	{
		addDialer();
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		// With a dialer present and the permission granted, a good result dials the returned local
		// number directly as tel:<number>.
		acc.ILocalAccessResultOk(1, "0201234567");
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:0201234567", dial.getDataString());
		carrierCallEnds();
		assertEquals(1, app.smsStore.getLocalAccessCallsEnded());
	}

	@Test
	public void dialerAndPermissionPaths()
	{
		// No dialer has been added yet, so starting the call fails with a toast.
		acc.ILocalAccessResultOk(1, "0201234567");
		assertEquals(main.getString(R.string.AppUserControl_StartCallFailed), ShadowToast.getTextOfLatestToast());
		addDialer();
		shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
		// `before` holds the previous request so the loop can prove that the second path makes a
		// new permission request of its own, not one it reuses.
		ShadowActivity.PermissionsRequest before = null;
		for (int i = 0; i < 2; i++)
		{
			if (i == 0)
				acc.ILocalAccessResultOk(1, "0201234567");
			else
				acc.callViaCarrier("+31600000000");
			ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
			assertNotSame(before, request);
			// Both the local-access result and callViaCarrier ask for CALL_PHONE with request code
			// 7.
			assertEquals(7, request.requestCode);
			assertArrayEquals(new String[] { Manifest.permission.CALL_PHONE }, request.requestedPermissions);
			before = request;
		}
		// Drains every started activity; none of them may be a call, since the permission was
		// denied.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;)
			assertNotEquals(Intent.ACTION_CALL, started.getAction());
		carrierCallEnds();
		// No call was started, so the end of a carrier call is neither counted nor logged to the
		// ACCOUNT tag.
		assertEquals(0, app.smsStore.getLocalAccessCallsEnded());
		assertTrue(ShadowLog.getLogsForTag("ACCOUNT").isEmpty());
	}

	@Test
	public void resultErrorShowsGroupMessage()
	{
		// Pairs each error result with its toast. Some results share a group message:
		// QueryServerTimeout maps to FailureOccurred and MaxTariffReached maps to Blocked.
		Object[][] results = { { ELocalAccessResult.ServiceNotAllowdForThisLabel, R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel },
				{ ELocalAccessResult.AllGeoNumbersInUseForThisSource, R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource },
				{ ELocalAccessResult.QueryServerTimeout, R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred },
				{ ELocalAccessResult.MaxTariffReached, R.string.AppCommunicationControl_LocalAccessMessageBlocked },
				{ ELocalAccessResult.DestinationNotSupported, R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported },
				{ ELocalAccessResult.GeoNumberNotRecognized, R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber },
				{ ELocalAccessResult.NoGeoNumberForThisArea, R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber } };
		for (Object[] r : results)
		{
			acc.ILocalAccessResultError(1, (ELocalAccessResult) r[0], "");
			assertEquals(main.getString((Integer) r[1]), ShadowToast.getTextOfLatestToast());
		}
		// Clears earlier toasts so that the null check below reflects only the LowBalance case.
		ShadowToast.reset();
		UserAccount.getInstance().LogOn("user", "secret");
		// For a logged-on user, LowBalance offers to buy credit in a dialog instead of showing a
		// toast.
		acc.ILocalAccessResultError(1, ELocalAccessResult.LowBalance, "");
		idle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.SettingsActivity_BuyCreditRequest_Buy_Credit),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void carrierCallEndTellsAccount()
	{
		addDialer();
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		acc.callViaCarrier("+31600000000");
		assertEquals("tel:+31600000000", shadowOf(app).getNextStartedActivity().getDataString());
		carrierCallEnds();
		// Exactly one ACCOUNT log line reports "<number> ended", although IDLE was reported twice.
		assertEquals(1, ShadowLog.getLogsForTag("ACCOUNT").stream().filter(l -> l.msg.contains("+31600000000 ended")).count());
		// The shared CLock must be released after the end of the call is handled.
		assertFalse(CLock.getInstance().isHeldByCurrentThread());
	}

	@Test
	public void ownNumberAndCountryCodes()
	{
		// The own number is kept both in AppCommunicationControl and in the LocalAccess singleton.
		acc.setOwnNumber("+31600000000");
		assertEquals("+31600000000", acc.getOwnNumber());
		assertEquals("+31600000000", LocalAccess.getInstance().GetOwnNumber());
		// The codes 528 and 999 are expected to give "+31" as the call country code and "Unknown"
		// as the SIM country code.
		LocalAccess.getInstance().SetIsoCountryCodes(528, 999);
		assertEquals("+31", acc.getCallCountryCode());
		assertEquals("Unknown", acc.getSimCountryCode());
	}
}
