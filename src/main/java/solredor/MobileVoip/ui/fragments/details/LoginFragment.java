/*
 * The log-in screen runs LogOn on the engine's account under the shared CLock, then shows either
 * the failure code or the account state. A CURRENT_USER_STATE_CHANGED broadcast refreshes that
 * state line, and the fields are filled from AccountController when the view is made.
 */
package solredor.MobileVoip.ui.fragments.details;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.communication.AccountController;

import shared.MobileVoip.BroadcastSubscription;

import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmsDiscount.R;

/**
 * Log-in screen: user name and password log the engine's account on; the text shows the account
 * state as it changes, and on the main screen two buttons open the forgotten password and user
 * name pages.
 */
public class LoginFragment extends BaseFragment {
	private TextView stateText;

	/**
	 * The title is set here because BaseActivity reads mTitle right after creating the fragment
	 * and shows it on the action bar.
	 */
	public LoginFragment() {
		mTitle = "Log In";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built with empty text, and its text view is then reused as the line that
		// shows the account state.
		View view = simpleView(inflater, container, "");
		stateText = view.findViewById(R.id.text);
		final EditText user = addInput(view, R.string.Login_UserName, InputType.TYPE_CLASS_TEXT);
		final EditText password = addInput(view, R.string.Login_Password,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		user.setText(getApp().account.getUserName());
		addButton(view, R.string.Login_Button, v -> logOn(user, password));
		// The forgotten-password and forgotten-user-name buttons call MainActivity methods, so
		// they are added only when MainActivity hosts this fragment.
		if (getActivity() instanceof MainActivity) {
			final MainActivity main = (MainActivity) getActivity();
			addButton(view, R.string.Login_ForgotPassword, v -> main.openForgotPassword());
			addButton(view, R.string.Login_ForgotUsername, v -> main.openForgotUsername());
		}
		showState();
		return view;
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription bs) {
		super.registerBroadcastReceivers(bs);
		bs.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED", intent -> showState());
	}

	private void logOn(EditText user, EditText password) {
		String name = user.getText().toString().trim();
		// An empty name stops here, before any engine call. The password is not checked, so an
		// empty one is still passed on.
		if (name.isEmpty()) {
			user.setError(getString(R.string.Login_UserName));
			return;
		}
		int result;
		// The finally block releases the lock even if LogOn throws.
		CLock.getInstance().myLock();
		try {
			result = UserAccount.getInstance().LogOn(name, password.getText().toString());
		} finally {
			CLock.getInstance().myUnlock();
		}
		// A nonzero code is shown through Login_Failed, for example -1. A zero code shows whatever
		// state the account reports at that moment.
		if (result != 0) {
			stateText.setText(getString(R.string.Login_Failed, result));
		} else {
			showState();
		}
	}

	private void showState() {
		// The broadcast can call this before onCreateView has set stateText; it then does nothing.
		if (stateText == null) {
			return;
		}
		AccountController account = getApp().account;
		stateText.setText(account.getUserState() == IUserAccount.UserState.LoggedOn
				? getString(R.string.Login_LoggedOn, account.getUserName())
				: getString(R.string.AppUserControl_Credit_NotLoggedOn));
	}
}
