package app.ui.fragments.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.communication.AppCommunicationControl;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmsDiscount.R;

/**
 * First-time explanation of local-access calls, for the number (argument "phonenumber") and name
 * ("name") to call. Done marks the wizard completed, requests the local access number for the
 * number and closes the wizard.
 */
public class LocalAccessWizardFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_local_access_wizard, container, false);
		Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
		final String number = args.getString("phonenumber");
		String name = args.getString("name");
		String callee = name == null || name.isEmpty() || name.equals(number) ? number : name + " (" + number + ")";
		((TextView) view.findViewById(R.id.wizard_text)).setText(getString(R.string.wizard_text) + "\n\n" + callee);
		view.findViewById(R.id.wizard_done).setOnClickListener(v -> {
			AppCommunicationControl control = getApp().communicationControl;
			control.setWizardCompleted();
			control.requestLocalAccessNumber(number);
			getParentFragmentManager().popBackStack();
		});
		return view;
	}
}
