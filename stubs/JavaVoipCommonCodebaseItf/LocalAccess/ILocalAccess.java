// Plain stand-in for the VoIP engine, which can't be had here.
package JavaVoipCommonCodebaseItf.LocalAccess;

/** What the engine reports about a local-access number request. */
public interface ILocalAccess {
	enum ELocalAccessResult {
		ServiceNotAllowdForThisLabel, AllGeoNumbersInUseForThisSource, GeoCallServerNotAvailable,
		GeoCallServerRespTimeout, LoginFailed, QueryServerTimeout, Unspecified, DecodeError,
		DecodeErrorFromQs, EncodeErrorToQs, MissingIE, MissingMessageType, NoQueryServerAvailable,
		Unknown, UnsupportedMessageType, MaxFreeCallsReached, MaxTariffReached, NotFree, Blocked,
		ConditionRed, DestinationNotSupported, GeoNumberNotRecognized, InvalidNumber,
		NoGeoNumberForThisArea, LowBalance
	}

	void ILocalAccessResultOk(int systemReference, String localAccessNumber);

	void ILocalAccessResultError(int systemReference, ELocalAccessResult result, String description);
}
