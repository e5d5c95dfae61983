package solredor.MobileVoip.enums;

/**
 * The screen a push message asks for, by the number its ViewType extra carries.
 */
public enum PushNotificationViewType {
	Unknown(0), Login(1), Register(2), Diagnose(3), CallerId(4), Feedback(5), Notibox(6), Url(7),
	BuyCredit(8), TopUp(9), Dialpad(10), Contacts(11), History(12);

	private final int value;

	PushNotificationViewType(int value) {
		this.value = value;
	}

	/** The constant for a ViewType number; Unknown for any other number. */
	public static PushNotificationViewType fromInt(int value) {
		for (PushNotificationViewType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return Unknown;
	}
}
