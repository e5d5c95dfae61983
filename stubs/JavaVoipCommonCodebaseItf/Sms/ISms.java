// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.Sms;

/** What the engine reports about a sent SMS. */
public interface ISms {
	enum SmsResult { Success, BalanceTooLow, Failed }

	void ISmsResult(int systemReference, SmsResult result, String resultString);
}
