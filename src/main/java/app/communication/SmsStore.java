package app.communication;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.communication.SmsHistory.SmsEntry;

import java.util.List;

/**
 * The carrier side of messaging: the SIM operator (over TelephonyManager), the carrier line's
 * idle state, local-access calls ended on it, and the SMS history.
 */
public class SmsStore {

	private static final int OPERATOR_SOURCE_NONE = 0;
	private static final int OPERATOR_SOURCE_SIM = 1;
	private static final int OPERATOR_SOURCE_NETWORK = 2;

	private final TelephonyManager telephony;
	private final SmsHistory history;
	private volatile int simOperatorId = -1;
	private volatile boolean phoneIdle = true;
	private volatile int localAccessCallsEnded;

	public SmsStore(Context context) {
		telephony = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		history = new SmsHistory(context.getApplicationContext());
	}

	public void setPhoneIdle(boolean idle) {
		phoneIdle = idle;
	}

	public synchronized void onLocalAccessCallEnded() {
		localAccessCallsEnded++;
	}

	public int getLocalAccessCallsEnded() {
		return localAccessCallsEnded;
	}

	// The SIM operator's MCC+MNC as a number; -1 until refreshSimOperatorId finds one.
	public int getSimOperatorId() {
		return simOperatorId;
	}

	public int refreshSimOperatorId() {
		simOperatorId = telephony == null ? -1 : parseOperator(telephony.getSimOperator());
		return simOperatorId;
	}

	// Where the operator comes from: 1 the SIM, 2 only the network, 0 neither.
	public int getOperatorSource() {
		if (simOperatorId != -1)
			return OPERATOR_SOURCE_SIM;
		if (telephony != null && parseOperator(telephony.getNetworkOperator()) != -1)
			return OPERATOR_SOURCE_NETWORK;
		return OPERATOR_SOURCE_NONE;
	}

	public void addMessage(SmsEntry entry) {
		history.insert(entry);
	}

	public void updateMessage(SmsEntry entry) {
		history.update(entry);
	}

	public List<SmsEntry> getHistory() {
		return history.getAll();
	}

	private static int parseOperator(String operator) {
		if (operator == null || operator.length() < 5)
			return -1;
		try {
			return Integer.parseInt(operator);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
