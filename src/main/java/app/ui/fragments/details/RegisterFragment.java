/*
 * Shows the register text and a button that opens the registration page in a browser. The view
 * intent is started only when some activity can handle it; otherwise a long toast reports that the
 * website could not be opened.
 */
package app.ui.fragments.details;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmsDiscount.R;

/**
 * Register screen: new accounts are made on the brand's website, which its button opens.
 */
public class RegisterFragment extends BaseFragment {
	static final String REGISTER_URL = "https://www.voice-app.example/mobile/register";

	public RegisterFragment() {
		mTitle = "Register";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = simpleView(inflater, container, getString(R.string.Register_Text));
		addButton(view, R.string.Register_Button, v -> openRegisterPage());
		return view;
	}

	private void openRegisterPage() {
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(REGISTER_URL));
		// Checking first keeps startActivity from throwing ActivityNotFoundException when no app
		// on the device can open the page.
		if (BaseActivity.isIntentAvailable(getContext(), browser)) {
			startActivity(browser);
		} else {
			getApp().account.showToast(getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
		}
	}
}
