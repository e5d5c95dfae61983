package shared.MobileVoip;

/** Result of an engine request: 0 is success, any other code an error. */
public enum ResultCode {
	eNoError(0),
	eUnknownError(-1);

	private final int value;

	ResultCode(int value) {
		this.value = value;
	}

	/** The constant for an engine code; eUnknownError for any code without one. */
	public static ResultCode fromInt(int code) {
		for (ResultCode r : values()) {
			if (r.value == code) {
				return r;
			}
		}
		return eUnknownError;
	}
}
