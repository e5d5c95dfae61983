// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.P2P;

/** What the engine reports about app-to-app (P2P) sessions. */
public interface IP2P {
	enum SessionType {
		sessionTypeCall, sessionTypeMessage;

		public int getId() {
			return ordinal();
		}
	}

	enum CallResult { callResultBusy, callResultNormal }

	enum SessionResult { Accepted, AcceptedOtherDevice, Missed, Reject, Other }

	void IP2PIncommingSession(int systemReference, SessionType sessionType, String otherParty, String otherPartyName, String information);

	void IP2PSessionAccepted(int systemReference, SessionType sessionType, String otherParty, String information);

	void IP2PEndSession(int systemReference, SessionType sessionType, String otherParty, SessionResult result, String information);

	void IP2PSessionAlerting(int systemReference, SessionType sessionType, String otherParty, String information);

	void IP2PSessionServerInformation(int systemReference, SessionType sessionType, String otherParty, String information);

	void IP2PSessionError(int systemReference, SessionType sessionType, String otherParty, int error, String errorString);

	void IP2PCallStatistics(SessionType sessionType, String otherParty, String otherPartyName, SessionResult result);
}
