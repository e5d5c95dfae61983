/*
 * Provides a phone-number field and a call button. A non-empty trimmed number goes to the
 * activity's startCall, with the call type read from CallTypeSelector at the moment of the tap.
 */
package app.ui.fragments.tabs;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import solredor.MobileVoip.NonWidgets.CallTypeSelector;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmsDiscount.R;

/**
 * Dial pad screen: a number to call, called with the selected call type (VoIP, call-back or local
 * access).
 */
public class DialpadFragment extends BaseFragment {
	public DialpadFragment() {
		mTitle = "Dialer";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = simpleView(inflater, container, null);
		final EditText number = addInput(view, R.string.Dialpad_Hint, InputType.TYPE_CLASS_PHONE);
		addButton(view, R.string.Dialpad_Call, v -> {
			String nr = number.getText().toString().trim();
			// Blank input is flagged on the field, with the hint text as the error, and no call is
			// started.
			if (nr.isEmpty()) {
				number.setError(getString(R.string.Dialpad_Hint));
			} else {
				getBaseActivity().startCall(new CallTypeSelector(this).getSelectedType(), nr, null);
			}
		});
		return view;
	}
}
