/*
 * Runs the app's main screen: a navigation drawer, a main pane and a detail pane that fragments
 * fill through the listener callbacks this activity implements. Dial intents from other apps are
 * decoded in handleIntent. A tel number is dialed at once when the account is logged on; otherwise
 * it is kept in mPostponedNumber behind a progress dialog until the CURRENT_USER_STATE_CHANGED
 * broadcast reports LoggedOn and resumePostponedCall dials it. Broadcasts subscribed in
 * registerBroadcasts rebuild the options menu, the drawer header, the badge and buy-credit
 * dialogs. Shared account and UI state is read and written while holding the global CLock.
 */
package solredor.MobileVoip.ui.activities;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.communication.AccountController;
import app.communication.AccountService.BuyCreditState;
import app.communication.AccountService.Dialogs.DialogButton;
import app.communication.AccountService.ServiceFeature;
import app.communication.AppSettings.FeatureFlag;
import app.communication.CallManager;
import app.communication.CallRequests.PostponedCall;
import app.logging.Logger;
import app.logging.Tracer;
import app.tasks.PushMessagesTask;
import app.ui.fragments.common.FooterVisibleListener;
import app.ui.fragments.details.CallerIdFragment;
import app.ui.fragments.details.NotificationsFragment;

import com.google.android.material.navigation.NavigationView;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;
import solredor.MobileVoip.ui.fragments.details.VerifiedNumberListener;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.DrawerToggle;
import solredor.MobileVoip.ui.widgets.KeyboardDrawerLayout;
import solredor.SmsDiscount.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.IntentDispatcher.BroadcastListener;

/**
 * Main activity hosting the slide menu, the main pane and the detail panes.
 */
public class MainActivity extends BaseActivity
		implements BaseFragment.OnDisplayDetailFragmentListener, BaseFragment.OnDetailChangeListener,
		BaseFragment.OnContainerItemChangedListener, BaseFragment.OnFooterVisibilityListener,
		BaseFragment.OnUpdateVerifiedNumberListener, NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Instance reference
	 */
	public static MainActivity instance = null;

	/**
	 * Static map of created fragments
	 */
	private static final HashMap<Class<?>, BaseFragment> fragmentCache = new HashMap<Class<?>, BaseFragment>();

	/**
	 * user state tracking variable
	 */
	private static boolean mIsUserLoggedOn = false;

	/**
	 * call states
	 */
	private static boolean mHasActiveCalls = false;

	/**
	 * mDrawerLayout
	 */
	private KeyboardDrawerLayout mDrawerLayout;

	/**
	 * mDrawerToggle
	 */
	private DrawerToggle mDrawerToggle;

	/**
	 * mNavigationView
	 */
	private NavigationView mNavigationView;

	/**
	 * Number that is called after the user logs on
	 */
	private String mPostponedNumber = null;

	/**
	 * Call that is called after the user logs on
	 */
	private PostponedCall mPostponedCall = null;

	/**
	 * Dialog for indicating if a call is postponed until user logs on
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Is the activity started for the first time and are the permissions
	 * checked?
	 */
	private boolean mPermissionsChecked = false;

	/**
	 * User state
	 */
	private IUserAccount.UserState mUserState = IUserAccount.UserState.Unknown;

	/**
	 * Unread Notification count
	 */
	private int mNotificationCount;

	/**
	 * Brand name
	 */
	protected String mBrandName;

	/**
	 * Header view
	 */
	private View mHeaderView;

	/**
	 * Click on the active call indicator in the action bar
	 */
	private View.OnClickListener mActiveCallClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The global lock is taken before tracing starts and released after tracing ends, so
			// the finally block undoes the steps in reverse order; the other handlers below use
			// the same pairing.
			CLock.getInstance().myLock();
			Tracer.functionEnter();
			try {
				showActiveCall();
				MobileApplication application = MobileApplication.instance;
				if (application != null) {
					// The click is counted in analytics with a value of 1, but only when the
					// application singleton exists; opening the active call screen does not depend
					// on it.
					application.getAnalytics().trackEvent(
							getResources().getString(R.string.AnalyticsCategories_TitleBar),
							getResources().getString(R.string.AnalyticsEventAction_ActiveCall),
							getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
				}
			} finally {
				Tracer.functionExit();
				CLock.getInstance().myUnlock();
			}
		}
	};

	/**
	 * Click on the balance in the action bar
	 */
	private View.OnClickListener mBalanceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			CLock.getInstance().myLock();
			Tracer.functionEnter();
			try {
				MobileApplication application = MobileApplication.instance;
				// A missing application or any state other than LoggedOn falls through to the
				// login page, so a tap on the balance area is also how a logged-off user reaches
				// sign-in.
				if (application != null && application.account.getUserState() == IUserAccount.UserState.LoggedOn) {
					// When the buy_credit feature flag is off, a logged-on tap does nothing at
					// all: no analytics and no purchase.
					if (getMobileVoipApp().appSettings.isEnabled(FeatureFlag.buy_credit)) {
						MobileApplication.instance.getAnalytics().trackEvent(
								getResources().getString(R.string.AnalyticsCategories_TitleBar),
								getResources().getString(R.string.AnalyticsEventAction_BuyCredit),
								getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
						// The analytics id is passed to the second event so that the buy-credit
						// tap can be tied to this install.
						String analyticsId = MobileApplication.instance.getAnalyticsId();
						MobileApplication.instance.getAnalytics().logEvent(
								getResources().getString(R.string.FirebaseAnalyticsEvent_BuyCredits),
								getResources().getString(R.string.AnalyticsEventAction_BuyCreditTitleBar),
								analyticsId);
						// The purchase flow runs in the account controller; its result comes back
						// later through the BUY_CREDIT_UPDATE broadcast handled by
						// handleBuyCreditState.
						MobileApplication.instance.account.buyCredit();
					}
				} else {
					// Not logged on, show the login page instead
					openFragment(LoginFragment.class);
				}
			} finally {
				Tracer.functionExit();
				CLock.getInstance().myUnlock();
			}
		}
	};

	/**
	 * Constructor MainActivity.
	 */
	public MainActivity() {
		// The constructor only logs; views, menus and subscriptions are set up in onCreate and
		// initSlideMenu.
		super();

		Logger.infTag("ACTIVITY", "Constructing MainActivity");
	}

	/**
	 * @param intent The new Created Intent
	 * @brief Handle a new created Intent
	 */
	private void handleIntent(Intent intent) {
		// check called by external application
		if (intent != null) {
			// A non-empty scheme is taken from the intent's data URI, so data is non-null by the
			// time it is decoded below.
			Uri data = intent.getData();
			String action = intent.getAction();
			String scheme = intent.getScheme();

			// Intents without an action or scheme, such as a plain launcher start, are ignored.
			if ((action == null || action.isEmpty()) || (scheme == null || scheme.isEmpty())) {
				return;
			}

			// Decoding turns a literal '+' into "%2B" first so it survives, e.g. "tel:+31%2012"
			// becomes "tel:%2B31%2012" and decodes to "tel:+31 12"; the result is null only when
			// decoding fails.
			String uri = decodeUrl(data.toString());
			// The dial branch below is taken only for CALL_PRIVILEGED, DIAL or VIEW actions
			// combined with the "tel" scheme; any other pairing is checked here for the call
			// button and SENDTO actions.
			if ((!action.contentEquals("android.intent.action.CALL_PRIVILEGED") && !action.contentEquals(Intent.ACTION_DIAL)
					&& !action.contentEquals(Intent.ACTION_VIEW)) || !scheme.contentEquals("tel")) {
				// The call-button action is accepted, but no step is taken for it.
				if (action.contentEquals(Intent.ACTION_CALL_BUTTON)) {
				} else if (action.contentEquals(Intent.ACTION_SENDTO)) {
					// Only SENDTO URIs that start with "sms" are handled; others pass through with
					// no effect.
					if (uri != null && uri.startsWith("sms")) {
						// "smsto:" also starts with "sms" but not with "sms:", so the order of
						// these two checks strips the right prefix: "sms:0612" and "smsto:0612"
						// both give "0612".
						if (uri.startsWith("sms:")) {
							uri = uri.substring(4);
						} else if (uri.startsWith("smsto:")) {
							uri = uri.substring(6);
						}

						// Create a postponed sms call
						PostponedCall call = new PostponedCall();
						// The stripped address is used both as the number and as the name shown,
						// and the message text comes from the "sms_body" extra, which is null when
						// absent.
						call.number = uri;
						call.displayName = uri;
						call.body = intent.getStringExtra("sms_body");
					}
				}
			} else {
				// call with number
				if (uri != null && !uri.isEmpty() && uri.startsWith("tel:")) {
					// Drops the four-character "tel:" prefix, e.g. "tel:+3112" becomes "+3112",
					// before the number is dialed or postponed.
					uri = uri.substring(4);
					Logger.noticeTag("ACTIVITY", "Start background call to " + uri);

					// callByUserState decides, from the account state, whether the number is
					// dialed now or kept until log-on.
					callByUserState(uri);
				}
			}
		}
	}

	/**
	 * Clean up
	 */
	private void dismissProgressDialog() {
		// The reference is cleared as well as the dialog dismissed, so the next
		// showCallProgressDialog builds a fresh dialog instead of reusing this one.
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		}
	}

	/**
	 * Start a postponed call
	 */
	private void resumePostponedCall() {
		// The dialog goes first so it is not left on screen over the call that starts next.
		dismissProgressDialog();

		dialStoredNumber(mPostponedNumber);
		// Clearing after dialing makes hasPostponedCall false, so a later log-on broadcast does
		// not dial the same number again.
		mPostponedNumber = null;
	}

	/**
	 * Perform common startup stuff
	 */
	private void prepareStartup() {
		// In debug builds a logcat command is run and this thread waits for it to end; any failure
		// is logged and startup continues.
		if (isDebugMode()) {
			try {
				Runtime.getRuntime().exec("logcat -P \"\"").waitFor();
			} catch (Exception e) {
				e.printStackTrace();
				Logger.errorTag("MOBILEAPPLICATION", "[" + getClass().getName() + "] Exception: " + e.getMessage());
			}
		}

		// Services are started on each onCreate, after the slide menu exists.
		startServices();
	}

	/**
	 * Find an ancestor fragment of the current fragment
	 *
	 * @param fragment       Tge current fragment
	 * @param ancestorClass  The class of the ancestor fragment
	 * @return Parent fragment derived from the given type
	 */
	private BaseFragment findAncestorFragment(BaseFragment fragment, Class<?> ancestorClass) {
		// Find an ancestor fragment of the current type
		Fragment ancestorFragment = fragment.getParentFragment();
		// The search starts at the parent, so the given fragment itself never matches, and classes
		// are compared exactly, so a subclass of ancestorClass is passed over. Example: a fragment
		// inside B inside C with ancestorClass C checks B, then matches C.
		if (ancestorFragment != null) {
			do {
				if (ancestorFragment.getClass() == ancestorClass) {
					break;
				}

				ancestorFragment = ancestorFragment.getParentFragment();
			} while (ancestorFragment != null);
		}

		// Check if there is a suitable parent
		if (ancestorFragment != null && ancestorFragment.getClass() != ancestorClass) {
			ancestorFragment = null;
		}

		// The found ancestor must be a BaseFragment, otherwise this cast throws; null is returned
		// when no ancestor of that class exists.
		return (BaseFragment)ancestorFragment;
	}

	/**
	 * User state
	 *
	 * @param state The new User state
	 */
	private void handleUserState(IUserAccount.UserState state) {
		// Sets the drawer to match the account state: LoggedOn fills the header with user data and
		// shows logout, every other state resets the header and shows login. Any exception is
		// logged and swallowed so a broadcast cannot crash the activity.
		Tracer.functionEnter();
		try {
			Logger.infTag("MAINACTIVITY", String.format(Locale.US, "[handleUserState] state (%s)", state.toString()));

			// Either menu item may be absent from the drawer menu, which is why each is
			// null-checked before use.
			MenuItem logout = mNavigationView.getMenu().findItem(R.id.nav_logout);
			MenuItem login = mNavigationView.getMenu().findItem(R.id.nav_login);

			// The state is stored before any view work so that onResume can compare against it and
			// skip a redundant refresh.
			mUserState = state;
			switch(state) {
				case LoggedOn:
					Logger.infTag("MAINACTIVITY", String.format(Locale.US, "[handleUserState] Setting drawer for logged on state (%s)", state.toString()));
					updateHeaderView(mHeaderView, false);
					// The stored count is reapplied because the badge text lives in the drawer and
					// must survive a header reset.
					updateBadgeCount(mNotificationCount);
					if(logout != null) {
						logout.setVisible(true);
					}

					if(login != null) {
						login.setVisible(false);
					}
					break;

				default:
					updateHeaderView(mHeaderView, true);
					updateBadgeCount(mNotificationCount);
					if(logout != null) {
						logout.setVisible(false);
					}

					if(login != null) {
						login.setVisible(true);
					}
					break;
			}

			// After the drawer is updated, the views are refreshed for the new state.
			refreshViews();
		} catch(Exception err) {
			Logger.errorTag("MAINACTIVITY", "Error: " + err.getMessage());
		} finally {
			Tracer.functionExit();
		}
	}

	/**
	 * Main Pane check
	 *
	 * @return The fact if main pane is empty
	 */
	private boolean isMainPaneEmpty() {
		// Used by onCreate: when fragments were restored into the main pane, the launch intent is
		// not handled again.
		return getSupportFragmentManager().findFragmentById(R.id.main_pane) == null;
	}

	/**
	 * Postponed Call check
	 *
	 * @return If we have a postponed call
	 */
	private boolean hasPostponedCall() {
		// Only the number counts as a pending call here; mPostponedCall alone does not make this
		// true.
		return mPostponedNumber != null;
	}

	/**
	 * Open PushMessages
	 */
	private void openNotificationBox() {
		Logger.infTag("MAINACTIVITY", "[openNotiboxAction] ");

		try {
			// The push message task runs only when isConnected() returns false; otherwise fetching
			// is skipped, and errors starting the task are caught so the notifications fragment is
			// still shown by the caller.
			if(!isConnected()) {
				// Retrieve PushMessages
				new PushMessagesTask((MobileVoipApplication)getApplication()).execute();
			} else {
				Logger.infTag("MAINACTIVITY", "[openNotiboxAction] CONNECTED: isCallActive -> YES, Skip getting pushnotifications");
			}
		} catch (Exception err) {
			Logger.errorTag("MAINACTIVITY", "[openNotiboxAction] PushMessages Task error: " + err.getMessage());
		}
	}

	/**
	 * Open the policy link for the current brand
	 *
	 * @param brandName The application brand name and vendor
	 */
	private void openPolicyLink(String brandName) {
		// A null brand name, a missing browser, or a launch failure each end in the same warning
		// dialog.
		if (brandName != null) {
			Uri uri;
			// A fixed set of four brand names, compared without case, selects the first policy
			// link string; any other name selects the second.
			if (brandName.compareToIgnoreCase("sipgo") == 0
					|| brandName.compareToIgnoreCase("softdialer") == 0
					|| brandName.compareToIgnoreCase("yourdialer") == 0
					|| brandName.compareToIgnoreCase("mobicalls") == 0) {
				uri = Uri.parse(getResources().getString(R.string.PolicyLink_Dellmont));
			} else {
				uri = Uri.parse(getResources().getString(R.string.PolicyLink_Solredor));
			}

			Intent policyIntent = new Intent(Intent.ACTION_VIEW, uri);

			// Perform are package check for the Intent
			if(isIntentAvailable(this, policyIntent)) {
				try {
					startActivity(policyIntent);
				} catch (ActivityNotFoundException e) {
					getMobileVoipApp().account.showDialog(getString(R.string.Global_DialogTitleWarning),
							getString(R.string.AppUserControl_OpenWebsiteFailed),
							new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
							null);
				}
			} else {
				getMobileVoipApp().account.showDialog(getString(R.string.Global_DialogTitleWarning),
						getString(R.string.AppUserControl_OpenWebsiteFailed),
						new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
						null);
			}
		} else {
			getMobileVoipApp().account.showDialog(getString(R.string.Global_DialogTitleWarning),
					getString(R.string.AppUserControl_OpenWebsiteFailed),
					new DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
					null);
		}
	}

	/**
	 * Show or update the progress dialog while a call is postponed
	 */
	private void showCallProgressDialog(String title, String msg) {
		// The dialog is built only once per postponed call; later calls reuse it, showing it again
		// if hidden and updating only its message.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this, R.style.AlertDialogCustom);
			mProgressDialog.setTitle(title);
			mProgressDialog.setMessage(msg);
			mProgressDialog.setIndeterminate(true);
			// Back cancels the dialog, which runs the cancel listener; a touch outside does not.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface arg0) {
					// The toast names what was dropped: both an SMS and a call when both fields
					// are set, only an SMS when just the call object is set, otherwise only the
					// call.
					if (mPostponedCall != null && mPostponedNumber != null) {
						((MobileVoipApplication)getApplication()).account
							.showToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMSAndCall), 
									Toast.LENGTH_LONG, Gravity.CENTER);
					} else if (mPostponedCall != null && mPostponedNumber == null) {
						((MobileVoipApplication)getApplication()).account
								.showToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageSMS),
								Toast.LENGTH_LONG, Gravity.CENTER);
					} else {
						((MobileVoipApplication)getApplication()).account
								.showToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall),
								Toast.LENGTH_LONG, Gravity.CENTER);
					}
					// Cancelling drops the pending work, so a later log-on will not dial anything.
					mPostponedCall = null;
					mPostponedNumber = null;

					// The dialog is already closing, so only the reference is cleared, letting the
					// next postponed call build a new one.
					mProgressDialog = null;

				}
			});

			mProgressDialog.show();
		}

		// Covers a dialog that still exists but was hidden, for example while another postponed
		// number replaces the first.
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}

		// The message is always rewritten so a second postponed number replaces the text of the
		// first.
		mProgressDialog.setMessage(msg);
	}

	/**
	 * Perform the postponed call
	 * 
	 * @param phoneNumber The phone number to call
	 */
	private void dialStoredNumber(String phoneNumber) {
		// The call type comes from this activity's private preferences, defaulting to the VoIP
		// type when none was saved.
		SharedPreferences myPrefs = this.getPreferences(MODE_PRIVATE);
		int callType = myPrefs.getInt("iCalltype", R.id.fab_voip_type);

		SharedPreferences.Editor editor = myPrefs.edit();
		// The number is saved under "nr" with a synchronous commit before any call starts, so it
		// is stored even if starting the call fails.
		editor.putString("nr", phoneNumber);
		editor.commit();

		// Callback and VoIP types both go through startCall; local access calls CallManager
		// directly. Any other stored type saves the number but starts no call.
		switch (callType) {
		case R.id.fab_call_back_type:
			startCall(callType, phoneNumber, null);
			break;
		case R.id.fab_local_access_type:
			CallManager.getInstance().startCall("Posponed", callType, phoneNumber, "", this);
			break;
		case R.id.fab_voip_type:
			startCall(callType, phoneNumber, null);
			break;
		}
	}

	/**
	 * Open a postponed call
	 * 
	 * @param phoneNumber Post a call with a postponed phone number
	 */
	private void callByUserState(String phoneNumber) {
		// Without an application or account object the state is unknown, so the call is postponed
		// rather than dropped.
		if (getApplication() != null && ((MobileVoipApplication) getApplication()).account != null) {

			switch (((MobileVoipApplication) getApplication()).account.getUserState()) {
			// Only LoggedOn dials immediately; every other branch either postpones the number or
			// drops it with a toast.
			case LoggedOn:
				dialStoredNumber(phoneNumber);
				break;

			// With no internet the call is always postponed; the isServiceAllowed result is not
			// used here.
			case NoInternet:
				// Postpone the call until the account is logged on
				((MobileVoipApplication) getApplication()).account
						.isServiceAllowed(ServiceFeature.CallVoip);
				postponeCall(phoneNumber);
				break;

			// After a log-off or failed log-on, the call is kept only when the VoIP call feature
			// is allowed; otherwise the user is told it was cancelled.
			case LoggedOff:
			case LoggedOnFailed:
				// Postpone the call until the account is logged on
				if (((MobileVoipApplication) getApplication()).account
						.isServiceAllowed(ServiceFeature.CallVoip)) {
					postponeCall(phoneNumber);
				} else {
					((MobileVoipApplication) getApplication()).account
							.showToast(getResources().getString(R.string.MobileApplicationTabActivity_OnCancelMessageCall),
									Toast.LENGTH_SHORT, Gravity.CENTER);
				}
				break;

			// Unknown and other states postpone, waiting for the state-changed broadcast to
			// decide.
			default:
				// Postpone the call until the account is logged on
				postponeCall(phoneNumber);
				break;

			}
		} else {
			Logger.errorTag("ACTIVITY", "[" + getClass().getName()
					+ "] >>>>>>>>  Could not retreive user status <<<<<<<<<<");
			// Postponing still works without an account, because only the dialog and
			// mPostponedNumber are touched.
			postponeCall(phoneNumber);
		}
	}

	/**
	 * Start a postponed call, i.e. a call that is put on hold until the user
	 * state is known
	 */
	private void postponeCall(String phoneNumber) {
		/*
		 * Postpone call until state has changed to logged-in. Display progress
		 * dialog.
		 */
		CLock.getInstance().myLock();
		// Only one number is held: a second postpone overwrites the first and refreshes the dialog
		// message.
		try {
			Tracer.d(this, "startPostponedAnyTypeCall - phoneNumber='%s'", phoneNumber);

			// The message template gets the brand name and the number in that order, e.g. brand
			// "X" and number "+3112" fill its two placeholders with "X" and "+3112".
			showCallProgressDialog(
					getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallTitle),
					String.format(Locale.US,
							getResources().getString(R.string.MobileApplicationTabActivity_PostPoneCallMessage),
							mBrandName,
							phoneNumber));

			// The number is stored after the dialog is shown; the user-state broadcast handler
			// checks it to resume the call.
			mPostponedNumber = phoneNumber;
		} finally {
			CLock.getInstance().myUnlock();

		}
	}

	/**
	 * Update the active calls menu
	 * 
	 * @param menu The input menu
	 */
	private void updateActiveCallsMenu(Menu menu) {
		Logger.infTag("ACTIVITY", "Setting menu active calls");

		// Do not show menu if there are no active calls
		String callsTxt = Integer.toString(CallManager.getInstance().getActiveCallCount());
		Logger.infTag("ACTIVITY", " - Value: " + callsTxt);

		boolean showActive = (callsTxt != null && !callsTxt.isEmpty() && !callsTxt.equalsIgnoreCase("0"));
		if (menu != null) {
			MenuItem activeCallItem = menu.findItem(R.id.item_active_call);
			// The item comes from the active_calls menu inflated in onCreateOptionsMenu, so it is
			// expected to exist here.
			RelativeLayout relativeLayout = (RelativeLayout) activeCallItem.getActionView();

			if (relativeLayout != null) {
				ImageView statusImageView = relativeLayout.findViewById(R.id.actionbar_notifcation_imageview);
				TextView notificationTextView = relativeLayout.findViewById(R.id.actionbar_notifcation_textview);
				// The text is set even when the indicator is about to be hidden, so it never shows
				// a stale count when it reappears.
				notificationTextView.setText(callsTxt);

				if (showActive) {
					relativeLayout.setVisibility(View.VISIBLE);
					relativeLayout.setOnClickListener(mActiveCallClickListener);

					notificationTextView.setVisibility(View.VISIBLE);
					statusImageView.setVisibility(View.VISIBLE);
				} else {
					relativeLayout.setVisibility(View.GONE);

					notificationTextView.setVisibility(View.GONE);
					statusImageView.setVisibility(View.GONE);
				}

				// The menu item is both hidden and disabled when there are no calls, so it cannot
				// be triggered.
				activeCallItem.setVisible(showActive);
				activeCallItem.setEnabled(showActive);
			}
		} else {
			Tracer.e("updateActiveCalls skipped, MENU is not yet created?");
		}
	}

	/**
	 * Update the balance menu
	 * 
	 * @param menu The input menu
	 */
	private void updateBalanceMenu(Menu menu) {
		Logger.infTag("ACTIVITY", "Setting menu balance");

		if (menu != null) {
			// The balance item starts visible; it is hidden only for a logged-off user while the
			// login page is on screen.
			MenuItem balanceItem = menu.findItem(R.id.item_action_balance);
			balanceItem.setVisible(true);
			balanceItem.setEnabled(true);

			RelativeLayout balanceLayout = (RelativeLayout) balanceItem.getActionView();
			if (balanceLayout != null) {
				TextView balance = balanceLayout.findViewById(R.id.actionbar_balance);
				ImageView imageView = balanceLayout.findViewById(R.id.actionbar_login);

				// The whole layout is clickable, so a tap on the balance or on the login icon goes
				// to mBalanceClickListener.
				balanceLayout.setOnClickListener(mBalanceClickListener);

				// Logged on: the balance text is shown in the low or normal color, and the login
				// icon is hidden; the text itself appears only when the show_balance flag is on.
				if (((MobileVoipApplication) getApplication()).account.getUserState() == IUserAccount.UserState.LoggedOn) {
					AccountController user = ((MobileVoipApplication) getApplication()).account;
					if (user.getBalance().text != null) {
						balance.setText(user.getBalance().text);
					} else {
						balance.setText("");
					}

					if (user.getBalance().isLow) {
						balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
					} else {
						balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
					}

					imageView.setVisibility(View.GONE);
					if (getMobileVoipApp().appSettings.isEnabled(FeatureFlag.show_balance)) {
						balance.setVisibility(View.VISIBLE);
					} else {
						balance.setVisibility(View.GONE);
					}
				} else {
					// The login fragment is found by its class-name tag, which openFragment and
					// the login drawer item use when displaying it.
					FragmentManager fm = getSupportFragmentManager();
					Fragment fragment = fm.findFragmentByTag(LoginFragment.class.getName());

					balance.setText("");
					balance.setVisibility(View.GONE);

					// With the login page open the item is hidden entirely; otherwise a login icon
					// takes the balance's place.
					if(fragment!=null) {
						imageView.setVisibility(View.GONE);
						balanceItem.setVisible(false);
					} else {
						imageView.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			Tracer.e("updateBalanceInfo skipped, MENU is not yet created?");
		}
	}

	/**
	 * Update the slide menu header with the current user info
	 *
	 * @param view The view header
	 * @param reset The fact if the view should be reset(clear)
	 */
	private void updateHeaderView(View view, boolean reset) {
		Logger.infTag("MAINACTIVITY", "[updateHeaderView] clear: " + reset);

		AccountController user;

		CLock.getInstance().myLock();
		try {
			// The null check is on the argument while the lookups use mHeaderView; all callers in
			// this class pass mHeaderView.
			if(view != null) {
				TextView name = mHeaderView.findViewById(R.id.name);
				TextView label = mHeaderView.findViewById(R.id.label);
				TextView balance = mHeaderView.findViewById(R.id.balance);
				TextView version = mHeaderView.findViewById(R.id.version);

				user = ((MobileVoipApplication)getApplication()).account;

				try {
					// The header shows "v" plus the package version name, e.g. "2.1" becomes
					// "v2.1"; an empty name leaves the field untouched.
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					String versionName = pInfo.versionName;
					if(!versionName.isEmpty()) {
						version.setText("v" + versionName);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				// For two application types the label view is hidden, though it is still filled in
				// below.
				if (getMobileVoipApp().account
						.getApplicationType() == IConfigurationStorage.ApplicationType.YourDialer
						|| getMobileVoipApp().account
						.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
					label.setVisibility(View.INVISIBLE);
				}

				// A reset shows the not-logged-on text and clears label and balance; otherwise a
				// null user name or label leaves the previous text in place.
				if(reset) {
					name.setText(getResources().getString(R.string.AppUserControl_Credit_NotLoggedOn));
					label.setText("");
					balance.setText("");
				} else {
					String user_name = user.getUserName();
					if(user_name != null) {
						name.setText(user_name);
					}

					if(user.getLabel() != null) {
						label.setText(user.getLabel());
					}

					// Balance text and color follow the same rules as the action-bar balance, so
					// both places look the same.
					if(user.getBalance().text != null) {
						balance.setText(user.getBalance().text);
					} else {
						balance.setText("");
					}

					if(user.getBalance().isLow) {
						balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
					} else {
						balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
					}
				}
			}

		}
		finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Handle the current buy credit state
	 */
	public void handleBuyCreditState() {
		CLock.getInstance().myLock();
		try {
			MobileApplication application = ((MobileVoipApplication) getApplication());
			// The state is owned by the account controller; this method only reads it and marks it
			// handled.
			BuyCreditState buyCreditState = application.account.getBuyCreditState();
			if (buyCreditState != null) {
				Tracer.d(this, "[MainActivity] buyCreditRequest state = %s",
						buyCreditState.getState().name());

				// States already handled, in progress or cancelled are skipped, so a repeated
				// BUY_CREDIT_UPDATE broadcast does not show the same dialog twice.
				if (!buyCreditState.isHandled() && !buyCreditState.isInProgress() && !buyCreditState.isCanceled()) {
					if (buyCreditState.isWebPurchase()) {
						// A web purchase with a non-empty label asks for confirmation with the
						// label in the message; without one the page opens directly.
						if (application.account.getLabel() != null
								&& !application.account.getLabel().isEmpty()) {
							application.account.confirmBuyCreditPage(String.format(
									Locale.US,
									getBaseContext().getResources().getString(
											R.string.AppUserControl_OpenWebsiteMessage_buycredit),
									application.account
										.getLabel()));
						} else {
							application.account.openBuyCreditPage();
						}
					} else {
						String message = null;
						String title = null;

						String okText = getResources()
								.getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);
						String cancelText = getResources()
								.getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Cancel);

						// PurchaseFailed and Error set a title and message for the dialog below;
						// PurchaseOk shows its own notification dialog and leaves the title null.
						switch (buyCreditState.getState()) {
						case PurchaseFailed:
							message = buyCreditState.getMessage();
							title = getResources()
									.getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Failure);
							break;

						case Error:
							message = buyCreditState.getMessage();
							title = getResources()
									.getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Error);
							break;

						case PurchaseOk:
							application.account.showDialog(getResources()
											.getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Title_Notification),
									getResources()
											.getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Message_Notification),
									new DialogButton(okText, null), null);
								
						default:
							break;
						}

						// Display dialog if message has been set
						if (title != null) {
							// The buy-credit prompt is appended to the state's message, and the OK
							// button opens the purchase page so the user can try again.
							message += " "
									+ getResources()
											.getString(R.string.SettingsActivity_BuyCreditRequest_Buy_Credit);

							application.account.showDialog(title, message,

									new DialogButton(okText,
											new DialogInterface.OnClickListener() {
												// Continue button handler
												public void onClick(DialogInterface v, int buttonId) {
													((MobileVoipApplication) getApplication()).account.openBuyCreditPage();
												}
											}),

									new DialogButton(cancelText, null));
						}
					}

					// Marked handled on every path that passes the filter above, including the
					// web-purchase paths.
					buyCreditState.markHandled();
				}
			}
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Url Decode the given Uri
	 * 
	 * @param uri Not decode Uri
	 * @return Decoded Uri Outcome.
	 */
	protected String decodeUrl(String uri) {
		String receivedCall = null;
		try {
			// Example: "tel:+31612" becomes "tel:%2B31612" and decodes back to "tel:+31612", while
			// "%20" becomes a space. A null uri throws here, as it is not caught.
			receivedCall = URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this null path is not
			// expected in practice.
			Logger.debug("ACTIVITY", "checkStartCallIntent - Caught: %s", e);
			receivedCall = null;
		}

		return receivedCall;
	}

	/**
	 * Open a new fragment
	 */
	public void openFragment(Class<?> id) {
		// The class name is used both in logs and as the fragment tag, which updateBalanceMenu
		// relies on to find the login page.
		Logger.infTag("MAINACTIVITY", "[displaySlideView] item: " + id.getName());

		// displayFragment reports false when the fragment cannot be shown; that is only logged.
		if(!displayFragment(id, mDrawerLayout, null, id.getName(), null)) {
			Logger.infTag("MAINACTIVITY", "[displaySlideView] item: " + id.getName() + " not found!");
		}
	}

	/**
	 * @see solredor.MobileVoip.ui.activities.BaseActivity#hideLastAlertDialog()
	 */
	@Override
	public void hideLastAlertDialog() {
		// The view type comes from the intent that started or last reached this activity, as a
		// numeric string.
		String viewType = getIntent().getStringExtra("ViewType");
		PushNotificationViewType dialogType = PushNotificationViewType.Unknown;

		Logger.infoTag("PUSH", "[" + getClass().getName() + "] > hideLastAlertDialog: Hide Push Notification Dialog -> viewType: " + viewType);

		if(viewType != null) {
			// A missing extra leaves the type Unknown; a non-numeric string makes parseInt throw,
			// which is not caught here.
			dialogType = PushNotificationViewType.fromInt(Integer
					.parseInt(viewType));
		}

		// Only login and register push dialogs are dismissed, since log-on has completed; others
		// stay open.
		switch (dialogType) {
			case Login:
			case Register:
				super.hideLastAlertDialog();
				break;

			default:
				break;
		}
	}

	/**
	 * Setup the slide menu
	 */
	protected void initSlideMenu() {
		Logger.infTag("MAINACTIVITY", "[initSlideMenu2]");

		// Both views come from activity_main, so this must run after setContentView, as onCreate
		// does.
		mDrawerLayout = findViewById(R.id.drawer_layout);
		mNavigationView = findViewById(R.id.nav_view);

		mNavigationView.setNavigationItemSelectedListener(this);

		final ActionBar actionBar = getSupportActionBar();

		// Without an action bar or drawer layout, no header or toggle is set up; mHeaderView then
		// stays null, which makes onResume skip its balance and user-state work.
		if (actionBar != null && mDrawerLayout != null) {
			mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			mHeaderView = mNavigationView.getHeaderView(0);
			// The header is first filled as if logged on; handleUserState resets it later for
			// other states.
			updateHeaderView(mHeaderView, false);

			Logger.infTag("MAINACTIVITY", "Setting initial drawer");
			// The brand name string and the app name string are passed to the drawer toggle as its
			// two text resources.
			mDrawerToggle = new DrawerToggle(this,
					mDrawerLayout, R.string.hello, R.string.app_name);

			if(mDrawerToggle != null) {
				Logger.infTag("MAINACTIVITY", "mDrawerToggle created, setup badge");
				mDrawerToggle.setBadgeColor(ContextCompat.getColor(getBaseContext(), R.color.PushInboxBadgeColor));
				// The badge starts hidden; updateBadgeCount shows it once there are unread
				// notifications.
				mDrawerToggle.setBadgeVisible(false);

				// Registering the toggle as a drawer listener keeps the home indicator in step
				// with drawer opening and closing.
				mDrawerLayout.addDrawerListener(mDrawerToggle);
				mDrawerToggle.syncState();
			}

			// A layout pass is requested so the new shadow and toggle state are drawn.
			mDrawerLayout.requestLayout();
		}
	}

	/**
	 * Open the forgot password website
	 */
	public void openForgotPassword() {

		// When the account does not allow this feature, nothing happens and no message is shown.
		if (getMobileVoipApp().account
				.isServiceAllowed(ServiceFeature.ForgotPassword)) {

			Intent browserIntent;
			// One brand name selects its own recovery page; every other brand uses the shared
			// page.
			if(mBrandName!=null&&mBrandName.equalsIgnoreCase("mobicalls")){
				browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dialer-one.example/mobile/retrieve_password"));
			}else{
				browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.voice-app.example/mobile/forgotpassword/index.php"));
			}



			// Perform are package check for the Intent
			if(isIntentAvailable(this, browserIntent)) {
				try {
					startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
					getMobileVoipApp().account.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
							Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
				}
			} else {
				getMobileVoipApp().account.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
						Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
			}

		}
	}

	/**
	 * Open the forgot username website
	 */
	public void openForgotUsername() {

		// Same flow as openForgotPassword, gated by the username feature; for other brands the
		// same shared page is opened as for a forgotten password.
		if (getMobileVoipApp().account
				.isServiceAllowed(ServiceFeature.ForgotUsername)) {

			Intent browserIntent;
			// One brand name selects its own username page; every other brand falls back to the
			// shared page.
			if(mBrandName!=null&&mBrandName.equalsIgnoreCase("mobicalls")){
				browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dialer-one.example/mobile/retrieve_username"));
			}else{
				browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.voice-app.example/mobile/forgotpassword/index.php"));
			}

            // Perform are package check for the Intent
            if(isIntentAvailable(this, browserIntent)) {
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    getMobileVoipApp().account.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
                            Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                }
            } else {
                getMobileVoipApp().account.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
                        Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }

		}
	}

	/**
	 * @see BaseActivity#registerBroadcasts(BroadcastSubscription)
	 */
	@Override
	protected void registerBroadcasts(BroadcastSubscription bs) {
		// The base subscriptions are registered first, then this activity's own broadcast ids.
		super.registerBroadcasts(bs);

		// The outer activity is captured here so the anonymous listener can pass it to
		// switchDetailsView.
		final MainActivity activity = this;

		/**
		 * Switch the details view
		 */
		bs.subscribe("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW", new BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				// switchDetailsView from the base activity works out which detail view the intent
				// asks for.
				switchDetailsView(activity, intent);
			}
		});

		/**
		 * User balance changed, refresh the options menu
		 */
		bs.subscribe("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN", new BroadcastListener() {
			public void receive(Intent intent) {
				// The menu is rebuilt only when the extra says the balance changed;
				// onCreateOptionsMenu then reads the new balance from the account.
				boolean balanceUpdated = intent.getBooleanExtra(
						"solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false);
				if (balanceUpdated) {
					CLock.getInstance().myLock();
					try {
						invalidateOptionsMenu();
					} finally {
						CLock.getInstance().myUnlock();
					}
				}
			}
		});

		/**
		 * Number of active calls
		 */
		bs.subscribe("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT",
				new BroadcastListener() {
					@Override
					public void receive(Intent intent) {
						// A missing extra counts as zero calls and clears the static flag.
						int activeCallCount = intent.getIntExtra(
								"solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", 0);
						
						if (activeCallCount > 0) {
							mHasActiveCalls = true;
						} else {
							mHasActiveCalls = false;
						}
						
						CLock.getInstance().myLock();
						try {
							// The menu is rebuilt on every count broadcast, so the indicator
							// follows CallManager's current count rather than this extra.
							invalidateOptionsMenu();
						} finally {
							CLock.getInstance().myUnlock();
						}
					}
				});

		/**
		 * Buy credit
		 */
		bs.subscribe("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE",
				new BroadcastListener() {
					@Override
					public void receive(Intent intent) {
						// All purchase outcome handling, including the duplicate check, is done in
						// handleBuyCreditState.
						handleBuyCreditState();
					}
				});

		/**
		 * User logged on status
		 */
		bs.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED",
				new BroadcastListener() {
					@Override
					public void receive(Intent intent) {
						// The menu is rebuilt first so the balance item switches between balance
						// and login icon for the new state.
						CLock.getInstance().myLock();

						try {
							invalidateOptionsMenu();
						} finally {
							CLock.getInstance().myUnlock();
						}

						// The state is read from the account, not from the intent, so the check
						// uses the account's current state.
						boolean isLoggedOn = (((MobileVoipApplication) getApplication())
								.account.getUserState() == IUserAccount.UserState.LoggedOn);
						if (isLoggedOn) {
							mIsUserLoggedOn = true;
							// A log-on dismisses a pending login or register push dialog before
							// any postponed call starts.
							hideLastAlertDialog();

							// This is the only place a postponed call is resumed, so it waits
							// until the account reaches LoggedOn.
							if (hasPostponedCall()) {
								Logger.noticeTag("ACTIVITY", "[" + getClass().getName() + "] receive - Starting postponed call after user logged on");

								// Start the postponed number after the user has
								// logged on
								resumePostponedCall();
							}
						} else {
							mIsUserLoggedOn = false;
						}
					}
				});

		/**
		 * User state broadcast
		 */
		bs.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				CLock.getInstance().myLock();
				Tracer.functionEnter();

				try {
					// A missing extra gives -1, which parse turns into a state that
					// handleUserState then applies to the drawer.
					int stateInt = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
					IUserAccount.UserState currentState = IUserAccount.UserState.parse(stateInt);
					handleUserState(currentState);
				} finally {
					Tracer.functionExit();
					CLock.getInstance().myUnlock();
				}
			}
		});

		/**
		 * User balance Broadcast
		 */
		bs.subscribe("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER", new BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				// The header balance is updated only when the extra confirms a change.
				if(intent.getBooleanExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", false)) {
					CLock.getInstance().myLock();
					try {
						if(mHeaderView!=null) {
							TextView balance = mHeaderView
									.findViewById(R.id.balance);
							// The balance text comes from the intent, while the low-balance color
							// comes from the account.
							String info = intent.getStringExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION");

							if (balance != null) {
								// Text of one character or less clears the field, e.g. "" or "-"
								// clear it while "5.00" is shown.
								if (info.length() > 1) {
									balance.setText(info);
									if (getMobileVoipApp().account
											.getBalance().isLow) {
										balance.setTextColor(ContextCompat
												.getColor(getBaseContext(),
														R.color.BalanceLow));
									} else {
										balance.setTextColor(ContextCompat
												.getColor(getBaseContext(),
														R.color.Balance));
									}
								} else {
									balance.setText("");
								}

								// Visibility follows the show_balance flag, matching the
								// action-bar balance.
								if (getMobileVoipApp().appSettings
										.isEnabled(FeatureFlag.show_balance)) {
									balance.setVisibility(View.VISIBLE);
								} else {
									balance.setVisibility(View.GONE);
								}
							}
						}
					} finally {
						CLock.getInstance().myUnlock();
					}
				}
			}
		});

		/**
		 * CallerId
		 */
		bs.subscribe("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED", new BroadcastListener() {
			@Override
			public void receive(Intent intent) {
				// The caller-id page replaces whatever is in the main pane, and the back stack
				// entry is named after its class so Back returns to the previous content.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// The fragment is looked up from the caller-id layout ids rather than created
				// here.
				BaseFragment fragment = BaseFragment.getFragmentById(CallerIdFragment.getLayoutIds());

				ft.replace(R.id.main_pane, fragment, fragment.getClass().getName());
				ft.addToBackStack(fragment.getClass().getName());
				ft.commit();
			}
		});
	}

	/**
	 * Update the notification badge
	 */
	public void updateBadgeCount(int count) {
	    // The count is stored before the feature check so handleUserState can reapply it after a
	    // header reset, even when notifications are off.
	    this.mNotificationCount = count;

		Logger.infTag("MAINACTIVITY", "[updateBadgeCount] counter: " + count);

		// Check if notifications feature is available
		if(!getMobileVoipApp().appSettings.isEnabled(FeatureFlag.notifications)) {
			// With notifications disabled, neither the drawer badge nor the menu counter is
			// changed.
			return;
		}

		// The toggle is null until initSlideMenu runs with an action bar; then only the menu
		// counter below is updated.
		if(mDrawerToggle != null) {
			if (count>0) {
				mDrawerToggle.setBadgeVisible(true);
				mDrawerToggle.setBadgeText(Integer.toString(count));
			} else {
				mDrawerToggle.setBadgeVisible(false);
			}
		} else {
			Logger.infTag("MAINACTIVITY", "mDrawerToggle not created yet -> Skip update, count: " + count);
		}

		// Update the slide menu item
		TextView actionView = (TextView) mNavigationView.getMenu().findItem(R.id.nav_notifications).getActionView();
		if (count > 0) {
			actionView.setGravity(Gravity.CENTER_VERTICAL);

			actionView.setTypeface(null, Typeface.BOLD);
			actionView.setTextColor(ContextCompat.getColor(getBaseContext(),R.color.PushInboxBadgeColor));
			actionView.setText(Integer.toString(count));
			actionView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the item's layout the same width with or without
			// unread messages.
			actionView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Slide menu item selected
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		Logger.infTag("MAINACTIVITY", "[onNavigationItemSelected]");

		// Item ids not listed below only close the drawer.
		int id = item.getItemId();
		switch (id){
			case R.id.nav_notifications:
				openNotificationBox();
				// The fetch is started before the notifications page is shown so the list can fill
				// in when messages arrive.
				displayFragment(NotificationsFragment.class, mDrawerLayout, null, NotificationsFragment.class.getName(), null);
				break;

			case R.id.nav_credit:
				getMobileVoipApp().account.buyCredit();
				break;

			case R.id.nav_privacy_policy:
				openPolicyLink(getString(R.string.app_name));
				break;

			case R.id.nav_home: {
				FragmentManager fm = getSupportFragmentManager();

				// Clear the stack of main pane, what e wants is to get back to home
				if (fm.getBackStackEntryCount() > 0) {
					// Popping inclusively from null clears the whole activity back stack,
					// returning the main pane to its first page.
					fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}

				// Do the same for all child fragments (if any)
				List<Fragment> fragments = fm.getFragments();
				// Each top-level fragment's own child back stack is cleared too, so nested detail
				// pages also close.
				for (Fragment fragment : fragments) {
					FragmentManager fragManager = fragment.getChildFragmentManager();
					if (fragManager.getBackStackEntryCount() > 0) {
						fragManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				}
			}
			break;

			case R.id.nav_login: {
				displayFragment(LoginFragment.class, mDrawerLayout, null, LoginFragment.class.getName(), null);
			}
			break;

			case R.id.nav_logout:
				getMobileVoipApp().account.logOut();
				// The account is logged out first; onLoggedOut then handles the screen for the
				// logged-off state.
				onLoggedOut();
				break;

		}

		// Close the slide menu
		mDrawerLayout.closeDrawer(Gravity.START);

		// Returning true marks the item as handled and selected.
		return true;
	}

	@Override
	public void onBackPressed() {
		Logger.infTag("MAINACTIVITY", "[onBackPressed]");

		// While the drawer is open, Back only closes it and does not leave the current page.
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
		} else {
			super.onBackPressed();

			// We want to update the title as well here
			if (getSupportFragmentManager().getFragments().size() == 1) {
				// The cast assumes the remaining fragment is a BaseFragment.
				final BaseFragment fragment = (BaseFragment) getSupportFragmentManager().getFragments().get(0);
				getSupportActionBar().setTitle(fragment.mTitle);
				fragment.refreshPage(true);
				
				Logger.infTag("MAINACTIVITY", "[onBackPressed] updateActionBarTitle : " + fragment.mTitle);
			}
		}
	}

	/**
	 * @param savedInstanceState The Create bundle info
	 * @see BaseActivity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The singleton reference is set before the base onCreate so code reached during startup
		// can already find this activity.
		MobileApplication app = ((MobileApplication) getApplication());

		instance = this;
		mNotificationCount = 0;

		// The brand name is read from the same string resource that the drawer toggle uses.
		mBrandName = getResources().getString(R.string.hello);

		Logger.infTag("MAINACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onCreate()  <<<<<<<<<<");

		super.onCreate(savedInstanceState);
		// The application is initialized after the base onCreate and before any view or intent
		// work.
		app.initialize();

		setContentView(R.layout.activity_main);

		// Filter intent; a recreated screen takes it again only for a call still waiting, not to dial it twice
		if ((savedInstanceState == null || savedInstanceState.getBoolean("PostponedCall")) && isMainPaneEmpty()) {
			// On a recreated screen mPostponedNumber is not restored from the bundle, so handling
			// the intent again is what re-postpones the waiting call and brings its dialog back.
			handleIntent(getIntent());
		}

		// The slide menu is built before startup so handlers reached during startup find the
		// drawer views.
		initSlideMenu();
		prepareStartup();

		// An intent coming back from the call screen carries "activecall", and the active call
		// page is shown again.
		boolean fromCallScreen = getIntent().getBooleanExtra("activecall", false);
		if(fromCallScreen) {
			Logger.infoTag("CALL", "Restoring active call");
			showFragment(ActiveCallFragment.class, null, null, true);
		}

		Logger.infoTag("ACTIVITY", "[" + this.getClass().getName() + "] > onCreate: used heap memory: " + getUsedHeapMemory());
	}

	/**
	 * @see MainActivity#onCreateOptionsMenu(Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Logger.infTag("ACTIVITY", "Setting menu");

		// Find out the number of active calls and show in menu
		getMenuInflater().inflate(R.menu.active_calls, menu);
		getMenuInflater().inflate(R.menu.balance, menu);

		// The two menu updates read call and account state, so they run under the shared lock.
		CLock.getInstance().myLock();
		try {
			updateActiveCallsMenu(menu);
			updateBalanceMenu(menu);
		} finally {
			CLock.getInstance().myUnlock();
		}

		// Returning true makes the menu visible.
		return true;
	}

	/**
	 * @see BaseActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		Logger.infoTag("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");

		// Only logs; teardown is left to the base class.
		super.onDestroy();
	}

	/**
	 * @see solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment.OnDetailChangeListener#onDetailChanged(Boolean, BaseFragment)
	 */
	@Override
	public void onDetailChanged(Boolean show, BaseFragment child) {
		// A null child is ignored.
		if(child!=null) {
			Fragment parent = child.getParentFragment();
			// For a top-level child the parent is taken to be the fragment just below the top of
			// the activity's list, e.g. with [home, detail] the parent is home; it is found only
			// when the back stack is not empty.
			if (parent == null) {
				FragmentManager fm = getSupportFragmentManager();
				if (fm.getBackStackEntryCount() > 0) {
					List<Fragment> fragments = fm.getFragments();
					if(fragments.size() > 1) {
						parent = fragments.get(fragments.size() - 2);
					}
				}
			}

			// Apply the changes to the parent list fragment
			if (parent != null) {
				// Showing a detail hides the parent's main pane, and hiding the detail shows it
				// again.
				if (show) {
					((BaseFragment) parent).hideMainPane();
				} else {
					((BaseFragment) parent).showMainPane();
				}
			}
		}
	}

	/**
	 * @see BaseFragment.OnDisplayDetailFragmentListener#onDisplayDetailFragment(Bundle, BaseFragment, BaseFragment, Class, Boolean)
	 */
	@Override
	public void onDisplayDetailFragment(Bundle args, BaseFragment fromFragment, BaseFragment toFragment, Class<?> ancestorClass, Boolean replaceExisting) {
		// Nothing is changed while the activity is finishing, since a commit then could fail.
		if (!isFinishing()) {
			FragmentManager fm = null;
			// With no ancestor class the detail goes into the calling fragment's own child
			// manager; otherwise into the matching ancestor's, and nothing happens when no such
			// ancestor exists.
			if (ancestorClass == null) {
				fm = fromFragment.getChildFragmentManager();
			} else {
				// Find an ancestor fragment of the given type
				Fragment ancestorFragment = findAncestorFragment(fromFragment, ancestorClass);
				if (ancestorFragment != null) {
					fm = ancestorFragment.getChildFragmentManager();
				}
			}

			if (fm != null) {
				FragmentTransaction ft = fm.beginTransaction();

				// Display the detail fragment arguments (if any)
				if (args != null) {
					// Arguments are set before the fragment is added, and only when given, so
					// existing arguments are kept otherwise.
					toFragment.setArguments(args);
				}

				// Remove the current detail page if necessary
				if (replaceExisting)
					if (fm.findFragmentByTag(toFragment.getClass().getName()) != null) {
						try {
							fm.popBackStack();
						} catch (Exception err) {
							Logger.errorTag("MAIN", "Error: " + err.getMessage());
						}
					}

				// Display the detail fragment
				try {
					// The detail pane id must exist inside the chosen manager's host view;
					// failures are only logged.
					ft.replace(R.id.detail_pane, toFragment, toFragment.getClass().getName());
					// The back stack entry is named after the fragment's tag, so Back removes this
					// detail page.
					ft.addToBackStack(toFragment.getTag());
					ft.commit();
				} catch (Exception err) {
					Logger.errorTag("MAIN", "Error: " + err.getMessage());
				}
			}
		}
	}

	/**
	 * @param intent The input Intent
	 * @see BaseActivity#onNewIntent(Intent)
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Logger.noticeTag("ACTIVITY", "[" + getClass().getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");

		super.onNewIntent(intent);
		// The new intent replaces the stored one so getIntent in hideLastAlertDialog,
		// checkForDelayedNotifications and onStart sees it.
		setIntent(intent);

		// check called by external application
		handleIntent(intent);
	}

	/**
	 * @see BaseActivity#onOptionsItemSelected(MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.infTag("MAINACTIVITY", "[onOptionsItemSelected]");

		// The drawer toggle gets the first chance so the home button opens and closes the drawer.
		if(mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * @see BaseActivity#onPause()
	 */
	@Override
	protected void onPause() {
		Logger.infoTag("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");

		// While paused this activity is no longer current but is kept as previous; onResume sets
		// current again.
		BaseActivity.current = null;
		BaseActivity.previous = this;

		super.onPause();
	}

	/**
	 * @see BaseActivity#onPostCreate(Bundle)
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		Logger.infTag("DRAWERACTIVITY", "[onPostCreate]");

		super.onPostCreate(savedInstanceState);

		if(mDrawerToggle != null) {
			// Syncing again after restoration keeps the indicator in step with whether the drawer
			// was open.
			mDrawerToggle.syncState();
		}
	}

	/**
	 * @see BaseActivity#onRestart()
	 */
	@Override
	protected void onRestart() {
		Logger.infoTag("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onRestart() <<<<<<<<<<");

		super.onRestart();
	}

	/**
	 * Restore some variables
	 * 
	 * @param savedState bundle
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		if (savedState != null) {
			// The permissions flag defaults to false, and the state to whatever parse gives for
			// -1, when the bundle lacks them.
			mPermissionsChecked = savedState.getBoolean("PermissionsChecked",
					false);
			IUserAccount.UserState state = IUserAccount.UserState.parse(
					savedState.getInt("CurrentUserState", -1));
			// Applying the saved state updates the drawer and stores it in mUserState, so onResume
			// refreshes again only if the live state differs.
			handleUserState(state);
		} else {
			// With no saved state the tracking fields are reset, so onResume applies the live
			// state.
			mPermissionsChecked = false;
			mUserState = IUserAccount.UserState.Unknown;
		}

		Logger.infTag("MAINACTIVITY", "["
				+ this.getClass().getName()
				+ "]"
				+ " >>>>>>>>  onRestoreInstanceState() <<<<<<<<<<"
				+ " mPermissionsChecked: "
				+ mPermissionsChecked
				+ ", mUserState: "
				+ mUserState);

		// The base restore runs after this activity's own fields are set.
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		Logger.infTag("MAINACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

		// Marks this activity current before any dialog or toast is shown.
		BaseActivity.current = this;

		// Do not show splashscreen activity
		if (SplashScreenActivity.instance != null) {
			// Splash and permission screens still alive underneath are finished once the main
			// screen resumes.
			SplashScreenActivity.instance.finish();
		}
		
		// Do not show permissionActivity
		if(PermissionsActivity.instance!=null) {
			PermissionsActivity.instance.finish();
		}

		AccountController currentUser;

		// The balance, push and state work below runs only when initSlideMenu set up the header.
		if(mHeaderView != null) {
			Logger.infTag("MAINACTIVITY", "[onResume] Setup balance");
			TextView balance = mHeaderView.findViewById(R.id.balance);

			currentUser = ((MobileVoipApplication) getApplication()).account;

			if (currentUser.getBalance().text != null) {
				balance.setText(currentUser.getBalance().text);
			} else {
				balance.setText("");
			}

			if (currentUser.getBalance().isLow) {
				balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.BalanceLow));
			} else {
				balance.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.Balance));
			}

			if (getMobileVoipApp().appSettings.isEnabled(FeatureFlag.show_balance)) {
				balance.setVisibility(View.VISIBLE);
			} else {
				balance.setVisibility(View.GONE);
			}

			Logger.infTag("MAINACTIVITY", "[onResume] Get push messages");
			// Push messages are fetched on every resume, which also feeds the notification count.
			getMobileVoipApp().pushMessages.fetch(false);

			// Get the current userstate and update the slide menu
			Logger.infTag("MAINACTIVITY", "[onResume] Get user state: previous state: " + mUserState);
			// The state read and drawer update run under the lock so a state broadcast cannot
			// interleave with them.
			CLock.getInstance().myLock();
			IUserAccount.UserState userState = getMobileVoipApp().account.getUserState();

			// Only update the slide menu if the user state changed
			if(userState != mUserState) {
				handleUserState(userState);
			} else {
				Logger.infTag("MAINACTIVITY", "[onResume] No need to update state: " + userState);
			}

			CLock.getInstance().myUnlock();

			// With a connection, delayed notifications are checked after one second on the main
			// thread; without one, the user is told and a reconnect is started.
			if (userState != IUserAccount.UserState.NoInternet) {
				/*
				 * Give a bit of time before checking for delayed notifications
				 */
				final Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						checkForDelayedNotifications();
					}
				}, 1000);
			} else {
				getMobileVoipApp().account
						.showToast("Connection is lost, trying to reconnect ...",
								Toast.LENGTH_LONG, Gravity.NO_GRAVITY);

				getMobileVoipApp().connection.reconnect();
			}
		}

		super.onResume();
	}

	/**
	 * Save the current user inmstance state
	 * 
	 * @param stateBundle The outgoing savedstate bundle
	 */
	@Override
	protected void onSaveInstanceState(Bundle stateBundle) {
		// Store some important state variables

		IUserAccount.UserState userState = ((MobileVoipApplication) getApplication()).account
				.getUserState();

		// The state is saved by its id; onRestoreInstanceState reads it back with parse.
		stateBundle.putInt("CurrentUserState", userState.getId());
		stateBundle.putBoolean("PermissionsChecked", mPermissionsChecked);
		// Only the fact that a call was pending is saved; onCreate uses it to decide whether to
		// handle the intent again.
		stateBundle.putBoolean("PostponedCall", hasPostponedCall());

		// The base state is saved after the extra values are put in the bundle.
		super.onSaveInstanceState(stateBundle);

		Logger.infTag("MAINACTIVITY", "["
				+ this.getClass().getName()
				+ "] >>>>>>>>  onSaveInstanceState() <<<<<<<<<<"
				+ " currentUserState: "
				+ userState);
	}

	/**
	 * @see BaseActivity#onStart()
	 */
	@Override
	protected void onStart() {
		// Only logs, including the intent's "Title" extra, before the base start.
		Logger.infoTag("ACTIVITY", "[" + this.getClass().getName()
				+ "] >>>>>>>>  onStart() <<<<<<<<<<" + " ( Title: "
				+ getIntent().getStringExtra("Title") + " )");

		super.onStart();
	}

	/**
	 * @see BaseActivity#onStop()
	 */
	@Override
	protected void onStop() {
		Logger.infoTag("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onStop() <<<<<<<<<<");

		super.onStop();
	}

	/**
	 * Notify the first child fragment that listens for the verified number
	 *
	 * @param baseFragment The base fragment
	 * @param info The info item
	 */
	@Override
	public void onUpdateVerifiedNumber(BaseFragment baseFragment, UserAccount.PhoneNumberInfo info) {
		// Only the child fragments of the given fragment are searched.
		List<Fragment>fragments = baseFragment.getChildFragmentManager().getFragments();
		if(fragments!=null) {
			for (Fragment fragment : fragments) {
				// Only the first child that implements VerifiedNumberListener gets the update; the
				// loop stops there.
				if (fragment instanceof VerifiedNumberListener) {
					((VerifiedNumberListener) fragment).updateVerifiedNumber(info);
					break;
				}
			}
		}
	}

	/**
	 * @param itemType The item type
	 * @param baseFragment The notifying base fragment
	 * @see BaseFragment.OnContainerItemChangedListener#onContainerItemChanged(int, BaseFragment)
	 */
	@Override
	public void onContainerItemChanged(int itemType, BaseFragment baseFragment) {
	}

	/**
	 * Forward the footer visibility to the given fragment
	 *
	 * @param baseFragment The BaseFragment
	 * @param visibility The footer visibility value
	 */
	@Override
	public void onViewFooterVisibilityListener(BaseFragment baseFragment, int visibility) {
		// Code to show and hide footer in activity
		if (baseFragment != null) {
			// The visibility goes to the notifying fragment itself, when it implements
			// FooterVisibleListener; other fragments are only logged, and null is ignored.
			if (baseFragment instanceof FooterVisibleListener) {
				((FooterVisibleListener) baseFragment).setFooterVisibility(visibility);
			} else {
				Logger.errorTag("ACTIVITY", "onViewFooterVisibilityListener received '" + baseFragment.getClass().getName() + "' instead of '"
						+ FooterVisibleListener.class.getName() + "'");
			}
		}
	}

	/**
	 * Wait for notifications to be available and show the appropriate dialog
	 */
	@Override
	public void checkForDelayedNotifications() {
		// The flag lives on the current intent, so a push that started or reached this activity is
		// handled here after the onResume delay.
		boolean postponedNotification = getIntent().getBooleanExtra("PushNotification", false);
		// The push is handled by the communication control, which shows its dialog.
		if(postponedNotification) {
			Logger.infoTag("PUSH", "[" + this.getClass().getName() + "] > checkForDelayedNotifications: Show Push Notification Dialog");

			// Show push notification dialog
			getMobileVoipApp().communicationControl.handlePushNotification(getIntent());

			// Reset flag so that we don't show it again
			getIntent().putExtra("PushNotification", false);
		} else {
			// Nothing to do when the intent carries no postponed push notification.
			Logger.infoTag("PUSH", "[" + this.getClass().getName() + "] > checkForDelayedNotifications: No postponed Notifications found");
		}
	}
}
