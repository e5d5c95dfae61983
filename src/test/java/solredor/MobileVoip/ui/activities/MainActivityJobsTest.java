/*
 * Drives MainActivity through Robolectric while changing the engine's account state through
 * UserAccount: log on and off, allowed services, balance and caller ID. After each change the test
 * idles the main looper for two seconds of looper time, so broadcasts and UI updates land before
 * the assertions. Helpers read the navigation menu and header, the fragment in main_pane, the
 * latest dialog, and the next started activity. select opens the drawer, selects an item or
 * presses back, then steps the looper and the drawer's scroll until the slide ends. Host is a
 * two-pane fragment that records the footer and verified-number callbacks.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import JavaVoipCommonCodebaseItf.Notibox.Notibox;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount.OutboxStatus;
import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.P2P.P2P;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import app.communication.AppCommunicationControl;
import app.communication.AppSettings.FeatureFlag;
import app.communication.BillingService;
import app.communication.CallState;
import app.communication.P2PState;
import app.ui.fragments.common.FooterVisibleListener;
import app.ui.fragments.details.*;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.fragments.details.*;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.DrawerToggle;
import solredor.SmsDiscount.R;

/** MainActivity's jobs, with the engine's account reports raised through its UserAccount. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest
{
	private MobileApplication mApp;
	private AppCommunicationControl control;
	private UserAccount account;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	/** A screen with a detail pane and a main pane, as the list screens that use these listeners. */
	public static class Host extends BaseFragment implements FooterVisibleListener, VerifiedNumberListener
	{
		/**
		 * Starts at -1, which no View visibility uses, so any other value shows the footer
		 * callback arrived.
		 */
		int footer = -1;
		/**
		 * Holds the last PhoneNumberInfo passed in, so a test can check it is the same object.
		 */
		Object verified;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
		{
			// Builds a root with two empty panes, detail_pane and main_pane. The detail test
			// checks main_pane's visibility after onDetailChanged.
			FrameLayout root = new FrameLayout(inflater.getContext());
			for (int id : new int[] { R.id.detail_pane, R.id.main_pane })
			{
				View pane = new FrameLayout(inflater.getContext());
				pane.setId(id);
				root.addView(pane);
			}
			return root;
		}

		public void setFooterVisibility(int visibility) { footer = visibility; }

		public void updateVerifiedNumber(UserAccount.PhoneNumberInfo info) { verified = info; }
	}

	@Before
	public void setUp() throws Exception
	{
		mApp = app.TestSupport.freshApp();
		control = mApp.communicationControl;
		account = UserAccount.getInstance();
		// A caller ID is set so calls do not stop to ask for one; the cold-start test clears it
		// again.
		account.SetCallerId("+3120");
	}

	private void launch(Intent intent)
	{
		// setup runs the activity through create, start and resume. The controller is kept so
		// tests can deliver new intents or recreate the activity.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = controller.get();
		idle();
	}

	private static void idle()
	{
		// Two seconds of looper time also run posts delayed within that window, not only the
		// immediate ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static Intent tel(String action, String number)
	{
		return new Intent(action, Uri.parse("tel:" + number));
	}

	private void logOn()
	{
		// The fixed user name "anna" is what the header is later expected to show.
		account.LogOn("anna", "pw");
		idle();
	}

	private NavigationView navView()
	{
		return main.findViewById(R.id.nav_view);
	}

	private boolean shows(int item)
	{
		return navView().getMenu().findItem(item).isVisible();
	}

	private TextView header(int id)
	{
		return navView().getHeaderView(0).findViewById(id);
	}

	private Class<?> mainPaneClass()
	{
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
		// Returns null when main_pane holds no fragment; selecting Home is expected to leave it
		// that way.
		return f == null ? null : f.getClass();
	}

	private static String message()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void ok()
	{
		// Clicks the latest alert dialog's positive button, then idles so what it posted has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Runs the drawer's slide to its end, as the frames drawn would. */
	private boolean select(int item)
	{
		// Opens the drawer without animation. Item 0 means pressing back instead of selecting a
		// menu item.
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		drawer.openDrawer(Gravity.START, false);
		if (item != 0)
			main.selectNavigationItem(item, null);
		else
			main.onBackPressed();
		// Sixty steps of 20 ms give 1.2 s of looper time. computeScroll after each step advances
		// the drawer's settling, so isDrawerOpen reports the finished slide.
		for (int i = 0; i < 60; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer.computeScroll();
		}
		return drawer.isDrawerOpen(Gravity.START);
	}

	private void browser()
	{
		// Registers an activity that handles https VIEW intents, so opening a web page resolves.
		// Before this call the tests expect the "could not be opened" message or toast.
		ComponentName web = new ComponentName("org.example.web", "Web");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("https");
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(web);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(web, filter);
	}

	private String opened()
	{
		Intent i = shadowOf(main).getNextStartedActivity();
		// Returns the data string when the started intent has a URI, else the component class
		// name, or null when nothing was started. Each call consumes the next started intent.
		return i == null ? null : i.getData() != null ? i.getDataString() : i.getComponent().getClassName();
	}

	@Test
	public void telLinkLoggedOnDialsAsVoipCall()
	{
		logOn();
		// Logged on, a DIAL tel link at launch starts a VoIP call to its number and opens
		// CallActivity.
		launch(tel(Intent.ACTION_DIAL, "+31612"));
		assertEquals(CallState.Dialing, control.getCallState());
		assertEquals("+31612", control.getCurrentNumber());
		assertEquals(CallActivity.class.getName(), opened());
		control.stopCall();
		// After stopCall, recreating the activity leaves the state Idle, so the recreated activity
		// does not dial the launch intent again.
		controller.recreate();
		idle();
		assertEquals(CallState.Idle, control.getCallState());
	}

	@Test
	public void telLinkAtColdStartAsksForCallerIdOnMainScreen()
	{
		// With an empty caller ID, the tel link asks for one on the main screen; confirming puts
		// CallerIdFragment in the main pane.
		account.SetCallerId("");
		logOn();
		launch(tel(Intent.ACTION_DIAL, "0612"));
		assertEquals(main.getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous), message());
		ok();
		assertEquals(CallerIdFragment.class, mainPaneClass());
	}

	@Test
	public void telLinkLoggedOffWaitsForLogOnAndCanBeCancelled()
	{
		// Logged off, a VIEW tel link shows a progress dialog that waits for log-on. Cancelling it
		// gives the cancel toast.
		launch(tel(Intent.ACTION_VIEW, "0611"));
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Solredor is connecting. 0611 will be called as soon as you are logged in.",
				shadowOf(wait).getMessage());
		wait.cancel();
		idle();
		assertEquals("The call was cancelled.", ShadowToast.getTextOfLatestToast());

		// A CALL_PRIVILEGED intent delivered to the running activity waits again. Logging on then
		// closes the dialog and dials 0622.
		controller.newIntent(tel("android.intent.action.CALL_PRIVILEGED", "0622"));
		wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		logOn();
		assertFalse(wait.isShowing());
		assertEquals(CallState.Dialing, control.getCallState());
		assertEquals("0622", control.getCurrentNumber());
	}

	@Test
	public void telLinkRefusedWithoutVoipAndPostponedCallUsesStoredType()
	{
		// With CallVoip refused, no wait dialog appears and the call is cancelled at once.
		account.SetServiceAllowed("CallVoip", false);
		launch(tel(Intent.ACTION_DIAL, "0633"));
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("The call was cancelled.", ShadowToast.getTextOfLatestToast());

		account.SetServiceAllowed("CallVoip", true);
		controller.newIntent(tel(Intent.ACTION_DIAL, "0644"));
		// A stored iCalltype set to the local-access button makes the postponed call open
		// LocalAccessWizardFragment after log-on, without dialing.
		main.getPreferences(0).edit().putInt("iCalltype", R.id.fab_local_access_type).commit();
		logOn();
		assertEquals(LocalAccessWizardFragment.class, mainPaneClass());
		assertEquals(CallState.Idle, control.getCallState());
	}

	@Test
	public void userStateReachesScreenAndControlAndSurvivesRecreation()
	{
		launch(new Intent());
		// An incoming P2P session is opened before log-on; afterwards the control's P2P state is
		// idle.
		P2P.getInstance().OpenSession(7);
		control.IP2PIncommingSession(7, IP2P.SessionType.sessionTypeCall, "0655", "Bob", "");
		account.SetBalance("€ 4.20", false);
		logOn();
		List<String> sent = new ArrayList<>();
		// Each broadcast is recorded as its action followed by its user-state extra, or -1 when
		// the extra is absent, so the expected strings join both.
		for (Intent i : shadowOf(mApp).getBroadcastIntents())
			sent.add(i.getAction() + i.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));
		assertTrue(sent.toString(), sent.containsAll(List.of("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE1",
				"solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED-1")));
		assertEquals(P2PState.idle, control.getP2PState());
		assertEquals("anna Solredor € 4.20", header(R.id.name).getText() + " " + header(R.id.label).getText() + " "
				+ header(R.id.balance).getText());
		assertTrue(shows(R.id.nav_logout) && !shows(R.id.nav_login));

		// The logged-on menu state survives recreating the activity.
		controller.recreate();
		main = controller.get();
		idle();
		assertTrue(shows(R.id.nav_logout) && !shows(R.id.nav_login));

		// After LogOff the label and balance are empty, which leaves two trailing spaces in the
		// joined text.
		account.LogOff();
		idle();
		assertEquals("Not logged in  ", header(R.id.name).getText() + " " + header(R.id.label).getText() + " "
				+ header(R.id.balance).getText());
		assertTrue(!shows(R.id.nav_logout) && shows(R.id.nav_login));
	}

	@Test
	public void balanceReachesHeaderAndActionBar()
	{
		logOn();
		launch(new Intent());
		// A balance flagged true shows in the BalanceLow colour in both the header and the action
		// bar. While logged on, the action bar's login view is gone.
		account.SetBalance("€ 0.80", true);
		idle();
		TextView bar = main.findViewById(R.id.actionbar_balance);
		int low = main.getColor(R.color.BalanceLow);
		assertEquals("€ 0.80", header(R.id.balance).getText().toString());
		assertEquals("€ 0.80", bar.getText().toString());
		assertEquals(low, header(R.id.balance).getCurrentTextColor());
		assertEquals(low, bar.getCurrentTextColor());
		assertEquals(View.GONE, main.findViewById(R.id.actionbar_login).getVisibility());

		// With the show_balance flag off, a new balance leaves the header and action-bar balance
		// views hidden.
		mApp.appSettings.setEnabled(FeatureFlag.show_balance, false);
		account.SetBalance("€ 9.00", false);
		idle();
		assertEquals(View.GONE, header(R.id.balance).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.actionbar_balance).getVisibility());

		account.LogOff();
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.actionbar_login).getVisibility());
	}

	@Test
	public void actionBarActiveCallIndicatorAndBalanceClick()
	{
		logOn();
		launch(new Intent());
		// No active-call count view exists in the action bar before a call.
		assertNull(main.findViewById(R.id.actionbar_notifcation_textview));
		main.startCall(R.id.fab_voip_type, "0612", "Bob");
		// Clearing drops the CallActivity started by startCall, so the later opened() sees only
		// the start caused by the click.
		shadowOf(main).clearNextStartedActivities();
		idle();
		TextView count = main.findViewById(R.id.actionbar_notifcation_textview);
		assertEquals("1", count.getText().toString());
		((View) count.getParent()).performClick();
		assertEquals(CallActivity.class.getName(), opened());
		control.stopCall();
		idle();
		assertNull(main.findViewById(R.id.actionbar_notifcation_textview));

		((View) main.findViewById(R.id.actionbar_balance).getParent()).performClick();
		idle();
		assertEquals("You will now go to the Solredor website to buy credit.", message());

		account.LogOff();
		idle();
		((View) main.findViewById(R.id.actionbar_login).getParent()).performClick();
		idle();
		assertEquals(LoginFragment.class, mainPaneClass());
	}

	@Test
	public void slideMenuScreensCloseTheDrawerAndBackPops() throws Exception
	{
		launch(new Intent());
		// Each select returns false once the drawer has finished closing.
		assertFalse(select(R.id.nav_login));
		assertEquals(LoginFragment.class, mainPaneClass());
		// Adding a new Notibox message gives one unread notification.
		Notibox.getInstance().AddMessage(new NotiboxMessage(1, 5, "Hello", 2, OutboxStatus.New.getId(), "Body"));
		assertFalse(select(R.id.nav_notifications));
		assertEquals(NotificationsFragment.class, mainPaneClass());
		TextView unread = (TextView) navView().getMenu().findItem(R.id.nav_notifications).getActionView();
		// Polls up to 250 times with 20 ms sleeps, about five seconds, until the unread view turns
		// visible.
		for (int i = 0; i < 250 && unread.getVisibility() != View.VISIBLE; i++)
		{
			Thread.sleep(20); // the push messages come from a background fetch
			idle();
		}

		assertEquals("1", unread.getText().toString());
		// Back with the drawer open only closes the drawer, so the notifications screen stays.
		assertFalse(select(0));
		assertEquals(NotificationsFragment.class, mainPaneClass());
		// A second back pops to LoginFragment and restores its title.
		main.onBackPressed();
		assertEquals(LoginFragment.class, mainPaneClass());
		assertEquals("Log In", main.getSupportActionBar().getTitle());
		// Home empties the main pane.
		assertFalse(select(R.id.nav_home));
		assertNull(mainPaneClass());
	}

	@Test
	public void slideMenuHidesEntriesWithoutScreens()
	{
		launch(new Intent());
		// These menu entries stay hidden on a fresh launch.
		for (int item : new int[] { R.id.nav_contacts, R.id.nav_history, R.id.nav_topup })
			assertFalse(shows(item));
	}

	@Test
	public void slideMenuAccountItemsAndPolicyLink()
	{
		logOn();
		launch(new Intent());
		// The credit item closes the drawer and asks for confirmation before going to the website.
		assertFalse(select(R.id.nav_credit));
		assertEquals("You will now go to the Solredor website to buy credit.", message());
		// Without a handler for web pages the policy link gives an error message; after browser()
		// it opens the PolicyLink_Solredor URL.
		select(R.id.nav_privacy_policy);
		assertEquals("The website could not be opened.", message());
		browser();
		select(R.id.nav_privacy_policy);
		assertEquals(main.getString(R.string.PolicyLink_Solredor), opened());

		// Logging out from the drawer sets the account's state to LoggedOff and swaps the login
		// and logout items back.
		select(R.id.nav_logout);
		assertEquals("LoggedOff", account.GetUserState().name());
		assertTrue(!shows(R.id.nav_logout) && shows(R.id.nav_login));
	}

	@Test
	public void buyCreditStatesShowOnceAndFailuresOfferThePage()
	{
		logOn();
		launch(new Intent());
		browser();
		select(R.id.nav_credit);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// A BUY_CREDIT_UPDATE broadcast while the confirm dialog is up does not replace that
		// dialog.
		main.sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE"));
		idle();
		assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
		ok();
		assertEquals("https://www.solredor.com/buy-credit", opened());

		// A billing error reported through IBuyCreditStateChanged shows "Purchase failed" with the
		// error and a retry question. Choosing credit again then shows "Purchase error", and its
		// positive button opens the buy-credit page.
		BillingService.getInstance().setError("Card declined.");
		mApp.account.IBuyCreditStateChanged();
		idle();
		assertEquals("Purchase failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("Card declined. Do you want to try buying credit again?", message());
		select(R.id.nav_credit);
		assertEquals("Purchase error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ok();
		assertEquals("https://www.solredor.com/buy-credit", opened());

		// Once billing reports paid, the state change shows the thank-you message.
		BillingService.getInstance().setPaid(true);
		mApp.account.IBuyCreditStateChanged();
		idle();
		assertEquals("Thank you. Your credit has been added.", message());
	}

	@Test
	public void forgotPasswordAndUsernameOpenThePageOrToast()
	{
		launch(new Intent());
		// With no web handler, opening the forgotten-password page only shows a toast.
		main.openForgotPassword();
		assertEquals("The website could not be opened.", ShadowToast.getTextOfLatestToast());
		browser();
		// The forgotten-username action opens the same forgot-password page as the password
		// action.
		main.openForgotUsername();
		assertEquals("https://www.voice-app.example/mobile/forgotpassword/index.php", opened());
		// With ForgotPassword refused, nothing is started, so opened() returns null.
		account.SetServiceAllowed("ForgotPassword", false);
		main.openForgotPassword();
		assertNull(opened());
	}

	@Test
	public void detailBroadcastsListenersAndBadge()
	{
		launch(new Intent());
		// A CALLERID_REQUESTED broadcast shows CallerIdFragment in the main pane.
		main.sendBroadcast(new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED"));
		idle();
		assertEquals(CallerIdFragment.class, mainPaneClass());
		// SWITCH_DETAILS_VIEW names the fragment class and title in its extras, and that fragment
		// replaces the main pane.
		main.sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW")
				.putExtra("DetailsView", FeedbackFragment.class.getName()).putExtra("Title", "Feedback"));
		idle();
		assertEquals(FeedbackFragment.class, mainPaneClass());

		// showFragment returns the Host it placed, which stands in for a list screen.
		Host host = (Host) main.showFragment(Host.class, null);
		Host detail = new Host();
		idle();
		// The detail fragment is attached as a child of the host fragment.
		main.onDisplayDetailFragment(null, host, detail, null, false);
		idle();
		assertSame(host, detail.getParentFragment());
		// A detail change with true hides the host's main pane.
		main.onDetailChanged(true, detail);
		assertEquals(View.GONE, host.getView().findViewById(R.id.main_pane).getVisibility());
		// The footer and verified-number calls reach the host and the detail fragment unchanged.
		main.onViewFooterVisibilityListener(host, View.INVISIBLE);
		assertEquals(View.INVISIBLE, host.footer);
		UserAccount.PhoneNumberInfo info = new UserAccount.PhoneNumberInfo();
		main.onUpdateVerifiedNumber(host, info);
		assertSame(info, detail.verified);

		main.updateBadgeCount(3);
		// The drawer toggle is a private field, so it is read by reflection.
		DrawerToggle toggle = ReflectionHelpers.getField(main, "mDrawerToggle");
		TextView item = (TextView) navView().getMenu().findItem(R.id.nav_notifications).getActionView();
		assertTrue(toggle.isBadgeVisible() && item.getVisibility() == View.VISIBLE);
		// A count of 3 shows on both the drawer toggle badge and the notifications item.
		assertEquals("3 3", toggle.getBadgeText() + " " + item.getText());
		// With the notifications flag off, a new count of 5 leaves both badges at 3.
		mApp.appSettings.setEnabled(FeatureFlag.notifications, false);
		main.updateBadgeCount(5);
		assertEquals("3 3", toggle.getBadgeText() + " " + item.getText());
	}

	@Test
	public void launchForActiveCallShowsCallScreen()
	{
		logOn();
		// A call started before launch, together with the activecall extra, puts
		// ActiveCallFragment in the main pane.
		control.startVoipCall("0612", "Bob", null);
		launch(new Intent().putExtra("activecall", true));
		assertEquals(ActiveCallFragment.class, mainPaneClass());
	}
}
