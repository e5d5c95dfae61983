package app.communication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.logging.Logger;

import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.details.Phone2PhoneCallFragment;
import solredor.SmsDiscount.R;

/**
 * Starts calls of each call type through the communication controller, counts the running calls
 * and looks after the call screen (closing it, the screen while the phone is at the ear).
 */
public class CallManager {

	private static final CallManager instance = new CallManager();

	private CallManager() {
	}

	public static CallManager getInstance() {
		return instance;
	}

	// callType is R.id.fab_voip_type, fab_call_back_type or fab_local_access_type; a VoIP call
	// that starts opens the call screen.
	public void startCall(String source, int callType, String number, String name, BaseActivity activity) {
		AppCommunicationControl control = control();
		Logger.info("CALLMANAGER", "startCall from " + source + ", type " + callType + ", number " + number);
		if (control == null)
			return;
		BaseActivity host = activity != null ? activity : BaseActivity.current;
		Context context = host != null ? host : MobileApplication.instance;
		if (callType == R.id.fab_voip_type) {
			if (control.checkCallerIdBeforeCall(callType, number, name))
				return;
			if (control.startVoipCall(number, name, host) && control.getCallState() != CallState.Idle && host != null)
				host.showCallActivity();
		} else if (callType == R.id.fab_call_back_type) {
			control.startCallBack(context, number, name);
		} else if (callType == R.id.fab_local_access_type) {
			control.startLocalAccessCall(context, number, name);
		} else {
			Logger.error("CALLMANAGER", "Unknown call type " + callType);
		}
	}

	// Runs after the current call-state change: ends a VoIP call still running and closes the
	// call screen.
	public void stopCall(final BaseActivity activity) {
		new Handler(Looper.getMainLooper()).post(() -> {
			AppCommunicationControl control = control();
			if (control != null && isActive(control.getCallState()))
				control.stopCall();
			closeCallScreen(activity);
		});
	}

	// The VoIP call, the P2P session and the call-back call that are running.
	public int getActiveCallCount() {
		AppCommunicationControl control = control();
		if (control == null)
			return 0;
		int count = 0;
		if (isActive(control.getCallState()))
			count++;
		if (control.getP2PState() != P2PState.idle)
			count++;
		if (control.getPhone2PhoneInformation() != null)
			count++;
		return count;
	}

	// Off: the window goes dark and may time out; on: full brightness kept on.
	public void setScreenOff(final BaseActivity activity, final boolean off) {
		if (activity == null)
			return;
		activity.runOnUiThread(() -> {
			Window window = activity.getWindow();
			WindowManager.LayoutParams params = window.getAttributes();
			params.screenBrightness = off
				? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF
				: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
			window.setAttributes(params);
			if (off)
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		});
	}

	// The activity a dialog or screen goes to: once the calls have ended the call screen closes,
	// so what is raised then goes to the main screen beneath it, where the user lands.
	public BaseActivity hostActivity(BaseActivity activity) {
		AppCommunicationControl control = control();
		MainActivity main = mainScreen();
		if (activity instanceof CallActivity && control != null && control.getActiveCallCountValue() == 0 && main != null)
			return main;
		return activity;
	}

	// The main screen, from its onCreate until it is destroyed; otherwise null.
	static MainActivity mainScreen() {
		MainActivity main = MainActivity.instance;
		return main != null && !main.isDestroyed() ? main : null;
	}

	// Finishes the call activity; another activity showing a call screen drops that screen.
	public void closeCallScreen(BaseActivity activity) {
		if (activity == null)
			return;
		if (activity instanceof CallActivity) {
			activity.finish();
			return;
		}
		FragmentManager fm = activity.getSupportFragmentManager();
		if (fm.isStateSaved())
			return;
		for (String tag : new String[] { ActiveCallFragment.class.getName(), Phone2PhoneCallFragment.class.getName() }) {
			Fragment fragment = fm.findFragmentByTag(tag);
			if (fragment == null)
				continue;
			if (hasBackStackEntry(fm, tag))
				fm.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			else
				fm.beginTransaction().remove(fragment).commit();
		}
	}

	private static boolean hasBackStackEntry(FragmentManager fm, String name) {
		for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
			if (name.equals(fm.getBackStackEntryAt(i).getName()))
				return true;
		}
		return false;
	}

	private static boolean isActive(CallState state) {
		return state == CallState.Dialing || state == CallState.Ringing || state == CallState.Connected;
	}

	private static AppCommunicationControl control() {
		MobileApplication app = MobileApplication.instance;
		return app == null ? null : app.communicationControl;
	}
}
