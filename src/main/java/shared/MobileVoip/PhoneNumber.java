package shared.MobileVoip;

/** A phone number as entered (trimmed). */
public class PhoneNumber {

	private final String number;

	public PhoneNumber(String number) {
		this.number = number == null ? "" : number.trim();
	}

	@Override
	public String toString() {
		return number;
	}
}
