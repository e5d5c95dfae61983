/*
 * Tests push handling by broadcasting intents whose action is "MobibleVoipApplication_Broadcast_"
 * plus a push name through the application. The receivers turn these into dialogs, screen
 * switches, proxy updates, diagnostics and analytics events. push() builds an intent from a push
 * name and alternating key and value strings. send() broadcasts it and idles the main looper, so
 * that receivers and UI changes have run before the asserts. setUp gives each test a fresh
 * application and a set-up MainActivity.
 */
package app.communication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage.CUniqueNr;
import JavaVoipCommonCodebaseItf.Notibox.Notibox;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount.OutboxStatus;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import JavaVoipCommonCodebaseItf.Vtp.Dns;
import JavaVoipCommonCodebaseItf.Vtp.Proxy;
import JavaVoipCommonCodebaseItf.Vtp.Setting;
import JavaVoipCommonCodebaseItf.Vtp.VtpProxies;
import app.communication.AppSettings.FeatureFlag;
import app.ui.fragments.details.*;
import app.ui.fragments.tabs.DialpadFragment;
import androidx.fragment.app.Fragment;
import com.google.android.material.navigation.NavigationView;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;
import solredor.SmsDiscount.R;

/** Push messages as the push service broadcasts them, through AppCommunicationControl's receivers. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest
{
	private MobileApplication application;
	private MainActivity main;

	@Before
	public void setUp() throws Exception
	{
		application = app.TestSupport.freshApp();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent push(String action, String... extras)
	{
		// Example: push("Switch_to_View", "ViewType", "7") gives action
		// MobibleVoipApplication_Broadcast_Switch_to_View with the extra ViewType="7".
		Intent i = new Intent("MobibleVoipApplication_Broadcast_" + action);
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		return i;
	}

	private void send(Intent i)
	{
		application.sendBroadcast(i);
		idle();
	}

	private Fragment pane()
	{
		// Null while nothing has been placed in the main pane.
		return main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
	}

	private NavigationView nav()
	{
		return main.findViewById(R.id.nav_view);
	}

	private AlertDialog dialog()
	{
		// Returns the most recent dialog, so assertSame against an earlier one proves that no new
		// dialog appeared.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void pushDialogButtonReportsOpenedAndSwitchesView()
	{
		// The stored message, created at 100 with status id 7, matches the MessageStatusCreated
		// and MessageStatusId extras of the push below.
		Notibox.getInstance().AddMessage(new NotiboxMessage(100, 7, "Hi", 0, OutboxStatus.New.getId(), "Text"));
		NotificationManager nm = main.getSystemService(NotificationManager.class);
		// Notification 112 stands for the posted push; the dialog is expected to cancel it.
		nm.notify(112, new Notification());
		send(push("Push_Notification", "Title", "Hi", "Content", "Text", "ViewType", "5",
				"MessageStatusId", "7", "MessageStatusCreated", "100"));
		assertNull(shadowOf(nm).getNotification(112));
		AlertDialog d = dialog();
		assertTrue(d.isShowing());
		assertEquals("Hi", shadowOf(d).getTitle().toString());
		assertEquals("Text", shadowOf(d).getMessage().toString());
		assertEquals("OK", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// OK marks the matching message Opened, logs PushNotifyOpened, and switches to the view
		// for ViewType 5 (FeedbackFragment).
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(OutboxStatus.Opened.getId(), Notibox.getInstance().GetMessages().get(0).outboxStatusId);
		assertTrue(application.getAnalytics().events.toString().contains("PushNotifyOpened"));
		assertTrue(pane() instanceof FeedbackFragment);
	}

	@Test
	public void pushRulesDropHideOrShowDialog()
	{
		// ViewType 9 is dropped while the show_mobile_top_up flag is off; once the flag is on, the
		// Subject and Button extras become the dialog title and the positive button.
		send(push("Push_Notification", "Subject", "S", "Content", "C", "Button", "Go", "ViewType", "9"));
		assertNull(dialog()); // TopUp while show_mobile_top_up is off
		application.appSettings.setEnabled(FeatureFlag.show_mobile_top_up, true);
		send(push("Push_Notification", "Subject", "S", "Content", "C", "Button", "Go", "ViewType", "9"));
		AlertDialog d = dialog();
		assertEquals("S", shadowOf(d).getTitle().toString());
		assertEquals("Go", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// Cancel logs PushNotifyIgnored.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(application.getAnalytics().events.toString().contains("PushNotifyIgnored"));
		UserAccount.getInstance().LogOn("u", "p");
		idle();
		// A Register push (ViewType 2) for a logged-on user shows no new dialog.
		send(push("Push_Notification", "Title", "L", "Content", "C", "ViewType", "2"));
		assertSame(d, dialog()); // Register for a logged-on user
		main.showFragment(NotificationsFragment.class, null);
		idle();
		// While NotificationsFragment is showing, a push with no ViewType shows no dialog. Instead
		// a Push_Hide_Empty_List broadcast is sent, with Hide set to true and the title.
		send(push("Push_Notification", "Title", "N", "Content", "C"));
		assertSame(d, dialog());
		Intent hide = shadowOf(application).getBroadcastIntents().get(shadowOf(application).getBroadcastIntents().size() - 1);
		assertEquals("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List", hide.getAction());
		assertTrue(hide.getBooleanExtra("Hide", false));
		assertEquals("N", hide.getStringExtra("Title"));
	}

	@Test
	public void switchToViewOpensScreens()
	{
		// Each row gives a ViewType, the fragment expected in the main pane and the action bar
		// title. The unknown type 42 falls back to Notifications, and type 8 while logged off
		// opens Log In.
		Object[][] screens = { { "1", LoginFragment.class, "Log In" }, { "2", RegisterFragment.class, "Register" },
				{ "3", DiagnoseFragment.class, "Diagnose" }, { "4", CallerIdFragment.class, "CallerID" },
				{ "6", NotificationsFragment.class, "Notifications" }, { "10", DialpadFragment.class, "Dialer" },
				{ "42", NotificationsFragment.class, "Notifications" }, { "8", LoginFragment.class, "Log In" } }; // 8 logged off
		for (Object[] s : screens)
		{
			send(push("Switch_to_View", "ViewType", (String) s[0]));
			// The ViewType is passed as the assert message, so a failure names the row.
			assertEquals((String) s[0], s[1], pane().getClass());
			assertEquals(s[2], main.getSupportActionBar().getTitle());
		}
		// Type 7 opens its Url. With no activity to resolve ACTION_VIEW it shows the
		// OpenWebsiteFailed toast; once a ResolveInfo is added, the browser intent is started.
		Intent url = push("Switch_to_View", "ViewType", "7", "Url", "https://example.org/");
		send(url);
		assertEquals(main.getString(R.string.AppUserControl_OpenWebsiteFailed), ShadowToast.getTextOfLatestToast());
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(browser, new ResolveInfo());
		send(url);
		assertEquals(browser.getData(), shadowOf(main).getNextStartedActivity().getData());
		UserAccount.getInstance().LogOn("u", "p");
		idle();
		// Type 8 for a logged-on user starts the buy-credit flow in its WebPurchase state instead
		// of opening a screen.
		send(push("Switch_to_View", "ViewType", "8"));
		assertEquals(AccountService.BuyCreditState.State.WebPurchase, application.account.getBuyCreditState().getState());
		// Types 9, 11 and 12 select navigation items rather than fragments.
		for (int[] s : new int[][] { { 9, R.id.nav_topup }, { 11, R.id.nav_contacts }, { 12, R.id.nav_history } })
		{
			send(push("Switch_to_View", "ViewType", "" + s[0]));
			assertEquals(s[1], nav().getCheckedItem().getItemId());
		}
		// fromInt maps values outside the known range on either side to Unknown.
		assertEquals(PushNotificationViewType.Unknown, PushNotificationViewType.fromInt(13));
		assertEquals(PushNotificationViewType.Unknown, PushNotificationViewType.fromInt(-1));
	}

	@Test
	public void urlPushWithoutUrlIsDropped()
	{
		// Type 7 without a Url does nothing: no activity is started and no toast is shown.
		send(push("Switch_to_View", "ViewType", "7"));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void proxiesPushReachesVtpProxies()
	{
		// ViewType 50 applies the proxies, dns and settings lists; the first send gives one of
		// each.
		Intent i = push("Push_Notification_Proxies", "ViewType", "50");
		i.putParcelableArrayListExtra("proxies", new ArrayList<>(Arrays.asList(new Proxy("10.0.0.1", "vtp", 443))));
		i.putParcelableArrayListExtra("dns", new ArrayList<>(Arrays.asList(new Dns("h.example", "10.0.0.2"))));
		i.putParcelableArrayListExtra("settings", new ArrayList<>(Arrays.asList(new Setting("k", "v"))));
		send(i);
		VtpProxies v = VtpProxies.getInstance();
		assertEquals("10.0.0.1", v.GetProxies()[0].getIPAddress());
		assertEquals(1, v.GetWellKnownHosts().length);
		assertEquals(1, v.GetClientSettings().length);
		// An empty proxies list leaves the single proxy in place. The dns entry is added again, so
		// the well-known hosts grow to 2.
		i.putParcelableArrayListExtra("proxies", new ArrayList<Proxy>());
		send(i);
		assertEquals(1, v.GetProxies().length);
		assertEquals(2, v.GetWellKnownHosts().length);
		// With ViewType 51, or with no ViewType at all, nothing is applied, so the host count
		// stays 2.
		i.putExtra("ViewType", "51");
		send(i);
		i.removeExtra("ViewType");
		send(i);
		assertEquals(2, v.GetWellKnownHosts().length);
		assertTrue(application.getAnalytics().events.toString().contains("PushRequestUpdateProxies"));
	}

	@Test
	public void startTestPushRunsDiagnosticsForThisApp()
	{
		// The push only runs when its UniqueNr equals the number the app has stored; "1" does not
		// match, so no screen opens.
		send(push("Push_Notification_StartTest", "UniqueNr", "1", "Url", "https://t.example/"));
		assertNull(pane());
		CUniqueNr nr = new CUniqueNr();
		application.preferences.IConfigurationStorageGetUniqueNr(nr);
		send(push("Push_Notification_StartTest", "UniqueNr", nr.sNumber, "Url", "https://t.example/"));
		// A matching number opens DiagnoseFragment with the pushed url as its "url" argument.
		assertEquals("https://t.example/", ((DiagnoseFragment) pane()).getArguments().getString("url"));
		assertTrue(application.getAnalytics().events.toString().contains("PushRequestDynamicTest"));
	}

	@Test
	public void launchFromPushShowsDialogOnceUntilLogOn()
	{
		// Starts the activity as if it were opened from a push notification, with the push data in
		// its launch intent.
		Intent i = push("Push_Notification", "Title", "T", "Content", "C", "ViewType", "1").putExtra("PushNotification", true);
		i.setClass(application, MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, i).setup();
		idle();
		// The dialog is not shown at once; it appears only after the looper has been advanced by a
		// second.
		assertNull(dialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog d = dialog();
		assertEquals("T", shadowOf(d).getTitle().toString());
		// The PushNotification flag is cleared, so pausing and resuming the activity does not show
		// the dialog again.
		assertFalse(controller.get().getIntent().getBooleanExtra("PushNotification", true));
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertSame(d, dialog());
		controller.get().getIntent().putExtra("ViewType", "5");
		// While the intent holds ViewType 5, hideLastAlertDialog leaves the dialog showing. With
		// ViewType 1 (Log In), logging on closes it.
		controller.get().hideLastAlertDialog();
		assertTrue(d.isShowing());
		controller.get().getIntent().putExtra("ViewType", "1");
		UserAccount.getInstance().LogOn("u", "p");
		idle();
		assertFalse(d.isShowing());
	}

	@Test
	public void notificationsListShowsBoxAndBadgeCount() throws Exception
	{
		Notibox.getInstance().AddMessage(new NotiboxMessage(1, 1, "A", 0, OutboxStatus.New.getId(), "a"));
		// One New and one Opened message; the badge is expected to count only the New one.
		Notibox.getInstance().AddMessage(new NotiboxMessage(2, 2, "B", 0, OutboxStatus.Opened.getId(), "b"));
		main.selectNavigationItem(R.id.nav_notifications, null);
		idle();
		ListView list = pane().getView().findViewById(R.id.notification_list);
		// The list fills asynchronously, so the loop polls up to 500 times, 10 ms apart, idling
		// the looper each time until both rows appear.
		for (int k = 0; k < 500 && list.getAdapter().getCount() < 2; k++)
		{
			Thread.sleep(10);
			idle();
		}
		assertEquals(2, list.getAdapter().getCount());
		TextView badge = (TextView) nav().getMenu().findItem(R.id.nav_notifications).getActionView();
		assertEquals("1", badge.getText().toString());
	}
}
