package app.communication;

/**
 * A recipient of an SMS.
 */
public class SmsContact {
	public String phoneNumber;
	public String name;

	public SmsContact(String phoneNumber, String name) {
		this.phoneNumber = phoneNumber;
		this.name = name;
	}
}
