// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.CallControl;

/** What the engine reports about a VoIP call. */
public interface ICallControl {
	void Ringing(int systemReference);

	void Connected(int systemReference);

	void Charge(int systemReference, long setupCharge, long tariff, int interval);

	void TotalCharge(int systemReference, boolean validTotalCharge, long chargeMicroCents, int durationMs);

	void End(int systemReference, int endCause, String information);

	void IChargeInfoSuccess(int systemReference, long chargePerMinuteMicroCents, long chargePerCallMicroCents, int tariffIntervalSecs);

	void IChargeInfoFailed(int systemReference);
}
