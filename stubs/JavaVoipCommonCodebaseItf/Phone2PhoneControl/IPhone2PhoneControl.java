// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.Phone2PhoneControl;

/** What the engine reports about a call-back (phone-to-phone) call. */
public interface IPhone2PhoneControl {
	class CallInformation {
		public SideInfo ASideInfo, BSideInfo;
	}

	class SideInfo {
		public String Nr;
		public SideState State;
		public int ConnectedSecs;
		public ChargeInfo Charge;
	}

	class ChargeInfo {
		public long SetupCharge;
		public long Tariff;
		public int Interval;
	}

	enum SideState {
		Idle, Calling, Ringing, Connected, Ended;

		public int getId() {
			return ordinal();
		}
	}

	enum EndCause {
		Unknown, Normal, Busy, NoAnswer, InvalidNumber, NotFound, BalanceTooLow,
		ServiceNotAllowdForThisLabel, SystemFailure, ExternalProtocolCause;

		public int getId() {
			return ordinal();
		}
	}

	enum EndLocation {
		ASide, BSide, Server;

		public int getId() {
			return ordinal();
		}
	}

	void IPhone2PhoneControlCallEnd(int systemReference, EndCause endCause, EndLocation endLocation);

	void IPhone2PhoneControlCallUpdate(int systemReference, CallInformation callInformation);
}
