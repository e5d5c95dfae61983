// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.UserAccount;

/** What the engine reports about the user's account. */
public interface IUserAccount {
	enum UserState {
		Unknown(0), LoggedOn(1), LoggedOff(2), NoInternet(3), LoggedOnFailed(4);

		private final int id;

		UserState(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		/** Unknown for an id that matches no state. */
		public static UserState parse(int id) {
			for (UserState s : values())
				if (s.id == id)
					return s;
			return Unknown;
		}
	}

	enum OutboxStatus {
		New(0), Opened(1);

		private final int id;

		OutboxStatus(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	class UserInfo {
		public String sUserName;
	}

	void IUserStateChanged(UserState state);

	void IBalanceChanged(String balanceText, boolean low);

	void IBuyCreditStateChanged();
}
