// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.LocalAccess;

import java.util.HashMap;
import java.util.Map;

/** Local-access numbers, own number, wizard flag and the ISO country codes of network and SIM. */
public class LocalAccess {
	private static LocalAccess instance = new LocalAccess();
	private final Map<Integer, String> pending = new HashMap<>();
	private int nextRef = 1;
	private int simOperatorCode = -1;
	private String ownNumber = "";
	private boolean wizardCompleted;
	private int callIsoCountryCode;
	private int simIsoCountryCode;
	private ILocalAccess callback;

	public static LocalAccess getInstance() {
		return instance;
	}

	public void SetCallback(ILocalAccess cb) {
		callback = cb;
	}

	public void SetSIMImsiOperatorCode(int code) {
		simOperatorCode = code;
	}

	public int GetSIMImsiOperatorCode() {
		return simOperatorCode;
	}

	public void SetOwnNumber(String number) {
		ownNumber = number == null ? "" : number;
	}

	public String GetOwnNumber() {
		return ownNumber;
	}

	public void CancelRequest(int ref) {
		pending.remove(ref);
	}

	/** 0 with a new reference (the reply comes later); 9000 for an empty number, 9001 for one that is not a phone number. */
	public int RequestLocalAccessNumber(int[] outRef, String number, int operatorSource, int simOperatorId) {
		if (number == null || number.trim().isEmpty())
			return 9000;
		if (!number.trim().matches("\\+?[0-9][0-9 ()-]*"))
			return 9001;
		int ref = nextRef++;
		pending.put(ref, number);
		outRef[0] = ref;
		return 0;
	}

	public void SetWizardCompleted() {
		wizardCompleted = true;
	}

	public boolean GetWizardCompleted() {
		return wizardCompleted;
	}

	/** What the network and the SIM would tell the engine. */
	public void SetIsoCountryCodes(int call, int sim) {
		callIsoCountryCode = call;
		simIsoCountryCode = sim;
	}

	public int GetCallIsoCountryCode() {
		return callIsoCountryCode;
	}

	public int GetSIMIsoCountryCode() {
		return simIsoCountryCode;
	}
}
