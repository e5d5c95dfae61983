package app.communication;

/**
 * Kind and direction of the current call; the int value travels as CURRENT_CALLTYPE.
 */
public enum CallDirection {
	None(0),
	VoIPOut(1),
	P2PIncoming(2),
	P2POutgoing(3);

	private final int value;

	CallDirection(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
