package app.communication;

/**
 * State of the VoIP call; the int value travels in the CURRENT_CALLSTATE broadcast.
 */
public enum CallState {
	Idle(0),
	Dialing(1),
	Ringing(2),
	Connected(3),
	Ended(4);

	private final int value;

	CallState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	// Unknown values give Idle.
	public static CallState fromValue(int value) {
		for (CallState state : values()) {
			if (state.value == value)
				return state;
		}
		return Idle;
	}
}
