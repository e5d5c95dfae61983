// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.UserAccount;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** The user's account: log-on state, balance, currency, caller ids and allowed services. */
public class UserAccount {
	private static UserAccount instance = new UserAccount();
	private IUserAccount callback;
	private IUserAccount.UserState state = IUserAccount.UserState.LoggedOff;
	private String userName;
	private String label = "Solredor";
	private String currency = "EUR";
	private String balance = "";
	private boolean balanceLow;
	private String callerId = "";
	private final ArrayList<String> callerIds = new ArrayList<>();
	private final Set<String> denied = new HashSet<>();

	public static class PhoneNumberInfo {
		public String number;
		public boolean verified;
	}

	public static UserAccount getInstance() {
		return instance;
	}

	public void SetCallback(IUserAccount cb) {
		callback = cb;
	}

	public String GetCurrency() {
		return currency;
	}

	public IUserAccount.UserState GetUserState() {
		return state;
	}

	/** 0 and LoggedOn; -1 and LoggedOnFailed without a user name or password. Reports the new state. */
	public int LogOn(String user, String password) {
		boolean ok = user != null && !user.isEmpty() && password != null && !password.isEmpty();
		if (ok)
			userName = user;
		setState(ok ? IUserAccount.UserState.LoggedOn : IUserAccount.UserState.LoggedOnFailed);
		return ok ? 0 : -1;
	}

	public void LogOff() {
		userName = null;
		setState(IUserAccount.UserState.LoggedOff);
	}

	/** Logs a logged-on user on again and reports it; does nothing when nobody is logged on. */
	public void Reconnect() {
		if (userName != null)
			setState(IUserAccount.UserState.LoggedOn);
	}

	public IUserAccount.UserInfo GetUserInfo() {
		IUserAccount.UserInfo info = new IUserAccount.UserInfo();
		info.sUserName = userName;
		return info;
	}

	public String GetLabel() {
		return label;
	}

	public String GetBalance() {
		return balance;
	}

	public boolean IsBalanceLow() {
		return balanceLow;
	}

	/** What the server would send; reports the change. */
	public void SetBalance(String text, boolean low) {
		balance = text;
		balanceLow = low;
		if (callback != null)
			callback.IBalanceChanged(text, low);
	}

	public String GetCallerId() {
		return callerId;
	}

	public void SetCallerId(String callerId) {
		this.callerId = callerId;
	}

	public ArrayList<String> GetCallerIds() {
		return new ArrayList<>(callerIds);
	}

	public void AddCallerId(String callerId) {
		if (!callerIds.contains(callerId))
			callerIds.add(callerId);
	}

	public boolean IsServiceAllowed(String featureName) {
		return !denied.contains(featureName);
	}

	public void SetServiceAllowed(String featureName, boolean allowed) {
		if (allowed)
			denied.remove(featureName);
		else
			denied.add(featureName);
	}

	private void setState(IUserAccount.UserState newState) {
		state = newState;
		if (callback != null)
			callback.IUserStateChanged(newState);
	}
}
