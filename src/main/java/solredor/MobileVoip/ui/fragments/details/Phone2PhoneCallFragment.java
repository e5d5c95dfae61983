/*
 * Fills both side panes and the charge line once from the engine's current call-back information
 * when the view is built, then again from the extras of every UPDATE broadcast; both paths end in
 * show and appendCharge. BaseFragment.onCreate subscribes both broadcasts, and it runs before
 * onCreateView, so update has to cope with views that are not yet inflated. The end button only
 * asks the engine to stop; finishCall, run on END, is what closes the screen.
 */
package solredor.MobileVoip.ui.fragments.details;

import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.communication.AppCommunicationControl;
import app.communication.CallManager;

import shared.MobileVoip.BroadcastSubscription;

import solredor.MobileVoip.NonWidgets.CallNotifier;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.SmsDiscount.R;

/**
 * Call-back call screen: both sides of the call (A, the caller's own phone, and B, the number
 * called) with their number, state, connected time and charges, first from the engine and then
 * from each Phone2Phone UPDATE broadcast. The end button ends the call; END closes the screen.
 */
public class Phone2PhoneCallFragment extends BaseFragment {
	/**
	 * Prefix of both the action names and the extra keys; extras add the side letter and the
	 * field, e.g. PREFIX + "A" + "NR" for the A number.
	 */
	private static final String PREFIX = "solredor.MobileVoip.Phone2Phone.";

	private TextView aNumber, aState, bNumber, bState, chargeInfo;
	/**
	 * Set on the first tap and never cleared, so repeated taps call stopCallBack at most once for
	 * this fragment.
	 */
	private boolean ending;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_phone2phone, container, false);
		aNumber = view.findViewById(R.id.a_number);
		aState = view.findViewById(R.id.a_state);
		bNumber = view.findViewById(R.id.b_number);
		bState = view.findViewById(R.id.b_state);
		chargeInfo = view.findViewById(R.id.charge_info);
		view.findViewById(R.id.fab_end_call).setOnClickListener(v -> {
			if (!ending) {
				ending = true;
				getApp().communicationControl.stopCallBack();
			}
		});
		AppCommunicationControl control = getApp().communicationControl;
		// Null when the engine has no call-back information; then only the B number is shown,
		// taken from the current number.
		IPhone2PhoneControl.CallInformation info = control.getPhone2PhoneInformation();
		if (info != null) {
			// One builder for both sides, so appendCharge can put a newline between the A and B
			// charge lines.
			StringBuilder charges = new StringBuilder();
			showSide(aNumber, aState, charges, info.ASideInfo);
			showSide(bNumber, bState, charges, info.BSideInfo);
			chargeInfo.setText(charges);
		} else {
			bNumber.setText(control.getCurrentNumber());
		}
		return view;
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription bs) {
		super.registerBroadcastReceivers(bs);
		bs.subscribe(PREFIX + "UPDATE", this::update);
		// END closes the screen whatever it carries; its cause and location extras are not read
		// here.
		bs.subscribe(PREFIX + "END", intent -> finishCall());
	}

	/** Closes the call-back screen. */
	public void finishCall() {
		CallNotifier.getInstance().cancel();
		CallManager.getInstance().closeCallScreen(getBaseActivity());
	}

	private void update(Intent intent) {
		// Views are still null if an UPDATE arrives between onCreate, where the subscription
		// starts, and onCreateView.
		if (aNumber == null) {
			return;
		}
		StringBuilder charges = new StringBuilder();
		showSide(aNumber, aState, charges, intent, "A");
		showSide(bNumber, bState, charges, intent, "B");
		chargeInfo.setText(charges);
	}

	private void showSide(TextView number, TextView state, StringBuilder charges, IPhone2PhoneControl.SideInfo side) {
		show(number, state, side.Nr, side.State.getId(), side.ConnectedSecs);
		if (side.Charge != null) {
			appendCharge(charges, side.Nr, side.Charge.SetupCharge, side.Charge.Tariff, side.Charge.Interval);
		}
	}

	/**
	 * Missing extras fall back to defaults: STATE -1 leaves the state text empty unless some
	 * SideState has that id, CONNECTEDSECS 0 shows no time, and CHARGEVALID false adds no charge
	 * line.
	 */
	private void showSide(TextView number, TextView state, StringBuilder charges, Intent intent, String side) {
		String nr = intent.getStringExtra(PREFIX + side + "NR");
		show(number, state, nr, intent.getIntExtra(PREFIX + side + "STATE", -1), intent.getIntExtra(PREFIX + side + "CONNECTEDSECS", 0));
		if (intent.getBooleanExtra(PREFIX + side + "CHARGEVALID", false)) {
			appendCharge(charges, nr, intent.getLongExtra(PREFIX + side + "SETUP", 0), intent.getLongExtra(PREFIX + side + "TARIF", 0),
					intent.getIntExtra(PREFIX + side + "INTERVAL", 0));
		}
	}

	private void show(TextView number, TextView state, String nr, int stateId, int connectedSecs) {
		number.setText(nr);
		String text = "";
		// Scans every SideState; the last one with a matching id wins, and no match leaves the
		// text empty.
		for (IPhone2PhoneControl.SideState s : IPhone2PhoneControl.SideState.values()) {
			if (s.getId() == stateId) {
				text = s.name();
			}
		}
		// Time is added only once connected seconds are above 0: 65 seconds gives "Connected
		// 01:05".
		state.setText(connectedSecs > 0 ? text + " " + DateUtils.formatElapsedTime(connectedSecs) : text);
	}

	private void appendCharge(StringBuilder charges, String nr, long setup, long tariff, int interval) {
		AppCommunicationControl control = getApp().communicationControl;
		// Newline only before the second entry, giving "A-number: setup + tariff" then the B line;
		// a setup of 150000 shows as "€ 0.150".
		if (charges.length() > 0) {
			charges.append('\n');
		}
		charges.append(nr).append(": ").append(control.formatSetupCharge(setup)).append(" + ")
				.append(control.formatCharge(tariff, interval));
	}
}
