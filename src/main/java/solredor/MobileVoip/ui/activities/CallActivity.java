/*
 * Shows the call screen and picks its fragment from the intent and the call state, both when it is
 * created and when a new intent arrives. After a recreation it keeps the fragment that was
 * restored instead of adding another. The static instance and BaseActivity's callActivityVisible
 * flag follow its lifecycle, so other code can find it and know whether it is on screen.
 */
package solredor.MobileVoip.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.communication.AppCommunicationControl;

import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.Phone2PhoneCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmsDiscount.R;

/**
 * The call screen: ActiveCallFragment for a VoIP call, or Phone2PhoneCallFragment for a call-back
 * call (intent extra "callback" true, or without that extra a call-back call running and no VoIP
 * call). Back, with nothing else on its back stack, brings the main screen up and keeps the call
 * screen for later.
 */
public class CallActivity extends BaseActivity {
	public static CallActivity instance;

	public BaseFragment currentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The application is initialized before super.onCreate, which builds and registers this
		// activity's broadcast subscription.
		getMobileVoipApp().initialize();
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_call);
		startServices();
		// After a recreation the fragment manager has already put the old fragment back in
		// main_pane, so it is reused rather than replaced.
		Fragment restored = getSupportFragmentManager().findFragmentById(R.id.main_pane);
		if (restored instanceof BaseFragment) {
			currentFragment = (BaseFragment) restored;
		} else {
			showCallFragment(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// This makes getIntent return the newest intent from now on.
		setIntent(intent);
		Class<?> wanted = isCallBack(intent) ? Phone2PhoneCallFragment.class : ActiveCallFragment.class;
		// The fragment is replaced only when the other kind of call is wanted, so a repeated
		// intent for the same kind keeps the current fragment and its state.
		if (currentFragment == null || currentFragment.getClass() != wanted) {
			showCallFragment(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		callActivityVisible = true;
	}

	@Override
	protected void onPause() {
		callActivityVisible = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// An older instance destroyed after a newer one was created must not clear the newer one's
		// field or its visibility flag.
		if (instance == this) {
			instance = null;
			callActivityVisible = false;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Call fragments are never put on the back stack, so Back normally reorders MainActivity
		// to the front. This activity stays alive and can be brought back later.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
		} else {
			startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		}
	}

	private boolean isCallBack(Intent intent) {
		// An explicit extra wins: "callback" false gives the VoIP screen even while a call-back
		// call runs. Without the extra, an active VoIP call gives the VoIP screen.
		if (intent.hasExtra("callback")) {
			return intent.getBooleanExtra("callback", false);
		}
		AppCommunicationControl control = getMobileVoipApp().communicationControl;
		return control != null && !isCallActive() && control.getPhone2PhoneInformation() != null;
	}

	private void showCallFragment(Intent intent) {
		currentFragment = isCallBack(intent) ? new Phone2PhoneCallFragment() : new ActiveCallFragment();
		// commitAllowingStateLoss does not throw when the state has already been saved, which can
		// happen when onNewIntent arrives while the activity is stopped.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_pane, currentFragment, currentFragment.getClass().getName())
				.commitAllowingStateLoss();
	}
}
