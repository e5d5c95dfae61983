package app.ui.fragments.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmsDiscount.R;

/**
 * Diagnostics screen, opened by a test push or after a failed call: why it opened (argument
 * "reason"), the server address the run tests (argument "url"), and the account and network state.
 */
public class DiagnoseFragment extends BaseFragment {
	public DiagnoseFragment() {
		mTitle = "Diagnose";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
		MobileVoipApplication app = getApp();
		return simpleView(inflater, container, getString(R.string.Diagnose_Report,
				args.getString("reason", ""), args.getString("url", ""),
				String.valueOf(app.account.getUserState()), String.valueOf(app.connection.isUdpDisrupted())));
	}
}
