package app.communication;

import JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.ISms;

/**
 * What the communication controller offers the engine and the app: the engine's callback
 * interfaces plus the call requests the app makes.
 */
public interface CallRequests extends ICallControl, ISms, ILocalAccess, IP2P, IPhone2PhoneControl {

	void setCurrentContact(String nr, String name);

	void setCallBlocked(boolean blocked);

	void abortAllCalls();

	void onUserStateChanged();

	/**
	 * A call or message asked for while it could not be made yet.
	 */
	class PostponedCall {
		public String number;
		public String displayName;
		public String body;
	}
}
