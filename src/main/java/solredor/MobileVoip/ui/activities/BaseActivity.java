package solredor.MobileVoip.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import app.communication.AppCommunicationControl;
import app.communication.CallManager;
import app.logging.Logger;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.IntentDispatcher;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.services.CallServiceConnection;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmsDiscount.R;

/**
 * Base of the app's activities: keeps the current (resumed) and previous (last paused) activity,
 * a broadcast subscription from onCreate to onDestroy, and shows screens in the main pane, starts
 * calls and opens the call screen.
 */
public class BaseActivity extends AppCompatActivity {
	public static BaseActivity current;
	public static BaseActivity previous;

	private static boolean callActive;
	static boolean callActivityVisible;

	private IntentDispatcher dispatcher;
	private Dialog lastAlertDialog;

	public static boolean isIntentAvailable(Context context, Intent intent) {
		return context != null && !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public static void setCallActive(boolean active) {
		callActive = active;
	}

	public static boolean isCallActive() {
		return callActive;
	}

	public static boolean isCallActivityVisible() {
		return callActivityVisible;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dispatcher = new IntentDispatcher(this);
		registerBroadcasts(dispatcher);
		dispatcher.register();
	}

	@Override
	protected void onResume() {
		current = this;
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (current == this) {
			current = null;
		}
		previous = this;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (dispatcher != null) {
			dispatcher.unregister();
		}
		if (lastAlertDialog != null && lastAlertDialog.isShowing()) {
			lastAlertDialog.dismiss();
		}
		if (current == this) {
			current = null;
		}
		if (previous == this) {
			previous = null;
		}
		super.onDestroy();
	}

	/** Subscribes this activity's broadcasts; the subscription is registered after it. */
	protected void registerBroadcasts(BroadcastSubscription bs) {
	}

	/** Remembers the alert dialog shown last on this activity, for hideLastAlertDialog. */
	public void setLastAlertDialog(Dialog dialog) {
		lastAlertDialog = dialog;
	}

	public void hideLastAlertDialog() {
		if (lastAlertDialog != null && lastAlertDialog.isShowing()) {
			lastAlertDialog.dismiss();
		}
		lastAlertDialog = null;
	}

	/** Shows notifications that waited for the activity; MainActivity shows a push that opened it. */
	public void checkForDelayedNotifications() {
	}

	public MobileVoipApplication getMobileVoipApp() {
		return (MobileVoipApplication) getApplication();
	}

	/**
	 * Shows a new fragment of the class in the main pane, tagged with the class name, on the back
	 * stack unless addToBackStack is false; a title is set on it and shown on the action bar.
	 */
	public Fragment showFragment(Class<?> cls, Bundle args, Fragment from, String title, Boolean addToBackStack) {
		return show(cls, args, title, cls.getName(), addToBackStack);
	}

	public Fragment showFragment(Class<?> cls, Bundle args, Fragment from, boolean addToBackStack) {
		return show(cls, args, null, cls.getName(), addToBackStack);
	}

	public Fragment showFragment(Class<?> cls, Bundle args) {
		return show(cls, args, null, cls.getName(), null);
	}

	/** As showFragment, after closing the drawer; false when the main pane already shows that tag. */
	public boolean displayFragment(Class<?> cls, DrawerLayout drawer, Bundle args, String tag, Boolean addToBackStack) {
		if (drawer != null) {
			drawer.closeDrawers();
		}
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.main_pane);
		if (shown != null && tag != null && tag.equals(shown.getTag())) {
			return false;
		}
		show(cls, args, null, tag, addToBackStack);
		return true;
	}

	private Fragment show(Class<?> cls, Bundle args, String title, String tag, Boolean addToBackStack) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.getFragmentFactory().instantiate(getClassLoader(), cls.getName());
		fragment.setArguments(args);
		String shownTitle = null;
		if (fragment instanceof BaseFragment) {
			if (title != null) {
				((BaseFragment) fragment).mTitle = title;
			}
			shownTitle = ((BaseFragment) fragment).mTitle;
		}
		FragmentTransaction ft = fm.beginTransaction().replace(R.id.main_pane, fragment, tag);
		if (addToBackStack == null || addToBackStack) {
			ft.addToBackStack(tag);
		}
		ft.commitAllowingStateLoss();
		if (shownTitle != null && getSupportActionBar() != null) {
			getSupportActionBar().setTitle(shownTitle);
		}
		return fragment;
	}

	/** Checks the slide-menu item and runs its action, as a tap on it would. */
	public void selectNavigationItem(int id, Bundle args) {
		NavigationView navigation = findViewById(R.id.nav_view);
		MenuItem item = navigation == null ? null : navigation.getMenu().findItem(id);
		if (item != null) {
			navigation.setCheckedItem(id);
			if (this instanceof NavigationView.OnNavigationItemSelectedListener) {
				((NavigationView.OnNavigationItemSelectedListener) this).onNavigationItemSelected(item);
			}
		}
	}

	/** The tag of the fragment in the main pane, or null. */
	public String getCurrentFragmentTag() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_pane);
		return fragment == null ? null : fragment.getTag();
	}

	public CallServiceConnection getServiceConnection() {
		return getMobileVoipApp().serviceConnection;
	}

	public void startServices() {
		getServiceConnection().bind(this);
	}

	public void startCall(int type, String number, String name) {
		CallManager.getInstance().startCall(getClass().getSimpleName(), type, number, name, this);
	}

	/** A call-back call goes out with the caller id and opens the call-back screen; other types as above. */
	public void startCall(int type, String number, String name, String callerId) {
		if (type != R.id.fab_call_back_type) {
			startCall(type, number, name);
			return;
		}
		AppCommunicationControl control = getMobileVoipApp().communicationControl;
		if (control.startCallBackFlow(this, number, name, callerId) && control.getPhone2PhoneInformation() != null) {
			startActivity(callScreenIntent().putExtra("callback", true));
		}
	}

	/** Opens the call screen for the VoIP call. */
	public void showCallActivity() {
		startActivity(callScreenIntent().putExtra("callback", false));
	}

	/** Opens the call screen for whichever call runs. */
	public void showActiveCall() {
		startActivity(callScreenIntent());
	}

	private Intent callScreenIntent() {
		return new Intent(this, CallActivity.class).putExtra("activecall", true)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	public boolean isDebugMode() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** True while a call of any kind is in progress. */
	public boolean isConnected() {
		AppCommunicationControl control = getMobileVoipApp().communicationControl;
		return control != null ? control.isCallInProgress() : callActive;
	}

	/** Rebuilds the action bar menu and refreshes the fragment in the main pane. */
	public void refreshViews() {
		invalidateOptionsMenu();
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_pane);
		if (fragment instanceof BaseFragment) {
			((BaseFragment) fragment).refreshPage(false);
		}
	}

	public void onLoggedOut() {
		refreshViews();
	}

	public long getUsedHeapMemory() {
		Runtime runtime = Runtime.getRuntime();
		return runtime.totalMemory() - runtime.freeMemory();
	}

	/**
	 * Shows the fragment the intent names in the main pane: extras "DetailsView" (fragment class
	 * name), "Arguments" (Bundle) and "Title".
	 */
	public void switchDetailsView(BaseActivity activity, Intent intent) {
		String name = intent.getStringExtra("DetailsView");
		if (activity == null || name == null) {
			return;
		}
		try {
			Class<?> cls = Class.forName(name);
			if (Fragment.class.isAssignableFrom(cls)) {
				activity.showFragment(cls, intent.getBundleExtra("Arguments"), null, intent.getStringExtra("Title"), null);
			}
		} catch (ClassNotFoundException e) {
			Logger.errorTag("ACTIVITY", "switchDetailsView: no view " + name);
		}
	}
}
